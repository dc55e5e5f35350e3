/*
 * Builds a flat textured mesh from a 2D outline and exposes it as direct, native-order index,
 * vertex, normal and texture buffers. build must run first. It triangulates the roi polygon with
 * Poly2Tri and splits triangles until none has an area above 1500. Util.createIndexes then turns
 * them into a ModelStub of shared 2D vertices and index triples, and those vertices are lifted to
 * 3D from distance, the normal and P1. Each buffer getter fills its buffer on the first call,
 * caches it, and rewinds it to position 0 on every call.
 */
package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.util.Calculate3DCoords;
import hu.gardaria.inf.openglviewer.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

public class Patch extends IndexedModel {

	private ModelStub stub;
	private static final String TAG = "Patch";
	private FloatBuffer vertexBuffer;
	private ShortBuffer triangleIndexBuffer;
	private FloatBuffer normalBuffer;
	private FloatBuffer textureBuffer;
	
	// flags
	private boolean hasTexture = true;
	private boolean hasColor = false;
	private String texturePath;
	
	private ArrayList<Triangle2D> triangles2d; 
	
	private ArrayList<Point2D> roi;
	private double distance;
	private double [][] P1;
	private int w,h;
	private double[][] H;
	private boolean cam1texture;
	
	/**
	 * roi, P1 and H are kept as the passed references, and nothing is computed until build.
	 */
	public Patch(double distance, Vector3D normal, String filePath, ArrayList<Point2D> roi,
			double[][] P1, int w, int h, double[][] H, boolean cam1){
		this.texturePath = filePath;
		
		this.normals = new ArrayList<Vector3D>();
		this.normals.add(normal);
		
		this.roi = roi;
		this.distance = distance;
		this.P1 = P1;
		this.w = w;
		this.h = h;
		this.H = H;
		this.cam1texture = cam1;
	}
	
	public void build() {
			triangulate();
			createIndexes();
			calculate3dCoordinates();
			// The x flip happens only after the 3D coordinates are computed, so the vertices use
			// the original normal while the normal buffer built afterwards uses the flipped one.
			normals.get(0).x *= -1.0;
	}
	
	private void triangulate() {
		Triangle2D tri;
		ArrayList<PolygonPoint> points = new ArrayList<PolygonPoint>();
		
		for(Point2D point2d: roi) {
			points.add(new PolygonPoint(point2d.x, point2d.y));
		}
		
		Polygon polygon = new Polygon(points);
		Poly2Tri.triangulate(polygon);
		 
		List<DelaunayTriangle> delaunayTriangles = polygon.getTriangles();
		LinkedList<Triangle2D> list = new LinkedList<Triangle2D>();
	        
		for (DelaunayTriangle delaunayTriangle : delaunayTriangles) {
			tri = new Triangle2D(delaunayTriangle);
			list.add(tri);
		}
		
		triangles2d = new ArrayList<Triangle2D>();
		
		// keep splitting triangles until each one is small enough
		while(!list.isEmpty()) {
			tri = list.getFirst();
			list.removeFirst();
			
			if(tri.area() > 1500) {
				Triangle2D[] halves = tri.split();
				list.add(halves[0]);
				list.add(halves[1]);
			}
			else {
				triangles2d.add(tri);
			}
		}
	} 
	
	private void createIndexes() {
		stub = Util.createIndexes(triangles2d);
		this.indexes = stub.getIndexes();
	}
	
	private void calculate3dCoordinates() {	
		// Reads stub, so createIndexes must have run first, as build's step order ensures.
		this.vertices = Calculate3DCoords.Calculate3DCoordsFromDistAndNormal(stub.getVertices(), distance, this.normals.get(0), P1);
	}
	
	@Override
	public boolean hasColor() {
		return hasColor;
	}

	@Override
	public boolean isTextured() {
		return this.hasTexture;
	}

	@Override
	public String getTexturePath() {
		
		return this.texturePath;
	}
	
	public void setTexturePath(String path) {
		this.texturePath = path;
	}

	@Override
	public FloatBuffer getVertexBuffer() {
		if(vertexBuffer == null) {
			float[] vertexlist = new float[this.vertices.size() * 3];
			Vertex3D v;
			
			for (int i = 0; i < this.vertices.size(); i++) {
				v = this.vertices.get(i);
				vertexlist[i*3] = (float)v.x;
				vertexlist[i*3+1] = (float)v.y;
				vertexlist[i*3+2] = (float)v.z;
			}
			
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertexlist.length * 4); // one float has 4 bytes
			vbb.order(ByteOrder.nativeOrder()); 
			vertexBuffer = vbb.asFloatBuffer();	  
			vertexBuffer.put(vertexlist); 
		}
		
		((Buffer) vertexBuffer).position(0);//reset position 
				
		return vertexBuffer; 
	}

	@Override
	public ShortBuffer getTriangleIndexBuffer() {
		if(triangleIndexBuffer == null) {
			short[] trigindexlist = new short[this.indexes.size() * 3];
			IndexedTriangle it;
			
			for (int i = 0; i < this.indexes.size(); i++) {
				it = this.indexes.get(i);
				// The short cast keeps the low 16 bits, so vertex index 40000 is stored as -25536.
				trigindexlist[i*3] = (short)it.v1_index;
				trigindexlist[i*3+1] = (short)it.v2_index;
				trigindexlist[i*3+2] = (short)it.v3_index;
			}
			
			ByteBuffer ibb = ByteBuffer.allocateDirect(trigindexlist.length * 2); // one short has 2 bytes
			ibb.order(ByteOrder.nativeOrder()); 
			triangleIndexBuffer = ibb.asShortBuffer();	  
			triangleIndexBuffer.put(trigindexlist); 			
		}	
		
		((Buffer) triangleIndexBuffer).position(0);
		
		return triangleIndexBuffer; 
	}

	@Override
	public FloatBuffer getNormalBuffer() {
		if(normalBuffer == null) {
			// The single plane normal is normalized and repeated once for each vertex.
			float[] normalList = new float [vertices.size() * 3];
			this.normals.get(0).normalize();
			
			for (int i = 0; i < vertices.size(); i++) {
				
				normalList[i*3] = (float)normals.get(0).x;
				normalList[i*3+1] = (float)normals.get(0).y;
				normalList[i*3+2] = (float)normals.get(0).z;
			}
		
			// float has 4 bytes.
			ByteBuffer nbb = ByteBuffer.allocateDirect(normalList.length * 4); 
			nbb.order(ByteOrder.nativeOrder()); 
			normalBuffer = nbb.asFloatBuffer();	  
			normalBuffer.put(normalList);  
		}
		
		((Buffer) normalBuffer).position(0);
		
		return normalBuffer; 
	}
	
	@Override
	public int getNumOfTriangleIndices() {
		
		// Three indices per triangle, the same count written into the index buffer.
		return this.indexes.size() * 3;
	}

	
	public ModelStub getStub() {
		return this.stub;
	}

	
	@Override
	public FloatBuffer getTextureBuffer() {
		if(textureBuffer == null){
			// Writes one u, v pair per stub vertex. With cam1texture, the 2D point is divided by w
			// and h, so (320, 240) with w 640 and h 480 gives (0.5, 0.5). Otherwise the point is
			// first mapped as (x, y, 1) through H by Util.applyHomogH.
			float[] texturecoords = new float[stub.getVertices().size() * 2];
			Point2D p;
			for (int i=0; i < stub.getVertices().size(); i++) {
				p = stub.getVertices().get(i);
				if(cam1texture) {
					texturecoords[i*2] = (float)(p.x/w);
					texturecoords[i*2+1] = (float)(p.y/h);
				} else {
					Vector3D v = new Vector3D(p.x, p.y, 1.0);
					Vector3D mapped = Util.applyHomogH(v, this.H);
					texturecoords[i*2] = (float)(mapped.x/w);
					texturecoords[i*2+1] = (float)(mapped.y/h);
				}
			}
			
			ByteBuffer tbb = ByteBuffer.allocateDirect(texturecoords.length * 4);
			tbb.order(ByteOrder.nativeOrder()); 
			textureBuffer = tbb.asFloatBuffer();
			textureBuffer.put(texturecoords);  			
		}
		
		((Buffer) textureBuffer).position(0);
		
		return textureBuffer;
	}
	
	public int [] getTextureList() {
		return null;
	}

	/**
	 * Changing this after getTextureBuffer has run has no effect on the cached buffer.
	 */
	public void setCam1texture(boolean cam1texture) {
		this.cam1texture = cam1texture;
	}

	public boolean isCam1texture() {
		return cam1texture;
	}

	public double[][] getH() {
		return H;
	}
}
