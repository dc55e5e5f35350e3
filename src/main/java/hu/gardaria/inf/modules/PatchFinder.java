/*
 * Turns a rectified patch and a rectified right image into grayscale bitmaps and passes them to
 * native code, which returns a whitespace-separated homography string. The first three numbers of
 * that string are then combined with the global homographies H1 and H2 into a 3x3 matrix H. run()
 * does the bitmap and native work on this segment's thread, retrying every 10 seconds after an
 * OutOfMemoryError. It then starts findPatches() on a new thread, either at once or from
 * mLoaderCallback after OpenCV loads asynchronously. findPatches() reads the values run() stored
 * and reports H and the string to the listener on the UI thread.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.PatchFinderJNI;

import java.util.StringTokenizer;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PatchFinder extends PipelineSegment {
	
	private static final String TAG = "PatchFinder";
	
	private int patchId;
	private Mat rectifiedPatch;
	private Mat rectifiedRightImage;
	/**
	 * These hold the raw native result and its first three tokens; run() writes them before
	 * findPatches() reads them on another thread.
	 */
	String homographyResult;
	double scaleX;
	double shearX;
	double translateX;
		
	protected ReconstructionPipeline.IFinishedListener mFinishedListener;
	
	/**
	 * Both Mats are cloned, so the caller may release its own; the clones are later converted to
	 * gray in place.
	 */
	public PatchFinder(Context context, int patchId, Mat rectifiedPatch, Mat rectifiedRightImage) {
		this.patchId = patchId;
		this.context = context;
		this.rectifiedPatch = rectifiedPatch.clone();
		this.rectifiedRightImage = rectifiedRightImage.clone();
	}
		
	@Override
	public void run() {
		super.run();
		Bitmap rightImage = null;
		Bitmap patch = null;
					
		boolean isSuccesful = false;
		// The conversion is retried with no limit on attempts; each OutOfMemoryError frees what
		// was made, waits 10 seconds and starts over.
		while(!isSuccesful) {
			try {
				/** Creating new Bitmaps and converting Mats into Bitmaps */
				if( (rectifiedPatch != null) && (rectifiedRightImage != null) && (context != null) ) {
					Log.i(TAG,"JNI: PATCH_FINDER started... RP: " + rectifiedPatch.width() + " " + rectifiedPatch.height()
							+ " RRI: " + rectifiedRightImage.width() + " " + rectifiedRightImage.height()
							);
					// rectified patch into Bitmap
					if(rectifiedPatch.channels() == 4) {
						// The conversion works in place, so a retry after running out of memory
						// finds a one-channel Mat and skips this step.
						Imgproc.cvtColor(rectifiedPatch, rectifiedPatch, Imgproc.COLOR_RGB2GRAY);
					}
					patch = Bitmap.createBitmap(rectifiedPatch.width(), rectifiedPatch.height(), Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(rectifiedPatch, patch);
					// rectified right image into Bitmap
					if(rectifiedRightImage.channels() == 4) {
						Imgproc.cvtColor(rectifiedRightImage, rectifiedRightImage, Imgproc.COLOR_RGB2GRAY);
					}
					rightImage = Bitmap.createBitmap(rectifiedRightImage.width(), rectifiedRightImage.height(), Bitmap.Config.ARGB_8888);
					Utils.matToBitmap(rectifiedRightImage, rightImage);
					isSuccesful = true;
				} else {
					// A null Mat or context ends the segment here, and the listener is never
					// called for this patch.
					return;
				}
			} catch(OutOfMemoryError e) {	
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The context must be an Activity to reach the UI thread; if it is not a
						// ReconstructionPipeline, the message goes to the log instead.
						try {
							((ReconstructionPipeline) context).LogToTextView(">	Device ran out of memory. Waiting 10 seconds to start Patch (" + patchId + ") finder again.");
						} catch ( ClassCastException cce ) {
							Log.d(TAG, ">	Device ran out of memory. Waiting 10 seconds to start Patch (" + patchId + ") finder again." );
							cce.printStackTrace();
						}
					}
					
				});
				// Only bitmaps created before memory ran out exist here; the next pass creates
				// fresh ones.
				if(rightImage != null) {
					rightImage.recycle();
				}
				if(patch != null) {
					patch.recycle();
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					// An interrupted wait is only logged, and the loop retries at once.
					e1.printStackTrace();
				}
				isSuccesful = false;
				continue;
			}
		}
			
		/** Do the JNI */
		 homographyResult = PatchFinderJNI.run(rightImage, patch, patchId);
		
		/** Clean after PatchFinderJNI */
		rightImage.recycle();
		patch.recycle();
		  					
			// The string must hold at least three numbers, read in order as the first row of A_L.
			// Further tokens are not parsed but still reach the listener.
			Log.i(TAG, "Homography: " + homographyResult);
			StringTokenizer st = new StringTokenizer(homographyResult);
			scaleX = Double.parseDouble((String) st.nextElement());
			shearX = Double.parseDouble((String) st.nextElement());
			translateX = Double.parseDouble((String) st.nextElement());
			// Both branches run findPatches() on a new thread, so run() returns before H exists.
			try {
				// Throws UnsatisfiedLinkError if OpenCV is not loaded yet
				new Mat();
			
				Thread t = new Thread()
				{
					public void run() {
						findPatches();
					}
				};
				t.start();
				
			} catch ( UnsatisfiedLinkError ule ) {
				OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mLoaderCallback);
			}				
	}
	
	/**
	 * This is built during field initialization, before the constructor body runs. SUCCESS starts
	 * findPatches() on a new thread; any other status goes to the base class.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					Thread t = new Thread()
					{
						public void run() {
							findPatches();
						}
					};
					t.start();
				} break;
				default:
				{
					// this callback was built before the constructor set the context
					mAppContext = context;
					super.onManagerConnected(status);
				} break;
			}
		}
	};
	
	/**
	 * A_L is the identity with its first row set to (scaleX, shearX, translateX). H1, H2 and the
	 * inverse of A_L are each wrapped by the one-pixel shifts, and the method then forms H = H_L^T
	 * * tmp_A_L^T * (H_R^T)^-1.
	 */
	private void findPatches() {
		try {
			Mat A_L = Mat.eye(3, 3, CvType.CV_64F);
			A_L.put(0, 0, scaleX); A_L.put(0, 1, shearX); A_L.put(0, 2, translateX);
			
			Mat t1 = new Mat(3,3,CvType.CV_64F);
			Mat t2 = new Mat(3,3,CvType.CV_64F);
			
			// Each matrix M is replaced by t1 * M * t2 (shift by +1 and -1 pixel)
			t1.put(0, 0, 1.0); t1.put(0, 1, 0.0); t1.put(0, 2, 1.0); t1.put(1, 0, 0.0); t1.put(1, 1, 1.0); t1.put(1, 2, 1.0); t1.put(2, 0, 0.0); t1.put(2, 1, 0.0); t1.put(2, 2, 1.0); 
			t2.put(0, 0, 1.0); t2.put(0, 1, 0.0); t2.put(0, 2, -1.0); t2.put(1, 0, 0.0); t2.put(1, 1, 1.0); t2.put(1, 2, -1.0); t2.put(2, 0, 0.0); t2.put(2, 1, 0.0); t2.put(2, 2, 1.0);
			
			Mat tmp = new Mat(3,3,CvType.CV_64F);
			Mat H_L = new Mat(3,3,CvType.CV_64F);
			// gemm with beta 0 ignores the empty third Mat and overwrites its output, so tmp
			// serves as scratch for every product.
			Core.gemm(t1, GlobalStorage.getH1(), 1.0, new Mat(), 0.0, tmp);
			Core.gemm(tmp, t2, 1.0, new Mat(), 0.0, H_L);
			
			Mat H_R = new Mat(3,3,CvType.CV_64F);
			Core.gemm(t1, GlobalStorage.getH2(), 1.0, new Mat(), 0.0, tmp);
			Core.gemm(tmp, t2, 1.0, new Mat(), 0.0, H_R);
			
			Mat tmp_A_L = new Mat(3,3,CvType.CV_64F);
			// Example: scaleX 2, shearX 0 and translateX 0 give A_L^-1 = diag(0.5,1,1), and
			// t1*A_L^-1*t2 = [[0.5,0,0.5],[0,1,0],[0,0,1]], so x maps to 0.5(x-1)+1.
			Core.gemm(t1, A_L.inv(), 1.0, new Mat(), 0.0, tmp);
			Core.gemm(tmp, t2, 1.0, new Mat(), 0.0, tmp_A_L);
			
			final Mat H = new Mat(3,3,CvType.CV_64F);
			Core.gemm(H_L.t(), tmp_A_L.t(), 1.0, new Mat(), 0.0, tmp);
			Core.gemm(tmp, H_R.t().inv(), 1.0, new Mat(), 0.0, H );
			
			// H is not released because the listener receives it.
			A_L.release();
			t1.release();
			t2.release();
			H_L.release();
			H_R.release();
			tmp_A_L.release();

			Log.i(TAG, "Done.");
			
			// With no listener set, the computed H is dropped.
			if (mFinishedListener != null) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_PATCHFINDER, patchId, H, homographyResult);
					}
				});
			}
			
		} catch( OutOfMemoryError ofe ) {
			// Memory failures here are only logged: unlike run(), there is no retry and no
			// listener call.
			Log.e( TAG, "Out of memory.");
		} catch ( Exception e ) {
			e.printStackTrace();
			Log.e(TAG, "" + e.getMessage());
		}
	}
	
	/**
	 *  Sets the finishedListener's onFinishedListener() which will
	 *  execute a runnable.
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener listener) {
		// The listener must be set before findPatches() runs, since that is where the field is
		// read.
		mFinishedListener = listener;
	}
	
}
