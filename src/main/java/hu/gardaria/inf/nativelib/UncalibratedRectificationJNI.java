package hu.gardaria.inf.nativelib;

import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

/**
 * Native C++ library binding for sfm uncalibrated rectification. Computing
 * the projective transform needed for rectifying two views of a scene.
 */
public class UncalibratedRectificationJNI{

	  private static String TAG = UncalibratedRectificationJNI.class.getSimpleName();	  

      static {
    	  Log.i(TAG, "JNI: Start loading uncalibratedRectification.cpp...");
          // Loads libuncalibratedRectification.so once per class load. If loading throws, the
          // class fails to initialise.
          System.loadLibrary("uncalibratedRectification");
          Log.i(TAG, "JNI: uncalibratedRectification.cpp successfully loaded.");
      }

      /**
       * Returns nothing, so this call gives the Java side no result value.
       */
      public static native void run(Mat img1, Mat img2, MatOfPoint2f points1, MatOfPoint2f points2);
}
