/*
 * Stand-in for OpenCV's Android loader callback interface (OpenCV's Android part is not served as
 * a jar): only the members the app calls.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;

	void onManagerConnected(int status);
}
