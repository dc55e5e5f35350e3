/*
 * Handles the OK button of the received pose failure dialog by ending the whole process through
 * System.exit(0).
 */
package hu.gardaria.inf.main.demo.cam3;

import android.content.DialogInterface;

class ReceivedPoseExitOnOkListener implements DialogInterface.OnClickListener {
	final ReceivedPoseFailedRunnable owner;

	ReceivedPoseExitOnOkListener(ReceivedPoseFailedRunnable owner){
		this.owner = owner;}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(0);}}
