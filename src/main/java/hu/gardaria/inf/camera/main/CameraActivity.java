/*
 * Runs the camera screen: it opens the device camera, shows a live preview with an overlay of GPS
 * position, orientation angles and a direction arrow, and takes a picture after autofocus when the
 * capture button is tapped. A picture goes from pictureCallback through GlobalStorage to
 * ImagePreview, and comes back via onActivityResult, which saves the image files and a sensor-data
 * text file. In demo modes it then opens network connections under a progress dialog. The keypoint
 * callback routes to a per-mode handler that exchanges files, the camera matrix and keypoints with
 * other devices through Conn_new or MultiConn, then opens a demo activity. The keepConnection
 * flag, shared by these paths, decides whether onPause tears down the connections and ends the
 * process.
 */
package hu.gardaria.inf.camera.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilin.lk.locim2cam3.NativeProcessor;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.camera.util.CameraPreview;
import hu.gardaria.inf.camera.util.ImagePreview;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.DemoProtocols;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.library.CameraUtil;
import hu.gardaria.inf.library.CommunicationUtil;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageInfo;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.library.gps.GPSTracker;
import hu.gardaria.inf.library.sensor.SensorData;
import hu.gardaria.inf.library.sensor.SensorService;
import hu.gardaria.inf.library.ui.ImageArrow;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD1;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD2;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD1;
import hu.gardaria.inf.main.demo.cam3.DemoActivity3CamD2;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.LocimUtils;
import hu.gardaria.inf.settings.SettingsActivity;
import hu.gardaria.inf.util.CameraMatrixReader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class CameraActivity extends Activity {

	public static final String INTENT_EXTRA_IMAGE_DATA = "intent_image_data";

	/**
	 * Extra key under which pictureCallback passes the camera rotation to ImagePreview.
	 */
	public static final String INTENT_EXTRA_CAMERA_ROTATION_DEGREE = "intent_camera_rotation_degree";

	private static final String TAG = "CameraActivity";

	/**
	 * Request code that onActivityResult matches to recognize a return from ImagePreview.
	 */
	private static final int ACTIVITY_RESULT_IMAGE_PREVIEW = 100;

	private GPSTracker gps;

	private SensorService sensors;

	/**
	 * Delay in milliseconds between runs of mReadSensors, so the overlay is refreshed about ten
	 * times a second.
	 */
	private int mInterval = 100;

	private Handler mHandler;

	/**
	 * Keeps startSensorService from starting the sensors twice. stopSensorService clears it.
	 */
	private boolean sensorStarted = false;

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

	private LinearLayout displayInformationLayout;

	private LinearLayout gpsInformationLayout;

	private LinearLayout angleInformationLayout;

	private LinearLayout coordsInformationLayout;

	/**
	 * Passed to setOverlayLayoutVisibility in onResume to show or hide all four overlay panels
	 * together.
	 */
	private boolean showInfo = true;

	/**
	 * True on API 11+ when the screen layout has the xlarge size bits. In that case the menu
	 * button flips the shared Configuration to large before opening the menu, and
	 * onPrepareOptionsMenu flips it back.
	 */
	private boolean requireDirtyMenuButtonHack = false;

	private ImageArrow ivArrow;

	private ImageInfo mImageInfo;

	private SensorData mSensorData;

	/**
	 * When false, onPause disconnects Conn_new, stops the background connection and exits the
	 * process. Every path that starts another activity of this screen sets it to true first, and
	 * onResume sets it back to false.
	 */
	private boolean keepConnection = false;

	/**
	 * Set by saveImage for each capture and read later by the demo handlers. filepath is the
	 * capture path without an extension, and txtFilepath adds ".txt".
	 */
	File dir;

	String filepath;

	String txtFilepath;

	KeyPoints kp;

	SimpleDateFormat directoryDateFormat;
	{
		// A leading hyphen followed by year-to-millisecond fields, so each capture or vision-graph
		// run gets a distinct directory name.
		directoryDateFormat = new SimpleDateFormat("-yyyy-MM-dd-HH-mm-ss-SSS");
	}

	SimpleDateFormat fileTimeFormat;
	{
		// Six digits. For example, a capture at 14:30:15 yields the base file name "143015".
		fileTimeFormat = new SimpleDateFormat("HHmmss");
	}

	private Camera mCamera;

	/**
	 * Created by demoCode through onlineDemoProtMode or multiCamDemoProtMode. The demo handlers
	 * later change its message or dismiss it, so it must exist before demoCodeCB fires.
	 */
	ProgressDialogShower pds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null default, so the first onResume without auto rotation uses landscape instead
		// of detecting the current orientation.
		GlobalStorage.setCameraPreviewOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Identity built as manufacturer/model/MAC. It is written to preferences only when it
		// differs from the stored one.
		String deviceId = Build.MANUFACTURER + "/" + Build.MODEL + "/"
				+ CommunicationUtil.getMacAddress(this);

		String oldDeviceId = CommunicationUtil.getDeviceId(this);

		if (!deviceId.equals(oldDeviceId)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			prefs.edit()
					.putString(
							"preference_device_id",
							deviceId).apply();
		}

		// readAgain is true, so defaults from cam_preference are applied again on each create.
		// Existing user values are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.cam_preference, true);

		setStaticPreferenceValues();

		mImageInfo = new ImageInfo();

		sensors = new SensorService(this);

		gps = new GPSTracker(this);

		// Compares against the XLARGE bit value: an xlarge layout gives a nonzero result, and a
		// large layout gives zero.
		requireDirtyMenuButtonHack = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0;

		// set up receiver for GPS off/on event
		registerReceiver(GpsStatusChangedReceiver, new IntentFilter(
				"android.location.PROVIDERS_CHANGED"));
		Log.i(TAG, "Register GPS BroadcastReceiver.");

		// Must be called before any setContentView. The content view is only set later in
		// onResume, so this order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both flags are cleared on every resume, so after returning from ImagePreview a new tap
		// can capture again and a later pause again ends the process.
		keepConnection = false;
		capturing = false;

		GlobalStorage.setmCurrentActivity(this);

		try {

			// With fixed orientation, the stored orientation is used, or the current one is
			// detected when none is stored. With auto rotation, the stored value is cleared and
			// the sensor decides.
			if (!SettingsReader.isAutocCameraPreviewRotationAllowed(this)) {
				if (GlobalStorage.getCameraPreviewOrientation() == null) {
					if (isPortraitOrientation()) {
						setOrientationToPortrait();
					} else {
						setOrientationToLandscape();
					}
				}

				setRequestedOrientation(GlobalStorage
						.getCameraPreviewOrientation());
			} else {
				GlobalStorage.setCameraPreviewOrientation(null);

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			// The layout is inflated again on every resume. Because of that, the arrow is added
			// and listeners are set again below.
			setContentView(R.layout.activity_camera_view);

			addImageArrowToLayout();

			// Opens the camera only when mCamera is null. onPause releases it, so each resume
			// opens it anew.
			initCameraInstance();

			ImageView capture_button = (ImageView) findViewById(R.id.capture_button);
			capture_button.setOnClickListener(captureListener);

			ImageView optionsMenuButton = (ImageView) findViewById(R.id.button_optionsMenuButton);
			if (optionsMenuButton != null) {
				optionsMenuButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The same bit flip as in onPrepareOptionsMenu, but reversed: XLARGE is
						// cleared and the LARGE bits are set before the menu opens.
						if (requireDirtyMenuButtonHack) {
							Configuration config = getResources()
									.getConfiguration();
							config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
							config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
						}

						openOptionsMenu();
					}
				});
			}

			ImageView switchOrientationButton = (ImageView) findViewById(R.id.button_switchOrientationButton);
			if (switchOrientationButton != null) {
				switchOrientationButton
						.setVisibility(SettingsReader
								.isAutocCameraPreviewRotationAllowed(this) ? View.GONE
								: View.VISIBLE);
				switchOrientationButton
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								if (isPortraitOrientation()) {
									setOrientationToLandscape();
								} else {
									setOrientationToPortrait();
								}

								// Called directly with null to apply the new requested orientation
								// and rebuild the preview sizing without waiting for a system
								// callback.
								onConfigurationChanged(null);
							}
						});
			}

			startSensorService();

			setOverlayLayoutVisibility(showInfo);

			// View angles are read from the camera once per resume and are then shown by
			// updateTexts on every sensor tick.
			mImageInfo.setHorizontalViewAngle(CameraUtil
					.getCameraHorizontalViewAngle(mCamera));
			mImageInfo.setVerticalViewAngle(CameraUtil
					.getCameraVerticalViewAngle(mCamera));

			refreshScreenOrientation();

			Log.i(TAG, "Camera started.");
		} catch (Exception e) {
			Log.e(TAG, "Error in onResume(...): " + e.getMessage());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Updated first so the picture size label matches the new orientation before the camera is
		// reinitialized and the preview is resized.
		updatePictureSizeText();

		// Re-applies the stored orientation only in fixed-orientation mode. Otherwise the sensor
		// orientation set in onResume stays.
		if (!SettingsReader.isAutocCameraPreviewRotationAllowed(this)
				&& GlobalStorage.getCameraPreviewOrientation() != null) {
			setRequestedOrientation(GlobalStorage
					.getCameraPreviewOrientation());
		}

		initCameraInstance();
		refreshScreenOrientation();

		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	/**
	 * Shows the chosen picture size with width and height swapped in portrait. For example, 4000 x
	 * 3000 is shown as "3000 x 4000". The swap is written into the returned Size object itself.
	 */
	private void updatePictureSizeText() {
		Size bestSupportedPictureSize = CameraUtil
				.getTheBestSupportedPictureSize(this, mCamera);

		if (bestSupportedPictureSize != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int temp = bestSupportedPictureSize.width;
				bestSupportedPictureSize.width = bestSupportedPictureSize.height;
				bestSupportedPictureSize.height = temp;
			}

			TextView pictureSizeTextView = (TextView) findViewById(R.id.picturesize);

			if (pictureSizeTextView != null) {
				pictureSizeTextView.setText(bestSupportedPictureSize.width
						+ " x " + bestSupportedPictureSize.height);
			}
		}
	}

	private void setStaticPreferenceValues() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Each value is written only when it is not null, so a failed lookup leaves the previously
		// stored preference in place.
		String localIp = CommunicationUtil.getLocalIpAddress();
		if (localIp != null) {
			prefs.edit()
					.putString(
							"preference_local_ip_address",
							localIp).apply();
		}

		String wifiIp = CommunicationUtil.getWifiIpAddress(getApplicationContext());

		if (wifiIp != null) {
			prefs.edit()
					.putString(
							"preference_wifi_ip_address",
							wifiIp).apply();
		}

		String macAddress = CommunicationUtil.getMacAddress(getApplicationContext());
		if (macAddress != null) {
			prefs.edit()
					.putString(
							"preference_mac_address",
							macAddress).apply();
		}

		String deviceId = CommunicationUtil.getDeviceId(getApplicationContext());
		if (deviceId != null) {
			prefs.edit()
					.putString(
							"preference_device_id",
							deviceId).apply();
		}

		String buildTime = GlobalUtil.getBuildDate(this);
		if (buildTime != null) {
			prefs.edit()
					.putString(
							"preference_build_time",
							buildTime).apply();
		}
	}

	/**
	 * Places the arrow widget inside the options-button layout. That layout gets RelativeLayout
	 * parameters aligning it to the top right with 10 px margins, which its parent must be a
	 * RelativeLayout to honour. Errors are only logged, leaving ivArrow null; mReadSensors checks
	 * for that.
	 */
	private void addImageArrowToLayout() {
		try {

			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_optionsMenuButtonLayout);
			RelativeLayout arrowWidget = new RelativeLayout(this);

			if (layout != null) {
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
						RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
						RelativeLayout.TRUE);
				layoutParams.setMargins(10, 10, 10, 10);

				layout.setLayoutParams(layoutParams);
				ivArrow = new ImageArrow(this);
				arrowWidget.addView(ivArrow);
				layout.addView(arrowWidget);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error adding image arrow to layout: " + e.getMessage());
		}
	}

	private void setOrientationToPortrait() {
		GlobalStorage.setCameraPreviewOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void setOrientationToLandscape() {
		GlobalStorage.setCameraPreviewOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private boolean isPortraitOrientation() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Keeps an open camera. If there is no camera hardware or the camera cannot be obtained, it
	 * swaps in an explanatory layout and leaves mCamera null. Otherwise it sets focus mode,
	 * picture size and JPEG quality 100.
	 */
	private void initCameraInstance() {
		if (mCamera == null) {
			if (!CameraUtil.checkCameraHardware(this)) {
				setContentView(R.layout.activity_nocamera);
			} else {
				mCamera = CameraUtil.getCameraInstance();
				if (mCamera == null) {
					setContentView(R.layout.activity_noavailablecamera);
				} else {
					CameraUtil.setFocusMode(mCamera);
					CameraUtil.setPictureSize(this, mCamera);
					CameraUtil.setJpegQuality(mCamera, 100);
				}
			}
		}
	}

	/**
	 * Sizes the preview frame to the best preview size for the display's pixel dimensions and
	 * fills the display, preview and picture size labels. It then sets the camera display
	 * orientation and hands the camera to CameraPreview.
	 */
	private void refreshScreenOrientation() {
		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		Size bestPreviewSize = CameraUtil.getTheBestPreviewSize(this, mCamera,
				displaymetrics.widthPixels, displaymetrics.heightPixels);

		ViewGroup.LayoutParams layoutParameters = previewLayout
				.getLayoutParams();
		// The existing LayoutParams object is edited in place with the best preview size.
		layoutParameters.width = bestPreviewSize.width;
		layoutParameters.height = bestPreviewSize.height;

		TextView displaySizeTextView = (TextView) findViewById(R.id.displaysize);
		if (displaySizeTextView != null) {
			displaySizeTextView.setText(displaymetrics.widthPixels + " x "
					+ displaymetrics.heightPixels);
		}

		TextView previewSizeTextView = (TextView) findViewById(R.id.previewsize);
		if (previewSizeTextView != null) {
			previewSizeTextView.setText(bestPreviewSize.width + " x "
					+ bestPreviewSize.height);
		}

		updatePictureSizeText();

		CameraUtil.setCameraDisplayOrientation(this, mCamera);

		CameraPreview preview = (CameraPreview) findViewById(R.id.camera_preview);
		if (preview != null) {
			preview.initCameraInstance(mCamera);
		}
	}

	/**
	 * Runs only when ImagePreview returned OK. The bytes and rotation were parked in GlobalStorage
	 * by pictureCallback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_RESULT_IMAGE_PREVIEW) {

			saveImage(GlobalStorage.getGlobalByteArray(),
					GlobalStorage.getCameraRotationDegree());

			// Cleared only after saveImage, because saveImage still reads the ImageInfo from
			// GlobalStorage for the sensor text file. Clearing also drops the reference to the
			// image bytes.
			GlobalStorage.setGlobalByteArray(null);
			GlobalStorage.setImageInfo(null);
			GlobalStorage.setCameraRotationDegree(0);

			// Restarts the sensor loop stopped in pictureCallback. The startSensorService call in
			// the following onResume then does nothing because sensorStarted is already set.
			startSensorService();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Undoes the flip made in the menu button click: the LARGE bits are cleared and XLARGE is
		// set again.
		if (requireDirtyMenuButtonHack) {
			Configuration config = getResources().getConfiguration();
			config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_LARGE;
			config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}

		// The title names the orientation the item would switch to. The item is hidden when auto
		// rotation is allowed.
		MenuItem orientationMenu = menu.findItem(R.id.menu_orientation);
		if (orientationMenu != null) {
			orientationMenu
					.setTitle(isPortraitOrientation() ? R.string.menu_landscape
							: R.string.menu_portrait);
			orientationMenu.setVisible(!SettingsReader
					.isAutocCameraPreviewRotationAllowed(this));
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.camera_activity, menu);

		// Demo builds get an extra item, id 12345. onOptionsItemSelected maps it to the
		// SettingsActivity of the hu.gardaria.inf.settings package.
		if (SettingsReader.getIsDEMO()) {
			menu.add(Menu.NONE, 12345, Menu.NONE, "Settings");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 12345: {
			// Set before starting the settings screen, so the pause this causes keeps the
			// connections and does not exit.
			keepConnection = true;
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);

			onConfigurationChanged(null);

			return super.onOptionsItemSelected(item);
		}

		case R.id.menu_orientation:
			if (isPortraitOrientation()) {
				setOrientationToLandscape();
			} else {
				setOrientationToPortrait();
			}

			onConfigurationChanged(null);

			return super.onOptionsItemSelected(item);

		case R.id.menu_settings: {
			keepConnection = true;
			Intent intent = new Intent(this,
					hu.gardaria.inf.camera.settings.SettingsActivity.class);
			startActivity(intent);

			onConfigurationChanged(null);

			return super.onOptionsItemSelected(item);
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// In online demo mode only the Conn_new links and the background connection are stopped.
		// In the other demo modes MultiConn is stopped and the process exits before
		// super.onBackPressed is reached.
		setResult(RESULT_OK);

		if (SettingsReader.getIsDEMO()) {
			Log.d("Dev", "CameraActivity onBackPressed");
			if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO) {
				Conn_new.disconnectClientThread();
				Conn_new.disconnectServerThread();
				GlobalStorage.stopBGConn();
			} else {
				// multi camera demo
				MultiConn.stopListening();
				MultiConn.disconnectClientThread();
				MultiConn.disconnectServerThread();
				System.exit(0);
			}
		}

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause not announced through keepConnection ends the process. The lines below run
		// only when keepConnection is true.
		if (keepConnection == false) {
			Log.d("Dev", "CameraActivity onPause");
			Conn_new.disconnectClientThread();
			Conn_new.disconnectServerThread();
			GlobalStorage.stopBGConn();
			System.exit(0);
		}

		GlobalStorage.setmCurrentActivity(null);

		// Releases the camera so that the next activity can use it. onResume reopens it.
		destroyCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyCamera();

		unregisterReceiver(GpsStatusChangedReceiver);
		Log.i(TAG, "Unregister GPS BroadcastReceiver.");

		stopSensorService();
	}

	@Override
	public void onStop() {
		super.onStop();
		destroyCamera();
	}

	/**
	 * Sets mCamera to null after release, so repeated calls from onPause, onStop and onDestroy do
	 * nothing after the first.
	 */
	public void destroyCamera() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;

				Log.i(TAG, "Camera destroyed.");
			} catch (Exception e) {
				Log.e(TAG, "Error stopping camera: " + e.getMessage());
			}
		}
	}

	/**
	 * Starts the sensors once and runs mReadSensors directly. That first run reads the data and
	 * schedules the following ones. Any exception leaves sensorStarted false so a later call can
	 * retry.
	 */
	private void startSensorService() {
		if (sensors != null && mReadSensors != null) {
			try {
				if (!sensorStarted) {
					sensors.start();
					mReadSensors.run();
					if (gps != null) {
						gps.resume();
					}

					sensorStarted = true;

					Log.i(TAG, "SersorService started.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error stating sensor service: " + e.getMessage());
				sensorStarted = false;
			}
		}
	}

	private void stopSensorService() {
		try {
			if (sensors != null) {
				sensors.stop();
			}

			if (mHandler != null) {
				// Removing the pending callback ends the self-rescheduling loop of mReadSensors.
				mHandler.removeCallbacks(mReadSensors);
			}

			if (gps != null) {
				gps.stopUsingGPS();
			}

			sensorStarted = false;
		} catch (Exception e) {
			Log.e(TAG, "Error stopping sensor service: " + e.getMessage());
			sensorStarted = false;
		}

		Log.i(TAG, "SersorService stopped.");
	}

	/**
	 * One sensor tick reads sensor data, schedules the next tick, updates the arrow colour and
	 * direction, and copies the GPS position and sensor data into mImageInfo for the overlay. If
	 * getSensorData returns null, no next tick is scheduled and the loop stops.
	 */
	Runnable mReadSensors = new Runnable() {
		@Override
		public void run() {
			try {
				if (sensors != null) {
					mSensorData = sensors.getSensorData();

					if (mSensorData != null) {
						if (mImageInfo == null) {
							mImageInfo = new ImageInfo();
						}
						if (mHandler == null) {
							mHandler = new Handler();
						}

						// Scheduled before the UI updates, so an exception later in this tick is
						// only logged and the loop keeps running.
						mHandler.postDelayed(mReadSensors, mInterval);
						if (ivArrow != null) {

							// Green arrow when the GPS or network provider is available and GPS is
							// enabled, otherwise red.
							if ((gps.getGpsStatus() == LocationProvider.AVAILABLE || gps
									.getNetworkStatus() == LocationProvider.AVAILABLE)
									&& gps.isGpsEnabled()) {
								ivArrow.resetArrow(hu.gardaria.inf.library.R.drawable.arrowg);
							} else {
								ivArrow.resetArrow(R.drawable.arrowr);
							}

							rotateArrow();
						}
						// The position is copied only while GPS is enabled, so otherwise the last
						// known values stay in mImageInfo.
						if (gps != null && gps.isGpsEnabled()) {
							mImageInfo.setLatitude(gps.getLatitude());
							mImageInfo.setLongitude(gps.getLongitude());
							mImageInfo.setAccuracy(gps.getAccuracy());
						}

						if (mSensorData != null) {
							mImageInfo.setSensorData(mSensorData);
						}

						updateTexts(mImageInfo);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error reading sensor data: " + e.getMessage());
			}
		}
	};

	/**
	 * On any location provider change it calls resume on the GPS tracker and logs whether the GPS
	 * provider is now enabled.
	 */
	private BroadcastReceiver GpsStatusChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (gps != null) {
				gps.resume();
			}

			if (((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Log.i(TAG, "GPS is enabled.");
			} else {
				Log.i(TAG, "GPS is disabled.");
			}
		}
	};

	/** Set from a tap until the screen resumes, so a second tap starts no second capture. */
	private boolean capturing = false;

	private View.OnClickListener captureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores taps while there is no camera or a capture is already running.
			// autoFocusCallback then takes the picture.
			if (mCamera != null && !capturing) {
				capturing = true;
				Toast.makeText(getApplicationContext(),
						hu.gardaria.inf.library.R.string.toast_exposure, Toast.LENGTH_SHORT).show();

				mCamera.autoFocus(autoFocusCallback);
			}
		}
	};

	/**
	 * Stops the sensor loop so that mImageInfo is no longer changed while the picture is
	 * previewed. The bytes, ImageInfo and rotation go through GlobalStorage rather than the
	 * intent. keepConnection is set so the pause caused by ImagePreview neither disconnects nor
	 * exits.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {

				stopSensorService();

				GlobalStorage.setGlobalByteArray(data);
				GlobalStorage.setImageInfo(mImageInfo);
				GlobalStorage
						.setCameraRotationDegree(CameraUtil
								.getCameraRotationDegree(getApplicationContext()));

				keepConnection = true;

				Intent intent = new Intent(CameraActivity.this,
						ImagePreview.class);
				intent.putExtra(INTENT_EXTRA_CAMERA_ROTATION_DEGREE,
						CameraUtil.getCameraRotationDegree(getApplicationContext()));

				startActivityForResult(intent, ACTIVITY_RESULT_IMAGE_PREVIEW);
			} catch (Exception e) {
				Log.e(TAG, "Error on pictureCallback: " + e.getMessage());
			}
		}
	};

	public interface finishedListener {
		void onFinishedListener();
	}

	/**
	 * Called with the result of the keypoint saving that saveImage starts. It chooses a handler by
	 * demo mode and by whether GlobalStorage marks this device as the second device.
	 */
	DemoProtocols.finishedListener demoCodeCB = new DemoProtocols.finishedListener() {

		@Override
		public void onFinishedListener(KeyPoints kp) {
			if (SettingsReader.getIsDEMO()) {
				if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO) {
					String ip = SettingsReader.getDEMOIP(CameraActivity.this);
					if (!GlobalStorage.isDEMO_am_i_dev2()) {
						onlineDemoD1(ip);
					} else {
						onlineDemoD2();
					}
				} else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO)// 3camdemo
				{
					if (!GlobalStorage.isDEMO_am_i_dev2()) {
						demo3CamD1();
					} else {
						demo3CamD2();
					}
				} else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO) //N camera demo
				{
					if (!GlobalStorage.isDEMO_am_i_dev2()) {
						multiCamDemoD1();
					} else {
						multiCamDemoD2();
					}
				}
			}

		}
	};

	/**
	 * Shared between the per-IP worker threads of multiCamDemoD1 and the thread waiting in it.
	 * They are volatile so that polling loops see writes made by other threads.
	 */
	volatile boolean part1ready = false;
	volatile boolean part2ready = false;
	volatile boolean vgReady = false;
	boolean need = false;

	/**
	 * Answer codes: multiCamDemoD1 sends YES or NO to peers through sendProtMode, and
	 * multiCamDemoD2 compares received answers against them. Both sides must use the same values.
	 */
	final int UNKNOWN = 0;
	final int YES = 1;
	final int NO = 2;

	/**
	 * Written by a worker thread from receiveProtMode and polled once a second by multiCamDemoD2,
	 * which resets it to UNKNOWN before each new question.
	 */
	volatile int am_i_needed_in_Multicam = UNKNOWN;

	/**
	 * Filled by the last thread of each stage in multiCamDemoD1: a map from IP, or "main" for this
	 * device, to an id, plus the id sets from parts 1 and 2.
	 */
	HashMap<String, Integer> locimIDs = new HashMap<String, Integer>();
	HashSet<Integer> locimPart1Result = new HashSet<Integer>();
	HashSet<Integer> locimPart2Result = new HashSet<Integer>();

	/**
	 * Opens the connections for the current demo mode. The 3-camera and full demo modes share
	 * multiCamDemoProtMode.
	 */
	protected void demoCode() {
		if (SettingsReader.getIsDEMO()) {
			// demo1
			if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO) {
				onlineDemoProtMode();
			} // demo 3cam
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO) {
				multiCamDemoProtMode();
			} // N cam
			else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_FULL_DEMO) {
				multiCamDemoProtMode();
			}
		}
	}

	/**
	 * Shows a non-cancellable progress dialog. Its background work runs only on the first device:
	 * it stops the background connection, connects to the configured IP and sends the demo
	 * protocol mode.
	 */
	private void onlineDemoProtMode() {
		// show progress dialog while saving and connecting
		pds = new ProgressDialogShower(this, false, false,
				"Saving image data, and building up connection.") {

			@Override
			protected void doInBackgroundAsync() {
				if (!GlobalStorage.isDEMO_am_i_dev2()) {
					GlobalStorage.stopBGConn();

					String ip = SettingsReader.getDEMOIP(CameraActivity.this);
					Conn_new.connect(ip);

					Log.d("Conn_new", "DEMO_1, 1");

					// protocol mode
					Conn_new.sendProtMode(Conn_new.PROTOCOL_MODE_DEMO, ip);
				}
			}

			@Override
			protected void doAfter() {
			}
		};

	}

	/**
	 * The first device starts one thread per configured IP. Each thread connects and sends
	 * protocol mode 0. The threads are not waited for.
	 */
	private void multiCamDemoProtMode() {
		// show progress dialog while saving and connecting
		pds = new ProgressDialogShower(this, false, false,
				"Saving image data, and building up connection.") {

			@Override
			protected void doInBackgroundAsync() {
				if (!GlobalStorage.isDEMO_am_i_dev2()) {
					ArrayList<String> ips = SettingsReader
							.getDEMOIPS(CameraActivity.this);

					for (final String ip : ips) {
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								MultiConn.connect(ip);

								Log.d("MultiConn", "DEMO_3cam_1, 1");

								// protocol mode
								MultiConn.sendProtMode(0, ip);
							}
						});
						t.start();
					}

				}
			}

			@Override
			protected void doAfter() {
			}
		};

	}

	/**
	 * Second-device side of the vision graph. It sends its sensor text file to the server and
	 * waits for YES or NO. On YES it runs native processing on the capture directory, sends the
	 * resulting "_0.5.jpg.desc" file and waits again. A second YES opens the demo view, and any NO
	 * shows the not-needed dialog.
	 */
	private void multiCamDemoD2() {
		Log.d("CameraActivity", "multiCamDemoD2");

		pds.changeMessage("Building Vision Graph. Part 1.");
		Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String ip = MultiConn.getServerIp();
						MultiConn.sendTextFile(ip, CameraActivity.this.txtFilepath);
						am_i_needed_in_Multicam = MultiConn.receiveProtMode(ip);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
		});
		t.start();

		Log.d("CameraActivity","Waiting for vision graph");
		// Polls once a second until the worker thread stores the server's answer.
		while (am_i_needed_in_Multicam == UNKNOWN) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ire) {
				ire.printStackTrace();
			}
		}

		Log.d("CameraActivity","Vision graph part 1 done. I am" + (am_i_needed_in_Multicam == NO ? " not" : "") + " needed.");

		if (am_i_needed_in_Multicam == YES) {
			// Reset before the second question, so the next loop waits for the new answer instead
			// of the old YES.
			am_i_needed_in_Multicam = UNKNOWN;
			pds.changeMessage("Building Vision Graph. Part 2.");

			NativeProcessor np = new NativeProcessor();
			np.locPicProcImagesToFilteredSiftData(dir + File.separator);

			Thread t1 = new Thread(new Runnable() {
				@Override
				public void run() {
					final String ip = MultiConn.getServerIp();
					try {
						MultiConn.sendBinaryFile(ip, CameraActivity.this.filepath + "_0.5.jpg.desc");
						am_i_needed_in_Multicam = MultiConn.receiveProtMode(ip);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			});
			t1.start();

			Log.d("CameraActivity", "Waiting for vision graph part 2");
			while (am_i_needed_in_Multicam == UNKNOWN) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ire) {
					ire.printStackTrace();
				}
			}
			pds.dismiss();
			if (am_i_needed_in_Multicam == YES) {
				Intent intent = new Intent(CameraActivity.this, DemoActivity3CamD2.class);
				intent.putExtra("intent_extra_right_image_path", filepath + ".jpg");
				keepConnection = true;
				startActivity(intent);
				finish();
			} else {
				// not needed here
				pds.dismiss();
				makeAlertDialogVGNotNeeded();
			}
		} else {
			pds.dismiss();
			makeAlertDialogVGNotNeeded();
		}
	}

	/**
	 * Counter used by amITheLast. The last thread of a stage resets it so the same counter serves
	 * the next stage.
	 */
	int finishedCount = 0;

	private void reset_amITheLast() {
		finishedCount = 0;
	}

	/**
	 * synchronized, so concurrent threads each count once, and only the call that brings the count
	 * to max returns true. For example, with three IPs the third thread to arrive gets true.
	 */
	private synchronized boolean amITheLast(int max) {
		finishedCount++;
		return finishedCount == max;
	}

	/**
	 * First-device side of the N-camera vision graph. It creates a timestamped work directory and
	 * copies its own descriptor and sensor files in as "main". It then starts one thread per peer
	 * IP, each passing the peer through parts 1 and 2. The method then waits until some peer has
	 * been served or all have been dropped.
	 */
	private void multiCamDemoD1() {
		Log.d("CameraActivity","multiCamDemoD1");

		Date now = new Date();
		String ymd = directoryDateFormat.format(now);
		File directory = new File(GlobalUtil.LOCIM_DIR + ymd + File.separator);
		directory.mkdirs();

		ArrayList<String> ips = SettingsReader.getDEMOIPS(this);
		GlobalStorage.setMultiCamDemoIps(ips);

		pds.changeMessage("Building Vision Graph. Part 1.");

		final NativeProcessor np = new NativeProcessor();
		try {
			np.locPicProcImagesToFilteredSiftData(dir + File.separator);

			// This device's files are named "main". This is the name passed to the part-2 native
			// call and the key looked up in locimIDs.
			Util.copy(new File(filepath + "_0.5.jpg.desc"), new File(GlobalUtil.LOCIM_DIR + ymd + File.separator + "main" + ".jpg.desc"));
			Util.copy(new File(filepath + ".txt"), new File(GlobalUtil.LOCIM_DIR + ymd + File.separator + "main" + ".jpg.txt"));

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		for (final String ip : ips) {
			// Read on the calling thread before each worker starts. The worker's lambda captures
			// it.
			float[] keypoints = kp.getKeypoints();
			final Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					GlobalStorage.setKpSent_demo3Cam(false, ip);

					try {
						// Each peer's sensor file is stored under its IP, which keeps names
						// distinct within the directory.
						MultiConn.receiveTextFile(ip, GlobalUtil.LOCIM_DIR + ymd + File.separator + ip + ".jpg.txt");

						// the last thread to arrive runs part 1 for all devices
						if (amITheLast(ips.size())) {
							// Runs once every peer's text file has arrived, then reads the id map
							// and the part-1 id set from files in the work directory.
							np.locPicProcSensorsToPreliminaryGroups(GlobalUtil.LOCIM_DIR + ymd + File.separator);

							locimIDs = LocimUtils.readLocim_num0_log(GlobalUtil.LOCIM_DIR + ymd + File.separator + "locim_num0.log");
							locimPart1Result = LocimUtils.readLocim0_cgroups(GlobalUtil.LOCIM_DIR + ymd + File.separator, filepath + "_0.5");

							pds.changeMessage("Building Vision Graph. Part 2.");

							reset_amITheLast();

							// Set last, after the results are stored, so threads released by this
							// flag see the filled map and set.
							part1ready = true;
						}

						while (!part1ready) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ire) {
								ire.printStackTrace();
							}
						}

						// A peer whose id is in the part-1 set is told YES and its descriptor file
						// is received. Any other peer is told NO and removed from the shared IP
						// list, which the wait loop below watches.
						if (locimPart1Result.contains(locimIDs.get(ip))) {
							MultiConn.sendProtMode(YES, ip);
							MultiConn.receiveBinaryFile(ip, GlobalUtil.LOCIM_DIR + ymd + File.separator + ip + ".jpg.desc");//the ip keeps the file name unique

							// Counts threads reaching this point against the size of the part-1
							// set. The last one runs the native part-2 grouping and reads this
							// device's part-2 id set.
							if (amITheLast(locimPart1Result.size())) {
								np.locPicProcGroupsAndDataToFinalGroups("main", GlobalUtil.LOCIM_DIR + ymd + File.separator, GlobalUtil.LOCIM_DIR + ymd + File.separator);

								locimPart2Result = LocimUtils.readLocim0_groups(GlobalUtil.LOCIM_DIR + ymd + File.separator, locimIDs.get("main"));

								part2ready = true;
							}

							while (!part2ready) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ire) {
									ire.printStackTrace();
								}
							}

							// A peer in the part-2 set is told YES and receives the camera matrix
							// and keypoints. Its per-IP sent flag turns true, and vgReady releases
							// the main wait. Others are told NO and dropped from the list.
							if (locimPart2Result.contains(locimIDs.get(ip))) {
								MultiConn.sendProtMode(YES, ip);

								Log.d("MultiConn", "DEMO_NCam_1, 5, ip: " + ip);
								float[] cam = CameraMatrixReader.getCameraMatrixFromFile();
								MultiConn.sendCameraMTX(cam, ip);
								GlobalStorage.setCamMtx(cam);
								Log.d("MultiConn", "DEMO_NCam_1, 7, ip: " + ip);

								if (keypoints != null) {
									MultiConn.sendKeyPoints(keypoints,ip);
								} else {
									Log.d("CameraActivity", "should not happen");
								}
								GlobalStorage.setKpSent_demo3Cam(true, ip);
								vgReady = true;
							} else {
								MultiConn.sendProtMode(NO, ip);
								GlobalStorage.getMultiCamDemoIps().remove(ip);
							}

						} else {
							MultiConn.sendProtMode(NO, ip);
							GlobalStorage.getMultiCamDemoIps().remove(ip);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});

			t.start();
		}

		// Waits until at least one device has passed part 2 and received its data before moving to
		// the demo screen, or until every device has been dropped from the ip list.
		while (!vgReady && !GlobalStorage.getMultiCamDemoIps().isEmpty()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ire) {
				ire.printStackTrace();
			}
		}

		pds.dismiss();

		// no other device is needed, so there is nothing to reconstruct with
		if (!vgReady) {
			makeAlertDialogVGNotNeeded();
			return;
		}

		keepConnection = true;

		Intent intent = new Intent(CameraActivity.this, DemoActivity3CamD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath + ".jpg");
		startActivity(intent);
		finish();
	}

	/**
	 * Second device in 3-camera mode: nothing is sent from here. It only opens the demo view with
	 * its full-size image as the right image.
	 */
	private void demo3CamD2() {
		pds.dismiss();
		Intent intent = new Intent(CameraActivity.this, DemoActivity3CamD2.class);
		intent.putExtra("intent_extra_right_image_path", filepath + ".jpg");
		keepConnection = true;

		startActivity(intent);
		finish();
	}

	/**
	 * First device in 3-camera mode starts one thread per configured IP. Each sends the camera
	 * matrix and keypoints and marks that IP false before and true after in GlobalStorage. The
	 * demo view is opened without waiting for the threads.
	 */
	private void demo3CamD1() {
		ArrayList<String> ips = SettingsReader.getDEMOIPS(this);
		GlobalStorage.setMultiCamDemoIps(ips);
		pds.dismiss();
		for (final String ip : ips) {
			float[] keypoints = kp.getKeypoints();
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					GlobalStorage.setKpSent_demo3Cam(false, ip);

					Log.d("MultiConn", "DEMO_3Cam_1, 5, ip: " + ip);
					float[] cam = CameraMatrixReader.getCameraMatrixFromFile();
					MultiConn.sendCameraMTX(cam, ip);
					GlobalStorage.setCamMtx(cam);
					Log.d("MultiConn", "DEMO_3Cam_1, 7, ip: " + ip);

					if (keypoints != null) {
						MultiConn.sendKeyPoints(keypoints,ip);
					} else {
						Log.d("CameraActivity", "should not happen");
					}

					GlobalStorage.setKpSent_demo3Cam(true, ip);
				}
			});

			t.start();
		}

		keepConnection = true;
		Intent intent = new Intent(CameraActivity.this, DemoActivity3CamD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath + ".jpg");
		startActivity(intent);
		finish();

	}

	/**
	 * First device in online demo mode: a thread sends the camera matrix and keypoints to the
	 * single configured IP, with the sent flag set false before and true after. Meanwhile the demo
	 * view opens with the left image path.
	 */
	private void onlineDemoD1(final String ip) {
		pds.dismiss();

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				GlobalStorage.setKpSent_demo(false);

				// camera matrix
				Log.d("Conn_new", "DEMO_1, 5");
				Conn_new.sendCameraMTX(CameraMatrixReader.getCameraMatrixFromFile(), ip);
				
				// keypoints
				Log.d("Conn_new", "DEMO_1, 7");
				float[] keypoints = kp.getKeypoints();
				if (keypoints != null) {
					Conn_new.sendKeyPoints(keypoints,ip);
				} else {
					Log.d("CameraActivity", "should not happen");
				}
				GlobalStorage.setKpSent_demo(true);
			}
		});

		t.start();
		keepConnection = true;
		Intent intent = new Intent(CameraActivity.this, DemoActivityD1.class);
		intent.putExtra("intent_extra_left_image_path", filepath + ".jpg");
		startActivity(intent);
		finish();
	}

	/**
	 * Second device in online demo mode only opens its demo view with the right image path.
	 */
	private void onlineDemoD2() {
		pds.dismiss();

		Intent intent = new Intent(CameraActivity.this, DemoActivityD2.class);
		intent.putExtra("intent_extra_right_image_path", filepath + ".jpg");
		keepConnection = true;

		startActivity(intent);
		finish();
	}

	private void makeAlertDialogVGNotNeeded() {
		// Called from a worker thread; the toast and the dialog belong on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		Toast.makeText(CameraActivity.this,"This device is not needed in the reconstruction anymore.", Toast.LENGTH_LONG).show();

		AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
		builder.setTitle("Vision graph part 1 finished.");
		builder.setMessage("This device is not needed in the reconstruction anymore.");
		// Confirming the dialog ends the whole process.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
			}
		});
	}

	/**
	 * Writes one capture: the full JPEG, a copy at LAST_IMAGE_PATH, optional half- and
	 * quarter-size versions, the sensor text file and a copy of the camera matrix. demoCode runs
	 * before keypoint saving, so pds exists when demoCodeCB fires. Any exception shows a failure
	 * toast.
	 */
	private void saveImage(byte[] data, int degree) {
		try {
			// one directory per capture, named after the current time
			Date now = new Date();
			String ymd = directoryDateFormat.format(now);
			String hms = fileTimeFormat.format(now);
			dir = new File(GlobalUtil.IMAGE_DIR + ymd);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// LAST_IMAGE_PATH lies in IMAGE_DIR, which a fresh storage does not have yet
			new File(GlobalUtil.IMAGE_DIR).mkdirs();

			filepath = dir + "/" + hms;
			txtFilepath = filepath + ".txt";

			// write out images
			ImageUtil.saveImage(this, filepath + ".jpg", data, 1, degree);
			ImageUtil.saveImage(this, GlobalUtil.LAST_IMAGE_PATH, data, 1, degree);

			if (SettingsReader.isHalfSizeReductionAllowed(this) == true) {
				ImageUtil.saveImage(this, filepath, data, 0.5, degree);
			}

			if (SettingsReader.isQuarterSizeReductionAllowed(this) == true) {
				ImageUtil.saveImage(this, filepath, data, 0.25, degree);
			}

			// write out sensor data
			CameraUtil.writeSensorDataToFileSystem(this, txtFilepath, GlobalStorage.getImageInfo());

			// write out camera matrix
			Util.copy(new File(CameraMatrixReader.CONFIG_FILEPATH), new File(dir + File.separator + "camera_matrix.txt"));

			Toast.makeText(getApplicationContext(), hu.gardaria.inf.library.R.string.toast_sensordata_saved, Toast.LENGTH_SHORT).show();

			demoCode();

			kp = new KeyPoints(this);
			kp.saveKeypoints(data, filepath + "_kp_desc.dat", demoCodeCB);

		} catch (Exception e) {
			Log.e(TAG, "Error saving image: " + e.getMessage());

			Toast.makeText(getApplicationContext(), R.string.toast_image_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns the arrow toward the current yaw. Negative yaw is mapped into 180..360 (for example,
	 * -90 becomes 270), then mirrored as 360 minus that (270 becomes 90). Adding or subtracting
	 * the absolute difference always lands on the new angle; for example, old 30 and new 90 gives
	 * 30+60. The display rotation is subtracted last.
	 */
	private void rotateArrow() {
		float avgyaw = mSensorData.getYaw();

		float oldang = ivArrow.getAngle();
		float newang = avgyaw;
		if (avgyaw < 0.0f) {
			newang = 180.0f + (180.0f + avgyaw);
		}
		newang %= 360.0f;
		newang = 360.0f - newang;

		float diffang = oldang - newang;
		float fdiffang = Math.abs(oldang - newang);

		if (diffang < 0.0f) {
			ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle() + fdiffang));
		} else {
			ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle() - fdiffang));
		}

		int orientation = 0;

		try {
			orientation = CameraUtil.getDisplayRotationDegree(getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG, "Error getting display rotation degree: " + e.getMessage());
		}

		ivArrow.setAngle(ivArrow.rotateArrow(ivArrow.getAngle() - orientation));
	}

	/******************************************************************************/
	/* TextView update functions */
	/******************************************************************************/

	private void updateTexts(ImageInfo imageInfo) {

		// Only imageInfo is null-checked. Its sensor data is set by mReadSensors before each call.
		if (imageInfo != null) {

			this.updateLongitudeText(imageInfo.getLongitude());
			this.updateLatitudeText(imageInfo.getLatitude());
			this.updateAccuracyText(imageInfo.getAccuracy());
			this.updatePitchText(imageInfo.getSensorData().getPitch());
			this.updateRollText(imageInfo.getSensorData().getRoll());
			this.updateYawText(imageInfo.getSensorData().getYaw());
			this.updateInclText(imageInfo.getSensorData().getIncl());
			this.updateHorizText(imageInfo.getHorizontalViewAngle());
			this.updateVertText(imageInfo.getVerticalViewAngle());
			this.updateAvgRollText(imageInfo.getSensorData().getRoll());

		}
	}

	private void updateLongitudeText(double longitude) {
		this.longitudeTextView = (TextView) findViewById(R.id.longitude);

		if (this.longitudeTextView != null) {
			// Shown when GPS is enabled or the value is nonzero, otherwise the "nan" string
			// resource. "#.####" keeps at most four decimals, so 19.040235 is shown as "19.0402".
			if ((gps != null && gps.isGpsEnabled()) || longitude != 0.0) {
				DecimalFormat df = new DecimalFormat("#.####");
				this.longitudeTextView.setText(df.format(longitude));
			} else {
				this.longitudeTextView.setText(getString(R.string.nan));
			}
		}
	}

	private void updateLatitudeText(double latitude) {
		this.latitudeTextView = (TextView) findViewById(R.id.latitude);

		if (this.latitudeTextView != null) {

			if ((gps != null && gps.isGpsEnabled()) || latitude != 0.0) {
				DecimalFormat df = new DecimalFormat("#.####");
				this.latitudeTextView.setText(df.format(latitude));
			} else {
				this.latitudeTextView.setText(getString(R.string.nan));
			}
		}
	}

	private void updateAccuracyText(double accuracy) {
		this.accuracyTextView = (TextView) findViewById(R.id.accuracy);

		if (this.accuracyTextView != null) {

			if ((gps != null && gps.isGpsEnabled()) || accuracy != 0.0) {
				DecimalFormat df = new DecimalFormat("#.####");
				this.accuracyTextView.setText(df.format(accuracy));
			} else {
				this.accuracyTextView.setText(getString(R.string.nan));
			}
		}
	}

	private void updatePitchText(double pitch) {
		this.pitchTextView = (TextView) findViewById(R.id.pitch);

		if (this.pitchTextView != null) {
			// "#.##" keeps at most two decimals and drops trailing zeros, so 5.0 is shown as "5".
			DecimalFormat df = new DecimalFormat("#.##");
			this.pitchTextView.setText(df.format(pitch));
		}
	}

	private void updateRollText(double roll) {
		this.rollTextView = (TextView) findViewById(R.id.roll);

		if (this.rollTextView != null) {
			DecimalFormat df = new DecimalFormat("#.##");
			this.rollTextView.setText(df.format(roll));
		}
	}

	private void updateYawText(double yaw) {
		this.yawTextView = (TextView) findViewById(R.id.yaw);

		if (this.yawTextView != null) {
			DecimalFormat df = new DecimalFormat("#.##");
			this.yawTextView.setText(df.format(yaw));
		}
	}

	private void updateInclText(double incl) {
		this.inclTextView = (TextView) findViewById(R.id.incl);

		if (this.inclTextView != null) {
			DecimalFormat df = new DecimalFormat("#.##");
			this.inclTextView.setText(df.format(incl));
		}
	}

	private void updateHorizText(double horiz) {
		this.horizTextView = (TextView) findViewById(R.id.horiz);

		if (this.horizTextView != null) {
			DecimalFormat df = new DecimalFormat("#.##");
			this.horizTextView.setText(df.format(horiz));
		}
	}

	private void updateVertText(double vert) {
		this.vertTextView = (TextView) findViewById(R.id.vert);

		if (this.vertTextView != null) {
			DecimalFormat df = new DecimalFormat("#.##");
			this.vertTextView.setText(df.format(vert));
		}
	}

	private void updateAvgRollText(double avgroll) {
		this.avgRollTextView = (TextView) findViewById(R.id.avgroll);

		if (avgRollTextView != null) {
			// The text depends only on the roll magnitude, with the threshold at 100. For example,
			// roll -120 shows "Upwards" and roll 45 shows "Downwards".
			avgRollTextView.setText(Math.abs(avgroll) < 100.0 ? "Downwards" : "Upwards");
		}
	}

	/******************************************************************************/
	/* End of TextView update functions */
	/******************************************************************************/

	/******************************************************************************/
	/*
	 * LinearLayout visibility set functions. These functions are responsible for
	 * setting visibility of LinearLayouts.
	 */
	/******************************************************************************/

	private void setOverlayLayoutVisibility(boolean visibility) {
		// Looks up and sets each of the four panels in turn. Missing panels are skipped.
		setDisplayLayoutVisibility(visibility);
		setGpsLayoutVisibility(visibility);
		setCoordsLayoutVisibility(visibility);
		setAngleLayoutVisibility(visibility);
	}

	private void setDisplayLayoutVisibility(boolean visibility) {
		this.displayInformationLayout = (LinearLayout) findViewById(R.id.layout_displayInformation);

		if (this.displayInformationLayout != null) {
			// GONE rather than INVISIBLE, so hidden panels take no room in the layout.
			this.displayInformationLayout.setVisibility(visibility ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setGpsLayoutVisibility(boolean visibility) {
		this.gpsInformationLayout = (LinearLayout) findViewById(R.id.layout_gpsInformation);

		if (this.gpsInformationLayout != null) {
			this.gpsInformationLayout.setVisibility(visibility ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setCoordsLayoutVisibility(boolean visibility) {
		this.coordsInformationLayout = (LinearLayout) findViewById(R.id.layout_coordsInformation);

		if (this.coordsInformationLayout != null) {
			this.coordsInformationLayout.setVisibility(visibility ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setAngleLayoutVisibility(boolean visibility) {
		this.angleInformationLayout = (LinearLayout) findViewById(R.id.layout_angleInformation);

		if (this.angleInformationLayout != null) {
			this.angleInformationLayout.setVisibility(visibility ? View.VISIBLE
					: View.GONE);
		}
	}

	/******************************************************************************/
	/* End of LinearLayout visibility set functions. */
	/******************************************************************************/

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			// Takes the picture whether or not focus succeeded, using the mCamera field, and hands
			// the JPEG to pictureCallback.
			mCamera.takePicture(null, null, pictureCallback);
		}
	};
}
