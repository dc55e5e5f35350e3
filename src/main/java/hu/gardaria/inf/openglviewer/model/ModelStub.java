/*
 * Pairs a list of triangles given by vertex indices with a list of 2D points. It stores the lists
 * it is handed as they are, so later changes made through the caller's references show up in the
 * getters.
 */
package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;

import java.util.ArrayList;

public class ModelStub {
	private ArrayList<IndexedTriangle> indexes;
	private ArrayList<Point2D> vertices;

	public ModelStub(ArrayList<IndexedTriangle> indexes, ArrayList<Point2D> vertices) {
		super();
		this.indexes = indexes;
		this.vertices = vertices;
	}

	public ArrayList<IndexedTriangle> getIndexes() {
		return indexes;
	}

	public void setIndexes(ArrayList<IndexedTriangle> indexes) {
		this.indexes = indexes;
	}

	public ArrayList<Point2D> getVertices() {
		return vertices;
	}

	public void setVertices(ArrayList<Point2D> vertices) {
		this.vertices = vertices;
	}
}
