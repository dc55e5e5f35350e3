package hu.gardaria.inf.openglviewer.util;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.model.IndexedTriangle;
import hu.gardaria.inf.openglviewer.model.ModelStub;
import hu.gardaria.inf.openglviewer.model.Triangle2D;

import java.util.ArrayList;

public class Util {
	/**
	 * Collects the distinct vertices of the triangles and replaces each
	 * triangle corner with the index of its vertex.
	 */
	public static ModelStub createIndexes(ArrayList<Triangle2D> triangles) {
		ArrayList<IndexedTriangle> indexes = new ArrayList<IndexedTriangle>();
		ArrayList<Point2D> p2d = new ArrayList<Point2D>();
		for (int j = 0; j < triangles.size(); j++) {
			IndexedTriangle itri = new IndexedTriangle();

			Point2D v1 = triangles.get(j).getV1();
			if (p2d.contains(v1)) {
				itri.v1_index = p2d.indexOf(v1);
			} else {
				p2d.add(v1);
				itri.v1_index = p2d.size() - 1;
			}
			Point2D v2 = triangles.get(j).getV2();
			if (p2d.contains(v2)) {
				itri.v2_index = p2d.indexOf(v2);
			} else {
				p2d.add(v2);
				itri.v2_index = p2d.size() - 1;
			}
			Point2D v3 = triangles.get(j).getV3();
			if (p2d.contains(v3)) {
				itri.v3_index = p2d.indexOf(v3);
			} else {
				p2d.add(v3);
				itri.v3_index = p2d.size() - 1;
			}
			indexes.add(itri);
		}

		return new ModelStub(indexes, p2d);
	}

	/**
	 * Normal vector of the triangle[v1, v2, v3]
	 * 
	 * @return the normal vector
	 */
	public static Vector3D getNormalVector(Vertex3D v1, Vertex3D v2, Vertex3D v3) {
		Vertex3D u = new Vertex3D(v2.x - v1.x, v2.y - v1.y, v2.z - v1.z);
		Vertex3D v = new Vertex3D(v3.x - v1.x, v3.y - v1.y, v3.z - v1.z);

		Vector3D res = new Vector3D(u.y * v.z - u.z * v.y, u.z * v.x - u.x * v.z, u.x * v.y - u.y * v.x);
		res.normalize();
		return res;
	}

	/**
	 * Calculate angle between 2 vectors in radian
	 * 
	 * @return Angle
	 */
	public static double getAngle(Vector3D v1, Vector3D v2) {
		return Math.atan2(LinAlg.cross(v1, v2).length(), LinAlg.dot(v1, v2));
	}

	/**
	 * Apply 3d homogeneous transformation to the vector.
	 * 
	 * @param homog
	 *            [4x4]
	 */
	public static Vector3D applyHomogP(Vector3D v, double[][] homog) {
		Vector3D res = LinAlg.mul3by3(v, homog);
		res.x = res.x + homog[0][3];
		res.y = res.y + homog[1][3];
		res.z = res.z + homog[2][3];

		return res;
	}

	/**
	 * Apply 3d homogeneous transformation to the vertex.
	 * 
	 * @param homog
	 *            [4x4]
	 */
	public static Vertex3D applyHomogP(Vertex3D v, double[][] homog) {
		Vector3D vec = Util.applyHomogP(new Vector3D(v.x, v.y, v.z), homog);
		return new Vertex3D(vec.x, vec.y, vec.z);
	}

	/**
	 * Apply homography to the vector and normalize it to z = 1.
	 * 
	 * @param homog
	 *            [3x3]
	 */
	public static Vector3D applyHomogH(Vector3D v, double[][] homog) {
		Vector3D res = LinAlg.mul3by3(v, homog);
		res.x = res.x / res.z;
		res.y = res.y / res.z;
		// z must be set after the divisions, because they read the old z.
		res.z = 1;

		return res;
	}

	/**
	 * Apply homography to the vertex and normalize it to z = 1.
	 * 
	 * @param homog
	 *            [3x3]
	 */
	public static Vertex3D applyHomogH(Vertex3D v, double[][] homog) {
		Vector3D vec = Util.applyHomogH(new Vector3D(v.x, v.y, v.z), homog);
		return new Vertex3D(vec.x, vec.y, vec.z);
	}
}
