/*
 * A base thread for pipeline steps that holds the shared context.
 */
package hu.gardaria.inf.modules;

import android.content.Context;

public class PipelineSegment extends Thread {

	protected Context context;
	
	@Override
	public void run() {
	}
}
