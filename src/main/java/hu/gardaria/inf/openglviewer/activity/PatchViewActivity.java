/*
 * Builds a scene of textured planar patches plus one or two camera models from the PatchData
 * singleton and shows it in a GLSurfaceView. loadData copies the singleton's data into fields,
 * reading image sizes from the files when they are zero. The loader either reuses stored models or
 * builds one Patch per region, picking the texture by the patch normal's angle to each camera. All
 * models are then rescaled by the z range of the non-failed patches, with the cameras appended
 * after the patches. The options menu toggles entries of models_shown, the same map handed to the
 * PatchRenderer.
 */
package hu.gardaria.inf.openglviewer.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.R;
import hu.gardaria.inf.openglviewer.model.CameraModel;
import hu.gardaria.inf.openglviewer.model.IndexedModel;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.model.loader.Model_Loader;
import hu.gardaria.inf.openglviewer.render.PatchRenderer;
import hu.gardaria.inf.openglviewer.util.LinAlg;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.openglviewer.util.Util;

import java.util.ArrayList;

public class PatchViewActivity extends Activity {
	
	/**
	 * Keyed by patch key; after loading, the cameras sit at keys pc and pc+1.
	 */
	SparseArray<IndexedModel> models;  
	/**
	 * Visibility per model, with the same keys as models; failed patches start hidden.
	 */
	SparseArray<Boolean> models_shown;
	
	/**
	 * After loading, the number of patches, which is also the first camera's key and menu index.
	 */
	int pc=0;//patch number
	
	/**
	 * True when PatchData already held built models, so only visibility is rebuilt.
	 */
	private boolean model_data = false;
	
	
	String path;
	private PatchRenderer renderer;
	private GLSurfaceView GLSV;

	private SparseBooleanArray failed;
	private SparseArray<Vector3D> normals;
	private SparseArray<Double> distances;
	private SparseArray<double[][]> patch_H;
	private SparseArray<ArrayList<Point2D>> rois;
	private String texture1, texture2;
	private double[][] P1;
	private double[][] cam_P2;
	/**
	 * w and h size the camera models and come from the left image, or from the right one where a
	 * left value is zero.
	 */
	private int w, h, lw, lh, rw, rh;
	private static final String TAG = "PatchViewActivity";

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLSV = new GLSurfaceView(this);
		loadData();
		new Model_Loader(this, true) {

			@Override
			protected void doInBackgroundAsync() {				
				// Camera 1 is built with no matrix; camera 2 exists only when PatchData supplies
				// cam_P2.
				CameraModel c1 = new CameraModel(w, h, false,null);
				c1.build();
				CameraModel c2 = null;
				if (cam_P2 != null) {	
					c2 = new CameraModel(w, h,true, cam_P2);
					c2.build();
				}
				models_shown = new SparseArray<Boolean>();
				
				if(model_data){					
					Log.d(TAG, "model data!");
					for (int i = 0; i < models.size(); i++) {
						int k = models.keyAt(i);
						if(models.get(k).isFailed()){
							models_shown.put(k, false);
						}
						else{
							models_shown.put(k, true);
						}						
					}
				}
				else{
					models = new SparseArray<IndexedModel>();
					// Camera 1's direction is the midpoint of vertices 1 and 3, while camera 2's
					// is that midpoint minus its vertex 0.
					Vector3D cam1_look = LinAlg.getCenter(c1
							.getVertices().get(1), c1.getVertices().get(3));
					// Without a second camera the angles below tie, and texture 1 is taken.
					Vector3D cam2_look = cam1_look;
					if (c2 != null) {
						Vector3D start = new Vector3D(c2.getVertices().get(0).x, c2
								.getVertices().get(0).y, c2.getVertices().get(0).z);
						Vector3D end = LinAlg.getCenter(c2
								.getVertices().get(1), c2.getVertices().get(3));
						cam2_look = LinAlg.minus(end, start);
					}
					Log.d(TAG,"cam1: "+cam1_look.toString());
					Log.d(TAG,"cam2: "+cam2_look.toString());
					for (int i = 0; i < rois.size(); i++) {
						int k = rois.keyAt(i);
						// The copy with x negated is used only in the angle test below.
						Vector3D tempnormalvector = new Vector3D(-normals.get(k).x,
								normals.get(k).y, normals.get(k).z);
						// Patch.build flips the x of the normal it is given, so each patch gets its
						// own copy and PatchData's normal stays as computed for the next build.
						Vector3D normal = new Vector3D(normals.get(k).x, normals.get(k).y, normals.get(k).z);
						Log.d(TAG, "tex: 1: "+texture1+" "+lw+" 2: "+ texture2+" "+rw);
						Patch p;
						boolean side;
						// The larger angle wins and a tie goes to texture 1: with angles 2.0 to
						// camera 1 and 1.0 to camera 2, texture 1 is used with the left sizes and
						// side true.
						if (texture1 != null && texture2 != null) {
							// choose the texture by the angle between the patch normal and each camera direction
							if (Util
									.getAngle(tempnormalvector,
											cam1_look) >= Util.getAngle(
													tempnormalvector, cam2_look)) {
								side=true;
								p = new Patch(distances.get(k),
										normal, texture1,
										rois.get(k), P1,
										lw, lh, patch_H.get(k), side);
								
							} else {
								side=false;
								p = new Patch(distances.get(k),
										normal, texture2,
										rois.get(k), P1, rw, rh,
										patch_H.get(k), side);
								
							}
						} else if (texture1 == null) {
							side=false;
							p = new Patch(distances.get(k),
									normal, texture2,
									rois.get(k), P1, rw, rh,
									patch_H.get(k), side);							
						} else {
							side=true;
							p = new Patch(distances.get(k),
									normal, texture1,
									rois.get(k), P1, lw, lh,
									patch_H.get(k), side);
						}
						// The failed flag is set before build; when build throws, the patch is
						// still stored below, with whatever state it reached.
						try{	
							p.setFailed(failed.get(k));
							p.build();
						}catch(RuntimeException e){
							e.printStackTrace();
							// The toast numbers the patch by loop index, not by key, copied into a
							// final for the runnable.
							final int n = i;
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(PatchViewActivity.this, "Triangulation failed for a patch ("+n+"), because there was intersecting edges.",Toast.LENGTH_LONG).show();
								}
							});
						}
						models.put(k, p);
						if(models.get(k).isFailed()){
							models_shown.put(k, false);
						}
						else{
							models_shown.put(k, true);
						}						
					}
				}
				// normalization
				double max_z = Double.NEGATIVE_INFINITY, min_z = Double.POSITIVE_INFINITY;
				for (int i = 0; i < models.size(); i++) {
					int k = models.keyAt(i);
					if(!models.get(k).isFailed()){
						double l_minz = models.get(k).getMinZ();
						if (l_minz < min_z) {
							min_z = l_minz;
						}
						double l_maxz = models.get(k).getMaxZ();						
						if (l_maxz > max_z) {
							max_z = l_maxz;
						}
					}
				}			
				// With three patches keyed 0 to 2, the cameras go to keys 3 and 4; the loop below
				// calls get(i) with an index, so the keys are expected to run from 0 to size-1.
				pc=models.size();
				models.put(pc, c1);
				models_shown.put(pc, true);
				if (cam_P2 != null) {
					models.put(pc+1, c2);
					models_shown.put(pc+1, true);
				}
				// Cameras are rescaled with the patches' bounds, so they keep their place relative
				// to the patches.
				for (int i = 0; i < models.size(); i++) {
					models.get(i).normalize(min_z, max_z);
				}
				
			}

			@Override
			protected void doAfter() {
				renderer = new PatchRenderer(getBaseContext(),models,models_shown);
				GLSV.setRenderer(renderer);
				setContentView(R.layout.activity_patch_view);
				Button zoomOut = (Button) findViewById(R.id.buttonZoomOut);
				Button zoomIn = (Button) findViewById(R.id.buttonZoomIn);
				zoomOut.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						renderer.zoomout();
						return true;
					}
				});
				zoomIn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						renderer.zoomin();
						return true;
					}
				});
				FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
				frame.addView(GLSV);
				
			}
		};
	}

	private void loadData() {
		models = PatchData.getInstance().getModels();
		if(models!=null){
			// The cameras go into a copy, so a viewer created anew (e.g. turned) finds the patches
			// alone.
			models = models.clone();
			model_data=true;
			pc=models.size();
		}
		else{
			model_data=false;
		}
		
		// Either texture path may be null; onCreate then uses the other one for every patch.
		texture1 = PatchData.getInstance().getLeftPath();
		texture2 = PatchData.getInstance().getRightPath();
		P1 = PatchData.getInstance().getP1();
		cam_P2 = PatchData.getInstance().getCam_P2();

		failed = PatchData.getInstance().getFailed();
		normals = PatchData.getInstance().getNorm();
		distances = PatchData.getInstance().getDist();
		patch_H = PatchData.getInstance().getPatch_H();
		lw = PatchData.getInstance().getLeftW();
		lh = PatchData.getInstance().getLeftH();
		rw = PatchData.getInstance().getRightW();
		rh = PatchData.getInstance().getRightH();

		// Zero sizes are decoded from the pictures, before the camera models' w and h are taken.
		if (texture1 != null && lw == 0 && lh == 0) {
			Bitmap b = BitmapFactory.decodeFile(texture1);
			lw = b.getWidth();
			lh=b.getHeight();
			b.recycle();
		}

		if (texture2 != null && rw == 0 && rh == 0) {
			Bitmap b = BitmapFactory.decodeFile(texture2);
			rw = b.getWidth();
			rh=b.getHeight();
			b.recycle();
		}		
		// For example, lw 0 and rw 640 give w 640.
		if (lw == 0) {
			w = rw;
		} else {
			w = lw;
		}
		if (lh == 0) {
			h = rh;
		} else {
			h = lh;
		}		
		// Each region's PointF list becomes a Point2D list under the same key.
		rois = new SparseArray<ArrayList<Point2D>>();
		SparseArray<ArrayList<PointF>> roistemp = PatchData.getInstance()
				.getRois();
		for (int i = 0; i < roistemp.size(); i++) {
			int k=roistemp.keyAt(i);
			ArrayList<PointF> roiPoints = roistemp.get(k);
			ArrayList<Point2D> roi = new ArrayList<Point2D>();
			for (PointF point : roiPoints) {
				roi.add(new Point2D(point.x, point.y));
			}
			rois.put(k, roi);
		}		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}
	
	boolean mIsMenuFirstClick = true; 
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    switch(keyCode) { 
	        case KeyEvent.KEYCODE_MENU: 
	            // The first menu key press invalidates the menu, so onPrepareOptionsMenu fills it
	            // from the models.
	            if(mIsMenuFirstClick) { 
	                mIsMenuFirstClick = false; 
	                invalidateOptionsMenu(); 
	            } 
	            break; 
	        default: 
	            break; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);		
		Log.d(TAG,"menubuttonclicked");
		if (models != null) {
			// The menu is rebuilt only when its item count differs from the model count; item ids
			// are model indexes.
			if(menu.size()!=models.size()){
				menu.clear();
				Log.d(TAG,"models size: "+models.size());
				for (int i = 0; i < models.size(); i++) {
					int k=models.keyAt(i);
					boolean shown=models_shown.get(k);
					// Indexes from pc up are cameras numbered from 1 (index pc is camera 1) and
					// are always labelled as shown here; patches are numbered index+1.
					if(i>=pc){
						menu.add(0, i, 0, getString(R.string.toggle_camera_n) + (i-pc+1)+ " ( ✓ )");
					}
					else if (shown) {
						menu.add(0, i, 0,getString(R.string.toggle_patch_n) + (i + 1)+ " ( ✓ )");
					} else {
						menu.add(0, i, 0, getString(R.string.toggle_patch_n) + (i + 1)+ " ( ✗ )");
					}						
				}	
			}					
			return true;
		}
		return false;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// The item id is mapped back to a key with keyAt; the title gets the opposite mark before
		// the flag is flipped in models_shown.
		if (item.getItemId() < models_shown.size()) {
			boolean shown = models_shown.get(models.keyAt(item.getItemId()));
			int i=item.getItemId();
			if (shown) {
				if(i>=pc){
					item.setTitle(getString(R.string.toggle_camera_n)+ (i-pc+1) + " ( ✗ )");
				}
				else{
					item.setTitle(getString(R.string.toggle_patch_n) + (i + 1) + " ( ✗ )");
				}
			} else {
				if(i>=pc){
					item.setTitle(getString(R.string.toggle_camera_n)+ (i-pc+1) + " ( ✓ )");
				}
				else{
					item.setTitle(getString(R.string.toggle_patch_n) + (i + 1) + " ( ✓ )");
				}				
			}
			models_shown.put(models.keyAt(item.getItemId()), !shown);
		}
		return true;
	}
}
