/*
 * Turns an image (content Uri, file path, encoded bytes or Bitmap) into a flat float array of
 * keypoints and descriptors, and stores that array in a binary file. Each saveKeypoints overload
 * stores the bitmap, target path and callback in fields, then calls save(), which wraps the bitmap
 * in an OpenCV Mat and asks a Matching object to compute the keypoints. Matching reports back
 * through finishListener, which collects the array from a new thread, publishes it to
 * GlobalStorage, writes and copies the file outside demo mode, and notifies the per-call callback.
 * Meanwhile getKeypoints() polls isCalc until the result is ready. One instance holds the state of
 * one calculation, so a second call before the first finishes overwrites it.
 */
package hu.gardaria.inf.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import hu.gardaria.inf.communication.DemoProtocols;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.main.ReconstructionPipeline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * This class is used to get keypoints and their descriptors from android
 * bitmaps
 */
public class KeyPoints {

	/**
	 * Number of descriptor values stored after the eight leading floats of each keypoint.
	 */
	private static final int DESC_LENGTH = 128;

	/**
	 * Floats per keypoint in the flat array, 8 + 128 = 136; array and file lengths are multiples
	 * of it.
	 */
	public static final int VECTOR_LENGTH = 8 + DESC_LENGTH;

	/**
	 * Log tag
	 */
	private static final String TAG = "KeyPoints";

	/**
	 * Calculation is finished
	 */
	boolean valid = false;

	/**
	 * Calculation is running
	 */
	volatile boolean isCalc = false;

	/**
	 * Listener for getting data of the finished calculation
	 */
	protected static ReconstructionPipeline.IFinishedListener mFinishedListener;

	/**
	 * Raw image to get feature points from
	 */
	Bitmap data;

	/**
	 * Path of the keypoint data file
	 */
	String filepath;

	/**
	 * Per-call callback, given this object once the keypoints are ready; may be null.
	 */
	DemoProtocols.finishedListener fl;

	/**
	 * Flat result, VECTOR_LENGTH floats per keypoint, set by finishListener.
	 */
	float[] keypoints;

	Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            android context
	 */
	public KeyPoints(Context context) {
		this.context = context;
	}

	/**
	 * Getter for calculated keypoints
	 * 
	 * @return keypoints and their local descriptors
	 */
	public float[] getKeypoints() {
		// Blocks the calling thread in 500 ms steps while a calculation runs, so it must not be
		// called from a thread the calculation itself needs.
		while (isCalc) {
			Log.d(TAG, "wait 500 for kp");
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// Stays null until finishListener has completed at least one calculation.
		return (valid) ? keypoints : null;
	}

	/**
	 * Running the keypoint detection
	 * 
	 * @param data
	 *            raw image
	 * @param path
	 *            Path of the keypoint data file
	 */
	public void saveKeypoints(Uri data, String path, DemoProtocols.finishedListener fl) {
		this.fl = fl;
		// A picture that cannot be opened or decoded is not calculated; the caller gets the failure.
		this.data = null;
		try {
			this.data = android.provider.MediaStore.Images.Media
					.getBitmap(context.getContentResolver(), data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (this.data == null)
			throw new IllegalArgumentException("Cannot load " + data);
		isCalc = true;
		filepath = path;
		try {
			Log.d(TAG, "Mat m = new Mat();");
			// Creating a Mat throws UnsatisfiedLinkError when the OpenCV native library is not
			// loaded yet; the catch then loads it asynchronously and callback runs save() later.
			Mat m = new Mat();
			Log.d(TAG, "save();");
			// Runs synchronously on the caller's thread when OpenCV is already loaded.
			save();
		} catch (UnsatisfiedLinkError err) {
			Log.d(TAG,
					"OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, callback);");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					callback);
		}

	}

	/**
	 * Decodes the file synchronously on the caller's thread; unlike the Uri overload it does not
	 * check for a failed decode.
	 */
	public void saveKeypoints(String image_path, String path, DemoProtocols.finishedListener fl) {
		this.fl = fl;
		isCalc = true;
		this.data = BitmapFactory.decodeFile(image_path);
		filepath = path;
		try {
			Log.d(TAG, "Mat m = new Mat();");
			Mat m = new Mat();
			Log.d(TAG, "save();");
			save();
		} catch (UnsatisfiedLinkError err) {
			Log.d(TAG,
					"OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, callback);");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					callback);
		}
	}

	public void saveKeypoints(byte[] data, String path, DemoProtocols.finishedListener fl) {
		this.fl = fl;
		isCalc = true;
		this.data = BitmapFactory.decodeByteArray(data, 0, data.length);
		filepath = path;
		try {
			Log.d(TAG, "Mat m = new Mat();");
			Mat m = new Mat();
			Log.d(TAG, "save();");
			save();
		} catch (UnsatisfiedLinkError err) {
			Log.d(TAG,
					"OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, callback);");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					callback);
		}
	}

	public void saveKeypoints(byte[] data, String path) {
		saveKeypoints(data, path, null);
	}

	/**
	 * Running the keypoint detection
	 * 
	 * @param data
	 *            raw image
	 * @param path
	 *            Path of the keypoint data file
	 */
	public void saveKeypoints(Bitmap data, String path, DemoProtocols.finishedListener fl) {
		this.fl = fl;
		isCalc = true;

		this.data = data;
		filepath = path;
		try {
			// Only probes for the native library; unlike the other overloads, save() runs on a new
			// thread here.
			Mat m = new Mat();
			Thread t = new Thread() {
				public void run() {
					save();
				}
			};
			t.start();
		} catch (UnsatisfiedLinkError err) {
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context,
					callback);
		}
	}

	public void saveKeypoints(Bitmap data, String path) {
		saveKeypoints(data, path, null);
	}

	private BaseLoaderCallback callback = new BaseLoaderCallback(context) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			// Once OpenCV has loaded, the pending bitmap in data is processed on a new thread.
			case LoaderCallbackInterface.SUCCESS: {
				Thread t = new Thread() {
					public void run() {
						save();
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
	 * Receives the result from Matching; only TYPE_KEYPOINTS is handled, other ids are ignored.
	 */
	ReconstructionPipeline.IFinishedListener finishListener = new ReconstructionPipeline.IFinishedListener() {

		@Override
		public void onFinishedListener(int id, Object... params) {
			switch (id) {
			case ReconstructionPipeline.TYPE_KEYPOINTS: {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// params[0] must be the Matching that computed the keypoints.
						keypoints = ((Matching) params[0])
								.getKeyPointsFromImageA();
						// valid is set before the volatile isCalc is cleared, so a thread leaving
						// the wait loop in getKeypoints also sees valid as true.
						valid = true;
						isCalc = false;
						GlobalStorage.setKp(keypoints);
						// In demo mode nothing is written to disk, but the result is still
						// published and fl is still notified.
						if (!SettingsReader.getIsDEMO()) {
							if (filepath != null && !filepath.isEmpty()) {

								saveKeyPoints(filepath, keypoints);
								long timeKp = System.currentTimeMillis();
								try {
									// replaceAll takes a regular expression, so "." matches any
									// character; for example, "/d/img.jpg" becomes
									// "/d/img_kp_desc.dat".
									Util.copy(
											new File(filepath),
											new File(
													GlobalUtil.LAST_IMAGE_PATH
															.replaceAll(
																	".jpg",
																	"_kp_desc.dat")));
								} catch (IOException e) {
									e.printStackTrace();
									Log.d(TAG,
											"Keypoints copy failed: "
													+ ((System
															.currentTimeMillis() - timeKp) / 1000)
													+ " s");
								}
								Log.d(TAG, "Keypoints copy: "
										+ ((System.currentTimeMillis() - timeKp) / 1000)
										+ " s");
							}
						}
						// fl receives this object so it can call getKeypoints(), which no longer
						// blocks at this point.
						if (fl != null)
							fl.onFinishedListener(KeyPoints.this);
					}
				});
				t.start();
				break;
			}
			}
		}
	};

	/**
	 * The listener is static, so it is shared by every instance and is used by the static
	 * saveKeyPoints.
	 */
	public void setFinishedListener(ReconstructionPipeline.IFinishedListener iFinishedListener) {
		mFinishedListener = iFinishedListener;
	}

	/**
	 * data must already hold a decoded bitmap; the result arrives later through finishListener.
	 */
	private void save() {
		Matching matching = new Matching(context);
		Mat image = new Mat();
		Utils.bitmapToMat(data, image);
		matching.setFinishedListener(finishListener);
		matching.calculateKeyPointsFromImage(image);
	}

	/**
	 * Reads the format written by saveKeyPoints: an int with the total float count, then, per
	 * keypoint, eight floats and 128 unsigned bytes. For example, 10 keypoints give 1360 and a
	 * 1604-byte file. On any error the exception is printed; the result is null if the array was
	 * never allocated, otherwise the array so far, with unread values left at zero.
	 */
	public static float[] readKeyPoints(String filePath) {
		File f;
		float[] res = null;
		long timer = System.currentTimeMillis();
		try {
			f = new File(filePath);
			// THIS IS THE FILE WHICH HAS VALUES OF KEYPOINTS AND
			// DESCRIPTORS
			InputStream in = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(in);
			int length = dis.readInt();
			res = new float[length];
			Log.d(TAG, "length: " + length / VECTOR_LENGTH);
			for (int i = 0; i < length; i += VECTOR_LENGTH) {
				// read keypoint coordinates and descriptors as well
				int j = 0;
				for (j = 0; j < 8; j++) {
					res[i + j] = dis.readFloat();
				}
				for (; j < VECTOR_LENGTH; j++) {
					// Bytes come back in the range 0 to 255.
					res[i + j] = dis.readUnsignedByte();
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace(); // If error then print the stack trace
		}
		Log.d(TAG, "Keypoints read: "
				+ ((System.currentTimeMillis() - timer) / 1000) + " s");
		return res;
	}

	/**
	 * Writes each keypoint as 32 bytes of floats plus 128 single bytes. Descriptor values
	 * round-trip only if they round to 0..255, because writeByte keeps just the low eight bits.
	 */
	public static void saveKeyPoints(String filePath, float[] keypoints) {
		File f;
		long timeKp = System.currentTimeMillis();
		try {
			f = new File(filePath);
			// Creates missing parent directories so the FileOutputStream can open the file.
			f.getParentFile().mkdirs();
			// THIS IS THE FILE WHERE THE DATA WILL BE SAVED

			DataOutputStream dos;

			dos = new DataOutputStream(new FileOutputStream(f));
			dos.writeInt(keypoints.length);
			for (int i = 0; i < keypoints.length; i += VECTOR_LENGTH) {
				// write keypoint coordinates and descriptors as well
				int j = 0;
				for (j = 0; j < 8; j++) {
					dos.writeFloat(keypoints[i + j]);
				}
				for (; j < VECTOR_LENGTH; j++) {
					dos.writeByte(Math.round(keypoints[i + j]));
				}

			}
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG,
				"Keypoints write: "
						+ ((System.currentTimeMillis() - timeKp) / 1000)
						+ " s");
		// The static listener is notified even when the write failed, because exceptions are
		// caught above.
		if (mFinishedListener != null) {
			mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_KEYPOINTS, 0);
		}
	}
}
