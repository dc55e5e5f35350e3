package hu.gardaria.inf.modules;

import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.EstimateScaleJNI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

/**
 * A split meresek utan a skalazasok kiszamitasa.
 */
public class EstimateScale extends PipelineSegment {
	private static final String TAG = "EstimateScale";

	public static final String DUMMY_IP = "dummy";

	LinkedHashMap<String, float[]> matchings;
	String dstPath;

	LinkedHashMap<String, float[]> cameras;
	LinkedHashMap<String, double[]> poses;
	int kp1_l;
	int cameras_count;
	float[] cam1;
	ArrayList<String> ips;
	LinkedHashMap<String, Integer> kp_l = new LinkedHashMap<String, Integer>();
	float[] cam2;

	protected ReconstructionPipeline.IFinishedListener mFinishedListener;

	/**
	 * Konstruktor
	 * 
	 * @param context
	 *            Android context
	 */
	public EstimateScale(Context context, String dstPath, float[] cam1,
			int kp1_l, int cameras_count, ArrayList<String> ips,
			LinkedHashMap<String, float[]> matchings,
			LinkedHashMap<String, float[]> cameras,
			LinkedHashMap<String, float[]> kp,
			LinkedHashMap<String, double[]> poses) {
		this.context = context;
		this.dstPath = dstPath;
		this.kp1_l = kp1_l;
		this.cam1 = cam1;
		this.cameras_count = cameras_count;
		this.ips = ips;

		// Maps each non-reference camera, keyed by its entry in ips, to its keypoint count, which
		// is the flat array length divided by VECTOR_LENGTH. ips needs at least cameras_count - 1
		// entries, and each one must have a value in kp. matchings, cameras and poses, filled in
		// the order the cameras answered, are put again in the order of ips.
		for (int i = 0; i < cameras_count - 1; i++) {
			String ip = ips.get(i);
			kp_l.put(ip, (kp.get(ip).length / KeyPoints.VECTOR_LENGTH));
			matchings.put(ip, matchings.remove(ip));
			cameras.put(ip, cameras.remove(ip));
			poses.put(ip, poses.remove(ip));
		}

		this.matchings = matchings;
		this.cameras = cameras;
		this.poses = poses;
	}

	@Override
	public void run() {
		super.run();
		try {
			// Creating a Mat throws UnsatisfiedLinkError while the OpenCV native code is not
			// loaded. In that case OpenCV is loaded asynchronously and mLoaderCallback starts the
			// same estimation on success.
			new Mat();
			Thread t = new Thread() {
				public void run() {
					estimateScale();
				}
			};
			t.start();
		} catch (UnsatisfiedLinkError err) {
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					mLoaderCallback);
		}
	}

	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Thread t = new Thread() {
					public void run() {
						estimateScale();
					}
				};
				t.start();
			}
				break;
			default:
				// this callback was built before the constructor set the context
				mAppContext = context;
				super.onManagerConnected(status);
				break;
			}
		}
	};

	/**
	 * Packs per-camera data into flat arrays for the native call, then rescales the translation of
	 * every non-reference pose. The result goes to the listener on this worker thread, which it may
	 * block.
	 */
	private void estimateScale() {
		Log.d(TAG, "pose estimation started");
		int keypoints_l[] = new int[cameras_count];

		// Slot 0 is the reference camera (cam1, kp1_l). Slots 1.. follow the order of ips.
		keypoints_l[0] = kp1_l;
		for (int i = 1; i < cameras_count; i++) {
			keypoints_l[i] = kp_l.get(ips.get(i - 1));
		}

		int matchings_l[] = new int[cameras_count - 1];
		for (int i = 0; i < cameras_count - 1; i++)
			matchings_l[i] = matchings.get(ips.get(i)).length;

		// concat walks map insertion order, which the constructor made the order of ips, as the
		// counts above follow.
		float[] matchingarray = concat(matchings);

		float[] camerasarray = concat(cameras);
		camerasarray = concat(cam1, camerasarray);

		double[] posesarray = concatDoubles(poses);
		// Prepends the identity pose [I|0] for the reference camera, as a 3x4 matrix stored row by
		// row.
		posesarray = concat(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 },
				posesarray);

		double scales[] = EstimateScaleJNI.estimateScale(camerasarray,
				matchingarray, cameras_count, keypoints_l, matchings_l,
				posesarray, EstimateScaleJNI.path);
		// A null result means the native estimation failed. The listener then receives null in
		// place of the poses.
		if (scales != null) {
			Log.d(TAG, "Scale[0]: " + scales[0]);
			for (int i = 0; i < cameras_count - 1; i++) {
				Log.d(TAG, "Scale[" + (i + 1) + "]: " + scales[i + 1]);

				double p[] = new double[12];
				double[] pose = poses.get(ips.get(i));
				p[0] = pose[0];
				p[1] = pose[1];
				p[2] = pose[2];
				// Only the translation column (indices 3, 7, 11) is scaled and the rotation is
				// kept. For example, translation (2, 4, 6) with scale 0.5 becomes (1, 2, 3).
				p[3] = pose[3] * scales[i + 1];

				p[4] = pose[4];
				p[5] = pose[5];
				p[6] = pose[6];
				p[7] = pose[7] * scales[i + 1];

				p[8] = pose[8];
				p[9] = pose[9];
				p[10] = pose[10];
				p[11] = pose[11] * scales[i + 1];

				// Stores a new array, so the previous pose array itself is not modified.
				poses.put(ips.get(i), p);
			}
			// Reports with id 7.
			if (mFinishedListener != null) {
				mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_SCALEESTIMATION, poses);
			}
		} else {
			Log.d(TAG, "Scale Estimation failed...");
			if (mFinishedListener != null) {
				mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_SCALEESTIMATION, null);
			}
		}

		Log.i(TAG, "Done.");
	}

	/**
	 * Finished listener beallitasa
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener iFinishedListener) {
		mFinishedListener = iFinishedListener;
	}

	/**
	 * Two passes: sum the lengths, then copy in iteration order. An empty map gives an empty
	 * array.
	 */
	static float[] concat(LinkedHashMap<String, float[]> arrays) {
		int length = 0;
		Iterator<Map.Entry<String, float[]>> it = arrays.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, float[]> pair = it.next();
			length += pair.getValue().length;
		}
		float[] result = new float[length];
		int pos = 0;
		it = arrays.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, float[]> pair = it.next();
			for (float value : pair.getValue()) {
				result[pos] = value;
				pos++;
			}
		}
		return result;
	}

	static double[] concatDoubles(LinkedHashMap<String, double[]> arrays) {
		int length = 0;
		Iterator<Map.Entry<String, double[]>> it = arrays.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, double[]> pair = it.next();
			length += pair.getValue().length;
		}
		double[] result = new double[length];
		int pos = 0;
		it = arrays.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, double[]> pair = it.next();
			for (double value : pair.getValue()) {
				result[pos] = value;
				pos++;
			}
		}
		return result;
	}

	float[] concat(float[] a, float[] b) {
		int aLen = a.length;
		int bLen = b.length;
		float[] c = new float[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	double[] concat(double[] a, double[] b) {
		int aLen = a.length;
		int bLen = b.length;
		double[] c = new double[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

}
