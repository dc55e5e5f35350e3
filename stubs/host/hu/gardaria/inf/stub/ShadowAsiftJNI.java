/*
 * Stand-in for libasift (hu.gardaria.inf.nativelib.AsiftJNI), the affine-invariant SIFT keypoints
 * and matching: OpenCV's AffineFeature over SIFT detects on the image scaled to the zoom size,
 * keypoints come back in the 136-float layout of modules/KeyPoints (tilt index, rotation index,
 * rotation count, keypoint count, x, y, scale, angle in full-image pixels, 128 descriptor values),
 * and matching is nearest neighbour with a ratio test, then a RANSAC fundamental-matrix fit that
 * drops the outliers. Matches are x1, y1, x2, y2, point 1 from set 1.
 */
package hu.gardaria.inf.stub;

import hu.gardaria.inf.nativelib.AsiftJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.AffineFeature;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.SIFT;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AsiftJNI.class)
public class ShadowAsiftJNI {

	private static final int LENGTH = 136;

	private static int zoomWidth, zoomHeight;

	private static float[] set1;

	private static float[] matches = new float[0];

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Implementation
	protected static void initZoomSize(int width, int height) {
		zoomWidth = width;
		zoomHeight = height;
	}

	@Implementation
	protected static float[] getKeyPoints(int[] img, int width, int height, int tilts) {
		return set1 = detect(img, width, height, tilts);
	}

	@Implementation
	protected static void setKeyPoints1(float[] keyPoints, int length, int tilts) {
		set1 = Arrays.copyOf(keyPoints, length);
	}

	@Implementation
	protected static float[] matchKeyPointLists(float[] keyPoints2, int length, int tilts) {
		return match(set1, Arrays.copyOf(keyPoints2, length));
	}

	@Implementation
	protected static void initImage1(int[] img, int width, int height, int tilts) {
		set1 = detect(img, width, height, tilts);
	}

	@Implementation
	protected static int match2ImageForNum(int[] img, int width, int height, int tilts) {
		matches = match(set1, detect(img, width, height, tilts));
		return matches.length / 4;
	}

	@Implementation
	protected static float[] getMatchingPoints() {
		return matches;
	}

	/** ASIFT on the grey image scaled to the zoom size. */
	static float[] detect(int[] argb, int width, int height, int tilts) {
		Mat image = grey(argb, width, height);
		int zw = zoomWidth > 0 ? zoomWidth : width, zh = zoomHeight > 0 ? zoomHeight : height;
		Imgproc.resize(image, image, new Size(zw, zh), 0, 0, Imgproc.INTER_AREA);
		double sx = (double) width / zw, sy = (double) height / zh;
		MatOfKeyPoint keyPoints = new MatOfKeyPoint();
		Mat descriptors = new Mat();
		(tilts > 1 ? AffineFeature.create(SIFT.create(), tilts - 1, 0) : SIFT.create()).detectAndCompute(image, new Mat(), keyPoints, descriptors);
		KeyPoint[] k = keyPoints.toArray();
		// class_id numbers the simulated views: tilt 0 has one, tilt i > 0 (t = sqrt(2)^i) has
		// ceil(180 / (72 / t)) rotations
		int[] perView = new int[1024];
		for (KeyPoint p : k) {
			perView[Math.max(0, p.class_id)]++;
		}
		float[] out = new float[k.length * LENGTH];
		for (int i = 0; i < k.length; i++) {
			int view = Math.max(0, k[i].class_id), tilt = 0, rotations = 1;
			while (view >= rotations) {
				view -= rotations;
				rotations = (int) Math.ceil(180f / (72f / (float) Math.pow(1.4142135f, ++tilt)));
			}
			float[] head = { tilt, view, rotations, perView[Math.max(0, k[i].class_id)], (float) ((k[i].pt.x + 0.5) * sx - 0.5),
					(float) ((k[i].pt.y + 0.5) * sy - 0.5), (float) (k[i].size * sx), k[i].angle };
			System.arraycopy(head, 0, out, i * LENGTH, 8);
			descriptors.get(i, 0, head = new float[128]);
			System.arraycopy(head, 0, out, i * LENGTH + 8, 128);
		}
		return out;
	}

	static Mat grey(int[] argb, int width, int height) {
		byte[] grey = new byte[width * height];
		for (int i = 0; i < grey.length; i++) {
			int p = argb[i];
			grey[i] = (byte) ((299 * (p >> 16 & 255) + 587 * (p >> 8 & 255) + 114 * (p & 255)) / 1000);
		}
		Mat image = new Mat(height, width, CvType.CV_8U);
		image.put(0, 0, grey);
		return image;
	}

	static float[] match(float[] keyPoints1, float[] keyPoints2) {
		int n1 = keyPoints1 == null ? 0 : keyPoints1.length / LENGTH, n2 = keyPoints2.length / LENGTH;
		if (n1 < 2 || n2 < 2) {
			return new float[0];
		}
		List<MatOfDMatch> knn = new ArrayList<MatOfDMatch>();
		DescriptorMatcher.create(DescriptorMatcher.FLANNBASED).knnMatch(descriptors(keyPoints1, n1), descriptors(keyPoints2, n2), knn, 2);
		List<Point> p1 = new ArrayList<Point>(), p2 = new ArrayList<Point>();
		for (MatOfDMatch m : knn) {
			DMatch[] best = m.toArray();
			if (best.length == 2 && best[0].distance < 0.8 * best[1].distance) {
				p1.add(new Point(keyPoints1[best[0].queryIdx * LENGTH + 4], keyPoints1[best[0].queryIdx * LENGTH + 5]));
				p2.add(new Point(keyPoints2[best[0].trainIdx * LENGTH + 4], keyPoints2[best[0].trainIdx * LENGTH + 5]));
			}
		}
		if (p1.size() < 8) {
			return new float[0];
		}
		Mat inliers = new Mat();
		Calib3d.findFundamentalMat(new MatOfPoint2f(p1.toArray(new Point[0])), new MatOfPoint2f(p2.toArray(new Point[0])),
				Calib3d.FM_RANSAC, 1.0, 0.999, inliers);
		float[] result = new float[4 * Core.countNonZero(inliers)];
		for (int i = 0, j = 0; i < p1.size(); i++) {
			if (inliers.get(i, 0)[0] != 0) {
				result[j++] = (float) p1.get(i).x;
				result[j++] = (float) p1.get(i).y;
				result[j++] = (float) p2.get(i).x;
				result[j++] = (float) p2.get(i).y;
			}
		}
		return result;
	}

	private static Mat descriptors(float[] keyPoints, int n) {
		Mat d = new Mat(n, 128, CvType.CV_32F);
		for (int i = 0; i < n; i++) {
			d.put(i, 0, Arrays.copyOfRange(keyPoints, i * LENGTH + 8, (i + 1) * LENGTH));
		}
		return d;
	}
}
