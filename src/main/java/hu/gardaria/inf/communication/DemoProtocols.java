/*
 * Runs the device-to-device handshakes of the demo modes once a primary image has been captured,
 * then hands off to the matching capture activity. SendIAmPrimaryDeviceMessage first opens the
 * progress dialog and, on the first device, connects to the configured peers. demoCodeCB later
 * receives the keypoints and dispatches on demo mode and on whether this device is the second one.
 * The online and three-camera paths send data on worker threads and start capture at once. The
 * vision-graph paths exchange sensor text and descriptor files in two rounds, coordinating worker
 * threads and the calling thread through volatile flags, a synchronized counter and one-second
 * polling loops.
 */
package hu.gardaria.inf.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralvilin.lk.locim2cam3.NativeProcessor;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD1;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD2;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD1;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD2;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.LocimUtils;
import hu.gardaria.inf.util.CameraMatrixReader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class DemoProtocols {

	private static final String TAG = "DemoProtocols";

	/**
	 * Must be an Activity: every path that starts capture casts it to Activity to finish it, and
	 * it is also handed to the progress dialog, the toast and the alert.
	 */
	Context context;
	/**
	 * The leading hyphen makes the pattern append straight onto GlobalUtil.LOCIM_DIR, and the
	 * milliseconds keep two runs within the same second in separate directories.
	 */
	SimpleDateFormat directoryDateFormat = new SimpleDateFormat("-yyyy-MM-dd-HH-mm-ss-SSS");
	String txtFilepath; // For multicam_demo_d2
	File dir;
	/**
	 * Base path without extension; the code appends ".jpg", ".txt" or "_0.5.jpg.desc", so "/a/img"
	 * becomes "/a/img.jpg" for the capture activity.
	 */
	String filepath;
	/**
	 * Single-element array shared by reference with the creator, so setting index 0 here is
	 * visible to it; each capture path sets it before starting the next activity.
	 */
	boolean[] keepConnection;

	/**
	 * Assigned only by the two prot-mode methods, so SendIAmPrimaryDeviceMessage must run before
	 * demoCodeCB fires, since every demo path updates or dismisses this dialog.
	 */
	ProgressDialogShower pds;

	public interface finishedListener {
		void onFinishedListener(KeyPoints kp);
	}

	/**
	 * Each mode and its no-camera variant go to the same handler; a device whose dev2 flag is
	 * false takes the D1 role and sends data, the other takes D2. Outside demo mode nothing runs
	 * and the dialog stays open.
	 */
	public finishedListener demoCodeCB = new finishedListener() {
		@Override
		public void onFinishedListener(KeyPoints kp) {
			if (SettingsReader.getIsDEMO()) {

				// online demo (d1, d2)
				if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO || SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM) {
					String server_ip = SettingsReader.getDEMOIP(context);
						
					if (!GlobalStorage.isDEMO_am_i_dev2())
						onlineDemoD1(server_ip, kp);
					else 
						onlineDemoD2();
					
				}
				// 3 camera demo (d1, d2)
				else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO || SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO_NO_CAM) {
					if (!GlobalStorage.isDEMO_am_i_dev2())
						demo3CamD1(kp);
					else
						demo3CamD2();
				}
				// multicam demo with vision graph (d1, d2)
				else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO || SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO_NO_CAM) {
					if (!GlobalStorage.isDEMO_am_i_dev2())
						multiCamDemoD1(kp);
					else
						multiCamDemoD2();
				}
			}
		}
	};

	public DemoProtocols(Context ctx, String txtFilepath, File dir, String filepath, boolean[] keepConnection) {
		this.context = ctx;
		this.txtFilepath = txtFilepath;
		this.dir = dir;
		this.filepath = filepath;
		this.keepConnection = keepConnection;
	}
	
	/**
	 * Every path reads filepath when the callback fires, and worker threads read it later still,
	 * so a change here must come before demoCodeCB is invoked.
	 */
	public void setFilePath(String filepath) {
		this.filepath = filepath;
	}

	/**
	 * Online modes go to onlineDemoProtMode; the three-camera and full modes, with or without
	 * camera, share multiCamDemoProtMode. The return value is just the demo flag, so callers can
	 * tell whether the demo path took over.
	 */
	public boolean SendIAmPrimaryDeviceMessage() {
		boolean isDemo = SettingsReader.getIsDEMO();

		if (isDemo) {
			if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO)
				onlineDemoProtMode();
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO)
				multiCamDemoProtMode();
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO)
				multiCamDemoProtMode();
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM)
				onlineDemoProtMode();
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO_NO_CAM)
				multiCamDemoProtMode();
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO_NO_CAM)
				multiCamDemoProtMode();
		}

		return isDemo;
	}

	private void onlineDemoProtMode() {
		pds = new ProgressDialogShower(context, false, false,
				"Saving image data, and building up connection.") {
			@Override
			protected void doInBackgroundAsync() {
				// Only the first device opens connections; on the second device the background
				// step does nothing. The background connection is stopped before the new one is
				// opened.
				if (!GlobalStorage.isDEMO_am_i_dev2()) {
					GlobalStorage.stopBGConn();

					String server_ip = SettingsReader.getDEMOIP(DemoProtocols.this.context);
					Conn_new.connect(server_ip);
					Log.d("Conn_new", "DEMO_1, 1");
					// connect must come first, since sendProtMode targets the IP just connected.
					Conn_new.sendProtMode(Conn_new.PROTOCOL_MODE_DEMO, server_ip);
				}
			}

			@Override
			protected void doAfter() {
			}
		};
	}

	private void multiCamDemoProtMode() {
		pds = new ProgressDialogShower(context, false, false, "Saving image data, and building up connection.") {
			@Override
			protected void doInBackgroundAsync() {
				if (!GlobalStorage.isDEMO_am_i_dev2()) {
					final ArrayList<String> server_ips = SettingsReader.getDEMOIPS(DemoProtocols.this.context);
					// connect to every device in parallel
					for (final String server_ip : server_ips) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								MultiConn.connect(server_ip);
								Log.d("MultiConn", "DEMO_Multicam_d1, 1");
								MultiConn.sendProtMode(0, server_ip);
							}
						});
						thread.start();
					}
				}
			}

			@Override
			protected void doAfter() {

			}
		};
	}
	
	private void multiCamDemoD2() {
		Log.d(TAG, "multiCamDemoD2");
		pds.changeMessage("Building Vision Graph. Part 1.");
		
		// Send the sensor data and wait for the answer whether this device is needed
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					String server_ip = MultiConn.getServerIp();
					MultiConn.sendTextFile(server_ip, txtFilepath);
					am_i_needed_in_Multicam = MultiConn.receiveProtMode(server_ip);					
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();

		Log.d(TAG, "Waiting for vision graph");
		// The field starts at UNKNOWN, so this loop waits, checking once a second, until
		// receiveProtMode stores the first answer.
		while (am_i_needed_in_Multicam == UNKNOWN) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ire) {
				ire.printStackTrace();
			}
		}
		
		Log.d(TAG, "Vision graph part 1 done. I am" + (am_i_needed_in_Multicam == NO ? " not" : "") + " needed.");
		
		if (am_i_needed_in_Multicam == YES) {
			
			// Reset so the second polling loop waits for the round-two answer instead of seeing
			// the YES left by round one.
			am_i_needed_in_Multicam = UNKNOWN;
			
			// Create .desc file
			pds.changeMessage("Building Vision Graph. Part 2.");
			
			NativeProcessor np = new NativeProcessor();
			// Produces the descriptor file that the thread below sends, named from filepath, e.g.
			// "/a/img" gives "/a/img_0.5.jpg.desc".
			np.locPicProcImagesToFilteredSiftData(dir + File.separator);
			
			Thread t1 = new Thread(new Runnable() {
				@Override
				public void run() {
					String server_ip = MultiConn.getServerIp();
					try {
						MultiConn.sendBinaryFile(server_ip, filepath + "_0.5.jpg" + ".desc");
						am_i_needed_in_Multicam = MultiConn.receiveProtMode(server_ip);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			t1.start();
	
			// Wait for the part 2 of the VG creation
			Log.d(TAG, "Waiting for vision graph part 2");
			while (am_i_needed_in_Multicam == UNKNOWN) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ire) {
					ire.printStackTrace();
				}
			}			
			
			// Dismissed before branching; the not-needed branch dismisses again before showing the
			// alert.
			pds.dismiss();
			
			if (am_i_needed_in_Multicam == YES) {

				// Start 3D capture
				Intent intent = new Intent(context, DemoActivity3CamD2.class);
				String imageFilepath = filepath + ".jpg";
				intent.putExtra("intent_extra_right_image_path", imageFilepath);
				keepConnection[0] = true;
				context.startActivity(intent);
				((Activity) context).finish();
			}
			// not needed in the further steps
			else {
				
				pds.dismiss();
				
				makeAlertDialogVGNotNeeded();
			}
		} 
		// not needed in the further steps
		else {
			
			pds.dismiss();
			
			makeAlertDialogVGNotNeeded();
		}

	}
	
	private void multiCamDemoD1(KeyPoints kp) {
		Log.d(TAG, "multiCamDemoD1");
		
		// Create directory, where files needed for the creation and usage of the Vision Graph will be stored
		Date now = new Date();
		final String ymd = directoryDateFormat.format(now);
		File directory = new File(GlobalUtil.LOCIM_DIR + ymd + File.separator);
		directory.mkdirs();
		
		
		final ArrayList<String> clientIps = SettingsReader.getDEMOIPS(context);
		// Rejected clients are removed from this stored list by the worker threads, and the final
		// wait loop ends once it is empty.
		GlobalStorage.setMultiCamDemoIps(clientIps);
		
		// Create .desc file
		pds.changeMessage("Building Vision Graph. Part 1.");
		
		final NativeProcessor np = new NativeProcessor();
		try {
			np.locPicProcImagesToFilteredSiftData(dir + File.separator);
			
			// The primary device's files are copied under fixed names main.jpg.desc and
			// main.jpg.txt, next to each client's (ip).jpg.txt and (ip).jpg.desc, for the native
			// grouping steps. An IOException is only logged.
			Util.copy(new File(filepath + "_0.5.jpg" + ".desc"), new File(GlobalUtil.LOCIM_DIR + ymd + File.separator + "main.jpg.desc"));
			Util.copy(new File(filepath + ".txt"), new File(GlobalUtil.LOCIM_DIR + ymd + File.separator + "main.jpg.txt"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		for (final String clientIp : clientIps) {
			
			// Read once per client on this thread, then captured by that client's worker.
			float[] keypoints = kp.getKeypoints();
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Stays false until the keypoints for this IP have been sent, then set true
					// below.
					GlobalStorage.setKpSent_demo3Cam(false, clientIp);
					try {
						MultiConn.receiveTextFile(clientIp, GlobalUtil.LOCIM_DIR + ymd + File.separator + clientIp + ".jpg.txt");
						// Each receive counts once; with 3 clients the third thread to finish its
						// text file runs the preliminary grouping for all.
						if (amITheLast(clientIps.size())) { // All files (ip).jpg.txt were received
							np.locPicProcSensorsToPreliminaryGroups(GlobalUtil.LOCIM_DIR + ymd + File.separator);
							// locimIDs maps each client IP and "main" to an ID; locimPart1Result
							// holds the IDs kept after part 1.
							locimIDs = LocimUtils.readLocim_num0_log(GlobalUtil.LOCIM_DIR + ymd + File.separator + "locim_num0.log");
							locimPart1Result = LocimUtils.readLocim0_cgroups(GlobalUtil.LOCIM_DIR + ymd + File.separator, filepath + "_0.5");
							pds.changeMessage("Building Vision Graph. Part 2.");

							// The counter is zeroed before part1ready is raised, so no thread
							// starts counting part 2 arrivals on top of the part 1 total.
							reset_amITheLast();
							part1ready = true;
						}

						// Threads that were not last wait here until the part 1 results are
						// loaded.
						while (!part1ready) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ire) {
								ire.printStackTrace();
							}
						}

						if (locimPart1Result.contains(locimIDs.get(clientIp))) {
							MultiConn.sendProtMode(YES, clientIp);
							// Counting restarts at zero: with 3 clients of which 2 IDs are in
							// locimPart1Result, the second .desc arrival runs the final grouping.
							MultiConn.receiveBinaryFile(clientIp, GlobalUtil.LOCIM_DIR + ymd + File.separator + clientIp + ".jpg.desc");

							// All (locimPart1Result.size()) files (ip).jpg.desc were received
							if (amITheLast(locimPart1Result.size())) {
								np.locPicProcGroupsAndDataToFinalGroups("main", GlobalUtil.LOCIM_DIR + ymd + File.separator,	GlobalUtil.LOCIM_DIR + ymd + File.separator);
								locimPart2Result = LocimUtils.readLocim0_groups(GlobalUtil.LOCIM_DIR + ymd + File.separator, locimIDs.get("main"));
								part2ready = true;
							}

							while (!part2ready) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ire) {
									ire.printStackTrace();
								}
							}

							// Only clients still in the final groups receive the camera matrix and
							// keypoints for 3D sharing; the rest get NO and are dropped from the
							// list.
							if (locimPart2Result.contains(locimIDs.get(clientIp))) {
								// 3D sharing
								MultiConn.sendProtMode(YES, clientIp);

								Log.d("MultiConn", "DEMO_NCam_1, 5, ip: " + clientIp);
								float[] camera = CameraMatrixReader.getCameraMatrixFromFile();
								MultiConn.sendCameraMTX(camera, clientIp);
								// The same matrix is also stored globally after being sent to this
								// client.
								GlobalStorage.setCamMtx(camera);
								Log.d("MultiConn", "DEMO_NCam_1, 7, ip: "	+ clientIp);

								if (keypoints != null) {
									MultiConn.sendKeyPoints(keypoints, clientIp);
								} else {
									Log.d(TAG, "should not happen");
								}

								GlobalStorage.setKpSent_demo3Cam(true, clientIp);
								
								// The first client confirmed in phase 2 releases the waiting loop
								// in multiCamDemoD1. If no client is kept, the emptied IP list
								// releases it.
								vgReady = true;
							} else {
								// not needed in the further steps
								MultiConn.sendProtMode(NO, clientIp);
								
								// Remove clientIp from the IP list
								GlobalStorage.getMultiCamDemoIps().remove(clientIp);
							}
						} else {
							// not needed in the further steps
							MultiConn.sendProtMode(NO, clientIp);
							
							// Remove clientIp from the IP list
							GlobalStorage.getMultiCamDemoIps().remove(clientIp);
						}
					} catch (InterruptedException e) {	e.printStackTrace(); }

				}
			});
			t.start();
		}
		
		// The calling thread waits until a client is confirmed in part 2 or every client has been
		// rejected.
		while (!vgReady && !GlobalStorage.getMultiCamDemoIps().isEmpty()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ire) {
				ire.printStackTrace();
			}
		}
		
		pds.dismiss();
		
		// not needed in the further steps: no client is kept to reconstruct with
		if (!vgReady) {
			makeAlertDialogVGNotNeeded();
			return;
		}
		
		// Reached only with at least one client kept, so the connection is kept and capture starts
		// with this device's image as the left one.
		keepConnection[0] = true;
		// and begin capture
		Intent intent = new Intent(context, DemoActivity3CamD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath + ".jpg");
		context.startActivity(intent);
		((Activity) context).finish();
	}
	
	private void demo3CamD2() {
		
		// The second device runs no exchange here; it closes the dialog and goes straight to
		// capture with its image as the right one.
		pds.dismiss();
		
		Intent intent = new Intent(context, DemoActivity3CamD2.class);
		String imageFilepath = filepath + ".jpg";
		intent.putExtra("intent_extra_right_image_path", imageFilepath);
		keepConnection[0] = true;
		context.startActivity(intent);
		((Activity) context).finish();
	}

	private void demo3CamD1(KeyPoints kp) {
		// get IPs of devices in the demo
		final ArrayList<String> ips = SettingsReader.getDEMOIPS(context);

		// No vision graph: every configured IP is kept and gets the camera matrix and keypoints.
		GlobalStorage.setMultiCamDemoIps(ips);
		
		pds.dismiss();

		// send the keypoints for all of the devices
		for (final String ip : ips) {
			
			float[] keypoints = kp.getKeypoints();

			// Threads are not joined, so capture starts while data is still being sent; the per-IP
			// sent flag marks when each send has finished.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					
					GlobalStorage.setKpSent_demo3Cam(false, ip);

					Log.d("MultiConn", "DEMO_3Cam_1, 5, ip: " + ip);
					float[] camera = CameraMatrixReader.getCameraMatrixFromFile();
					MultiConn.sendCameraMTX(camera, ip);
					GlobalStorage.setCamMtx(camera);
					Log.d("MultiConn", "DEMO_3Cam_1, 7, ip: " + ip);

					if (keypoints != null) {
						MultiConn.sendKeyPoints(keypoints, ip);
					} else {
						Log.d(TAG, "should not happen");
					}

					GlobalStorage.setKpSent_demo3Cam(true, ip);
				}
			});
			thread.start();
		}

		// and begin capture
		keepConnection[0] = true;
		Intent intent = new Intent(context, DemoActivity3CamD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath	+ ".jpg");
		context.startActivity(intent);
		((Activity) context).finish();
	}

	private void onlineDemoD1(String server_ip, KeyPoints kp) {

		pds.dismiss();
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				// The flag brackets the send: false before the matrix goes out, true only after
				// the keypoints.
				GlobalStorage.setKpSent_demo(false);

				// send camera matrix
				Log.d("Conn_new", "DEMO_1, 5");
				Conn_new.sendCameraMTX(CameraMatrixReader.getCameraMatrixFromFile(), server_ip);

				// send keypoints
				Log.d("Conn_new", "DEMO_1, 7");
				float[] keypoints = kp.getKeypoints();
				if (keypoints != null) {
					Conn_new.sendKeyPoints(keypoints, server_ip);
				} else {
					Log.d(TAG, "should not happen");
				}
				
				GlobalStorage.setKpSent_demo(true);

			}
		});
		t.start();

		// and begin capture
		keepConnection[0] = true;
		Intent intent = new Intent(context, DemoActivityD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath + ".jpg");
		context.startActivity(intent);
		((Activity) context).finish();
	}

	private void onlineDemoD2() {
		
		pds.dismiss();
		
		Intent intent = new Intent(context, DemoActivityD2.class);
		String imageFilepath = filepath + ".jpg";
		intent.putExtra("intent_extra_right_image_path", imageFilepath);
		keepConnection[0] = true;
		context.startActivity(intent);
		((Activity) context).finish();
	}
	
	
	// Step 1 of Vision Graph creation
	volatile int am_i_needed_in_Multicam = 0;
	/**
	 * Answer codes compared with what receiveProtMode returns; UNKNOWN equals the field's initial
	 * 0, so the first polling loop waits from the start.
	 */
	final int UNKNOWN = 0;
	final int YES = 1;
	final int NO = 2;
	
	// Step 2 of Vision Graph creation
	
	int finishedCount = 0;
	
	/**
	 * Replaced by the part 1 reader; looked up by client IP and by "main" for the final grouping.
	 */
	HashMap<String, Integer> locimIDs = new HashMap<String, Integer>();
	HashSet<Integer> locimPart1Result = new HashSet<Integer>();
	HashSet<Integer> locimPart2Result = new HashSet<Integer>();

	private void reset_amITheLast() {
		finishedCount = 0;
	}

	/**
	 * Synchronized so concurrent client threads each add exactly one; only the call that reaches
	 * max returns true, and later calls pass max and return false. With max 2: first call 1 gives
	 * false, second call 2 gives true.
	 */
	private synchronized boolean amITheLast(int max) {
		finishedCount++;
		
		// Returns if it is the last one
		return (finishedCount == max);
	}
	
	/**
	 * Written by whichever worker thread finishes a round and read by the others' polling loops;
	 * volatile makes those writes visible across threads.
	 */
	volatile boolean part1ready = false;
	volatile boolean part2ready = false;
	volatile boolean vgReady = false;
	boolean need = false;
	
	/**
	 * On Android for multicam_demo_d2, and for multicam_demo_d1 when no client is kept. The user
	 * will see the message on the screen.
	 */
	private void makeAlertDialogVGNotNeeded() {
		Toast.makeText(context, "This device is not needed in the reconstruction anymore.", Toast.LENGTH_LONG).show();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Vision graph part 1 finished.");
		builder.setMessage("This device is not needed in the reconstruction anymore.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Pressing OK ends the whole process, since this device takes no further part.
				System.exit(0);
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
