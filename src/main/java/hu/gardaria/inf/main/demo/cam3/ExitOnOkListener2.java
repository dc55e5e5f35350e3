package hu.gardaria.inf.main.demo.cam3;

import android.content.DialogInterface;

/**
 * Any click ends the whole process, not only the activity.
 */
class ExitOnOkListener2 implements DialogInterface.OnClickListener {
	final PoseFailedRunnable2 owner;

	ExitOnOkListener2(PoseFailedRunnable2 owner){
		this.owner = owner;}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(0);}}
