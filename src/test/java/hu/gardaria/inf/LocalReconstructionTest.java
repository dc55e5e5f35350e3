package hu.gardaria.inf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.Util;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.Primitives.Vertex3D;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.model.CameraModel;
import hu.gardaria.inf.openglviewer.model.IndexedModel;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.start.Host;
import hu.gardaria.inf.util.MatToArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Local reconstruction from the main screen (demo mode 0, local pipeline on) of two views of a
 * synthetic scene that one phone took, with its segmentation and the patch viewer it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalReconstructionTest {

	private static final File STORAGE = new File("target/test-storage");

	private Scene scene;
	private Host host;

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE);
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		Host.device(STORAGE, "127.0.0.1", null);
		// one phone took both pictures: its camera matrix serves both views
		scene = new Scene(11);
		File pictures = new File(STORAGE, "Collaborative/Images/pair");
		pictures.mkdirs();
		Imgcodecs.imwrite(new File(pictures, "scene_a_rgb.jpg").getPath(), scene.a);
		Imgcodecs.imwrite(new File(pictures, "scene_b_rgb.jpg").getPath(), scene.b);
		StringBuilder k = new StringBuilder();
		for (double[] row : scene.K1) {
			for (double v : row) {
				k.append(k.length() == 0 ? "" : "\t").append(v);
			}
		}
		new File(STORAGE, "Collaborative/Files").mkdirs();
		Files.writeString(new File(STORAGE, "Collaborative/Files/camera_matrix.txt").toPath(), k + "\n");
		host = new Host(System.out);
	}

	/** Settings: local pipeline on (and save OBJ as given), Reconstruction, pick the a picture. */
	private void startReconstruction(boolean saveObj) {
		startReconstruction(saveObj, "scene_a_rgb.jpg");
	}

	private void startReconstruction(boolean saveObj, String picture) {
		host.launch(StartupActivity.class);
		host.click("button_settings");
		host.row(3);
		if (saveObj) {
			host.row(11);
		}
		host.back();
		host.click("button_reconstruction");
		host.pick(new File(STORAGE, "Collaborative/Images/pair/" + picture));
		host.until("SegmentationActivity", 30);
	}

	/** The geometry helpers of the reconstruction on a plain homography, plane and normals. */
	@Test
	public void geometryHelpersTakePlainInput() {
		// H maps (x, y) to (2x + 1, 3y - 2)
		Mat h = new Mat(3, 3, CvType.CV_64F);
		h.put(0, 0, 2, 0, 1, 0, 3, -2, 0, 0, 1);
		Point p = Util.applyHomogRight(h, new Point(4, 5));
		assertEquals(9, p.x, 1e-9);
		assertEquals(13, p.y, 1e-9);

		// the ray of (0.5, 0.25) through [I | 0] meets the plane z = 2 (normal (0, 0, 1), distance -2)
		Mat normal = new Mat(3, 1, CvType.CV_64F);
		normal.put(0, 0, 0, 0, 1);
		Mat x = Util.Calculate3DCoordsFromDistAndNormal(new Point(0.5, 0.25), -2, normal,
				new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 } });
		assertArrayEquals(new double[] { 1, 0.5, 2 }, new double[] { x.get(0, 0)[0], x.get(1, 0)[0], x.get(2, 0)[0] }, 1e-9);

		// two normals with a distance array as long as the cameras' (one more than the normals)
		Mat n = new Mat(3, 1, CvType.CV_64F);
		n.put(0, 0, 0, 0.6, 0.8);
		Mat median = Util.geom_Med(new double[3], new Mat[] { normal, n });
		assertEquals(0, Util.distance(median, Util.geom_Med(new double[2], new Mat[] { normal, n })), 1e-12);
	}

	/** A picture's bytes read by its Uri, and an 8-bit image undumped from its dump. */
	@Test
	public void imageDataReadsBack() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://media/external/images/media/1");
		boolean[] closed = { false };
		shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		assertArrayEquals(new byte[] { 1, 2, 3 }, ImageUtil.getByteArrayByUri(resolver, uri));
		assertTrue("stream left open", closed[0]);

		Mat gray = new Mat(1, 3, CvType.CV_8U);
		gray.put(0, 0, 0, 128, 255);
		assertEquals(0, Core.norm(gray, MatToArray.unDump(gray.dump(), byte.class)), 0);
	}

	/** Taps the region's corners where the picture shows them, closes the polygon and saves it. */
	private void paint(int[] roi) {
		Scene.tapCorners(host, roi);
		host.click("finishPaintingLayout");
		host.click("savePaintingLayout");
	}

	/** Two regions, one on each plane: results, OBJ pair with each region's plane, viewer (turned too), toast. */
	@Test
	public void reconstructsThePaintedRegions() throws Exception {
		startReconstruction(true);
		paint(scene.rois[0]);
		paint(scene.rois[1]);
		host.click("reconstructionTextView");
		// turned, the viewer shows the same patches and the two cameras again
		SparseArray<IndexedModel> models = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer(), "renderer"), "models");
		Vertex3D p = models.get(0).getVertices().get(1);
		double[] patch = { p.x, p.y, p.z };
		host.act("turn:land", 10);
		models = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer(), "renderer"), "models");
		assertEquals(4, models.size());
		p = models.get(0).getVertices().get(1);
		assertTrue(Math.abs(p.x - patch[0]) + Math.abs(p.y - patch[1]) + Math.abs(p.z - patch[2]) < 1e-9);
		host.back();
		assertEquals("MainActivity", host.top().getClass().getSimpleName());
		assertEquals("Reconstruction finished", ShadowToast.getTextOfLatestToast());

		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/scene_b_rgb");
		// the keypoint files are written on a thread of their own
		for (long end = System.currentTimeMillis() + 20000; !new File(results, "scene_b_rgb_kp_b.dat").isFile()
				&& System.currentTimeMillis() < end;) {
			host.step();
		}
		for (String name : new String[] { "matchings.txt", "rectified_b.png", "patch_rect_uncalib_a_0.png", "patch_rect_uncalib_a_1.png",
				"resultPatchFinderImage.jpg", "roi_1.txt", "roi_2.txt", "scene_b_rgb_a_patch_01.png", "scene_b_rgb_a_patch_02.png",
				"scene_b_rgb_kp_a.dat", "scene_b_rgb_kp_b.dat", "scene_b_rgb.obj", "matscene_b_rgb.mtl", "scene_b_rgb_filtered.obj",
				"matscene_b_rgb_filtered.mtl" }) {
			assertTrue(name, new File(results, name).isFile());
		}
		assertEquals(1, results.list((d, n) -> n.matches("test_.*\\.txt")).length);
		// the rectified first patch and right picture have their views' colours
		assertTrue(offWarped(new File(results, "patch_rect_uncalib_a_0.png"), scene.a, GlobalStorage.getH1()) < 10);
		Mat grayB = new Mat();
		Imgproc.cvtColor(scene.b, grayB, Imgproc.COLOR_BGR2GRAY);
		assertTrue(offWarped(new File(results, "rectified_b.png"), grayB, GlobalStorage.getH2()) < 3);
		List<String> lines = Files.readAllLines(new File(results, "scene_b_rgbresults.txt").toPath());
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			String[] v = lines.get(i).trim().split(" ");
			assertTrue(lines.get(i), Scene.angle(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) }, scene.normals[i]) < 10);
		}
		// the OBJ mirrors x; each region's normal is its plane's, and each face points at it
		List<double[]> normals = checkObj(new File(results, "scene_b_rgb.obj"));
		assertEquals(2, normals.size());
		for (int i = 0; i < 2; i++) {
			double[] n = scene.normals[i];
			assertTrue(Scene.angle(normals.get(i), new double[] { -n[0], n[1], n[2] }) < 10);
		}
	}

	/**
	 * PNG pictures, the second 40 rows taller (black below), with keypoints read from files where
	 * there are: no picture is read as its keypoint file, and the regions' planes come out with the
	 * picture of both views.
	 */
	@Test
	public void reconstructsPngPicturesOfTwoHeights() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsReader.KEY_PREF_CALC_KP, false).commit();
		File pictures = new File(STORAGE, "Collaborative/Images/pair");
		Mat taller = Mat.zeros(scene.b.rows() + 40, scene.b.cols(), scene.b.type());
		scene.b.copyTo(taller.rowRange(0, scene.b.rows()));
		Imgcodecs.imwrite(new File(pictures, "scene_a_rgb.png").getPath(), scene.a);
		Imgcodecs.imwrite(new File(pictures, "scene_b_rgb.png").getPath(), taller);
		startReconstruction(false, "scene_a_rgb.png");
		paint(scene.rois[0]);
		paint(scene.rois[1]);
		host.click("reconstructionTextView");
		host.until("PatchViewActivity", 120);

		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/scene_b_rgb");
		assertTrue(new File(results, "resultPatchFinderImage.jpg").isFile());
		List<String> lines = Files.readAllLines(new File(results, "scene_b_rgbresults.txt").toPath());
		for (int i = 0; i < 2; i++) {
			String[] v = lines.get(i).trim().split(" ");
			assertTrue(lines.get(i), Scene.angle(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) }, scene.normals[i]) < 10);
		}
	}

	/**
	 * A first region at the left border, which the second picture does not show, is flagged
	 * failed and left out of the filtered OBJ, whose faces still point at their own patch's normal.
	 */
	@Test
	public void filteredObjLeavesOutAFailedRegion() throws Exception {
		startReconstruction(true);
		paint(new int[] { 2, 100, 40, 100, 40, 380, 2, 380 });
		paint(scene.rois[0]);
		paint(scene.rois[1]);
		host.click("reconstructionTextView");
		host.until("PatchViewActivity", 120);

		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/scene_b_rgb");
		assertEquals(3, checkObj(new File(results, "scene_b_rgb.obj")).size());
		List<double[]> normals = checkObj(new File(results, "scene_b_rgb_filtered.obj"));
		assertEquals(2, normals.size());
		for (int i = 0; i < 2; i++) {
			double[] n = scene.normals[i];
			assertTrue(Scene.angle(normals.get(i), new double[] { -n[0], n[1], n[2] }) < 10);
		}
	}

	/** A picture the user has moved stays where it is while the menu below grows with the points. */
	@Test
	public void paintingKeepsAMovedPicture() throws Exception {
		startReconstruction(false);
		host.click("layout1"); // zoom unlocked
		ImageView view = (ImageView) host.view("touchImageView");
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
		host.click("layout1"); // locked: taps paint
		Matrix moved = new Matrix(view.getImageMatrix());
		host.tap("touchImageView", 0.3f, 0.4f);
		host.tap("touchImageView", 0.6f, 0.4f);
		host.tap("touchImageView", 0.6f, 0.6f);
		assertEquals(View.VISIBLE, host.view("reconstructionTextView").getVisibility());
		assertEquals(moved, view.getImageMatrix());
	}

	/**
	 * Without OBJ saving the viewer builds a patch per region on its plane (the failed region at
	 * the left border hidden) and the two cameras; the menu toggles them, the buttons zoom, a drag
	 * turns the scene.
	 */
	@Test
	public void viewerShowsTheRegionsAndCameras() throws Exception {
		startReconstruction(false);
		paint(new int[] { 2, 100, 40, 100, 40, 380, 2, 380 });
		paint(scene.rois[0]);
		paint(scene.rois[1]);
		host.click("reconstructionTextView");
		Activity viewer = viewer();
		Object renderer = ReflectionHelpers.getField(viewer, "renderer");
		SparseArray<IndexedModel> models = ReflectionHelpers.getField(renderer, "models");
		SparseArray<Boolean> shown = ReflectionHelpers.getField(renderer, "models_shown");
		assertEquals(5, models.size());
		assertOnTheirPlanes(models);
		assertTrue(models.get(3) instanceof CameraModel && models.get(4) instanceof CameraModel);
		// camera 2 stands at its centre -R^T t and its pyramid opens along its view R^T (0, 0, 1),
		// as camera 1's does, both in the patches' frame (x, -y, -z) of camera 1; the pose's t is
		// some degrees off, as both views are taken with camera 1's matrix
		List<Vertex3D> c1 = models.get(3).getVertices(), c2 = models.get(4).getVertices();
		double[] centre = new double[3], back = new double[3];
		for (int i = 0; i < 3; i++) {
			centre[i] = (i == 0 ? -1 : 1) * (scene.R[0][i] * scene.t[0] + scene.R[1][i] * scene.t[1] + scene.R[2][i] * scene.t[2]);
			back[i] = (i == 0 ? 1 : -1) * scene.R[2][i];
		}
		double a = Scene.angle(sub(c2.get(0), c1.get(0)), centre);
		assertTrue(a + " degrees off the centre", a < 15);
		Vertex3D base = new Vertex3D((c2.get(1).x + c2.get(3).x) / 2, (c2.get(1).y + c2.get(3).y) / 2, (c2.get(1).z + c2.get(3).z) / 2);
		a = Scene.angle(sub(base, c2.get(0)), back);
		assertTrue(a + " degrees off the view", a < 3);
		assertEquals("[false, true, true, true, true]", List.of(shown.get(0), shown.get(1), shown.get(2), shown.get(3), shown.get(4)).toString());

		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		host.step();
		Menu menu = shadowOf(viewer).getOptionsMenu();
		assertEquals("[Toggle patch 1 ( ✗ ), Toggle patch 2 ( ✓ ), Toggle patch 3 ( ✓ ), Toggle camera 1 ( ✓ ), Toggle camera 2 ( ✓ )]", titles(menu));
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(2));
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(4));
		assertEquals("[Toggle patch 1 ( ✓ ), Toggle patch 2 ( ✓ ), Toggle patch 3 ( ✗ ), Toggle camera 1 ( ✓ ), Toggle camera 2 ( ✗ )]", titles(menu));
		assertEquals("[true, true, false, true, false]", List.of(shown.get(0), shown.get(1), shown.get(2), shown.get(3), shown.get(4)).toString());

		host.tap("buttonZoomIn", 0.5f, 0.5f); // down and up: two steps in
		assertEquals(0.6f, (float) ReflectionHelpers.getField(renderer, "zoom"), 1e-5);
		host.tap("buttonZoomOut", 0.5f, 0.5f);
		assertEquals(0.5f, (float) ReflectionHelpers.getField(renderer, "zoom"), 1e-5);
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 120, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 120, 0));
		assertEquals(30f, (float) ReflectionHelpers.getField(renderer, "mAngleY"), 0);
		assertEquals(12f, (float) ReflectionHelpers.getField(renderer, "mAngleX"), 0);

		// turned to landscape, the viewer is created anew from the same patch data
		host.act("turn:land", 10);
		assertTrue(host.top() != viewer);
		assertOnTheirPlanes(ReflectionHelpers.getField(ReflectionHelpers.getField(viewer(), "renderer"), "models"));
	}

	/** Each patch lies on its plane (x mirrored): each vertex is off the first along it. */
	private void assertOnTheirPlanes(SparseArray<IndexedModel> models) {
		for (int i = 1; i < 3; i++) {
			List<Vertex3D> v = models.get(i).getVertices();
			assertTrue(v.size() > 3);
			double[] n = scene.normals[i - 1];
			for (int j = 1; j < v.size(); j++) {
				double a = Scene.angle(sub(v.get(j), v.get(0)), new double[] { -n[0], n[1], n[2] });
				assertTrue(a + " degrees to the normal", Math.abs(a - 90) < 10);
			}
		}
	}

	/**
	 * A region whose outline crosses itself cannot be triangulated: the viewer says so and shows
	 * the other region and the cameras.
	 */
	@Test
	public void viewerToastsARegionWhoseOutlineCrossesItself() throws Exception {
		startReconstruction(false);
		paint(new int[] { 90, 130, 260, 340, 260, 110, 110, 360 });
		paint(scene.rois[1]);
		host.click("reconstructionTextView");
		Activity viewer = viewer();
		assertEquals("Triangulation failed for a patch (0), because there was intersecting edges.", ShadowToast.getTextOfLatestToast());
		SparseArray<IndexedModel> models = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "renderer"), "models");
		assertEquals(4, models.size());
		assertTrue(models.get(1).getVertices().size() > 3);
	}

	/**
	 * Patch data with camera 1 alone and no picture sizes: the viewer takes the sizes from the
	 * picture and shows the region and camera 1.
	 */
	@Test
	public void viewerShowsARegionWithOneCameraAndNoSizes() throws Exception {
		PatchData.clear();
		PatchData data = PatchData.getInstance();
		data.setLeftPath(new File(STORAGE, "Collaborative/Images/pair/scene_a_rgb.jpg").getPath());
		data.setP1(new double[][] { { 500, 0, 320, 0 }, { 0, 500, 240, 0 }, { 0, 0, 1, 0 } });
		double[] n = scene.normals[1];
		data.addNorm(0, new Vector3D(n[0], n[1], n[2]));
		data.addDist(0, -scene.distances[1]);
		SparseArray<ArrayList<PointF>> rois = new SparseArray<ArrayList<PointF>>();
		rois.put(0, new ArrayList<PointF>());
		for (int i = 0; i < scene.rois[1].length; i += 2) {
			rois.get(0).add(new PointF(scene.rois[1][i], scene.rois[1][i + 1]));
		}
		data.setRois(rois);
		host.launch(PatchViewActivity.class);
		SparseArray<IndexedModel> models = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer(), "renderer"), "models");
		assertEquals(2, models.size());
		assertTrue(models.get(0).getVertices().size() > 3);
		for (Vertex3D v : models.get(1).getVertices()) {
			assertTrue(v.toString(), Double.isFinite(v.x + v.y + v.z));
		}
	}

	/** The patch viewer, once it has handed its models to the renderer. */
	private Activity viewer() {
		Activity viewer = host.until("PatchViewActivity", 120);
		long end = System.currentTimeMillis() + 30000;
		while (ReflectionHelpers.getField(viewer, "renderer") == null && System.currentTimeMillis() < end) {
			host.step();
		}
		assertNotNull("no renderer", ReflectionHelpers.getField(viewer, "renderer"));
		return viewer;
	}

	private static String titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles.toString();
	}

	private static double[] sub(Vertex3D a, Vertex3D b) {
		return new double[] { a.x - b.x, a.y - b.y, a.z - b.z };
	}

	/**
	 * Reads an OBJ and checks that every face's normal index points at a written normal that is
	 * the face's own; returns the normals.
	 */
	private static List<double[]> checkObj(File obj) throws Exception {
		List<double[]> v = new ArrayList<double[]>(), vn = new ArrayList<double[]>();
		List<String> faces = new ArrayList<String>();
		for (String line : Files.readAllLines(obj.toPath())) {
			String[] t = line.trim().split(" ");
			if (t[0].equals("v") || t[0].equals("vn")) {
				(t[0].equals("v") ? v : vn).add(new double[] { Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]) });
			} else if (t[0].equals("f")) {
				faces.add(line);
			}
		}
		assertTrue(obj.getName(), faces.size() > 0);
		for (String face : faces) {
			String[] t = face.trim().split(" ");
			double[][] p = new double[3][];
			int n = -1;
			for (int j = 0; j < 3; j++) {
				String[] c = t[j + 1].split("/");
				p[j] = v.get(Integer.parseInt(c[0]) - 1);
				n = Integer.parseInt(c[2]);
			}
			assertTrue(face + ": no normal " + n, n >= 1 && n <= vn.size());
			double[] u = sub(p[1], p[0]), w = sub(p[2], p[0]);
			double[] cross = { u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0] };
			double a = Scene.angle(cross, vn.get(n - 1));
			assertTrue(face + ": " + a + " degrees off its normal", Math.min(a, 180 - a) < 5);
		}
		return vn;
	}

	/** The mean difference of a written picture's non-black pixels from the view warped by H. */
	private static double offWarped(File written, Mat view, Mat H) {
		Mat w = Imgcodecs.imread(written.getPath(), view.channels() == 1 ? Imgcodecs.IMREAD_GRAYSCALE : Imgcodecs.IMREAD_COLOR);
		Mat expected = new Mat(), diff = new Mat(), mask = w;
		Imgproc.warpPerspective(view, expected, H, view.size());
		Core.absdiff(w, expected, diff);
		if (w.channels() == 3) {
			mask = new Mat();
			Imgproc.cvtColor(w, mask, Imgproc.COLOR_BGR2GRAY);
		}
		Scalar m = Core.mean(diff, mask);
		return (m.val[0] + m.val[1] + m.val[2]) / view.channels();
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}
}
