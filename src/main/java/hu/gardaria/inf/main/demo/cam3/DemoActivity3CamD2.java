/*
 * Runs the second device's side of a collaborative reconstruction: it loads the right image,
 * receives the first camera's matrix and keypoints from the server, loads its own keypoints and
 * matches the two sets. While matching runs, a separate thread receives patch images and ROIs.
 * Each stage reports to the shared FinishListener, which starts the next one through the do*
 * methods: pose, rectification, per-patch rectification, patch finder, then reconstruction. State
 * passes through this activity's fields and the process-wide GlobalStorage and PatchData stores.
 * Progress goes to a dialog and to a log file in the result directory, which is also where the
 * debug images are written.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Window;
import android.widget.ImageView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.communication.Patch_net;
import hu.gardaria.inf.dummy.NotSoDummy;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.Matching;
import hu.gardaria.inf.modules.PatchFinder;
import hu.gardaria.inf.modules.PatchRectification;
import hu.gardaria.inf.modules.PoseEstimation;
import hu.gardaria.inf.modules.Reconstruction;
import hu.gardaria.inf.modules.Rectification;
import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.model.convert.ModelToObj;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.AsiftKeyPoint;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.MatToArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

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
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class DemoActivity3CamD2 extends Activity {
	private static final String TAG = "DemoActivity3CamD2";
	/**
	 * Text of the latest status. Later stages sometimes append to it, so the dialog shows several
	 * lines at once.
	 */
	String lastMessage;
	/**
	 * rightImage comes from Utils.bitmapToMat, so it has four channels. cam1 is the camera matrix
	 * received from the server and cam2 is this device's own.
	 */
	Mat rightImage, cam1, cam2;
	String rightImagePath;
	/**
	 * matchings holds four floats per match: x and y in image A, then x and y in image B.
	 * saveMatchesImage draws the first pair on the patches and the second pair on the right image.
	 * kp1 and kp2 hold KeyPoints.VECTOR_LENGTH floats per keypoint.
	 */
	float[] matchings, kp1, kp2;
	int lw, lh, patchCount;	//All patches have the same size. width, height
	String name; //right image name

	PrintStream printer = null;
	ProgressDialogShower pds;

	public static final String ERROR = "Pose Estimation failed.\nPlease restart the application.";
	public static final String DONE = "Done, sending Result.";
	/**
	 * One value per patch, indexed by patch id. The first UncertaintyRunnable to run creates it
	 * with patchCount entries.
	 */
	float[] uncertainty=null;
	String ip;
	/**
	 * Set by recPatches only after the patch count and size have been read. FinishListener polls
	 * it before it exchanges poses with the server.
	 */
	boolean allPatchesReceived = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Clear previous data
		GlobalStorage.clearAll();
		PatchData.clear();
		setContentView(R.layout.demo_dev1);

		iv = (ImageView) findViewById(R.id.imageView1);
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			rightImagePath = extras.getString("intent_extra_right_image_path");
		}
		iv.setImageURI(Uri.fromFile(new File(rightImagePath)));
		
		//Result dir creation
		name = rightImagePath.substring(rightImagePath.lastIndexOf(File.separator) + 1, rightImagePath.lastIndexOf("."));
		// The result directory ends with a separator, so file names are appended to it directly.
		// For /sdcard/x/img01.jpg, name is img01 and dstPath is RECONSTRUCTION_RESULT_DIR/img01/.
		dstPath = new StringBuilder(String.valueOf(GlobalUtil.RECONSTRUCTION_RESULT_DIR)).append(File.separatorChar).append(name).append(File.separatorChar).toString();
		// Must exist before the first LogToTextView call, which opens its log file inside this
		// directory.
		new File(dstPath).mkdirs();
		
		run();
	}
	
	ImageView iv;
	/**
	 * Constructing a Mat calls native code, so it throws UnsatisfiedLinkError if OpenCV is not
	 * loaded yet. In that case loading falls back to the asynchronous OpenCV Manager path. Either
	 * way, mLoaderCallbackInside runs once the library is available.
	 */
	public void run() {
		try {
			new Mat();
			mLoaderCallbackInside();
		} catch (UnsatisfiedLinkError e) {
			// load opencv manager
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
		}
	}

	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			// Only SUCCESS continues the pipeline; any other status gets the base class's default
			// handling.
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
	 * Decodes the right image and opens the progress dialog. The dialog's background step reads
	 * from the server in a fixed order, camera matrix first and then keypoints, and that order
	 * must match what the server sends.
	 */
	private void mLoaderCallbackInside() {
		Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
		rightImage = new Mat();
		Utils.bitmapToMat(tmpBitmap2, rightImage);
		ip = MultiConn.getServerIp();
		Log.d("DemoActivity3CamD2", "Server: " + ip);
		lastMessage = "Building up connection.";
		LogToTextView(lastMessage);
		pds = new ProgressDialogShower(this, false, false, lastMessage) {
			@Override
			protected void doInBackgroundAsync() {
				try {
					Log.d("MultiConn", "DEMO_3CAM_2, 5");
					cam1 = NotSoDummy.getCameraMatrix(MultiConn.receiveCameraMTX(ip));
					// The camera matrix of this device: its calibration in the camera demos, otherwise
					// cambmtx.txt in the same directory as the right image.
					cam2 = NotSoDummy.getCameraMatrix(SettingsReader.getIsDEMO() ? CameraMatrixReader.getCameraMatrixFromFile() : CameraMatrixReader.getCameraMatrixFromFile(new StringBuilder(rightImagePath.substring(0, rightImagePath.lastIndexOf("/") + 1)).append("cambmtx.txt").toString()));

					lastMessage = "Receiving keypoints and descriptors.";
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);
					Log.d("MultiConn", "DEMO_3CAM_2, 7");

					// The count shown is floats divided by KeyPoints.VECTOR_LENGTH, which is the
					// number of keypoints.
					kp1 = MultiConn.receiveKeyPoints(ip);
					lastMessage = "Keypoint loading imageA finished... Found: " + kp1.length/KeyPoints.VECTOR_LENGTH;
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);

					lastMessage = "Loading keypoints and descriptors for imageB.";
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);

					// Keypoints cached in GlobalStorage are used first; otherwise they are read
					// from the _kp_desc.dat file next to the image.
					kp2 = GlobalStorage.getKp();
					if (kp2 == null)
						kp2 = KeyPoints.readKeyPoints(rightImagePath.replaceAll(".jpg", "_kp_desc.dat"));
					lastMessage = "Keypoint loading imageB finished... Found: " + kp2.length/KeyPoints.VECTOR_LENGTH + "\nKeypoint matching started. This could take some time...";
					LogToTextView(lastMessage);
					// The cache is emptied once read, so a later run does not pick up these
					// keypoints.
					GlobalStorage.setKp(null);
					pds.changeMessage(lastMessage);

					// Patch data is received on its own thread, so the server's patch stream is
					// read while matching runs here.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							recPatches();
						}});
					t.start();
					
					Matching matching = new Matching(DemoActivity3CamD2.this);
					matching.setKeyPointsFromImageA(kp1);
					matching.setKeyPointsFromImageB(kp2);
					// When matching ends, FinishListener receives the matches as TYPE_MATCHING.
					matching.setFinishedListener(finishListener);
					matching.matchKeyPoints();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void doAfter() {
			}
		};
	}

	/**
	 * Reads Patch_net packets until one has isFinished set. A packet missing its bitmap or ROI
	 * stores nothing but can still end the loop. Patches and ROIs are stored in GlobalStorage
	 * under the packet's id.
	 */
	private void recPatches() {
		Patch_net p;
		boolean finished;
		try {
			finished = false;
			int i = 0;
			pds.changeMessage(new StringBuilder(lastMessage).append("\nReceiving patch data.").toString());
			Log.d("MultiConn", "DEMO_3CAM_2, 10");
			while(!finished){
				p = MultiConn.receivePatch(ip);
				Log.d("MultiConn", "Patch data received: " + i);
				if (p.b != null && p.roi != null) {
					int id = p.id;
					Bitmap patchBitmap = p.b;
					Mat patchImage = new Mat();
					Utils.bitmapToMat(patchBitmap, patchImage);
					GlobalStorage.addToPatches(id, patchImage);
					int[] roi = p.roi;
					Log.d(TAG, Arrays.toString(roi));
					GlobalStorage.addToRois(id, roi);
					// The whole ROI map is pushed to PatchData again after each patch, so it
					// always matches GlobalStorage.
					PatchData.getInstance().setRois(GlobalStorage.getRois());
				}
				finished = p.isFinished;
				i++;
			}
			Log.d("MultiConn", "DEMO_3CAM_2, 8");
			// Three integers follow the last patch, read in this order: patch count, patch width,
			// patch height. They are all read with the same call.
			patchCount = MultiConn.receivePatchCount(ip);

			lw = MultiConn.receivePatchCount(ip);
			lh = MultiConn.receivePatchCount(ip);

			allPatchesReceived = true;

			pds.changeMessage(new StringBuilder(lastMessage).append("\nPatch data received.").toString());

		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Each match takes four floats, so for example 400 floats are reported as 100 matches.
	 */
	final void doPose() {
		lastMessage = "Done matching. " + matchings.length / 4 + " matching(s) found.\nPose Estimation starting.";
		LogToTextView(lastMessage);
		pds.changeMessage(lastMessage);
		doPoseEstimation(matchings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (printer != null)
			printer.close();
		printer = null;
	}

	/**
	 * Writes the message to the log file and to logcat, stamped with the current time.
	 */
	public void LogToTextView(String logMessage) {
		LogToTextView(logMessage, System.currentTimeMillis());
	}
	
	private void LogToTextView(String logMessage, long etime) {
		// The log file is opened lazily on the first call, as test_<timestamp>.txt in dstPath, and
		// is closed in onDestroy.
		if (printer == null) {
			SimpleDateFormat strDate = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
			File file = new File(new StringBuilder(dstPath).append("test_").append(strDate.format(new Date())).append(".txt").toString());
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			printer = new PrintStream(outStream);
		}
		printer.append(new StringBuilder(logMessage).append("\n").toString());
		// Flushing after every line keeps the log complete even when a failure dialog ends the
		// process through System.exit.
		printer.flush();
		Log.d("DemoActivity3CamD2", logMessage);
	}

	/**
	 * Runs on a new thread. It sends the matches, then image B's keypoint coordinates, then cam2
	 * to the server, and only then starts the local PoseEstimation, which reports to
	 * FinishListener.
	 */
	private void doPoseEstimation(final float[] matching) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				MultiConn.sendMatchings(matchings, ip);
				// Keeps only x and y of each keypoint. Three keypoints, for example, become
				// x0,y0,x1,y1,x2,y2.
				float []keypoints = new float[kp2.length/KeyPoints.VECTOR_LENGTH * 2];
				for (int i = 0; i < keypoints.length / 2; i++) {
					keypoints[i*2] = kp2[i*KeyPoints.VECTOR_LENGTH + AsiftKeyPoint.OFFSET_X];
					keypoints[i*2 + 1] = kp2[i*KeyPoints.VECTOR_LENGTH + AsiftKeyPoint.OFFSET_Y];
				}
				MultiConn.sendKeyPoints(keypoints, ip);
				MultiConn.sendCameraMTX(MatToArray.getFloatArrayFromMat1channel(cam2),ip);
				PoseEstimation pe = new PoseEstimation(DemoActivity3CamD2.this,matchings,MatToArray.getArrayFromMat1channel(cam1),MatToArray.getArrayFromMat1channel(cam2));
				pe.setFinishedListener(finishListener);
				pe.start();
			}
		});
		t.start();
	}

	/**
	 * Rectifies the right image using the matches. The result comes back as TYPE_RECTIFICATION.
	 */
	final void doRectification(final float[] matching) {
		Rectification rectification = new Rectification(DemoActivity3CamD2.this, rightImage, matching, dstPath);
		rectification.setFinishedListener(finishListener);
		rectification.start();
	}

	/**
	 * Rectifies one stored patch with the shared H1. The result comes back as
	 * TYPE_PATCHRECTIFICATION.
	 */
	final void doPatchRectification(int patchId, Mat H1) {
		PatchRectification patchRectification = new PatchRectification(
				DemoActivity3CamD2.this, 
				patchId, 
				GlobalStorage.getPatches().get(patchId),
				H1,
				dstPath);
		patchRectification.setFinishedListener(finishListener);
		patchRectification.start();
	}

	/**
	 * Searches for one rectified patch in the rectified right image. It needs both to be in
	 * GlobalStorage already, and the result comes back as TYPE_PATCHFINDER.
	 */
	final void doPatchFinder(int patchId) {
		Log.d("DemoActivity3CamD2", "doPatchFinder started");
		PatchFinder patchFinder = new PatchFinder(
				DemoActivity3CamD2.this, 
				patchId, 
				GlobalStorage.getRectifiedPatches().get(patchId), 
				GlobalStorage.getRectifiedB());
		patchFinder.setFinishedListener(finishListener);
		patchFinder.start();
	}

	/**
	 * Reconstructs one patch from its patch-finder homography, both camera matrices and the pose
	 * P2. The result comes back as TYPE_RECONSTRUCTION.
	 */
	final void doReconstruction(int patchId, Mat H, Mat P2) {
		Reconstruction reconstruction = new Reconstruction(
				DemoActivity3CamD2.this, 
				patchId, 
				GlobalStorage.getPatches().get(patchId),
				H,
				cam1,
				cam2,
				P2);
		reconstruction.setFinishedListener(finishListener);
		reconstruction.start();
	}
	/**
	 * Builds a Patch model from the patch's ROI outline, plane normal and distance, P1, the right
	 * image's size and H. It applies the failed flag PatchData holds for the patch, then registers
	 * the model in PatchData under the patch id.
	 */
	private void savePatchToMTO(int patchId, Mat P2, double distance, Mat normal, Mat P1, ModelToObj mto, double[][] H) {
		long time = System.currentTimeMillis();
		
		//TODO: mto should be removed later, useless now!!
		ArrayList<PointF> a = GlobalStorage.getRois().get(patchId);
		ArrayList<Point2D> b = new ArrayList<Point2D>();
		for (PointF pointF : a) {
			b.add(new Point2D(pointF.x, pointF.y));
		}
		Patch p = new Patch(distance,
							new Vector3D(
									normal.get(0, 0)[0],
									normal.get(1, 0)[0],
									normal.get(2, 0)[0]),	//normal vector
									rightImagePath, 
									b, 
									MatToArray.getArrayFromMat1channel(P1), 
									rightImage.width(), 
									rightImage.height(), 
									H,
									false);
		//uncertainty adat betoltes
		p.setFailed(PatchData.getInstance().getFailed().get(patchId));
		p.build();
		PatchData.getInstance().addModel(patchId, p);
		// Integer division gives whole seconds, so 2500 ms is logged as 2s.
		Log.d(TAG, new StringBuilder("Patch saved: ").append((System.currentTimeMillis() - time) / 1000).append("s").toString());
	}

	/**
	 * A single listener serves every stage, so its P2 and HPF fields are shared by all patches.
	 */
	ReconstructionPipeline.IFinishedListener finishListener = new FinishListener(this);

	//===========================================================
	//					DEBUG
	//===========================================================
	private String dstPath;

	/**
	 * Logs the OpenCV types of the first stored images, then writes the debug images into dstPath.
	 */
	final void saveDebugInfo() {
		Log.d(TAG, new StringBuilder("getPatches type: ").append(CvType.typeToString(GlobalStorage.getPatches().get(0).type())).toString());
		Log.d(TAG, new StringBuilder("getRectifiedPatches type: ").append(CvType.typeToString(GlobalStorage.getRectifiedPatches().get(0).type())).toString());
		Log.d(TAG, new StringBuilder("getRectifiedB type: ").append(CvType.typeToString(GlobalStorage.getRectifiedB().type())).toString());
		Log.d(TAG, new StringBuilder("rightImage type: ").append(CvType.typeToString(rightImage.type())).toString());

		savePatches();
		saveMatchesImage();
		saveRectificationImage();
		savePatchHomogRoiThing();
	}

	private void savePatches() {
		Mat p;
		for (int i = 0; i < GlobalStorage.getPatches().size(); i++) {
			p = GlobalStorage.getPatches().get(i);
			File file = new File(new StringBuilder(dstPath).append("patch").append(i).append(".jpg").toString());
			Highgui.imwrite(file.getAbsolutePath(), p);
		}
	}

	/**
	 * Combines all patches into one lh by lw image and places the grayscale right image beside it.
	 * It then draws each ROI outline on the left and, on the right, the same outline mapped
	 * through that patch's homography.
	 */
	private void savePatchHomogRoiThing() {
		Mat leftim;
		Mat rightim;
		int j;

		//patches
		leftim = new Mat(lh, lw, GlobalStorage.getPatches().get(0).type());
		for (j = 0; j < patchCount; j++) {
			Mat mask = new Mat(lh, lw, CvType.CV_8UC1);
			// The mask is 255 where a pixel exceeds 1, so the zero background of one patch does
			// not overwrite pixels copied from an earlier patch.
			Imgproc.threshold(GlobalStorage.getPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getPatches().get(j).copyTo(leftim, mask);
		}

		rightim = new Mat(rightImage.size(), CvType.CV_8UC1);
		Imgproc.cvtColor(rightImage, rightim, Imgproc.COLOR_BGR2GRAY);

		SparseArray<ArrayList<PointF>> roistemp = PatchData.getInstance().getRois();
		int height;
		// The canvas takes the taller of the two images so both fit.
		if (rightim.height() > leftim.height())
			height = rightim.height();
		else
			height = leftim.height();
		Mat resultImage = new Mat(height, (int) leftim.size().width + (int) rightim.size().width, leftim.type());
		Mat left2 = new Mat(resultImage, new Rect(0, 0, (int) leftim.size().width, height));
		leftim.copyTo(left2);
		Mat right2 = new Mat(resultImage, new Rect((int) leftim.size().width, 0, (int) rightim.size().width, height));
		rightim.copyTo(right2);

		ArrayList<PointF> a;
		ArrayList<Point> b;
		for (int i = 0; i < roistemp.size(); i++) {
			int key =roistemp.keyAt(i);
			a = roistemp.get(key);
			b = new ArrayList<Point>();
			Mat H;

			H = GlobalStorage.getHs().get(key);

			for (j = 0; j < a.size(); j++) {
				Point p = new Point(a.get(j).x, a.get(j).y);
				Mat pim = new Mat(1, 3, CvType.CV_64F);
				pim.put(0, 0, p.x);
				pim.put(0, 1, p.y);
				pim.put(0, 2, 1.0);

				Mat ppim = new Mat(1, 3, CvType.CV_64F);
				// Multiplies the row vector [x, y, 1] by H, then divides by the third component.
				// For a result [u, v, w], the point is (u/w, v/w).
				Core.gemm(pim, H, 1, new Mat(), 0, ppim);
				Point pp = new Point(ppim.get(0, 0)[0] / ppim.get(0, 2)[0], ppim.get(0, 1)[0] / ppim.get(0, 2)[0]);

				// Shifts the point right by the left image's width, because the right image sits
				// after it on the canvas.
				pp.x += leftim.width();
				b.add(pp);
			}
			Scalar s = new Scalar(255.0, 255.0, 255.0);
			// Connects consecutive points; the two lines after the loop close each polygon from
			// the last point back to the first.
			for (j = 0; j < b.size() - 1; j++) {
				Imgproc.line(resultImage, new Point(a.get(j).x, a.get(j).y), new Point(a.get(j + 1).x, a
						.get(j + 1).y), s, 2);
				Imgproc.line(resultImage, new Point(b.get(j).x, b.get(j).y), new Point(b.get(j + 1).x, b
						.get(j + 1).y), s, 2);
			}
			Imgproc.line(resultImage, new Point(a.get(a.size() - 1).x, a.get(a.size() - 1).y),
					new Point(a.get(0).x, a.get(0).y), s, 2);
			Imgproc.line(resultImage, new Point(b.get(b.size() - 1).x, b.get(b.size() - 1).y),
					new Point(b.get(0).x, b.get(0).y), s, 2);

		}

		final File file = new File(new StringBuilder(dstPath).append("resultPatchFinderImage.jpg").toString());
		Highgui.imwrite(file.getAbsolutePath(), resultImage);

	}

	/**
	 * Writes matchings_a.png, with image-A match points circled on the combined patches, and
	 * matchings_b.png, with image-B points circled on a copy of the right image.
	 */
	private void saveMatchesImage() {
		Mat leftim, temp;
		int i;

		leftim = new Mat(lh, lw, GlobalStorage.getPatches().get(0).type());
		for (int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(leftim.size(), CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getPatches().get(j).copyTo(leftim, mask);
		}

		final File fileA = new File(new StringBuilder(dstPath).append("matchings_a.png").toString());
		temp = new Mat(leftim.size(), leftim.type());
		leftim.copyTo(temp);

		for (i = 0; i < matchings.length; i += 4) {
			Imgproc.circle(temp, new Point(matchings[i + 0], matchings[i + 1]), 2, new Scalar(255, 255, 0), 1);
		}

		Highgui.imwrite(fileA.getAbsolutePath(), temp);
		temp.release();

		final File fileB = new File(new StringBuilder(dstPath).append("matchings_b.png").toString());
		temp = new Mat(rightImage.size(), rightImage.type());
		rightImage.copyTo(temp);

		// Swaps the red and blue channels of the bitmap-derived copy, since imwrite treats channel
		// order as BGR.
		Imgproc.cvtColor(temp, temp, Imgproc.COLOR_BGR2RGB);

		for (i = 0; i < matchings.length; i += 4) {
			Imgproc.circle(temp, new Point(matchings[i + 2], matchings[i + 3]), 3, new Scalar(255, 255, 0), 1);
		}

		Highgui.imwrite(fileB.getAbsolutePath(), temp);
		temp.release();
	}

	/**
	 * Puts the combined rectified patches and the rectified right image side by side in grayscale.
	 * It draws 25 evenly spaced horizontal lines so matching rows can be compared by eye.
	 */
	private void saveRectificationImage() {
		Mat leftim, rightim;

		leftim = new Mat(lh, lw, GlobalStorage.getRectifiedPatches().get(0).type());
		for (int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(leftim.size(), CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getRectifiedPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getRectifiedPatches().get(j).copyTo(leftim, mask);
		}

		rightim = GlobalStorage.getRectifiedB().clone();

		Imgproc.cvtColor(rightim, rightim, Imgproc.COLOR_BGR2GRAY);
		Imgproc.cvtColor(leftim, leftim, Imgproc.COLOR_BGR2GRAY);

		int height;
		if (rightim.height() > leftim.height())
			height = rightim.height();
		else
			height = leftim.height();

		final File fileA = new File(new StringBuilder(dstPath).append("rectB.png").toString());
		// The rectified right image is also saved on its own as rectB.png.
		Highgui.imwrite(fileA.getAbsolutePath(), rightim);

		Mat resultImage = new Mat(height, (int) leftim.size().width + (int) rightim.size().width, CvType.CV_8UC4);

		Mat left2 = new Mat(resultImage, new Rect(0, 0, (int) leftim.size().width, height));
		leftim.copyTo(left2);

		Mat right2 = new Mat(resultImage, new Rect((int) leftim.size().width, 0, (int) rightim.size().width, height));
		rightim.copyTo(right2);

		for (int i = 0; i < 25; i++) {
			// The spacing uses integer division: a height of 1000 gives lines every 40 pixels,
			// from 0 to 960.
			Imgproc.line(resultImage, new Point(0, (height / 25) * i), new Point(resultImage.size().width, (height / 25) * i), new Scalar(255, 255, 255), 1);
		}

		final File file = new File(new StringBuilder(dstPath).append("rectificationResult.jpg").toString());
		Highgui.imwrite(file.getAbsolutePath(), resultImage);
	}

}
