/*
 * Drives the camera screen the way a user reaches it, from StartupActivity through MainActivity's
 * Take photo button. The tests check what a capture writes to storage, how the overlay follows
 * simulated sensors and location, and how the preview turns with the screen. setUp gives every
 * test an emptied storage folder and a freshly written 320x240 JPEG handed to Host.device, and the
 * saved photos are checked against that size.
 */
package hu.gardaria.inf.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.ui.ImageArrow;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera screen, opened with Take photo from the main screen (demo mode 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

	private final File storage = new File("target/test-storage");

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Clears what an earlier test captured, so the capture folder counts start from zero.
		delete(storage);
		File picture = new File("target/camera-test.jpg");
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.rgb(40, 120, 200));
		// A blue picture with a circle in Paint's default black; its 320x240 size is what the
		// saved photos are checked for.
		new Canvas(b).drawCircle(200, 140, 50, new Paint());
		try (FileOutputStream o = new FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		Host.device(storage, "127.0.0.1", picture);
		// Demo mode 0 is set for every test, and openCamera expects the launch to reach
		// MainActivity with it.
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		host = new Host(System.out);
	}

	/**
	 * Deletes everything below f depth first, emptying each directory before deleting it, but
	 * keeps f itself; listFiles gives null for a missing folder or a plain file, which ends the
	 * recursion.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
				c.delete();
			}
		}
	}

	private Activity openCamera() {
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		host.click("button_takephoto");
		return host.until("CameraActivity", 10);
	}

	/**
	 * Capture folders are the Images- folders under Collaborative; before anything is saved,
	 * listFiles may give null, and this turns that into an empty array so the count is 0.
	 */
	private File[] captureDirs() {
		File[] dirs = new File(storage, "Collaborative").listFiles((d, n) -> n.startsWith("Images-"));
		return dirs == null ? new File[0] : dirs;
	}

	@Test
	public void captureDropWritesNothingAndSaveWritesPhotoAndData() throws Exception {
		openCamera();
		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_drop");
		host.until("CameraActivity", 10);
		// Dropping the preview must not even create a capture folder.
		assertEquals(0, captureDirs().length);

		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_save");
		host.until("CameraActivity", 10);
		File[] dirs = captureDirs();
		assertEquals(1, dirs.length);
		// Only six-digit names count, so exactly one numbered photo is in the new folder.
		File[] jpgs = dirs[0].listFiles((d, n) -> n.matches("\\d{6}\\.jpg"));
		assertEquals(1, jpgs.length);
		assertEquals("320x240", size(jpgs[0]));
		assertEquals("320x240", size(new File(storage, "Collaborative/Images/last.jpg")));

		// The data file has the photo's name with .txt, one "key: value" line per reading.
		List<String> lines = Files.readAllLines(new File(jpgs[0].getPath().replace(".jpg", ".txt")).toPath());
		for (String key : new String[] { "DeviceID", "CameraRotationDegree", "Latitude", "Longitude", "Accuracy",
				"Pitch(x)", "Roll(y)", "Yaw(z)", "Incl", "HorizViewAngle", "VertViewAngle", "Acceleration(x)",
				"MagneticField(z)", "Filtered_Temperature" }) {
			assertTrue(key, lines.stream().anyMatch(l -> l.startsWith(key + ": ")));
		}
	}

	/** Two quick taps take one photo: saving it returns to the camera screen. */
	@Test
	public void twoQuickTapsTakeOnePhoto() throws Exception {
		openCamera();
		// The first tap goes straight to the view and the second through the host, back to back;
		// the test then expects one preview and one capture folder.
		host.view("capture_button").performClick();
		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_save");
		host.until("CameraActivity", 10);
		assertEquals(1, captureDirs().length);
	}

	@Test
	public void overlayFollowsSensorsAndLocation() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The sensors are added before the camera screen opens.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);

		Activity camera = openCamera();
		// Before any sensor event the overlay shows yaw 0 and a horizontal view angle of 60, and
		// the arrow is not green.
		host.run(0.3);
		assertEquals("0", text(camera, "yaw"));
		assertEquals("60", text(camera, "horiz"));
		assertFalse(arrowIsGreen(camera));

		// lying flat, magnetic north to the right of the phone: heading -90, inclination -53.13
		for (int i = 0; i < 150; i++) {
			// The field (30, 0, -40) has length 50 and a vertical part of -40, and asin(-40/50)
			// gives the -53.13 expected; gravity along z alone gives pitch 0.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(magnetometer).setValues(new float[] { 30, 0, -40 }).build());
		}
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.4979);
		location.setLongitude(19.0402);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// The simulated fix goes through the shadow LocationManager; the overlay must show
		// latitude, longitude and accuracy as set, accuracy 5 as "5".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		host.run(0.3);

		assertEquals("-90", text(camera, "yaw"));
		assertEquals("0", text(camera, "pitch"));
		assertEquals("-53.13", text(camera, "incl"));
		assertEquals("47.4979", text(camera, "latitude"));
		assertEquals("19.0402", text(camera, "longitude"));
		assertEquals("5", text(camera, "accuracy"));
		assertTrue(arrowIsGreen(camera));
	}

	@Test
	public void previewTurnsWithTheScreen() throws Exception {
		Activity camera = openCamera();
		Camera c = ReflectionHelpers.getField(camera, "mCamera");
		for (int turn = 0; turn < 2; turn++) {
			// Each turn reads the orientation before the click: from portrait the display
			// orientation must become 0, otherwise 90, so two turns check both ways.
			boolean portrait = camera.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			host.click("button_switchOrientationButton");
			host.run(0.3);
			assertEquals(portrait ? 0 : 90, ((ShadowCamera) Shadow.extract(c)).getDisplayOrientation());
		}
	}

	private static String size(File jpg) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes only the bounds, so the size is read without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpg.getPath(), o);
		return o.outWidth + "x" + o.outHeight;
	}

	private static String text(Activity a, String id) {
		return ((TextView) a.findViewById(Host.id(id))).getText().toString();
	}

	private static boolean arrowIsGreen(Activity a) {
		ImageArrow arrow = find(a.getWindow().getDecorView());
		Bitmap b = ((BitmapDrawable) arrow.getDrawable()).getBitmap();
		// One pixel is sampled, in the horizontal middle and two thirds down the arrow's bitmap;
		// green above red counts as green.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() * 2 / 3);
		return Color.green(c) > Color.red(c);
	}

	/**
	 * Depth-first search of the view tree for the first ImageArrow, null when there is none.
	 */
	private static ImageArrow find(View v) {
		if (v instanceof ImageArrow) {
			return (ImageArrow) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageArrow a = find(((ViewGroup) v).getChildAt(i));
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}
}
