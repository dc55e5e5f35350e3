/*
 * Exposes the native library asift to Java as static native methods. The static initializer loads
 * it once, when the class is first initialized, and logs before and after. If the library is
 * missing, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used. The class
 * keeps no Java fields apart from the log tag, so nothing is carried between calls on the Java
 * side.
 */
package hu.gardaria.inf.nativelib;

import android.util.Log;

public class AsiftJNI {
	
private static String TAG = AsiftJNI.class.getSimpleName();
    
    static {
    	  Log.i(TAG, "JNI: Start loading asift.cpp...");
          System.loadLibrary("asift");
          Log.i(TAG, "JNI: asift.cpp successfully loaded.");
    }
    
    /*
     * Public native methods
     */
    public static native float[] getKeyPoints(int[] img, int width, int height, int numOfTilts);

    public static native float[] matchKeyPointLists(float[] keyPoints2, int length,int numOfTilts);
    
    public static native void setKeyPoints1(float[] extractedKeyPoint, int length,int numOfTilts);

    public static native void initImage1(int[] img, int width, int height, int numOfTilts);

    public static native float[] getMatchingPoints();

    public static native float getPixel(int x);

    public static native int match2ImageForNum(int[] pixels,int width,int height,int numOfTilts);

    public static native int [] match2ImageForImg(int[] pixels,int width,int height,int numOfTilts);

    public static native int [] getMatchedImageSize();
    
    public static native int getMatchingSize();

    public static native void initZoomSize(int width, int height);
    
    public static native int [] getZoomSize();

}
