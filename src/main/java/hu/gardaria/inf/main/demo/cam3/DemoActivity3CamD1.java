/*
 * Runs a multi-device 3D reconstruction of one image on the device that holds it. The image is
 * loaded into an OpenCV Mat, one receiver thread per remote IP (from GlobalStorage) collects
 * matchings, key points, camera matrices and poses, and the segmentation screen opens at the same
 * time. Once every remote has delivered, doPose starts scale estimation, and its listener sends
 * each remote its pose, waits until patches are sent, then collects and saves each remote's
 * per-patch result. The last result to arrive triggers hybrid bundle adjustment, sends the
 * adjusted normals and distances back, saves the adjusted model and opens the patch viewer; shared
 * maps are keyed by remote IP and written through the synchronized store.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.communication.Result;
import hu.gardaria.inf.library.CommunicationUtil;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.EstimateScale;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.SegmentationActivity;
import hu.gardaria.inf.nativelib.BundleAdjustmentJNI;
import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.model.IndexedModel;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.model.convert.ModelToObj;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class DemoActivity3CamD1 extends Activity {
	/**
	 * Request code matched in onActivityResult to recognise the return from SegmentationActivity.
	 */
	private static final int ACTIVITY_RESULT_SEGMENTATION = 100;
	public static final String DONE = "All 3D reconstructions have finished.";

	private static final String TAG = "DemoActivity3CamD1";

	ImageView iv;
	ArrayList<String> ips;
	/**
	 * Per-remote data keyed by IP; the maps are created by the coordinating thread before any
	 * receiver thread starts.
	 */
	LinkedHashMap<String, float[]> cameras;
	LinkedHashMap<String, float[]> matchings;
	LinkedHashMap<String, float[]> keypoints;
	String lastMessage;
	ProgressDialogShower pds;
	/**
	 * Volatile so that receiver threads spinning on it see the write made by whichever thread
	 * completes the poses map.
	 */
	volatile boolean allMatchingsReceived = false;
	LinkedHashMap<String, double[]> poses;
	/**
	 * Number of remote IPs plus one for this device, e.g. two remotes give 3; index 0 of the
	 * per-camera arrays in doBAAndFinish is this device.
	 */
	int cameras_count;
	LinkedHashMap<String, ModelToObj> mto = new LinkedHashMap<String, ModelToObj>();
	/**
	 * Per IP, a map from patch (ROI) id to its built model, filled by savePatchToMTO.
	 */
	LinkedHashMap<String, SparseArray<IndexedModel>> models = new LinkedHashMap<String, SparseArray<IndexedModel>>();
	String name;
	LinkedHashMap<String, Result> results;
	private int patchCount;
	ModelToObj mtoBA;
	PrintStream printer;
	/**
	 * Used only when OpenCV is not yet loaded: on SUCCESS it continues the same setup that run
	 * performs directly.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				mLoaderCallbackInside();

			}
				break;
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};
	private String leftImagePath;
	private Mat leftImage;
	private String dstPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalStorage.clearAll();
		PatchData.clear();

		setContentView(R.layout.demo_dev1);

		iv = ((ImageView) findViewById(R.id.imageView1));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			leftImagePath = extras.getString("intent_extra_left_image_path");
		}

		iv.setImageURI(Uri.fromFile(new File(leftImagePath)));

		// Base file name without directory or extension, e.g. "/sdcard/img/left.jpg" gives "left";
		// it names the result folder and the saved models.
		name = leftImagePath.substring(
				leftImagePath.lastIndexOf(File.separator) + 1,
				leftImagePath.lastIndexOf("."));

		// Ends with a separator so that LogMe and the model savers can append file names directly.
		dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar
				+ name + File.separatorChar;
		new File(dstPath).mkdirs();

		run();
	}

	public void run() {
		try {
			// Fails with UnsatisfiedLinkError if the OpenCV native library is not loaded yet
			new Mat();
			mLoaderCallbackInside();

		} catch (java.lang.UnsatisfiedLinkError e) {
			// Asynchronous load; mLoaderCallback then calls mLoaderCallbackInside on success, so
			// setup still happens exactly once on either path.
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
		}
	}

	private void mLoaderCallbackInside() {
		Bitmap tmpBitmap = ImageUtil.getMutableBitmap(getResources(),
				leftImagePath);
		// Kept for its width and height, which the saved models and PatchData need later.
		leftImage = new Mat();
		Utils.bitmapToMat(tmpBitmap, leftImage);

		// Background coordinator: it reads the remote IPs, creates the shared maps, then starts
		// one receiver per IP so that network waits never block the UI thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DemoActivity3CamD1.this.ips = GlobalStorage
						.getMultiCamDemoIps();
				DemoActivity3CamD1.this.cameras_count = DemoActivity3CamD1.this.ips
						.size() + 1;
				DemoActivity3CamD1.this.matchings = new LinkedHashMap<String, float[]>();
				DemoActivity3CamD1.this.keypoints = new LinkedHashMap<String, float[]>();
				DemoActivity3CamD1.this.cameras = new LinkedHashMap<String, float[]>();
				DemoActivity3CamD1.this.poses = new LinkedHashMap<String, double[]>();
				for (int i = 0; i < ips.size(); i++) {
					final String ip = ips.get(i);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								lastMessage = "Waiting for matchings";
								// Each remote's data is read in a fixed order (matchings, key
								// points, camera matrix, pose), presumably matching the order the
								// remote sends them.
								store(matchings, ip,
										MultiConn.receiveMatchings(ip));
								store(keypoints, ip,
										MultiConn.receiveKeyPoints(ip));
								store(cameras, ip, MultiConn.receiveCameraMTX(ip));
								store(poses, ip, MultiConn.receivePose(ip));

								// Each receiver thread sets the flag once the poses map holds
								// an entry from every remote IP. Threads that finish earlier spin
								// here until then.
								if (poses.size() == cameras_count - 1)
									DemoActivity3CamD1.this.allMatchingsReceived = true;
								while (DemoActivity3CamD1.this.allMatchingsReceived == false) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException ie) {
										ie.printStackTrace();
									}
								}
								// Every receiver reaches this call; doPose is synchronized and
								// guarded by started, so scale estimation runs only once.
								DemoActivity3CamD1.this.doPose();

							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}

						}
					});
					t.start();
				}
			}

		});
		t.start();

		// Segmentation runs in the foreground while the receivers wait on the network; both paths
		// have to finish before the later stages have what they need.
		Intent intent = new Intent(this, SegmentationActivity.class);
		intent.putExtra("intent_extra_image_path", leftImagePath);
		intent.putExtra("intent_extra_is_3_cam_test", true);

		startActivityForResult(intent, ACTIVITY_RESULT_SEGMENTATION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed segmentation leaves patchCount at zero and no progress dialog.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case ACTIVITY_RESULT_SEGMENTATION: {

			try {

				// Patch count as left by segmentation; it sizes every per-patch array in
				// doBAAndFinish and bounds the per-result loops.
				patchCount = GlobalStorage.getPatches().size();

				lastMessage = "Waiting for matchings...";

				// The dialog has empty hooks; it serves only as a status display updated through
				// changeMessage by the worker threads and dismissed in finishMe.
				pds = new ProgressDialogShower(DemoActivity3CamD1.this, false,
						false, lastMessage) {
					@Override
					protected void doInBackgroundAsync() {
					}

					@Override
					protected void doAfter() {
					}
				};

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}
	}

	private void finishMe() {
		LogMe("demo3cam d1 finishing");
		// Both connection threads are closed before the viewer opens; doBAAndFinish joins its send
		// threads first so the final results are already out.
		MultiConn.disconnectClientThread();
		MultiConn.disconnectServerThread();

		pds.dismiss();

		// The viewer reads the image size from PatchData rather than from this activity, which
		// finishes right after.
		PatchData.getInstance().setLeftH(leftImage.height());
		PatchData.getInstance().setLeftW(leftImage.width());

		Intent intent = new Intent(this, PatchViewActivity.class);
		startActivity(intent);

		finish();
	}

	private synchronized void doPose() {
		// The first caller sets started under the lock; later callers return without doing
		// anything.
		if (this.started == false) {
			LogMe("Received all matchings. Starting PE.");
			this.started = true;
			// The dialog exists only once segmentation has returned, so it may still be null here.
			if (this.pds != null)
				this.pds.changeMessage("Calculating Pose");

			// The key-point count is the flat key-point array length divided by the per-point
			// vector length; fl receives the outcome.
			EstimateScale es = new EstimateScale(this, dstPath,
					GlobalStorage.getCamMtx(),
					GlobalStorage.getKp().length / KeyPoints.VECTOR_LENGTH, cameras_count, ips,
					matchings, cameras, keypoints, poses);
			es.setFinishedListener(fl);
			es.start();
		}
	}

	boolean started = false;
	boolean allResultsReceived = false;
	int resultsReceived = 0;

	private synchronized boolean lastResultReceived() {
		LogMe("demo3cam d1 lastResultReceived: " + resultsReceived + " (before ++)");
		// Incremented under the lock so exactly one caller sees true: with two remotes the first
		// call returns false and the second returns true.
		return ++resultsReceived == this.cameras_count - 1;
	}

	/** The receiver threads of the remote IPs put into the same maps, so they take turns. */
	private synchronized <V> void store(LinkedHashMap<String, V> map, String ip, V value) {
		map.put(ip, value);
	}

	private void doBAAndFinish() {
		LogMe("demo3cam d1 doBAAndFinish");
		this.pds.changeMessage("Doing Bundle Adjustement");
		// Camera matrices: slot 0 is this device, slots 1 onward follow the iteration order of the
		// cameras map.
		float[][] C = new float[cameras_count][];
		C[0] = GlobalStorage.getCamMtx();
		LogMe("C[0]: " + Arrays.toString(C[0]));
		int i = 1;
		Iterator<Map.Entry<String, float[]>> it2 = cameras.entrySet().iterator();
		while (it2.hasNext()) {
			Map.Entry<String, float[]> entry = it2
					.next();
			C[i++] = entry.getValue();
		}

		float[][] R = new float[cameras_count][];
		// This device is the reference frame, with identity rotation and zero translation.
		R[0] = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		float[][] t = new float[cameras_count][];
		t[0] = new float[] { 0, 0, 0 };
		i = 1;
		// split each 3x4 pose into its rotation and translation parts
		Iterator<Map.Entry<String, double[]>> it = poses.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, double[]> entry = it
					.next();
			double[] p = entry.getValue();
			// p is a row-major 3x4 [R|t]; indices 0-2, 4-6 and 8-10 form R and 3, 7, 11 form t,
			// e.g. p[7] is the second translation component.
			R[i] = new float[] { (float) p[0], (float) p[1], (float) p[2],
					(float) p[4], (float) p[5], (float) p[6], (float) p[8],
					(float) p[9], (float) p[10] };
			t[i] = new float[] { (float) p[3], (float) p[7], (float) p[11] };
			i++;
		}

		// One normal and one distance per patch per remote, indexed [patch][remote].
		Mat[][] n = new Mat[patchCount][cameras_count - 1];
		double[][] d = new double[patchCount][cameras_count - 1];
		// cameras_count slots per patch: slot j*cameras_count holds this device's original
		// centroid with a zero 2x2 A, and slot j*cameras_count+i+1 holds remote i; with 3 cameras,
		// patch 1 of remote 0 lands in slot 4.
		Pair[] centroids = new Pair[patchCount * cameras_count];
		Mat[] A = new Mat[patchCount * cameras_count];
		i = 0;
		for (int j = 0; j < patchCount; j++) {
			n[j] = new Mat[cameras_count - 1];
			d[j] = new double[cameras_count - 1];
		}
		// The results are taken in the order of ips, as C, R and t are, whatever order they came
		// in.
		for (String ip : ips) {
			Result r = results.get(ip);
			// Patch j is taken by position in each result's sparse arrays, so all results must
			// list their patches in the same order as the ROIs.
			for (int j = 0; j < r.norm.size(); j++) {
				n[j][i] = MatToArray.getMatFromVector3D(
						r.norm.get(r.norm.keyAt(j)), true);
				d[j][i] = r.dist.get(r.dist.keyAt(j));
				// Only the first remote processed fills the reference slot for each patch.
				if (centroids[j * cameras_count] == null) {
					centroids[j * cameras_count] = r.orig_centroids.get(r.orig_centroids.keyAt(j));
					A[j * cameras_count] = Mat.zeros(2, 2, CvType.CV_64F);
				}
				centroids[j * cameras_count + i + 1] = r.centroids.get(r.centroids.keyAt(j));
				A[j * cameras_count + i + 1] = MatToArray.getMatFromArray(r.As.get(r.As.keyAt(j)),	2, 2);
			}
			i++;
		}

		Mat[] normals = new Mat[patchCount];
		double[] distances = new double[d.length];
		// Each patch's remote estimates are reduced to one starting normal (Util.geom_Med) and one
		// starting distance (Util.median) for the adjustment.
		for (int i2 = 0; i2 < patchCount; i2++) {
			normals[i2] = Util.geom_Med(d[i2], n[i2]);
			distances[i2] = Util.median(d[i2]);
		}
		LogMe("demo3cam d1 callhibrydba");
		BundleAdjustmentJNI.callHybridBA(cameras_count, C, R, t, normals,
				patchCount, centroids, Mat.ones(cameras_count, patchCount, 4),
				A, distances);
		// The adjusted values are read back after callHybridBA, one per patch in the same order as
		// the inputs.
		double[] new_distances = BundleAdjustmentJNI.getNewDistances();
		Mat[] new_normals = BundleAdjustmentJNI.getNewNormals();

		// After the loop this holds the p1 of the last result iterated, which is then used for
		// this device's saved model and PatchData.
		float[] p1 = null;
		ArrayList<Thread> sends = new ArrayList<Thread>();
		LogMe("demo3cam d1 ba for");
		for (final Map.Entry<String, Result> entry : results.entrySet()) {
			final Result r = entry.getValue();
			final String ip = r.ip;
			p1 = r.p1;
			// One sender thread per remote; each sends a copy of that remote's result with count
			// set and norm and dist replaced by the adjusted values under the original keys.
			Thread send = new Thread(new Runnable() {
				@Override
				public void run() {
					DemoActivity3CamD1.this.pds
							.changeMessage("Sending final result.");
					LogMe("demo3cam d1 new result");
					Result new_result = new Result(r);
					new_result.dist = new SparseArray<Double>();
					new_result.norm = new SparseArray<Vector3D>();
					new_result.count = patchCount;
					for (int j = 0; j < patchCount; j++) {
						new_result.norm.put(r.norm.keyAt(j),
								MatToArray.getVector3DFromMat(new_normals[j],true));
						new_result.dist.put(r.dist.keyAt(j), new_distances[j]);

					}
					LogMe("demo3cam d1 send result");
					MultiConn.sendResult(new_result, ip);
				}
			});
			send.start();
			sends.add(send);
		}
		LogMe("demo3cam d1 saving result1");
		mtoBA = new ModelToObj();
		// This device's own models are stored in models under its Wi-Fi address, next to the
		// remotes' entries.
		String own_ip = CommunicationUtil.getWifiIpAddress(this);
		Log.e("asdasdasd",
				"##########################################################################################################");
		for (int j = 0; j < patchCount; j++) {
			Log.e("asdasdasd", "##########       j: " + j + ", " + GlobalStorage.getRois().keyAt(j) + ", d: " + new_distances[j] + ", normal: " + new_normals[j].dump());
			// savePatchToMTO puts the patch into models[own_ip] before the following addModel
			// reads it back.
			savePatchToMTO(GlobalStorage.getRois().keyAt(j), new_distances[j], MatToArray.getVector3DFromMat(new_normals[j],true), MatToArray.getMatFromArray(p1, 3, 4), mtoBA, own_ip);
			PatchData.getInstance()
					.addModel(
							j,
							models.get(own_ip).get(
									GlobalStorage.getRois().keyAt(j)));
			PatchData.getInstance().addFailed(j, false);
			PatchData.getInstance().addDist(j, new_distances[j]);
			PatchData.getInstance().addNorm(j, MatToArray.getVector3DFromMat(new_normals[j],true));
		}

		Log.e("asdasdasd",
				"##########################################################################################################");
		LogMe("demo3cam d1 saving result2");
		// Saved with the prefix "BA_" so it sits beside the per-remote models in the same folder.
		mtoBA.saveNoPatchData(this.dstPath, leftImagePath, "BA_" + name,
				models.get(own_ip), leftImage.width(), leftImage.height());
		LogMe("demo3cam d1 saving result3");

		PatchData.getInstance().setRois(GlobalStorage.getRois());

		PatchData.getInstance().setP1(MatToArray.getDoubleArrayFromFloatArray(p1, 4));

		// finishMe closes the connections, so the final results must have gone out first.
		for (Thread send : sends) {
			try {
				send.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finishMe();
	}

	private void savePatchToMTO(final int id, double dist, Vector3D norm,
			Mat p1, ModelToObj mto, String ip) {
		// ROI points are converted from Android PointF to the viewer's Point2D before the patch is
		// built.
		ArrayList<PointF> arrayList = GlobalStorage.getRois().get(id);

		ArrayList<Point2D> roi = new ArrayList<Point2D>();
		for (PointF pointF : arrayList) {
			roi.add(new Point2D(pointF.x, pointF.y));
		}

		Patch p = new Patch(dist, norm, leftImagePath, roi,
				MatToArray.getArrayFromMat1channel(p1), leftImage.width(),
				leftImage.height(), null, true);
		p.build();
		// The per-IP map is created on first use; the id then replaces any earlier model for the
		// same patch.
		if (models.containsKey(ip) == false)
			store(models, ip, new SparseArray<IndexedModel>());
		models.get(ip).put(id, p);
	}

	private void LogMe(String logMessage) {
		// The log file is opened lazily on the first message, named with the current time, in the
		// result folder; if it cannot be opened the exception is only printed.
		if (printer == null) {
			SimpleDateFormat strDate = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
			File file = new File(dstPath + "test_" + strDate.format(new Date())
					+ ".txt");
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			printer = new PrintStream(outStream);
		}
		// Each message is flushed at once so the file stays current, and it is echoed to logcat.
		printer.append(logMessage + "\n");
		printer.flush();
		Log.d(TAG, logMessage);
	}

	ReconstructionPipeline.IFinishedListener fl = new ReconstructionPipeline.IFinishedListener() {

		@Override
		public void onFinishedListener(int type, Object[] o) {

			// A null result means pose estimation failed: each remote receives the one-element
			// pose {0.0}, and after the dialog is confirmed the whole process exits.
			if (o == null) {
				LogMe("demo3cam d1 pose estimation failed");
				for (int i = 0; i < ips.size(); i++) {
					final String ip = ips.get(i);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							MultiConn.sendPose(new double[] { 0.0 }, ip);
						}
					});
					t.start();
				}
				DemoActivity3CamD1.this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				        Toast.makeText(DemoActivity3CamD1.this, "Pose Estimation failed", Toast.LENGTH_LONG).show();
				        AlertDialog.Builder builder = new AlertDialog.Builder(DemoActivity3CamD1.this);
						builder.setTitle("Pose Estimation failed.");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										System.exit(0);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
				    }
				});
				return;
			}

			// On success, o[0] replaces the received poses with the poses to send to the remotes,
			// still keyed by IP.
			DemoActivity3CamD1.this.poses = (LinkedHashMap<String, double[]>) o[0];
			PatchData.getInstance().setLeftPath(leftImagePath);

			LogMe("demo3cam d1 waiting for patches to be sent");
			// This runs on the estimation callback's thread and polls once a second until
			// GlobalStorage reports that the patches have been sent.
			while (!GlobalStorage.isPatchesSent_demo()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			LogMe("demo3cam d1 patches sent");
			// Created before any sender thread starts so that store never writes into a missing
			// map.
			DemoActivity3CamD1.this.results = new LinkedHashMap<String, Result>();
			for (int i = 0; i < ips.size(); i++) {
				final String ip = ips.get(i);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							LogMe("demo3cam d1 sendpose");

							// An empty pose map means failure, so each remote gets the {0.0}
							// marker instead of a pose.
							if (poses.size() != 0) {
								MultiConn.sendPose(poses.get(ip), ip);
								if (pds != null)
									pds.changeMessage("Waiting for Results");
								LogMe("demo3cam d1 rec status");
								// A status message from the remote comes before its result and is
								// read first.
								MultiConn.receiveStatus(ip);
								LogMe("demo3cam d1 rec result");
								store(results, ip,
										MultiConn.receiveResultNoPatchData(ip));
								// The IP is set on the stored result so the send loop in
								// doBAAndFinish knows where to return it.
								results.get(ip).ip = ip;
								store(mto, ip, new ModelToObj());
								for (int i = 0; i < patchCount; i++) {
									Log.d("asdasdasd", "id: " + GlobalStorage.getRois().keyAt(i));
									Log.d("asdasdasd", "ip: " + ip + " \n " + results.get(ip).norm.get(results.get(ip).norm.keyAt(i)).toString());
									Log.d("asdasdasd", "ip: " + ip + " \n " + results.get(ip).dist.get(results.get(ip).dist.keyAt(i)));
									savePatchToMTO(GlobalStorage.getRois().keyAt(i),
											results.get(ip).dist.get(results.get(ip).dist.keyAt(i)),
											results.get(ip).norm.get(results.get(ip).norm.keyAt(i)),
											MatToArray.getMatFromArray(results.get(ip).p1, 3 ,4),
											mto.get(ip), ip);
								}
								mto.get(ip)
										.saveNoPatchData(
												DemoActivity3CamD1.this.dstPath,
												DemoActivity3CamD1.this.leftImagePath,
												ip.replaceAll("\\.", "_") + "_"
														+ name,
												models.get(ip),
												leftImage.width(),
												leftImage.height());

								// Only the thread that delivers the final result runs bundle
								// adjustment, and it runs on that thread.
								if (DemoActivity3CamD1.this.lastResultReceived()) {
									DemoActivity3CamD1.this.doBAAndFinish();

								}
							} else {
								LogMe("demo3cam d1 pose estimation failed");
								MultiConn.sendPose(new double[] { 0.0 }, ip);
							}
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				});
				t.start();
			}
			// Checked after the threads start, so the empty-pose case both sends the failure
			// markers and shows the exit dialog.
			if (DemoActivity3CamD1.this.poses.size() == 0) {
				DemoActivity3CamD1.this.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				        Toast.makeText(DemoActivity3CamD1.this, "Pose Estimation failed", Toast.LENGTH_LONG).show();
				        AlertDialog.Builder builder = new AlertDialog.Builder(DemoActivity3CamD1.this);
						builder.setTitle("Pose Estimation failed.");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										System.exit(0);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
				    }
				});
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		leftImagePath = null;
		leftImage = null;
		// The stream is closed and cleared; any later LogMe call would open a new timestamped
		// file.
		if (printer != null)
			printer.close();

		printer = null;
	}
}
