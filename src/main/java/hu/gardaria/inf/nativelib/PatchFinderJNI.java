/*
 * Binds a native run method that takes two bitmaps and a patch id and returns a string, loading
 * patchfinder at class initialization.
 */
package hu.gardaria.inf.nativelib;

import android.graphics.Bitmap;
import android.util.Log;

public class PatchFinderJNI {
	
	private static String TAG = PatchFinderJNI.class.getSimpleName();	

	static {

		Log.i(TAG, "JNI: Start loading patchfinder.cxx...");
		System.loadLibrary("patchfinder");
		Log.i(TAG, "JNI: patchfinder.cxx successfully loaded.");
	}

	public static native String run(Bitmap mainBitmapIn, Bitmap overlay, int patchId);

}
