/*
 * Stand-in for OpenCV's Android Bitmap conversions: an ARGB_8888 Bitmap becomes an RGBA CV_8UC4
 * Mat, and 8-bit Mats of 1 (grey), 3 (RGB) or 4 (RGBA) channels go back into a Bitmap of the same
 * size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] argb = new int[w * h];
		bmp.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] rgba = new byte[w * h * 4];
		for (int i = 0; i < argb.length; i++) {
			rgba[i * 4] = (byte) (argb[i] >> 16);
			rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
			rgba[i * 4 + 2] = (byte) argb[i];
			rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows(), c = mat.channels();
		if (w != bmp.getWidth() || h != bmp.getHeight())
			throw new IllegalArgumentException("Mat and Bitmap sizes differ");
		byte[] data = new byte[w * h * c];
		mat.get(0, 0, data);
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int r = data[i * c] & 0xff;
			int g = c >= 3 ? data[i * c + 1] & 0xff : r;
			int b = c >= 3 ? data[i * c + 2] & 0xff : r;
			int a = c == 4 ? data[i * c + 3] & 0xff : 0xff;
			argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
