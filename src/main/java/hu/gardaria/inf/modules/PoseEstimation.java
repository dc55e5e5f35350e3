/*
 * Estimates a 3x4 matrix P2 in native code from point matches and two 3x3 camera matrices. run()
 * starts estimatePose() on a new thread once OpenCV is loaded, either directly or from
 * mLoaderCallback. estimatePose() splits the interleaved matches into one point list per image and
 * calls the estimator with a temporary directory. It reports P2, or null on failure, to the
 * listener on the UI thread. getPoseFromFile() separately reads twelve pose values from a text
 * file.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.PoseEstimationJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PoseEstimation extends PipelineSegment {

	private static final String TAG = "PoseEstimation";
	Mat P2;
	float[] matchings;
	float[] cam1;
	float[] cam2;

	protected ReconstructionPipeline.IFinishedListener mFinishedListener;

	/**
	 * Each camera matrix is flattened row by row into nine floats, with c1.length as the row
	 * stride; this fits 3x3 input, where c1[1][2] lands at index 5. c2 must be at least as large
	 * as c1.
	 */
	public PoseEstimation(Context context, float[] matchings, double[][] c1, double[][] c2) {
		this.context = context;
		this.matchings = matchings;
		this.cam1 = new float[9];
		this.cam2 = new float[9];
		for( int i = 0; i < c1.length; i++ ) {
			for( int j = 0; j < c1[i].length; j++) {
				this.cam1[(i*c1.length)+j] = (float) c1[i][j];
				this.cam2[(i*c1.length)+j] = (float) c2[i][j];
			}
		}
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
					estimatePose();
				}
			};
			t.start();
			
		} catch ( UnsatisfiedLinkError ule ) {
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mLoaderCallback);
		}				
	}
		
	/**
	 * This is built during field initialization. SUCCESS starts estimatePose() on a new thread;
	 * other statuses go to the base class.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					Thread t = new Thread()
					{
						public void run()
						{
							estimatePose();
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
	 * Estimate pose for the two images.
	 */
	private void estimatePose() {
		// Size takes the width first, so this is 3 rows by 4 columns of doubles.
		P2 = new Mat(new Size(4,3),CvType.CV_64F);
		// mkdirs() leaves an existing directory as it is.
		String path = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separator + "PoseEstimationTempDir" + File.separator;
		new File(path).mkdirs();
		float[][] im1_im2 = splitMatchings(matchings);
		// The last argument is the float count of one image's list, which is twice the number of
		// matches.
		float[] p2 = PoseEstimationJNI.getEstimatedPose(im1_im2[0], im1_im2[1], path, cam1, cam2, im1_im2[0].length);
    	if(p2 == null) {
    		Log.d(TAG,"Pose Estimation failed...");
    		if (mFinishedListener != null) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// Failure is reported with a null matrix, so the listener still hears from
						// this step.
						mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_POSEESTIMATION, null);
					}
				});
			}
    	} else {
    		
    		// The first twelve native values fill P2 row by row; for example, p2[4] to p2[7] form
    		// the second row.
    		P2.put(0, 0, p2[0]);	P2.put(0, 1, p2[1]);	P2.put(0, 2, p2[2]);		P2.put(0, 3, p2[3]);
    		P2.put(1, 0, p2[4]);	P2.put(1, 1, p2[5]);	P2.put(1, 2, p2[6]);		P2.put(1, 3, p2[7]);
    		P2.put(2, 0, p2[8]);	P2.put(2, 1, p2[9]);	P2.put(2, 2, p2[10]);		P2.put(2, 3, p2[11]);
    		
    		Log.i(TAG, "Done.");
    		
    		if (mFinishedListener != null) {
    			((Activity) context).runOnUiThread(new Runnable() {
    				public void run() {
    					mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_POSEESTIMATION, P2);
    				}
    			});
    		}
    		
    	}
	}

	/**
	 *  Sets the finishedListener's onFinishedListener() which will
	 *  execute a runnable.
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener listener) {
		mFinishedListener = listener;
	}

	/**
	 * @return matchings[0] = matchings from image1
	 */
	private float[][] splitMatchings(float[] matchings1_2) {
		// The input holds four floats per match (x1 y1 x2 y2), and each output list takes two, so
		// i/2 advances by two per match. Example: [a,b,c,d,e,f,g,h] gives im1 [a,b,e,f] and im2
		// [c,d,g,h]. The input length must be a multiple of four.
		float[] im1 = new float[matchings1_2.length/2];
		float[] im2 = new float[matchings1_2.length/2];
		for (int i = 0; i < matchings1_2.length; i += 4) {
			im1[i/2] = matchings1_2[i];
			im1[i/2+1] = matchings1_2[i+1];
			im2[i/2] = matchings1_2[i+2];
			im2[i/2+1] = matchings1_2[i+3];
		}
		return new float[][]{im1, im2};
	}

	/**
	 * Reads the 12 pose values from a file, one value per line.
	 */
	public static double[] getPoseFromFile(String path) {
		// The file must have at most twelve lines; fewer lines leave the remaining entries at 0.0.
		// A missing file returns all zeros after logging the stack trace.
		double[] p = new double[12];
		try {
			String sCurrentLine;
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr);
			int cntr = 0;
			while( (sCurrentLine = br.readLine()) != null ) {
				// Commas become dots so that values written with a decimal comma parse; a
				// non-numeric line throws NumberFormatException, which is not caught here.
				p[cntr] = Double.valueOf(sCurrentLine.replaceAll(",", "."));
				cntr++;
			}
			Log.d(TAG, Arrays.toString(p));
			br.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return p;
	}
}
