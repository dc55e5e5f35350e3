/*
 * Estimates the poses of several cameras relative to a reference camera by packing every camera's
 * keypoints, matchings and camera values into flat arrays, passing them to a native multi-camera
 * estimator, and splitting the result into one 12-value pose per non-reference camera. The work
 * always runs on a new background thread. It starts straight from run() when OpenCV is already
 * loaded, otherwise from the loader callback once asynchronous loading succeeds. Entry i-1 of ips
 * names camera i, and the insertion order of the keypoints, matchings and cameras maps must follow
 * ips, because concat joins them in map order while the length arrays are built in ips order. The
 * listener should be set before run(), since it is read once estimation ends.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.PoseEstimationMulticamJNI;
import hu.gardaria.inf.util.AsiftKeyPoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class PoseEstimationMC extends PipelineSegment {
	public static final String DUMMY_IP = "dummy";
	
	private static final String TAG = "PoseEstimationMultiCamera";

	/**
	 * Reference camera keypoints, packed as KeyPoints.VECTOR_LENGTH floats per keypoint; only the
	 * x and y entries reach the estimator.
	 */
	float[] kp1;
	float[] cam1;
	/**
	 * Counts the reference camera too, so ips and each map need at least cameras_count-1 entries.
	 */
	int cameras_count;
	ArrayList<String> ips;
	LinkedHashMap<String, float[]> keypoints;
	LinkedHashMap<String, float[]> matchings;
	LinkedHashMap<String, float[]> cameras;

	protected ReconstructionPipeline.IFinishedListener mFinishedListener;

	/**
	 * Created anew on each estimation and handed to the listener; the reference camera gets no
	 * entry.
	 */
	LinkedHashMap<String, double []> poses;


	/**
	 * File names are appended directly, so this needs its trailing separator.
	 */
	String dstPath;
	float[] kp2;
	float[] cam2;


	public PoseEstimationMC(Context c, String dstPath, float[] keypoints1, float[] cam_pose1, int cameras_count, ArrayList<String> ips, LinkedHashMap<String, float[]> keypoints, LinkedHashMap<String, float[]> matchings, LinkedHashMap<String, float[]> camera_poses){
		this.context = c;
		this.dstPath = dstPath;
		this.kp1 = keypoints1;
		this.cam1 = cam_pose1;
		this.cameras_count = cameras_count;
		this.ips = ips;
		this.keypoints = keypoints;
		this.matchings = matchings;
		this.cameras = camera_poses;
	}
	
	/**
	 * Two-camera form: the second camera's data is stored under the single key DUMMY_IP, so
	 * estimatePose finds it through ips.get(0) exactly as in the multi-camera case.
	 */
	public PoseEstimationMC(Context c, String dstPath, float[] kp1, float[] cam1, float[] kp2, float[] matching, float[] cam2) {
		this.context = c;
		this.dstPath = dstPath;
		this.kp1 = kp1;
		this.cam1 = cam1;
		this.cameras_count = 2;
		this.ips = new ArrayList<String>();
		this.ips.add(DUMMY_IP);
		this.matchings = new LinkedHashMap<String, float[]>();
		this.matchings.put("dummy", matching);
		this.cameras = new LinkedHashMap<String, float[]>();
		this.cameras.put("dummy", cam2);
		this.keypoints = new LinkedHashMap<String, float[]>();
		this.kp2 = kp2;
		this.keypoints.put("dummy", kp2);
		this.cam2 = cam2;
	}
	
	public void run() {
		super.run();
		try {
			// throws UnsatisfiedLinkError while OpenCV isn't loaded yet
			new Mat();

			// Estimation runs off the caller's thread, so run() returns before any result exists.
			Thread pose = new Thread() {
            	public void run() {
            		estimatePose();
            	}
            };
			pose.start();
		} catch (java.lang.UnsatisfiedLinkError e) {
			// On a successful load, mLoaderCallback starts the same estimation thread; any other
			// status gets the base class handling.
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					mLoaderCallback);
		}
		
	}

	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(
			context) {
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Thread pose = new Thread() {
					public void run() {
						estimatePose();
					}
				};
				pose.start();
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
	 * Pose estimation.
	 */
	private void estimatePose() {
		Log.d(TAG, "pose estimation started");

		// Keeps only x and y of each packed keypoint; with three keypoint vectors this yields 6
		// floats, and a trailing partial vector is dropped by the integer division.
		float[] temp_keypoints = new float[kp1.length/KeyPoints.VECTOR_LENGTH * 2];
		for (int i = 0; i <  temp_keypoints.length / 2; i++) {
			temp_keypoints[i*2] = kp1[i*KeyPoints.VECTOR_LENGTH + AsiftKeyPoint.OFFSET_X];
			temp_keypoints[i*2+1] = kp1[i*KeyPoints.VECTOR_LENGTH + AsiftKeyPoint.OFFSET_Y];
		}
		
		int[] n_keypoints = new int[cameras_count];
		// Counts are float-array lengths, not keypoint counts: 100 reference keypoints give 200
		// here, and the other entries are likewise raw array lengths.
		n_keypoints[0] = temp_keypoints.length;
		for (int i = 1; i < cameras_count; i++) {
			n_keypoints[i] = keypoints.get(ips.get(i-1)).length;
		}
		// One matching array per non-reference camera, looked up by the same ips order as the
		// keypoints.
		int[] n_matchings = new int[cameras_count-1];
		for (int i = 0; i < cameras_count-1; i++) {
			n_matchings[i] = matchings.get(ips.get(i)).length;
		}

		this.poses = new LinkedHashMap<String, double[]>();

		// Map iteration order decides where each camera's block lands, so it must match the ips
		// order used for the counts above.
		float[] arrayMatching = concat(matchings);
		float[] arrayKeypointsMatching = concat(keypoints);
		// Reference keypoints go first so the blocks line up with n_keypoints[0] and then cameras
		// 1..n-1; fullCameras below follows the same order.
		arrayKeypointsMatching = concat(temp_keypoints, arrayKeypointsMatching);
		float[] arrayCameras = concat(cameras);
		float[] fullCameras = concat(cam1, arrayCameras);
		
		// A null result is treated as failure and reported to the listener as a null pose map.
		double[] output = PoseEstimationMulticamJNI.estimatePose(fullCameras,
				arrayKeypointsMatching, arrayMatching, cameras_count, n_keypoints, n_matchings,
				PoseEstimationMulticamJNI.path);
		
		if(output != null) {
			
			// output is grouped by 12
			for (int i = 1; i < cameras_count; i++) {
				// Camera i's pose is the block starting at i*12; block 0 belongs to the reference
				// camera and is skipped. With three cameras, output[12..23] and output[24..35]
				// become the poses for ips.get(0) and ips.get(1).
				double[] tempPose = { output[i * 12], output[i * 12 + 1],
						output[i * 12 + 2], output[i * 12 + 3],
						output[i * 12 + 4], output[i * 12 + 5],
						output[i * 12 + 6], output[i * 12 + 7],
						output[i * 12 + 8], output[i * 12 + 9],
						output[i * 12  + 10], output[i * 12  + 11] };
				
				Log.d(TAG, "Pose[" + i + "]: " + Arrays.toString(tempPose));
				poses.put(ips.get(i-1), tempPose);
			}
			if(mFinishedListener != null) {
				((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_POSEESTIMATION, poses);
                        
                    }
                });
			}
		} else {
			Log.d(TAG, "Pose Estimation failed...");
			if(mFinishedListener != null) {
				((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_POSEESTIMATION, null);
                        
                    }
                });
			}
		}
		
		Log.i(TAG, "Done.");
	}

	public void setFinishedListener(
			ReconstructionPipeline.IFinishedListener pFinishedListener) {
		mFinishedListener = pFinishedListener;
	}

	/**
	 * Two passes: the first sums every array length, the second copies the arrays in the map's
	 * insertion order. An empty map gives an empty array.
	 */
	static float[] concat(LinkedHashMap<String, float[]> inputArrays) {
		int length = 0;

		Iterator<Map.Entry<String, float[]>> itr = inputArrays.entrySet()
				.iterator();
		Map.Entry<String, float[]> array;
		while (itr.hasNext()) {
			array = itr.next();
			length += array.getValue().length;
		}

		float[] output = new float[length];

		int pos = 0;
		itr = inputArrays.entrySet().iterator();
		while (itr.hasNext()) {
			array = itr.next();
			for (float element : array.getValue()) {
				output[pos++] = element;
			}
		}

		return output;
	}

	/**
	 * The result holds A first, then B.
	 */
	float[] concat(float[] A, float[] B) {
		int aLen = A.length;

		int bLen = B.length;

		float[] C = new float[aLen + bLen];

		System.arraycopy(A, 0, C, 0, aLen);

		System.arraycopy(B, 0, C, aLen, bLen);

		return C;
	}
	
	/**
	 * Writes each estimator input to its own text file under dstPath, each beginning with a count
	 * line and using CRLF line ends. Every file has its own try block, so an IOException on one
	 * file is printed and the rest are still written.
	 */
	private void savePoseInput(float[] matchingarray, float[] camerasarray, float[] keypointsarray, int[] kp_l, int[] m_l, int cc, String path)
	{
		Log.d(TAG, "saving pose input started");
		try {
			File file = new File(dstPath + "matchings_for_pose.txt");
			// Creates dstPath's directories when they are missing.
			file.getParentFile().mkdirs();
			FileWriter outFile = new FileWriter(file, false);
	       	
			// Four floats per line, so the header is the line count, for example 40 floats give
			// 10.
			outFile.write(matchingarray.length/4 +"\r\n");
			for(int i = 0; i < matchingarray.length; i=i+4)
			{
				outFile.append(matchingarray[i] + " " + matchingarray[i+1] + " " + matchingarray[i+2] + " " + matchingarray[i+3] +"\r\n");
			}
	        
	        outFile.close();
		} catch (IOException e) {
	        	e.printStackTrace();
		}
	    
	    
	    try {
	    	File file = new File(dstPath + "cameras_for_pose.txt");
	    	file.getParentFile().mkdirs();
	    	FileWriter outFile = new FileWriter(file, false);
	    	
	    	// Nine floats per camera, written as three bracketed rows of three.
	    	outFile.write(camerasarray.length/9 + "\r\n");
	    	
	    	for(int i = 0; i < camerasarray.length; i=i+9)
	    	{
	    		outFile.append("[ "+camerasarray[i]+" "+camerasarray[i+1]+" "+camerasarray[i+2]+"\r\n");
	    		outFile.append(camerasarray[i+3]+" "+camerasarray[i+4]+" "+camerasarray[i+5]+"\r\n");
	    		outFile.append(camerasarray[i+6]+" "+camerasarray[i+7]+" "+camerasarray[i+8]+" ]\r\n");
	    	}
	        	
	        outFile.close();
        } catch (IOException e) {
            	e.printStackTrace();
        }
	        
	    try {
	    	File file = new File(dstPath + "keypoints_for_pose.txt");
	    	file.getParentFile().mkdirs();
	    	FileWriter outFile = new FileWriter(file, false);
	        	
	    	// One x y pair per line.
	    	outFile.write(keypointsarray.length/2 + "\r\n");
	    	for(int i = 0; i < keypointsarray.length; i=i+2)
	    	{
	    		outFile.append(keypointsarray[i] + " " + keypointsarray[i+1]+ "\r\n");
	    	}
	        	
	        outFile.close();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	        
	    try {
	    	File file = new File(dstPath + "keypoints_length_for_pose.txt");
	    	file.getParentFile().mkdirs();
	    	FileWriter outFile = new FileWriter(file, false);
	    	
	    	outFile.write(kp_l.length + "\r\n");
	    	for(int i = 0; i < kp_l.length; i++)
	    		outFile.append(kp_l[i] + "\r\n");
	    	outFile.close();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	    
	    try {
	        	File file = new File(dstPath + "matchings_length_for_pose.txt");
	        	file.getParentFile().mkdirs();
	        	FileWriter outFile = new FileWriter(file, false);
	        	
	        	outFile.write(m_l.length + "\r\n");
	        	for(int i = 0; i < m_l.length; i++)
	        		outFile.append(m_l[i] + "\r\n");
	        	outFile.close();
	    } catch (IOException e) {
	        	e.printStackTrace();
	    }
	        
	    try {
	    		File file = new File(dstPath + "other_for_pose.txt");
	    		file.getParentFile().mkdirs();
	    		FileWriter outFile = new FileWriter(file, false);
	    		        	
	    		// Camera count on the first line and the given path string on the second.
	    		outFile.write(cc + "\r\n");
	    		outFile.append(path+ "\r\n");
	    		outFile.close();
	    } catch (IOException e) {
	    		e.printStackTrace();
	    }
	    Log.d(TAG, "saving pose input finished");
		
	}
	
	/**
	 * Writes the flat pose array as blocks of 12 values, each printed as three bracketed rows of
	 * four, after a line giving the number of blocks.
	 */
	private void savePoseOutput(double[] poses) {
        //write files 
        try {
        	Log.d(TAG, "Saving pose output");
        	File file = new File(dstPath + "pose_output.txt");
        	file.getParentFile().mkdirs();
        	FileWriter outFile = new FileWriter(file, false);
       	
	        outFile.write(poses.length/12 +"\r\n");
	        for(int i = 0; i < poses.length; i=i+12)
	        {
	        	outFile.append("[ "+poses[i]+" "+poses[i+1]+" "+poses[i+2]+" "+poses[i+3]+"\r\n");
	        	outFile.append(poses[i+4]+" "+poses[i+5]+" "+poses[i+6]+" "+poses[i+7]+"\r\n");
	        	outFile.append(poses[i+8]+" "+poses[i+9]+" "+poses[i+10]+" "+poses[i+11]+" ]\r\n");
	        }
	        
	        outFile.close();
	        Log.d(TAG, "Saving pose output finished");
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}
	
}
