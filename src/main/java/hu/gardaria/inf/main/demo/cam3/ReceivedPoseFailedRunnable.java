/*
 * Runs on the UI thread when the pose received from the server is missing or too short. It closes
 * the progress dialog and shows a toast, then a dialog whose OK button ends the process.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.app.AlertDialog;
import android.widget.Toast;

class ReceivedPoseFailedRunnable implements Runnable{
	final FinishListener listener;
	ReceivedPoseFailedRunnable(FinishListener owner){
		listener = owner;}

	@Override
	public void run(){
		listener.activity.pds.dismiss();
		Toast.makeText(listener.activity, "Pose Estimation failed", Toast.LENGTH_LONG).show();
		AlertDialog.Builder builder = new AlertDialog.Builder(listener.activity);
		builder.setTitle("Pose Estimation failed.");

		builder.setPositiveButton("OK", new ReceivedPoseExitOnOkListener(this));

		AlertDialog alert = builder.create();
		alert.show();}}
