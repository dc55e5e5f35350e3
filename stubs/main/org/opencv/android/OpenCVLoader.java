/*
 * Stand-in for OpenCV's Android loader: instead of asking the OpenCV Manager app, it loads the
 * natives that the openpnp OpenCV jar carries for this machine and reports the result at once, or,
 * when asked from another thread, on the main thread, where the Manager's answer arrives on Android.
 */
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_8 = "2.4.8";

	public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
		int status = LoaderCallbackInterface.SUCCESS;
		try {
			nu.pattern.OpenCV.loadLocally();
		} catch (Throwable t) {
			status = 1;
		}
		final int result = status;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onManagerConnected(result);
		} else {
			new Handler(Looper.getMainLooper()).post(() -> callback.onManagerConnected(result));
		}
		return status == LoaderCallbackInterface.SUCCESS;
	}

	/** Loads the natives at once, as the real one loads them from the app's own package. */
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
