package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.util.LinAlg;
import hu.gardaria.inf.openglviewer.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Five-vertex pyramid marking a camera: apex at the origin, four base corners forming a rectangle
 * with the w:h aspect. Call build() before any buffer getter.
 */
public class CameraModel extends IndexedModel {

	private static final String TAG = "CameraModel";
	
	private FloatBuffer vertexBuffer;

	private FloatBuffer normalBuffer;

	private ShortBuffer triangleIndexBuffer;
	
	private FloatBuffer textureBuffer;

	private boolean hasTexture = false, hasColor = true;
	
	private boolean secondCamera;
	
	private int w, h;
	
	private double[][] P2;

	public CameraModel(int w, int h, boolean secondCamera, double[][] P2) {
		super();
		this.secondCamera = secondCamera;
		this.w = w;
		this.h = h;
		this.P2 = P2;
	}
	
	/**
	 * Order matters: normals are computed from the triangles and from the vertices as they stand
	 * after any second-camera transform.
	 */
	public void build() {
		calculate3dCoordinates();
		createIndexes();
		createNormals();
	}

	/**
	 * Creates the indexes of the model triangles. Needed only once when building the model.
	 */
	private void createIndexes() {
		indexes = new ArrayList<>();
		// Vertex 0 is the apex; the first four triangles are the sides, the last two cover the
		// base rectangle 1-2-3-4.
		indexes.add(new IndexedTriangle(0,2,3));
		indexes.add(new IndexedTriangle(0,1,2));
		indexes.add(new IndexedTriangle(0,4,1));
		indexes.add(new IndexedTriangle(0,3,4));
		indexes.add(new IndexedTriangle(1,4,2));
		indexes.add(new IndexedTriangle(2,4,3));
	}
	
	private void calculate3dCoordinates() {
		vertices = new ArrayList<>();
		vertices.add(new Vertex3D(0.0,0.0,0.0));
		// Every coordinate is divided by 10*w, so only the aspect ratio matters. E.g. w=640, h=480
		// gives x=±0.1, y=±0.075, z=-0.2. w=0 makes the coordinates NaN.
		vertices.add(new Vertex3D(-w/(10f*w),  h/(10f*w), w*-2/(10f*w)));
		vertices.add(new Vertex3D(-w/(10f*w), -h/(10f*w), w*-2/(10f*w)));
		vertices.add(new Vertex3D( w/(10f*w), -h/(10f*w), w*-2/(10f*w)));
		vertices.add(new Vertex3D( w/(10f*w),  h/(10f*w), w*-2/(10f*w)));
		if (secondCamera) {
			// Move the camera pyramid into the second camera's frame
			for (int i = 0; i < vertices.size(); i++) {
				// P2 = [R|t] (at least 3x4) takes the first camera's frame to the second's, whose
				// centre is -R^-1·t there. The patches stand in the first camera's frame as
				// (x, -y, -z), G = diag(1, -1, -1), so the pyramid turns by G·R^-1·G (which is
				// M·R^-1·M, M = diag(-1, 1, 1)) and stands at G·(-R^-1·t).
				double[][] Rinv = LinAlg.inverse3by3(new double[][]{{P2[0][0], P2[0][1], P2[0][2]}, {P2[1][0], P2[1][1], P2[1][2]}, {P2[2][0], P2[2][1], P2[2][2]}});
				double[][] P2inv = new double[3][4]; LinAlg.copyTo(Rinv, P2inv);
				P2inv[0][1] = -Rinv[0][1]; P2inv[0][2] = -Rinv[0][2]; P2inv[1][0] = -Rinv[1][0]; P2inv[2][0] = -Rinv[2][0];
				Vector3D c = LinAlg.mul3by3(new Vector3D(P2[0][3], P2[1][3], P2[2][3]), Rinv);
				P2inv[0][3] = -c.x;
				P2inv[1][3] = c.y;
				P2inv[2][3] = c.z;
				vertices.set(i, Util.applyHomogP(vertices.get(i), P2inv));
			}
		}
	}
	/**
	 * Creates the normal vectors of the model. Needed only once when building the model.		
	 */
	private void createNormals() {
		normals = new ArrayList<>();
		// One normal per triangle, in the same order as indexes.
		for (int i = 0; i < indexes.size(); i++) {
			IndexedTriangle it = indexes.get(i);
			normals.add(Util.getNormalVector(vertices.get(it.v1_index), vertices.get(it.v2_index), vertices.get(it.v3_index)));
		}
	}
	
	@Override
	public boolean hasColor() {
		return hasColor;
	}

	@Override
	public boolean isTextured() {
		return hasTexture;
	}

	/**
	 * Returns the vertex buffer of the model, if not already built, it will create a new one
	 * @return The vertexBuffer stored in the Model object
	 */
	@Override
	public FloatBuffer getVertexBuffer() {
		// Built once and cached; later changes to vertices are not reflected. Native byte order is
		// the order OpenGL reads.
		if (vertexBuffer == null) {
			float[] vertexlist = new float[vertices.size() * 3];
			for (int i = 0; i < vertices.size(); i++) {
				Vertex3D v = vertices.get(i);
				vertexlist[i*3] = (float) v.x;
				vertexlist[i*3+1] = (float) v.y;
				vertexlist[i*3+2] = (float) v.z;
			}
			// a float is 4 bytes, therefore we multiply the number of
			// vertices with 4.
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertexlist.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			vertexBuffer.put(vertexlist);
		}
		((Buffer) vertexBuffer).position(0);
		return vertexBuffer;
	}

	/**
	 * Returns the normals buffer of the model, if not already built, it will create a new one
	 * @return The normalBuffer stored in the Model object
	 */
	@Override
	public FloatBuffer getNormalBuffer() {
		if (normalBuffer == null) {
			float[] normalList = new float[normals.size() * 3];
			// A float has 4 bytes so we allocate for each coordinate 4 byte
			for (int i = 0; i < normals.size(); i++) {
				normalList[i*3] = (float) normals.get(i).x;
				normalList[i*3+1] = (float) normals.get(i).y;
				normalList[i*3+2] = (float) normals.get(i).z;
			}
			ByteBuffer nbb = ByteBuffer.allocateDirect(normalList.length * 4);
			nbb.order(ByteOrder.nativeOrder());
			normalBuffer = nbb.asFloatBuffer();
			normalBuffer.put(normalList);
		}
		((Buffer) normalBuffer).position(0);
		return normalBuffer;
	}
	
	/**
	 * Returns the draw indexes of a model, this can be created if not already done
	 * @return The triangleIndexBuffer stored in the Model object
	 */
	@Override
	public ShortBuffer getTriangleIndexBuffer() {

		if (triangleIndexBuffer == null) {
			// Indices are narrowed to short, which holds only while every vertex index is at most
			// 32767.
			short[] trigindexlist = new short[indexes.size() * 3];
			for (int i = 0; i < indexes.size(); i++) {
				IndexedTriangle it = indexes.get(i);
				trigindexlist[i*3] = (short) it.v1_index;
				trigindexlist[i*3+1] = (short) it.v2_index;
				trigindexlist[i*3+2] = (short) it.v3_index;
			}
			// 2 bytes per short.
			ByteBuffer ibb = ByteBuffer.allocateDirect(trigindexlist.length * 2);
			ibb.order(ByteOrder.nativeOrder());
			triangleIndexBuffer = ibb.asShortBuffer();
			triangleIndexBuffer.put(trigindexlist);
		}
		((Buffer) triangleIndexBuffer).position(0);
		return triangleIndexBuffer;
	}

	@Override
	public int getNumOfTriangleIndices() {
		// Three indices per triangle, matching the length of the index buffer.
		return indexes.size()*3;
	}

	@Override
	public FloatBuffer getTextureBuffer() {
		// One random UV per vertex, fixed after the first call because the buffer is cached.
		if (textureBuffer == null) {
			float[] uvs = new float[vertices.size() * 2];
			for (int i = 0; i < vertices.size(); i++) {
				uvs[i*2] = (float) Math.random();
				uvs[i*2+1] = (float) Math.random();
			}
			// a float is 4 bytes, therefore we multiply the number of
			// vertices with 4.
			ByteBuffer tbb = ByteBuffer.allocateDirect(uvs.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			textureBuffer = tbb.asFloatBuffer();
			textureBuffer.put(uvs);
		}
		((Buffer) textureBuffer).position(0);
		return textureBuffer;
	}

	@Override
	public String getTexturePath() {
		return null;
	}
}
