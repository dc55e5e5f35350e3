/*
 * Rectifies a right-hand image from point matches. It estimates a fundamental matrix with the
 * 8-point method and derives a rectifying homography for each view. Only the right image is
 * warped: a grayscale copy is saved as rectified_b.png under path, both homographies go to
 * GlobalStorage, and the warped Mat and a Bitmap copy are passed to the listener on the UI thread.
 * As in the pose module, run() starts the worker thread directly when OpenCV is loaded, otherwise
 * after asynchronous loading succeeds.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.main.ReconstructionPipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class Rectification extends PipelineSegment {
	
	protected ReconstructionPipeline.IFinishedListener 	mFinishedListener;
	
	private final static String TAG = "Rectification";
	/**
	 * Interleaved matches, four floats each: x and y in the first image, then x and y in the
	 * second.
	 */
	private float[] matching;
	/**
	 * Expected in RGBA, since the warped copy is converted with COLOR_RGBA2GRAY. Its size is used
	 * as the image size for rectification.
	 */
	private Mat rightImage;
	String path;
	
	public Rectification(Context c, Mat rightImage, float[] matching, String path) {
		this.context = c;
		this.rightImage = rightImage;
		this.matching = matching;
		this.path = path;
	}
	
	public void run() {
		super.run();
		try
		{
			// throws UnsatisfiedLinkError while OpenCV isn't loaded yet
			new Mat();
			Thread uncalibrated = new Thread() {
            	public void run() {
            		uncalibratedRectification();
            	}
            };
            uncalibrated.start();
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mUncalibratedCallback);
		}
	}
		
	//BaseLoaderCallback for loading opencv manager
	private BaseLoaderCallback mUncalibratedCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					Thread uncalibrated = new Thread() {
		            	public void run() {
		            		uncalibratedRectification();
		            	}
		            };
		            uncalibrated.start();
				}
				break;
			default:
				// this callback was built before the constructor set the context
				mAppContext = context;
				super.onManagerConnected(status);
				break;
			}
		}
	};
	
	/**
	 * Uncalibrated rectification (fundamental matrix).
	 */
	private void uncalibratedRectification() {
		try {
			// With no matches nothing is computed and the listener is never called.
			if (matching != null) {
				Log.i(TAG, "Uncalibrated rectification started...");
				// matched points
				MatOfPoint2f first_pts = new MatOfPoint2f();
				MatOfPoint2f second_pts = new MatOfPoint2f();
				List<Point> first = new ArrayList<Point>();
				List<Point> second = new ArrayList<Point>();
				int matching_size = matching.length;
				// loading point matchings
				int type = 0;
				for (int i = 0; i < matching_size; i = i + 2) {
					if (type % 2 == 0)
						first.add(new Point(matching[i], matching[i + 1]));
					else
						second.add(new Point(matching[i], matching[i + 1]));
					// type alternates 0, 1, 0, 1 (0 becomes -1 then 1; 1 becomes 0), so
					// {x1,y1,x2,y2} puts (x1,y1) in first and (x2,y2) in second.
					type--;
					type = Math.abs(type);
				}
				first_pts.fromList(first);
				second_pts.fromList(second);
				// Fundamental matrix
				Mat fmatrix = Calib3d.findFundamentalMat(first_pts, second_pts,
						Calib3d.FM_8POINT, 0, 0);
				// Output holders that stereoRectifyUncalibrated fills with the left and right
				// rectifying homographies.
				Mat lH = new Mat(4, 4, rightImage.type());
				Mat rH = new Mat(4, 4, rightImage.type());
				Calib3d.stereoRectifyUncalibrated(first_pts, second_pts,
						fmatrix, rightImage.size(), lH, rH);
				// rectify images
				Mat rightRect = new Mat(rightImage.size(), rightImage.type());
				// Only the right image is warped here; the left homography is only stored.
				Imgproc.warpPerspective(rightImage, rightRect, rH,	rightImage.size());
				//Save rectified images
				File right_r = new File(path + "rectified_b.png");
				// The grayscale copy is used only for the saved file and is released right after
				// writing, while rightRect keeps its colour for the listener.
				Mat dst = new Mat(rightImage.size(), CvType.CV_8UC1);
				Imgproc.cvtColor(rightRect, dst, Imgproc.COLOR_RGBA2GRAY);
				Highgui.imwrite(right_r.getAbsolutePath(), dst);
				dst.release();
				GlobalStorage.setH1(lH);
				GlobalStorage.setH2(rH);
				
				// matToBitmap needs a bitmap of the Mat's own size, hence the dimensions taken
				// from rightRect.
				final Bitmap rect_temp = Bitmap.createBitmap(
						rightRect.width(), rightRect.height(),
						Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(rightRect, rect_temp);
				
				Log.i(TAG, "Done.");
				if(mFinishedListener != null) {
					((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_RECTIFICATION, rightRect, rect_temp);
                            
                        }
                    });
				}
					
			}
		}
		catch(java.lang.OutOfMemoryError e) {
			Log.e(TAG, "Out of memory.");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFinishedListener(
			ReconstructionPipeline.IFinishedListener pFinishedListener) {
		mFinishedListener = pFinishedListener;
	}
	
}
