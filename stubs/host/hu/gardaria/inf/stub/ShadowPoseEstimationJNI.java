/*
 * Stand-in for libcvSBA + libposeestimation (hu.gardaria.inf.nativelib.PoseEstimationJNI): the
 * pose of camera 2 relative to camera 1 from matched points, as 12 floats, row-major [R|t] without
 * the camera matrix (|t| = 1), or null when it cannot be found. The points are normalised by K1
 * and K2; OpenCV's findEssentialMat (USAC_ACCURATE) and recoverPose do the rest.
 */
package hu.gardaria.inf.stub;

import hu.gardaria.inf.nativelib.PoseEstimationJNI;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PoseEstimationJNI.class)
public class ShadowPoseEstimationJNI {

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Implementation
	protected static float[] getEstimatedPose(float[] left, float[] right, String tempDir, float[] K1, float[] K2, int length) {
		int n = length / 2;
		if (n < 5) {
			return null;
		}
		MatOfPoint2f p1 = normalised(left, K1, n), p2 = normalised(right, K2, n);
		// one pixel of camera 1 as the RANSAC threshold in normalised coordinates
		Mat E = Calib3d.findEssentialMat(p1, p2, 1.0, new Point(0, 0), Calib3d.USAC_ACCURATE, 0.999, 1.0 / K1[0]);
		if (E.rows() != 3) {
			return null;
		}
		Mat R = new Mat(), t = new Mat();
		if (Calib3d.recoverPose(E, p1, p2, R, t, 1.0, new Point(0, 0)) < 5) {
			return null;
		}
		float[] pose = new float[12];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				pose[4 * i + j] = (float) R.get(i, j)[0];
			}
			pose[4 * i + 3] = (float) t.get(i, 0)[0];
		}
		return pose;
	}

	/** K⁻¹ applied to each x, y pair. */
	private static MatOfPoint2f normalised(float[] xy, float[] K, int n) {
		Point[] p = new Point[n];
		for (int i = 0; i < n; i++) {
			double y = (xy[2 * i + 1] - K[5]) / K[4];
			p[i] = new Point((xy[2 * i] - K[2] - K[1] * y) / K[0], y);
		}
		return new MatOfPoint2f(p);
	}
}
