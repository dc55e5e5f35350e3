/*
 * Runs on the UI thread after the last uncertainty step. It opens PatchViewActivity, closes the
 * progress dialog and finishes this activity, removing it from the back stack.
 */
package hu.gardaria.inf.main.demo.cam3;

import android.content.Intent;

import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;

class OpenPatchViewRunnable implements Runnable{

	final UncertaintyRunnable task;

	OpenPatchViewRunnable(UncertaintyRunnable owner){
		task = owner;
	}
	
	@Override
	public void run(){

		Intent intent = new Intent(task.listener.activity.getApplicationContext(), PatchViewActivity.class);
		task.listener.activity.startActivity(intent);
		task.listener.activity.pds.dismiss();
		task.listener.activity.finish();
	}}
