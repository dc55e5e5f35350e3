/*
 * Handles the OK button of the local pose failure dialog by ending the whole process through
 * System.exit(0).
 */
package hu.gardaria.inf.main.demo.cam3;

import android.content.DialogInterface;

class LocalPoseExitOnOkListener implements DialogInterface.OnClickListener {
	final LocalPoseFailedRunnable owner;

	LocalPoseExitOnOkListener(LocalPoseFailedRunnable owner){
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(0);
	}}
