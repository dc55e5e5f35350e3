/*
 * Runs the receiving side of a two-device 3D reconstruction on image B, whose path arrives in the
 * launching intent, while image A's camera matrix, keypoints and patches come over the network
 * through Conn_new. Stages are chained by callbacks: each do* method starts a module with
 * finishListener, and the listener's switch on the result type starts the next stage (matching,
 * pose estimation, rectification, then per patch: patch rectification, patch finder,
 * reconstruction). Results pass between stages through the activity fields, the listener's own
 * fields, GlobalStorage and PatchData. Per-patch uncertainty threads wait on allPatchesReceived,
 * and the one that PatchData reports as last saves debug images, sends the result and opens
 * PatchViewActivity. Progress goes to the dialog, to the remote side via sendStatus, to logcat and
 * to a log file in the result directory.
 */
package hu.gardaria.inf.main.demo.cam2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Window;
import android.widget.ImageView;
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
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.Matching;
import hu.gardaria.inf.modules.PatchFinder;
import hu.gardaria.inf.modules.PatchRectification;
import hu.gardaria.inf.modules.PoseEstimation;
import hu.gardaria.inf.modules.Reconstruction;
import hu.gardaria.inf.modules.Rectification;
import hu.gardaria.inf.nativelib.UncertaintyJNI;
import hu.gardaria.inf.openglviewer.Primitives.Point2D;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.model.convert.ModelToObj;
import hu.gardaria.inf.openglviewer.util.PatchData;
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

public class DemoActivityD2 extends Activity {
	
	private static final String TAG = "DemoActivityD2";
	
	ImageView iv;
	
	private String rightImagePath;
	/**
	 * kp1 holds image A's keypoints from the network and kp2 image B's; dividing a length by
	 * KeyPoints.VECTOR_LENGTH gives the keypoint count.
	 */
	float[] kp1, kp2;
	String ip;
	String lastMessage;
	ProgressDialogShower pds;
	private Mat rightImage;
	private String dstPath;
	String name;
	/**
	 * lh and lw are the height and width of image A's canvas, read from the network after the last
	 * patch; the debug images use them as their left-hand size.
	 */
	int lh;
	int lw;
	/**
	 * Flat list of four floats per match, x and y in image A then x and y in image B, as
	 * saveMatchesImage reads them; 40 floats means 10 matches, hence length / 4.
	 */
	float[] matchings;
	/**
	 * One value per patch, indexed by patch id; created by the first uncertainty thread once
	 * patchCount is known.
	 */
	float[] uncertainty = null;
	/**
	 * cam1 is received from the remote device and cam2 read from a local file; both feed pose
	 * estimation, reconstruction and the native uncertainty call.
	 */
	private Mat cam1;
	private Mat cam2;
	private int patchCount;
	
	/**
	 * volatile because the patch-receiving thread writes it while the uncertainty threads poll it.
	 */
	volatile boolean allPatchesReceived = false;
	boolean is_no_cam = false;
	
	public static final String DONE = "Done, sending Result.";
	
	public static final String IS_NO_CAM = "intent_extra_is_no_cam";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Both static stores are emptied before this run adds entries keyed by patch id.
		GlobalStorage.clearAll();
		PatchData.clear();
		
		setContentView(R.layout.demo_dev1);
		
		iv = (ImageView) findViewById(R.id.imageView1);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			rightImagePath = extras.getString("intent_extra_right_image_path");
			is_no_cam = extras.getBoolean(IS_NO_CAM);
		}
		
		iv.setImageURI(Uri.fromFile(new File(rightImagePath)));
		// The file name without extension names the result folder: for a/b/img01.jpg, name is
		// img01 and dstPath is the result directory plus img01 and a separator.
		name = rightImagePath.substring(rightImagePath.lastIndexOf(File.separator)+1, rightImagePath.lastIndexOf("."));
		dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar + name + File.separatorChar;
		
		// The folder must exist before the first LogToTextView call, which creates its log file
		// inside dstPath.
		new File(dstPath).mkdirs();
		run();
	}
	
	/**
	 * Constructing a Mat probes whether the OpenCV native library is already loaded; if so the
	 * pipeline starts at once, otherwise the UnsatisfiedLinkError triggers asynchronous loading,
	 * which continues in mLoaderCallback.
	 */
	public void run(){
		try{
			new Mat();
			mLoaderCallbackInside();
		}catch (UnsatisfiedLinkError ule){
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
		}
	}
	
	/**
	 * On SUCCESS the pipeline starts; any other status is left to the base class handling.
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
	 * Needs OpenCV loaded; converts image B to the rightImage Mat used by rectification, PatchData
	 * sizes and the debug images, then puts the network work in the dialog's doInBackgroundAsync.
	 */
	private void mLoaderCallbackInside(){
		Bitmap tmpBitmap2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
		
		rightImage = new Mat();
		Utils.bitmapToMat(tmpBitmap2, rightImage);

		//NetWork variables
		ip = SettingsReader.getDEMOIP(this);
		lastMessage = "Building up connection.";
		LogToTextView(lastMessage);
		
		pds = new ProgressDialogShower(this, false, false, lastMessage) {
			@Override
			protected void doInBackgroundAsync() {
				try {
					//Receiving keypoints from source
					Log.d("Conn_new", "DEMO_2, 4");
					Log.d("Conn_new", "DEMO_2, 5");
					// The receive calls in this class follow one fixed order: camera matrix,
					// keypoints, patches until a finished flag, then three integers.
					cam1 = NotSoDummy.getCameraMatrix(Conn_new.receiveCameraMTX());
					// By default cam2 comes from the default camera file; with is_no_cam it is
					// cambmtx.txt in the image's own folder, e.g. a/b/cambmtx.txt for
					// a/b/img01.jpg.
					if (!is_no_cam) 
						cam2 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile());
					else{
						cam2 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile(rightImagePath.substring(0, rightImagePath.lastIndexOf("/")+1) + "cambmtx.txt"));
					}

					
					lastMessage = "Receiving keypoints and descriptors.";
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);
					Log.d("Conn_new", "DEMO_2, 6");
					Log.d("Conn_new", "DEMO_2, 7");
					kp1 = Conn_new.receiveKeyPoints();
					
					lastMessage = "Keypoint loading imageA finished... Found: " + (kp1.length / KeyPoints.VECTOR_LENGTH);
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);
				
					//Loading keypoints for image B
					lastMessage = "Loading keypoints and descriptors for imageB.";
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);
					
					// Image B's keypoints may already be held in GlobalStorage; otherwise they are
					// read from the file beside the image, img01_kp_desc.dat for img01.jpg.
					kp2 = GlobalStorage.getKp();
					if(kp2 == null){
						kp2 = KeyPoints.readKeyPoints(rightImagePath.replaceAll(".jpg", "_kp_desc.dat"));
					}
					lastMessage = "Keypoint loading imageB finished... Found: "+ (kp2.length / KeyPoints.VECTOR_LENGTH) +
							"\nKeypoint matching started. This could take some time...";
					LogToTextView(lastMessage);
					// Cleared after use so a later run does not pick up these keypoints.
					GlobalStorage.setKp(null);
					
					pds.changeMessage(lastMessage);
					
					//Matching keypoints for both image
					Matching matching = new Matching(DemoActivityD2.this);
					matching.setKeyPointsFromImageA(kp1);
					matching.setKeyPointsFromImageB(kp2);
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
	 * Reports the match count locally and to the remote side, then starts pose estimation on the
	 * same matches.
	 */
	private void doPose(){
		try {
			lastMessage = "Done matching. " + matchings.length/4 + " matching(s) found.\nPose Estimation starting.";
			LogToTextView(lastMessage);
			pds.changeMessage(lastMessage);
			Conn_new.sendStatus(lastMessage, ip);
			
			doPoseEstimation(matchings);
		} catch (InterruptedException ire) {
			ire.printStackTrace();
		}
	}
	
	/**
	 * The single callback for every stage; obj's layout depends on type, and the fields below
	 * carry results from one callback to later ones.
	 */
	ReconstructionPipeline.IFinishedListener finishListener = new ReconstructionPipeline.IFinishedListener() {
		
		// Pose matrix from pose estimation; the reconstruction case reads rotation from its left
		// 3x3 block and translation from column 3.
		Mat P2;
		// Created when rectification finishes and saved by the last uncertainty thread.
		ModelToObj mto;
		Mat rect2;
		// Patch-finder homography per patch id, read again by the uncertainty threads.
		SparseArray<Mat> HPF = new SparseArray<Mat>();
		
		@Override
		public void onFinishedListener(int type, Object[] obj) {
			switch(type){
				case ReconstructionPipeline.TYPE_MATCHING: // matching finished
					matchings = (float[])obj[0];
					lastMessage = "Done matching. " + matchings.length / 4 + " matching(s) found.";
					pds.changeMessage(lastMessage);
					LogToTextView(lastMessage);
					
					LogToTextView(">\tPose Estimation started...");
					
					doPose();
					break;
					
				case ReconstructionPipeline.TYPE_POSEESTIMATION: // pose estimation finished
					try {
					// A null result means pose estimation failed: the user and remote side are
					// told, the dialog's OK finishes the activity, and no further stage is
					// started.
					if(obj == null){
						Toast.makeText(DemoActivityD2.this, "Pose Estimation failed", Toast.LENGTH_LONG).show();
						
						Conn_new.sendStatus("Pose Estimation failed.\nPlease restart the application.", ip);
						
						AlertDialog.Builder ab = new AlertDialog.Builder(DemoActivityD2.this);
						ab.setTitle("Pose Estimation failed.");
						ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						ab.create().show();
					}else{
						//Process after poseestimation have finished
						P2 = (Mat)obj[0];
						lastMessage = "Pose Estimation done.\nUncalibrated rectification starting.";
						LogToTextView(lastMessage);
						LogToTextView("Pose: " + P2.dump());
						pds.changeMessage(lastMessage);
						Conn_new.sendStatus(lastMessage, ip);
						doRectification(matchings);
					}					
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
					
				case ReconstructionPipeline.TYPE_RECTIFICATION: // image rectification finished
					try {
					// Rectified image B is stored for PatchFinder, which reads it from
					// GlobalStorage.
					rect2 = (Mat)obj[0];
					mto = new ModelToObj();
					GlobalStorage.setRectifiedB(rect2);
					lastMessage = "Uncalibrated rectification done.\nUncalibrated patch rectifications and patchfinders starting.\nThis could take some time...";
					LogToTextView(lastMessage);
					pds.changeMessage(lastMessage);
					Conn_new.sendStatus(lastMessage, ip);
					
					// Only image B's path and size are known here, so the left path is set to
					// null.
					PatchData.getInstance().setRightH(rightImage.height());
					PatchData.getInstance().setRightW(rightImage.width());
					PatchData.getInstance().setLeftPath(null);
					PatchData.getInstance().setRightPath(rightImagePath);
					
					//Get all patches
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Log.d("Conn_new", "DEMO_2, 9");
								pds.changeMessage(lastMessage + "\nReceiving patch data.");
								boolean finished = false;
								Log.d("Conn_new", "DEMO_2, 9.5");
								
								Log.d("Conn_new", "DEMO_2, 10");
								while(!finished){
									Patch_net p = Conn_new.receivePatch();
									
									if(p.b != null && p.roi !=null){
										Bitmap bmp = p.b;
										int patchId = p.id;
										Mat patch = new Mat();
										Utils.bitmapToMat(bmp, patch);
										GlobalStorage.addToPatches(patchId, patch);
												
										int[] roi = p.roi;
										Log.d(TAG, Arrays.toString(roi));
										GlobalStorage.addToRois(patchId, roi);
										
										PatchData.getInstance().setRois(GlobalStorage.getRois());
										
										doPatchRectification(patchId, GlobalStorage.getH1());
									}
									// A packet without bitmap or roi is skipped, but its finished
									// flag still ends the loop.
									finished = p.isFinished;
								}
								
								Log.d("Conn_new", "DEMO_2, 8");
								// After the patches come three integers in order: the patch count,
								// then the left width, then the left height.
								patchCount = Conn_new.receivePatchCount();
								
								lw = Conn_new.receivePatchCount();
								lh = Conn_new.receivePatchCount();
								
								pds.changeMessage(lastMessage + "\nPatch data received.");
								
								// Set once the sizes are read, which saveDebugInfo needs, and this
								// message is posted before the last one can dismiss the dialog; it
								// releases the uncertainty threads waiting in case 6.
								allPatchesReceived = true;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
					
				case ReconstructionPipeline.TYPE_PATCHRECTIFICATION: { // patch rectification finished
					// obj holds the patch id and its rectified patch; the patch finder for that id
					// starts next.
					int patchId = (Integer)obj[0];
					Mat rectifiedPatch = (Mat)obj[1];
					
					GlobalStorage.addToRectifiedPatches(patchId, rectifiedPatch);
					doPatchFinder(patchId);
					break;
				}
					
				case ReconstructionPipeline.TYPE_PATCHFINDER: // patch finder finished
					try {
					// obj holds the patch id, the homography found and a text form of it.
					int patchIdPF = (Integer)obj[0];
					HPF.put(patchIdPF, (Mat)obj[1]);
					String homres = (String)obj[2];
					// Appends rather than replaces, so the message grows with each finished patch.
					lastMessage += "\nSome patchfinders have finished. Starting 3D reconstruction.";
					LogToTextView(lastMessage);
					LogToTextView("homography: " + homres);
					
					pds.changeMessage(lastMessage);
					Conn_new.sendStatus(lastMessage, ip);
					
					// The homography is also stored in GlobalStorage, where savePatchHomogRoiThing
					// reads it, and in PatchData as a plain array.
					GlobalStorage.addToHs(patchIdPF, HPF.get(patchIdPF));
					
					PatchData.getInstance().setPatch_H_I(patchIdPF, MatToArray.getArrayFromMat1channel(HPF.get(patchIdPF)));
					
					// P2 is set here, because patches only reach this stage after rectification,
					// which starts only in the success branch of pose estimation.
					doReconstruction(patchIdPF, HPF.get(patchIdPF), P2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
					
				case ReconstructionPipeline.TYPE_RECONSTRUCTION: // 3D reconstruction finished
					try {
					// obj holds the patch id, the plane normal as a 3x1 Mat, the distance, a Mat
					// and P1.
					final int patchId = (Integer)obj[0];
					final Mat normal = (Mat)obj[1];
					final double distance = (Double)obj[2];
					final Mat mat = (Mat)obj[3];
					final Mat P1 = (Mat)obj[4];
					
					lastMessage += "\nSome 3D reconstructions have finished.";
					LogToTextView(lastMessage);
					LogToTextView(">\t\tNormal: [" + normal.get(0, 0)[0] + "; " + normal.get(1, 0)[0] + "; " + normal.get(2, 0)[0] + "]");
					LogToTextView(">\t\tDistance: " + distance);
					
					pds.changeMessage(lastMessage);
					Conn_new.sendStatus(lastMessage, ip);
					
					// The patch model is built and stored before the uncertainty step.
					savePatchToMTO(patchId, P2, distance, normal, P1, mto, PatchData.getInstance().getPatch_H_I(patchId));
					PatchData.getInstance().addDist(patchId, distance);
					PatchData.getInstance().addNorm(patchId, new Vector3D(normal.get(0, 0)[0], normal.get(1, 0)[0], normal.get(2, 0)[0]));
					
					// P2 is split into a row-major R and t: R[i*3+j] takes P2(i,j) for the 3x3
					// block, e.g. R[5] = P2(1,2), and t[i] takes P2(i,3).
					final float[] R = new float[9];
					final float[] t = new float[3];
					
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < 3; j++){
							R[i*3+j] = (float)P2.get(i, j)[0];
						}
						t[i] = (float)P2.get(i, 3)[0];
					}
					// One thread per reconstructed patch polls every 500 ms until all patches have
					// arrived, since patchCount, and with it the uncertainty array size, is read
					// only then.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							while (!allPatchesReceived){
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							// The threads released together take turns, so only the first one
							// creates the array.
							synchronized (DemoActivityD2.this) {
								if (uncertainty == null)
									uncertainty = new float[patchCount];
							}
							
							// The native call gets this patch's transposed homography, R, t and
							// both camera matrices as flat float arrays; each thread writes only
							// its own index.
							uncertainty[patchId] = UncertaintyJNI.getUncertainty(
															MatToArray.getFloatArrayFromMat1channel(
																	HPF.get(patchId).t()), R, t, 
															MatToArray.getFloatArrayFromMat1channel(cam1),
															MatToArray.getFloatArrayFromMat1channel(cam2));
							if (!Float.isInfinite(uncertainty[patchId]) && !Float.isNaN(uncertainty[patchId]))
								LogToTextView(">\tUncertainty: (" + patchId + ") =" + uncertainty[patchId]);
							else 
								LogToTextView(">\tUncertainty: (" + patchId + ") =" + uncertainty[patchId]);
							
							// Only the thread for which PatchData reports being last runs the
							// final step, so saving, sending and closing happen once.
							if (PatchData.getInstance().amITheLast(patchCount)){
								saveDebugInfo();
								String temp1 = " ", temp2 = " ";
								// Patches above UNCERTAINTY_LIMIT times the median are flagged 1
								// and each value is shown as a percentage of the median: with
								// median 2.0 and a factor of 3 the limit is 6, so 8 gives 1 and
								// 400.
								float median = Util.median(uncertainty);
								float unc_limit = ReconstructionPipeline.UNCERTAINTY_LIMIT * median;
								for (int j = 0; j < uncertainty.length; j++){
									temp1 += (uncertainty[j] > unc_limit)?"1 ":"0 ";
									temp2 += (int)((uncertainty[j] / median)*100) + " ";
								}
								LogToTextView("Patches uncertainty: [" + temp1 + "]  %: [" + temp2 + "]");
								PatchData.getInstance().setP1(MatToArray.getArrayFromMat1channel(P1));
								PatchData.getInstance().setCam_P2(MatToArray.getArrayFromMat1channel(P2));
								
								lastMessage = "All 3D reconstructions have finished.";
								LogToTextView(lastMessage);
								pds.changeMessage(lastMessage + "\nSending result.");
								try {
									Conn_new.sendStatus(lastMessage, ip);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								// Writes the collected model to the result folder.
								mto.save(dstPath, null, rightImagePath, name);

								// This local ip shadows the field and rereads the setting.
								String ip = SettingsReader.getDEMOIP(DemoActivityD2.this);
								Log.d("Conn_new", "DEMO_2, 11");
								
								Log.d("Conn_new", "DEMO_2, 12");
								try {
									// The result is sent before both connection threads are
									// closed.
									Conn_new.sendResult(ip, patchCount);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Conn_new.disconnectClientThread();
								Conn_new.disconnectServerThread();
								
								// Starting the viewer, dismissing the dialog and finishing run on
								// the UI thread.
								DemoActivityD2.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Intent newIntent = new Intent(getApplicationContext(), PatchViewActivity.class);
										startActivity(newIntent);
										
										pds.dismiss();
										finish();
									}
								});
								
							}
						}
					}).start();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the log file opened lazily by LogToTextView.
		if (printer != null)
			printer.close();
		printer = null;
	}
	
	/**
	 * Log file stream, created on the first log line of the run.
	 */
	PrintStream printer;
	
	public void LogToTextView(String s){
		LogToTextView(s, System.currentTimeMillis());
	}
	/**
	 * On the first call creates test_ plus a timestamp .txt in dstPath; each line is flushed right
	 * away so the file stays complete if the process ends, and is also sent to logcat.
	 */
	private void LogToTextView(String s, long etime){
		if(printer == null){
			SimpleDateFormat strDate = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
			File file = new File(dstPath + "test_" + strDate.format(new Date()) + ".txt"); 
	        FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        printer = new PrintStream(outStream) ;
		}
		
		printer.append(s + "\n");
		printer.flush();
			
		Log.d(TAG, s);
	}
	
	/**
	 * Each do* method builds one module, registers finishListener and starts it; its result comes
	 * back in the matching case of the listener.
	 */
	private void doPoseEstimation(float[] matching){
		PoseEstimation poseEstimation = new PoseEstimation(this, matching, MatToArray.getArrayFromMat1channel(cam1), MatToArray.getArrayFromMat1channel(cam2));
		poseEstimation.setFinishedListener(finishListener);
		poseEstimation.start();
	}
	
	private void doRectification(float[] matching){
		Rectification rectification = new Rectification(this, rightImage, matching, dstPath);
		rectification.setFinishedListener(finishListener);
		rectification.start();
	}
	
	private void doPatchRectification(int patchId, Mat samplingH){
		// Uses the raw patch just stored under this id.
		PatchRectification patchRectification = new PatchRectification(this, patchId, GlobalStorage.getPatches().get(patchId), samplingH, dstPath);
		patchRectification.setFinishedListener(finishListener);
		patchRectification.start();
	}
	
	private void doPatchFinder(int patchId){
		Log.d(TAG, "doPatchFinder started");
		PatchFinder patchFinder = new PatchFinder(this, patchId, GlobalStorage.getRectifiedPatches().get(patchId), GlobalStorage.getRectifiedB());
		patchFinder.setFinishedListener(finishListener);
		patchFinder.start();
	}
	
	private void doReconstruction(int patchId, Mat H, Mat P2){
		// Reconstruction uses the unrectified patch, the patch-finder homography, both camera
		// matrices and the pose.
		Reconstruction reconstruction = new Reconstruction(this, patchId, GlobalStorage.getPatches().get(patchId), H, cam1, cam2, P2);
		reconstruction.setFinishedListener(finishListener);
		reconstruction.start();
	}
	
	/**
	 * Converts the patch's roi points to Point2D, builds a Patch model from distance, normal, P1,
	 * image B's size and H, copies the failed flag from PatchData and stores the built model by
	 * id.
	 */
	private void savePatchToMTO(int patchId, final Mat P2, final double dist, Mat normal, Mat P1, ModelToObj mto, double[][] H){		
		final long time = System.currentTimeMillis();
		ArrayList<Point2D> roi = new ArrayList<Point2D>();
		ArrayList<PointF> pts =  GlobalStorage.getRois().get(patchId);
		for (PointF pointF : pts) {
			roi.add(new Point2D(pointF.x, pointF.y));
		}
		
		Patch p = new Patch(dist, new Vector3D(normal.get(0, 0)[0], normal.get(1, 0)[0], normal.get(2, 0)[0]), 
				rightImagePath, roi, MatToArray.getArrayFromMat1channel(P1), rightImage.width(), rightImage.height(), H, false);
		p.setFailed(PatchData.getInstance().getFailed().get(patchId));
		p.build();
		PatchData.getInstance().addModel(patchId, p);

		// Integer division, so anything under a second logs 0s.
		Log.d(TAG, "Patch saved: " + (System.currentTimeMillis() - time)/1000 + "s");
	}
	
	/**
	 * Runs once, in the last uncertainty thread, after lh, lw and patchCount are set; logs the Mat
	 * types and writes the debug images into dstPath.
	 */
	private void saveDebugInfo(){
		Log.d(TAG, "getPatches type: " + CvType.typeToString(GlobalStorage.getPatches().get(0).type()));
		Log.d(TAG, "getRectifiedPatches type: " + CvType.typeToString(GlobalStorage.getRectifiedPatches().get(0).type()));
		Log.d(TAG, "getRectifiedB type: " + CvType.typeToString(GlobalStorage.getRectifiedB().type()));
		Log.d(TAG, "rightImage type: " + CvType.typeToString(rightImage.type()));
		
		savePatches();
		saveMatchesImage();
		saveRectificationImage();
		savePatchHomogRoiThing();
	}
	
	private void savePatches(){
		// Writes patch0.jpg, patch1.jpg and so on, one per stored patch.
		for(int i = 0;i<GlobalStorage.getPatches().size();i++) {
			Mat p = GlobalStorage.getPatches().get(i);		
			File file = new File(dstPath + "patch" + i + ".jpg");
			Highgui.imwrite(file.getAbsolutePath(), p);
		}
	}
	
	/**
	 * Builds image A from its patches on an lw by lh canvas, places grey image B to its right, and
	 * for each roi draws the polygon and its image through that patch's homography.
	 */
	private void savePatchHomogRoiThing(){
		Mat leftim = new Mat(lh, lw, GlobalStorage.getPatches().get(0).type());

		int j;
		// Thresholding at 1 turns every pixel above 1 into 255 in the mask, so only each patch's
		// non-black pixels are pasted and other areas keep earlier patches.
		for(j = 0; j < patchCount; j++) {
			Mat mask = new Mat(lh, lw, CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getPatches().get(j).copyTo(leftim, mask);
		}
		Mat rightim = new Mat(rightImage.size(),CvType.CV_8UC1);
		// Image B is turned to one grey channel before being placed next to image A.
		Imgproc.cvtColor(rightImage, rightim, Imgproc.COLOR_BGR2GRAY);
		
		SparseArray<ArrayList<PointF>> roistemp = PatchData.getInstance().getRois();

		Mat resultImage = new Mat(rightim.height() > leftim.height()? rightim.height() : leftim.height(), (int)(leftim.size().width) + (int)( rightim.size().width), leftim.type());	
		
		// Each view is as large as its image, so the images go in whatever their heights.
		Mat left2 = new Mat(resultImage, new Rect(0, 0, (int)( leftim.size().width) ,  (int)(leftim.size().height)));
		leftim.copyTo(left2);
		Mat right2 = new Mat(resultImage, new Rect((int)leftim.size().width, 0, (int)( rightim.size().width) , (int)(rightim.size().height)));
		rightim.copyTo(right2);
		
		for(int i = 0; i < roistemp.size(); i++){
			int keyId = roistemp.keyAt(i);
			ArrayList<PointF> tempArr = roistemp.get(keyId);
			ArrayList<Point> homogTempArr = new ArrayList<Point>();
			Mat H = GlobalStorage.getHs().get(keyId);
			
			
			// Each roi point becomes the row vector [x y 1] multiplied by H, then divided by its
			// third value; with H the identity, (10, 20) stays (10, 20) and with lw 640 is drawn
			// at (650, 20).
			for (j = 0; j < tempArr.size(); j++) {
				Point p = new Point(tempArr.get(j).x, tempArr.get(j).y);
				Mat pMat = new Mat(1,3, CvType.CV_64F);
				pMat.put(0, 0, new double[]{p.x});
				pMat.put(0, 1, new double[]{p.y});
				pMat.put(0, 2, new double[]{1});
				Mat temperesult = new Mat(1, 3, CvType.CV_64F);
				Core.gemm(pMat, H, 1, new Mat(), 0, temperesult);
				
				Point temp = new Point(temperesult.get(0, 0)[0]/temperesult.get(0, 2)[0], temperesult.get(0, 1)[0]/temperesult.get(0, 2)[0]);
				temp.x += leftim.width();
				homogTempArr.add(temp);
			}
							
			Scalar s = new Scalar(255,255,255);
			// Draws the edges between consecutive points; the two lines after the loop close each
			// polygon from the last point back to the first.
			for(j = 0; j < homogTempArr.size()-1; j++){
				Imgproc.line(resultImage, new Point(tempArr.get(j).x, tempArr.get(j).y), new Point(tempArr.get(j+1).x, tempArr.get(j+1).y), s,2);
				Imgproc.line(resultImage, new Point(homogTempArr.get(j).x, homogTempArr.get(j).y), new Point(homogTempArr.get(j+1).x, homogTempArr.get(j+1).y), s,2);
			}
			Imgproc.line(resultImage, new Point(tempArr.get(tempArr.size() -1).x, tempArr.get(tempArr.size()-1).y), new Point(tempArr.get(0).x,tempArr.get(0).y), s,2);
			Imgproc.line(resultImage, new Point(homogTempArr.get(homogTempArr.size()-1).x, homogTempArr.get(homogTempArr.size()-1).y), new Point(homogTempArr.get(0).x,homogTempArr.get(0).y), s,2);
		}
		File file = new File(dstPath + "resultPatchFinderImage" + ".jpg");
		Highgui.imwrite(file.getAbsolutePath(), resultImage);
	}
	
	/**
	 * Draws each match as a circle: radius 2 at its image A coordinates on the patch composite,
	 * radius 3 at its image B coordinates on a BGR-to-RGB copy of image B.
	 */
	private void saveMatchesImage(){		
		Mat leftim = Mat.zeros(lh, lw, GlobalStorage.getPatches().get(0).type());

		for(int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(leftim.size(),CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getPatches().get(j).copyTo(leftim, mask);
		}
				
		File fileA = new File(dstPath + "matchings_a.png");

		Mat temp = new Mat(leftim.size(), leftim.type());
		leftim.copyTo(temp);
		for(int i = 0; i < matchings.length; i+=4) {
			Imgproc.circle(temp, new Point(matchings[i], matchings[i+1]), 2, new Scalar(255,255,0),1);
		}
		Highgui.imwrite(fileA.getAbsolutePath(), temp);
		temp.release();
		
		File fileB = new File(dstPath + "matchings_b.png");

		temp = new Mat(rightImage.size(), rightImage.type());
		rightImage.copyTo(temp);
		Imgproc.cvtColor(temp, temp, Imgproc.COLOR_BGR2RGB);
		for(int i = 0; i < matchings.length; i+=4) {
			Imgproc.circle(temp, new Point(matchings[i+2], matchings[i+3]), 3, new Scalar(255,255,0),1);
		}
		Highgui.imwrite(fileB.getAbsolutePath(), temp);
		temp.release();
	}
	
	private void saveRectificationImage(){
		// Composite of the rectified patches, built with the same mask pasting as image A's
		// composite.
		Mat rectified1 = new Mat(lh, lw, GlobalStorage.getRectifiedPatches().get(0).type());

		for(int j = 0; j < patchCount; j++) {
			Mat mask = new Mat(rectified1.size(),CvType.CV_8UC1);
			Imgproc.threshold(GlobalStorage.getRectifiedPatches().get(j), mask, 1, 255, Imgproc.THRESH_BINARY);
			GlobalStorage.getRectifiedPatches().get(j).copyTo(rectified1, mask);
		}

		Mat rightim = GlobalStorage.getRectifiedB().clone();
		Imgproc.cvtColor(rightim, rightim, Imgproc.COLOR_BGR2GRAY);
		Imgproc.cvtColor(rectified1, rectified1, Imgproc.COLOR_BGR2GRAY);

		// The rectified left patches and rectified image B, both grey, are placed side by side on
		// one grey canvas, each in a view of its own size, which then gets evenly spaced horizontal
		// lines across both halves.
		Mat resultImage = new Mat(rightim.height() > rectified1.height() ? rightim.height() : rectified1.height(), (int)(rectified1.size().width) + (int)( rightim.size().width), CvType.CV_8UC1);		
		Highgui.imwrite(new File(dstPath + "rectB.png").getAbsolutePath(), rightim);
		Mat left2 = new Mat(resultImage, new Rect(0, 0, (int)( rectified1.size().width) ,  (int)(rectified1.size().height)));
		rectified1.copyTo(left2);
		Mat right2 = new Mat(resultImage, new Rect((int)rectified1.size().width, 0, (int)( rightim.size().width) , (int)(rightim.size().height)));
		rightim.copyTo(right2);

		// The spacing is the height cast to int, divided by c in integer arithmetic: a height of
		// 480 gives 19, so lines fall at 0, 19, ..., 456.
		int c = 25;
		for(int i = 0; i < c; i++) {
			Imgproc.line(resultImage, new Point(0, (int) resultImage.size().height / c * i), new Point(resultImage.size().width, (int) resultImage.size().height / c * i), new Scalar(255,255,255), 1);
		}
		File file = new File(dstPath + "rectificationResult" + ".jpg");
		Highgui.imwrite(file.getAbsolutePath(), resultImage);
	}
}
