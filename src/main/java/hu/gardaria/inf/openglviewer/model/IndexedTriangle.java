/*
 * Names one triangle of an indexed mesh by three positions in a vertex list held elsewhere; the
 * fields are public and never checked.
 */
package hu.gardaria.inf.openglviewer.model;

public class IndexedTriangle {

	public int v1_index;
	public int v2_index;
	public int v3_index;

	/**
	 * Leaves all three indices at 0 until they are set.
	 */
	public IndexedTriangle() {

	}

	public IndexedTriangle(int v1_index, int v2_index, int v3_index) {
		super();
		this.v1_index = v1_index;
		this.v2_index = v2_index;
		this.v3_index = v3_index;
	}

	@Override
	public String toString() {
		return "IndexedTriangle [v1_index=" + v1_index + ", v2_index=" + v2_index + ", v3_index=" + v3_index + "]";
	}

}
