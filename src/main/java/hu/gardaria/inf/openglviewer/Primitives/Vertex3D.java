package hu.gardaria.inf.openglviewer.Primitives;

/**
 * Mutable 3D position of a model vertex; normalize() of the models rewrites the fields in place.
 */
public class Vertex3D {

	public double x;
	public double y;
	public double z;

	public Vertex3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public String toString() {
		return "Vertex3D [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
