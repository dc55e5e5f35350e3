/*
 * Writes a Wavefront OBJ file and a matching MTL file from textured patches. The patches come
 * either from the shared PatchData singleton or from a SparseArray passed in. For each patch it
 * writes its vertices, normals and texture coordinates, then a material switch and its faces. Face
 * indices are shifted by how many vertices earlier patches wrote, because OBJ indices count across
 * the whole file. Texture coordinates come from the patch stub's 2D points, normalised by the left
 * image size or mapped into the right image. The MTL file defines material a for the left image
 * and material b for the right image.
 */
package hu.gardaria.inf.openglviewer.model.convert;

import android.util.Log;
import android.util.SparseArray;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.model.IndexedModel;
import hu.gardaria.inf.openglviewer.model.IndexedTriangle;
import hu.gardaria.inf.openglviewer.model.ModelStub;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.openglviewer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ModelToObj {
	
	/**
	 * Same as save, except that patches flagged failed are left out. Their vertices and normals
	 * are not counted, so later face indices still point at the lines actually written.
	 */
	public void save_filtered(String path, String path_image_rgb, String path_img_rgb_right, String name){
		int i; 
		// Counts of v and vn lines written by earlier patches, added to each patch's local
		// indices.
		int vertCounter = 0;
		int normCounter = 0;
		if (PatchData.getInstance().getModels() != null && PatchData.getInstance().getModels().size() > 0){
		File file = new File(path+name+".obj");
		// path is joined directly to the name, so it needs a trailing separator for the file to go
		// inside that directory.
		file.getParentFile().mkdirs();
		OutputStreamWriter out;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file));
			// Names the MTL file written further down with the same pattern.
			out.append("mtllib mat"+name+".mtl"+"\r\n");
				for (i = 0; i < PatchData.getInstance().getModels().size(); i++){ 
				Patch p = (Patch) PatchData.getInstance().getModels().get(i);
				
				if ( p.isFailed() ){
					continue;
				}
				for (Vertex3D v : p.getVertices()) {
					out.append("v " + v.x + " " + v.y +" " + v.z+ "\r\n");
				}
				for (Vector3D n : p.getNormals())
					out.append("vn " + n.x + " " + n.y + " " + n.z + "\r\n");
				ModelStub stub = p.getStub();
				for (Point2D poi : stub.getVertices()){
					Point2D vt = null;
					// Left-camera points are pixel positions in the left image scaled to 0..1,
					// e.g. x=320 on a 640-wide image gives u=0.5.
					if ( p.isCam1texture()){
						vt = new Point2D ( poi.x / (PatchData.getInstance().getLeftW()) , poi.y/PatchData.getInstance().getLeftH());
					}else{
						// map the point into the right image through the patch homography
						Vector3D v = new Vector3D(poi.x,poi.y,1);
						Vector3D mapped = Util.applyHomogH(v, p.getH());
						vt = new Point2D(mapped.x/PatchData.getInstance().getRightW(), mapped.y/PatchData.getInstance().getRightH());
					}
					// v is written negated, so a point at 0.25 of the image height comes out as
					// -0.25.
					out.append("vt " + vt.x  +" " + -vt.y + "\r\n");
				}
				// Material a uses the left image and b the right image, matching the MTL entries.
				if ( p.isCam1texture())
					out.append("usemtl mat"+name+"a"+"\r\n");
				else out.append("usemtl mat"+name+"b"+"\r\n");
				for (IndexedTriangle tri : stub.getIndexes()) {
					out.append("f");
					// Vertex and texture coordinate share one index, so the stub's 2D points must
					// line up one-to-one with the patch's 3D vertices; +1 turns 0-based into
					// 1-based, e.g. local index 2 after 4 earlier vertices becomes 7. Every corner
					// uses this patch's first normal.
					out.append(" " + (tri.v1_index + vertCounter + 1) + "/"
							+ (tri.v1_index + vertCounter + 1) + "/"
							+ (normCounter + 1));
					out.append(" " + (tri.v2_index + vertCounter + 1) + "/"
							+ (tri.v2_index + vertCounter + 1) + "/"
							+ (normCounter + 1));
					out.append(" " + (tri.v3_index + vertCounter + 1) + "/"
							+ (tri.v3_index + vertCounter + 1) + "/"
							+ (normCounter + 1));
					out.append("\r\n");
				}
				// Advanced only after the faces, so the next patch's offsets start past this
				// patch's lines.
				vertCounter += p.getVertices().size();
				normCounter += p.getNormals().size();
				
				}
				out.flush();
				out.close();
			
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", "File write failed: " + e.toString());
		}
		
			// Written in its own try, so it is still attempted after a failed OBJ write.
			File mtlFile = new File(path +"mat"+name+".mtl");
			OutputStreamWriter mtlOut;
			try {
				mtlOut = new OutputStreamWriter(new FileOutputStream(mtlFile));
				// Material a is defined only when a left image path is given; b is always written.
				if (path_image_rgb != null){
					mtlOut.append("newmtl mat"+name+"a"+"\r\n");
					mtlOut.append("map_Kd " + path_image_rgb +"\r\n");
				}
				mtlOut.append("newmtl mat"+name+"b"+"\r\n");
				mtlOut.append("map_Kd " + path_img_rgb_right +"\r\n");
				mtlOut.flush();
				mtlOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", "File write failed: " + e.toString());
			}
			
		
		}
	
	}
	/**
	 * Writes every patch, failed ones included. Each face's normal index is the patch position
	 * plus one, which lines up with the vn lines only when every patch has exactly one normal.
	 */
	public void save(String path,String path_image_rgb,String path_img_rgb_right,String name) {
		int i;
		int vertCounter = 0;
		if (PatchData.getInstance().getModels() != null && PatchData.getInstance().getModels().size() > 0){
		File file = new File(path+name+".obj");
		file.getParentFile().mkdirs();
		OutputStreamWriter out;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file));
			out.append("mtllib mat"+name+".mtl"+"\r\n");
				for (i = 0; i < PatchData.getInstance().getModels().size(); i++){ 
				Patch p = (Patch) PatchData.getInstance().getModels().get(i);
				
				for (Vertex3D v : p.getVertices()) {
					out.append("v " + v.x + " " + v.y +" " + v.z+ "\r\n");
				}
				for (Vector3D n : p.getNormals())
					out.append("vn " + n.x + " " + n.y + " " + n.z + "\r\n");
				ModelStub stub = p.getStub();
				for (Point2D poi : stub.getVertices()){
					Point2D vt = null;
					if ( p.isCam1texture()){
						vt = new Point2D ( poi.x / (PatchData.getInstance().getLeftW()) , poi.y/PatchData.getInstance().getLeftH());
					}else{
						// map the point into the right image through the patch homography
						Vector3D v = new Vector3D(poi.x,poi.y,1);
						Vector3D mapped = Util.applyHomogH(v, p.getH());
						vt = new Point2D(mapped.x/PatchData.getInstance().getRightW(), mapped.y/PatchData.getInstance().getRightH());
					}
					out.append("vt " + vt.x  +" " + -vt.y + "\r\n");
				}
				if ( p.isCam1texture())
					out.append("usemtl mat"+name+"a"+"\r\n");
				else out.append("usemtl mat"+name+"b"+"\r\n");
				for (IndexedTriangle tri : stub.getIndexes()) {
					out.append("f");
					out.append(" " + (tri.v1_index + vertCounter + 1) + "/"
							+ (tri.v1_index + vertCounter + 1) + "/"
							+ (i + 1));
					out.append(" " + (tri.v2_index + vertCounter + 1) + "/"
							+ (tri.v2_index + vertCounter + 1) + "/"
							+ (i + 1));
					out.append(" " + (tri.v3_index + vertCounter + 1) + "/"
							+ (tri.v3_index + vertCounter + 1) + "/"
							+ (i + 1));
					out.append("\r\n");
				}
				// Only the vertex offset is kept; normals are addressed through i.
				vertCounter += p.getVertices().size();
				
				}
				out.flush();
				out.close();
			
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", "File write failed: " + e.toString());
		}
		
			File mtlFile = new File(path +"mat"+name+".mtl");
			OutputStreamWriter mtlOut;
			try {
				mtlOut = new OutputStreamWriter(new FileOutputStream(mtlFile));
				if (path_image_rgb != null){
					mtlOut.append("newmtl mat"+name+"a"+"\r\n");
					mtlOut.append("map_Kd " + path_image_rgb +"\r\n");
				}
				mtlOut.append("newmtl mat"+name+"b"+"\r\n");
				mtlOut.append("map_Kd " + path_img_rgb_right +"\r\n");
				mtlOut.flush();
				mtlOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", "File write failed: " + e.toString());
			}
			
		}
		
	
		
}
	/**
	 * Writes models without PatchData. Texture coordinates are divided by the given w and h, and
	 * every face uses material a.
	 */
	public void saveNoPatchData(String path, String path_image_rgb,
			String name, SparseArray<IndexedModel> indexedModels, int w,
			int h) {
		int i;
		int vertCounter = 0;
		if (indexedModels != null && indexedModels.size() > 0) {
			File file = new File(path + name + ".obj");
			file.getParentFile().mkdirs();
			OutputStreamWriter out;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file));
				out.append("mtllib mat" + name + ".mtl" + "\r\n");
				for (i = 0; i < indexedModels.size(); i++) {
					// SparseArray.get looks up by key, not position, so the keys must run
					// 0..size-1 for every model to be found, and each value must be a Patch or the
					// cast throws.
					Patch p = (Patch) indexedModels.get(i);

					for (Vertex3D v : p.getVertices()) {
						out.append("v " + v.x + " " + v.y + " " + v.z + "\r\n");
					}
					for (Vector3D n : p.getNormals())
						out.append("vn " + n.x + " " + n.y + " " + n.z + "\r\n");
					ModelStub stub = p.getStub();
					for (Point2D poi : stub.getVertices()) {
						// Each point is divided by the given w and h in the same way as
						// left-camera patches are above.
						Point2D vt = new Point2D(poi.x / w, poi.y / h);
						out.append("vt " + vt.x + " " + -vt.y + "\r\n");
					}

					out.append("usemtl mat" + name + "a" + "\r\n");
					
					for (IndexedTriangle tri : stub.getIndexes()) {
						out.append("f");
						out.append(" " + (tri.v1_index + vertCounter + 1) + "/"
								+ (tri.v1_index + vertCounter + 1) + "/"
								+ (i + 1));
						out.append(" " + (tri.v2_index + vertCounter + 1) + "/"
								+ (tri.v2_index + vertCounter + 1) + "/"
								+ (i + 1));
						out.append(" " + (tri.v3_index + vertCounter + 1) + "/"
								+ (tri.v3_index + vertCounter + 1) + "/"
								+ (i + 1));
						out.append("\r\n");
					}
					vertCounter += p.getVertices().size();

				}
				out.flush();
				out.close();

			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", "File write failed: " + e.toString());
			}

			File mtlFile = new File(path + "mat" + name + ".mtl");
			OutputStreamWriter mtlOut;
			try {
				mtlOut = new OutputStreamWriter(new FileOutputStream(mtlFile));
				
				// Only material a is defined, matching the single usemtl line in the OBJ.
				mtlOut.append("newmtl mat" + name + "a" + "\r\n");
				mtlOut.append("map_Kd " + path_image_rgb + "\r\n");
				mtlOut.flush();
				mtlOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Exception", "File write failed: " + e.toString());
			}

		}

	}

}
