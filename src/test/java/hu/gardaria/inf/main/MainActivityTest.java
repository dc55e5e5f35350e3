package hu.gardaria.inf.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.start.Host;
import hu.gardaria.inf.util.IpConfigReader;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen (demo mode 0): its overlay, its options menu, the settings screen and the startup
 * housekeeping.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Relative to the working directory; only its contents are deleted before each test, and the
	 * folder itself stays.
	 */
	private static final File STORAGE = new File("target/test-storage");

	/**
	 * A new Host per test, printing to System.out; every launch, wait, click and back goes through
	 * it.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Runs before Host.device, so the device starts without files such as ipconfig.txt or
		// demo_ip.txt from an earlier test.
		deleteContents(STORAGE);
		Host.device(STORAGE, "127.0.0.1", null);
		// Static fields outlive a test in this JVM, so the demo mode is set for each test rather
		// than left from the last one.
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", SettingsReader.DEMO_MODE_NONE);
		// Cleared so that addresses from an earlier test do not carry over.
		ReflectionHelpers.setStaticField(IpConfigReader.class, "ipAddresses", null);
		host = new Host(System.out);
	}

	@After
	public void tearDown() {
		// Leaves the static state in ONLINE_DEMO mode with no addresses once a test ends, whatever
		// the test changed.
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", SettingsReader.DEMO_MODE_ONLINE_DEMO);
		ReflectionHelpers.setStaticField(IpConfigReader.class, "ipAddresses", null);
	}

	@Test
	public void mainScreenShowsSensorAndLocationValues() throws Exception {
		File files = new File(STORAGE, "Collaborative/Files");
		files.mkdirs();
		// Two tab-separated rows, which the startup housekeeping counts as the 2 devices asserted
		// below.
		Files.write(new File(files, "ipconfig.txt").toPath(), "1\tdev1\t127.0.0.1\n2\tdev2\t127.0.0.2\n".getBytes());
		// Stored before launch; menuTogglesSensorsAndOverlay shows that with this flag off the
		// overlay stays hidden and nothing is polled.
		prefs().edit().putBoolean(SettingsReader.KEY_PREF_AUTO_SENSOR, true).commit();
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered in the shadow SensorManager before launch, so they exist
		// when MainActivity starts.
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnet);

		host.launch(StartupActivity.class);
		// The MainActivity instance is kept so its views, preferences and system services can be
		// read after other screens come on top.
		Activity main = host.until("MainActivity", 10);
		host.run(0.3);
		// Checks that MainActivity is still the top screen after the extra run.
		assertEquals("MainActivity", host.top().getClass().getSimpleName());
		for (String id : new String[] { "button_takephoto", "button_show_map", "button_show_map2", "button_connect",
				"button_reconstruction", "button_test", "button_settings", "button_optionsMenuButton" }) {
			// The id is the assertion message, so a failure names the hidden button.
			assertEquals(id, View.VISIBLE, host.view(id).getVisibility());
		}
		assertEquals("Take photo", ((TextView) host.view("button_takephoto")).getText().toString());
		// Startup housekeeping: MAC and device id stored, the devices of ipconfig.txt counted.
		assertEquals("02:00:7f:00:00:01", SettingsReader.getMacAddress(main));
		assertTrue(SettingsReader.getDeviceId(main).endsWith("/02:00:7f:00:00:01"));
		// The whole log message must match exactly, so the count must be 2, one per row of
		// ipconfig.txt.
		assertTrue(logged("MainActivity", "2 device(s) found."));

		// The device lies with its top to the east, raised by 30 degrees, in a field of 20 uT
		// northwards and 40 uT downwards; the filters settle after some events.
		for (int i = 0; i < 120; i++) {
			// Gravity of 9.81 split by the 30-degree rise: 9.81 × sin 30° = 4.905 on y and 9.81 ×
			// cos 30° ≈ 8.4957 on z.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accel).setValues(new float[] { 0f, 4.905f, 8.4957f }).build());
			// -20 on x is the northward 20 uT against x, which points south when the top faces
			// east; -20 on y and -34.641 on z are the downward 40 uT as 40 × sin 30° and 40 × cos
			// 30°.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(magnet).setValues(new float[] { -20f, -20f, -34.641f }).build());
		}
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.4979);
		location.setLongitude(19.0402);
		location.setAccuracy(8);
		location.setTime(System.currentTimeMillis());
		// Delivered through the shadow of the activity's own LocationManager service.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		host.run(0.3);

		assertEquals("47.4979", text(main, R.id.main_latitude));
		assertEquals("19.0402", text(main, R.id.main_longitude));
		assertEquals("8", text(main, R.id.main_accuracy));
		// Top to the east reads as a yaw of 90; the 30-degree rise reads as pitch -30, and no side
		// tilt as roll 0.
		assertEquals(90, Double.parseDouble(text(main, R.id.main_yaw)), 0.1);
		assertEquals(-30, Double.parseDouble(text(main, R.id.main_pitch)), 0.1);
		assertEquals(0, Double.parseDouble(text(main, R.id.main_roll)), 0.1);
		// The inclination follows from the field alone: atan(40 / 20) ≈ 63.43 degrees below the
		// horizontal, hence the negative sign.
		assertEquals(-63.43, Double.parseDouble(text(main, R.id.main_incl)), 0.1);
		assertEquals("Downwards", text(main, R.id.main_avgroll));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_gpsInformation).getVisibility());

		// Take photo opens the camera screen for a result, over the main screen. Leaving the
		// camera screen in mode 0 ends the process (CameraActivity.onPause), and the main screen
		// comes back in the restarted process, as on a phone.
		host.view("button_takephoto").performClick();
		// Peeked right after the click, before host.until moves on, so this checks the request
		// code of the Intent that MainActivity started.
		assertEquals(MainActivity.ACTIVITY_RESULT_TAKE_PICTURE, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		host.until("CameraActivity", 10);
		// The main screen stays under the camera screen instead of being finished.
		assertFalse(main.isFinishing());
		host.back();
		host.until("MainActivity", 10);
	}

	@Test
	public void settingsScreenHoldsTheDefaultsAndStoresAChange() throws Exception {
		// The defaults SettingsReader uses when nothing is stored.
		Context app = RuntimeEnvironment.getApplication();
		// Read before launch, when nothing is stored yet, so these are SettingsReader's fallback
		// values.
		Map<String, Boolean> defaults = readFlags(app);

		host.launch(StartupActivity.class);
		Activity main = host.until("MainActivity", 10);
		host.click("button_settings");
		PreferenceActivity settings = (PreferenceActivity) host.until("SettingsActivity", 10);

		// MainActivity applied the defaults of preference.xml; they agree with SettingsReader.
		assertEquals(defaults, readFlags(app));
		// Each key must exist as a CheckBoxPreference on the settings screen with the same checked
		// state; the key serves as the failure message.
		for (Map.Entry<String, Boolean> e : defaults.entrySet()) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(e.getKey());
			assertNotNull(e.getKey(), box);
			assertEquals(e.getKey(), e.getValue(), box.isChecked());
		}
		assertTrue(settings.findPreference(SettingsReader.KEY_DEMO_IP) instanceof EditTextPreference);
		// The summaries show the values startup stored: the address given in setUp, and the MAC
		// and device id checked in the first test.
		assertEquals("127.0.0.1", settings.findPreference(SettingsReader.KEY_PREF_WIFI_IP).getSummary().toString());
		assertEquals("02:00:7f:00:00:01", settings.findPreference(SettingsReader.KEY_PREF_MAC_ADDRESS).getSummary().toString());
		assertEquals(SettingsReader.getDeviceId(main), settings.findPreference(SettingsReader.KEY_PREF_DEVICE_ID).getSummary().toString());
		// the local address is one of the device's own as written (Unknown on loopback alone)
		List<String> addresses = new ArrayList<String>(List.of("Unknown"));
		// Collects every address of every interface on the machine running the test, alongside
		// Unknown, since the expected local address depends on that machine.
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(i.getInetAddresses())) {
				addresses.add(a.getHostAddress());
			}
		}
		String localIp = settings.findPreference(SettingsReader.KEY_PREF_LOCAL_IP).getSummary().toString();
		assertTrue(localIp + " of " + addresses, addresses.contains(localIp));
		// The build time is only required to be present, since its value differs per build.
		assertNotNull(settings.findPreference(SettingsReader.KEY_PREF_BUILD_TIME).getSummary());

		// The user ticks Local pipeline (row 3, after two category rows and Automatic sensors).
		host.row(3);
		// The click is stored at once: both the preference and SettingsReader report the flag as
		// on.
		assertTrue(((CheckBoxPreference) settings.findPreference(SettingsReader.KEY_PREF_LOCAL_PIPELINE)).isChecked());
		assertTrue(SettingsReader.isLocalPipeline(main));
		host.back();
		assertEquals("MainActivity", host.top().getClass().getSimpleName());
	}

	@Test
	public void menuTogglesSensorsAndOverlay() {
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(accel);
		host.launch(StartupActivity.class);
		Activity main = host.until("MainActivity", 10);
		// The newest wake lock after startup; the test later checks that it is released when the
		// sensors stop.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		View gps = main.findViewById(R.id.layout_main_gpsInformation);
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.main_layout);
		// The last child of main_layout, which the info toggle shows and hides together with the
		// information panels.
		View arrow = layout.getChildAt(layout.getChildCount() - 1);

		// Automatic sensors are off by default: the overlay is hidden and nothing is polled.
		host.click("button_optionsMenuButton");
		// Available once the options menu button has opened the menu.
		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("Start sensors", menu.findItem(R.id.menu_sensor).getTitle().toString());
		assertEquals("Show info", menu.findItem(R.id.menu_infoVisibility).getTitle().toString());
		assertEquals(View.GONE, gps.getVisibility());
		assertEquals(View.GONE, arrow.getVisibility());
		// With no sensor running, the angles show the app's nan text.
		assertEquals(main.getString(R.string.nan), text(main, R.id.main_pitch));

		select(menu, R.id.menu_sensor);
		assertEquals("Stop sensors", menu.findItem(R.id.menu_sensor).getTitle().toString());
		assertEquals("Downwards", text(main, R.id.main_avgroll));
		// One listener is registered while polling, and stopping the sensors below removes it.
		assertTrue(shadowOf(sm).getListeners().size() == 1);

		select(menu, R.id.menu_sensor);
		assertEquals("Start sensors", menu.findItem(R.id.menu_sensor).getTitle().toString());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		assertFalse(wakeLock.isHeld()); // the screen may sleep again

		// The info toggle works with the sensors stopped: it shows the GPS, coordinate and angle
		// panels and the arrow.
		select(menu, R.id.menu_infoVisibility);
		assertEquals("Hide info", menu.findItem(R.id.menu_infoVisibility).getTitle().toString());
		assertEquals(View.VISIBLE, gps.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_coordsInformation).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_main_angleInformation).getVisibility());
		assertEquals(View.VISIBLE, arrow.getVisibility());

		select(menu, R.id.menu_infoVisibility);
		assertEquals("Show info", menu.findItem(R.id.menu_infoVisibility).getTitle().toString());
		assertEquals(View.GONE, gps.getVisibility());

		select(menu, R.id.menu_settings);
		assertEquals("SettingsActivity", host.top().getClass().getSimpleName());
	}

	@Test
	public void startupWithoutWifiAsksForIt() throws Exception {
		WifiInfo noWifi = ShadowWifiInfo.newInstance();
		// The connection info reports no MAC address, so startup stores none, as asserted below.
		shadowOf(noWifi).setMacAddress(null);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(noWifi);

		host.launch(StartupActivity.class);
		Activity main = host.until("MainActivity", 10);
		assertTrue(ShadowToast.showedToast("Please turn on WiFi first!"));
		assertEquals(null, SettingsReader.getMacAddress(main));
		// No ipconfig.txt was written in this test, so the housekeeping finds no devices.
		assertTrue(logged("MainActivity", "Devices not found."));
		// without an own address the demo's other devices are all listed
		new File(STORAGE, "Collaborative/Files").mkdirs();
		// Written after startup, yet getDEMOIPS returns its line, so the file is read at the call.
		Files.writeString(new File(STORAGE, "Collaborative/Files/demo_ip.txt").toPath(), "10.0.0.2\n");
		assertEquals(List.of("10.0.0.2"), SettingsReader.getDEMOIPS(main));
	}

	@Test
	public void startupWhileWifiIsTurningOnLeavesItOn() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The shadow starts in the enabling state, between off and on.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);

		host.launch(StartupActivity.class);
		Activity main = host.until("MainActivity", 10);
		assertEquals("02:00:7f:00:00:01", SettingsReader.getMacAddress(main));
		// Startup did not turn WiFi off while it was still coming up.
		assertTrue(wifi.isWifiEnabled());
	}

	private void select(Menu menu, int id) {
		// performIdentifierAction runs the item's handler as a tap would; host.step then advances
		// the host once before the caller checks titles and views.
		menu.performIdentifierAction(id, 0);
		host.step();
	}

	private static Map<String, Boolean> readFlags(Context c) {
		// Insertion order fixes the order in which the settings test walks the keys; Map.equals
		// ignores order.
		Map<String, Boolean> m = new LinkedHashMap<String, Boolean>();
		m.put(SettingsReader.KEY_PREF_LOCAL_PIPELINE, SettingsReader.isLocalPipeline(c));
		m.put(SettingsReader.KEY_PREF_SEND_DATA, SettingsReader.isSendData(c));
		m.put(SettingsReader.KEY_PREF_CALC_MATCH, SettingsReader.isCalcMAtchings(c));
		m.put(SettingsReader.KEY_PREF_CALC_KP, SettingsReader.isCalcKeypoints(c));
		m.put(SettingsReader.KEY_PREF_AUTO_SENSOR, SettingsReader.isAutomaticSensorService(c));
		m.put(SettingsReader.KEY_PREF_PARALLEL_PATCHFINDER, SettingsReader.isParallelPatchfinder(c));
		m.put(SettingsReader.KEY_PREF_SAVE_OBJ, SettingsReader.isSaveAsOBJ(c));
		m.put(SettingsReader.KEY_PREF_OPEN_VIEWER, SettingsReader.isShowInViewer(c));
		m.put(SettingsReader.KEY_PREF_HALF_SIZE, SettingsReader.isHalfSizeReductionAllowed(c));
		m.put(SettingsReader.KEY_PREF_QUARTER_SIZE, SettingsReader.isQuarterSizeReductionAllowed(c));
		m.put(SettingsReader.KEY_PREF_AUTO_CAMERA_PREVIEW_ROTATION, SettingsReader.isAutocCameraPreviewRotationAllowed(c));
		return m;
	}

	private static SharedPreferences prefs() {
		// The Robolectric application's default SharedPreferences, written before launch.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String text(Activity a, int id) {
		// Fails with a ClassCastException or NullPointerException if the id is not a TextView in
		// the activity's current layout.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean logged(String tag, String msg) {
		// Scans every item logged under the tag; the message only has to equal one of them,
		// whatever its log level.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		// listFiles is null for a plain file or a missing folder, which ends the recursion and
		// lets the first run start without the folder.
		if (files != null) {
			for (File f : files) {
				deleteContents(f);
				// Deleted only after its contents, since File.delete fails on a folder that is not
				// empty.
				f.delete();
			}
		}
	}
}
