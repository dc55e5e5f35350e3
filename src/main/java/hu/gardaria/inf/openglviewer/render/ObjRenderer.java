/*
 * Renders an ObjModel with fixed-function OpenGL ES 1.1, using one glDrawArrays call per material.
 * For a textured model, onSurfaceCreated sets up one spot light, blending and one texture per
 * material, and stores each texture name on its Material through setId. onDrawFrame binds that id
 * again when it draws the material. onTouchEvent, zoomin, zoomout and switchProjection only change
 * fields, which onDrawFrame reads to rebuild the rotation and projection on every frame.
 */
package hu.gardaria.inf.openglviewer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.MotionEvent;

import hu.gardaria.inf.openglviewer.R;
import hu.gardaria.inf.openglviewer.model.Material;
import hu.gardaria.inf.openglviewer.model.ObjModel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.FloatBuffer;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ObjRenderer implements GLSurfaceView.Renderer{
	/**
	 * Rotation in degrees, applied about X, then Y, then Z each frame; onTouchEvent changes only X
	 * and Y.
	 */
	public float mAngleX = 0;
	public float mAngleY = 0;
	public float mAngleZ = 0;
	
	/**
	 * Set while textures load to the name of a material without a texture file; with several such
	 * materials the last one in key order wins.
	 */
	String szurke;	
	
	private Context mContext;
	private ObjModel model;
	
	int[] mTextureList;
	
	private float aspect;
	private float mPreviousX;
    private float mPreviousY;
    private final float TOUCH_SCALE_FACTOR = 0.6f;
	/**
	 * Divides the projection extents, so larger values magnify: at 0.5 the vertical range is
	 * -2..2, at 1 it is -1..1.
	 */
	private float zoom=0.5f;
	private boolean pers=false;

	public ObjRenderer(Context context){
		mContext=context;
	}
	
	public ObjRenderer(Context context,ObjModel oModel){
		mContext=context;
		model=oModel;
	}
	@Override
	public void onDrawFrame(GL10 gl) {
			    
	    // Rebuilt every frame so zoom and projection switches show without a surface change;
	    // aspect 1.5 and zoom 0.5 give bounds -3..3 by -2..2, depth 1 to 25.
	    GLES11.glMatrixMode(GL10.GL_PROJECTION);
	    GLES11.glLoadIdentity();
	    if(pers)
	    	GLES11.glFrustumf(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f, 25.0f); 
	    else
	    	GLES11.glOrthof(-aspect/zoom, aspect/zoom, -1/zoom, 1/zoom, 1f, 25.0f); 

            
	    GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    GLES11.glMatrixMode(GL10.GL_MODELVIEW);
	    GLES11.glLoadIdentity();
	    
		// The eye sits at z=3 facing the origin, so near 1 and far 25 keep geometry between z=2
		// and z=-22 visible.
		GLU.gluLookAt(gl, 0, 0, 3, 0, 0, 0, 0, 1, 0);
	    
	    GLES11.glTranslatef(0, 0, 0);
	    GLES11.glRotatef(mAngleX, 1, 0, 0);
	    GLES11.glRotatef(mAngleY, 0, 1, 0);
	    GLES11.glRotatef(mAngleZ, 0, 0, 1);
	    
	
	    String lastMat = "";
	    Iterator<String> iter = model.getAllMaterial().keySet().iterator();
	    while(iter.hasNext()){
	    	String mat_name = iter.next();
	    	// A material without a name matches the empty lastMat, so it binds its own texture
	    	// here (the grey one when it has no texture).
	    	if (mat_name==null || mat_name.isEmpty()) {
				lastMat=mat_name;
				GLES11.glBindTexture(GL10.GL_TEXTURE_2D, model.getMaterial(lastMat).getId());
			} else if(!mat_name.equalsIgnoreCase(lastMat)){
				lastMat = mat_name;
				GLES11.glBindTexture(GL10.GL_TEXTURE_2D, model.getMaterial(lastMat).getId());
			}
	    	
		    	    	
	      	// Draws only materials with triangles; the count is three vertices per triangle, so 4
	      	// triangles give 12 vertices.
	      	if(model.getTriangleCount().get(lastMat)>0){
	      		// Normal and texture-coordinate arrays are enabled only in the textured branch of
	      		// onSurfaceCreated, so for an untextured model these two pointers are set but not
	      		// read.
	      		GLES11.glNormalPointer(GL10.GL_FLOAT, 0, model.getNormalBuffer().get(lastMat));
		      	GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, model.getVertexBuffer().get(lastMat));
				GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.getTextureBuffer().get(lastMat));
				GLES11.glDrawArrays (GL10.GL_TRIANGLES, 0, model.getTriangleCount().get(lastMat) * 3);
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
		 if(model.isTextured()){
			// One texture name per material, used in key order by the counter i, whether the
			// material is textured or not.
			mTextureList = new int[model.getAllMaterial().size()];
			GLES11.glEnable(GL10.GL_TEXTURE_2D);
			GLES11.glGenTextures(model.getAllMaterial().size(), mTextureList, 0);
			int i=0;
			
			Bitmap b = null;
			Iterator<String> o_iter = model.getAllMaterial().keySet().iterator();
			while(o_iter.hasNext()){
				String mat_name = o_iter.next();
				Material mat = model.getMaterial(mat_name);
				if( mat.isTextured() )
				{
					try {
						Log.d("GLViewer", mat.getTexFileName());
						// The texture path is opened as a plain file; a missing file falls back to
						// the grey drawable.
						b = BitmapFactory.decodeStream(new FileInputStream(mat.getTexFileName()));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
					}
					// So does a file that is no picture, which decodes to null.
					if (b == null)
						b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
				}
				else {
					Log.d("GLViewer", "szurke");					
					b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.szurke);
					szurke=mat_name;
				}
				mat.setId(mTextureList[i]);
				GLES11.glBindTexture(GL10.GL_TEXTURE_2D, mTextureList[i]);
								
				GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				
				
				// MODULATE multiplies the texel by the lit colour, so lighting still shades
				// textured surfaces.
				GLES11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				 
							
				GLES11.glClientActiveTexture(GL10.GL_TEXTURE0);

				GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
				GLES11.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
								
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
				i++;
				// texImage2D has already uploaded the pixels, so the bitmap is freed before the
				// next one is decoded.
				b.recycle();
			}
		}
	}

	 			
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	    GLES11.glViewport(0, 0, width, height);
	    // Stored for onDrawFrame; a 1920x1080 surface gives about 1.78, widening the horizontal
	    // bounds.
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
                // Horizontal drags turn the model about Y, vertical drags about X; each step is
                // scaled by 0.6 and cut to whole degrees, and the +360 keeps the result
                // non-negative for steps down to -360. Example: angle 10, dx -50 gives -30, so
                // (10-30+360)%360 = 340.
                mAngleY = ( mAngleY + (int) (dx * TOUCH_SCALE_FACTOR) + 360 ) % 360;
                mAngleX = ( mAngleX + (int) (dy * TOUCH_SCALE_FACTOR) + 360 ) % 360;
                break;
        }

        // Updated on every action, so ACTION_DOWN sets the start point and the first move measures
        // from the touch-down position.
        mPreviousX = x;
        mPreviousY = y;
		return true;
        
    }	
	
	/**
	 * Each call moves zoom by 0.05 within roughly 0.05 to 5; the change shows on the next frame.
	 */
	public void zoomin(){
		if(zoom<5.0f)
		zoom+=0.05;
	}
	public void zoomout(){
		if(zoom>0.05)
		zoom-=0.05;
	}
	public void switchProjection(){
		pers=!pers;
	}
}
