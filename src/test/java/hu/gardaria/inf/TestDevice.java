package hu.gardaria.inf;

import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.openglviewer.util.PatchData;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * What a test's device starts from: empty storage folders and the app's shared state cleared, and
 * port 8080 free.
 */
public class TestDevice {

	/** Empties the folders (they stay) and clears GlobalStorage and PatchData. */
	public static void emptyStorage(File... dirs) throws IOException {
		for (File dir : dirs) {
			if (dir.exists()) {
				try (Stream<Path> paths = Files.walk(dir.toPath())) {
					paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir.toPath())).forEach(p -> p.toFile().delete());
				}
			}
		}
		GlobalStorage.clearAll();
		PatchData.clear();
	}

	/**
	 * Port 8080 as a device starts with it: a demo's background listener that an earlier test left
	 * waiting (a process that ended keeps it here) is told a protocol mode other than the demo's,
	 * which ends it once its connection is set up, and that connection is closed, as the app closes
	 * its connection.
	 */
	public static void freePort() throws Exception {
		Thread listener = GlobalStorage.getBGConn();
		try (Socket s = new Socket("127.0.0.1", 8080)) {
			new DataOutputStream(s.getOutputStream()).writeInt(Conn_new.PROTOCOL_MODE_SEND_DATA);
			if (listener != null) {
				listener.join(5000);
			}
		} catch (ConnectException e) {
			// nothing listens
		}
		Conn_new.disconnectClientThread();
		Conn_new.disconnectServerThread();
		GlobalStorage.stopBGConn();
	}
}
