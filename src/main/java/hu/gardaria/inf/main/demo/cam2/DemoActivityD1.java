/*
 * Shows the left image of the online demo, converts it into an OpenCV Mat and opens
 * SegmentationActivity for it. When segmentation returns OK, a progress dialog polls the status
 * sent by the other device until it reads DONE, then receives the reconstruction result. It then
 * closes both connection threads and opens PatchViewActivity with the left image's size stored in
 * PatchData. Global storage and patch data are cleared at creation, so a run starts empty. OpenCV
 * must be loaded before the Mat step: run() tries it directly and falls back to the asynchronous
 * loader.
 */
package hu.gardaria.inf.main.demo.cam2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.modules.SegmentationActivity;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.util.PatchData;

import java.io.File;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * First device of the online demo: segments the left image and waits for the reconstruction result.
 */
public class DemoActivityD1 extends Activity {

    /**
     * Status text that ends the polling loop; it is compared ignoring case.
     */
    public static final String DONE = "All 3D reconstructions have finished.";
    private static final String TAG = "DemoActivityD1";
    /**
     * Request code that onActivityResult checks together with RESULT_OK.
     */
    private static final int ACTIVITY_RESULT_SEGMENTATION = 100;

    /**
     * Kept until doAfter, which takes its height and width.
     */
    private Mat leftImage;
    private String leftImagePath;

    private String dstPath;
    private String name;

    private int patchCount;
    String lastMessage;
    ImageView iv;

    ProgressDialogShower pds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cleared before segmentation, so patches left from an earlier run don't count toward this
        // run's patchCount.
        GlobalStorage.clearAll();
        hu.gardaria.inf.openglviewer.util.PatchData.clear();

        setContentView(R.layout.demo_dev1);
        iv = (ImageView) findViewById(R.id.imageView1);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is required: without it leftImagePath stays null and the image line below
            // fails.
            leftImagePath = extras.getString("intent_extra_left_image_path");
        }        

        iv.setImageURI(Uri.fromFile(new File(leftImagePath)));

        // Takes the file name without its extension: /d/p1/left.jpg gives left, and dstPath
        // becomes the result directory plus /left/.
        name = leftImagePath.substring(leftImagePath.lastIndexOf(File.separator) + 1, leftImagePath.lastIndexOf("."));
        dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar + name + File.separatorChar;
        new File(dstPath).mkdirs();

        run();
    }

    public void run(){
        try{
            // Creating a Mat calls native code, which throws UnsatisfiedLinkError when the OpenCV
            // library is not loaded yet; that path loads it asynchronously and continues in
            // mLoaderCallback.
            new Mat();
            mLoaderCallbackInside();
        }catch(java.lang.UnsatisfiedLinkError e){
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
        }
    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch(status){
            case LoaderCallbackInterface.SUCCESS:{
                mLoaderCallbackInside();
            }
            break;
            default:{
                // Any status other than success goes to the base callback's own handling.
                super.onManagerConnected(status);
            }
            break;
            }
        }
    };

    private void mLoaderCallbackInside() {
        Bitmap tmpBitmap;        

        //Load a temporary bitmap to convert to OpenCV Mat.
        tmpBitmap = ImageUtil.getMutableBitmap(getResources(),leftImagePath);
        leftImage = new Mat();
        Utils.bitmapToMat(tmpBitmap, leftImage);

        Intent intent = new Intent(this, SegmentationActivity.class);
        intent.putExtra("intent_extra_image_path", leftImagePath);
        // The segmentation outcome comes back through onActivityResult with this request code.
        startActivityForResult(intent, ACTIVITY_RESULT_SEGMENTATION);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_SEGMENTATION) {
            try {
                // Patch count as it stands once segmentation has returned.
                patchCount = GlobalStorage.getPatches().size();
                final String ip = SettingsReader.getDEMOIP(DemoActivityD1.this);

                lastMessage = "Waiting for the other device...";
                pds = new ProgressDialogShower(this, true, false, lastMessage) {

                    @Override
                    protected void doInBackgroundAsync() {
                        try {
                            lastMessage = "Waiting for result...";
                            String m = "\nThe other device is calculating matchings.";
                            // This dialog's own changeMessage: the constructor starts this body
                            // before its result is assigned to pds.
                            changeMessage(m);
                            // m starts with a message other than DONE, so at least one status is
                            // received; the loop blocks until the other device sends DONE and has
                            // no timeout.
                            while(!m.equalsIgnoreCase(DONE)) {
                                Log.d("Conn_new", "Demo_1, 10.5");
                                m = Conn_new.receiveStatus(ip);
                                Log.d(TAG, "Received status: "+m);
                                changeMessage(lastMessage+"\n"+m);
                            }

                            Log.d("Conn_new", "Demo_1, 11");
                            lastMessage = m+"\nReceiving result.";
                            changeMessage(lastMessage);

                            Log.d("Conn_new", "Demo_1, 12");
                            Conn_new.receiveResult(ip);

                            // Stored only after receiveResult returns, so the viewer sees the left
                            // path together with the result.
                            PatchData.getInstance().setLeftPath(leftImagePath);
                        } catch (InterruptedException ie) {

                            ie.printStackTrace();
                        }
                    }

                    @Override
                    protected void doAfter() {
                        // Both connection threads are closed before the dialog goes away and the
                        // viewer starts.
                        Conn_new.disconnectClientThread();
                        Conn_new.disconnectServerThread();
                        pds.dismiss();

                        // The viewer gets the Mat's pixel size; a 640x480 image sets height 480
                        // and width 640.
                        PatchData.getInstance().setLeftH(leftImage.height());
                        PatchData.getInstance().setLeftW(leftImage.width());

                        Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
                        startActivity(intent);
                        finish();
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
