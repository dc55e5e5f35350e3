/*
 * Loads cvSBA and then poseestimation when the class is initialized. It exposes two static native
 * calls: one takes two point arrays, a path and per-view parameter arrays and returns floats, the
 * other returns an OpenCV Mat.
 */
package hu.gardaria.inf.nativelib;

import android.content.Context;
import android.util.Log;

import org.opencv.core.Mat;

/**
 * Native C++ library binding for pose estimation between views.
 */
public class PoseEstimationJNI {

	private static String TAG = PoseEstimationJNI.class.getSimpleName();	
	private static Context context;

	static {

		Log.i(TAG, "JNI: Start loading poseestimation.cpp...");
		System.loadLibrary("cvSBA");
		System.loadLibrary("poseestimation");
		Log.i(TAG, "JNI: poseestimation.cpp successfully loaded.");
	}

	public static native float[] getEstimatedPose(float[] points1, float[] points2, String abspath, float[] autocalib_inclparams1, float[] autocalib_inclparams2,int points_length); 

	public static native Mat getFundamentalMatrix();

}
