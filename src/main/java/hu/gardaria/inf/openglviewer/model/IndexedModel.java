package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * A model drawn with indexed triangles: subclasses fill vertices, normals and indexes and serve
 * them as buffers for the renderer.
 */
public abstract class IndexedModel {

	protected ArrayList<Vertex3D> vertices;
	protected ArrayList<Vector3D> normals;
	protected ArrayList<IndexedTriangle> indexes;

	private boolean failed = false;

	public abstract FloatBuffer getVertexBuffer();

	public abstract FloatBuffer getNormalBuffer();

	public abstract FloatBuffer getTextureBuffer();

	public abstract ShortBuffer getTriangleIndexBuffer();

	public abstract int getNumOfTriangleIndices();

	public abstract boolean hasColor();

	public abstract boolean isTextured();

	public abstract String getTexturePath();

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public ArrayList<Vertex3D> getVertices() {
		return vertices;
	}

	public ArrayList<Vector3D> getNormals() {
		return normals;
	}

	/**
	 * With no vertices (also before build, or after a build that threw), returns positive
	 * infinity.
	 */
	public double getMinZ() {
		double min = Double.POSITIVE_INFINITY;
		if (vertices == null) return min;
		for (Vertex3D v : vertices) {
			if (v.z < min) min = v.z;
		}
		return min;
	}

	/**
	 * With no vertices, returns negative infinity.
	 */
	public double getMaxZ() {
		double max = Double.NEGATIVE_INFINITY;
		if (vertices == null) return max;
		for (Vertex3D v : vertices) {
			if (v.z > max) max = v.z;
		}
		return max;
	}

	/**
	 * Same scheme as ObjModel.normalize: every axis is divided by half the range, and z is also
	 * shifted by the range's midpoint. Scales vertices in place, so call it before the first
	 * getVertexBuffer, whose result is cached.
	 */
	public void normalize(double min, double max) {
		if (vertices == null) return;
		double half = (max - min) / 2;
		for (Vertex3D v : vertices) {
			v.x = v.x / half;
			v.y = v.y / half;
			v.z = (v.z - (half + min)) / half;
		}
	}
}
