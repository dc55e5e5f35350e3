/*
 * Activity that rectifies a stored image pair each time OpenCV finishes loading, and it requests
 * that load again on every onResume. It reads the a and b images and the match list from the
 * process folder under the module root path. It estimates a fundamental matrix with RANSAC,
 * derives a homography for each view, warps both images, and writes rect1.jpg and rect2.jpg to the
 * reconstruction result directory. On success it only sets RESULT_OK and stays open. On an
 * out-of-memory error or any exception it shows a toast, sets RESULT_CANCELED and finishes.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class RectificationActivity extends Activity {

	private final static String TAG = 					"RectificationActivity";
	
	/**
	 * Read once, when the activity instance is created.
	 */
	private final String 		rootPath = 				GlobalStorage.getModuleRootPath();
	private final String 		processId = 			GlobalStorage.getProcessId();
	
	private ImageView 			mainImageView;
	private TextView 			matchingSizeTextView;
    private LinearLayout 		busyLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			setContentView(R.layout.activity_rectification);
			
			mainImageView = (ImageView) findViewById(R.id.imageView1);
			busyLinearLayout = (LinearLayout) findViewById(R.id.busyLinearLayout);
			matchingSizeTextView = (TextView) findViewById(R.id.matchingSizeTextView);
			
		} catch(Exception e) {
			Log.e(TAG, "Error onCreate(...): " + e.getMessage());
			// A layout failure is logged and the result set, but the activity is not finished
			// here.
			setResult(RESULT_CANCELED);
		}
	}
	
	/**
     *	OpenCV and library initialisation.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Called on each resume, so every return to this activity reruns the rectification.
    	OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
    }
	
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					// Rectification runs directly inside the loader callback rather than on a
					// separate thread.
					uncalibratedRectification();
				}
				break;
				default:
				{
					super.onManagerConnected(status);
				}
				break;
			}
		}
	};
	
	/**
	 * Uncalibrated rectification (fundamental matrix).
	 */
	private void uncalibratedRectification() {
		
		try {
			Log.i(TAG, "JNI: Uncalibrated Rectification started...");
			
			// Reading images
			String l_path = rootPath + "/" + processId + "/" + processId + "_" + "a_rgb.jpg";
		    String r_path = rootPath + "/" + processId + "/" + processId + "_" + "b_rgb.jpg";
		    
		    Bitmap left32 = ImageUtil.getMutableBitmap(getResources(), l_path);
	        Bitmap right32 = ImageUtil.getMutableBitmap(getResources(), r_path);
	        Mat leftImage = new Mat(); 
			// bitmapToMat yields four-channel RGBA Mats, which the later RGBA-to-BGR conversions
			// rely on.
			Utils.bitmapToMat(left32,leftImage);
			Mat rightImage = new Mat(); 
			Utils.bitmapToMat(right32,rightImage);
			
			// Loading from file
			MatOfPoint2f first_pts = new MatOfPoint2f();
			MatOfPoint2f second_pts = new MatOfPoint2f();
			float[] matching = GlobalUtil.readMatchingList(rootPath + "/" + processId + "/" + processId + "_" + "matchings.txt");
			// Same alternating split as in Rectification: each group of four floats is one point
			// in the left image followed by its match in the right.
			int type = 0;
			List<Point> first = new ArrayList<Point>();
			List<Point> second = new ArrayList<Point>();
			for (int i = 0; i < matching.length; i = i + 2) {
				if (type % 2 == 0)
					first.add(new Point(matching[i], matching[i + 1]));
				else
					second.add(new Point(matching[i], matching[i + 1]));
				type--;
				type = Math.abs(type);
			}
			first_pts.fromList(first);
			second_pts.fromList(second);
			// Fundamental matrix
			Mat fmatrix = Calib3d.findFundamentalMat(first_pts, second_pts,
					Calib3d.FM_RANSAC, 3, 0.99);
			Mat lH = new Mat(4, 4, leftImage.type());
			Mat rH = new Mat(4, 4, leftImage.type());
			// The left image's size stands for both images, so the pair is assumed to share
			// dimensions.
			Calib3d.stereoRectifyUncalibrated(first_pts, second_pts,
					fmatrix, leftImage.size(), lH, rH);
			// rectify images
			Mat leftRect = new Mat(leftImage.size(), leftImage.type());
			Imgproc.warpPerspective(leftImage, leftRect, lH, leftImage.size());
			//Save rectified images
			File left_r = new File(GlobalUtil.RECONSTRUCTION_RESULT_DIR + "rect1.jpg");
			// the bitmaps' RGBA, written in the file's BGR order
			Imgproc.cvtColor(leftRect, leftRect, Imgproc.COLOR_RGBA2BGR);
			Highgui.imwrite(left_r.getAbsolutePath(), leftRect);
			
			Mat rightRect = new Mat(rightImage.size(), rightImage.type());
			Imgproc.warpPerspective(rightImage, rightRect, rH,
					rightImage.size());
			//Save rectified images
			File right_r = new File(GlobalUtil.RECONSTRUCTION_RESULT_DIR + "rect2.jpg");
			Imgproc.cvtColor(rightRect, rightRect, Imgproc.COLOR_RGBA2BGR);
			Highgui.imwrite(right_r.getAbsolutePath(), rightRect);
			
			// Only the result is set; the activity is not finished, so the caller gets it when the
			// user leaves.
			setResult(RESULT_OK);
		}
		catch(java.lang.OutOfMemoryError e) {
			// Each failure path shows its own toast, cancels the result and closes the activity.
			Toast.makeText(this, hu.gardaria.inf.library.R.string.toast_out_of_memory, Toast.LENGTH_LONG).show();
			Log.e(TAG, "Out of memory.");
			setResult(RESULT_CANCELED);
			finish();
		}
		catch(Exception e) {
			Toast.makeText(this, hu.gardaria.inf.library.R.string.toast_process_failed, Toast.LENGTH_LONG).show();
			Log.e(TAG, "" + e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
