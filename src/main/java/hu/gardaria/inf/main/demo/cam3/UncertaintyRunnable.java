/*
 * Computes one patch's uncertainty through native code and stores it in the activity's shared
 * array. Only the thread for which PatchData reports the last of patchCount patches goes on from
 * there. That thread writes debug images, marks patches above the limit as failed, stores P1 and
 * P2 in PatchData and sends the result to the server. It then waits for the final result,
 * disconnects and opens the patch viewer.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.util.Log;

import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.UncertaintyJNI;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

import org.opencv.core.Mat;

//Start calculating uncertainty
class UncertaintyRunnable implements Runnable{
	final FinishListener listener;
	private final int patchId;
	private final float[] R, t1;
	private final Mat P1;

	UncertaintyRunnable (FinishListener l, final int pId, final float[] r, final float[] t, final Mat p1){
		listener = l;
		patchId = pId;
		R = r;
		t1 = t;
		P1 = p1;
	}
	
	@Override
	public void run() {

		// patchId must be below patchCount, or the store below goes out of range. The threads of
		// the patches take turns here, so only the first one creates the array.
		synchronized (listener.activity) {
			if(listener.activity.uncertainty == null)
				listener.activity.uncertainty = new float[listener.activity.patchCount];
		}

		// The homography passed in is the transpose of the one FinishListener put in HPF for this
		// patch, and that entry must exist before this runs.
		listener.activity.uncertainty[patchId] = UncertaintyJNI.getUncertainty(
				MatToArray.getFloatArrayFromMat1channel(listener.HPF.get(patchId).t()),						/*H*/
				R,																/*R*/
				t1,																/*t*/
				MatToArray.getFloatArrayFromMat1channel(listener.activity.cam1),						/*cam1*/
				MatToArray.getFloatArrayFromMat1channel(listener.activity.cam2));

		//Megvan az uncertainty az adott folyamatra
		if(Float.isInfinite(listener.activity.uncertainty[patchId]) || Float.isNaN(listener.activity.uncertainty[patchId]))
			listener.activity.LogToTextView(new StringBuilder(">\tUncertainty: (").append(patchId).append(") =").append(listener.activity.uncertainty[patchId]).toString());
		else
			listener.activity.LogToTextView(new StringBuilder(">\tUncertainty: (").append(patchId).append(") =").append(listener.activity.uncertainty[patchId]).toString());

		// Threads for which PatchData does not report the last of patchCount patches stop here.
		if(!PatchData.getInstance().amITheLast(listener.activity.patchCount))
			return;
		// The debug images depend on every patch's results, so they are written only by the last
		// thread.
		listener.activity.saveDebugInfo();
		//median=szamol
		float median = Util.median(listener.activity.uncertainty);
		//unc_limit=hatarol
		float unc_limit = median * ReconstructionPipeline.UNCERTAINTY_LIMIT;
		// Each patch gets a 1 in temp1 when it is above the limit, and temp2 holds its value as a
		// percentage of the median. For example, 3.0 against a median of 2.0 gives 150.
		String temp1 = " ";
		String temp2 = " ";


		//akik nagyobbak mint a median 1.6-szorosa ra hibasak
		for (int j = 0; j < listener.activity.uncertainty.length; j++) {
			temp1 += (listener.activity.uncertainty[j] > unc_limit ? "1 " : "0 ");
			PatchData.getInstance().addFailed(j,listener.activity.uncertainty[j] > unc_limit);
			temp2 += ((int) ((listener.activity.uncertainty[j] / median) * 100)) + " ";
		}
		listener.activity.LogToTextView("Patches uncertainty: [" + temp1 + "]  %: [" + temp2 + "]");

		// Stores the P1 of the patch whose thread finished last, together with the pose P2 held by
		// the listener.
		PatchData.getInstance().setP1(MatToArray.getArrayFromMat1channel(P1));
		PatchData.getInstance().setCam_P2(MatToArray.getArrayFromMat1channel(this.listener.P2));
		listener.activity.lastMessage = "All 3D reconstructions have finished.";
		listener.activity.LogToTextView(listener.activity.lastMessage);
		listener.activity.pds.changeMessage(new StringBuilder(listener.activity.lastMessage).append("\nSending result.").toString());

		try {
			// Status first, then the result, then a blocking wait for the main device's final
			// result. Only after that are the connections closed and the viewer opened.
			MultiConn.sendStatus(listener.activity.lastMessage, listener.activity.ip);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d("MultiConn", "DEMO_3CAM_2, 12");
		try {
			MultiConn.sendResult(listener.activity.ip, listener.activity.patchCount);
			listener.activity.pds.changeMessage("Waiting for the main device to do Bundle Adjustement, and send final result.");
			MultiConn.receiveResult(listener.activity.ip);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		MultiConn.disconnectClientThread();
		MultiConn.disconnectServerThread();
		listener.activity.runOnUiThread(new OpenPatchViewRunnable(this));
	}}
