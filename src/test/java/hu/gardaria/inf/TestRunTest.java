package hu.gardaria.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import hu.gardaria.inf.dummy.NotSoDummy;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestRunTest {

	private static final File STORAGE = new File("target/test-storage");

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE);
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
	}

	/** A region file with an indented line, a blank line and a lone number: its two points come back. */
	@Test
	public void regionFileSkipsLinesWithoutAPoint() throws Exception {
		Host.device(STORAGE, "127.0.0.1", null);
		File folder = new File(GlobalUtil.IMAGE_DIR, "7");
		folder.mkdirs();
		Files.writeString(new File(folder, "roi_1.txt").toPath(), "  10 20\n\n30 40\n7\n");
		List<PointF> roi = NotSoDummy.readRoi("7", 1);
		assertEquals(List.of(new PointF(10, 20), new PointF(30, 40)), roi);
	}

	/** Test button, folder 7 of two views with two regions: each region's plane comes back. */
	@Test
	public void testRunReconstructsTheRegionsOfATestFolder() throws Exception {
		Host.device(STORAGE, "127.0.0.1", null);
		Scene scene = new Scene(7);
		scene.writeTestFolder(new File(STORAGE, "Collaborative/Images/7"), "7");
		Host host = new Host(System.out);
		host.launch(StartupActivity.class);
		host.click("button_settings");
		host.row(3); // local pipeline on
		host.back();
		host.click("button_test");
		host.dialog("1"); // "All", "7"
		host.until("PatchViewActivity", 120);
		host.back();
		assertEquals("MainActivity", host.top().getClass().getSimpleName());
		assertEquals("Reconstruction finished", ShadowToast.getTextOfLatestToast());

		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/7");
		for (String name : new String[] { "matchings.txt", "rectified_b.png", "patch_rect_uncalib_a_0.png", "patch_rect_uncalib_a_1.png",
				"resultPatchFinderImage.jpg", "roi_1.txt", "roi_2.txt", "7_a_patch_01.png", "7_a_patch_02.png" }) {
			assertTrue(name, new File(results, name).isFile());
		}
		List<String> lines = Files.readAllLines(new File(results, "7results.txt").toPath());
		assertEquals(2, lines.size());
		// x y z d per region: the normal in camera a's frame pointing away from it (Reconstruction
		// keeps z >= 0), as the scene's; the pose is up to scale, so d is in units of the baseline
		double baseline = Math.sqrt(scene.t[0] * scene.t[0] + scene.t[1] * scene.t[1] + scene.t[2] * scene.t[2]);
		for (int i = 0; i < 2; i++) {
			String[] v = lines.get(i).trim().split(" ");
			double cos = 0;
			for (int j = 0; j < 3; j++) {
				cos += Double.parseDouble(v[j]) * scene.normals[i][j];
			}
			assertTrue(lines.get(i) + ": " + Math.toDegrees(Math.acos(cos)) + " degrees off", Math.toDegrees(Math.acos(cos)) < 10);
			assertEquals(lines.get(i), scene.distances[i] / baseline, Double.parseDouble(v[3]), 0.1 * scene.distances[i] / baseline);
		}
	}
}
