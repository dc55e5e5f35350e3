/*
 * Renders a set of IndexedModel patches held in a SparseArray, each as indexed triangles with its
 * own texture. onSurfaceCreated sets up lighting and blending, then uploads one texture per model
 * position. A failed model gets an error drawable, a model with a texture file that loads gets
 * that file, and any other model gets a grey drawable. onDrawFrame rebuilds the zoomable
 * orthographic or perspective projection and applies the touch-driven rotation. It then draws only
 * the models whose models_shown entry is true.
 */
package hu.gardaria.inf.openglviewer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.SparseArray;
import android.view.MotionEvent;

import hu.gardaria.inf.openglviewer.R;
import hu.gardaria.inf.openglviewer.model.IndexedModel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PatchRenderer implements GLSurfaceView.Renderer{
	public float mAngleX = 0;
	public float mAngleY = 0;
	public float mAngleZ = 0;
	
	/**
	 * Keyed by model number; models_shown needs a Boolean for every key here, because onDrawFrame
	 * unboxes its value directly.
	 */
	private SparseArray<IndexedModel> models;
	private SparseArray<Boolean> models_shown;
	
	private Context mContext;
	
	/**
	 * Indexed by position in models (0..size-1), not by key.
	 */
	int[] mTextureList;
	
	private float aspect;
	private float mPreviousX;
    private float mPreviousY;
    private final float TOUCH_SCALE_FACTOR = 0.6f;
	private float zoom=0.5f;
	private boolean pers=false;

	/**
	 * Leaves models unset; only the three-argument constructor supplies what onSurfaceCreated and
	 * onDrawFrame iterate.
	 */
	public PatchRenderer(Context context){
		mContext=context;
	}
	
	public PatchRenderer(Context context,SparseArray<IndexedModel> models,SparseArray<Boolean> models_shown){
		mContext=context;
		this.models=models;
		this.models_shown=models_shown;
	}
	@Override
	public void onDrawFrame(GL10 gl) {
			    
	    GLES11.glMatrixMode(GL10.GL_PROJECTION);
	    GLES11.glLoadIdentity();
	    // Rebuilt each frame so zoom and projection toggles apply at once; aspect 2 and zoom 0.5
	    // give bounds -4..4 by -2..2.
	    if(pers)
	    	GLES11.glFrustumf(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f, 25.0f); 
	    else
	    	GLES11.glOrthof(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f, 25.0f); 

            
	    GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    GLES11.glMatrixMode(GL10.GL_MODELVIEW);
	    GLES11.glLoadIdentity();
	    
		GLU.gluLookAt(gl, 0, 0, 3, 0, 0, 0, 0, 1, 0);
	    
	    GLES11.glTranslatef(0, 0, 0);
	    GLES11.glRotatef(mAngleX, 1, 0, 0);
	    GLES11.glRotatef(mAngleY, 0, 1, 0);
	    GLES11.glRotatef(mAngleZ, 0, 0, 1);
	    
	    int num;
	    // Walks positions and takes each key with keyAt; keys may be sparse, e.g. keys 3 and 7 sit
	    // at positions 0 and 1.
	    for(int i=0;i<models.size();i++)	{
				num=models.keyAt(i);	
				if(models_shown.get(num))
				{
					GLES11.glEnable(GL10.GL_TEXTURE_2D);
					// The texture is looked up by model position, the same position it was bound
					// under in onSurfaceCreated.
					GLES11.glBindTexture(GL10.GL_TEXTURE_2D, mTextureList[i]);
					GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, models.get(num).getVertexBuffer());
					GLES11.glNormalPointer(GL10.GL_FLOAT, 0, models.get(num).getNormalBuffer());
					GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, models.get(num).getTextureBuffer());
					// Indices are unsigned shorts, so one patch can address at most 65536
					// vertices; the count passed is the number of indices, three per triangle.
					GLES11.glDrawElements (GL10.GL_TRIANGLES, models.get(num).getNumOfTriangleIndices(), GL10.GL_UNSIGNED_SHORT, models.get(num).getTriangleIndexBuffer());			
				}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    //Set the background frame color
		GLES11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		GLES11.glEnable(GL10.GL_DEPTH_TEST);
		
		GLES11.glShadeModel (GL10.GL_SMOOTH);
		
        GLES11.glFrontFace(GLES11.GL_CCW); 

		float specular[] = {0.7f, 0.7f, 0.7f, 1};
		FloatBuffer tbb = RenderUtil.toBuffer(specular);
				
		GLES11.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, tbb);
		GLES11.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 50.0f);
		
		float pos[] = { 0, 0, 3 , 1};	
		FloatBuffer pbb = RenderUtil.toBuffer(pos);
		
		float col[] = { 0.7f, 0.7f, 0.7f  , 1};	
		FloatBuffer cbb = RenderUtil.toBuffer(col);
		
		float col2[] = { 0.5f, 0.5f, 0.5f  , 1};	
		FloatBuffer c2bb = RenderUtil.toBuffer(col2);
		  
		float direction[] = { 0, 0, -1 };	
		FloatBuffer dbb = RenderUtil.toBuffer(direction);
		float cutoff = 45.0f;

		GLES11.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, pbb);
		GLES11.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, tbb);
		GLES11.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, cbb);
		GLES11.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, c2bb);
		GLES11.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, dbb);
		GLES11.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, cutoff);
		
		GLES11.glEnable(GL10.GL_LIGHTING);
		GLES11.glEnable(GL10.GL_LIGHT0);
		GLES11.glEnable(GL10.GL_COLOR_MATERIAL);
		GLES11.glEnable (GL10.GL_BLEND);
		GLES11.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);   
		
      	
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		
		//Load texture
		mTextureList = new int[models.size()];
		GLES11.glEnable(GL10.GL_TEXTURE_2D);
		GLES11.glGenTextures(models.size(), mTextureList, 0);
		
		Bitmap b = null;
		int num;
		for(int i=0;i<models.size();i++){
			num = models.keyAt(i);
			// A failed model shows the error drawable whatever its texture setting.
			if(models.get(num).isFailed())
			{
				b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
			}
			else {
				if(models.get(num).isTextured()){
					try {
						b = BitmapFactory.decodeStream(new FileInputStream(models.get(num).getTexturePath()));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
					} catch (NullPointerException e) {
						e.printStackTrace();
						b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
					}			
					// A file that is no picture decodes to null and gets the grey drawable too.
					if (b == null)
						b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
				}
				else
					b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
			}
				// The texture is bound under the model position, matching the lookup in onDrawFrame.
				GLES11.glBindTexture(GL10.GL_TEXTURE_2D, mTextureList[i]);
								
				GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				
				
				GLES11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				 
							
				GLES11.glClientActiveTexture(GL10.GL_TEXTURE0);

				GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
				// Enabled inside the loop for each model, so the normal and texture pointers set
				// in onDrawFrame are read when drawing.
				GLES11.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
								
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
				
				// The pixels are already uploaded, so the bitmap is freed before the next one is
				// decoded.
				b.recycle();
		}
	}

	 			
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    GLES11.glViewport(0, 0, width, height);
	    // Kept for onDrawFrame, which recomputes the projection from it each frame.
	    aspect = (float)width / height;
	    
	    GLES11.glMatrixMode(GL10.GL_PROJECTION);
	    GLES11.glLoadIdentity();

	    if(pers)
	    	GLES11.glFrustumf(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f,25.0f); 
	    else
	    	GLES11.glOrthof(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f, 25.0f); 

	}
	
	public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;
                // Drag deltas become whole-degree rotations scaled by 0.6: a 100-pixel horizontal
                // drag adds 60 degrees about Y, wrapped with %360.
                mAngleY = ( mAngleY + (int) (dx * TOUCH_SCALE_FACTOR) + 360 ) % 360;
                mAngleX = ( mAngleX + (int) (dy * TOUCH_SCALE_FACTOR) + 360 ) % 360;
                break;
        }

        // Recorded on every event so the next move measures from here, including the first move
        // after ACTION_DOWN.
        mPreviousX = x;
        mPreviousY = y;
		return true;
        
    }	
	
	/**
	 * Zoom moves in 0.05 steps within about 0.05 to 5 and takes effect on the next frame.
	 */
	public void zoomin(){
		if(zoom<5.0f)
		zoom+=0.05;
	}
	public void zoomout(){
		if(zoom>0.05)
		zoom-=0.05;
	}
	/**
	 * Switches between glOrthof and glFrustumf; with glFrustumf the near plane is at 1, so the
	 * view angle narrows as zoom rises.
	 */
	public void switchProjection(){
		pers=!pers;
	}
}
