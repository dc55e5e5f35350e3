/*
 * Drives the app's start screen. It shows a north arrow and GPS and orientation readouts, and it
 * starts the reconstruction flows: local runs, two-device network runs, test runs and multi-camera
 * demo runs. Button handlers and dialog callbacks pick images or peers, then hand long network
 * exchanges to ProgressDialogShower background hooks. Results come back through onActivityResult,
 * which dispatches on the request codes. Shared state lives in leftImageUri, rightImageUri,
 * patchCount, pds, filepath and the static IP_DEV_1 and IP_DEV_2, so each flow must set these
 * before the step that reads them. Sensor polling runs as a self-reposting Runnable that is
 * started and stopped around these flows.
 */
package hu.gardaria.inf.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.camera.main.CameraActivity;
import hu.gardaria.inf.communication.BGLIstener;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.DemoProtocols;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.communication.ServerThread;
import hu.gardaria.inf.communication.netwokmodules.NetworkMatching;
import hu.gardaria.inf.communication.netwokmodules.NetworkPatches;
import hu.gardaria.inf.dummy.NotSoDummy;
import hu.gardaria.inf.library.CameraUtil;
import hu.gardaria.inf.library.CommunicationUtil;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageInfo;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.gps.GPSTracker;
import hu.gardaria.inf.library.sensor.SensorData;
import hu.gardaria.inf.library.sensor.SensorService;
import hu.gardaria.inf.library.ui.ImageArrow;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD1;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD2;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.SegmentationActivity;
import hu.gardaria.inf.openglviewer.activity.ObjViewActivity;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.settings.SettingsActivity;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.IpConfigReader;
import hu.gardaria.inf.util.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so the nine
     * values from 100 to 108 must stay distinct.
     */
    public static final int ACTIVITY_RESULT_TAKE_PICTURE = 101;
    public static final int ACTIVITY_RESULT_SELECT_PICTURE = 102;
    private static final int ACTIVITY_RESULT_MAP_SHOWED = 100;
    private static final int ACTIVITY_RESULT_RECONSTRUCTION = 103;
    private static final int ACTIVITY_RESULT_SELECT_PICTURE_NET_D2 = 104;
    private static final int ACTIVITY_RESULT_SEGMENTATION = 105;
    public static final int ACTIVITY_RESULT_OPEN_OBJ = 106;
	private static final int ACTIVITY_RESULT_SELECT_PICTURE_3CAMD1 = 107;
	private static final int ACTIVITY_RESULT_SELECT_PICTURE_3CAMD2 = 108;

    /**
     * Patch count of the current run. Background hooks write it, for example from
     * receivePatchCount, and later UI steps put it into the pipeline intent, so it must be set
     * before those intents are built.
     */
    private int patchCount;
    /**
     * Extra keys this class puts into the ReconstructionPipeline intents. Test flows add IS_TEST,
     * TEST_KEY and the patch count, network flows add NETWORK_PROTOCOL_MODE, and the two path keys
     * carry the left (A) and right (B) pictures.
     */
    public static final String INTENT_EXTRA_IS_TEST = "intent_extra_is_test";
    public static final String INTENT_EXTRA_TEST_KEY = "intent_extra_test_key";
    public static final String INTENT_EXTRA_TEST_PATCH_COUNT = "intent_extra_patch_count";
    public static final String INTENT_EXTRA_LEFT_IMAGE_PATH = "intent_extra_left_image_path";
    public static final String INTENT_EXTRA_RIGHT_IMAGE_PATH = "intent_extra_right_image_path";
    public static final String INTENT_EXTRA_NETWORK_PROTOCOL_MODE = "intent_extra_net_prot_mode";

    /**
     * Addresses of the two peers. The test and reconstruction buttons run this device as #1:
     * IP_DEV_1 is its own Wi-Fi address and IP_DEV_2 is the picked device. The connect button runs
     * it as #2 and swaps the two, so each Conn_new call addresses the other side.
     */
    public static String IP_DEV_1;
    public static String IP_DEV_2;

    private Button connectButton;
    private GPSTracker gps;

    private ImageInfo imageInfo;
    private SensorService sensors;
    private SensorData mSensorData;
    private Handler mHandler;
    /**
     * Delay in milliseconds between sensor polls. mReadSensors reposts itself with this delay, so
     * 100 gives about ten refreshes per second.
     */
    private int mInterval = 100;
    /**
     * Keeps startSensorService from starting twice. stopSensorService clears it, and so does a
     * failed start.
     */
    private boolean sensorStarted = false;

    private RelativeLayout arrowWidget;
    private ImageArrow ivArrow;
    private LinearLayout gpsInformationLayout;
    private LinearLayout coordsInformationLayout;
    private LinearLayout angleInformationLayout;

    private TextView longitudeTextView;
    private TextView latitudeTextView;
    private TextView accuracyTextView;
    private TextView pitchTextView;
    private TextView rollTextView;
    private TextView yawTextView;
    private TextView inclTextView;
    private TextView horizTextView;
    private TextView vertTextView;
    private TextView avgRollTextView;

    /**
     * showInfo is the overlay visibility, toggled from the menu. manualSensorStopped makes
     * startSensorService do nothing until the user starts sensors from the menu. onCreate sets
     * both when the automatic sensor setting is off.
     */
    private boolean showInfo = true;
    private boolean manualSensorStopped = false;
    private Thread serverThread;
    private ServerThread serverRunnable;
    /**
     * True on API 11 and later when the screen size field includes the extra-large bit. The
     * options button and onPrepareOptionsMenu then swap the reported size around the menu call.
     */
    private boolean requireDirtyMenuButtonHack = false;
    

    /**
     * Picture picks waiting to be used. A null leftImageUri means the next pick for request 102 is
     * the left picture. Every consumer resets these to null, and so does the non-OK result path.
     */
    private Uri leftImageUri;
    private Uri rightImageUri;
	/**
	 * The current progress shower. Each flow replaces it, and later steps call dismiss on whatever
	 * was assigned last, so a dismiss reaches the most recent shower.
	 */
	ProgressDialogShower pds;
	/**
	 * Path of the picture used by the multi-camera demo. demoCodeCB reads it when keypoints are
	 * done, to find camamtx.txt in the same folder and to pass the path to the demo activity.
	 */
	String filepath;
   
    

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "MainActivity called");

        // Writes default values for any preference not yet set. With readAgain set to true the XML
        // is parsed even if that was done before, but values already stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preference, true);

        // Copies the MAC address and the device id into shared preferences when they are
        // available. SettingsReader is then asked for a MAC, and a null answer prompts the user to
        // turn on Wi-Fi.
        if(CommunicationUtil.getMacAddress(this) != null) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            prefs.putString("preference_mac_address", CommunicationUtil.getMacAddress(this));
            prefs.commit();
        }
        if(CommunicationUtil.getDeviceId(this) != null) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            prefs.putString("preference_device_id", CommunicationUtil.getDeviceId(this));
            prefs.commit();
        }
        if(SettingsReader.getMacAddress(this) == null) {
            Toast.makeText(this, "Please turn on WiFi first!", Toast.LENGTH_LONG).show();
        }
       
        // hide the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Menu button hack for extra large screens, only checked from API level 11 on
        requireDirtyMenuButtonHack = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0);

        // These objects are created before getCameraParameters, which writes view angles into
        // imageInfo, and before the closing startSensorService, which needs sensors.
        imageInfo = new ImageInfo();
        sensors = new SensorService(this);
        gps = new GPSTracker(this);

        // With automatic sensors off, the overlay starts hidden, and manualSensorStopped makes the
        // startSensorService call at the end of onCreate do nothing.
        if(!SettingsReader.isAutomaticSensorService(getApplicationContext())) {
            this.showInfo = false;
            this.manualSensorStopped = true;
        }

        // Opens the camera only to read its view angles, then releases it so that CameraActivity
        // can open it later.
        getCameraParameters();

        setContentView(R.layout.activity_main);

        /************ TAKE PHOTO BUTTON ************/
        Button takephotoButton = (Button) findViewById(R.id.button_takephoto);
        // Opens CameraActivity for a result; on RESULT_OK, onActivityResult clears the stored
        // camera preview orientation. A missing activity and any other start failure each show a
        // toast instead of crashing.
        if(takephotoButton != null) {
			takephotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                        startActivityForResult(intent, ACTIVITY_RESULT_TAKE_PICTURE);
                    } catch(ActivityNotFoundException e) {
                        Log.e(TAG, "Activity not found: " + e.getMessage());
                        Toast.makeText(getApplicationContext(), R.string.toast_activity_not_found, Toast.LENGTH_LONG).show();
                    } catch(Exception e) {
                        Log.e(TAG, "Error starting photo software: " + e.getMessage());
                        Toast.makeText(getApplicationContext(), hu.gardaria.inf.library.R.string.error_occurred, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        /************ TAKE PHOTO BUTTON END ************/
        
        /************ SHOW MAP BUTTON ************/
		Button showMapButton = (Button) findViewById(R.id.button_show_map);
		// Starts a multi-camera demo run as device #1. The device is first marked as not #2. Then,
		// for each demo IP, a separate thread sets up accepting, connects and sends
		// PROT_MODE_3CAM. The threads are not joined, so the keypoint work below runs alongside
		// the handshakes.
		if (showMapButton != null) {
			showMapButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    
               	 GlobalStorage.setDEMO_am_i_dev2(false);
             	 
                final ArrayList<String> ips = SettingsReader.getDEMOIPS(MainActivity.this);

                for (final String ip : ips) {
					  Thread  t = new Thread(new Runnable() {						
						@Override
						public void run() {
							 MultiConn.initAcceptConnections(MainActivity.this);

							 MultiConn.connect(ip);
							 Log.d("MultiConn", "3cam_1, 1");

							 MultiConn.sendProtMode(MultiConn.PROT_MODE_3CAM, ip);
						} 
					  });
					t.start();
                }
                // In BA test mode the picture path comes from file.txt and keypoint work starts at
                // once. In other modes the user picks a picture, and request 107 in
                // onActivityResult does the same with the picked URI. Both routes end in
                // demoCodeCB.
                if(SettingsReader.getDemoMode()==SettingsReader.DEMO_MODE_BA_TEST){
                    
                    // A shower with empty hooks serves only as a waiting dialog; demoCodeCB
                    // dismisses it when the keypoints are ready.
                    pds = new ProgressDialogShower(MainActivity.this, false, true) {
  						
  						@Override
  						protected void doInBackgroundAsync() {
  							
  							
  						}
  						
  						
  						@Override
  						protected void doAfter() {
  							
  						}
  					};
  					
				filepath= getFilePathFromFile();
  					
			
                	// Stores the peer list in GlobalStorage before keypoint work starts, as the
                	// chooser route does at request 107.
                	GlobalStorage.setMultiCamDemoIps(ips);
                    KeyPoints kp = new KeyPoints(MainActivity.this);
                    kp.saveKeypoints(filepath, "", demoCodeCB);
                }else{
                	
   		
			  	Log.d("MultiConn", "openGalleryChooser3CamD1");
         		openGalleryChooser3CamD1();
        }

               
			    }

			});

		}
		
		/************ SHOW MAP BUTTON 2 ************/
		Button showMapButton2 = (Button) findViewById(R.id.button_show_map2);
		// Starts a multi-camera demo run as device #2. The background hook waits for a peer and
		// its protocol mode, and doAfter then picks or loads the picture.
		if (showMapButton2 != null) {
			showMapButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	
                	
						pds = new ProgressDialogShower(MainActivity.this, false, true) {							
							protected void doInBackgroundAsync() {

								 
								 MultiConn.initAcceptConnections(MainActivity.this);
								 
								 
								 // Blocks until a peer connects. A null result skips the mode wait
								 // and leaves the dev2 flag as it was.
								 String server_ip = MultiConn.acceptConnection();
								 if(server_ip!=null){
	
									Log.d("MultiConn", "3cam_2, 1");
									
									int pm=-1;
									try {
										// Reads modes until PROT_MODE_3CAM arrives and logs any
										// other. The loop exits normally only on that mode, so the
										// check below matters when the wait is interrupted: pm
										// then keeps the last mode read, or -1 if none was read.
										while((pm=MultiConn.receiveProtMode(server_ip))!=MultiConn.PROT_MODE_3CAM){
											
											Log.d(TAG, "should not happen: prot mode: " +pm );
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									if(pm==MultiConn.PROT_MODE_3CAM){
										
										GlobalStorage.setDEMO_am_i_dev2(true);
										Log.d(TAG, "##################################### I AM DEV 2");

									}


									
								}
								
							}
							
	
							protected void doAfter() {
								
                            // Runs the same picture step as device #1: the chooser (request 108)
                            // outside BA test mode, or the path from file.txt with keypoints
                            // computed at once. demoCodeCB then sees the dev2 flag and opens
                            // DemoActivity3CamD2.
                            if(SettingsReader.getDemoMode()!=SettingsReader.DEMO_MODE_BA_TEST){

                              	Log.d("MultiConn", "openGalleryChooser3CamD2");

                            	openGalleryChooser3CamD2();

                            }else{
                            filepath= getFilePathFromFile();
                            KeyPoints kp = new KeyPoints(MainActivity.this);
                            kp.saveKeypoints(filepath, "", demoCodeCB);
                            }

							}
							
							// Cancelling drops both connection threads and restarts the app
							// through agressiveRestart, which ends this process.
							protected void doOnCancel(){
								MultiConn.disconnectClientThread();
							    MultiConn.disconnectServerThread();
							    
                                agressiveRestart();
							}

						};
					
                	}
           
			});

		}
		
		/************ OPTIONS MENU BUTTON ************/
        ImageView optionsMenuButton = (ImageView) findViewById(R.id.button_optionsMenuButton);
        // On flagged screens, the reported size is switched from extra-large to large before
        // openOptionsMenu, and onPrepareOptionsMenu switches it back. For size 4 (extra-large): 4
        // & ~4 = 0, then | 3 = 3 (large).
        if(optionsMenuButton != null) {
            optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (requireDirtyMenuButtonHack) {
                        Configuration config = getResources().getConfiguration();
                        config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                        config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
                    }
                    openOptionsMenu();
                }
            });
        }
        /************ OPTIONS MENU BUTTON END ************/


        /************ TEST BUTTON ************/
        Button testButton = (Button) findViewById(R.id.button_test);
        // Resets the shared stores and stops sensors, then lists the test folders. In local mode,
        // the first entry runs doLocalTest for every other entry in order, each starting its own
        // pipeline activity; any other entry runs just that key. In network mode a device dialog
        // follows.
        if (testButton != null) {
            testButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GlobalStorage.clearAll();
                    PatchData.clear();
                    stopSensorService();

                    final CharSequence items[] = Test.searchForTestFolders(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Select test case");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            if (SettingsReader.isLocalPipeline(getApplicationContext())) {
                                // local processing
                                if (item == 0) {
                                    for (int i = 1; i < items.length; i++) {
                                        String key = String.valueOf(items[i]);
                                        doLocalTest(key);
                                    }
                                } else {
                                    String key = String.valueOf(items[item]);
                                    doLocalTest(key);
                                }
                            } else {
                                // network processing
                                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Select device to communicate with");
                                builder.setItems(NotSoDummy.getDeviceIds(getApplicationContext()), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int _item) {
                                        // This device acts as #1 here: its own Wi-Fi address is
                                        // IP_DEV_1, and the picked device is IP_DEV_2, the address
                                        // that initTestOverNetworkD1 connects to.
                                        IP_DEV_1 = CommunicationUtil.getWifiIpAddress(getApplicationContext());
                                        IP_DEV_2 = NotSoDummy.getAllDevices(getApplicationContext()).get(_item).getIP();
                                        Log.d(TAG, IP_DEV_1 + " " + IP_DEV_2);

                                        final String key = String.valueOf(items[item]);
                                        // The patch count is taken before the network work, so
                                        // both test modes on device #1 can send it or pass it on.
                                        patchCount = Test.countPatches(key);

                                        pds = new ProgressDialogShower(MainActivity.this, false, false) {
                                            @Override
                                            protected void doInBackgroundAsync() {
                                                try {
                                                    // Device #1 sends RECONSTRUCTION_MODE_TEST and gets
                                                    // back device #2's protocol mode.
                                                    // PROTOCOL_MODE_CALCULATE leads to mode 2, where
                                                    // patches go to #2; any other mode leads to mode 1,
                                                    // where #2 sends its B image here.
                                                    int mode = initTestOverNetworkD1(Conn_new.RECONSTRUCTION_MODE_TEST);
                                                    if (mode == Conn_new.PROTOCOL_MODE_CALCULATE)
                                                        doNetTestMode2D1(key);
                                                    else
                                                        doNetTestMode1D1(key);

                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            protected void doAfter() { }
                                        };
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        /************ TEST BUTTON END ************/
        
        
        

        /************ SETTINGS BUTTON ************/
        Button settingsButton = (Button) findViewById(R.id.button_settings);
        // Opens the settings screen without waiting for a result.
        if(settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        /************ SETTINGS BUTTON END ************/


        /************ RECONSTRUCTION BUTTON ************/
        Button reconstructionButton = (Button) findViewById(R.id.button_reconstruction);
        // Local mode goes straight to createNewReconstruction. Network mode first asks for the
        // peer and runs this device as #1, like the test button. Any exception restarts sensors,
        // since createNewReconstruction stops them before opening the chooser.
        if(reconstructionButton != null) {
            reconstructionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if(SettingsReader.isLocalPipeline(getApplicationContext())) {
                            // local processing
                            createNewReconstruction();
                        } else {
                            // network processing
                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle("Select device to communicate with");
                            builder.setItems(NotSoDummy.getDeviceIds(getApplicationContext()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int _item) {
                                    IP_DEV_1 = CommunicationUtil.getWifiIpAddress(getApplicationContext());
                                    IP_DEV_2 = NotSoDummy.getAllDevices(getApplicationContext()).get(_item).getIP();
                                    Log.d(TAG, IP_DEV_1 + " " + IP_DEV_2);
                                    createNewReconstruction();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "Error occurred: " + e.getMessage());
                        startSensorService(); // if something goes wrong, start sensor service
                    }
                }
            });

        }
        /*************RECONSTRUCTIONC BUTTON END *************/

       

        /************ CONNECT TO SERVER ************/
        connectButton = (Button) findViewById(R.id.button_connect);
        // Runs this device as #2: the picked device becomes IP_DEV_1 and this device's own address
        // becomes IP_DEV_2, the reverse of the test and reconstruction buttons.
        if(connectButton != null) {
            connectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Select device to communicate with");
                        builder.setItems(NotSoDummy.getDeviceIds(getApplicationContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                IP_DEV_1 = NotSoDummy.getAllDevices(getApplicationContext()).get(item).getIP();
                                IP_DEV_2 = CommunicationUtil.getWifiIpAddress(getApplicationContext());
                                Log.d(TAG, IP_DEV_1 + " " + IP_DEV_2);

                                // The background hook completes the #2 side of the handshake.
                                // doAfter then branches on the reconstruction mode that device #1
                                // sent: test mode lets the user pick a test case, and
                                // reconstruction mode asks for the B picture. recMode stays 0 if
                                // the wait is interrupted.
                                pds = new ProgressDialogShower(MainActivity.this, true, true) {
                                    int recMode;

                                    @Override
                                    protected void doInBackgroundAsync() {
                                        try {
                                            recMode = initTestOverNetworkD2();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    protected void doAfter() {
                                        if(recMode == Conn_new.RECONSTRUCTION_MODE_TEST) { doNetTestD2(); } // network test
                                        else if(recMode == Conn_new.RECONSTRUCTION_MODE_RECONSTRUCTION) { doNetReconD2(); } // network reconstruction
                                    }

                                    // Cancelling tells Conn_new to stop waiting and restarts the
                                    // app process.
                                    protected void doOnCancel(){
                                        Conn_new.dontWaitAnyMore();
                                        agressiveRestart();
                                    }
                                };
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                }
            });
        }
        /************ CONNECT TO SERVER END ************/

        addImageArrowToLayout();

        // Runs after addImageArrowToLayout, so the arrow widget exists when its visibility is set;
        // setArrowAngleVisibility skips a null widget.
        setOverlayLayoutVisibility(showInfo);

        // Both receivers are unregistered in onDestroy. The GPS receiver resumes tracking whenever
        // location providers change.
        registerReceiver(ConnectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.i(TAG, "Register Connectivitiy BroadcastReceiver.");
        registerReceiver(GpsStatusChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        Log.i(TAG, "Register GPS BroadcastReceiver.");


        
        
        // Only logs how many configured devices IpConfigReader reports; a null list is logged as
        // none found.
        if(IpConfigReader.getIpAddresses(this) == null) {
            Log.i(TAG, "Devices not found.");
        } else {
            Log.i(TAG,
                    String.valueOf(IpConfigReader.getIpAddresses(this).size()) + " device(s) found.");
        }

        refreshConnectButtonText();
        startSensorService();
    }
    
    
    /**
     * Callback run when KeyPoints.saveKeypoints finishes in the multi-camera demo. On device #1 it
     * dismisses the wait dialog and starts, per peer IP, a thread that sends the camera matrix and
     * keypoints. It then opens DemoActivity3CamD1 without waiting for those threads;
     * GlobalStorage's per-IP sent flag records when each send is done. On device #2 it only
     * dismisses the dialog and opens DemoActivity3CamD2.
     */
    DemoProtocols.finishedListener demoCodeCB = new DemoProtocols.finishedListener() {
	
				
		@Override
		public void onFinishedListener(KeyPoints kp) {
			if(!GlobalStorage.isDEMO_am_i_dev2()){
				final  ArrayList<String> ips = SettingsReader.getDEMOIPS(MainActivity.this);
				pds.dismiss();

          
            for(Iterator<String> iterator = ips.iterator(); iterator.hasNext();) {
                final String ip = iterator.next();
                
                // The keypoint array is fetched on the callback's thread and captured by each
                // sender thread. A null array is only logged, and the sent flag is still set.
                final float [] kp1 = kp.getKeypoints();
				 Thread  t = new Thread(new Runnable() {
						
					@Override
					public void run() {
						 // The flag is cleared first, so this peer reads as pending until both
						 // sends below finish.
						 GlobalStorage.setKpSent_demo3Cam(false, ip);
						 Log.d("MultiConn", "DEMO_3Cam_1, 5, ip: " + ip);

						 
						 // The camera matrix file sits in the picture's folder: for
						 // photos/scene/img.jpg, the cut keeps photos/scene/ and reads
						 // photos/scene/camamtx.txt.
						 float[] cam = hu.gardaria.inf.util.CameraMatrixReader.getCameraMatrixFromFile(filepath.substring(0, filepath.lastIndexOf("/")+1)+"camamtx.txt");
                			MultiConn.sendCameraMTX(cam, ip);
                			GlobalStorage.setCamMtx(cam);
                			Log.d("MultiConn", "DEMO_3Cam_1, 7, ip: " + ip);

						 
		               if(kp1!=null){
						MultiConn.sendKeyPoints(kp1, ip);
		               }else{
		            	   Log.d(TAG, "should not happen");
		               }
							GlobalStorage.setKpSent_demo3Cam(true, ip);

					}
				 });
				 t.start();
            }

            Intent intent = new Intent(MainActivity.this, DemoActivity3CamD1.class);
        	intent.putExtra(INTENT_EXTRA_LEFT_IMAGE_PATH, filepath);
            startActivity(intent);
            
            
            }else{
            	pds.dismiss();
            	Intent intent = new Intent(MainActivity.this, DemoActivity3CamD2.class);
            	intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, filepath);
                startActivity(intent);
            }

		}
      };
      

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Registers this activity as current in GlobalStorage; onPause clears it. In demo mode the
        // start screen is skipped: CameraActivity opens, the device is reset to #1, the background
        // listener starts and this activity finishes.
        super.onResume();

        GlobalStorage.setmCurrentActivity(this);

        /********* DEMO CODE_FOR_MAIN **********/

        if (SettingsReader.getIsDEMO()) {

        	Intent intent = new Intent(this, CameraActivity.class);
            startActivity(intent);
         		   
   
     	 GlobalStorage.setDEMO_am_i_dev2(false);

     	 startBGListeningforDemo();

        	 finish();
        
        }
        /********* DEMO CODE_END **********/

    }
    
	@Override
	protected void onPause() {
		super.onPause();

        Log.d(TAG, "pause");

		
		GlobalStorage.setmCurrentActivity(null);
	}

    private void startBGListeningforDemo() {
		// The online demo hands its listener thread to GlobalStorage.startBGConn instead of
		// starting it here. The 3-cam and full demos start the same multi-cam listener directly,
		// and other modes start nothing.
		if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO) {
			  Thread  t = new Thread( new BGLIstener(this).
						getBgListenerOnlineDemo());
			  GlobalStorage.startBGConn(t);
		} else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO) {
			  Thread  t = new Thread(new BGLIstener(this).
						getBgListenerMultiCamDemo());
			  t.start();
		}  else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO) {
			  Thread  t = new Thread(new BGLIstener(this).
						getBgListenerMultiCamDemo());
			  t.start();
		}

	}
  

    private void doLocalTest(String key) {
        // Starts the pipeline on a test case's fixed image pair. For key t01 the pictures are
        // IMAGE_DIR/t01/t01_a_rgb.jpg and IMAGE_DIR/t01/t01_b_rgb.jpg, and the patch count comes
        // from Test.countPatches.
        patchCount = 0;
        patchCount = Test.countPatches(key);

        Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
        intent.putExtra(INTENT_EXTRA_IS_TEST, true);
        intent.putExtra(INTENT_EXTRA_TEST_KEY, key);
        intent.putExtra(INTENT_EXTRA_TEST_PATCH_COUNT, patchCount);
        intent.putExtra(INTENT_EXTRA_LEFT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_a_rgb.jpg");
        intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_b_rgb.jpg");

        startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
    }

    private int initTestOverNetworkD2() throws InterruptedException {
        // Device #2's side of the handshake. It starts accepting, then sends the protocol mode
        // (SEND_DATA when the send-data setting is on, CALCULATE otherwise), then blocks until #1
        // sends the reconstruction mode, which it returns.
        Conn_new.acceptConnections(this);

        Log.d("Conn_new", "Dev2, 1");

        int mode = SettingsReader.isSendData(this)? Conn_new.PROTOCOL_MODE_SEND_DATA : Conn_new.PROTOCOL_MODE_CALCULATE;
        Log.d("Conn_new", "Dev2, 2");
        Conn_new.sendProtMode(mode, IP_DEV_1);
        Log.d("Conn_new", "Dev2, 2.5");

        	Log.d("Conn_new", "Dev2, 3");
        
        Log.d("Conn_new", "Dev2, 4");
		return Conn_new.receiveRecMode();

    }

    private int initTestOverNetworkD1(int recMode) throws InterruptedException {
        // Device #1's side: connects to IP_DEV_2, blocks for #2's protocol mode, then sends the
        // caller's reconstruction mode and returns the protocol mode. The receive comes before the
        // send to mirror initTestOverNetworkD2, which sends first and then receives.
        Conn_new.connect(IP_DEV_2);
        Log.d("Conn_new", "Dev1, 1");
        Log.d("Conn_new", "Dev1, 2");
        int mode = Conn_new.receiveProtMode();
        Log.d("Conn_new", "Dev1, 2.5");

        Log.d("Conn_new", "Dev1, 3");
        Log.d("Conn_new", "Dev1, 4");
        
		Conn_new.sendRecMode(recMode, IP_DEV_2);

        return mode;
    }


    /**
     * Network reconstruction on device #2: lets the user pick the B picture.
     */
    private void doNetReconD2() {
            // Only opens the B picture chooser (request 104); onActivityResult then starts mode 1
            // or mode 2 according to the send-data setting.
            openGalleryChooserD2();
    }


    private void doNetReconMode1D2() {
        /*
         * Data sending true - mode 1
         */
        pds = new ProgressDialogShower(MainActivity.this, true, false) {
            // Mode 1 on device #2: sends the picked B picture as a bitmap, plus the camera matrix,
            // to #1. It then waits for the result and records the right path for
            // PatchViewActivity, which doAfter opens. rightImageUri is cleared once its path is
            // read, so a later chooser result is accepted again.
            @Override
            protected void doInBackgroundAsync() {
                try {
                    Log.d("Conn_new", "Dev2, 4.5");
                    Log.d("Conn_new", "Dev2, 5");
                    Log.d("Conn_new", "Dev2, 6");
                    String right = getRealPathFromURI(rightImageUri);
                    rightImageUri = null;
                    Bitmap b = BitmapFactory.decodeFile(right);
                    Conn_new.sendImageB(b, IP_DEV_1);
                    Log.d("Conn_new", "Dev2, 7");
                    Log.d("Conn_new", "Dev2, 8");
                    Conn_new.sendCameraMTX(CameraMatrixReader.getCameraMatrixFromFile(), IP_DEV_1);
                    Log.d("Conn_new", "Dev2, 9");
                    Log.d("Conn_new", "Dev2, 10");
                    Conn_new.receiveResult(IP_DEV_1);
                    PatchData.getInstance().setRightPath(right);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void doAfter() {
                Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
                startActivity(intent);
            }
        };
    }

    private void doNetReconMode2D2() {
        /*
         * Data sending false - mode 2
         */
        pds = new ProgressDialogShower(MainActivity.this, true, false) {
            // Mode 2 on device #2: only the patch count is received here. doAfter passes it, with
            // the B picture path, to the pipeline in CALCULATE mode.
            @Override
            protected void doInBackgroundAsync() {
                Log.d("Conn_new", "Dev2, 5");
                Log.d("Conn_new", "Dev2, 6");
                try {
                    patchCount = Conn_new.receivePatchCount();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void doAfter() {
                String right = getRealPathFromURI(rightImageUri);
                rightImageUri = null;
                Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
                intent.putExtra(INTENT_EXTRA_NETWORK_PROTOCOL_MODE, Conn_new.PROTOCOL_MODE_CALCULATE);
                intent.putExtra(INTENT_EXTRA_TEST_PATCH_COUNT, patchCount);
                intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, right);
                startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
            }
        };
    }

    /**
     * Network reconstruction on device #1 with the selected left picture.
     * @param prot_mode - protocol mode received from device #2
     * @throws InterruptedException
     */
    private void doNetReconD1(int prot_mode) throws InterruptedException {
        // SEND_DATA clears leftImageUri now. The other mode keeps it, because the segmentation
        // result handler reads it again to get the left path.
        String left = getRealPathFromURI(leftImageUri);
        if(prot_mode == Conn_new.PROTOCOL_MODE_SEND_DATA) {
            leftImageUri = null;
            doNetReconMode1D1(left);
        } else {
            doNetReconMode2D1Part1(left);
        }
    }

    private void doNetReconMode1D1(String left) throws InterruptedException {
        /*
         * Data sending true - mode 1
         */
        Log.d("Conn_new", "Dev1, 4.5");
        Log.d("Conn_new", "Dev1, 5");
        Log.d("Conn_new", "Dev1, 6");
        // Blocks until device #2 sends its B image, writes it at JPEG quality 100 to
        // IMAGE_DIR/temp/temp.jpg, and starts the local pipeline with that file as the right
        // picture. A failed write is only logged, and the pipeline still starts with that path.
        Bitmap b = Conn_new.receiveImageB();

        // Waiting for image
        FileOutputStream out = null;
        try {
            File f = new File(GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator);
            f.mkdirs();
            out = new FileOutputStream(GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator + "temp.jpg");
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Waiting for image end
        Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
        intent.putExtra(INTENT_EXTRA_NETWORK_PROTOCOL_MODE, Conn_new.PROTOCOL_MODE_SEND_DATA);
        intent.putExtra(INTENT_EXTRA_LEFT_IMAGE_PATH, left);
        intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator + "temp.jpg");
        // progress dialog displays while loading activity
        pds.dismiss();
        startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
    }

    /**
     * Starts the segmentation of the left picture.
     * @param left path of the left picture
     * @throws InterruptedException
     */
    private void doNetReconMode2D1Part1(String left) throws InterruptedException {
        // First half of mode 2 on device #1: the dialog is dismissed before the segmentation
        // screen opens. Its RESULT_OK comes back as request 105, which runs doNetReconMode2D1Part2
        // in a new shower.
        Log.d("Conn_new", "Dev1, 5");
        pds.dismiss();
        Intent intent = new Intent(MainActivity.this, SegmentationActivity.class);
        intent.putExtra("intent_extra_image_path", left);
        startActivityForResult(intent, ACTIVITY_RESULT_SEGMENTATION);
    }

    /**
     * Sends the segmented patches of the left picture to device #2.
     * @param left path of the left picture
     * @throws InterruptedException
     */
    private void doNetReconMode2D1Part2(String left) throws InterruptedException {
        // The patch count is the size of GlobalStorage's patch list at this point. Device #2 is
        // sent the count, then the camera matrix, then the patches, then optionally keypoints.
        // With matchings on, netReconMode2D1End runs from the NetworkMatching listener; otherwise
        // it runs directly.
        patchCount = GlobalStorage.getPatches().size();
        leftImageUri = null;
        /*
         * Data sending false - mode 2
         */
        Log.d("Conn_new", "Dev1, 6");
        Conn_new.sendPatchCount(patchCount, IP_DEV_2);
        Log.d("Conn_new", "Dev1, 7");
        Log.d("Conn_new", "Dev1, 8");
        Conn_new.sendCameraMTX(CameraMatrixReader.getCameraMatrixFromFile(), IP_DEV_2);
        Log.d("Conn_new", "Dev1, 9");
        NetworkPatches npr = new NetworkPatches(IP_DEV_2, patchCount);
        npr.sendPatches();
        if(SettingsReader.isCalcMAtchings(getApplicationContext())) { // user setting - calculate matchings
            Log.d("Conn_new", "Dev1, 10");
            Log.d("Conn_new", "Dev1, 11");

            // this listener returns back from matching sending phase
            ReconstructionPipeline.IFinishedListener finishListener = new ReconstructionPipeline.IFinishedListener() {
                @Override
                public void onFinishedListener(int type, Object... obj) {
                    try {
                        netReconMode2D1End(left);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            NetworkMatching nm = new NetworkMatching(this, IP_DEV_2, left, finishListener);
            nm.sendKeyPoints();
        }
        else {
            netReconMode2D1End(left);
        }
    }

    private void netReconMode2D1End(String left) throws InterruptedException {
        // Waits for device #2's result, drops both connection threads, records the left path for
        // PatchViewActivity and opens it. The dismiss targets the shower that ran the segmentation
        // step.
        Log.d("Conn_new", "Dev1, 12");
        Log.d("Conn_new", "Dev1, 13");
        Conn_new.receiveResult(IP_DEV_2);
        Conn_new.disconnectClientThread();
        Conn_new.disconnectServerThread();
        PatchData.getInstance().setLeftPath(left);
        Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
        pds.dismiss();
        startActivity(intent);
    }

    private void doNetTestMode1D1(String key) throws InterruptedException {
        /*
         * Data sending true - mode 1
         */
        Log.d("Conn_new", "Dev1, 4.5");
        Log.d("Conn_new", "Dev1, 5");
        Log.d("Conn_new", "Dev1, 6");
        // Test version of doNetReconMode1D1: it receives the image and writes temp.jpg the same
        // way, but the pipeline also gets the test key and patch count, and the left picture is
        // the key's _a_rgb.jpg.
        Bitmap b = Conn_new.receiveImageB();

        // Waiting for image
        FileOutputStream out = null;
        try {
            File f = new File(GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator);
            f.mkdirs();
            out = new FileOutputStream(GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator + "temp.jpg");
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Waiting for image end
        Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
        intent.putExtra(INTENT_EXTRA_IS_TEST, true);
        intent.putExtra(INTENT_EXTRA_TEST_KEY, key);
        intent.putExtra(INTENT_EXTRA_TEST_PATCH_COUNT, patchCount);
        intent.putExtra(INTENT_EXTRA_NETWORK_PROTOCOL_MODE, Conn_new.PROTOCOL_MODE_SEND_DATA);
        intent.putExtra(INTENT_EXTRA_LEFT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_a_rgb.jpg");
        intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + File.separator + "temp" + File.separator + "temp.jpg");
        // progress dialog displays while loading activity
        pds.dismiss();
        startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
    }

    private void doNetTestMode2D1(final String key) throws InterruptedException {
        /*
         * Data sending false - mode 2
         */
        Log.d("Conn_new", "Dev1, 5");
        Log.d("Conn_new", "Dev1, 6");

        // Test version of mode 2 on device #1: sends the patch count counted for the key, the
        // key's A camera matrix, and the patches found under IMAGE_DIR/key/key.
        Conn_new.sendPatchCount(patchCount, IP_DEV_2);

        Log.d("Conn_new", "Dev1, 7");
        Log.d("Conn_new", "Dev1, 8");
        
        	Conn_new.sendCameraMTX(NotSoDummy.getCameraMatrixAFloatArray(key), IP_DEV_2);
        Log.d("Conn_new", "Dev1, 9");
        NetworkPatches npr = new NetworkPatches(IP_DEV_2, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key, patchCount);
        // ROI numbers in the test folder start at 1 while storage indices start at 0, so index 0
        // holds ROI 1 and index patchCount-1 holds ROI patchCount.
        for (int i = 0; i < patchCount; i++) {
            GlobalStorage.addToRois(i, NotSoDummy.readRoi(key, i + 1));
        }
        npr.sendPatches();

        if (SettingsReader.isCalcMAtchings(getApplicationContext())) { // user setting - calculate matchings
            Log.d("Conn_new", "Dev1, 10");
            Log.d("Conn_new", "Dev1, 11");

            // this listener returns back from matching sending phase
            ReconstructionPipeline.IFinishedListener finishListener = new ReconstructionPipeline.IFinishedListener() {
                @Override
                public void onFinishedListener(int type, Object... obj) {
                    try {
                        netTestMode2D1End(key);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            NetworkMatching nm = new NetworkMatching(this, IP_DEV_2, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_a_rgb.jpg", finishListener);
            nm.sendKeyPoints();
        } else {
            netTestMode2D1End(key);
        }
    }

    private void netTestMode2D1End(final String key) throws InterruptedException {
        Log.d("Conn_new", "Dev1, 12");
        Log.d("Conn_new", "Dev1, 13");
        // Ends the same way as netReconMode2D1End, with the key's A picture as the left path.
        Conn_new.receiveResult(IP_DEV_2);
        
        Conn_new.disconnectClientThread();
        Conn_new.disconnectServerThread();
        PatchData.getInstance().setLeftPath(GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_a_rgb.jpg");
        Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
        pds.dismiss();
        startActivity(intent);
    }

    private void doNetTestD2() {
        // Test step on device #2 after #1 chose test mode: the user picks a test case, and the
        // send-data setting, read again here, chooses mode 1 or mode 2. The choice matches the
        // mode #2 announced in initTestOverNetworkD2 as long as the setting has not changed.
        final CharSequence items[] = Test.searchForTestFolders(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Select test case (This is device #2. Device #1: " + IP_DEV_1 + ")");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String key = String.valueOf(items[item]);
                if (SettingsReader.isSendData(getApplicationContext()))
                    doNetTestMode1D2(key);
                else
                    doNetTestMode2D2(key);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doNetTestMode1D2(final String key) {
        /*
         * Data sending true - mode 1
         */
        pds = new ProgressDialogShower(MainActivity.this, true, false) {
            @Override
            protected void doInBackgroundAsync() {
                try {
                    // Mode 1 test on device #2: sends the key's B picture and B camera matrix to
                    // #1, waits for the result, and records the right path before
                    // PatchViewActivity opens.
                    Log.d("Conn_new", "Dev2, 4.5");
                    Log.d("Conn_new", "Dev2, 5");
                    Log.d("Conn_new", "Dev2, 6");
                    Bitmap b = BitmapFactory.decodeFile(GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_b_rgb.jpg");
                    Conn_new.sendImageB(b, IP_DEV_1);
                    Log.d("Conn_new", "Dev2, 7");
                    Log.d("Conn_new", "Dev2, 8");
                    Conn_new.sendCameraMTX(NotSoDummy.getCameraMatrixBFloatArray(key), IP_DEV_1);
                    Log.d("Conn_new", "Dev2, 9");
                    Log.d("Conn_new", "Dev2, 10");
                    Conn_new.receiveResult(IP_DEV_1);
                    PatchData.getInstance().setRightPath(GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_b_rgb.jpg");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void doAfter() {
                Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
                startActivity(intent);
            }
        };
    }

    private void doNetTestMode2D2(final String key) {
        /*
         * Data sending false - mode 2
         */
        pds = new ProgressDialogShower(MainActivity.this, true, false) {
            @Override
            protected void doInBackgroundAsync() {
                // Mode 2 test on device #2: receives the patch count, then runs the pipeline on
                // the key's B picture in CALCULATE mode.
                Log.d("Conn_new", "Dev2, 5");
                Log.d("Conn_new", "Dev2, 6");
                try {
                    patchCount = Conn_new.receivePatchCount();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void doAfter() {
                Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
                intent.putExtra(INTENT_EXTRA_IS_TEST, true);
                intent.putExtra(INTENT_EXTRA_TEST_KEY, key);
                intent.putExtra(INTENT_EXTRA_NETWORK_PROTOCOL_MODE, Conn_new.PROTOCOL_MODE_CALCULATE);
                intent.putExtra(INTENT_EXTRA_TEST_PATCH_COUNT, patchCount);
                intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, GlobalUtil.IMAGE_DIR + "/" + key + "/" + key + "_b_rgb.jpg");
                startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
            }
        };
    }

    private void createNewReconstruction() {
        // Starts a fresh reconstruction: clears the shared stores, picks the next process folder
        // under RECONSTRUCTION_RESULT_DIR, stops sensors and opens the chooser. The pick is taken
        // as the left picture when leftImageUri is null, as it is after a cancel or a finished
        // run.
        patchCount = 0;
        GlobalStorage.clearAll();
        PatchData.clear();
        createNewProcessFolder(new File(GlobalUtil.RECONSTRUCTION_RESULT_DIR));
        stopSensorService();

        openGalleryChooser();
    }

    private void createNewProcessFolder(File rootDir) {
        if (rootDir != null) {
            File[] files = rootDir.listFiles();
            // Walks the subdirectories and takes the first zero-padded name (001, 002 and so on,
            // for counts below 100) that does not exist yet. With 000 and 001 present, the first
            // directory tries 001, which exists, and the second tries 002, which is missing, so
            // the id is 002. With no subdirectories, or a null listing, the id is 000. If every
            // candidate exists, the last one tried is kept.
            int dirCount = 0;
            String subDir = "000";

            // if any folder exist in the root directory, we'll count them
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        subDir = String.valueOf(dirCount);
                        dirCount++;
                        if (dirCount < 10) {
                            subDir = "00" + dirCount;
                        } else if (dirCount < 100) {
                            subDir = "0" + dirCount;
                        }
                        File tmp = new File(rootDir.getAbsolutePath() + "/" + subDir);
                        if(!tmp.exists()) {
                            break;
                        }
                    }
                }
            }
            // The folder itself is not created here; GlobalStorage only keeps the root path and
            // the id.
            GlobalStorage.setModuleRootPath(rootDir.getAbsolutePath());
            GlobalStorage.setProcessId(subDir);
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };

        CursorLoader loader;
        // CursorLoader's constructor throws on a thread without a Looper, as when it is called
        // from a shower's background hook. The catch prepares a Looper and retries. A thread needs
        // this only once, since later calls find the Looper already there.
        try {
            loader = new CursorLoader(this, contentUri, proj, null, null, null);
        } catch (RuntimeException e) {
            Looper.prepare();
            loader = new CursorLoader(this, contentUri, proj, null, null, null);
        }

        // Returns the file path column of the first row. An empty result makes getString throw,
        // and the callers' catch blocks turn that into a toast. A file URI, which no provider
        // answers, is its own path (as in ImageUtil.getPath).
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) return contentUri.getPath();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * The five choosers differ only in title and request code, and the code decides the
     * onActivityResult branch: 102 for the left and right picks, 104 for device #2's B picture,
     * 106 for the OBJ viewer, and 107 and 108 for the demo devices.
     */
    private void openGalleryChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select picture"), ACTIVITY_RESULT_SELECT_PICTURE);
    }

    private void openGalleryChooserD2() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select B picture"), ACTIVITY_RESULT_SELECT_PICTURE_NET_D2);
    }

    private void openGalleryChooserOBJ() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select scene"), ACTIVITY_RESULT_OPEN_OBJ);
    }
    
    

	protected void openGalleryChooser3CamD1() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select scene"), ACTIVITY_RESULT_SELECT_PICTURE_3CAMD1);
        
	}
	
	protected void openGalleryChooser3CamD2() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select scene"), ACTIVITY_RESULT_SELECT_PICTURE_3CAMD2);
        
	}
	

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code only for RESULT_OK; every other result code takes the
        // final branch, whatever the request was.
        if (resultCode == RESULT_OK) {
            if(requestCode == ACTIVITY_RESULT_TAKE_PICTURE) {
                GlobalStorage.setCameraPreviewOrientation(null);
            } else if (requestCode == ACTIVITY_RESULT_RECONSTRUCTION) {
                Toast.makeText(this, hu.gardaria.inf.library.R.string.toast_reconstruction_finished, Toast.LENGTH_LONG).show();
            } else if (requestCode == ACTIVITY_RESULT_SELECT_PICTURE) {
                // Request 102 runs a two-pick sequence on leftImageUri: the first pick becomes the
                // left picture and the next one the right picture. Local mode tries to find the
                // pair by itself and feeds the right picture back through a recursive call.
                if (data.getData() != null) {
                    try {
                        if (leftImageUri == null) {
                            leftImageUri = data.getData();
                            // LOCAL TEST PROCESSING
                            if(SettingsReader.isLocalPipeline(getApplicationContext())) {
                            	
                            	// look for the paired a/b picture next to the selected one
                                String leftPath = getRealPathFromURI(leftImageUri);
                                String rightPath = "";
                                // The marker is the character five places before the last dot: for
                                // a path ending t01_a_rgb.jpg, that character is the 'a'. An 'a'
                                // pick maps to its 'b' partner as the right picture; a 'b' pick
                                // becomes the right picture and its 'a' partner the left. A path
                                // too short or without a dot makes charAt throw, and the catch
                                // below shows a toast.
                                if(leftPath.charAt(leftPath.lastIndexOf(".") - 5) == 'a') {
                                    StringBuilder pairedPath = new StringBuilder(leftPath);
                                    pairedPath.setCharAt(leftPath.lastIndexOf(".") - 5, 'b');
                                    rightPath = pairedPath.toString();
                                }else if(leftPath.charAt(leftPath.lastIndexOf(".") - 5) == 'b') {
                                    StringBuilder pairedPath = new StringBuilder(leftPath);
                                    pairedPath.setCharAt(leftPath.lastIndexOf(".") - 5, 'a');
                                    rightPath = leftPath;
                                    leftPath = pairedPath.toString();
                                    leftImageUri = Uri.fromFile(new File(leftPath));
                                }
                                // If the name holds neither 'a' nor 'b' there, rightPath stays empty
                                // and no such file exists, so the chooser opens again.
                                // leftImageUri keeps the first pick, so the next pick is taken as
                                // the right picture.
                                File f = new File(rightPath);
                                if (f.exists()) {
                                    rightImageUri = Uri.fromFile(f);
                                } else {
                                	openGalleryChooser();
                                    return;
                                }

                                // The right URI is fed back as a new result with the same codes.
                                // Since leftImageUri is now set, the recursive call takes the
                                // second-pick branch and starts the pipeline.
                                data.setData(rightImageUri);
                                onActivityResult(requestCode, resultCode, data);
                            } else {

                                // NET TEST PROCESSING
                                pds = new ProgressDialogShower(MainActivity.this, false, false) {
                                    @Override
                                    protected void doInBackgroundAsync() {
                                        try {
                                            int prot_mode = initTestOverNetworkD1(Conn_new.RECONSTRUCTION_MODE_RECONSTRUCTION);
                                            doNetReconD1(prot_mode);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    protected void doAfter() { }
                                };
                            }
                        } else {
                            // Second pick: both URIs are resolved through ImageUtil.getPath and
                            // cleared before the pipeline starts, so the next run begins with a
                            // left pick again.
                            rightImageUri = data.getData();
                            Intent intent = new Intent(MainActivity.this, ReconstructionPipeline.class);
                            intent.putExtra(INTENT_EXTRA_LEFT_IMAGE_PATH, ImageUtil.getPath(this, leftImageUri));
                            intent.putExtra(INTENT_EXTRA_RIGHT_IMAGE_PATH, ImageUtil.getPath(this, rightImageUri));
                            leftImageUri = null;
                            rightImageUri = null;
                            startActivityForResult(intent, ACTIVITY_RESULT_RECONSTRUCTION);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting bitmap: " + e.getMessage());
                        Toast.makeText(this, "Error loading bitmap!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (requestCode == ACTIVITY_RESULT_SELECT_PICTURE_NET_D2) {
                if (data.getData() != null) {
                    try {
                        // A B picture is accepted only while rightImageUri is empty; both the mode
                        // 1 and mode 2 starters clear it after reading its path.
                        if (rightImageUri == null) {
                            rightImageUri = data.getData();
                            if (SettingsReader.isSendData(getApplicationContext()))
                                doNetReconMode1D2(); // data sending true - send image to device #1
                            else
                                doNetReconMode2D2(); // data sending false - receive patch count
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting bitmap: " + e.getMessage());
                        Toast.makeText(this, "Error loading bitmap!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (requestCode == ACTIVITY_RESULT_SELECT_PICTURE_3CAMD1) {
                if (data.getData() != null) {
                    try {

                		// Demo device #1 after the chooser. The dialog-only shower is created
                		// first, so demoCodeCB has something to dismiss. filepath is set for the
                		// camera matrix lookup, and keypoints are computed from the picked URI.
                		pds = new ProgressDialogShower(MainActivity.this, false, true) {
  						
  						@Override
  						protected void doInBackgroundAsync() {
  							
  							
  						}
  						
  						
  						@Override
  						protected void doAfter() {
  							
  						}
  					};
                		
                        leftImageUri = data.getData();
                        filepath= getRealPathFromURI(leftImageUri);

                        ArrayList<String> ips = SettingsReader.getDEMOIPS(MainActivity.this);
                        GlobalStorage.setMultiCamDemoIps(ips);
                        
                        KeyPoints kp = new KeyPoints(MainActivity.this);
                        kp.saveKeypoints(leftImageUri, "", demoCodeCB);
                    	
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting bitmap: " + e.getMessage());
                        Toast.makeText(this, "Error loading bitmap!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (requestCode == ACTIVITY_RESULT_SELECT_PICTURE_3CAMD2) {
                if (data.getData() != null) {
                    try {
                    	// Demo device #2 after the chooser. No new shower is made here, so the one
                    	// that ran showMapButton2's wait is the one demoCodeCB dismisses.
                    	rightImageUri = data.getData();
          			filepath= getRealPathFromURI(rightImageUri);


                    	KeyPoints kp = new KeyPoints(MainActivity.this);
                    	kp.saveKeypoints(rightImageUri, "", demoCodeCB);
                    	
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting bitmap: " + e.getMessage());
                        Toast.makeText(this, "Error loading bitmap!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if(requestCode == ACTIVITY_RESULT_SEGMENTATION) {
                // Segmentation has finished. The second half of mode 2 runs in a background hook,
                // where getRealPathFromURI may need its Looper fallback.
                pds = new ProgressDialogShower(MainActivity.this, false, false) {
                    @Override
                    protected void doInBackgroundAsync() {
                        String left = getRealPathFromURI(leftImageUri);
                        leftImageUri = null;
                        try {
                            doNetReconMode2D1Part2(left);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void doAfter() { }
                };
            } else if (requestCode == ACTIVITY_RESULT_OPEN_OBJ) {
                if (data.getData() != null) {
                    try {
                        Uri uri = data.getData();
                        String _path = getRealPathFromURI(uri);
                        // Builds the OBJ path from the picked file's folder plus the first three
                        // characters of its name: for .../001/abc_rgb.jpg the cut keeps
                        // .../001/abc, giving .../001/abc.obj. A missing file is reported in a
                        // toast.
                        _path = _path.substring(0, _path.lastIndexOf(File.separator) + 4) + ".obj";
                        File f = new File(_path);
                        if (f.exists()) {
                            Uri rUri = Uri.fromFile(f);

                            Intent i = new Intent(this, ObjViewActivity.class);
                            i.setData(rUri);
                            startActivity(i);
                        } else {
                            Log.e(TAG, "OBJ not found at " + _path);
                            Toast.makeText(this, "OBJ not found at " + _path, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting bitmap: " + e.getMessage());
                        Toast.makeText(this, "Error loading bitmap!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // This runs for a non-OK result from any request, including segmentation and the demo
            // choosers. Sensors restart unless the user stopped them from the menu.
            startSensorService();
            /*
             * If something went wrong with the image, reset pics
             * - resultCode != OK if user presses the back button
             */
            leftImageUri = null;
            rightImageUri = null;
        }
    }
    
    private String getFilePathFromFile() {
		// Returns the first line of Collaborative/Files/file.txt on external storage, which the
		// demo uses as its picture path. A missing file or a read error gives null, and so does an
		// empty file, since readLine returns null at the end of the stream.
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/Collaborative/Files/file.txt");

		
		if(f.exists()){
           try {
			BufferedReader br= new BufferedReader(new FileReader(f));
			String s= br.readLine();
			br.close();
			return s;
           } catch (IOException e) {
			e.printStackTrace();
           }
		}

		return null;
	}

    private boolean isServerThreadAlive() {
        // True only when Wi-Fi has an address and both the server runnable and its thread are
        // alive; any null among them counts as not alive.
        return CommunicationUtil.getWifiIpAddress(this) != null &&
                serverRunnable != null && serverRunnable.isAlive() &&
                serverThread != null && serverThread.isAlive();
    }

    private void refreshConnectButtonText() {
        // Shows the disconnect text in green while the server is alive, and the connect text in a
        // light red (255, 75, 75) otherwise.
        if(connectButton != null) {
            connectButton.setText(isServerThreadAlive() ?
                    getString(R.string.button_disconnect) : getString(R.string.button_connect));
            connectButton.setTextColor(isServerThreadAlive() ? Color.GREEN : Color.rgb(255, 75, 75));
        }
    }

    private void wifiStateChanged() {
    }

    private BroadcastReceiver ConnectivityChangedReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifiStateChanged();
        }
    };

    private BroadcastReceiver GpsStatusChangedReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On any location provider change, tracking is resumed and the GPS provider's state is
            // only logged; the resume also runs when GPS has just been turned off.
            if(gps != null)
                gps.resume();
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(isGpsEnabled)
                Log.i(TAG, "GPS is enabled.");
            else
                Log.i(TAG, "GPS is disabled.");
        }
    };

    private void addImageArrowToLayout() {
        // Wraps the arrow in its own RelativeLayout pinned to the top right with 15-pixel margins,
        // so setArrowAngleVisibility can hide it as one widget. A missing main layout leaves the
        // widget unattached, and errors are only logged.
        try {
            arrowWidget = new RelativeLayout(this);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rp.setMargins(15, 15, 15, 15);

            ivArrow = new ImageArrow(this);
            ivArrow.setLayoutParams(rp);
            arrowWidget.addView(ivArrow);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
            if(layout != null) {
                layout.addView(arrowWidget);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding image arrow to layout: " + e.getMessage());
        }
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy(){
        // Undoes onCreate's setup: sensors stop, and both receivers registered there are
        // unregistered.
        super.onDestroy();

        stopSensorService();
        unregisterReceiver(ConnectivityChangedReceiver);
        Log.i(TAG, "Unregister Connectivity BroadcastReceiver.");
        unregisterReceiver(GpsStatusChangedReceiver);
        Log.i(TAG, "Unregister GPS BroadcastReceiver.");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Restores the extra-large size that the options button replaced before opening the menu:
        // for size 3 (large), 3 & ~3 = 0, then | 4 = 4.
        if(requireDirtyMenuButtonHack) {
            Configuration config = getResources().getConfiguration();
            config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_LARGE;
            config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return true;
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu resource depends on the automatic sensor setting as read when the menu is
        // created.
        if(SettingsReader.isAutomaticSensorService(getApplicationContext())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu_disabled_sensors, menu);
        }
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item still returns the superclass result, so the return value is the
        // framework default.
        switch(item.getItemId()) {
            case R.id.menu_settings: {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_sensor:
                if(sensors == null)
                    return super.onOptionsItemSelected(item);
                // The manual flag records the user's choice. startSensorService ignores calls
                // while it is set, so the restarts in onActivityResult and in the reconstruction
                // button's error path do not undo a stop made from the menu.
                if(sensorStarted) {
                    manualSensorStopped = true;
                    item.setTitle(R.string.menu_sensor_start);
                    stopSensorService();
                } else {
                    manualSensorStopped = false;
                    item.setTitle(R.string.menu_sensor_stop);
                    startSensorService();
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_infoVisibility:
                // The title is set to the opposite action before the flag flips: while info is
                // shown, the title becomes the show-info text and the overlay is hidden.
                item.setTitle(showInfo ? R.string.menu_showInfo : R.string.menu_hideInfo);
                showInfo = showInfo ? false : true;
                setOverlayLayoutVisibility(showInfo);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startSensorService() {
        // Starts only when sensors are not already running and the user has not stopped them.
        // Calling mReadSensors directly creates the Handler on this thread and begins the 100 ms
        // repost loop. An exception leaves sensorStarted false, so a later call tries again.
        if(sensors != null && mReadSensors != null) {
            try {
                if(!sensorStarted && !manualSensorStopped) {
                    sensors.start();
                    mReadSensors.run();
                    if(gps != null)
                        gps.resume();
                    sensorStarted = true;
                    Log.i(TAG, "SersorService started.");
                }
            } catch(Exception e) {
                Log.e(TAG, "Error stating sensor service: " + e.getMessage());
                sensorStarted = false;
            }
        }
    }

    private void stopSensorService() {
        // Stops the sensor service, removes pending mReadSensors posts so the loop ends, and stops
        // GPS updates. sensorStarted is cleared even if a step throws.
        try {
            if(sensors != null)
                sensors.stop();
            if(mHandler != null) {
                mHandler.removeCallbacks(mReadSensors);
            }
            if(gps != null) {
                gps.stopUsingGPS();
            }
            sensorStarted = false;
        } catch(Exception e) {
            Log.e(TAG, "Error stating sensor service: " + e.getMessage());
            sensorStarted = false;
        }
        Log.i(TAG, "SersorService stopped.");
    }

    /**
     * Reads the {@link Camera} instance and sets the camera's vertical and horizontal angle;
     */
    private void getCameraParameters() {
        try {
            // A failure to open or read the camera is only logged, and imageInfo keeps whatever
            // view angles it already had.
            Camera tmp = CameraUtil.getCameraInstance();
            imageInfo.setHorizontalViewAngle(CameraUtil.getCameraHorizontalViewAngle(tmp));
            imageInfo.setVerticalViewAngle(CameraUtil.getCameraVerticalViewAngle(tmp));
            tmp.stopPreview();
            tmp.release();
        } catch(Exception e) {
            Log.e(TAG, "Error getting camera parameters: " + e.getMessage());
        }
    }

    /**
     * Rotates the arrow to north
     */
    private void rotateArrow() {
        // Maps the yaw to a heading and subtracts it from 360: a yaw of -30 gives 330 and then 360
        // - 330 = 30, a yaw of 90 gives 270, and a yaw of 0 gives 360. Both branches below pass
        // the same value, since old ± |old - new| equals new: with old 10 and new 30 it adds 20,
        // and with old 50 and new 30 it subtracts 20. The display rotation is subtracted
        // afterwards.
        float avgyaw = mSensorData.getYaw();
        float oldang = ivArrow.getAngle();
        float newang = avgyaw < 0 ? 180 + (180 + avgyaw) : avgyaw;
        newang = newang % 360;
        newang = 360 - newang;
        float diffang = oldang - newang;
        float fdiffang = Math.abs(oldang - newang);
        if(diffang < 0)
            ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle()+fdiffang));
        else
            ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle()-fdiffang));
        // rotating if screen orientation is changed
        int orientation = 0;
        try {
            orientation = CameraUtil.getDisplayRotationDegree(getApplicationContext());
        } catch(Exception e) {
            Log.e(TAG, "Error getting display rotation degree: " + e.getMessage());
        }
        ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle()-orientation));
    }

    /**
     * Update GUI if sensor data has been changed
     * <p/>
     * <b>Handles:</b>
     * </br>-longitude
     * </br>-latitude
     * </br>-accuracy
     * </br>-pitch
     * </br>-roll
     * </br>-yaw
     * </br>-incl
     * </br>-horiz
     * </br>-vert
     * </br>-avgroll
     *
     * @param imageInfo which contans all sensor data
     */
    private void updateTexts(ImageInfo imageInfo) {
        // A null imageInfo leaves all labels as they are. Each updater looks up its view again on
        // every call and skips a missing one.
        if(imageInfo != null) {
            updateLongitudeText(imageInfo.getLongitude());
            updateLatitudeText(imageInfo.getLatitude());
            updateAccuracyText(imageInfo.getAccuracy());
            updatePitchText(imageInfo.getSensorData().getPitch());
            updateRollText(imageInfo.getSensorData().getRoll());
            updateYawText(imageInfo.getSensorData().getYaw());
            updateInclText(imageInfo.getSensorData().getIncl());
            updateHorizText(imageInfo.getHorizontalViewAngle());
            updateVertText(imageInfo.getVerticalViewAngle());
            updateAvgRollText(imageInfo.getSensorData().getRoll());
        }
    }

    private void updateLongitudeText(double longitude) {
        longitudeTextView = (TextView) findViewById(R.id.main_longitude);
        if (longitudeTextView != null) {
            // Shows the value with up to four decimals (19.040236 becomes 19.0402) when GPS is on
            // or the value is non-zero; with GPS off and a zero value, the NaN string is shown.
            // The && binds before the ||, so a non-zero value is shown even when gps is null.
            if(gps != null && gps.isGpsEnabled() || longitude != 0) {
                DecimalFormat df = new DecimalFormat("#.####");
                longitudeTextView.setText(df.format(longitude));
            }
            else
                longitudeTextView.setText(R.string.nan);
        }
    }

    private void updateLatitudeText(double latitude) {
        latitudeTextView = (TextView) findViewById(R.id.main_latitude);
        if (latitudeTextView != null) {
            if(gps != null && gps.isGpsEnabled() || latitude != 0) {
                DecimalFormat df = new DecimalFormat("#.####");
                latitudeTextView.setText(df.format(latitude));
            }
            else
                latitudeTextView.setText(R.string.nan);
        }
    }

    private void updateAccuracyText(double accuracy) {
        accuracyTextView = (TextView) findViewById(R.id.main_accuracy);
        if (accuracyTextView != null) {
            if(gps != null && gps.isGpsEnabled() || accuracy != 0) {
                DecimalFormat df = new DecimalFormat("#.####");
                accuracyTextView.setText(df.format(accuracy));
            }
            else
                accuracyTextView.setText(R.string.nan);
        }
    }

    private void updatePitchText(double pitch) {
        pitchTextView = (TextView) findViewById(R.id.main_pitch);
        if (pitchTextView != null) {
            // Angle labels use up to two decimals: 12.3456 shows as 12.35, and 3.0 shows as 3.
            DecimalFormat df = new DecimalFormat("#.##");
            pitchTextView.setText(df.format(pitch));
        }
    }

    private void updateRollText(double roll) {
        rollTextView = (TextView) findViewById(R.id.main_roll);
        if (rollTextView != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            rollTextView.setText(df.format(roll));
        }
    }

    private void updateYawText(double yaw) {
        yawTextView = (TextView) findViewById(R.id.main_yaw);
        if (yawTextView != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            yawTextView.setText(df.format(yaw));
        }
    }

    private void updateInclText(double incl) {
        inclTextView = (TextView) findViewById(R.id.main_incl);
        if (inclTextView != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            inclTextView.setText(df.format(incl));
        }
    }

    private void updateHorizText(double horiz) {
        horizTextView = (TextView) findViewById(R.id.main_horiz);
        if (horizTextView != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            horizTextView.setText(df.format(horiz));
        }
    }

    private void updateVertText(double vert) {
        vertTextView = (TextView) findViewById(R.id.main_vert);
        if (vertTextView != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            vertTextView.setText(df.format(vert));
        }
    }

    private void updateAvgRollText(double avgroll) {
        avgRollTextView = (TextView) findViewById(R.id.main_avgroll);
        if (avgRollTextView != null) {
            // A roll under 100 in magnitude reads as Downwards, anything else as Upwards: -45
            // gives Downwards, and 120 gives Upwards.
            avgRollTextView.setText(Math.abs(avgroll) < 100 ? "Downwards" : "Upwards");
        }
    }

    private void setOverlayLayoutVisibility(boolean visible) {
        // Applies one flag to the arrow and to all three info panels; the panels are looked up by
        // id each time and skipped if absent.
        setArrowAngleVisibility(visible);
        setGpsLayoutVisibility(visible);
        setCoordsLayoutVisibility(visible);
        setAngleLayoutVisibility(visible);
    }

    private void setGpsLayoutVisibility(boolean visible) {
        gpsInformationLayout = (LinearLayout)findViewById(R.id.layout_main_gpsInformation);
        if(gpsInformationLayout != null)
            gpsInformationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCoordsLayoutVisibility(boolean visible) {
        coordsInformationLayout = (LinearLayout)findViewById(R.id.layout_main_coordsInformation);
        if(coordsInformationLayout != null)
            coordsInformationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setAngleLayoutVisibility(boolean visible) {
        angleInformationLayout = (LinearLayout)findViewById(R.id.layout_main_angleInformation);
        if(angleInformationLayout != null)
            angleInformationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setArrowAngleVisibility(boolean visible) {
        if(arrowWidget != null)
            arrowWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void agressiveRestart() {
        // Schedules MainActivity to open 100 ms from now through AlarmManager, then ends the
        // process with System.exit, so the app comes back with fresh static state, including this
        // class's IP_DEV fields. FLAG_CANCEL_CURRENT replaces any earlier pending restart that has
        // the same request code.
        Intent mStartActivity = new Intent(this, MainActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }


    /**SENSORS*/
	/**
	 * Runnable that handle the sensor readings.
	 */
	Runnable mReadSensors = new Runnable() {
		// Each run copies the latest sensor data and redraws the arrow, with the arrowg image when
		// GPS or network location is available and GPS is enabled, and arrowr otherwise. It then
		// copies GPS fixes into imageInfo, refreshes the labels and reposts itself after mInterval
		// ms. The Handler is created on the first run, on the thread that makes that run. An
		// exception before postDelayed ends the loop, while sensorStarted stays true.
		@Override
		public void run() {
			try {
				mSensorData = sensors.getSensorData();
				if (mHandler == null) {
					mHandler = new Handler();
				}
                if(ivArrow != null) {
                    if((gps.getGpsStatus() == LocationProvider.AVAILABLE
                            || gps.getNetworkStatus() == LocationProvider.AVAILABLE)
                            && gps.isGpsEnabled()) {
                        ivArrow.resetArrow(hu.gardaria.inf.library.R.drawable.arrowg);
                    } else {
                        ivArrow.resetArrow(R.drawable.arrowr);
                    }
                    rotateArrow();
                }
                if(gps != null && gps.isGpsEnabled()) {
                    imageInfo.setLatitude(gps.getLatitude());
                    imageInfo.setLongitude(gps.getLongitude());
                    imageInfo.setAccuracy(gps.getAccuracy());
                }
                // When no sensor data is returned, imageInfo keeps the last data it was given.
                if(mSensorData != null) {
                    imageInfo.setSensorData(mSensorData);
                }
                updateTexts(imageInfo);
				mHandler.postDelayed(mReadSensors, mInterval);

			} catch (Exception e) {
				Log.e(TAG, "Error reading sensor data: " + e.getMessage());
			}
		}
	};
}
