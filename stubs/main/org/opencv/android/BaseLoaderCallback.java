/*
 * Stand-in for OpenCV's Android BaseLoaderCallback: the app overrides onManagerConnected and hands
 * any other status on to this base, which only logs it.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context context) {
		mAppContext = context;
	}

	@Override
	public void onManagerConnected(int status) {
		Log.e("OpenCVLoader", "OpenCV initialisation failed, status " + status);
	}
}
