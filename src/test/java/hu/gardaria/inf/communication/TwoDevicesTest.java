package hu.gardaria.inf.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import hu.gardaria.inf.Scene;
import hu.gardaria.inf.TestDevice;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.main.demo.cam2.DemoActivityD1;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.start.Host;
import hu.gardaria.inf.util.IpConfigReader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two-device jobs, the app playing one device and the test the other at the wire, with the
 * protocol's instance classes over loopback. Every role binds port 8080, so the test connects when
 * the app's role listens (device #2 of the demos and of the network reconstruction) and listens
 * when the app's role connects (device #1 of the network test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoDevicesTest {

	private static final File STORAGE = new File("target/test-storage");

	/** Where the test, as the other device, keeps its pictures. */
	private static final File PEER = new File("target/test-peer");

	private final Scene scene = new Scene(7);

	private final ExecutorService peer = Executors.newSingleThreadExecutor();

	private Host host;

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE, PEER);
		TestDevice.freePort();
		scene.writeTestFolder(PEER, "p");
		// the app's own address; the peer's, this machine's, comes from ipconfig.txt or demo_ip.txt
		Host.device(STORAGE, "127.0.0.2", new File(PEER, "p_b_rgb.jpg"));
		ReflectionHelpers.setStaticField(IpConfigReader.class, "ipAddresses", null);
		write("Collaborative/Files/ipconfig.txt", "S4 20560\tS20560\t127.0.0.1\n");
		write("Collaborative/Files/demo_ip.txt", "127.0.0.1\n");
		host = new Host(System.out);
	}

	@After
	public void tearDown() {
		peer.shutdownNow();
	}

	/** Online demo: the app, device #2, takes its photo; the test, device #1, sends its view's data. */
	@Test
	public void onlineDemoReconstructsTheRegionsSentByDeviceOne() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 1);
		write("Collaborative/Files/camera_matrix.txt", matrixLine(scene.K2));
		host.launch(StartupActivity.class);
		host.until("CameraActivity", 10);
		Future<Result> result = peer.submit(this::deviceOneOfTheDemo);
		host.act("see:I am secondary device.", 20);
		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_save");
		host.until("DemoActivityD2", 60);
		host.until("PatchViewActivity", 120);
		assertPlanes(result.get(10, TimeUnit.SECONDS));

		File[] dirs = new File(STORAGE, "Collaborative/Results/Reconstruction").listFiles((d, n) -> n.matches("\\d{6}"));
		assertEquals(1, dirs.length);
		assertResultsOfDeviceTwo(dirs[0]);
	}

	/**
	 * Online demo without camera: the app, device #2, taps the pair, whose right picture is taller;
	 * cambmtx.txt beside it is its camera.
	 */
	@Test
	public void onlineDemoWithoutCameraReconstructsFromThePairTapped() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 6);
		File pair = new File(STORAGE, "Collaborative/offl_demo/pair");
		scene.writeTestFolder(pair, "p");
		new File(pair, "p_b_rgb.jpg").delete();
		// the right picture 40 rows taller, black below
		Mat taller = Mat.zeros(scene.b.rows() + 40, scene.b.cols(), scene.b.type());
		scene.b.copyTo(taller.rowRange(0, scene.b.rows()));
		Imgcodecs.imwrite(new File(pair, "b.jpg").getPath(), taller);
		new File(pair, "p_a_rgb.jpg").renameTo(new File(pair, "a.jpg"));
		host.launch(StartupActivity.class);
		host.until("DemoMainActivity", 10);
		Future<Result> result = peer.submit(this::deviceOneOfTheDemo);
		host.act("see:I am secondary device.", 20);
		host.row(0);
		host.until("DemoActivityD2", 60);
		host.until("PatchViewActivity", 120);
		assertPlanes(result.get(10, TimeUnit.SECONDS));
		assertResultsOfDeviceTwo(new File(STORAGE, "Collaborative/Results/Reconstruction/b"));
	}

	/**
	 * Network test, protocol mode 1: the app, device #1, tests folder 7 with the device that
	 * ipconfig.txt puts here; the test, device #2, sends its picture and camera matrix.
	 */
	@Test
	public void networkTestInModeOneSendsTheResultToDeviceTwo() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		scene.writeTestFolder(new File(STORAGE, "Collaborative/Images/7"), "7");
		Future<Result> result = peer.submit(() -> {
			Server_new server = new Server_new(RuntimeEnvironment.getApplication());
			Client_new client = new Client_new(server.getSocket(), 8080);
			client.sendInt(Conn_new.PROTOCOL_MODE_SEND_DATA);
			assertEquals(Conn_new.RECONSTRUCTION_MODE_TEST, server.getLastInt());
			client.sendBitmap(BitmapFactory.decodeFile(new File(PEER, "p_b_rgb.jpg").getPath()));
			client.sendFloatArray(Scene.flat(scene.K2));
			Result r = server.getLastResult();
			server.destroy();
			return r;
		});
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		host.click("button_test");
		host.dialog("1"); // "All", "7"
		host.dialog("0"); // the first device of the table, S20560
		host.until("PatchViewActivity", 120);
		assertPlanes(result.get(10, TimeUnit.SECONDS));
		assertTrue(new File(STORAGE, "Collaborative/Results/Reconstruction/7/7results.txt").isFile());
	}

	/**
	 * Network reconstruction, protocol mode 2: the app, device #2, connects to the device that
	 * ipconfig.txt puts here and picks its picture; the test, device #1, sends the regions it
	 * painted and its camera matrix once the pipeline's screen is open, and its keypoints once the
	 * pipeline has its own: the screen goes on while the pipeline waits for them.
	 */
	@Test
	public void networkReconstructionInModeTwoSendsTheResultToDeviceOne() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		write("Collaborative/Files/camera_matrix.txt", matrixLine(scene.K2));
		File picture = new File(STORAGE, "DCIM/b.jpg");
		picture.getParentFile().mkdirs();
		Files.copy(new File(PEER, "p_b_rgb.jpg").toPath(), picture.toPath());
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		host.click("button_connect");
		host.dialog("0"); // the first device of the table, S20560
		float[] keyPoints = Scene.keyPoints(new File(PEER, "p_a_rgb.jpg"));
		CountDownLatch open = new CountDownLatch(1), matching = new CountDownLatch(1);
		AtomicBoolean screenWentOn = new AtomicBoolean();
		Future<Result> result = peer.submit(() -> {
			Client_new client = new Client_new("127.0.0.1", 8080);
			Server_new server = new Server_new(client.getSocket());
			assertEquals(Conn_new.PROTOCOL_MODE_CALCULATE, server.getLastInt());
			client.sendInt(Conn_new.RECONSTRUCTION_MODE_RECONSTRUCTION);
			client.sendInt(scene.rois.length);
			screenWentOn.set(open.await(20, TimeUnit.SECONDS));
			client.sendFloatArray(Scene.flat(scene.K1));
			for (int i = 0; i < scene.rois.length; i++) {
				client.sendPatch(new Patch_net(patch(i), scene.rois[i], false, i));
			}
			screenWentOn.compareAndSet(true, matching.await(20, TimeUnit.SECONDS));
			client.sendFloatArray(keyPoints);
			Result r = server.getLastResult();
			client.close();
			return r;
		});
		host.act("pick:" + picture, 20);
		host.until("ReconstructionPipeline", 20);
		open.countDown();
		for (long end = System.currentTimeMillis() + 60000; ShadowLog.getLogsForTag("Conn_new").stream().noneMatch(l -> l.msg.equals("Dev2, 11"));) {
			assertTrue("no keypoints of its own", System.currentTimeMillis() < end);
			host.step();
		}
		matching.countDown();
		host.until("PatchViewActivity", 120);
		assertPlanes(result.get(10, TimeUnit.SECONDS));
		assertTrue("the screen stopped while the pipeline waited for device #1", screenWentOn.get());
		assertTrue(new File(STORAGE, "Collaborative/Results/Reconstruction/b/bresults.txt").isFile());
	}

	/**
	 * DemoActivityD2's log, debug pictures and OBJ, named after its picture; the regions' picture
	 * shows device #1's regions at the left, the rectification picture the rectified picture at the
	 * right; the log's uncertainty of each planar region is small.
	 */
	private static void assertResultsOfDeviceTwo(File dir) throws Exception {
		String name = dir.getName();
		for (String file : new String[] { name + ".obj", "mat" + name + ".mtl", "resultPatchFinderImage.jpg", "matchings_a.png",
				"rectificationResult.jpg" }) {
			assertTrue(file, new File(dir, file).isFile());
		}
		Mat regions = Mat.zeros(480, 640, CvType.CV_8UC1);
		for (int i = 1; i <= 2; i++) {
			Mat patch = Imgcodecs.imread(new File(PEER, "p_a_patch_0" + i + ".png").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
			patch.copyTo(regions, patch);
		}
		assertShows(new File(dir, "resultPatchFinderImage.jpg"), 0, regions);
		assertShows(new File(dir, "rectificationResult.jpg"), 640, Imgcodecs.imread(new File(dir, "rectB.png").getPath(), Imgcodecs.IMREAD_GRAYSCALE));
		File[] logs = dir.listFiles((d, n) -> n.startsWith("test_"));
		assertEquals(1, logs.length);
		Scene.assertSmallUncertainties(Files.readAllLines(logs[0].toPath()));
	}

	/**
	 * The picture shows the other one from column x on: where that is not black, their grey values
	 * differ by less than 15 on average.
	 */
	private static void assertShows(File picture, int x, Mat other) {
		Mat p = Imgcodecs.imread(picture.getPath(), Imgcodecs.IMREAD_GRAYSCALE), diff = new Mat();
		Core.absdiff(p.submat(0, other.rows(), x, x + other.cols()), other, diff);
		double mean = Core.mean(diff, other).val[0];
		assertTrue(picture.getName() + " differs by " + mean, mean < 15);
	}

	/**
	 * Device #1 of the online demo: protocol mode 0, its camera matrix and keypoints, the painted
	 * regions, then the status lines until the last, and the Result.
	 */
	private Result deviceOneOfTheDemo() throws Exception {
		Client_new client = new Client_new("127.0.0.1", 8080);
		Server_new server = new Server_new(client.getSocket());
		client.sendInt(Conn_new.PROTOCOL_MODE_DEMO);
		client.sendFloatArray(Scene.flat(scene.K1));
		client.sendFloatArray(Scene.keyPoints(new File(PEER, "p_a_rgb.jpg")));
		for (int i = 0; i < scene.rois.length; i++) {
			client.sendPatch(new Patch_net(patch(i), scene.rois[i], i == scene.rois.length - 1, i));
		}
		client.sendInt(scene.rois.length);
		client.sendInt(scene.a.width());
		client.sendInt(scene.a.height());
		String status = "";
		while (!status.equalsIgnoreCase(DemoActivityD1.DONE)) {
			status = server.getLastString();
		}
		Result result = server.getLastResult();
		client.close();
		return result;
	}

	private Bitmap patch(int i) {
		return BitmapFactory.decodeFile(new File(PEER, "p_a_patch_0" + (i + 1) + ".png").getPath());
	}

	/** Each region's plane, in camera a's frame and in units of the baseline, as the scene's. */
	private void assertPlanes(Result result) {
		assertEquals(scene.rois.length, result.count);
		SparseArray<Vector3D> norm = result.norm;
		double baseline = Math.sqrt(scene.t[0] * scene.t[0] + scene.t[1] * scene.t[1] + scene.t[2] * scene.t[2]);
		for (int i = 0; i < scene.rois.length; i++) {
			Vector3D n = norm.get(i);
			double cos = n.x * scene.normals[i][0] + n.y * scene.normals[i][1] + n.z * scene.normals[i][2];
			double degrees = Math.toDegrees(Math.acos(cos / Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z)));
			assertTrue("region " + i + ": " + degrees + " degrees off", degrees < 10);
			double d = scene.distances[i] / baseline;
			assertEquals("region " + i, d, result.dist.get(i), 0.1 * d);
		}
	}

	private static String matrixLine(double[][] m) {
		StringBuilder line = new StringBuilder();
		for (float v : Scene.flat(m)) {
			line.append(line.length() == 0 ? "" : "\t").append(v);
		}
		return line.append('\n').toString();
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(STORAGE, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
