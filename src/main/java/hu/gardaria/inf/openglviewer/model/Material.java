/*
 * Holds a material's name, red, green and blue factors, an optional texture file name, an id and
 * an index, all settable after construction. Whether it counts as textured depends only on the
 * texture file name.
 */
package hu.gardaria.inf.openglviewer.model;

public class Material {
	
	private float kred;
	private float kgreen; 
	private float kblue;
	private String name;
	private String texFileName;
	/**
	 * No constructor sets this, so it stays 0 until setIndex is called.
	 */
	private int index;
	private int id;

	public Material(float kred, float kgreen, float kblue, String name, String texFileName, int id) {
		this.kred = kred;
		this.kgreen = kgreen;
		this.kblue = kblue;
		this.name = name;
		this.setTexFileName(texFileName);
		this.id = id;
	}

	/**
	 * Leaves the texture file name null, so isTextured is false, and id and index stay 0.
	 */
	public Material(float kred, float kgreen, float kblue, String name) {
		this.kred = kred;
		this.kgreen = kgreen;
		this.kblue = kblue;
		this.name = name;
	}

	/**
	 * Only the name is set: the colour factors stay 0.0 and the texture is absent.
	 */
	public Material(String key) {
		name = key;
	}
	
	/**
	 * True only when the file name is neither null nor empty, e.g. "" gives false.
	 */
	public boolean isTextured() {
		return (texFileName == null || texFileName.isEmpty()) ? false : true;
	}

	public float getKred() {
		return kred;
	}

	public void setKred(float kred) {
		this.kred = kred;
	}

	public float getKgreen() {
		return kgreen;
	}

	public void setKgreen(float kgreen) {
		this.kgreen = kgreen;
	}

	public float getKblue() {
		return kblue;
	}

	public void setKblue(float kblue) {
		this.kblue = kblue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTexFileName() {
		return texFileName;
	}

	public void setTexFileName(String texFileName) {
		this.texFileName = texFileName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
