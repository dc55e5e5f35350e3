/*
 * Loads a Wavefront OBJ mesh and its MTL materials from disk and turns them into float buffers
 * grouped by material. The constructor runs parse, which reads the file line by line into vertex,
 * normal, texture-coordinate and triangle lists. Each triangle is tagged with the material most
 * recently named by usemtl, and readMaterialLib runs whenever an mtllib line appears. The buffer
 * and count getters group triangles by material key, build their map on the first call and return
 * the cached map afterwards. Anything that changes geometry, such as normalize, must therefore run
 * before the first getter call.
 */
package hu.gardaria.inf.openglviewer.model;

import hu.gardaria.inf.openglviewer.Primitives.UV;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ObjModel {
	
	private ArrayList<Vertex3D> vertices; 
	private ArrayList<Vector3D> normals; 
	private ArrayList<UV> textureCoords; 
	private ArrayList<Triangle3D> triangles;
	protected HashMap<String, Material> materials;
	
	/**
	 * Each map is keyed by material name and filled by its getter on the first call; a material
	 * with no triangles gets no buffer entry.
	 */
	private HashMap<String, FloatBuffer> vertexBuffer;
	private HashMap<String, FloatBuffer> normalBuffer;
	private HashMap<String, FloatBuffer> textureBuffer;
	private HashMap<String, Integer> triangleCount;
	
	// simple obj constants
	private final String VERTEX = "v";
	private final String FACE = "f";
	private final String TEXCOORD = "vt";
	private final String NORMAL = "vn";
	private final String MATERIAL_LIB =  "mtllib";
	private final String USE_MATERIAL = "usemtl";
	
	// mtl constants
	private final String NEW_MATERIAL = "newmtl";
	private final String DIFFUSE_COLOR = "Kd";
	private final String DIFFUSE_TEX_MAP = "map_Kd";
	
	/**
	 * Set by usemtl and copied into every triangle parsed after it; it is null until the first
	 * usemtl, so earlier triangles carry a null key.
	 */
	private String currentMaterialKey;
	/**
	 * Set as soon as any material in a library has map_Kd or Kd, so these flags describe the whole
	 * model rather than one material.
	 */
	private boolean hasTexture = false;
	private boolean hasColor = false;
	private String path;
	
	public ObjModel(String path) throws FileNotFoundException
	{
		this.path = path;
		parse();
	}
	
	private void parse() throws FileNotFoundException {
		// A missing OBJ file throws FileNotFoundException out of the constructor; a read error
		// later is printed, and the lists keep what was parsed up to that point.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.path)));
		String line;
		String materialLibPath;
		StringTokenizer st;
		String firstToken;
		
		float x,y,z;
		int v1, v2, v3, n, vt1, vt2, vt3;
		int numTokens;
		
		this.normals = new ArrayList<Vector3D>();
		this.textureCoords = new ArrayList<UV>();
		this.triangles = new ArrayList<Triangle3D>();
		this.materials = new HashMap<String, Material>();
		this.vertices = new ArrayList<Vertex3D>();
		
		try {
			while ((line = br.readLine()) != null) {
				// Runs of spaces count as one separator, but a tab is not a separator, so
				// tab-separated values stay in one token.
				st = new StringTokenizer(line, " ");
				numTokens = st.countTokens();
				if(numTokens == 0) continue;
				firstToken = st.nextToken();
				
				if (firstToken.equals(VERTEX)) 
				{
					// Get next three tokens, convert to floats, and use them to create new Vertex3D object. Add to vertexList
					x = Float.parseFloat(st.nextToken());
					y = Float.parseFloat(st.nextToken());
					z = Float.parseFloat(st.nextToken());
					// Vertices are appended in file order, so list index i holds OBJ vertex i+1
					// for the face lookups below.
					Vertex3D vertex = new Vertex3D(x, y, z);
					vertices.add(vertex);
				}
				else if(firstToken.equals(FACE)) 
				{		
					// Only faces with exactly three corners become triangles; faces with four or
					// more corners are skipped without an error.
					if (numTokens == 4)
					{
						// Get next three tokens, split by /, and parse.
						String[] facepoints1 = st.nextToken().split("/");
						String[] facepoints2 = st.nextToken().split("/");
						String[] facepoints3 = st.nextToken().split("/");
						
						// OBJ indices start at 1, hence the -1 on every lookup below; each
						// referenced vertex, normal or coordinate must already have appeared
						// earlier in the file.
						v1 = Integer.parseInt(facepoints1[0]);
						v2 = Integer.parseInt(facepoints2[0]);
						v3 = Integer.parseInt(facepoints3[0]);
		
						// Parse failures pick the face form: "v/vt" and "v" have no third part and
						// land in the outer catch, while "v//n" parses a normal but fails on the
						// empty texture index and lands in the inner catch.
						try {
							// Only the first corner's normal index is read, and that normal
							// becomes the single normal of the whole triangle.
							n = Integer.parseInt(facepoints1[2]); // with uv and normal
							try {
								vt1 = Integer.parseInt(facepoints1[1]);
								vt2 = Integer.parseInt(facepoints2[1]);
								vt3 = Integer.parseInt(facepoints3[1]);
								
								triangles.add(new Triangle3D(vertices.get(v1-1), vertices.get(v2-1), 
										vertices.get(v3-1), normals.get(n-1), textureCoords.get(vt1-1),
										textureCoords.get(vt2-1), textureCoords.get(vt3-1), currentMaterialKey));
								
							} catch (Exception e) {
								
								// vertex + normal
								triangles.add(new Triangle3D(vertices.get(v1-1), vertices.get(v2-1),
										vertices.get(v3-1), normals.get(n-1), currentMaterialKey));
							}
							
						} catch (Exception e) {
							// the face has neither texture nor normal: vertex only, normal calculated
							if (facepoints1.length == 1) {
								triangles.add(new Triangle3D(vertices.get(v1-1), vertices.get(v2-1), vertices.get(v3-1),
										Util.getNormalVector(vertices.get(v1-1), vertices.get(v2-1), vertices.get(v3-1)), currentMaterialKey));
								// Without continue, control would fall into the vertex + uv
								// branch, where facepoints1[1] does not exist for a plain "v"
								// corner.
								continue;
							}
							// the face has a texture but not a normal, so the normal is calculated manually
							// vertex + uv
							vt1 = Integer.parseInt(facepoints1[1]);
							vt2 = Integer.parseInt(facepoints2[1]);
							vt3 = Integer.parseInt(facepoints3[1]);
							
							triangles.add(new Triangle3D(vertices.get(v1-1), vertices.get(v2-1),
									vertices.get(v3-1), 
									Util.getNormalVector(vertices.get(v1-1), 
											vertices.get(v2-1), vertices.get(v3-1)), 
											textureCoords.get(vt1-1),
											textureCoords.get(vt2-1), textureCoords.get(vt3-1), currentMaterialKey));
						}																	
					}
				}
				else if(firstToken.equals(TEXCOORD)) 
				{
					x = Float.parseFloat(st.nextToken());
					y = Float.parseFloat(st.nextToken());
					// The v coordinate is stored negated, so "vt 0.25 0.75" is kept as (0.25,
					// -0.75).
					UV texCoord = new UV(x, -y);
					textureCoords.add(texCoord);
				}
				else if(firstToken.equals(NORMAL)) 
				{
					x = Float.parseFloat(st.nextToken());
					y = Float.parseFloat(st.nextToken());
					z = Float.parseFloat(st.nextToken());
					Vector3D normal = new Vector3D(x, y, z);
					normals.add(normal);
				}
				else if (firstToken.equals(MATERIAL_LIB))
				{
					materialLibPath = st.nextToken();
					// The library is resolved against the OBJ folder, meaning the path up to and
					// including its last '/': models/cube.obj gives models/. A path with no '/'
					// makes lastIndexOf return -1, so the folder is empty.
					readMaterialLib(materialLibPath, this.path.substring(0, this.path.lastIndexOf("/")+1));
				}
				else if (firstToken.equals(USE_MATERIAL))
				{
					currentMaterialKey = st.nextToken();
				}
			}// parser end
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	private void readMaterialLib(String file, String folder) throws FileNotFoundException {
		
		// folder is prepended as given, so it must end with '/' or be empty; a missing library
		// throws FileNotFoundException up through parse and the constructor.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(folder+file)));
		String line;
		String keyword;
		// Local key shadowing the field of the same name; it tracks the newmtl block being filled
		// and starts empty.
		String currentMaterialKey = "";
		String []tokens;
		
		try {
			while ((line = br.readLine()) != null) {
				// Indents are dropped, and a run of spaces or tabs separates as one space does.
				tokens = line.trim().split("\\s+");
				if(tokens.length == 0) continue;
				keyword = tokens[0];
				if(keyword.equals(NEW_MATERIAL)) {
					if(tokens.length > 1) {
						currentMaterialKey = tokens[1];
						materials.put(currentMaterialKey, new Material(currentMaterialKey));
					}
				} else if(keyword.equals(DIFFUSE_COLOR) && !keyword.equals(DIFFUSE_TEX_MAP)) {
					// Kd components are scaled from the 0..1 range by 255, so "Kd 0.5 0.2 1.0"
					// gives 127.5, about 51, and 255.
					this.materials.get(currentMaterialKey).setKred(Float.parseFloat(tokens[1])*255);
					this.materials.get(currentMaterialKey).setKgreen(Float.parseFloat(tokens[2])*255);
					this.materials.get(currentMaterialKey).setKblue(Float.parseFloat(tokens[3])*255);
					hasColor = true;
				} else if(keyword.equals(DIFFUSE_TEX_MAP) && tokens.length > 1) {	
					hasTexture = true;
					// Paths starting with '/' are used unchanged; any other path is taken relative
					// to the MTL folder, so "map_Kd wood.png" read from models/ becomes
					// models/wood.png.
					this.materials.get(currentMaterialKey).setTexFileName(
							tokens[1].startsWith("/") ? tokens[1] : folder+tokens[1]);
				}
			}// mtl parse end
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Copies the first length values into a new array; length must not exceed source.length, and 0
	 * gives an empty array.
	 */
	private float[] crop(float[] source, int length) {
		float[] res = new float[length];
		for(int i=0; i<length; i++) 
			res[i] = source[i];
		return res;
	}
	
	/**
	 * Builds one direct, native-order buffer per material holding 9 floats per triangle, the x, y
	 * and z of its three corners; triangles are matched to materials with equalsIgnoreCase.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<String, FloatBuffer> getVertexBuffer()
	{
		if(vertexBuffer == null) {
			vertexBuffer = new HashMap<String, FloatBuffer>();
			Triangle3D t;
			int j;
			
			for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				// Sized for the case where every triangle matches, then cut to the filled part:
				// with 10 triangles of which 4 match, 90 floats are allocated, 36 kept, and the
				// buffer takes 144 bytes.
				float vertexlist[] = new float[triangles.size() * 9];
				j = 0;
				for(int i = 0; i<triangles.size(); i++) 
				{
					t = this.triangles.get(i);
					if(t.getMatKey().equalsIgnoreCase(key)) {
					
						vertexlist[j*9] = (float)t.getV1().x;
						vertexlist[j*9+1] = (float)t.getV1().y;
						vertexlist[j*9+2] = (float)t.getV1().z;
						vertexlist[j*9+3] = (float)t.getV2().x;
						vertexlist[j*9+4] = (float)t.getV2().y;
						vertexlist[j*9+5] = (float)t.getV2().z;
						vertexlist[j*9+6] = (float)t.getV3().x;
						vertexlist[j*9+7] = (float)t.getV3().y;
						vertexlist[j*9+8] = (float)t.getV3().z;
						j++;
					}
				}
					
				vertexlist = crop(vertexlist, j*9);
					
				ByteBuffer vbb = ByteBuffer.allocateDirect(vertexlist.length * 4); 
				vbb.order(ByteOrder.nativeOrder()); 
				if(vertexlist.length>0) {
					vertexBuffer.put(key, vbb.asFloatBuffer());	 	
					vertexBuffer.get(key).put(vertexlist); 
				}
			}
		}
		
		// put leaves the position at the end, so each call rewinds it to 0; for a key with no
		// entry get returns null, the call throws, and the empty catch skips it.
		for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			
			try {
				((Buffer) vertexBuffer.get(key)).position(0);
			} catch (Exception e) {	
			}
		}
		
		return vertexBuffer; 
	}
	
	/**
	 * Same grouping and layout as getVertexBuffer, but the triangle's one normal is normalized and
	 * written to all three corners, so each triangle is shaded flat.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<String, FloatBuffer> getNormalBuffer() 
	{
		if(normalBuffer == null) {
			normalBuffer = new HashMap<String, FloatBuffer>();
			Triangle3D t;
			int j;
			
			for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
			
				String key = (String)it.next();
				
				float normalList[] = new float [triangles.size() * 9];
				j = 0;
				for(int i = 0; i<triangles.size(); i++) 
				{
					t = this.triangles.get(i);
					if(t.getMatKey().equalsIgnoreCase(key)) {
					
						t.getNormal().normalize();
						normalList[j*9] = (float)t.getNormal().x;
						normalList[j*9+1] = (float)t.getNormal().y;
						normalList[j*9+2] = (float)t.getNormal().z;
						normalList[j*9+3] = (float)t.getNormal().x;
						normalList[j*9+4] = (float)t.getNormal().y;
						normalList[j*9+5] = (float)t.getNormal().z;
						normalList[j*9+6] = (float)t.getNormal().x;
						normalList[j*9+7] = (float)t.getNormal().y;
						normalList[j*9+8] = (float)t.getNormal().z;
						j++;

						
					}
				}
				
				normalList = crop(normalList, j*9);
				
				ByteBuffer nbb = ByteBuffer.allocateDirect(normalList.length * 4); 
				nbb.order(ByteOrder.nativeOrder()); 
				if(normalList.length>0) {
					normalBuffer.put(key, nbb.asFloatBuffer()); 
					normalBuffer.get(key).put(normalList);  

				}
			}
		}
		
		for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			
			try {
				((Buffer) normalBuffer.get(key)).position(0);
			} catch (Exception e) {	
			}
		} 
		
		return normalBuffer; 
	}
	
	/**
	 * Same grouping again with 6 floats per triangle, the u and v of its three corners, in the
	 * triangle order used by getVertexBuffer.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<String, FloatBuffer> getTextureBuffer() 
	{	
		if(textureBuffer == null){
			textureBuffer = new HashMap<String, FloatBuffer>();
			Triangle3D tri;
			int j;
			
			for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				float uvs[] = new float [triangles.size() * 6];
				j = 0;
			
				for(int i = 0; i < triangles.size(); i++) {
					tri = this.triangles.get(i);
					if(tri.getMatKey().equalsIgnoreCase(key))
					{
						// A face without texture coordinates keeps (0, 0) at its corners.
						if(tri.getVt1() != null) {
							uvs[j*6] = (float)tri.getVt1().u;
							uvs[j*6+1] = (float)tri.getVt1().v;
							uvs[j*6+2] = (float)tri.getVt2().u;
							uvs[j*6+3] = (float)tri.getVt2().v;
							uvs[j*6+4] = (float)tri.getVt3().u;
							uvs[j*6+5] = (float)tri.getVt3().v;
						}
						// j advances even when coordinates are missing, so each triangle's row
						// stays aligned with its row in the vertex buffer.
						j++;
					}
				}
			
				uvs = crop(uvs, j * 6);
				
				ByteBuffer tbb = ByteBuffer.allocateDirect(uvs.length * 4);
				tbb.order(ByteOrder.nativeOrder()); 
				if(uvs.length > 0) {
					textureBuffer.put(key, tbb.asFloatBuffer());  
					textureBuffer.get(key).put(uvs);  
				}
			}
		}
		
		for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			
			try {
				((Buffer) textureBuffer.get(key)).position(0);
			} catch (Exception e) {	
			}
		}
				
		return textureBuffer;
	}
	
	/**
	 * Counts triangles per material with the same case-insensitive match, so each count times 9
	 * equals that key's vertex buffer length; unlike the buffers, a material with no triangles
	 * maps to 0.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap<String, Integer> getTriangleCount()
	{
		if(triangleCount == null)
		{
			triangleCount = new HashMap<String, Integer>();
			for(Iterator it = this.materials.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				int j = 0;
				
				for(int i = 0; i < triangles.size(); i++) {
					Triangle3D tri = this.triangles.get(i);
					if(tri.getMatKey().equalsIgnoreCase(key)) 
						j++;
				}
				
				triangleCount.put(key, j);
			}
		}
		
		return triangleCount;
	}
	
	public boolean hasColor()
	{
		return hasColor;
	}
	
	/**
	 * These getters return the internal collections themselves, so a caller's changes affect this
	 * model.
	 */
	public ArrayList<Triangle3D> getTriangles()
	{
		return this.triangles;
	}
	
	public ArrayList<Vector3D> getNormals()
	{
		return this.normals;
	}
	
	public ArrayList<UV> getTextureCoords()
	{
		return this.textureCoords;
	}
	
	public boolean isTextured() {
		return this.hasTexture;
	}
	
	public Material getMaterial(String materialKey) {
		return this.materials.get(materialKey);
	}
	
	public HashMap<String, Material> getAllMaterial() {
		return this.materials;
	}
	
	/**
	 * Scans every parsed vertex; with none, the min getters return positive infinity and the max
	 * getters negative infinity.
	 */
	public double getMinX() {
		double min = Double.POSITIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).x < min) min = vertices.get(i).x;
		}
		
		return min;
	}
	
	public double getMinY() {
		double min = Double.POSITIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).y < min) min = vertices.get(i).y;
		}
		
		return min;
	}
	
	public double getMinZ() {
		double min = Double.POSITIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).z < min) min = vertices.get(i).z;
		}
		
		return min;
	}
	
	public double getMaxX() {
		double max = Double.NEGATIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).x > max) max = vertices.get(i).x;
		}
		
		return max;
	}
	
	public double getMaxY() {
		double max = Double.NEGATIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).y > max) max = vertices.get(i).y;
		}
		
		return max;
	}
	
	public double getMaxZ() {
		double max = Double.NEGATIVE_INFINITY;
		
		for(int i = 0; i < vertices.size(); i++) 
		{
			if(vertices.get(i).z > max) max = vertices.get(i).z;
		}
		
		return max;
	}
	
	/**
	 * Divides x and y by half the given x range, and shifts z by the x-range centre before
	 * dividing. With minX -2 and maxX 6, the half range is 4 and the centre is 2, so (4, 2, 6)
	 * becomes (1, 0.5, 1). Equal bounds give a zero divisor and infinite or NaN values.
	 */
	public void normalize(double minX, double maxX) {
			
		for(int i = 0; i < vertices.size(); i++) 
		{
			vertices.get(i).x =(vertices.get(i).x/((maxX - minX)/2));
			vertices.get(i).y = (vertices.get(i).y/((maxX - minX)/2));
			vertices.get(i).z = (vertices.get(i).z - (((maxX - minX) /2) + minX)) / ((maxX - minX)/2);
		}	
	}
}
