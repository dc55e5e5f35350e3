/*
 * Runs a two-view plane reconstruction on Android. Both images and camera matrices are loaded,
 * region patches come from segmentation, from files or from a peer device, and then a chain of
 * modules runs: keypoints and matching, pose estimation, rectification, per-patch rectification,
 * patch finding and reconstruction. Every module reports to the single finishListener, which
 * stores its result and starts the next step. State is shared through this activity's fields and
 * the GlobalStorage and PatchData stores, and per-patch arrays are indexed by patch id from 0 to
 * patchCount-1. After the last patch, uncertain patches are flagged, results are written under
 * dstPath, any peer connection is closed and the activity finishes.
 */
package hu.gardaria.inf.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.Patch_net;
import hu.gardaria.inf.dummy.NotSoDummy;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.Matching;
import hu.gardaria.inf.modules.PatchFinder;
import hu.gardaria.inf.modules.PatchRectification;
import hu.gardaria.inf.modules.PoseEstimation;
import hu.gardaria.inf.modules.Reconstruction;
import hu.gardaria.inf.modules.Rectification;
import hu.gardaria.inf.modules.SegmentationActivity;
import hu.gardaria.inf.nativelib.UncertaintyJNI;
import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.model.convert.ModelToObj;
import hu.gardaria.inf.openglviewer.util.LinAlg;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.MatToArray;
import hu.gardaria.inf.util.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class ReconstructionPipeline extends Activity {
	
	/**
	 * Factor on the median uncertainty above which a patch is flagged failed; with a median of 2.0
	 * the limit is 3.2.
	 */
	public static final float UNCERTAINTY_LIMIT = 1.6F;
	
	/**
	 * Request code for SegmentationActivity. asSegmented and the local test path also pass it to
	 * onActivityResult to enter the pipeline without segmenting.
	 */
	private static final int ACTIVITY_RESULT_SEGMENTATION = 100;
	/**
	 * TYPE_* values are the type argument of IFinishedListener.onFinishedListener and select the
	 * case in finishListener; TYPE_SCALEESTIMATION has no case there and falls to default.
	 */
	public static final int TYPE_KEYPOINTS = 0;
	public static final int TYPE_MATCHING = 1;
	public static final int TYPE_POSEESTIMATION = 2;
	public static final int TYPE_RECTIFICATION = 3;
	public static final int TYPE_PATCHRECTIFICATION = 4;
	public static final int TYPE_PATCHFINDER = 5;
	public static final int TYPE_RECONSTRUCTION = 6;
	public static final int TYPE_SCALEESTIMATION = 7;
	private static final String TAG = "ReconstructionPipeline";

	private static final boolean LOG_TIMES = false;
	
	/**
	 * Overwritten from settings in onCreate; false means working with a peer device through
	 * Conn_new, with NETWORK_PROTOCOL_MODE choosing this device's role.
	 */
	private boolean LOCAL_PIPELINE = true;
	
	/**
	 * Taken from the intent extras, -1 if absent; compared only against
	 * Conn_new.PROTOCOL_MODE_SEND_DATA and PROTOCOL_MODE_CALCULATE.
	 */
	private int NETWORK_PROTOCOL_MODE;
	
	public static final String INTENT_EXTRA_IMAGE_PATH = "intent_extra_image_path";
	
	/**
	 * Keypoint arrays are divided by this to report counts, so a kp array of 13600 floats is
	 * logged as 100 keypoints.
	 */
	public static final int DESCRIPTOR_VECTOR_SIZE = 136;
	
	/**
	 * These flags are all replaced from SettingsReader in onCreate, so the initial values here
	 * only matter before that.
	 */
	private boolean SAVE_OBJ = true;
	private boolean SHOW_VIEWER = true;
	private boolean CALC_MATCH = false;
	private boolean CALC_KP = false;
	private boolean PARALLEL_PF = false;
	
	private String srcPath;
	private String dstPath;
	/**
	 * Set from the extras and forced back to false on the non-test path.
	 */
	boolean isTest = false;
	/**
	 * Zero means unknown; onActivityResult then takes the count from the patches stored by
	 * segmentation.
	 */
	private int patchCount;
	private String key;
	/**
	 * Pipeline start time set in onActivityResult; every log line shows its offset from this, so
	 * lines logged earlier measure from zero.
	 */
	private long time;
	private String name;
	
	/**
	 * Per-patch uncertainty, allocated at the first reconstruction result with patchCount entries.
	 */
	float[] uncertainty = null;
	
	private String leftImagePath;
	private String rightImagePath;
	
	private TextView logtextView;
	private ScrollView logScrollView;

	private Mat leftImage;
	private Mat rightImage;

	/**
	 * Per-patch reconstruction results, all indexed by patch id and allocated lazily in the
	 * TYPE_RECONSTRUCTION case.
	 */
	Mat homographies[];
	
	double distances[];
	
	Mat normals[];
	
	Mat rotations[];
	
	Mat translations[];
	
	Mat affines[];
	
	/**
	 * cam1 belongs to the first view and cam2 to the second; which physical device each comes from
	 * depends on the protocol mode.
	 */
	private Mat cam1;
	private Mat cam2;
	
	/**
	 * Flat keypoint/descriptor arrays; in the local pipeline kp2 (right image) is filled first and
	 * kp1 (left image) second.
	 */
	float kp1[];
	float kp2[];
	/**
	 * Flat quadruples x1 y1 x2 y2, one per match, with the view-1 point first.
	 */
	float[] matchings;

	/**
	 * Patch-finder homographies by patch id, sized patchCount on the first result; ids must stay
	 * below patchCount.
	 */
	Mat[] HPF;
	
	/**
	 * Log file stream, opened by the first LogToTextView call and closed in onDestroy.
	 */
	PrintStream printer;
	
	Point[] centroids;
	Point[] tr_centroids;
	
	long[] patchtimer;
	long timer;
	
	boolean demo_patches_received = false;
	
	/**
	 * OpenCV Manager callback for the normal run: SUCCESS continues the pipeline, any other status
	 * goes to the base class handling.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
			mLoaderCallbackInside();
					break;
			default:
				super.onManagerConnected(status);
				break;
		}
		}
	};
	/**
	 * Same as mLoaderCallback but continues the test run.
	 */
	private BaseLoaderCallback mLoaderTestingCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
			mLoaderTestingCallbackInside();
					break;
			default:
				super.onManagerConnected(status);
				break;
		}
		}
	};
	
	/**
	 * Once the peer's data is in, the pipeline goes on on the main thread as after segmentation.
	 * It stands in for the segmentation result, so onActivityResult must not rely on the Intent
	 * data.
	 */
	private final Runnable asSegmented = new Runnable() {
		@Override
		public void run() {
			onActivityResult(ACTIVITY_RESULT_SEGMENTATION, RESULT_OK, null);
		}
	};
	
	/**
	 * Reads the settings and extras, clears the shared stores and starts either the test run or
	 * the normal run. Any exception during setup leaves the activity with RESULT_CANCELED.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LOCAL_PIPELINE = SettingsReader.isLocalPipeline(getApplicationContext());
		SAVE_OBJ = SettingsReader.isSaveAsOBJ(getApplicationContext());
		SHOW_VIEWER = SettingsReader.isShowInViewer(getApplicationContext());
		CALC_MATCH = SettingsReader.isCalcMAtchings(getApplicationContext());
		CALC_KP = SettingsReader.isCalcKeypoints(getApplicationContext());
		PARALLEL_PF = SettingsReader.isParallelPatchfinder(getApplicationContext());
		// Patches and ROIs are keyed by id and later counted, so anything left over from an
		// earlier run would be mixed into this one.
		GlobalStorage.clearAll();
		PatchData.clear();
		try {
			setContentView(R.layout.activity_reconstruction);
			logtextView = (TextView) findViewById(R.id.logTextView);
			logScrollView = (ScrollView) findViewById(R.id.scrollView1);
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isTest = extras.getBoolean("intent_extra_is_test", false);
				key = extras.getString("intent_extra_test_key", "");
				patchCount = extras.getInt("intent_extra_patch_count", 0);
				leftImagePath = extras.getString("intent_extra_left_image_path");
				rightImagePath = extras.getString("intent_extra_right_image_path");
				NETWORK_PROTOCOL_MODE = extras.getInt("intent_extra_net_prot_mode", -1);
			}
			// A test run needs both the flag and a positive patch count; otherwise the normal run
			// is used and isTest is reset.
			if (isTest && patchCount > 0) {
				srcPath = GlobalUtil.IMAGE_DIR + File.separator + key + File.separator;
				dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar + key + File.separatorChar;
				name = key;
				new File(dstPath).mkdirs();
				runForTesting();
			}
			else {
				if (key != null) {
					srcPath = GlobalUtil.IMAGE_DIR + File.separator + key + File.separator; 
				}
				isTest = false;
				// Output name is the right image's file name without its extension, for example
				// "/d/scene.jpg" gives "scene". A null path or one without a dot throws, and the
				// catch below cancels.
				name = rightImagePath.substring(rightImagePath.lastIndexOf(File.separator) + 1, rightImagePath.lastIndexOf("."));
				dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar + name + File.separatorChar;
				new File(dstPath).mkdirs();
				run();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			setResult(RESULT_CANCELED);
		}
	}
	
	/**
	 * Starts the pipeline if OpenCV is already loaded, otherwise initializes it asynchronously through the OpenCV Manager.
	 */
	public void run() {
		try {
			// Sanity check: call OpenCV to see if we're loaded. If we weren't so far,
			//  this will throw.
			new Mat();
			mLoaderCallbackInside();
		}
		catch (UnsatisfiedLinkError e) {
			// Use an initializeAsync on whatever the context is
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
		}
	}
	
	/**
	 * Same loading check as run, but continues into the test flow with preset camera matrices and
	 * patch files.
	 */
	public void runForTesting() {
		try {
			// Sanity check: call OpenCV to see if we're loaded. If we weren't so far,
			//  this will throw.
			new Mat();
			mLoaderTestingCallbackInside();
		}
		catch (UnsatisfiedLinkError e) {
			// Use an initializeAsync on whatever the context is
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderTestingCallback);
		}
	}
	
	/**
	 * Continues the normal run once OpenCV is available. Locally, it uses one camera matrix and
	 * segmentation. Over the network, it first moves off the main thread, because the Conn_new
	 * receive calls block until the peer answers.
	 */
	private void mLoaderCallbackInside() {
		if (LOCAL_PIPELINE) {
			// Both views are assumed to share one camera; the clone keeps cam2 a separate Mat from
			// cam1.
			cam1 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile());
			cam2 = cam1.clone();
			
			startSegmentationAndLoadImages();
		}
		else if (Looper.getMainLooper().equals(Looper.myLooper())) {
			// The waits for the peer's data run on a thread of their own, so the screen is not
			// frozen meanwhile; the steps after them go back to the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mLoaderCallbackInside();
				}
			}).start();
		}
		else {
			try {
				// Any mode except 1 loads only the right image locally, so leftImage stays null.
				// It receives cam1 and exactly patchCount patches, in that order, then skips
				// segmentation through asSegmented.
				if (NETWORK_PROTOCOL_MODE != Conn_new.PROTOCOL_MODE_SEND_DATA) {
					Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
					rightImage = new Mat();
					Utils.bitmapToMat(tmpBitmap2, rightImage);
					
					Log.d("Conn_new", "Dev2, 7");
		    		Log.d("Conn_new", "Dev2, 8");
					// The peer's matrix becomes cam1 and this device's own matrix becomes cam2, so
					// the peer's image is treated as view 1.
					cam1 = NotSoDummy.getCameraMatrix(Conn_new.receiveCameraMTX());
					
		    		cam2 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile());
		    		
		    		Log.d("Conn_new", "Dev2, 9");
		    		// Blocks once per patch; each patch and its ROI are stored under the id the
		    		// peer sent, not under the loop index.
		    		for (int i = 0; i < patchCount; i++) {
						Patch_net p = Conn_new.receivePatch();
						// bitmaps-to-mats
						int id = p.id;
						Bitmap patchBitmap = p.b;
						Mat patchImage = new Mat();
						Utils.bitmapToMat(patchBitmap, patchImage);
						GlobalStorage.addToPatches(id, patchImage);
						
						int[] roi = p.roi;
						Log.d(TAG, Arrays.toString(roi));
						GlobalStorage.addToRois(id, roi);
					}
		    		
		    		// Resumes on the main thread, as onActivityResult and the modules it starts
		    		// expect.
		    		runOnUiThread(asSegmented);
				}
				else {
					// In the sending role this device owns view 1 and the peer's matrix is cam2;
					// segmentation goes back to the main thread because it starts an activity.
					cam1 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile());
					Log.d("Conn_new", "Dev1, 7");
					Log.d("Conn_new", "Dev1, 8");
					
					cam2 = NotSoDummy.getCameraMatrix(Conn_new.receiveCameraMTX());
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startSegmentationAndLoadImages();
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads both images into Mats through Bitmaps and starts SegmentationActivity on the left
	 * image. Its result arrives in onActivityResult under ACTIVITY_RESULT_SEGMENTATION.
	 */
	private void startSegmentationAndLoadImages() {
		Bitmap tmpBitmap1 = ImageUtil.getMutableBitmap(getResources(), leftImagePath);
		leftImage = new Mat();
		Utils.bitmapToMat(tmpBitmap1, leftImage);
		Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
		rightImage = new Mat();
		Utils.bitmapToMat(tmpBitmap2, rightImage);
		
		Intent intent = new Intent(this, SegmentationActivity.class);
		intent.putExtra(INTENT_EXTRA_IMAGE_PATH, leftImagePath);
		startActivityForResult(intent, ACTIVITY_RESULT_SEGMENTATION);
	}
	
	/**
	 * Test variant of mLoaderCallbackInside. Camera matrices come from NotSoDummy by key, and
	 * patches come from numbered files instead of segmentation.
	 */
	private void mLoaderTestingCallbackInside() {
		Log.i(TAG, "Run test: key = " + key + ", patch count = " + patchCount);
		if (LOCAL_PIPELINE) {
			cam1 = NotSoDummy.getCameraMatrixA(key);
        	cam2 = NotSoDummy.getCameraMatrixB(key);
			Bitmap tmpBitmap1 = ImageUtil.getMutableBitmap(getResources(), leftImagePath);
			leftImage = new Mat();
			Utils.bitmapToMat(tmpBitmap1, leftImage);
			Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
			rightImage = new Mat();
			Utils.bitmapToMat(tmpBitmap2, rightImage);
			
			loadPatches(key, patchCount);
			// Called directly with null data, because the patches were loaded from files instead
			// of returned by segmentation.
			onActivityResult(ACTIVITY_RESULT_SEGMENTATION, RESULT_OK, null);
		}
		else if (Looper.getMainLooper().equals(Looper.myLooper())) {
			// As in mLoaderCallbackInside, the waits for the peer run off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mLoaderTestingCallbackInside();
				}
			}).start();
		}
		else {
			try {
				// Test sender: both images and all patches are local, and only cam2 comes from the
				// peer.
				if (NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_SEND_DATA) {
					Bitmap tmpBitmap1 = ImageUtil.getMutableBitmap(getResources(), leftImagePath);
					leftImage = new Mat();
					Utils.bitmapToMat(tmpBitmap1, leftImage);
					Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
					rightImage = new Mat();
					Utils.bitmapToMat(tmpBitmap2, rightImage);
					cam1 = NotSoDummy.getCameraMatrixA(key);
					Log.d("Conn_new", "Dev1, 7");
					Log.d("Conn_new", "Dev1, 8");
					cam2 = NotSoDummy.getCameraMatrix(Conn_new.receiveCameraMTX());
					loadPatches(key, patchCount);
					runOnUiThread(asSegmented);
				}
				else if (NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_CALCULATE) {
					Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
					rightImage = new Mat();
					Utils.bitmapToMat(tmpBitmap2, rightImage);
					
					Log.d("Conn_new", "Dev2, 7");
		    		Log.d("Conn_new", "Dev2, 8");
					cam1 = NotSoDummy.getCameraMatrix(Conn_new.receiveCameraMTX());
					
		    		cam2 = NotSoDummy.getCameraMatrixB(key);
		    		
		    		Log.d("Conn_new", "Dev2, 9");
		    		for (int i = 0; i < patchCount; i++) {
						Patch_net p = Conn_new.receivePatch();
						// bitmaps-to-mats
						int id = p.id;
						Bitmap patchBitmap = p.b;
						Mat patchImage = new Mat();
						Utils.bitmapToMat(patchBitmap, patchImage);
						GlobalStorage.addToPatches(id, patchImage);
						
						int[] roi = p.roi;
						Log.d(TAG, Arrays.toString(roi));
						GlobalStorage.addToRois(id, roi);
					}
		    		
		    		runOnUiThread(asSegmented);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads patches numbered from 1, padded to two digits: key "k" gives "k_a_patch_03.png" for
	 * i=3 and "k_a_patch_12.png" for i=12. ROIs are stored at id i-1, so ids start at 0 like the
	 * appended patches.
	 */
	private void loadPatches(String key, int patchCount) {
		for (int i = 1; i <= patchCount; i++) {
			String filePath;
			if (i < 10) {
				filePath = srcPath + key + "_a_patch_0" + i + ".png";
			}
			else {
				filePath = srcPath + key + "_a_patch_" + i + ".png";
			}
			Bitmap patchBitmap = ImageUtil.getMutableBitmap(getResources(), filePath);
			// bitmaps-to-mats
			Mat patchImage = new Mat();
			Utils.bitmapToMat(patchBitmap, patchImage);
			GlobalStorage.addToPatches(patchImage);
			GlobalStorage.addToRois(i - 1, NotSoDummy.readRoi(key, i));
		}
	}

	/**
	 * Entry point of the actual computation, reached after segmentation or directly through
	 * asSegmented or the test path; data is never read. A non-OK result logs the code and closes
	 * the activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case ACTIVITY_RESULT_SEGMENTATION:
					// A count from the extras wins; otherwise the number of patches stored by
					// segmentation is used.
					if (patchCount == 0) {
						patchCount = GlobalStorage.getPatches().size();
					}
					patchtimer = new long[patchCount];
					
					time = System.currentTimeMillis();
					LogToTextView(">\tStarting pipeline at: " + new SimpleDateFormat("HH:mm:ss").format(new Date(time)), time);
					LogToTextView(">\t" + name);
					LogToTextView(">\t\t" + getString(R.string.several_minutes));
					LogToTextView(">\t\t" + getString(R.string.please_wait));
					// Matching is recomputed when forced by settings or when no saved matchings
					// exist for this key; otherwise the run goes straight to pose estimation.
					if (CALC_MATCH) {
						doMatching(false);
					}
					else {
						matchings = Matching.readMatchings(key);
						if (matchings == null) {
							doMatching(false);		
						}
						else {
							doPoseEstimation(matchings);
						}
					}
					break;

				default:
					break;
				}
			}
			else {
				LogToTextView(">\tOnActivityresult called with resultCode: " + (resultCode == RESULT_CANCELED ? "RESULT_CANCELED" : resultCode));
				finish();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts keypoint work for the matching step. Locally, keypoints are computed for the right
	 * image first (useImage1 false), then for the left, unless both cache files exist and CALC_KP
	 * is off. Over the network, the sender runs a full Matching on both images, while the receiver
	 * only computes its own keypoints and takes the peer's later in finishListener.
	 */
	private void doMatchingInside(boolean useImage1) {
		if (LOCAL_PIPELINE) {
			// Keypoint cache file next to each image, in place of its extension, e.g. "a.jpg" or
			// "a.png" gives "a_kp_desc.dat". Both caches must exist, or keypoints are recomputed.
			File lkpf = new File(leftImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
			File rkpf = new File(rightImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
			if (CALC_KP || !lkpf.exists() || !rkpf.exists()) {
				if (useImage1) {
					LogToTextView(">\tKeypoint detection imageA started...");
					// Clearing kp2 along with kp1 in the first pass makes finishListener treat the
					// first TYPE_KEYPOINTS result as image B.
					kp1 = null;
		    		Matching matching = new Matching(this);
					matching.setFinishedListener(finishListener);
					matching.calculateKeyPointsFromImage(leftImage);
				}
				else {
					LogToTextView(">\tKeypoint detection imageB started...");
					kp1 = null;
					kp2 = null;
		    		Matching matching = new Matching(this);
					matching.setFinishedListener(finishListener);
					matching.calculateKeyPointsFromImage(rightImage);
				}
			}
			else {
				// With both caches present, no keypoint detection runs; kp1 and kp2 stay null and
				// the listener receives TYPE_MATCHING directly.
				Matching matching = new Matching(this);
				LogToTextView(">\tKeypoint and descriptor reading imageA started...");
				matching.setKeyPointsFromImageA(KeyPoints.readKeyPoints(leftImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat")));
				LogToTextView(">\tKeypoint and descriptor reading imageB started...");
				matching.setKeyPointsFromImageB(KeyPoints.readKeyPoints(rightImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat")));
				matching.setFinishedListener(finishListener);
				matching.matchKeyPoints();
			}
		}
		else {
			switch (NETWORK_PROTOCOL_MODE) {
			case Conn_new.PROTOCOL_MODE_SEND_DATA:
				Matching matching = new Matching(this, leftImage, rightImage);
				matching.setFinishedListener(finishListener);
				matching.start();
				break;
				
			case Conn_new.PROTOCOL_MODE_CALCULATE:
				matching = new Matching(this);
				matching.setFinishedListener(finishListener);
				matching.calculateKeyPointsFromImage(rightImage);
				break;
			}
		}
	}
	
	/**
	 * Keeps doMatchingInside on the main thread, since finishListener can call this from worker
	 * threads.
	 */
	private void doMatching(final boolean useImage1) {
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			doMatchingInside(useImage1);
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doMatchingInside(useImage1);
				}
			});
		}
	}

	/**
	 * Cameras are passed as 2D arrays; the resulting P2 arrives in the TYPE_POSEESTIMATION case.
	 */
	private void doPoseEstimation(float[] matchings) {
        PoseEstimation pe = new PoseEstimation(this, matchings, 
				MatToArray.getArrayFromMat1channel(cam1), 
				MatToArray.getArrayFromMat1channel(cam2));
		pe.setFinishedListener(finishListener);
		pe.start();
	}

	/**
	 * Only the right image is rectified here; its result arrives as TYPE_RECTIFICATION and is
	 * stored as GlobalStorage's rectified B.
	 */
	private void doRectification(float[] matchings) {
		Rectification r = new Rectification(this, rightImage, matchings, dstPath);
		r.setFinishedListener(finishListener);
		r.start();
	}

	/**
	 * The id must exist in GlobalStorage's patches; H1 is read from GlobalStorage by the listener.
	 */
	private void doPatchRectification(int id, Mat H1) {
		PatchRectification pr = new PatchRectification(this, id, GlobalStorage.getPatches().get(id), H1, dstPath);
		pr.setFinishedListener(finishListener);
		pr.start();
	}

	/**
	 * Searches for the rectified patch in the rectified right image; the result returns as
	 * TYPE_PATCHFINDER with the patch homography.
	 */
	private void doPatchFinder(int id) {
		Log.d(TAG, "doPatchFinder started");
		PatchFinder patchFinder = new PatchFinder(this, id, GlobalStorage.getRectifiedPatches().get(id), GlobalStorage.getRectifiedB());
		patchFinder.setFinishedListener(finishListener);
		patchFinder.start();
	}
	
	/**
	 * Uses the original, unrectified patch together with the patch-finder homography, both cameras
	 * and P2.
	 */
	private void doReconstruction(int id, Mat H, Mat P2) {
		Reconstruction reconstruction = new Reconstruction(this, id, GlobalStorage.getPatches().get(id), H, cam1, cam2, P2);
		reconstruction.setFinishedListener(finishListener);
		reconstruction.start();
	}

	/**
	 * Appends to one file shared by all runs under the result root, not inside dstPath.
	 */
	private void writeToTestLog(String message) {
		File f = new File(GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separator + "test_times.txt");
		f.getParentFile().mkdirs();
		try {
			FileWriter fw = new FileWriter(f, true);
			fw.append(message);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void LogToTextView(String logMessage) {
		LogToTextView(logMessage, System.currentTimeMillis());
	}
	
	/**
	 * Does nothing until the layout's text view exists. The first call opens a timestamped log
	 * file in dstPath. Each line carries seconds since time: an etime 2500 ms after time prints
	 * "(+2.5 sec)".
	 */
	private void LogToTextView(final String logMessage, long etime) {
		if (logtextView != null) {
			if (printer == null) {
				SimpleDateFormat strDate = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            	File file = new File(dstPath + "test_" + strDate.format(new Date()) + ".txt");
            	FileOutputStream outStream = null;
        		try {
        			outStream = new FileOutputStream(file);
        		} catch (FileNotFoundException e1) {
        			e1.printStackTrace();
        		}
        		printer = new PrintStream(outStream);
			}
			
			logtextView.append(logMessage + " (+" + ((etime - time) / 1000.) + " sec)" + "\n");
			// Posted, so the scroll happens after the appended text has been laid out.
			logScrollView.post(new Runnable() {
				@Override
				public void run() {
					logScrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
			printer.append(logMessage + " (+" + ((etime - time) / 1000.) + " sec)" + "\n");
			printer.flush();
			Log.d("ReconstructionPipeline", logMessage);
			
		}
	}
	
	/**
	 * State machine of the pipeline: each case stores a module's result and starts the next
	 * module. P2, rect2 and mto keep values between callbacks of one run.
	 */
	IFinishedListener finishListener = new IFinishedListener() {

		Mat P2;
		Mat rect2;
		ModelToObj mto;
		
		@Override
		public void onFinishedListener(int type, Object... params) {
			
			switch (type) {
			case TYPE_MATCHING:
				matchings = (float[]) params[0];
				// The receiver's matcher had its own right image as image A and the peer's
				// keypoints as image B, while cam1 belongs to the peer. Swapping each pair puts
				// the peer's point first: (10,20,30,40) becomes (30,40,10,20).
				if (!LOCAL_PIPELINE && NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_CALCULATE) {
					for (int i = 0; i < matchings.length; i+=4) {
						float x1 = matchings[i], y1 = matchings[i+1], x2 = matchings[i+2], y2 = matchings[i+3];
						matchings[i] = x2;
						matchings[i+1] = y2;
						matchings[i+2] = x1;
						matchings[i+3] = y1;
					}
				}
				saveMatchesTXT();
				LogToTextView(">\tDone.");
				LogToTextView(">\t" + matchings.length / 4 + " matching(s) found.");
				LogToTextView(">\tPose Estimation started...");
				doPoseEstimation(matchings);
				break;
				
			// Locally, a null kp2 marks the first (right image) result, which triggers detection
			// on the left image. The second result is matched against kp2.
			case TYPE_KEYPOINTS:
				Matching match = (Matching) params[0];
				float[] kp = match.getKeyPointsFromImageA();
				if(LOCAL_PIPELINE){
					if(kp2 == null){
						kp2 = kp;
						LogToTextView(">\tKeypoint detection imageB finished... Found: " + kp2.length / DESCRIPTOR_VECTOR_SIZE);
						doMatching(true);
					}
					else{
						kp1 = kp;
						LogToTextView(">\tKeypoint detection imageA finished... Found: " + kp1.length / DESCRIPTOR_VECTOR_SIZE);
						LogToTextView(">\tKeypoint matching started...");
						match.setKeyPointsFromImageB(kp2);
						match.matchKeyPoints();
					}
				}
				else if (NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_CALCULATE) {
					// Matching reports on the main thread; the wait for the peer's keypoints runs
					// on a thread of its own, so the screen is not frozen meanwhile.
					if (Looper.getMainLooper().equals(Looper.myLooper())) {
						final Object[] keyPoints = params;
						new Thread(new Runnable() {
							@Override
							public void run() {
								onFinishedListener(TYPE_KEYPOINTS, keyPoints);
							}
						}).start();
						break;
					}
					Log.d("Conn_new", "Dev2, 10");
		    		Log.d("Conn_new", "Dev2, 11");
		    		try {
						// Blocks until the peer's keypoints arrive; if interrupted, matching still
						// runs without image B keypoints being set here.
						match.setKeyPointsFromImageB(Conn_new.receiveKeyPoints());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		match.matchKeyPoints();
				}
				break;
			case TYPE_POSEESTIMATION:
				// Null params signal a failed pose estimation; the dialog closes the activity when
				// OK is pressed.
				if (params != null) {
					try {
						// The result is either a Mat or a map whose "dummy" entry holds the values
						// turned into a 3×4 Mat.
						P2 = (Mat) params[0];
					} catch (ClassCastException cce) { // Multicam module
						Log.w(TAG, "PoseEstimation finished with Multicam module");
						double[] temp = (double[]) ((LinkedHashMap<String, Object>) params[0]).get("dummy");
						P2 = MatToArray.getMatFromArray(temp, 3, 4);
					}
					LogToTextView(">\tPose Estimation done.");
					LogToTextView(P2.dump());
					LogToTextView(">\tUncalibrated rectification started...");
					doRectification(matchings);
				}
				else {
					Toast.makeText(ReconstructionPipeline.this, "Pose Estimation failed", Toast.LENGTH_LONG).show();
					AlertDialog.Builder builder = new AlertDialog.Builder(ReconstructionPipeline.this);
					builder.setTitle("Pose Estimation failed.");
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
			
			// Stores rectified B and records image sizes, paths and ROIs in PatchData. The left
			// size is only set when a left image exists, which the receiving role lacks. Patch
			// rectification then starts for every patch, or for patch 0 only, with later patches
			// chained from TYPE_RECONSTRUCTION.
			case TYPE_RECTIFICATION:
				rect2 = (Mat) params[0];
				GlobalStorage.setRectifiedB(rect2);
				LogToTextView(">\tUncalibrated rectification done.");
				
				if (GlobalStorage.getPatches() != null) {
					if(SAVE_OBJ){
						// mto exists only when SAVE_OBJ is on; each later use checks the same
						// flag.
						mto = new ModelToObj();
					}
					
					PatchData.getInstance().setRightH(rightImage.height());
					PatchData.getInstance().setRightW(rightImage.width());
					
					if(leftImage != null){
						PatchData.getInstance().setLeftH(leftImage.height());
						PatchData.getInstance().setLeftW(leftImage.width());
					}
					
					PatchData.getInstance().setLeftPath(leftImagePath);
					PatchData.getInstance().setRightPath(rightImagePath);
					PatchData.getInstance().setRois(GlobalStorage.getRois());					
					
					if(PARALLEL_PF){
						// Ids 0 to size-1 are started at once and must match GlobalStorage's patch
						// keys.
						for(int i = 0; i < GlobalStorage.getPatches().size(); i++)
						{
							LogToTextView(">\tUncalibrated patch (" + i + ") rectification started...");
							doPatchRectification(i , GlobalStorage.getH1() );
						}
					}
					else{
						LogToTextView(">\tUncalibrated patch (" + 0 + ") rectification started...");
						doPatchRectification(0 , GlobalStorage.getH1() );
					}
				}
				break;
			case TYPE_PATCHRECTIFICATION:
				// Params are the patch id and the rectified patch Mat.
				int patchIdPR = (Integer)params[0];
				Mat rectPatch = (Mat) params[1];
				
				LogToTextView(">\tUncalibrated patch (" + patchIdPR + ") rectification done.");
				GlobalStorage.addToRectifiedPatches(patchIdPR, rectPatch);

				LogToTextView(">\tPatch (" + patchIdPR + ") finder started...");
				doPatchFinder(patchIdPR);
				break;
			case TYPE_PATCHFINDER:
				// Params are the patch id, its homography and a text form of it for the log.
				if(HPF == null){
					HPF = new Mat[patchCount];
				}
				int patchId = (Integer) params[0];
				HPF[patchId] = (Mat) params[1];
				String homres = (String) params[2];
				LogToTextView(">\tPatch (" + patchId + ") finder done.");
				LogToTextView(">\tPatch (" + patchId + ") homography: " + homres);
				
				LogToTextView(">\t3D reconstruction (" + patchId + ") started...");
				// Stored twice: GlobalStorage's copy is used for the ROI overlay image and
				// PatchData's array for building the OBJ patch.
				GlobalStorage.addToHs(patchId, HPF[patchId]);
				PatchData.getInstance().setPatch_H_I(patchId , MatToArray.getArrayFromMat1channel(HPF[patchId]));
				doReconstruction(patchId, HPF[patchId], P2);
				break;
			
			// Params, in order: id, normal (3×1), distance, homography, P1, centroid, transformed
			// centroid, affine, rotation, translation.
			case TYPE_RECONSTRUCTION:
				if (normals == null) {
					normals = new Mat[patchCount];
				}
				if (distances == null) {
					distances = new double[patchCount];
				}
				if (homographies == null) {
					homographies = new Mat[patchCount];
				}
				if (centroids == null) {
					centroids = new Point[patchCount];
				}
				if (tr_centroids == null) {
					tr_centroids = new Point[patchCount];
				}
				if (affines == null) {
					affines = new Mat[patchCount];
				}
				
				if (rotations == null) {
					rotations = new Mat[patchCount];
				}
				
				if (translations == null) {
					translations = new Mat[patchCount];
				}
				
				int id = (Integer) params[0];
				normals[id] = (Mat) params[1];
				distances[id] = (Double) params[2];
				homographies[id] = (Mat) params[3];
				Mat P1 = (Mat) params[4];
				centroids[id] = (Point) params[5];
				tr_centroids[id] = (Point) params[6];
				affines[id] = (Mat) params[7];
				
				rotations[id] = (Mat) params[8];
				
				translations[id] = (Mat) params[9];
				
				LogToTextView(">\t3D reconstruction (" + id + ") done.");
				LogToTextView(">\t\tNormal: " + normals[id].dump());
				LogToTextView(">\t\tDistance: " + distances[id]);
				LogToTextView(">\tAffine mtx: " + affines[id].dump());
				LogToTextView(">    Centroid: " + centroids[id].toString());
				LogToTextView(">   TR Centroid: " + tr_centroids[id].toString());
				
				if(uncertainty == null) uncertainty = new float[patchCount];
				
				// Computed natively from the transposed patch-finder homography, the rotation, the
				// translation and both camera matrices.
				uncertainty[id] = UncertaintyJNI.getUncertainty(MatToArray.getFloatArrayFromMat1channel(HPF[id].t()) , MatToArray.getFloatArrayFromMat1channel(rotations[id]), MatToArray.getFloatArrayFromMat1channel(translations[id]) , MatToArray.getFloatArrayFromMat1channel(cam1) , MatToArray.getFloatArrayFromMat1channel(cam2));
				
				LogToTextView(">\tUncertainty: (" + id + ") =" + uncertainty[id]);
				
				PatchData.getInstance().addDist(id , distances[id]);
				PatchData.getInstance().addNorm(id, new Vector3D(normals[id].get(0,0)[0], normals[id].get(1,0)[0], normals[id].get(2,0)[0]));
				if (SAVE_OBJ) {
					LogToTextView(">\tSaving patch(" + id + ") ...");
					savePatchToMTO(id, P2, distances[id], normals[id], P1, mto, PatchData.getInstance().getPatch_H_I(id));
				}
				
				// The closing steps run once PatchData.amITheLast(patchCount) holds; otherwise, in
				// sequential mode, the next patch is started.
				if(PatchData.getInstance().amITheLast(patchCount)){
					
					// The picture of the regions in both views needs the left image, which mode 2
					// does not have.
					if (leftImage != null) savePatchHomogRoiThing();
					
					// Flag patches whose uncertainty is well above the median as failed
					
					float median = Util.median(uncertainty);
					float unc_limit = median * UNCERTAINTY_LIMIT;
					
					String temp1 = " ";
					String temp2 = " ";
					
					for (int i = 0; i < uncertainty.length; i++) {
						if(uncertainty[i] > unc_limit)
						{
							temp1 += "1 ";
						}
						else{
							temp1 += "0 ";
						}
						PatchData.getInstance().addFailed( i , uncertainty[i] > unc_limit);
						
						// Percent of the median, truncated toward zero.
						temp2 += (int)(((uncertainty[i] / median) * 100)) + " ";
					}
					
					LogToTextView("Patches uncertainty: [" + temp1 + "]  %: [" + temp2 + "]  ABS: " + Arrays.toString(uncertainty));
					
					// Models exist only if SAVE_OBJ built one for each patch; the loop needs a
					// model at every id from 0 to patchCount-1.
					if(PatchData.getInstance().getModels() != null){
						for (int i = 0; i < patchCount; i++) {
							PatchData.getInstance().getModels().get(i).setFailed(PatchData.getInstance().getFailed().get(i));
						}
					}
					
					// P1 here is the one from the patch that finished last.
					PatchData.getInstance().setP1(MatToArray.getArrayFromMat1channel(P1));
					PatchData.getInstance().setCam_P2(MatToArray.getArrayFromMat1channel(P2));
					
					Test.saveResults(PatchData.getInstance().getNorm() , PatchData.getInstance().getDist(), dstPath, name);
					
					saveToTest();
					
					//Save OBJ File Here
					if (SAVE_OBJ) mto.save(dstPath, leftImagePath, rightImagePath, name);
					
					if (SAVE_OBJ) mto.save_filtered(dstPath, leftImagePath, rightImagePath, name + "_filtered");
					
					if (SHOW_VIEWER) {
						Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
						startActivity(intent);
					}
					
					LogToTextView(">\tReconstruction completed (" + name + ") ..." );
					
					// Each role sends its result to the other device's address, then both
					// connection threads are closed.
					if (!LOCAL_PIPELINE) {
						if (NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_SEND_DATA) {
							Log.d("Conn_new", "Dev1, 9");
							Log.d("Conn_new", "Dev1, 10");
				    		try {
								Long time = System.currentTimeMillis();
								Conn_new.sendResult(MainActivity.IP_DEV_2, patchCount);
								Log.d(TAG, "result sent: " + (System.currentTimeMillis() - time) / 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				    		
						} else if (NETWORK_PROTOCOL_MODE == Conn_new.PROTOCOL_MODE_CALCULATE) {
							Log.d("Conn_new", "Dev2, 12");
							Log.d("Conn_new", "Dev2, 13");
				    		try {
								Long time = System.currentTimeMillis();
								Conn_new.sendResult(MainActivity.IP_DEV_1, patchCount);
								Log.d(TAG, "result sent: " + (System.currentTimeMillis() - time) / 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Conn_new.disconnectClientThread();
						Conn_new.disconnectServerThread();
					}
					
					setResult(RESULT_OK);
					finish();
				}
				else{
					// Sequential chaining: after patch 2 is reconstructed and it is not the last,
					// patch 3's rectification starts.
					if(!PARALLEL_PF){
						LogToTextView(">\tUncalibrated patch (" + (id + 1) + ") rectification started...");
						doPatchRectification(id + 1, GlobalStorage.getH1() );
					}
				}
				break;
				
			default:
				break;
			}
		}

	};

	/**
	 * Releases the references and closes the log stream opened by LogToTextView.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		leftImagePath = null;
		rightImagePath = null;
		leftImage = null;
		rightImage = null;
		if (printer	 != null) {
			printer.close();
		}
		printer = null;
	}

	/**
	 * Builds one textured OBJ patch from the plane distance, normal, ROI and homography, and adds
	 * it to PatchData under the id. Camera viewing directions are compared with the patch normal
	 * to choose the texture image.
	 */
	private void savePatchToMTO(int id, Mat P2, double dist, Mat normal, Mat P1, ModelToObj mto, double[][] H) {
		ArrayList<PointF> arrayList = GlobalStorage.getRois().get(id);
		ArrayList<Point2D> roi = new ArrayList<Point2D>();
		for (PointF pointF : arrayList) {
			roi.add(new Point2D(pointF.x, pointF.y));
		}
		
		Vector3D c1s = new Vector3D(0,0,0);
		// The width cancels out: for any non-zero width the end point's z is -0.2, for example
		// 640*-2/6400.
		Vector3D c1e = new Vector3D(0,0, rightImage.width() * -2 / (10.0F * rightImage.width()));
		
		Vector3D cam1pos = LinAlg.minus(c1e, c1s);
		
		double P2Array[][] = MatToArray.getArrayFromMat1channel(P2);
		
		// Inverse of the left 3×3 block of P2; the fourth column of P2invMat is filled from P2's
		// negated last column.
		double P2inv[][] = LinAlg.inverse3by3 (new double[][] 
			{ 
				{P2Array[0][0] , P2Array[0][1] , P2Array[0][2]},
				{P2Array[1][0] , P2Array[1][1] , P2Array[1][2]},
				{P2Array[2][0] , P2Array[2][1] , P2Array[2][2]}
			}
			);
		
		double P2invMat[][] = new double[3][4];
		
		LinAlg.copyTo(P2inv, P2invMat);
		
		P2invMat[0][3] =  -P2Array[0][3];
		P2invMat[1][3] =  -P2Array[1][3];
		P2invMat[2][3] =  -P2Array[2][3];
				
		Vector3D c2s = hu.gardaria.inf.openglviewer.util.Util.applyHomogP(c1s, P2invMat);
		Vector3D c2e = hu.gardaria.inf.openglviewer.util.Util.applyHomogP(c1e, P2invMat);
		
		Vector3D cam2pos = LinAlg.minus(c2e, c2s);
		Vector3D normalVector = new Vector3D(-normal.get(0,0)[0], normal.get(1,0)[0], normal.get(2,0)[0]);
		String tex;
		// Texture the patch from the camera that views it more frontally, if the left image is available
		boolean cam1 = hu.gardaria.inf.openglviewer.util.Util.getAngle(normalVector, cam1pos) >= hu.gardaria.inf.openglviewer.util.Util.getAngle(normalVector, cam2pos) &&	leftImage != null &&
				leftImagePath != null && !leftImagePath.isEmpty();
		// The left image is chosen only when it is loaded and the angle test favours camera 1;
		// otherwise the right image is used.
		tex = cam1 ? leftImagePath : rightImagePath;
		Patch p;
		if (cam1) {
			// The width and height passed match the image used as texture.
			p = new Patch(dist, new Vector3D(normal.get(0,0)[0], normal.get(1,0)[0], normal.get(2,0)[0]), tex, roi, MatToArray.getArrayFromMat1channel(P1), leftImage.width(), leftImage.height(), H , cam1);
		} else {
			p = new Patch(dist, new Vector3D(normal.get(0,0)[0], normal.get(1,0)[0], normal.get(2,0)[0]), tex, roi, MatToArray.getArrayFromMat1channel(P1), rightImage.width(), rightImage.height(), H , cam1);
		}
		p.build();
		PatchData.getInstance().addModel(id, p);
	}

	/**
	 * Schedules MainActivity to start 100 ms later through AlarmManager, then ends the process.
	 * All static state, including GlobalStorage and PatchData, goes with it.
	 */
	private void agressiveRestart() {
		Intent mStartActivity = new Intent(this, MainActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes this screen and then restarts the whole app.
		super.onBackPressed();
		agressiveRestart();
	}

	/** Saves matchings coordinates to a text file in format:
    	(coordinates of matching i)
    	x1 y1 x2 y2
    	x1 y1 x2 y2
    	... */
	private void saveMatchesTXT() {
		try { 
			File f = new File(dstPath + "matchings.txt");
			f.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(f, false);
			// Two matches, for example, give a first line of "2" followed by two coordinate lines;
			// in the receiving role the order is after the swap in finishListener.
			fw.write(matchings.length / 4 + "\r\n"); // number of matchings is the first line 
			for (int i = 0; i < matchings.length; i += 4) {
				fw.append(matchings[i] + " " + matchings[i+1] + " " + matchings[i+2] + " " + matchings[i+3] + "\r\n");
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes each stored patch as patch<i>.jpg, reading by index 0 to size-1.
	 */
	private void savePatches() {
		for (int i = 0; i < GlobalStorage.getPatches().size(); i++) {
			Mat p = GlobalStorage.getPatches().get(i);
			File file = new File(dstPath + "patch" + i + ".jpg");
			Highgui.imwrite(file.getAbsolutePath(), p);
		}
	}

	/**
	 * Draws each ROI outline on the left half and its image under that patch's homography on the
	 * right half. The picture is written as resultPatchFinderImage.jpg. Each ROI needs at least
	 * one point, and every ROI key needs a homography in GlobalStorage.
	 */
	private void savePatchHomogRoiThing() {
		SparseArray<ArrayList<PointF>> roistemp = PatchData.getInstance().getRois();
		// Side-by-side canvas: left image at x=0, right image after it, as tall as the taller of
		// the two and black below the other.
		Mat resultImage = Mat.zeros(Math.max((int)leftImage.size().height, (int)rightImage.size().height), (int)leftImage.size().width + (int)rightImage.size().width, leftImage.type());
		Mat left2 = new Mat(resultImage, new Rect(0,0,(int)leftImage.size().width, (int)leftImage.size().height));
		leftImage.copyTo(left2);
		Mat right2 = new Mat(resultImage, new Rect((int)leftImage.size().width,0,(int)rightImage.size().width, (int)rightImage.size().height));
		rightImage.clone().copyTo(right2);

		for (int i = 0; i < roistemp.size(); i++) {
			int key = roistemp.keyAt(i);
			ArrayList<PointF> arrayList = roistemp.get(key);
			ArrayList<Point> newList = new ArrayList<Point>();

			Mat H = GlobalStorage.getHs().get(key);
			for (int j = 0; j < arrayList.size(); j++) {
				// Shifting x by the left width moves the mapped point onto the right half of the
				// canvas.
				Point b = Util.applyHomogLeft(H, new Point(arrayList.get(j).x, arrayList.get(j).y));
				b.x += leftImage.width();
				newList.add(b);
			}

			Scalar s = getRandomColor();
			for (int j = 0; j < newList.size()-1; j++) {
				Imgproc.line(resultImage, new Point(arrayList.get(j).x, arrayList.get(j).y), new Point(arrayList.get(j+1).x, arrayList.get(j+1).y), s, 2);
				Imgproc.line(resultImage, new Point(newList.get(j).x, newList.get(j).y), new Point(newList.get(j+1).x, newList.get(j+1).y), s, 2);
			}
			// Closing segments from the last vertex back to the first complete both polygons.
			Imgproc.line(resultImage, new Point(arrayList.get(arrayList.size()-1).x, arrayList.get(arrayList.size()-1).y), new Point(arrayList.get(0).x, arrayList.get(0).y), s, 2);
			Imgproc.line(resultImage, new Point(newList.get(newList.size()-1).x, newList.get(newList.size()-1).y), new Point(newList.get(0).x, newList.get(0).y), s, 2);
		}
		File file = new File(dstPath + "resultPatchFinderImage.jpg");
		// The first and third channels are swapped before imwrite.
		Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_BGR2RGB);
		Highgui.imwrite(file.getAbsolutePath(), resultImage);
	}

	/**
	 * Merges all patches into one image, taking the non-zero pixels of each through a threshold
	 * mask, and marks view-1 match points on it. View-2 points are marked on a copy of the right
	 * image.
	 */
	private void saveMatchesImage() {
		Mat leftim = new Mat(GlobalStorage.getPatches().get(0).size(), GlobalStorage.getPatches().get(0).type());
		for (int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(GlobalStorage.getPatches().get(0).size(), CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getPatches().get(j).copyTo(leftim, mask);
		}

		File fileA = new File(dstPath + "matchings_a.png");
		Mat temp = new Mat(leftim.size(), leftim.type());
		leftim.copyTo(temp);
		Imgproc.cvtColor(temp, temp, Imgproc.COLOR_BGR2RGB);
		for (int i = 0; i < matchings.length; i = i + 4) {
			Imgproc.circle(temp, new Point(matchings[i], matchings[i+1]), 2, new Scalar(255, 255, 0), 1);
		}
		Highgui.imwrite(fileA.getAbsolutePath(), temp);
		temp.release();

		File fileB = new File(dstPath + "matchings_b.png");
		temp = new Mat(rightImage.size(), rightImage.type());
		rightImage.copyTo(temp);
		Imgproc.cvtColor(temp, temp, Imgproc.COLOR_BGR2RGB);
		for (int i = 0; i < matchings.length; i = i + 4) {
			Imgproc.circle(temp, new Point(matchings[i+2], matchings[i+3]), 3, new Scalar(255, 255, 0), 1);
		}
		Highgui.imwrite(fileB.getAbsolutePath(), temp);
		temp.release();

	}
	
	/**
	 * Shows rectified patches and rectified B side by side with 25 evenly spaced horizontal lines
	 * across both halves. A 500-pixel-tall result gets a line every 20 pixels, so matching rows
	 * can be compared.
	 */
	private void saveRectificationImage() {
		Mat rectified1 = new Mat(leftImage.size(), leftImage.type());
		for (int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(leftImage.size(), CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getRectifiedPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getRectifiedPatches().get(j).copyTo(rectified1, mask);
		}

		Mat rectified2 = GlobalStorage.getRectifiedB().clone();
		Imgproc.cvtColor(rectified2, rectified2, Imgproc.COLOR_BGR2RGB);
		File fileB = new File(dstPath + "rectB.png");
		Highgui.imwrite(fileB.getAbsolutePath(), rectified2);

		// The height is taken from the rectified patches only; rectified B must not be taller.
		Mat rectificationResult = new Mat((int)rectified1.size().height, (int)rectified1.size().width + (int)rectified2.size().width, CvType.CV_8UC3);
		Mat left2 = new Mat(rectificationResult, new Rect(0, 0, (int)rectified1.size().width, (int)rectified1.size().height));
		rectified1.copyTo(left2);
		
		Mat right2 = new Mat(rectificationResult, new Rect((int)rectified1.size().width, 0, (int)rectified2.size().width, (int)rectified2.size().height));
		rectified2.copyTo(right2);
		
		int numOfLines = 25;
		for (int i = 0; i < numOfLines; i++) {
			Point a = new Point(0, i*(rectificationResult.size().height/numOfLines)); 
			Point b = new Point(rectificationResult.size().width, i*(rectificationResult.size().height/numOfLines));
			Scalar color = new Scalar(0, 0, 255);
			int thickness = 1; 
			Imgproc.line(rectificationResult, a, b, color, thickness);
		}
		
		File file = new File(dstPath + "rectificationResult.jpg");
		Highgui.imwrite(file.getAbsolutePath(), rectificationResult);
	}
	
	public static Scalar getRandomColor() {
		Mat hsv = new Mat(new Size(1,1), CvType.CV_8UC3);
		// Shifting a random value by the golden-ratio fraction, modulo 1, gives a hue in [0,255);
		// a random 0.5 gives about 0.118, so h is about 30.
		double h = ((Math.random() + 0.618033988749895) % 1) * 255;
		hsv.put(0, 0, new byte[]{(byte)h,(byte)0xfe,(byte)0xfe});
		Mat rgb = new Mat(hsv.size(), hsv.type());
		Imgproc.cvtColor(hsv, rgb, Imgproc.COLOR_HSV2BGR);
		// Channels are returned in reverse of the converted pixel's order.
		return new Scalar(rgb.get(0,0)[2], rgb.get(0,0)[1], rgb.get(0,0)[0]);
	}

	/** Interface which supports returning values after a BaseModule is finished.
	 * Of course, it can be used in other conditions too. */
	public static interface IFinishedListener {
		/** Single method which is called after finishing a BaseModule
		 * type which module was finished: should be used a constant TYPE_*
		 * in the class ReconstructionPipeline
		 * objects was the result of a module
		 * */
		public void onFinishedListener(int type, Object ... objects);
	}

	/** Saves the patch ROIs, the patch images and the keypoints into the result directory. */
	private void saveToTest() {
		// File numbering starts at 1 while storage is read by position (keyAt(i-1)). Patch file
		// names use the same padding that loadPatches reads.
		try {

			for (int i = 1; i <= patchCount; i++) {
				ArrayList<PointF> arrayList = GlobalStorage.getRois().get(GlobalStorage.getRois().keyAt(i-1));;
				String filepath = dstPath + "roi_" + i + ".txt";
				File f = new File(filepath);
				FileWriter fw = new FileWriter(f);
				for (PointF pointF : arrayList) {
					fw.append(pointF.x + " " + pointF.y + "\n");
				}
				fw.close();
				if (i < 10) {
					filepath = dstPath + name + "_a_patch_0" + i + ".png";
				}
				else {
					filepath = dstPath + name + "_a_patch_" + i + ".png";
				}
				File f1 = new File(filepath);
				Mat temp = GlobalStorage.getPatches().get(GlobalStorage.getPatches().keyAt(i - 1)).clone();
				Highgui.imwrite(f1.getAbsolutePath(), temp);
				temp.release();
			}
			
			// Keypoints are written on a separate thread; kp1 and kp2 are whatever the keypoint
			// step left, null when they came from the cache or the network path.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					KeyPoints.saveKeyPoints(dstPath + name + "_kp_a.dat", kp1);
					KeyPoints.saveKeyPoints(dstPath + name + "_kp_b.dat", kp2);
				}
			});
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
