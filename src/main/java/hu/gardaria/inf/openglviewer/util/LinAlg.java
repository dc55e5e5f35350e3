package hu.gardaria.inf.openglviewer.util;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;

/**
 * Small 3D vector and 3x3 matrix helpers. Matrices are double[row][column].
 */
public class LinAlg {

	/**
	 * Copies src into the top-left corner of dst, e.g. a 3x3 block into a 3x4 matrix; the other
	 * cells of dst are left as they are.
	 */
	public static void copyTo(double[][] src, double[][] dst) {
		for (int i = 0; i < src.length && i < dst.length; i++) {
			for (int j = 0; j < src[i].length && j < dst[i].length; j++) {
				dst[i][j] = src[i][j];
			}
		}
	}

	public static Vector3D cross(Vector3D a, Vector3D b) {
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static double dot(Vector3D a, Vector3D b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/**
	 * Midpoint of the segment [a, b].
	 */
	public static Vector3D getCenter(Vertex3D a, Vertex3D b) {
		return new Vector3D((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
	}

	/**
	 * a - b
	 */
	public static Vector3D minus(Vector3D a, Vector3D b) {
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	private static double det3by3(double[][] m) {
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}

	/**
	 * Inverse of the 3x3 matrix m through its adjugate. A singular m gives infinite or NaN cells.
	 */
	public static double[][] inverse3by3(double[][] m) {
		double d = det3by3(m);
		double[][] r = new double[3][3];
		r[0][0] = (m[1][1] * m[2][2] - m[1][2] * m[2][1]) / d;
		r[0][1] = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / d;
		r[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / d;
		r[1][0] = (m[1][2] * m[2][0] - m[1][0] * m[2][2]) / d;
		r[1][1] = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / d;
		r[1][2] = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / d;
		r[2][0] = (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / d;
		r[2][1] = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / d;
		r[2][2] = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / d;
		return r;
	}

	/**
	 * Solves the 3x3 system A·X = B by Cramer's rule. Returns null when A is singular, that is when
	 * its determinant is zero relative to the product of its row lengths (Hadamard's bound).
	 */
	public static double[] linSolveCramer(double[][] A, double[] B) {
		double d = det3by3(A);
		double bound = 1;
		for (int i = 0; i < 3; i++) {
			bound *= Math.sqrt(A[i][0] * A[i][0] + A[i][1] * A[i][1] + A[i][2] * A[i][2]);
		}
		if (bound == 0 || Math.abs(d) <= 1e-12 * bound) {
			return null;
		}
		double[] res = new double[3];
		for (int k = 0; k < 3; k++) {
			// A with column k replaced by B
			double[][] Ak = new double[3][3];
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					Ak[i][j] = j == k ? B[i] : A[i][j];
				}
			}
			res[k] = det3by3(Ak) / d;
		}
		return res;
	}

	/**
	 * The upper-left 3x3 block of homog times the column vector v; extra columns (such as a
	 * translation) are ignored.
	 */
	public static Vector3D mul3by3(Vector3D v, double[][] homog) {
		return new Vector3D(
				homog[0][0] * v.x + homog[0][1] * v.y + homog[0][2] * v.z,
				homog[1][0] * v.x + homog[1][1] * v.y + homog[1][2] * v.z,
				homog[2][0] * v.x + homog[2][1] * v.y + homog[2][2] * v.z);
	}
}
