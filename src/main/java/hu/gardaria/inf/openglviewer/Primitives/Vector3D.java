package hu.gardaria.inf.openglviewer.Primitives;

/**
 * Mutable 3D direction (normals, camera directions); the fields are written in place by callers.
 */
public class Vector3D {

	public double x;
	public double y;
	public double z;

	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Scales this vector to unit length in place. A zero vector is left unchanged.
	 */
	public void normalize() {
		double l = length();
		if (l == 0) return;
		x /= l;
		y /= l;
		z /= l;
	}

	@Override
	public String toString() {
		return "Vector3D [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
}
