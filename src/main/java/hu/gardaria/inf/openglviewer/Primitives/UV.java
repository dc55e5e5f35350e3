package hu.gardaria.inf.openglviewer.Primitives;

/**
 * Texture coordinate of one triangle corner.
 */
public class UV {

	public double u;
	public double v;

	public UV(double u, double v) {
		this.u = u;
		this.v = v;
	}

	@Override
	public String toString() {
		return "UV [u=" + u + ", v=" + v + "]";
	}
}
