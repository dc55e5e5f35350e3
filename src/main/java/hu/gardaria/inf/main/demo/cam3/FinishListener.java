/*
 * Receives the completion callback of every pipeline stage, keyed by stage id, and starts the next
 * stage through the activity. The chain runs matching, local pose, the server's pose (id 7),
 * rectification, per-patch rectification, patch finder and reconstruction, and ends with one
 * uncertainty thread per patch. Stages for different patches report independently, so several
 * patches can be at different stages at once. P2 and HPF are shared with UncertaintyRunnable. A
 * pose failure is shown on the UI thread through a dialog runnable.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.PoseEstimation;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.core.Mat;
import org.opencv.core.Point;

class FinishListener implements ReconstructionPipeline.IFinishedListener {
	final DemoActivity3CamD2 activity;
	/**
	 * Set only in case 7, from the server's pose; the P2 declared in the pose estimation case is a
	 * separate local. It is read by the patch finder case and by UncertaintyRunnable.
	 */
	Mat P2;
	Mat rect2; //right image after uncalibrated rectification
	/**
	 * Per-patch homographies from the patch finder, keyed by patch id. UncertaintyRunnable reads
	 * them too, on its own thread while further patches are put here, so the map is a concurrent
	 * one.
	 */
	Map<Integer, Mat> HPF = new ConcurrentHashMap<Integer, Mat>();

	FinishListener(DemoActivity3CamD2 d) {
		activity = d;
	}

	@Override
	public void onFinishedListener(int id, Object[] data) {
		switch (id) {
		case ReconstructionPipeline.TYPE_MATCHING: //  MATCHING_END:
			activity.matchings = (float[]) data[0];
			activity.lastMessage = "Done matching. " + activity.matchings.length / 4 + " matching(s) found.";
			activity.pds.changeMessage(activity.lastMessage);
			activity.LogToTextView(activity.lastMessage);
			activity.LogToTextView(">\tPose Estimation started...");
			activity.doPose();
			break;

		case ReconstructionPipeline.TYPE_POSEESTIMATION: { //POSE_ESTIMATION_END:
			// Null data means local pose estimation failed, and the failure dialog has to run on
			// the UI thread.
			if (data == null){
				activity.runOnUiThread(new LocalPoseFailedRunnable(this));
				break;
			}
			// PoseEstimation reports on the UI thread; the wait for the patches below runs on a
			// thread of its own, so the screen is not frozen meanwhile.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Calls this same case again with the same data on a new thread; the call after
				// that no longer runs on the main looper.
				final Object[] pose = data;
				new Thread(new Runnable() {
					public void run() {
						onFinishedListener(ReconstructionPipeline.TYPE_POSEESTIMATION, pose);
					}
				}).start();
				break;
			}

			Mat P2 = (Mat) data[0];

			activity.LogToTextView("Pose: " + P2.dump());

			//Pose server-el
			MultiConn.sendPose(MatToArray.getDoubleArrayFromMat1channel(P2), activity.ip);
			// Polls once a second until recPatches has stored every patch and read the patch count
			// and size.
			while(!activity.allPatchesReceived){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie){
					ie.printStackTrace();
				}
			}
			//Pose fogadas
			double[] pose = null;
			try {
				// In the BA test demo mode, the pose read from the server is replaced by one
				// loaded from a file.
				pose = MultiConn.receivePose(activity.ip);
				if(SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_BA_TEST)
					pose = PoseEstimation.getPoseFromFile(Environment.getExternalStorageDirectory() + "/Collaborative/Files/pose.txt");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A 3 by 4 pose needs 12 values, so a shorter array goes to case 7 as a failure.
			// Otherwise the 12 values are reshaped into a 3 by 4 Mat.
			if(pose.length < 12)
				activity.finishListener.onFinishedListener(7, null);
			else{
				Log.d("DemoActivity3CamD2", "POSE: " + Arrays.toString(pose));
				activity.finishListener.onFinishedListener(7, new Object[]{MatToArray.getMatFromArray(pose, 3, 4)});}

			break;}
		case ReconstructionPipeline.TYPE_RECTIFICATION: //RECTIFICATION_UNCALIBRATED_END:
			rect2 = (Mat) data[0];

			GlobalStorage.setRectifiedB(rect2);

			activity.lastMessage = "Uncalibrated rectification done.\nUncalibrated patch rectifications and patchfinders starting.\nThis could take some time...";
			activity.LogToTextView(activity.lastMessage);
			activity.pds.changeMessage(activity.lastMessage);

			PatchData.getInstance().setRightH(activity.rightImage.height());
			PatchData.getInstance().setRightW(activity.rightImage.width());
			PatchData.getInstance().setLeftPath(null);
			PatchData.getInstance().setRightPath(activity.rightImagePath);

			// Starts one patch rectification per stored patch; keyAt gives the patch ids, which
			// need not be consecutive.
			for (int i = 0; i < GlobalStorage.getPatches().size(); i++) {
				activity.doPatchRectification(GlobalStorage.getPatches().keyAt(i), GlobalStorage.getH1());
			}
			break;

		case ReconstructionPipeline.TYPE_PATCHRECTIFICATION: //PATCH_RECTIFICATION_END:
			int patchIdPR = (Integer) data[0];
			Mat rectPatch = (Mat) data[1];
			// Must be stored before doPatchFinder, which reads the rectified patch back from
			// GlobalStorage.
			GlobalStorage.addToRectifiedPatches(patchIdPR, rectPatch);

			activity.doPatchFinder(patchIdPR);
			break;

		case ReconstructionPipeline.TYPE_PATCHFINDER: //PATCH_FINDER_END:
			int patchIdPF = (Integer) data[0];
			// The homography goes into HPF before reconstruction starts, because the uncertainty
			// thread for this patch reads it from there later.
			HPF.put(patchIdPF, (Mat) data[1]);
			String homres = (String) data[2];

			activity.lastMessage += "\nSome patchfinders have finished. Starting 3D reconstruction.";
			activity.LogToTextView(activity.lastMessage);
			activity.LogToTextView("homography: " + homres);
			activity.pds.changeMessage(activity.lastMessage);

			GlobalStorage.addToHs(patchIdPF, HPF.get(patchIdPF));
			PatchData.getInstance().setPatch_H_I(patchIdPF,MatToArray.getArrayFromMat1channel(HPF.get(patchIdPF)));
			// Uses the pose that case 7 stored in the field.
			activity.doReconstruction(patchIdPF, HPF.get(patchIdPF), P2);
			break;

		case ReconstructionPipeline.TYPE_RECONSTRUCTION:// RECONSTRUCTION_END:
			// The reconstruction result is a ten-element array in this fixed order.
			int patchId = (Integer) data[0];
			Mat normal = (Mat) data[1];
			double distance = (Double) data[2];
			Mat A = (Mat) data[3];
			Mat P1 = (Mat) data[4];
			Point cent = (Point) data[5];
			Point tr_cent = (Point) data[6];
			Mat Ai = (Mat) data[7];
			Mat cam_P2 = (Mat) data[8];
			Mat distSphericals = (Mat) data[9];

			PatchData.getInstance().setAs(patchId, MatToArray.getDoubleArrayFromMat1channel(Ai));
			PatchData.getInstance().setOri_cent(patchId, new Pair<Double, Double>(cent.x, cent.y));
			PatchData.getInstance().setCent(patchId, new Pair<Double, Double>(tr_cent.x, tr_cent.y));

			activity.lastMessage += "\nSome 3D reconstructions have finished.";
			activity.LogToTextView(activity.lastMessage);
			activity.LogToTextView(">\t\tNormal: [" + normal.get(0, 0)[0] + "; " + normal.get(1, 0)[0] + "; " + normal.get(2, 0)[0] + "]");
			activity.LogToTextView(">\t\tDistance: " + distance);

			activity.pds.changeMessage(activity.lastMessage);


			PatchData.getInstance().addDist(patchId, distance);
			PatchData.getInstance().addNorm(patchId,new Vector3D(normal.get(0, 0)[0],normal.get(1, 0)[0],normal.get(2, 0)[0]));

			// Start calculating uncertainty
			//Uncert összeállít egy tömbbe ami majd a JNI-hoz szükséges
			float[] R = new float[9];
			float[] t1 = new float[3];
			// Splits the 3 by 4 pose [R|t] into a row-major R and the t taken from column 3. For
			// example, P2 at row 1, column 2 lands in R[5].
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					R[i * 3 + j] = (float) P2.get(i, j)[0];
				}
				t1[i] = (float) P2.get(i, 3)[0];
			}
	
			// One uncertainty thread per reconstructed patch.
			Thread uncert = new Thread(new UncertaintyRunnable(this,patchId,R,t1,P1));

			uncert.start();
			break;

		// Gets the server's pose from the pose estimation case, or null on failure.
		case 7: // pose received from the main device
			if (data == null){
				activity.runOnUiThread(new ReceivedPoseFailedRunnable(this));
				break;
			}
			P2 = (Mat) data[0];
			activity.lastMessage = "Pose Estimation done.\nUncalibrated rectification starting.";
			activity.LogToTextView(activity.lastMessage);
			activity.LogToTextView("Pose: " + P2.dump());
			activity.pds.changeMessage(activity.lastMessage);
			// Rectification reuses the matches found earlier.
			activity.doRectification(activity.matchings);
			break;

		default:
			break;
		}
	}

}
