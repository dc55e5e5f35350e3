/*
 * Sends count image patches, each with the outline of its region, to the given address, one
 * Conn_new.sendPatch call per patch. A patch image comes either from a PNG file built from the
 * filename prefix or, when the two-argument constructor leaves filename null, from the Mats in
 * GlobalStorage.getPatches(). Region points always come from GlobalStorage.getRois(), taken by
 * position i - 1. GlobalStorage must therefore hold at least count regions, and count patches in
 * the second mode, before sendPatches runs.
 */
package hu.gardaria.inf.communication.netwokmodules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.Patch_net;
import hu.gardaria.inf.library.GlobalStorage;

import java.util.ArrayList;
import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class NetworkPatches {

	private static final String TAG = "NetworkPatches";
	private String filename;
	private int count;
	private String ip;

	public NetworkPatches(String ip, String filename, int count) {
		this.filename = filename;
		this.ip = ip;
		this.count = count;
	}

	public NetworkPatches(String ip, int count) {
		this.filename = null;
		this.ip = ip;
		this.count = count;
	}

	public void sendPatches(){
		ArrayList<PointF> roiPoints;
		Bitmap image;
		// i runs 1 to count, so a count of 0 or less sends nothing.
		for (int i = 1; i <= count; i++) {
			if (filename != null) {
				// Two-digit numbers as ReconstructionPipeline.loadPatches reads them: i = 3 gives
				// _a_patch_03.png, i = 12 gives _a_patch_12.png.
				image = BitmapFactory.decodeFile(filename + (i < 10 ? "_a_patch_0" : "_a_patch_") + i
						+ ".png"); // _a_patch_03.png
			} else {
				// keyAt takes a position, not a key, so the i-th stored patch is used whatever its
				// key is.
				int key = GlobalStorage.getPatches().keyAt(i - 1);
				image = Bitmap.createBitmap(GlobalStorage.getPatches().get(key)
						.cols(), GlobalStorage.getPatches().get(key).rows(),
						Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(GlobalStorage.getPatches().get(key), image);
			}
			roiPoints = GlobalStorage.getRois().get(GlobalStorage.getRois().keyAt(i - 1));
			// Flattens the points to x0, y0, x1, y1 and so on, each rounded: (10.4, 20.6) becomes
			// 10, 21.
			int[] rois = new int[roiPoints.size() * 2];
			for (int j = 0; j < roiPoints.size(); j++) {
				rois[j * 2] = Math.round(roiPoints.get(j).x);
				rois[j * 2 + 1] = Math.round(roiPoints.get(j).y);
			}
			Log.d(TAG, Arrays.toString(rois));
			// A patch read from a file has the id of its region, i - 1, as loadPatches gives it.
			Patch_net patch = new Patch_net(image, rois, false, filename != null ? i - 1 : GlobalStorage.getPatches()
					.keyAt(i - 1));
			Conn_new.sendPatch(patch,ip);
		}
	}

}
