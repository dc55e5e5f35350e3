/*
 * Stand-in for libcvSBA + libEstimateScaleProc (hu.gardaria.inf.nativelib.EstimateScaleJNI): one
 * scale per camera for the translations of the poses, in the layout of modules/EstimateScale (K
 * 9 floats per camera, the reference first; the matchings x1, y1, x2, y2 of each other camera
 * against the reference, one after the other; poses 12 doubles [R|t] per camera, the reference
 * [I|0]). The reference and the first other camera keep scale 1; each further camera gets the
 * median ratio of the depths of the reference points it shares with the first other camera,
 * triangulated (OpenCV's triangulatePoints) under the first other camera's pose and under its own.
 */
package hu.gardaria.inf.stub;

import hu.gardaria.inf.nativelib.EstimateScaleJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(EstimateScaleJNI.class)
public class ShadowEstimateScaleJNI {

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
		String path = hu.gardaria.inf.library.GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separator + "EstimateScaleMCTempDir" + File.separator;
		ReflectionHelpers.setStaticField(EstimateScaleJNI.class, "path", path);
		new File(path).mkdirs();
	}

	@Implementation
	protected static double[] estimateScale(float[] cameras, float[] matchings, int count, int[] keyPoints, int[] matchingLengths,
			double[] poses, String tempDir) {
		double[] scales = new double[count];
		Arrays.fill(scales, 1);
		int offset = matchingLengths[0];
		for (int j = 2; j < count; j++) {
			List<Point> reference = new ArrayList<Point>(), first = new ArrayList<Point>(), own = new ArrayList<Point>();
			for (int a = offset; a < offset + matchingLengths[j - 1]; a += 4) {
				for (int b = 0; b < matchingLengths[0]; b += 4) {
					if (Math.abs(matchings[a] - matchings[b]) < 0.5 && Math.abs(matchings[a + 1] - matchings[b + 1]) < 0.5) {
						reference.add(new Point(matchings[a], matchings[a + 1]));
						first.add(new Point(matchings[b + 2], matchings[b + 3]));
						own.add(new Point(matchings[a + 2], matchings[a + 3]));
						break;
					}
				}
			}
			offset += matchingLengths[j - 1];
			if (reference.isEmpty()) {
				return null;
			}
			double[] z1 = depths(cameras, poses, 1, reference, first), zj = depths(cameras, poses, j, reference, own);
			for (int i = 0; i < z1.length; i++) {
				z1[i] /= zj[i];
			}
			Arrays.sort(z1);
			scales[j] = z1[z1.length / 2];
		}
		return scales;
	}

	/** Depths in the reference camera of the points seen there and by camera c. */
	private static double[] depths(float[] cameras, double[] poses, int c, List<Point> reference, List<Point> other) {
		Mat X = new Mat();
		Calib3d.triangulatePoints(projection(cameras, poses, 0), projection(cameras, poses, c),
				new MatOfPoint2f(reference.toArray(new Point[0])), new MatOfPoint2f(other.toArray(new Point[0])), X);
		double[] z = new double[reference.size()];
		for (int i = 0; i < z.length; i++) {
			z[i] = X.get(2, i)[0] / X.get(3, i)[0];
		}
		return z;
	}

	private static Mat projection(float[] cameras, double[] poses, int c) {
		Mat K = new Mat(3, 3, CvType.CV_64F), pose = new Mat(3, 4, CvType.CV_64F), P = new Mat();
		for (int i = 0; i < 9; i++) {
			K.put(i / 3, i % 3, cameras[9 * c + i]);
		}
		for (int i = 0; i < 12; i++) {
			pose.put(i / 4, i % 4, poses[12 * c + i]);
		}
		Core.gemm(K, pose, 1, new Mat(), 0, P);
		return P;
	}
}
