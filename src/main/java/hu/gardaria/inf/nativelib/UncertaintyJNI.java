package hu.gardaria.inf.nativelib;

import android.util.Log;

/**
 * Native C++ library binding for sfm estimating uncertainty of reconstruct point cloud. 
 */
public class UncertaintyJNI {
	
	private static String TAG = UncertaintyJNI.class.getSimpleName();	  

    static {
  	  Log.i(TAG, "JNI: Start loading uncertainty.cpp");
        // Loads libuncertainty.so once. A load failure makes the class unusable.
        System.loadLibrary("uncertainty");
        Log.i(TAG, "JNI: uncertainty.cpp successfully loaded.");
    }

    public static native float getUncertainty(float[] homography, float[] rotation, float[] translation, float[] cam1,float[] cam2);
}
