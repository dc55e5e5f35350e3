package hu.gardaria.inf.nativelib;

import android.util.Log;

/**
 * Native C++ library binding for sfm point reconstruction. Computing 3D point
 * cloud from the given camera projection matrices and the 2D image point correspondences.  
 */
public class ReconstructPointsJNI {

	  private static String TAG = ReconstructPointsJNI.class.getSimpleName();	  

      static {
    	  Log.i(TAG, "JNI: Start loading reconstructPoints.cpp");
          // Loads libreconstructPoints.so once per class load. If it fails, the class cannot
          // initialise and getRecPoints cannot be called.
          System.loadLibrary("reconstructPoints");
          Log.i(TAG, "JNI: reconstructPoints.cpp successfully loaded.");
      }

      public static native float[] getRecPoints(float[] Rt1, float[] t1, float[] Rt2, float[] t2, int n, float[] m0_f, float[] m1_f);
}
