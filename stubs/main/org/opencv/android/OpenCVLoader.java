/*
 * Stand-in for OpenCV's Android loader: instead of asking the OpenCV Manager app, it loads the
 * natives that the openpnp OpenCV jar carries for this machine and reports the result at once.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_2_4_8 = "2.4.8";

	public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
		int status = LoaderCallbackInterface.SUCCESS;
		try {
			nu.pattern.OpenCV.loadLocally();
		} catch (Throwable t) {
			status = 1;
		}
		callback.onManagerConnected(status);
		return status == LoaderCallbackInterface.SUCCESS;
	}
}
