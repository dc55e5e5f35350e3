/*
 * Holds one triangle: three 3D vertices, a single face normal, optional texture coordinates for
 * each corner and a material key. It is a plain mutable holder, and each constructor fills a
 * different subset of the fields. Fields a constructor does not take stay null until a setter
 * fills them. toString prints all eight fields, nulls included.
 */
package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.UV;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;

public class Triangle3D {

	private Vertex3D v1;
	private Vertex3D v2;
	private Vertex3D v3;
	/**
	 * One normal for the whole face, shared by all three corners.
	 */
	private Vector3D normal;
	/**
	 * Texture coordinates pair with v1, v2 and v3 in order.
	 */
	private UV vt1;
	private UV vt2;
	private UV vt3;
	private String matKey;

	public Vertex3D getV1() {
		return v1;
	}

	public void setV1(Vertex3D v1) {
		this.v1 = v1;
	}

	public Vertex3D getV2() {
		return v2;
	}

	public void setV2(Vertex3D v2) {
		this.v2 = v2;
	}

	public Vertex3D getV3() {
		return v3;
	}

	public void setV3(Vertex3D v3) {
		this.v3 = v3;
	}

	public Vector3D getNormal() {
		return normal;
	}

	public void setNormal(Vector3D normal) {
		this.normal = normal;
	}

	/**
	 * Texture coordinates and material key stay null.
	 */
	public Triangle3D(Vertex3D v1, Vertex3D v2, Vertex3D v3, Vector3D normal) {
		super();
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.normal = normal;
	}

	/**
	 * Texture coordinates stay null.
	 */
	public Triangle3D(Vertex3D v1, Vertex3D v2, Vertex3D v3, Vector3D normal,
			String matkey) {
		super();
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.normal = normal;
		this.matKey = matkey;
	}

	public Triangle3D(Vertex3D v1, Vertex3D v2, Vertex3D v3, Vector3D normal,
			UV vt1, UV vt2, UV vt3, String matkey) {
		super();
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.vt1 = vt1;
		this.vt2 = vt2;
		this.vt3 = vt3;
		this.matKey = matkey;
		this.normal = normal;
	}

	public UV getVt1() {
		return vt1;
	}

	public void setVt1(UV vt1) {
		this.vt1 = vt1;
	}

	public UV getVt2() {
		return vt2;
	}

	public void setVt2(UV vt2) {
		this.vt2 = vt2;
	}

	public UV getVt3() {
		return vt3;
	}

	public void setVt3(UV vt3) {
		this.vt3 = vt3;
	}

	public String getMatKey() {
		return matKey;
	}

	public void setMatKey(String matKey) {
		this.matKey = matKey;
	}

	@Override
	public String toString() {
		return "Triangle [v1=" + v1 + ", v2=" + v2 + ", v3=" + v3 + ", vt1="
				+ vt1 + ", vt2=" + vt2 + ", vt3=" + vt3 + ", normal=" + normal
				+ ", matKey=" + matKey + "]";
	}

}
