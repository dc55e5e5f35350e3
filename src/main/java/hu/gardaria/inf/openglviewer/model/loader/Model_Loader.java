/*
 * Runs a subclass's work off the UI thread behind a modal "Please wait!" progress dialog. The
 * constructor starts an AsyncTask at once. Its onPreExecute shows the dialog and doInBackground
 * calls doInBackgroundAsync. Then onPostExecute calls doAfter and closes the dialog only when
 * autoDismiss is true; otherwise closing is left to dismiss.
 */
package hu.gardaria.inf.openglviewer.model.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class Model_Loader {
	ProgressDialog pd=null;	
	Context ctx;
	boolean autoDismiss=false;
					
	public Model_Loader(Context ctx,boolean autoDismiss){
		this.ctx=ctx;
		this.autoDismiss=autoDismiss;
		show();
	}	
			
	protected abstract void doInBackgroundAsync();
	protected abstract void doAfter();
	
	/**
	 * Does nothing when autoDismiss is true, so each loader has one closing path; pd is cleared
	 * even if dismissing throws.
	 */
	public void dismiss(){
		if(!autoDismiss)
		if(pd!=null && pd.isShowing()){
			try{
				pd.dismiss();
			}catch (Exception e){
				e.printStackTrace();
			}finally{
				pd=null;
			}
		}
	}
	
	private void autoDismiss(){
		if(autoDismiss)
		if(pd!=null && pd.isShowing()){
			try{
				pd.dismiss();
			}catch (Exception e){
				e.printStackTrace();
			}finally{
				pd=null;
			}
		}
	}
	
	public boolean isShowing() {
		return (pd!=null && pd.isShowing());
	}

	private void show(){		
		new Model_Loader_Async().execute();
	}
						
	private class Model_Loader_Async extends AsyncTask<Void, Void, Void> {
		@Override
		protected synchronized void onPreExecute() {	
			if(pd!=null){
				while (pd.isShowing())
					try {
						wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}		
			pd = ProgressDialog.show(ctx, "", "Please wait!", true, false);
		}
		@Override
		protected Void doInBackground(Void... params) {
			doInBackgroundAsync();
			return null;
		}
		@Override
		protected void onPostExecute(Void p) {
			doAfter();
			autoDismiss();
		}
	}
}
