/*
 * Binds the native estimateScale routine. Class initialization loads cvSBA before
 * EstimateScaleProc and logs around the loading. It then creates the temporary directory named by
 * path, under the reconstruction result directory, so the folder exists before any native call.
 */
package hu.gardaria.inf.nativelib;

import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.library.GlobalUtil;

import java.io.File;

public class EstimateScaleJNI {

	private static String TAG = EstimateScaleJNI.class.getSimpleName();
	//Used for creating temporary files
	public static final String path = GlobalUtil.RECONSTRUCTION_RESULT_DIR+File.separator+"EstimateScaleMCTempDir"+File.separator;
	private static Context context;
 
	static {
		Log.i(TAG, "JNI: Start loading EstimateScaleProc.cpp...");
		System.loadLibrary("cvSBA");
		System.loadLibrary("EstimateScaleProc");
		Log.i(TAG, "JNI: EstimateScaleProc.cpp successfully loaded.");
		File f = new File(path);
		f.mkdirs();
	}

	public static native double[] estimateScale(float[] cameras, float[] matchings, int num_pics, int[]keypoints_counts, int[]matchings_lengths,double[] poses, String abspath);
}
