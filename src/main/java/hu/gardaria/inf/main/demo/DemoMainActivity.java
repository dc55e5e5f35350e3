/*
 * Builds a list of image pairs from a fixed directory on external storage and, when a row is
 * tapped, starts whatever the current demo mode from SettingsReader asks for: an OBJ viewer, the
 * local pipeline or the networked two-device demo. For the networked demo, a progress dialog
 * connects in the background (first device only) and then saves key points of the chosen image.
 * The finished callback demoCodeCB then hands off to onlineDemoD1 or onlineDemoD2. The field
 * filepath carries the chosen image through those steps. Each onResume asks for the background
 * listener of the current mode and rebinds the list.
 */
package hu.gardaria.inf.main.demo;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.BGLIstener;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.DemoProtocols;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD1;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD2;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.openglviewer.activity.ObjViewActivity;
import hu.gardaria.inf.settings.SettingsActivity;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.DemoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the demo image pairs and starts the demo selected by the demo mode.
 */

public class DemoMainActivity extends ListActivity {
    private static final String TAG = "DemoMainActivity";
    /**
     * Resolved once when the class loads; each subdirectory of it is one candidate pair.
     */
    private static final String DEMO_DIRECTORY = Environment.getExternalStorageDirectory()
    + "/Collaborative/offl_demo";
    /** The listener of modes 7 and 8, started once however often the list comes back. */
    private static Thread multiCamListener;
    private ListAdapter adapter;
    /**
     * Filled once by loadData and indexed by row position in onListItemClick, so its order must
     * match what the adapter shows.
     */
    List<Pair<String, String>> paths;
    ListView list;
    /**
     * Image chosen in doOnlineDemoNoCam, read later by doAfter, by onlineDemoD1 (also from its
     * worker thread) and by onlineDemoD2.
     */
    String filepath;
    /**
     * Dialog of the online demo; onlineDemoD1 and onlineDemoD2 dismiss it once the key points are
     * done.
     */
    ProgressDialogShower pds;
    /**
     * Lists the sorted subdirectories and jpg files of a directory, skipping hidden entries.
     * @param dirPath
     * @return
     */
    private ArrayList<String> getDir(String dirPath)    
    {    
        ArrayList<String> path = new ArrayList<String>();

        File f = new File(dirPath);
        // listFiles gives null when the path is missing or is not a directory, so the method then
        // returns an empty list instead of failing.
        File[] files = f.listFiles();
        if (files == null) {
            return path;
        }
        // Sorting by path fixes which picture comes first; for example left.jpg sorts before
        // right.jpg, so loadData makes it the left image.
        Arrays.sort(files);

        for(int i=0; i < files.length; i++)
        {
            File file = files[i];

            if(!file.getName().startsWith("."))
            {
                if(file.isDirectory())
                    path.add(file.getPath());
                else {
                    // The suffix test is case-sensitive and has no dot, so x.JPG is skipped while
                    // any name ending in jpg is kept.
                    if (file.getName().endsWith("jpg")) {
                        path.add(file.getPath());
                    }
                }
            }
        }

        return path; 
    }  

    /**
     * Fills paths with the loaded data.
     */
    private void loadData() {
        // Only the first call builds the list; later resumes reuse it, so pairs added on disk show
        // up only in a new instance of the activity.
        if (paths==null) {

            paths = new ArrayList<Pair<String,String>>();        

            ArrayList<String> dirs = getDir(DEMO_DIRECTORY);

            for (int i=0; i<dirs.size(); ++i) {
                ArrayList<String> entries = getDir(dirs.get(i));
                // Only a directory with at least two listed entries is a pair; a loose file or a
                // directory with one picture is left out. The first sorted entry becomes the left
                // image, the second the right; a nested subdirectory counts as an entry too.
                if (entries.size() >= 2)
                    paths.add(new Pair<String, String>(entries.get(0), entries.get(1)));
            }

            return;
        }

    }
    /**
     * Called by Android when the DemoMainActivity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DemoMainActivity called");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.demo_main);
        list = getListView();   
    }

    /**
     * Called by Android when the DemoMainActivity is restored.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Runs on every resume; a listener still running is kept.
        startBGListeningforDemo();
        loadData();
        // A new adapter on each resume, over the same paths list.
        adapter = new DemoAdapter(this, R.layout.demo_main_listitem, paths);
        list.setAdapter(adapter);    
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {  
        // Each mode is tested separately against the current setting, so only the branch matching
        // that one value runs.
        if(SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_OBJ_DEMO) {
            String path = paths.get(position).first;
            // Keeps the directory, the separator and the first three characters of the file name:
            // /d/p1/abc_left.jpg gives /d/p1/abc, then /d/p1/abc.obj.
            path = path.substring(0, path.lastIndexOf(File.separator)+4) + ".obj";

            doOBJDemo(path);
        }

        if(SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_OFFLINE_DEMO) {
            // Offline mode passes both images of the row; ImageUtil.getPath turns each file Uri
            // into the path the pipeline receives.
            String leftPath = paths.get(position).first;
            String rightPath = paths.get(position).second;
            doOfflineDemo(leftPath, rightPath);
        }

        if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM) {
            doOnlineDemoNoCam(paths.get(position).first, paths.get(position).second);
        }

        if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_3CAM_DEMO_NO_CAM) {      
            do3CamDemoNoCam();
        }

        if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_FULL_DEMO_NO_CAM) {
            doMultiCamDemoNoCam();
        }
    }

    private void doOBJDemo(String path) {
        File f = new File(path);

        // A missing file only logs and shows a toast; no activity is started.
        if(f.exists()) {
            Uri rUri = Uri.fromFile(f);

            // The OBJ file reaches the viewer as the intent's data Uri.
            Intent i=new Intent(this,ObjViewActivity.class);
            i.setData(rUri);
            this.startActivity(i);
        } else {
            Log.e(TAG, "OBJ not found at "+path);
            Toast.makeText(this, "OBJ not found at "+path, Toast.LENGTH_SHORT).show();
        }
    }

    private void doOfflineDemo(String leftImagePath, String rightImagePath) {

        // Always false here, so the pipeline gets the pair in list order.
        boolean swap = false;

        Intent intent = new Intent(this, DemoLocalPipeLineActivity.class);
        intent.putExtra("intent_extra_left_image_path", ImageUtil.getPath(this, Uri.fromFile(new File(leftImagePath))));
        intent.putExtra("intent_extra_right_image_path", ImageUtil.getPath(this, Uri.fromFile(new File(rightImagePath))));
        intent.putExtra("intent_swap", swap);
        startActivity(intent);
    }

    private void doOnlineDemoNoCam(final String leftImagePath, final String rightImagePath) {        
        new DemoProtocols(this, null, null, null, null);
        // Constructing the dialog starts the work: doInBackgroundAsync first, then doAfter.
        pds = new ProgressDialogShower(this, false, false, "Building up connection.") {

            @Override
            protected void doInBackgroundAsync() {
                // The first device drops its background listener, opens its own connection to the
                // configured address and announces the demo protocol; the second device only picks
                // the right image.
                if(!GlobalStorage.isDEMO_am_i_dev2()) {
                    /*dev1*/
                    GlobalStorage.stopBGConn();
                    String ip = SettingsReader.getDEMOIP(DemoMainActivity.this);;
                    Conn_new.connect(ip);


                    Log.d("Conn_new", "DEMO_1, 1");

                    // Goes to the same address connected just above.
                    Conn_new.sendProtMode(Conn_new.PROTOCOL_MODE_DEMO, ip);
                    filepath = leftImagePath;
                } else {        
                    /*dev2*/
                    filepath = rightImagePath;
                }
            }

            @Override
            protected void doAfter() {
                KeyPoints kp = new KeyPoints(DemoMainActivity.this);
                // The descriptor file sits next to the image: /d/p1/left.jpg becomes
                // /d/p1/left_kp_desc.dat. demoCodeCB is passed along and leads to onlineDemoD1 or
                // onlineDemoD2.
                kp.saveKeypoints(filepath, filepath.replace(".jpg", "_kp_desc.dat"), demoCodeCB);
            }

        };
    }


    private void onlineDemoD1(final String ip, final KeyPoints kp) {
        pds.dismiss();

        Thread t = new Thread(new Runnable() {
            public void run() {
                // The flag is false while the matrix and key points go out and is set true
                // afterwards, even when no key points were found.
                GlobalStorage.setKpSent_demo(false);

                Log.d("Conn_new", "DEMO_1, 5");
                // The camera matrix is read from camamtx.txt in the image's directory, for example
                // /d/p1/left.jpg gives /d/p1/camamtx.txt, and is sent before the key points.
                Conn_new.sendCameraMTX(CameraMatrixReader.getCameraMatrixFromFile(filepath.substring(0, filepath.lastIndexOf("/")+1)+"camamtx.txt"), ip);

                Log.d("Conn_new", "DEMO_1, 7");
                float[] kp1 = kp.getKeypoints();
                if(kp1!= null) {
                    Conn_new.sendKeyPoints(kp1, ip);
                } else {
                    Log.d(TAG, "should not happen");
                }
                GlobalStorage.setKpSent_demo(true);
            }
        });
        t.start();

        // The next activity starts without waiting for the sending thread and gets the same image
        // as its left image, and this list is closed.
        Intent intent = new Intent(this, DemoActivityD1.class);
        intent.putExtra("intent_extra_left_image_path", filepath);
        startActivity(intent);
        finish();
    }

    private void onlineDemoD2() {
        pds.dismiss();
        Intent intent = new Intent(this, DemoActivityD2.class);

        intent.putExtra("intent_extra_is_no_cam", true);
        intent.putExtra("intent_extra_right_image_path", filepath);
        startActivity(intent);
        finish();
    }

    private void do3CamDemoNoCam() {

    }

    private void doMultiCamDemoNoCam() {

    }

    private void startBGListeningforDemo() {
        if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM) {
            // In mode 6 the thread is handed to GlobalStorage instead of being started here, which
            // lets the first device stop it with stopBGConn before connecting. Modes 7 and 8 start
            // theirs here, unless the one started earlier is still listening.
            Thread t = new Thread(new BGLIstener(this).getBgListenerOnlineDemo());
            GlobalStorage.startBGConn(t);
        } else if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_3CAM_DEMO_NO_CAM) {
            if (multiCamListener == null || !multiCamListener.isAlive()) {
                multiCamListener = new Thread(new BGLIstener(this).getBgListenerMultiCamDemo());
                multiCamListener.start();
            }
        } else if (SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_FULL_DEMO_NO_CAM) {
            if (multiCamListener == null || !multiCamListener.isAlive()) {
                multiCamListener = new Thread(new BGLIstener(this).getBgListenerMultiCamDemo());
                multiCamListener.start();
            }
        }
    }


    /**
     * Acts only in the two online modes; the device role held in GlobalStorage decides which of
     * the two handoffs runs.
     */
    public DemoProtocols.finishedListener demoCodeCB= new DemoProtocols.finishedListener() {

        @Override
        public void onFinishedListener(KeyPoints kp) {
            if(SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO || SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM) {

                String ip = SettingsReader.getDEMOIP(DemoMainActivity.this);

                if(!GlobalStorage.isDEMO_am_i_dev2()) {
                    /*dev1*/
                    onlineDemoD1(ip, kp);
                } else {        
                    /*dev2*/
                    onlineDemoD2();
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        // Picks one of two menu resources depending on the automatic sensor service setting.
        if (SettingsReader.isAutomaticSensorService(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.main_menu_disabled_sensors, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean returningValue = true;
        switch (item.getItemId()) 
        {
        case R.id.menu_settings:
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            // After opening SettingsActivity, the super result is still returned, so the return
            // value is the same as in the default branch.
            returningValue = super.onOptionsItemSelected(item);
            break;
        default:
            returningValue = super.onOptionsItemSelected(item);
            break;
        }
        return returningValue;
    }
}
