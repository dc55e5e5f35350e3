/*
 * Stand-in for libuncertainty (hu.gardaria.inf.nativelib.UncertaintyJNI): how far a patch
 * homography H (left image to right, column vectors, row-major) is from one that a plane induces
 * between the cameras K1[I|0] and K2[R|t]. M = K2⁻¹ H K1, scaled by its middle singular value and
 * signed to lie nearest R, should be R + t mᵀ for the plane's m; the result is the Frobenius norm
 * of what the best such t mᵀ leaves of M − R, relative to the norm of M (0 for a plane's
 * homography).
 */
package hu.gardaria.inf.stub;

import hu.gardaria.inf.nativelib.UncertaintyJNI;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UncertaintyJNI.class)
public class ShadowUncertaintyJNI {

	@Implementation
	protected static void __staticInitializer__() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Implementation
	protected static float getUncertainty(float[] H, float[] R, float[] t, float[] K1, float[] K2) {
		Mat M = new Mat();
		Core.gemm(mat(K2, 3).inv(), mat(H, 3), 1, new Mat(), 0, M);
		Core.gemm(M, mat(K1, 3), 1, new Mat(), 0, M);
		Mat w = new Mat();
		Core.SVDecomp(M, w, new Mat(), new Mat());
		Mat r = mat(R, 3), T = mat(t, 1), D = new Mat(), minus = new Mat();
		Core.multiply(M, Scalar.all(1 / w.get(1, 0)[0]), M);
		Core.subtract(M, r, D);
		Core.multiply(M, Scalar.all(-1), minus);
		Core.subtract(minus, r, minus);
		if (Core.norm(minus) < Core.norm(D)) {
			D = minus;
		}
		// best m for D ≈ t mᵀ is Dᵀ t / |t|², what it leaves is D − t mᵀ
		Mat m = new Mat(), tm = new Mat();
		Core.gemm(D.t(), T, 1 / T.dot(T), new Mat(), 0, m);
		Core.gemm(T, m.t(), 1, new Mat(), 0, tm);
		Core.subtract(D, tm, D);
		return (float) (Core.norm(D) / Core.norm(M));
	}

	/** Row-major floats as a CV_64F Mat of the given column count. */
	private static Mat mat(float[] values, int cols) {
		Mat m = new Mat(values.length / cols, cols, CvType.CV_64F);
		for (int i = 0; i < values.length; i++) {
			m.put(i / cols, i % cols, values[i]);
		}
		return m;
	}
}
