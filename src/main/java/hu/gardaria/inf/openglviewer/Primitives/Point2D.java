package hu.gardaria.inf.openglviewer.Primitives;

/**
 * 2D image point. Equality is by value, so triangles that share a corner share one index in
 * Util.createIndexes.
 */
public class Point2D {

	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Point2D)) return false;
		Point2D p = (Point2D) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		long bx = Double.doubleToLongBits(x);
		long by = Double.doubleToLongBits(y);
		return 31 * (int) (bx ^ (bx >>> 32)) + (int) (by ^ (by >>> 32));
	}

	@Override
	public String toString() {
		return "Point2D [x=" + x + ", y=" + y + "]";
	}
}
