/*
 * Shows a ProgressDialog while a subclass's background job runs. The constructor starts an
 * AsyncTask right away: onPreExecute shows the dialog, doInBackground runs doInBackgroundAsync off
 * the UI thread, and onPostExecute runs doAfter and then closes the dialog when autoDismiss is
 * set. With autoDismiss off, the owner closes it through dismiss(). changeMessage posts text
 * updates to the UI thread, so ctx must be an Activity. The pd field is shared by all these paths
 * and is set to null after every dismissal.
 */
package hu.gardaria.inf.library.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

/**
 * a ProgressDialog teljes életciklusát kezeli itt nem külsoleg kell ellenorizni
 * hogy a kijelzo letezik-e es ez a letrehozasnal dol el nem lehet ketszer
 * letrehozni egyszerre.
 */
public abstract class ProgressDialogShower {
    ProgressDialog pd;
    SpannableString message;
    Context ctx;
    boolean autoDismiss;
    boolean cancelable;
    /**
     * Relative scale applied to the whole message text, so the text appears 1.5 times the dialog's
     * default size.
     */
    float textSize = 1.5f;

    /**
     * Egy ProgressDialog, amely kívülről bezárhatóvá és megadott üzenettel
     * tehetõ láthatóvá.
     * 
     * @param ctx
     * @param autoDismiss
     * @param cancelable
     * @param msg
     *            the message to display
     */
    public ProgressDialogShower(Context ctx, boolean autoDismiss, boolean cancelable, String msg) {
        message = new SpannableString(msg);
        this.ctx = ctx;
        this.autoDismiss = autoDismiss;
        this.cancelable = cancelable;
        // Must come after the field assignments, because onPreExecute reads message, ctx and
        // cancelable as soon as execute is called.
        show();
    }

    public ProgressDialogShower(Context ctx, boolean autoDismiss, boolean cancelable) {
        this(ctx, autoDismiss, cancelable, "");
    }

    /**
     * Callable from any thread; the new text is formatted with the same size span and replaces
     * message on the UI thread.
     */
    public void changeMessage(final String m) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                message = new SpannableString(m);
                message.setSpan(new RelativeSizeSpan(textSize), 0, message.length(), 0);
                // A message that arrives after dismiss (other threads still report) has no dialog.
                if (pd != null)
                    pd.setMessage(message);
                Log.d("ProgressDialogShower", "Message changed to: " + m);
            }
        });
    }

    protected abstract void doInBackgroundAsync();

    protected abstract void doAfter();

    protected void doOnCancel() {

    }

    public void dismiss() {
        // Only acts for dialogs created with autoDismiss false; auto-dismissing dialogs are closed
        // only by onPostExecute through autoDismiss().
        if (!autoDismiss && pd != null && pd.isShowing())
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing pd in finally makes isShowing return false and makes later
                // changeMessage calls skip the dialog, even if dismiss threw.
                pd = null;
            }
    }

    private void autoDismiss() {
        if (autoDismiss && pd != null && pd.isShowing())
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pd = null;
            }
    }

    public boolean isShowing() {
        return pd != null && pd.isShowing();
    }

    private void show() {
        new ProgressDialogShowerAsync().execute();
    }

    private class ProgressDialogShowerAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected synchronized void onPreExecute() {

            if (pd != null)
                while (pd.isShowing()) // ha egy korabbi kijelzo bent van majd
                                       // kivarja
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

            message.setSpan(new RelativeSizeSpan(textSize), 0, message.length(), 0);
            // An empty message falls back to "Please wait!"; the dialog is indeterminate and can
            // be cancelled only if cancelable was passed.
            pd = ProgressDialog.show(ctx, "", (message != null && message.length() != 0) ? message : "Please wait!",
                    true, cancelable);

            // Cancelling only calls doOnCancel, which is empty by default; the background work
            // itself keeps running.
            if (cancelable)
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Log.d("dialog", "cancelled");
                        doOnCancel();
                    }
                });

        }

        @Override
        protected Void doInBackground(Void... params) {
            doInBackgroundAsync();
            return null;
        }

        @Override
        protected void onPostExecute(Void p) {
            // doAfter runs on the UI thread while the dialog is still visible; only then is it
            // closed, and only when autoDismiss is set.
            doAfter();
            autoDismiss();
        }
    }
}
