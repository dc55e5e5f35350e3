/*
 * Shows one OBJ model file in a GLSurfaceView. onCreate takes the file path from the launching
 * intent's data. The loader's background hook parses it into an ObjModel and rescales it by its
 * own z range. Its doAfter hook then attaches an ObjRenderer and builds the layout with zoom
 * buttons around the surface. The touch handlers forward their events to that shared renderer.
 */
package hu.gardaria.inf.openglviewer.activity;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import hu.gardaria.inf.openglviewer.R;
import hu.gardaria.inf.openglviewer.model.ObjModel;
import hu.gardaria.inf.openglviewer.model.loader.Model_Loader;
import hu.gardaria.inf.openglviewer.render.ObjRenderer;

import java.io.FileNotFoundException;

public class ObjViewActivity extends Activity {
	ObjModel model;
	private ObjRenderer renderer;
	private GLSurfaceView GLSV;
	private static final String TAG = "ObjViewActivity";
	private boolean perspective = false;
	String path;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = this.getIntent().getData().toString().substring(7);

		GLSV = new GLSurfaceView(this);		
		new Model_Loader(this, true) {

			@Override
			protected void doInBackgroundAsync() {				
				try {
					// On failure model stays null, which is what doAfter checks before building
					// anything.
					model = new ObjModel(path);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ObjViewActivity.this, "File not found!",
									Toast.LENGTH_LONG).show();
						}
					});
					finish();
					return;
				}
				double maxz = model.getMaxZ();
				double minz = model.getMinZ();
				// The model is rescaled by its own z bounds, as no other models share the scene.
				model.normalize(minz, maxz);
			}

			@Override
			protected void doAfter() {
				// No model was loaded: the activity is finishing, with nothing to draw.
				if (model == null) return;
				renderer = new ObjRenderer(getBaseContext(), model);
				// The renderer is set on the surface before the surface is added to the frame at
				// the end of this method.
				GLSV.setRenderer(renderer);
				setContentView(R.layout.activity_patch_view);
				Button zoomOut = (Button) findViewById(R.id.buttonZoomOut);
				Button zoomIn = (Button) findViewById(R.id.buttonZoomIn);
				// Returning true consumes every touch event, so each down, move and up event zooms
				// one more step.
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
	 protected void restoreState(Bundle savedInstanceState) {
	    if (savedInstanceState != null) {
	  	  path=savedInstanceState.getString("path");
	    }
	 }
	 @Override
	  protected void onSaveInstanceState(Bundle outState) { 
	    super.onSaveInstanceState(outState);
	    // Stored under "path", the key that restoreState reads back.
	    outState.putString("path", path);
	  }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		return true;
	}
}
