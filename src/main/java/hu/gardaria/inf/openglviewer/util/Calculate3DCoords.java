/*
 * Intersects each image point's viewing ray with a plane. Two rows of the 3x4 projection matrix P1
 * and the plane equation normal·X = -distance form a 3x3 system, which LinAlg.linSolveCramer
 * solves. Vertices come back in input order, and a point whose solve returns null is logged and
 * skipped.
 */
package hu.gardaria.inf.openglviewer.util;

import android.util.Log;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;

import java.util.ArrayList;

public class Calculate3DCoords {

	private static final String		TAG	= "Calculate3DCoords";

	public static ArrayList<Vertex3D> Calculate3DCoordsFromDistAndNormal(ArrayList<Point2D> points, double distance, Vector3D normal, double[][] P1) {
		ArrayList<Vertex3D> res = new ArrayList<Vertex3D>();
		for (Point2D point2d : points) {
			double[][] A = new double[3][3];
			double[] B = new double[3];
			// Calculate 3D coords
			for (int i = 0; i < 3; i++) {
				A[0][i] = point2d.x * P1[2][i] - P1[0][i];
				A[1][i] = point2d.y * P1[2][i] - P1[1][i];
			}
			A[2][0] = normal.x;
			A[2][1] = normal.y;
			A[2][2] = normal.z;
			B[0] = -1 * (point2d.x * P1[2][3] - P1[0][3]);
			B[1] = -1 * (point2d.y * P1[2][3] - P1[1][3]);
			B[2] = -1 * distance;

			double[] P;
			P = LinAlg.linSolveCramer(A, B);

			if (P != null) {
				// x is negated, so the stored vertex is the solved point mirrored in x.
				double x = -1 * P[0];
				double y = P[1];
				double z = P[2];
				res.add(new Vertex3D(x, y, z));
			} else {
				Log.d(TAG, "P is null: " + point2d.toString());
			}
		}

		return res;
	}

}
