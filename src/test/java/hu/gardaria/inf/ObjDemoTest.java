/*
 * Robolectric tests of the OBJ demo list and viewer. Each test wipes the test storage folder, then
 * writes demo folders holding a left and right picture and, where wanted, an OBJ with its MTL and
 * texture. Only after that does it start the app in OBJ demo mode and wait for the list. A tapped
 * row opens the viewer, and the test polls until the viewer's renderer holds a loaded model, then
 * reads that model's triangles, materials, z range and buffers through reflection.
 */
package hu.gardaria.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.openglviewer.model.ObjModel;
import hu.gardaria.inf.openglviewer.render.ObjRenderer;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjDemoTest {

	/**
	 * Writes a 2x2 PNG of four opaque colours, creating parent folders first; the bytes are PNG
	 * even when the name ends in .jpg.
	 */
	private static void picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, 2, 2,
					Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/**
	 * Deletes depth-first, so each folder is already empty when its own delete runs; listFiles
	 * gives null for a plain or missing file, which is then deleted directly.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** The OBJ demo's list, on a device whose storage is the given folder. */
	private static Host demoList(File storage) throws IOException {
		Host.device(storage, "127.0.0.1", null);
		// The demo mode is set before StartupActivity launches, which must then open
		// DemoMainActivity within 10 steps.
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", SettingsReader.DEMO_MODE_OBJ_DEMO);
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		host.until("DemoMainActivity", 10);
		return host;
	}

	/** The renderer that the viewer hands its model to, once it has loaded it. */
	private static ObjRenderer renderer(Host host, Activity viewer) {
		ObjRenderer renderer = null;
		// Polls for up to 200 steps and returns null if the viewer has not set its renderer by
		// then.
		for (int i = 0; i < 200 && renderer == null; i++) {
			host.step();
			renderer = ReflectionHelpers.getField(viewer, "renderer");
		}
		return renderer;
	}

	@Test
	public void tappedPairOpensItsObjInTheViewer() throws Exception {
		File storage = new File("target/test-storage");
		delete(storage);
		File cup = new File(storage, "Collaborative/offl_demo/cup");
		picture(new File(cup, "cup_left.jpg"));
		picture(new File(cup, "cup_right.jpg"));
		picture(new File(cup, "tex.png"));
		Files.write(new File(cup, "cup.obj").toPath(), ("mtllib cup.mtl\nv 0 0 2\nv 1 0 4\nv 0 1 6\nvt 0 0\nvt 1 0\n"
				+ "vt 0 1\nvn 0 0 1\nusemtl skin\nf 1/1/1 2/2/1 3/3/1\n").getBytes());
		Files.write(new File(cup, "cup.mtl").toPath(), "newmtl skin\nmap_Kd tex.png\n".getBytes());
		File mug = new File(storage, "Collaborative/offl_demo/mug");
		picture(new File(mug, "mug_left.jpg"));
		picture(new File(mug, "mug_right.jpg"));
		Host host = demoList(storage);

		// The mug folder has its pictures but no OBJ, so its row toasts the absolute path of the
		// OBJ named after the folder.
		host.row(1);
		assertEquals("OBJ not found at " + new File(mug, "mug.obj").getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		host.row(0);
		Activity viewer = host.until("ObjViewActivity", 10);
		ObjRenderer renderer = renderer(host, viewer);
		ObjModel model = ReflectionHelpers.getField(renderer, "model");
		assertEquals(1, (int) model.getTriangleCount().get("skin"));
		// The map_Kd name in the MTL comes back resolved to an absolute path in the OBJ's own
		// folder.
		assertEquals(new File(cup, "tex.png").getAbsolutePath(), model.getMaterial("skin").getTexFileName());
		// File z values span 2 to 6 and come back as -1 and 1, which matches centring on 4 and
		// dividing by the half-span 2.
		assertEquals(-1, model.getMinZ(), 1e-6);
		assertEquals(1, model.getMaxZ(), 1e-6);

		float zoom = ReflectionHelpers.getField(renderer, "zoom");
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the zoom must already rise on the press.
		host.view("buttonZoomIn").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue((float) ReflectionHelpers.getField(renderer, "zoom") > zoom);
		// A 50-pixel horizontal drag must change the rotation about y.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		assertNotEquals(0, renderer.mAngleY, 0);
	}

	/** A face of vertices alone and a material file spaced by indents and runs of blanks. */
	@Test
	public void plainFacesAndSpacedMaterialsOpenInTheViewer() throws Exception {
		File storage = new File("target/test-storage");
		delete(storage);
		File box = new File(storage, "Collaborative/offl_demo/box");
		picture(new File(box, "box_left.jpg"));
		picture(new File(box, "box_right.jpg"));
		picture(new File(box, "tex.png"));
		// The face gives vertex indices alone, with no texture or normal indices, and the MTL
		// mixes double spaces, a tab and an indent.
		Files.write(new File(box, "box.obj").toPath(), "mtllib box.mtl\nv 0 0 2\nv 1 0 4\nv 0 1 6\nusemtl skin\nf 1 2 3\n".getBytes());
		Files.write(new File(box, "box.mtl").toPath(), "newmtl skin\nKd  0.5 0.25\t1\n\tmap_Kd tex.png\n".getBytes());
		Host host = demoList(storage);
		host.row(0);
		Activity viewer = host.until("ObjViewActivity", 10);
		ObjModel model = ReflectionHelpers.getField(renderer(host, viewer), "model");
		assertEquals(1, (int) model.getTriangleCount().get("skin"));
		// Colour components are scaled to 0 to 255: 0.25 becomes 63.75.
		assertEquals(0.25f * 255, model.getMaterial("skin").getKgreen(), 1e-3);
		assertEquals(new File(box, "tex.png").getAbsolutePath(), model.getMaterial("skin").getTexFileName());
		// The buffer holds six floats, two texture coordinates for each of the three vertices,
		// though the OBJ has no vt lines.
		assertEquals(6, model.getTextureBuffer().get("skin").capacity());
	}
}
