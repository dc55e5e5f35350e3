package hu.gardaria.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.util.SparseArray;
import android.widget.TextView;

import hu.gardaria.inf.communication.BGLIstener;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.model.IndexedModel;
import hu.gardaria.inf.openglviewer.model.Patch;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Demo mode 2: the demo list of picture pairs, the offline demo from a tapped pair, the list's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineDemoTest {

	private static final File STORAGE = new File("target/test-storage");

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE);
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", SettingsReader.DEMO_MODE_OFFLINE_DEMO);
		Host.device(STORAGE, "127.0.0.1", null);
	}

	/** A tapped pair, a region painted per plane: each region's plane reaches the patch viewer. */
	@Test
	public void tappedPairIsReconstructedIntoThePatchViewer() throws Exception {
		Scene scene = new Scene(3);
		// the two pictures and camamtx.txt, cambmtx.txt (its ROI files go unused here)
		scene.writeTestFolder(new File(STORAGE, "Collaborative/offl_demo/corner"), "c");
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		host.until("DemoMainActivity", 10);
		assertEquals("c_b_rgb.jpg", ((TextView) host.view("textView2")).getText().toString());

		host.row(0);
		host.until("SegmentationActivity", 30);
		for (int[] roi : scene.rois) {
			Scene.tapCorners(host, roi);
			host.click("finishPaintingLayout");
			host.click("savePaintingLayout");
		}
		host.click("reconstructionTextView");
		Activity viewer = host.until("PatchViewActivity", 120);
		for (int i = 0; i < 500 && ReflectionHelpers.getField(viewer, "renderer") == null; i++) {
			host.step();
		}
		SparseArray<IndexedModel> models = ReflectionHelpers.getField(viewer, "models");

		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/c_b_rgb");
		for (String name : new String[] { "rectified_b.png", "patch_rect_uncalib_a_0.png", "patch_rect_uncalib_a_1.png" }) {
			assertTrue(name, new File(results, name).isFile());
		}
		assertEquals(4, models.size()); // two patches, two cameras
		double baseline = Math.sqrt(scene.t[0] * scene.t[0] + scene.t[1] * scene.t[1] + scene.t[2] * scene.t[2]);
		for (int i = 0; i < 2; i++) {
			assertTrue(models.get(i) instanceof Patch);
			assertFalse(models.get(i).isFailed());
			Vector3D n = PatchData.getInstance().getNorm().get(i);
			double cos = n.x * scene.normals[i][0] + n.y * scene.normals[i][1] + n.z * scene.normals[i][2];
			assertTrue(n + ": " + Math.toDegrees(Math.acos(cos)) + " degrees off", Math.toDegrees(Math.acos(cos)) < 10);
			// the pose is up to scale: distances in units of the baseline
			double d = scene.distances[i] / baseline;
			assertEquals(d, PatchData.getInstance().getDist().get(i), 0.1 * d);
		}
	}

	/**
	 * Demo mode 7: a loose picture and a folder of one picture beside a pair are no pairs and are
	 * left out; the list back from the settings twice keeps its one background listener.
	 */
	@Test
	public void demoListLeavesOutWhatIsNoPairAndKeepsOneListener() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 7);
		TestDevice.freePort();
		File demo = new File(STORAGE, "Collaborative/offl_demo");
		new Scene(3).writeTestFolder(new File(demo, "corner"), "c");
		new File(demo, "single").mkdirs();
		Files.copy(new File(demo, "corner/c_a_rgb.jpg").toPath(), new File(demo, "single/c_a_rgb.jpg").toPath());
		Files.copy(new File(demo, "corner/c_a_rgb.jpg").toPath(), new File(demo, "loose.jpg").toPath());
		Host host = new Host(System.out);
		try {
			host.launch(StartupActivity.class);
			ListActivity list = (ListActivity) host.until("DemoMainActivity", 10);
			assertEquals(1, list.getListView().getAdapter().getCount());
			for (int i = 0; i < 2; i++) {
				host.menu("menu_settings");
				host.back();
			}
			assertEquals(1, Thread.getAllStackTraces().keySet().stream()
					.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(BGLIstener.class.getName()))).count());
		} finally {
			MultiConn.stopListening();
			MultiConn.disconnectServerThread();
		}
	}

	/** The list's menu follows the automatic sensor setting; Settings opens the general settings. */
	@Test
	public void demoListMenuOpensTheSettings() {
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		Activity list = host.until("DemoMainActivity", 10);
		list.openOptionsMenu(); // the menu key
		assertEquals("Start sensors", shadowOf(list).getOptionsMenu().findItem(Host.id("menu_sensor")).getTitle().toString());
		host.menu("menu_settings");
		assertEquals(hu.gardaria.inf.settings.SettingsActivity.class, host.top().getClass());

		host.row(1); // automatic sensors on
		host.back();
		host.back(); // and again from the start
		host.launch(StartupActivity.class);
		list = host.until("DemoMainActivity", 10);
		list.openOptionsMenu();
		assertEquals("Stop sensors", shadowOf(list).getOptionsMenu().findItem(Host.id("menu_sensor")).getTitle().toString());
	}
}
