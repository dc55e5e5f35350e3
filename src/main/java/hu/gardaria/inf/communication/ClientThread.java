package hu.gardaria.inf.communication;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.util.MatToArray;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Sends data (integer, float, string, float[], int[], Bitmap or Result) to a
 * server listening on the given ip and port.
 */
public class ClientThread implements Runnable {
	private static final String TAG = "ClientThread";

	// Server connection data
	public int SERVERPORT = 8080;
	private String ip;

	// The message that is sent to the given ip and port.
	private String stringMessage;
	private float[] floatArrayMessage;
	private int[] intArrayMessage;
	private Bitmap bitmapMessage;
	private int intMessage;
	private float floatMessage;
	private Result resultMessage;

	// Mode 1 for String, 2 for float[], 3 for Bitmap, 4 for int, 5 for float, 6 for int[], 7 for Result
	public static final int MODE_STRING = 1;
	public static final int MODE_FLOATARRAY = 2;
	public static final int MODE_BITMAP = 3;
	public static final int MODE_INTEGER = 4;
	public static final int MODE_FLOAT = 5;
	public static final int MODE_INTARRAY = 6;
	public static final int MODE_RESULT = 7;

	/**
	 * Selects which message field run sends. Each constructor sets the mode together with exactly
	 * one message field.
	 */
	private int mode;

	/**
	 * Creates a new sender with a Float message to send.
	 */
	public ClientThread(float message, String ip) {
		floatMessage = message;
		mode = MODE_FLOAT;
		this.ip = ip;
	}

	/**
	 * Creates a new sender with a Integer message to send.
	 */
	public ClientThread(int message, String ip) {
		intMessage = message;
		mode = MODE_INTEGER;
		this.ip = ip;
	}

	/**
	 * Creates a new sender with a Bitmap message to send.
	 */
	public ClientThread(Bitmap message, String ip) {
		bitmapMessage = message;
		mode = MODE_BITMAP;
		this.ip = ip;
	}

	/**
	 * Creates a new sender with a Result message to send.
	 */
	public ClientThread(Result s, String ip) {
		mode = MODE_RESULT;
		this.ip = ip;
		resultMessage = s;
	}

	/**
	 * Creates a new sender with a String message to send.
	 */
	public ClientThread(String message, String ip) {
		stringMessage = message;
		mode = MODE_STRING;
		this.ip = ip;
	}

	/**
	 * Creates a new sender with a float[] message to send.
	 */
	public ClientThread(float[] message, String ip) {
		floatArrayMessage = message;
		mode = MODE_FLOATARRAY;
		this.ip = ip;
	}
	
	/**
	 * Creates a new sender with a int[] message to send.
	 */
	public ClientThread(int[] message, String ip) {
		intArrayMessage = message;
		mode = MODE_INTARRAY;
		this.ip = ip;
	}

	/**
	 * Sets a new port for connection.
	 */
	public void setPort(int port) {
		// Must be called before run, because the port is read only when the socket opens.
		this.SERVERPORT = port;
	}

	public void run() {
		Socket socket = null;
		try {
			Log.i(TAG, "---------------");
			Log.i(TAG, "Socket connecting to: " + ip);
			// Connects to the server
			InetAddress serverAddr = InetAddress.getByName(ip);
			// Each run opens a new connection for a single message. The finally block closes it
			// even when sending fails.
			socket = new Socket(serverAddr, SERVERPORT);
			DataOutputStream sender = new DataOutputStream(socket.getOutputStream());
			// Sends the MODE to the server
			sender.writeInt(mode);
			sender.flush();
			Log.d(TAG, "mode sent");
			// Sends the Message to the server, chosen by mode
			switch (mode) {
			// The PNG bytes carry no length prefix, so the receiver must read until the stream
			// ends, and closing the stream marks that end. PNG ignores the quality value of 100.
			case MODE_BITMAP:
				if (bitmapMessage != null) {
					bitmapMessage.compress(Bitmap.CompressFormat.PNG, 100,
							sender);
					sender.flush();
					sender.close();
					Log.i(TAG, "Message sent.");
				} else {
					// With a null message, the mode has already been sent but no payload follows
					// it.
					Log.e(TAG, "Message is NULL!");
				}
				break;
			case MODE_STRING:
				if (stringMessage != null) {
					// writeUTF sends a 2-byte length followed by modified UTF-8 bytes. Text longer
					// than 65535 encoded bytes throws UTFDataFormatException.
					sender.writeUTF(stringMessage);
					Log.i(TAG, "Message sent.");
				} else {
					Log.e(TAG, "Message is NULL!");
				}
				sender.flush();
				sender.close();
				break;
			case MODE_INTEGER:
				// DataOutputStream writes big-endian values, 4 bytes for each int and each float.
				sender.writeInt(intMessage);
				sender.flush();
				sender.close();
				Log.i(TAG, "Message sent.");
				break;
			case MODE_FLOAT:
				sender.writeFloat(floatMessage);
				sender.flush();
				sender.close();
				Log.i(TAG, "Message sent.");
				break;
			case MODE_FLOATARRAY:
				if (floatArrayMessage != null) {
					// The array is length-prefixed: {1f, 2f} sends 4 + 2*4 = 12 bytes after the
					// mode.
					sender.writeInt(floatArrayMessage.length);
					for (int i = 0; i < floatArrayMessage.length; i++) {
						sender.writeFloat(floatArrayMessage[i]);
					}
					sender.flush();
					sender.close();
					Log.i(TAG, "Message sent.");
				} else {
					Log.e(TAG, "Message is NULL!");
				}
				break;
			case MODE_INTARRAY:
				if (intArrayMessage != null) {
					sender.writeInt(intArrayMessage.length);
					for (int i = 0; i < intArrayMessage.length; i++) {
						sender.writeInt(intArrayMessage[i]);
					}
					sender.flush();
					sender.close();
					Log.i(TAG, "Message sent.");
				} else {
					Log.e(TAG, "Message is NULL!");
				}
				break;
			case MODE_RESULT:
				// Result layout: four ints, then p1 and p2 as length-prefixed float arrays, then
				// count, then three blocks of count keyed entries. The receiver must read the
				// fields in exactly this order.
				sender.writeInt(resultMessage.lh);
				sender.writeInt(resultMessage.lw);
				sender.writeInt(resultMessage.rh);
				sender.writeInt(resultMessage.rw);
				sender.writeInt(resultMessage.p1.length);
				for (int i = 0; i < resultMessage.p1.length; i++) {
					sender.writeFloat(resultMessage.p1[i]);
				}
				sender.writeInt(resultMessage.p2.length);
				for (int i = 0; i < resultMessage.p2.length; i++) {
					sender.writeFloat(resultMessage.p2[i]);
				}
				sender.writeInt(resultMessage.count);

				// keyAt(i) for every i below count requires roistemp, h_temp and dist each to hold
				// at least count entries.
				for (int i = 0; i < resultMessage.count; i++) {
					int kval = resultMessage.roistemp.keyAt(i);
					ArrayList<PointF> il = resultMessage.roistemp.get(kval);
					sender.writeInt(kval);
					sender.writeInt(il.size());
					for (int j = 0; j < il.size(); j++) {
						sender.writeFloat(il.get(j).x);
						sender.writeFloat(il.get(j).y);
					}
				}

				for (int i = 0; i < resultMessage.count; i++) {
					int kval = resultMessage.h_temp.keyAt(i);
					sender.writeInt(kval);
					float[] f = MatToArray.getFloatArrayFromDoubleArrays(resultMessage.h_temp
							.get(kval));
					sender.writeInt(f.length);
					for (int j = 0; j < f.length; j++) {
						sender.writeFloat(f[j]);
					}
				}
				// failed and norm are looked up by the keys of dist, so they must hold every key
				// that dist has. Each entry is key, float distance, a one-byte boolean and three
				// floats.
				for (int i = 0; i < resultMessage.count; i++) {
					int kval = resultMessage.dist.keyAt(i);
					sender.writeInt(kval);
					sender.writeFloat(resultMessage.dist.get(kval).floatValue());
					sender.writeBoolean(resultMessage.failed.get(kval));
					Vector3D n = resultMessage.norm.get(kval);
					// The vector components are narrowed to float to match the other floats in the
					// stream.
					sender.writeFloat((float) n.x);
					sender.writeFloat((float) n.y);
					sender.writeFloat((float) n.z);
				}
				sender.flush();
				sender.close();
				Log.i(TAG, "Message sent.");
				break;
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller gets no signal that the send failed.
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
					Log.i(TAG, "Socket closed.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
