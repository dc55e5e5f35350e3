package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;

import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * A triangle of the 2D triangulation of a patch outline, in image coordinates.
 */
public class Triangle2D {

	private Point2D v1;
	private Point2D v2;
	private Point2D v3;

	public Triangle2D(DelaunayTriangle t) {
		this(toPoint(t.points[0]), toPoint(t.points[1]), toPoint(t.points[2]));
	}

	private Triangle2D(Point2D v1, Point2D v2, Point2D v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	private static Point2D toPoint(TriangulationPoint p) {
		return new Point2D(p.getX(), p.getY());
	}

	public double area() {
		return Math.abs((v2.x - v1.x) * (v3.y - v1.y) - (v3.x - v1.x) * (v2.y - v1.y)) / 2;
	}

	/**
	 * Cuts the longest edge at its midpoint, keeping the corner order (and so the orientation) in
	 * both halves. The midpoint does not depend on the direction of the edge, so a neighbour that
	 * splits the same edge gets an equal point.
	 */
	public Triangle2D[] split() {
		double l12 = dist2(v1, v2);
		double l23 = dist2(v2, v3);
		double l31 = dist2(v3, v1);
		if (l12 >= l23 && l12 >= l31) {
			Point2D m = midpoint(v1, v2);
			return new Triangle2D[] { new Triangle2D(v1, m, v3), new Triangle2D(m, v2, v3) };
		} else if (l23 >= l31) {
			Point2D m = midpoint(v2, v3);
			return new Triangle2D[] { new Triangle2D(v1, v2, m), new Triangle2D(v1, m, v3) };
		} else {
			Point2D m = midpoint(v3, v1);
			return new Triangle2D[] { new Triangle2D(v1, v2, m), new Triangle2D(m, v2, v3) };
		}
	}

	private static double dist2(Point2D a, Point2D b) {
		return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
	}

	private static Point2D midpoint(Point2D a, Point2D b) {
		return new Point2D((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	public Point2D getV1() {
		return v1;
	}

	public Point2D getV2() {
		return v2;
	}

	public Point2D getV3() {
		return v3;
	}
}
