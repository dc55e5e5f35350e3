/*
 * Stand-in for OpenCV 2.4's Highgui: image writing moved to Imgcodecs in OpenCV 3.
 */
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
	public static boolean imwrite(String filename, Mat img) {
		return Imgcodecs.imwrite(filename, img);
	}
}
