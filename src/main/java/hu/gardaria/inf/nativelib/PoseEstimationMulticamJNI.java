/*
 * Binds the multi-camera native estimatePose call, which takes flattened camera, keypoint and
 * matching arrays, per-camera length arrays, a camera count and a path string. Class
 * initialization loads cvSBA before MultiCamProc and then creates the temporary directory named by
 * path.
 */
package hu.gardaria.inf.nativelib;

import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.library.GlobalUtil;

import java.io.File;

public class PoseEstimationMulticamJNI {
	
	private static String TAG = PoseEstimationMulticamJNI.class.getSimpleName();	
	private static Context context;
	//Used for creating temporary files
	public static final String path = GlobalUtil.RECONSTRUCTION_RESULT_DIR+File.separator+"PoseEstimationMCTempDir"+File.separator;
	

	static {

		Log.i(TAG, "JNI: Start loading MultiCamProc.cpp...");
		System.loadLibrary("cvSBA");
		System.loadLibrary("MultiCamProc");
		Log.i(TAG, "JNI: MultiCamProc.cpp successfully loaded.");
		
		File f = new File(path);
		f.mkdirs();
}
	public static native double[] estimatePose(float[] cameras, float[] keypoints,float[] matchings,int numb_cams,int []keypoints_lengths, int[]matchings_lengths, String abspath);

}
