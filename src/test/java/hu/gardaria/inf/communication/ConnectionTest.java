/*
 * Checks the connection classes over loopback. Ten patches are sent by NetworkPatches and read
 * back in order by a Server_new on another thread, a Client_new is pointed at a port where nothing
 * listens, and empty arrays and a closed peer are tried on a plain socket pair. setUp resets
 * storage and shared state, sets up the device, then frees port 8080.
 */
package hu.gardaria.inf.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.PointF;

import hu.gardaria.inf.TestDevice;
import hu.gardaria.inf.communication.netwokmodules.NetworkPatches;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.start.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The connection rules the two-device jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

	private static final File STORAGE = new File("target/test-storage");

	@Before
	public void setUp() throws Exception {
		TestDevice.emptyStorage(STORAGE);
		Host.device(STORAGE, "127.0.0.1", null);
		// Comes last, so a listener left on 8080 by an earlier test is ended before this test uses
		// the port.
		TestDevice.freePort();
	}

	/** A test folder's regions go out under their ids 0..n-1, the tenth read from key_a_patch_10.png. */
	@Test
	public void regionsOfATestFolderGoOutUnderTheirIdsAndTwoDigitNames() throws Exception {
		File folder = new File(STORAGE, "Collaborative/Images/k");
		folder.mkdirs();
		int count = 10;
		for (int i = 1; i <= count; i++) {
			Bitmap b = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
			// Each patch is one opaque colour whose low byte is its number, 0xff000003 for the
			// third, so a received bitmap shows which file it came from.
			b.eraseColor(0xff000000 | i);
			// %02d names the files 01 to 09, then 10.
			try (FileOutputStream o = new FileOutputStream(new File(folder, String.format("k_a_patch_%02d.png", i)))) {
				b.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			ArrayList<PointF> roi = new ArrayList<PointF>();
			roi.add(new PointF(i, 0));
			roi.add(new PointF(0, i));
			roi.add(new PointF(i, i));
			// Region i is stored under id i - 1; flattened, its sixth value is the y of (i, i), so
			// the patch received as id 4 must carry roi[5] = 5.
			GlobalStorage.addToRois(i - 1, roi);
		}
		ExecutorService peer = Executors.newSingleThreadExecutor();
		// The peer reads the patches one by one on its own thread while this thread sends, and
		// destroys its server after the tenth.
		Future<Patch_net[]> received = peer.submit(() -> {
			Server_new server = new Server_new(RuntimeEnvironment.getApplication());
			Patch_net[] patches = new Patch_net[count];
			for (int i = 0; i < count; i++) {
				patches[i] = server.getLastPatch();
			}
			server.destroy();
			return patches;
		});
		Conn_new.connect("127.0.0.1");
		new NetworkPatches("127.0.0.1", new File(folder, "k").getPath(), count).sendPatches();
		Patch_net[] patches = received.get(20, TimeUnit.SECONDS);
		Conn_new.disconnectClientThread();
		Conn_new.disconnectServerThread();
		peer.shutdownNow();
		for (int i = 0; i < count; i++) {
			assertEquals(i, patches[i].id);
			assertEquals(i + 1, patches[i].roi[5]);
			assertNotNull("patch " + (i + 1), patches[i].b);
			assertEquals(0xff000000 | (i + 1), patches[i].b.getPixel(0, 0));
		}
	}

	/** A peer that does not listen: the client gives up after its two seconds and sends nothing. */
	@Test
	public void aPeerNotListeningLeavesTheClientUnconnected() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			// Binding port 0 picks a free port; closing it at once leaves a port where nothing
			// listens.
			port = s.getLocalPort();
		}
		Client_new client = new Client_new("127.0.0.1", port);
		assertNull(client.getSocket());
		client.sendInt(Conn_new.PROTOCOL_MODE_DEMO);
		client.sendFloatArray(new float[] { 1, 2 });
		// With no socket, the sends and the close must return without throwing.
		client.close();
	}

	/**
	 * Empty arrays arrive as such, in their turn; once the peer has closed, the wait for a string
	 * ends with none, and a float asked for after destroy() is -1.
	 */
	@Test
	public void emptyArraysArriveAndAClosedPeerEndsTheWait() throws Exception {
		ExecutorService receiver = Executors.newSingleThreadExecutor();
		try (ServerSocket listener = new ServerSocket(0)) {
			// The client connects before accept is called; the listener's backlog holds the
			// connection until accept takes it.
			Client_new peer = new Client_new("127.0.0.1", listener.getLocalPort());
			Server_new server = new Server_new(listener.accept());
			peer.sendFloatArray(new float[0]);
			peer.sendIntArray(new int[0]);
			peer.sendFloatArray(new float[] { 1, 2 });
			// Each read runs on the one receiver thread with a 5-second limit, so a read that
			// never returns fails instead of hanging; the reads must come back in the order sent.
			assertEquals(0, receiver.submit(server::getLastFloatArray).get(5, TimeUnit.SECONDS).length);
			assertEquals(0, receiver.submit(server::getLastIntArray).get(5, TimeUnit.SECONDS).length);
			assertArrayEquals(new float[] { 1, 2 }, receiver.submit(server::getLastFloatArray).get(5, TimeUnit.SECONDS), 0);
			peer.close();
			assertNull(receiver.submit(server::getLastString).get(5, TimeUnit.SECONDS));
			server.destroy();
			// Called on the test thread after destroy, with nothing left to read.
			assertEquals(-1, server.getLastFloat(), 0);
		} finally {
			receiver.shutdownNow();
		}
	}
}
