package hu.gardaria.inf.main.demo.cam3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.Scene;
import hu.gardaria.inf.TestDevice;
import hu.gardaria.inf.communication.Client_new;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.communication.Patch_net;
import hu.gardaria.inf.communication.Result;
import hu.gardaria.inf.communication.Server_multi;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.nativelib.AsiftJNI;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.start.Host;
import hu.gardaria.inf.util.MatToArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 3-camera and full demos with the app as a device #2, which listens on port 8080; the test
 * plays device #1 at the wire (Client_new to the app's listener, Server_multi on that socket, whose
 * maps it keys "app"). With the app as #1, the test plays #2 and #3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiCameraDemoTest {

	private static final File STORAGE = new File("target/test-storage");

	private static final String APP = "app";

	private final Scene scene = new Scene(7);

	/** The test folder of the scene: views a and b, camamtx.txt, cambmtx.txt, the regions' patches. */
	private final File folder = new File(STORAGE, "Collaborative/Images/7");

	private final ByteArrayOutputStream said = new ByteArrayOutputStream();

	private final Host host = new Host(new PrintStream(new FilterOutputStream(System.out) {
		@Override
		public void write(int b) throws IOException {
			super.write(b);
			said.write(b);
		}
	}, true));

	private Client_new out;

	private Server_multi in;

	private volatile boolean screenWentOn;

	/** Opened once the further device #3 has all its patches and their counts. */
	private final CountDownLatch thirdHasPatches = new CountDownLatch(1);

	/** The ends of the app's connections to the devices that the test plays, by their address. */
	private final Map<String, Socket> ends = new HashMap<String, Socket>();

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE);
		TestDevice.freePort();
		scene.writeTestFolder(folder, "7");
		Files.createDirectories(new File(STORAGE, "Collaborative/Files").toPath());
		Files.copy(new File(folder, "cambmtx.txt").toPath(), new File(STORAGE, "Collaborative/Files/camera_matrix.txt").toPath());
		Host.device(STORAGE, "127.0.0.1", new File(folder, "7_b_rgb.jpg"));
	}

	@After
	public void tearDown() throws IOException {
		MultiConn.stopListening();
		MultiConn.disconnectClientThread();
		MultiConn.disconnectServerThread();
		if (out != null) {
			out.close();
		}
		for (Socket end : ends.values()) {
			end.close();
		}
	}

	/** Demo mode -2: Show map 2, the picture of file.txt, and the pose of pose.txt instead of #1's. */
	@Test
	public void threeCameraDemoFromTheMainScreen() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", -2);
		Files.writeString(new File(STORAGE, "Collaborative/Files/file.txt").toPath(), new File(folder, "7_b_rgb.jpg").getAbsolutePath());
		StringBuilder pose = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			pose.append(i % 4 < 3 ? scene.R[i / 4][i % 4] : scene.t[i / 4] / norm(scene.t)).append('\n');
		}
		Files.writeString(new File(STORAGE, "Collaborative/Files/pose.txt").toPath(), pose);
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		host.click("button_show_map2");
		// #1 scales the pose's translation by 2; the app takes pose.txt's instead
		FutureTask<Result> main = play(() -> {
			connect(1);
			return playMain(p -> {
				for (int i = 3; i < 12; i += 4) {
					p[i] *= 2;
				}
				return p;
			}, false);
		});
		host.until("PatchViewActivity", 120);
		checkResult(main.get(10, TimeUnit.SECONDS));
	}

	/** Demo mode 0, a picture from the gallery; #1's pose estimation failed (a one-value pose). */
	@Test
	public void failedPoseOfTheMainDeviceEndsInItsDialog() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		host.click("button_show_map2");
		FutureTask<Result> main = play(() -> {
			connect(1);
			return playMain(p -> new double[] { 0 }, false);
		});
		host.act("pick:" + new File(folder, "7_b_rgb.jpg"), 10);
		host.until("DemoActivity3CamD2", 30);
		dialog("Pose Estimation failed.", 60);
		assertNull(main.get(10, TimeUnit.SECONDS));
		host.dialog("positive");
		assertTrue(said.toString().contains("PROCESS ENDED"));
	}

	/**
	 * Demo mode 0, the app as #1 (Show map) with #2 and #3 at 127.0.0.2 and 127.0.0.3: its user
	 * paints only once both poses are in and scaled, and starts over after a first region has gone
	 * out; #2 takes its patches only after #3 has all of its, which are the two regions painted
	 * anew, and the app still writes each device's and the adjusted models, sends both the scene's
	 * planes as adjusted and opens the patch viewer. Every device binds port 8080 on all its
	 * addresses, so here the others' ends of the app's connections come from the app's own
	 * listening socket.
	 */
	@Test
	public void mainDeviceWaitsForItsUserToPaint() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 0);
		Files.writeString(new File(STORAGE, "Collaborative/Files/demo_ip.txt").toPath(), "127.0.0.2\n127.0.0.3\n");
		host.launch(StartupActivity.class);
		host.until("MainActivity", 10);
		float[] b = Scene.keyPoints(new File(folder, "7_b_rgb.jpg"));
		List<FutureTask<Result>> others = List.of(play(() -> playOther("127.0.0.2", b)), play(() -> playOther("127.0.0.3", b)));
		host.click("button_show_map");
		host.act("pick:" + new File(folder, "7_a_rgb.jpg"), 10);
		host.until("SegmentationActivity", 30);
		File results = new File(STORAGE, "Collaborative/Results/Reconstruction/7_a_rgb");
		for (long end = System.currentTimeMillis() + 60000; !logSays(results, "demo3cam d1 waiting for patches to be sent"); Thread.sleep(200)) {
			assertTrue("#1 did not take the scaled poses before its user painted", System.currentTimeMillis() < end);
		}
		Scene.tapCorners(host, scene.rois[1]);
		host.click("finishPaintingLayout");
		host.run(3);
		host.click("startOverTextView");
		Scene.tapCorners(host, scene.rois[0]);
		host.click("finishPaintingLayout");
		Scene.tapCorners(host, scene.rois[1]);
		host.click("reconstructionTextView");
		host.until("PatchViewActivity", 120);
		for (FutureTask<Result> other : others) {
			Result adjusted = other.get(10, TimeUnit.SECONDS);
			assertEquals(2, adjusted.count);
			for (int i = 0; i < 2; i++) {
				double off = degrees(adjusted.norm.get(i), scene.normals[i]);
				assertTrue("adjusted plane " + i + " " + off + " degrees off " + adjusted.norm.get(i), off < 3);
			}
		}
		for (String obj : new String[] { "127_0_0_2_7_a_rgb.obj", "127_0_0_3_7_a_rgb.obj", "BA_7_a_rgb.obj" }) {
			assertTrue(obj, new File(results, obj).isFile());
		}
	}

	/**
	 * Demo mode 4: the 3-camera demo from the camera screen; #1's user paints only after the app's
	 * pose is in, and the app's screen goes on meanwhile.
	 */
	@Test
	public void threeCameraDemoFromTheCameraScreen() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 4);
		host.launch(StartupActivity.class);
		host.until("CameraActivity", 10);
		capture();
		FutureTask<Result> main = play(() -> playMain(p -> p, true));
		host.until("PatchViewActivity", 120);
		checkResult(main.get(10, TimeUnit.SECONDS));
		assertTrue("the app's screen stopped while it waited for the regions", screenWentOn);
	}

	/**
	 * Demo mode 5: the app sends its sensor file, then the SIFT data of its half-size picture, and
	 * #1 answers 1 (needed) to both before the 3-camera demo goes on.
	 */
	@Test
	public void fullDemoBuildsTheVisionGraphFirst() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 5);
		host.launch(StartupActivity.class);
		host.until("CameraActivity", 10);
		host.menu("12345"); // the general settings: half-size pictures on
		host.row(17);
		host.back();
		capture();
		File received = new File(STORAGE, "received");
		FutureTask<Result> main = play(() -> {
			in.getTextFile(APP, received + "/app.jpg.txt");
			out.sendInt(1);
			in.getBinaryFile(APP, received + "/app.jpg.desc");
			out.sendInt(1);
			return playMain(p -> p, false);
		});
		host.until("PatchViewActivity", 120);
		checkResult(main.get(10, TimeUnit.SECONDS));
		File photo = new File(STORAGE, "Collaborative").listFiles((d, n) -> n.startsWith("Images-"))[0].listFiles((d, n) -> n.endsWith(".txt") && !n.startsWith("camera"))[0];
		assertEquals(Files.readAllLines(photo.toPath()), Files.readAllLines(new File(received, "app.jpg.txt").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(photo.getPath().replace(".txt", "_0.5.jpg.desc")).toPath()),
				Files.readAllBytes(new File(received, "app.jpg.desc").toPath()));
	}

	/** Demo mode 5, #1 answers 2 to the sensor file: the app is not needed and its dialog ends it. */
	@Test
	public void fullDemoDeviceNotNeededEndsInItsDialog() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 5);
		host.launch(StartupActivity.class);
		host.until("CameraActivity", 10);
		capture();
		FutureTask<Result> main = play(() -> {
			in.getTextFile(APP, new File(STORAGE, "received/app.jpg.txt").getPath());
			out.sendInt(2);
			return null;
		});
		AlertDialog d = dialog("Vision graph part 1 finished.", 60);
		main.get(1, TimeUnit.SECONDS);
		assertEquals("This device is not needed in the reconstruction anymore.", shadowOf(d).getMessage());
		assertEquals("This device is not needed in the reconstruction anymore.", ShadowToast.getTextOfLatestToast());
		host.dialog("positive");
		assertTrue(said.toString().contains("PROCESS ENDED"));
	}

	/**
	 * A device's Server_multi, as the demos read their peers: empty arrays arrive as such, and once
	 * the peer has gone a wait for a string, an int or a float ends at once, as after destroy.
	 */
	@Test
	public void serverMultiTakesEmptyArraysAndAGonePeer() throws Exception {
		try (ServerSocket listener = new ServerSocket(0); Socket mine = new Socket("127.0.0.1", listener.getLocalPort())) {
			Client_new peer = new Client_new(listener.accept(), 0);
			Server_multi from = new Server_multi(mine, "peer");
			peer.sendFloatArray(new float[0]);
			peer.sendDoubleArray(new double[0]);
			peer.sendIntArray(new int[0]);
			peer.close();
			play(() -> {
				assertEquals(0, from.getLastFloatArray("peer").length);
				assertEquals(0, from.getLastDoubleArray("peer").length);
				assertEquals(0, from.getLastIntArray("peer").length);
				assertNull(from.getLastString("peer"));
				assertEquals(-1, from.getLastInt("peer"));
				assertEquals(-1, from.getLastFloat("peer"), 0);
				from.destroy();
				return null;
			}).get(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Demo mode 5, the app as #1 with #2 at 127.0.0.2, whose sensor file faces away from the app's
	 * view: #2 is told it is not needed (2), and the app, with no device left, ends in its dialog.
	 */
	@Test
	public void fullDemoWithNoOtherDeviceNeededEndsInItsDialog() throws Exception {
		ReflectionHelpers.setStaticField(SettingsReader.class, "demo_mode", 5);
		Files.writeString(new File(STORAGE, "Collaborative/Files/demo_ip.txt").toPath(), "127.0.0.2\n");
		File away = new File(STORAGE, "away.jpg.txt");
		Files.writeString(away.toPath(), "Pitch(x): 0\nYaw(z): 180\n");
		host.launch(StartupActivity.class);
		host.until("CameraActivity", 10);
		host.menu("12345"); // the general settings: half-size pictures on
		host.row(17);
		host.back();
		// on one machine the app's listener would take its own connection to #2
		while (ReflectionHelpers.getStaticField(MultiConn.class, "server") == null) {
			host.step();
		}
		MultiConn.stopListening();
		host.run(1.5);
		FutureTask<Integer> second = new FutureTask<Integer>(() -> {
			Socket socket = otherEnd("127.0.0.2");
			Server_multi in = new Server_multi(socket, "as 127.0.0.2");
			assertEquals(0, in.getLastInt("as 127.0.0.2"));
			new Client_new(socket, 8080).sendTextFile(away.getPath());
			return in.getLastInt("as 127.0.0.2");
		});
		new Thread(second).start();
		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_save");
		dialog("Vision graph part 1 finished.", 60);
		assertEquals(2, (int) second.get(10, TimeUnit.SECONDS));
	}

	/**
	 * Device #1 connects to the app's listener and sends the protocol mode. Its reading side joins
	 * Server_multi's maps once the app has put its side there (two devices in one JVM).
	 */
	private void connect(int mode) throws InterruptedException {
		out = new Client_new("127.0.0.1", 8080);
		for (int i = 0; i < 100 && MultiConn.getServerIp() == null; i++) {
			Thread.sleep(50);
		}
		in = new Server_multi(out.getSocket(), APP);
		out.sendInt(mode);
	}

	/** Device #1 tells the camera screen's listener that the app is #2; the app's photo is taken. */
	private void capture() throws InterruptedException {
		connect(0);
		host.act("see:I am secondary device.", 10);
		host.click("capture_button");
		host.until("ImagePreview", 10);
		host.click("button_save");
	}

	private FutureTask<Result> play(Callable<Result> device1) {
		FutureTask<Result> task = new FutureTask<Result>(device1);
		new Thread(task).start();
		return task;
	}

	private AlertDialog dialog(String title, double seconds) {
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; host.step()) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				return d;
			}
			assertTrue("no dialog " + title, System.currentTimeMillis() < end);
		}
	}

	/**
	 * Device #1 once the app has its picture: view a's camera matrix and ASIFT keypoints, the two
	 * regions, then the app's matchings, keypoints, camera matrix and pose, poseBack's answer, and
	 * for a whole pose the app's status and Result, answered with the adjusted Result (distances
	 * halved). Returns the app's Result, null after a failed pose. Where its user paints late, the
	 * regions follow the app's pose, once the app's screen has gone on or after 20 s.
	 */
	private Result playMain(UnaryOperator<double[]> poseBack, boolean paintsLate) throws Exception {
		out.sendFloatArray(Scene.flat(scene.K1));
		out.sendFloatArray(Scene.keyPoints(new File(folder, "7_a_rgb.jpg")));
		if (!paintsLate) {
			sendRegions();
		}

		float[] matchings = in.getLastFloatArray(APP);
		assertTrue(matchings.length + " matching values", matchings.length >= 4 * 100 && matchings.length % 4 == 0);
		assertTrue(in.getLastFloatArray(APP).length > 2 * 100);
		assertArrayEquals(Scene.flat(scene.K2), in.getLastFloatArray(APP), 0);
		double[] pose = in.getLastDoubleArray(APP);
		for (int i = 0; i < 12; i++) {
			assertEquals("pose " + i, i % 4 < 3 ? scene.R[i / 4][i % 4] : scene.t[i / 4] / norm(scene.t), pose[i], 0.02);
		}
		if (paintsLate) {
			CountDownLatch screen = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(screen::countDown);
			screenWentOn = screen.await(20, TimeUnit.SECONDS);
			sendRegions();
		}
		double[] back = poseBack.apply(pose);
		out.sendDoubleArray(back);
		if (back.length < 12) {
			return null;
		}
		assertEquals("All 3D reconstructions have finished.", in.getLastString(APP));
		Result result = in.getLastResult(APP);
		Result adjusted = new Result(result);
		adjusted.dist = result.dist.clone();
		for (int i = 0; i < adjusted.dist.size(); i++) {
			adjusted.dist.setValueAt(i, result.dist.valueAt(i) / 2);
		}
		out.sendResult(adjusted);
		out.flush();
		return result;
	}

	/**
	 * A further device with view b, whose keypoints are mine, at the wire, as the app's
	 * DemoActivity3CamD2 is: #1's protocol mode, camera matrix and keypoints; its matchings,
	 * keypoints, camera matrix and pose; #1's regions and scaled pose; its status and a Result with
	 * the scene's planes; then #1's adjusted Result, which it returns.
	 */
	private Result playOther(String ip, float[] mine) throws Exception {
		String key = "as " + ip;
		Socket socket = otherEnd(ip);
		Client_new out = new Client_new(socket, 8080);
		Server_multi in = new Server_multi(kept(socket), key);
		assertEquals(MultiConn.PROT_MODE_3CAM, in.getLastInt(key));
		assertArrayEquals(Scene.flat(scene.K1), in.getLastFloatArray(key), 0);
		out.sendFloatArray(match(in.getLastFloatArray(key), mine));
		float[] xy = new float[mine.length / 136 * 2];
		for (int i = 0; i < xy.length; i++) {
			xy[i] = mine[i / 2 * 136 + 4 + i % 2];
		}
		out.sendFloatArray(xy);
		out.sendFloatArray(Scene.flat(scene.K2));
		double[] pose = new double[12];
		for (int i = 0; i < 12; i++) {
			pose[i] = i % 4 < 3 ? scene.R[i / 4][i % 4] : scene.t[i / 4] / norm(scene.t);
		}
		out.sendDoubleArray(pose);
		if (ip.equals("127.0.0.2")) {
			// #1's send to #2 has to wait while #2 reads nothing
			socket.setReceiveBufferSize(4096);
			ReflectionHelpers.<Map<String, Client_new>> getStaticField(MultiConn.class, "clients").get(ip).getSocket().setSendBufferSize(4096);
			thirdHasPatches.await();
		}
		while (!in.getLastPatch(key).isFinished) {
		}
		assertEquals(2, in.getLastInt(key));
		assertEquals(640, in.getLastInt(key));
		assertEquals(480, in.getLastInt(key));
		thirdHasPatches.countDown();
		assertEquals(12, in.getLastDoubleArray(key).length);
		out.sendString(DemoActivity3CamD1.DONE);
		out.sendResult(sceneResult());
		out.flush();
		return in.getLastResult(key);
	}

	/** The other end of the app's connection to ip, taken from the app's listening socket. */
	private synchronized Socket otherEnd(String ip) throws Exception {
		while (!ends.containsKey(ip)) {
			Object server = ReflectionHelpers.getStaticField(MultiConn.class, "server");
			if (server == null) {
				Thread.sleep(50);
				continue;
			}
			Socket s = ReflectionHelpers.<ServerSocket> getField(server, "serverSocket").accept();
			ends.put(s.getLocalAddress().getHostAddress(), s);
		}
		return ends.get(ip);
	}

	/**
	 * The socket as Server_multi's maps keep it for a further device: #1's finishing closes every
	 * socket in them, which in this JVM holds the further devices' too, so these stay open until
	 * the test closes the ends.
	 */
	private static Socket kept(Socket socket) {
		return new Socket() {
			@Override
			public InputStream getInputStream() throws IOException {
				return new FilterInputStream(socket.getInputStream()) {
					@Override
					public void close() {
					}
				};
			}

			@Override
			public void close() {
			}
		};
	}

	/** The matchings of theirs against mine, one device at a time (ASIFT keeps the first list). */
	private synchronized float[] match(float[] theirs, float[] mine) {
		AsiftJNI.setKeyPoints1(theirs, theirs.length, 2);
		return AsiftJNI.matchKeyPointLists(mine, mine.length, 2);
	}

	/**
	 * What a further device with view b finds: each region's plane as the scene's (distance in
	 * units of the baseline), with the homography H = K2 (R + t nᵀ / d) K1⁻¹ it induces, the
	 * region's centroid in view a, where H takes it, and H's linear part there.
	 */
	private Result sceneResult() {
		Result r = new Result();
		r.lw = r.rw = 640;
		r.lh = r.rh = 480;
		double[] t = { scene.t[0] / norm(scene.t), scene.t[1] / norm(scene.t), scene.t[2] / norm(scene.t) };
		r.p1 = new float[12];
		r.p2 = new float[12];
		for (int i = 0; i < 12; i++) {
			r.p1[i] = (float) (i % 4 < 3 ? scene.K1[i / 4][i % 4] : 0);
			for (int j = 0; j < 3; j++) {
				r.p2[i] += (float) (scene.K2[i / 4][j] * (i % 4 < 3 ? scene.R[j][i % 4] : t[j]));
			}
		}
		r.count = 2;
		r.roistemp = new SparseArray<ArrayList<PointF>>();
		r.h_temp = new SparseArray<double[][]>();
		r.dist = new SparseArray<Double>();
		r.failed = new SparseBooleanArray();
		r.norm = new SparseArray<Vector3D>();
		r.centroids = new SparseArray<Pair<Double, Double>>();
		r.orig_centroids = new SparseArray<Pair<Double, Double>>();
		r.As = new SparseArray<double[]>();
		for (int i = 0; i < 2; i++) {
			double[] n = scene.normals[i];
			double d = scene.distances[i] / norm(scene.t);
			Mat m = new Mat(3, 3, CvType.CV_32F), H = new Mat();
			for (int j = 0; j < 9; j++) {
				m.put(j / 3, j % 3, scene.R[j / 3][j % 3] + t[j / 3] * n[j % 3] / d);
			}
			Core.gemm(MatToArray.getMatFromArray(Scene.flat(scene.K2), 3, 3), m, 1, new Mat(), 0, H);
			Core.gemm(H, MatToArray.getMatFromArray(Scene.flat(scene.K1), 3, 3).inv(), 1, new Mat(), 0, H);
			double[][] h = MatToArray.getArrayFromMat1channel(H);
			ArrayList<PointF> roi = new ArrayList<PointF>();
			double x = 0, y = 0;
			for (int j = 0; j < scene.rois[i].length; j += 2) {
				roi.add(new PointF(scene.rois[i][j], scene.rois[i][j + 1]));
				x += scene.rois[i][j] * 2.0 / scene.rois[i].length;
				y += scene.rois[i][j + 1] * 2.0 / scene.rois[i].length;
			}
			double w = h[2][0] * x + h[2][1] * y + h[2][2];
			double u = (h[0][0] * x + h[0][1] * y + h[0][2]) / w, v = (h[1][0] * x + h[1][1] * y + h[1][2]) / w;
			r.roistemp.put(i, roi);
			r.h_temp.put(i, h);
			r.dist.put(i, d);
			r.failed.put(i, false);
			r.norm.put(i, new Vector3D(n[0], n[1], n[2]));
			r.orig_centroids.put(i, new Pair<Double, Double>(x, y));
			r.centroids.put(i, new Pair<Double, Double>(u, v));
			r.As.put(i, new double[] { (h[0][0] - u * h[2][0]) / w, (h[0][1] - u * h[2][1]) / w, (h[1][0] - v * h[2][0]) / w,
					(h[1][1] - v * h[2][1]) / w });
		}
		return r;
	}

	/** Whether a log in the folder has the line. */
	private static boolean logSays(File folder, String line) throws IOException {
		File[] logs = folder.listFiles((d, n) -> n.startsWith("test_"));
		for (File log : logs == null ? new File[0] : logs) {
			if (Files.readAllLines(log.toPath()).contains(line)) {
				return true;
			}
		}
		return false;
	}

	/** #1's two regions of view a, then their count and the picture's size. */
	private void sendRegions() {
		for (int i = 0; i < 2; i++) {
			out.sendPatch(new Patch_net(BitmapFactory.decodeFile(new File(folder, "7_a_patch_0" + (i + 1) + ".png").getPath()),
					scene.rois[i], i == 1, i));
		}
		out.sendInt(2);
		out.sendInt(640);
		out.sendInt(480);
	}

	/**
	 * The app's Result: each region's plane as the scene's (normal in camera 1's frame, distance in
	 * units of the baseline), and the adjusted distances in the app's patch data; its log's
	 * uncertainty of each planar region is small.
	 */
	private void checkResult(Result result) throws IOException {
		assertEquals(2, result.count);
		double baseline = norm(scene.t);
		for (int i = 0; i < 2; i++) {
			double off = degrees(result.norm.get(i), scene.normals[i]);
			assertTrue(off + " degrees off", off < 10);
			assertEquals(scene.distances[i] / baseline, result.dist.get(i), 0.1 * scene.distances[i] / baseline);
			assertEquals(result.dist.get(i) / 2, PatchData.getInstance().getDist().get(i), 1e-5);
		}
		List<String> lines = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(new File(STORAGE, "Collaborative/Results/Reconstruction").toPath())) {
			for (Path log : files.filter(f -> f.getFileName().toString().startsWith("test_")).toList()) {
				lines.addAll(Files.readAllLines(log));
			}
		}
		Scene.assertSmallUncertainties(lines);
	}

	private static double degrees(Vector3D n, double[] m) {
		return Scene.angle(new double[] { n.x, n.y, n.z }, m);
	}

	private static double norm(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}
}
