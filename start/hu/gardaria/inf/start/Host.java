package hu.gardaria.inf.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import hu.gardaria.inf.stub.MediaProvider;
import hu.gardaria.inf.stub.ShadowPictureCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of one device under Robolectric: its storage, Wi-Fi address and camera, an
 * activity manager that starts each activity the app starts and hands results back (a gallery pick
 * is answered with pick()), and the user's actions on the screen on top.
 */
public class Host {

	private static final String R_ID = "hu.gardaria.inf.ONLINE_DEMO.main.R$id";

	private static final long STEP_MS = 20;

	/**
	 * An activity of the task. Of the activities started together only the last is created at
	 * once; the others, like on Android, when they come on top (until then activity is null).
	 */
	private static class Rec {
		Intent intent;
		ActivityController<? extends Activity> controller;
		Activity activity;
		Rec caller;
		int requestCode;
		boolean paused;
		boolean stopped;
		Rec pendingResult;
	}

	private final List<Rec> stack = new ArrayList<Rec>();

	/**
	 * Set when the app calls System.exit: the process ends. Android then starts the task's
	 * remaining activity again in a new process; the host does the same in this one, whose static
	 * state stays.
	 */
	private static volatile boolean exited;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if (e.getClassName().startsWith("hu.gardaria.inf.") && !e.getClassName().startsWith("hu.gardaria.inf.start.")) {
						exited = true;
						throw new SecurityException("System.exit(" + status + ") ends the app's process");
					}
				}
			}
		});
	}

	private final PrintStream out;

	private Rec pickCaller;

	private int pickRequestCode;

	private int toastsSeen;

	/**
	 * An activity of the app, through whose shadow the started activities are read.
	 */
	private Activity anyActivity;

	private Dialog lastDialog;

	/** What the toasts and dialogs shown so far said. */
	private final StringBuilder shown = new StringBuilder();

	/**
	 * The media store, which knows the pictures the gallery hands out.
	 */
	private MediaProvider media;

	public Host(PrintStream out) {
		this.out = out;
	}

	/**
	 * Sets up the device: external storage in storage, Wi-Fi with the address ip (and a MAC made
	 * from it), a back camera whose photos are the picture file (may be null).
	 */
	public static void device(File storage, String ip, File picture) throws IOException {
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		Application app = RuntimeEnvironment.getApplication();

		InetAddress address = InetAddress.getByName(ip);
		byte[] b = address.getAddress();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf(info).setMacAddress(String.format("02:00:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3]));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(info);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo camera = new Camera.CameraInfo();
		camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		camera.orientation = 90;
		ShadowCamera.addCameraInfo(0, camera);
		ShadowPictureCamera.setPicture(picture == null ? null : picture.toPath());
	}

	/**
	 * Starts the activity as the launcher would and runs until it has settled.
	 */
	public Activity launch(Class<? extends Activity> cls) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		start(intent, null, -1, true);
		step();
		return top();
	}

	/**
	 * The activity on top, that the user sees.
	 */
	public Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!finishing(stack.get(i))) {
				return stack.get(i).activity;
			}
		}
		return null;
	}

	/**
	 * Keeps the device going for the given seconds of real time.
	 */
	public void run(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/**
	 * Keeps the device going until an activity of that simple class name is on top, at most
	 * seconds long.
	 */
	public Activity until(String simpleName, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			step();
			Activity a = top();
			if (a != null && a.getClass().getSimpleName().equals(simpleName)) {
				return a;
			}
		}
		throw new IllegalStateException(simpleName + " did not open; on top: " + top());
	}

	/**
	 * One step of the device: background threads get some real time, the main looper runs what
	 * is due, then started and finished activities and new toasts are handled.
	 */
	public void step() {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
			boolean changed = true;
			while (changed && !exited) {
				changed = startStarted() | finishFinished() | turnScreen();
				ShadowLooper.shadowMainLooper().idle();
			}
		} catch (SecurityException e) {
			if (!exited) {
				throw e;
			}
		}
		if (exited) {
			restartProcess();
		}
		reportToastsAndDialogs();
	}

	private void restartProcess() {
		exited = false;
		out.println("PROCESS ENDED");
		Rec root = null;
		for (Rec rec : stack) {
			if (root == null && !finishing(rec)) {
				root = rec;
			}
			if (rec.activity == null) {
				continue;
			}
			try {
				if (!rec.stopped) {
					rec.controller.stop();
				}
				rec.controller.destroy();
			} catch (RuntimeException e) {
				out.println("Not destroyed with the process: " + rec.activity + " " + e);
			}
		}
		stack.clear();
		if (root != null) {
			out.println("PROCESS RESTARTED");
			start(root.intent, null, -1, true);
		}
	}

	/**
	 * Turns the screen to the orientation that the activity on top asks for (portrait or
	 * landscape), as the device does, and hands the activity the new configuration.
	 */
	private boolean turnScreen() {
		Rec rec = topRec();
		if (rec == null || rec.activity == null || rec.paused) {
			return false;
		}
		int requested = rec.activity.getRequestedOrientation();
		int want = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
				: requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
		if (want == 0 || want == rec.activity.getResources().getConfiguration().orientation) {
			return false;
		}
		turn(rec, want == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port");
		return true;
	}

	/** Turns the screen to land or port and hands the activity the new configuration. */
	private void turn(Rec rec, String q) {
		RuntimeEnvironment.setQualifiers("+" + q);
		rec.controller.configurationChange();
		rec.activity = rec.controller.get();
		out.println("ORIENTATION " + q);
	}

	private boolean startStarted() {
		boolean any = false;
		if (anyActivity == null) {
			return false;
		}
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		IntentForResult next;
		while ((next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			started.add(next);
		}
		Rec caller = topRec();
		for (int i = 0; i < started.size(); i++) {
			Intent intent = started.get(i).intent;
			if (intent.getComponent() == null) {
				pickCaller = caller;
				pickRequestCode = started.get(i).requestCode;
				out.println("PICK " + intent);
			} else {
				start(intent, caller, started.get(i).requestCode, i == started.size() - 1);
			}
			any = true;
		}
		return any;
	}

	private void start(Intent intent, Rec caller, int requestCode, boolean now) {
		Rec below = topRec();
		if (below != null && below.activity != null && !below.paused) {
			below.controller.pause();
			below.paused = true;
		}
		Rec rec = new Rec();
		rec.intent = intent;
		rec.caller = caller;
		rec.requestCode = requestCode;
		stack.add(rec);
		if (now) {
			create(rec);
		}
		if (below != null && below.activity != null && !below.stopped && !below.activity.isFinishing()) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	@SuppressWarnings("unchecked")
	private void create(Rec rec) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(rec.intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		rec.controller = Robolectric.buildActivity(cls, rec.intent);
		rec.activity = rec.controller.get();
		anyActivity = rec.activity;
		out.println("ACTIVITY " + cls.getName());
		rec.controller.create();
		if (!rec.activity.isFinishing()) {
			rec.controller.start().postCreate(null).resume().visible();
		} else {
			rec.paused = true;
			rec.stopped = true;
		}
	}

	private static boolean finishing(Rec rec) {
		return rec.activity != null && rec.activity.isFinishing();
	}

	private boolean finishFinished() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Rec rec = stack.get(i);
			if (!finishing(rec)) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			any = true;
			if (!rec.paused) {
				rec.controller.pause();
			}
			Rec next = wasTop ? topRec() : null;
			if (!wasTop && rec.caller != null && rec.requestCode >= 0) {
				// finished under another activity: its caller gets the result when back on top
				rec.caller.pendingResult = rec;
			}
			if (next != null && next.activity == null) {
				create(next);
			} else if (next != null) {
				if (next.stopped) {
					next.controller.restart();
					next.stopped = false;
				}
				Rec done = rec.caller == next && rec.requestCode >= 0 ? rec : next.pendingResult;
				if (done != null) {
					next.pendingResult = null;
					shadowOf(next.activity).callOnActivityResult(done.requestCode,
							shadowOf(done.activity).getResultCode(), shadowOf(done.activity).getResultIntent());
				}
				if (next.paused && !next.activity.isFinishing()) {
					next.controller.resume();
					next.paused = false;
				}
			}
			if (!rec.stopped) {
				rec.controller.stop();
			}
			rec.controller.destroy();
			i = stack.size();
		}
		return any;
	}

	private Rec topRec() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!finishing(stack.get(i))) {
				return stack.get(i);
			}
		}
		return null;
	}


	private void reportToastsAndDialogs() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
			out.println("TOAST " + text);
			shown.append(text).append('\n');
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			String said = shadowOf(d).getTitle() + (a == d ? " " + shadowOf(a).getMessage() : "");
			out.println("DIALOG " + said);
			shown.append(said).append('\n');
		}
	}

	/**
	 * Answers the gallery pick that the app asked for with the picture file, as the gallery does:
	 * with its media store Uri.
	 */
	public void pick(File picture) {
		if (pickCaller == null) {
			throw new IllegalStateException("No pick was asked for");
		}
		Rec caller = pickCaller;
		pickCaller = null;
		if (media == null) {
			media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		}
		Intent data = new Intent().setData(media.add(picture));
		out.println("PICKED " + picture);
		shadowOf(caller.activity).callOnActivityResult(pickRequestCode, Activity.RESULT_OK, data);
		step();
	}

	public View view(String idName) {
		View v = top().findViewById(id(idName));
		if (v == null) {
			throw new IllegalStateException("No view " + idName + " on " + top());
		}
		return v;
	}

	public static int id(String idName) {
		try {
			return Class.forName(R_ID).getField(idName).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No id " + idName, e);
		}
	}

	public void click(String idName) {
		view(idName).performClick();
		step();
	}

	public void menu(String idName) {
		int id;
		try {
			id = id(idName);
		} catch (IllegalArgumentException e) {
			id = Integer.parseInt(idName);
		}
		shadowOf(top()).clickMenuItem(id);
		step();
	}

	/**
	 * Taps a view at a point given as fractions of its width and height.
	 */
	public void tap(String idName, float fx, float fy) {
		View v = view(idName);
		float x = fx * v.getWidth(), y = fy * v.getHeight();
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		step();
	}

	/**
	 * Clicks item n of the dialog on screen, or its button: "positive", "negative".
	 */
	public void dialog(String which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (which.equals("positive")) {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else if (which.equals("negative")) {
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			shadowOf(d).clickOnItem(Integer.parseInt(which));
		}
		step();
	}

	/**
	 * Taps row n of the list on screen.
	 */
	public void row(int n) {
		ListView list = (ListView) top().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(n);
		step();
	}

	public void back() {
		top().onBackPressed();
		step();
	}

	/**
	 * Runs the user's actions, separated by ';': wait:seconds, until:Activity, click:id, menu:id,
	 * tap:id:fx,fy, dialog:n|positive|negative, row:n, pick:file (when the pick is asked for),
	 * see:text (until a toast or dialog has said it), back, turn:land|port (the user turns the
	 * device).
	 */
	public void act(String actions, double untilSeconds) {
		for (String action : actions.split(";")) {
			String[] a = action.trim().split(":", 2);
			out.println("ACTION " + action.trim());
			try {
				act(a, untilSeconds);
			} catch (SecurityException e) {
				if (!exited) {
					throw e;
				}
				step();
			}
		}
	}

	private void act(String[] a, double untilSeconds) {
		switch (a[0]) {
		case "wait": run(Double.parseDouble(a[1])); break;
		case "until": until(a[1], untilSeconds); break;
		case "click": click(a[1]); break;
		case "menu": menu(a[1]); break;
		case "dialog": dialog(a[1]); break;
		case "row": row(Integer.parseInt(a[1])); break;
		case "pick": {
			long end = System.currentTimeMillis() + (long) (untilSeconds * 1000);
			while (pickCaller == null && System.currentTimeMillis() < end) {
				step();
			}
			pick(new File(a[1]));
			break;
		}
		case "see": {
			long end = System.currentTimeMillis() + (long) (untilSeconds * 1000);
			while (shown.indexOf(a[1]) < 0) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("Nothing said " + a[1]);
				}
				step();
			}
			break;
		}
		case "back": back(); break;
		case "turn": turn(topRec(), a[1]); step(); break;
		case "tap": {
			String[] t = a[1].split(":");
			String[] xy = t[1].split(",");
			tap(t[0], Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			break;
		}
		case "": break;
		default: throw new IllegalArgumentException("Unknown action " + a[0]);
		}
	}

	/**
	 * Writes a PNG of the screen on top.
	 */
	public void screenshot(File png) throws IOException {
		View v = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		out.println("PNG " + png.getAbsolutePath());
	}
}
