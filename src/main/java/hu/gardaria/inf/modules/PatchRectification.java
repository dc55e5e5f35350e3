/*
 * Warps a patch image with the homography H, saves the result as a PNG and hands the warped Mat
 * and a bitmap of it to the listener on the UI thread. run() starts uncalibratedRectification() on
 * a new thread, either at once or from mUncalibratedCallback once OpenCV has loaded. While memory
 * runs out, the whole warp is retried every 10 seconds.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.main.ReconstructionPipeline;

import java.io.File;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class PatchRectification extends PipelineSegment 
{ 
	private static final String TAG = "PatchRectification";
	private int patchId;
	private Mat image;
	private Mat H;
	String path;
		
	protected ReconstructionPipeline.IFinishedListener mFinishedListener;
	
	/**
	 * image and H are kept without copying, so the caller must keep them alive until the listener
	 * fires. path is a prefix to which the file name is appended directly, so a directory needs
	 * its trailing separator.
	 */
	public PatchRectification(Context context, int patchId, Mat image, Mat H, String path) {
		this.patchId = patchId;
		this.context = context;
		this.image = image;
		this.H = H;
		this.path = path;
	}
		
	@Override
	public void run() {
		super.run();
		try {
			// Throws UnsatisfiedLinkError if OpenCV is not loaded yet
			new Mat();
		
			Thread t = new Thread()
			{
				public void run()
				{
					uncalibratedRectification();
				}
			};
			t.start();
			
		} catch ( UnsatisfiedLinkError ule ) {
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mUncalibratedCallback);
		}				
	}
		
	/**
	 * This is built during field initialization. SUCCESS starts the rectification thread; other
	 * statuses go to the base class.
	 */
	private BaseLoaderCallback mUncalibratedCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					Thread t = new Thread()
					{
						public void run()
						{
							uncalibratedRectification();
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
			
	private void uncalibratedRectification() {
		try {
			// A null image or H ends the method silently, with no listener call.
			if((image != null) && (H != null))
			{
				boolean isSuccesful = false;
				while(!isSuccesful){
					try {
						Log.i(TAG, "Patch rectification started...");
						final Mat rectified_a = new Mat(image.size(), image.type());
						// The output keeps the input size, so anything the warp moves outside that
						// frame is cut off.
						Imgproc.warpPerspective(image, rectified_a, H, image.size());
						
						/**
						 * Save patches
						 */
						File f = new File(path + "patch_rect_uncalib_a_" + patchId + ".png");
						 	
						// the patch's RGBA, written in the file's BGRA order; the listener gets it as it is
						Mat bgra = new Mat();
						Imgproc.cvtColor(rectified_a, bgra, Imgproc.COLOR_RGBA2BGRA);
						// With patchId 3, the file name is patch_rect_uncalib_a_3.png after the
						// path prefix.
						Highgui.imwrite(f.getAbsolutePath(), bgra);
						final Bitmap bmpa = Bitmap.createBitmap(rectified_a.width(), rectified_a.height(), Bitmap.Config.ARGB_8888);
						
						Utils.matToBitmap(rectified_a, bmpa);
						Log.i(TAG, "Done.");
						/**
						 * Notify activity
						 */
						isSuccesful = true;
						// Success is recorded before the callback is posted, so the loop ends
						// while the listener still runs later on the UI thread.
						if (mFinishedListener != null) {
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_PATCHRECTIFICATION, patchId, rectified_a, bmpa);
								}
							});
						}
					} catch(OutOfMemoryError e) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If the context is not a ReconstructionPipeline, the message goes
								// to the log instead.
								try {
									((ReconstructionPipeline) context).LogToTextView(">	Device ran out of memory. Waiting 10 seconds to start Patch (" + patchId + ") rectification again.");
								} catch ( ClassCastException cce ) {
									Log.d(TAG, ">	Device ran out of memory. Waiting 10 seconds to start Patch (" + patchId + ") rectification again." );
									cce.printStackTrace();
								}
							}
							
						});
						// After the wait, the warp, save and conversion all repeat, so the PNG may
						// be written again. An interrupted wait retries at once.
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other exception ends the segment with only its message logged and no listener
			// call.
			Log.e(TAG, "" + e.getMessage());
		}
	}
		
	/**
	 *  Sets the finishedListener's onFinishedListener() which will
	 *  execute a runnable.
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener listener) {
		mFinishedListener = listener;
	}
	
}
