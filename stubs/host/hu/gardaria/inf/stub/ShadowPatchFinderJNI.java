/*
 * Stand-in for libpatchfinder (hu.gardaria.inf.nativelib.PatchFinderJNI): finds the x-only affine
 * map from the rectified right image to the rectified patch (x_patch = a11 x + a12 y + a13, y
 * unchanged) over the patch's nonzero pixels and returns "a11 a12 a13". A first guess comes from
 * SIFT matches inside the patch (OpenCV's estimateAffine2D, RANSAC); OpenCV's findTransformECC,
 * with the patch as mask, refines it.
 */
package hu.gardaria.inf.stub;

import android.graphics.Bitmap;

import hu.gardaria.inf.nativelib.PatchFinderJNI;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.SIFT;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PatchFinderJNI.class)
public class ShadowPatchFinderJNI {

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Implementation
	protected static String run(Bitmap rectifiedRight, Bitmap rectifiedPatch, int patchId) {
		double[] a = find(grey(rectifiedRight), grey(rectifiedPatch));
		return a[0] + " " + a[1] + " " + a[2];
	}

	static double[] find(Mat right, Mat patch) {
		Mat mask = new Mat();
		Imgproc.threshold(patch, mask, 0, 255, Imgproc.THRESH_BINARY);
		Imgproc.erode(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
		MatOfKeyPoint kp = new MatOfKeyPoint(), kr = new MatOfKeyPoint();
		Mat dp = new Mat(), dr = new Mat();
		SIFT.create().detectAndCompute(patch, mask, kp, dp);
		SIFT.create().detectAndCompute(right, new Mat(), kr, dr);
		List<Point> from = new ArrayList<Point>(), to = new ArrayList<Point>();
		if (dp.rows() >= 2 && dr.rows() >= 2) {
			List<MatOfDMatch> knn = new ArrayList<MatOfDMatch>();
			DescriptorMatcher.create(DescriptorMatcher.FLANNBASED).knnMatch(dp, dr, knn, 2);
			KeyPoint[] p = kp.toArray(), r = kr.toArray();
			for (MatOfDMatch m : knn) {
				DMatch[] best = m.toArray();
				if (best.length == 2 && best[0].distance < 0.8 * best[1].distance) {
					to.add(p[best[0].queryIdx].pt);
					from.add(r[best[0].trainIdx].pt);
				}
			}
		}
		Mat warp = Mat.eye(2, 3, CvType.CV_32F);
		Mat guess = from.size() < 3 ? new Mat()
				: Calib3d.estimateAffine2D(new MatOfPoint2f(from.toArray(new Point[0])), new MatOfPoint2f(to.toArray(new Point[0])),
						new Mat(), Calib3d.RANSAC, 2.0);
		if (!guess.empty()) {
			warp.put(0, 0, guess.get(0, 0)[0], guess.get(0, 1)[0], guess.get(0, 2)[0]);
		}
		// only where the right image has pixels too, as far as the guess tells
		Mat seen = new Mat();
		Imgproc.threshold(right, seen, 0, 255, Imgproc.THRESH_BINARY);
		Imgproc.warpAffine(seen, seen, warp, patch.size());
		Core.bitwise_and(mask, seen, mask);
		Imgproc.erode(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9)));
		try {
			Video.findTransformECC(right, patch, warp, Video.MOTION_AFFINE,
					new TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 100, 1e-6), mask, 5);
		} catch (CvException e) {
			// no convergence: the first guess stands
		}
		return new double[] { warp.get(0, 0)[0], warp.get(0, 1)[0], warp.get(0, 2)[0] };
	}

	private static Mat grey(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		return ShadowAsiftJNI.grey(argb, w, h);
	}
}
