/*
 * Reads typed messages from one TCP client, either accepted on a port it binds itself or handed in
 * as an already connected socket, through a single DataInputStream. Each getLast* method parses
 * one message of its kind (numbers, arrays, a UTF string, an encoded image, a patch or a composite
 * Result) and hands it to the caller through a one-slot field per kind. The alive flag is shared
 * by all of them; destroy() or any failed read clears it, which ends every pending wait. Because
 * there is one stream and no message tags, the caller must request kinds in exactly the order the
 * peer writes them.
 */
package hu.gardaria.inf.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.main.StartupActivity;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.util.MatToArray;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class Server_new {
	private static final String TAG = "ServerThread";

	/**
	 * Caps the first allocation for a length read from the wire, so a large announced length only
	 * costs memory as the data actually arrives.
	 */
	private static final int INITIAL_CAPACITY = 1024;

	/**
	 * Read only by the Context constructor when it binds.
	 */
	public int SERVERPORT = 8080;

	/**
	 * One slot per message kind: null means empty, non-null means a parsed message is waiting to
	 * be taken by the matching getLast* caller.
	 */
	float[] floatArray = null;
	int[] intArray = null;
	Float floatMessage = null;
	String string = null;
	Bitmap bitmap = null;
	Integer intMessage = null;
	Result resultMessage = null;
	Patch_net patch = null;

	private boolean alive = true;

	private ServerSocket serverSocket;
	Socket socket;

	InputStream clientIS;
	DataInputStream in;

	public Server_new(Context context) {
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			try {
				serverSocket.bind(new InetSocketAddress(SERVERPORT));
			} catch (BindException be) {
				be.printStackTrace();
				// Port is still in use: schedule a restart of the app and exit
				Intent mStartActivity = new Intent(context,
						StartupActivity.class);
				// FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code
				// before this one is created.
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent = PendingIntent.getActivity(
						context, mPendingIntentId, mStartActivity,
						PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
						mPendingIntent);
				System.exit(0);
			}
			// Blocks until one client connects, so the constructor does not return before the peer
			// is there; only this single connection is ever read.
			socket = serverSocket.accept();
			Log.i(TAG, "Client connected.");
			clientIS = socket.getInputStream();
			in = new DataInputStream(clientIS);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a socket accepted elsewhere; serverSocket stays null here.
	 */
	public Server_new(Socket s) {
		try {
			socket = s;
			Log.i(TAG, "Client connected.");
			clientIS = socket.getInputStream();
			in = new DataInputStream(clientIS);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only stores the value; the Context constructor binds before this can be called, so it does
	 * not move an existing instance to another port.
	 */
	public void setPort(int port) {
		SERVERPORT = port;
	}

	/**
	 * Doubles the capacity, computed in long so 2 * current cannot overflow, never exceeding the
	 * final length; the floor of 1 keeps a zero capacity growing. Example: current 1024, length
	 * 3000 gives 2048, then min(3000, 4096) = 3000.
	 */
	private static int grownCapacity(int current, int length) {
		return (int) Math.min(length, Math.max(1L, 2L * current));
	}

	/**
	 * Reads length big-endian floats, growing the buffer only when the index reaches its end;
	 * since growth stops at length, the returned array has exactly length elements, and length 0
	 * gives an empty array.
	 */
	private float[] readFloatArray(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid array length: " + length);
		float[] result = new float[Math.min(length, INITIAL_CAPACITY)];
		for (int i = 0; i < length; i++) {
			if (i == result.length)
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			result[i] = in.readFloat();
		}
		return result;
	}

	/**
	 * Same growth scheme as readFloatArray, for big-endian ints.
	 */
	private int[] readIntArray(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid array length: " + length);
		int[] result = new int[Math.min(length, INITIAL_CAPACITY)];
		for (int i = 0; i < length; i++) {
			if (i == result.length)
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			result[i] = in.readInt();
		}
		return result;
	}

	/**
	 * Fills the buffer in chunks equal to its free space, growing between chunks. Example for
	 * length 3000: reads 1024, grows to 2048 and reads 1024, grows to 3000 and reads 952;
	 * readFully throws EOFException if the stream ends first.
	 */
	private byte[] readByteArray(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid array length: " + length);
		byte[] result = new byte[Math.min(length, INITIAL_CAPACITY)];
		int read = 0;
		while (read < length) {
			if (read == result.length)
				result = Arrays.copyOf(result, grownCapacity(result.length, length));
			int n = result.length - read;
			in.readFully(result, read, n);
			read += n;
		}
		return result;
	}

	public Socket getSocket() {
		return socket;
	}

	public boolean isAlive() {
		return alive;
	}

	/**
	 * Clearing alive makes every waiting getLast* caller return. The streams are closed only when
	 * this instance owns an open server socket, so for the Socket constructor nothing is closed
	 * here.
	 */
	public void destroy() {
		alive = false;
		try {
			if (serverSocket != null && !serverSocket.isClosed()) {
				in.close();
				socket.close();
				serverSocket.close();
				serverSocket = null;
				Log.i(TAG, "Socket closed.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error closing ServerSocket: " + e.getMessage());
		}
	}

	public float[] getLastFloatArray() throws InterruptedException {
		// Every getLast* method follows the same handoff. A new reader thread waits until the
		// previous value in its field has been taken (set back to null), reads one message, waits
		// again, then publishes it. The caller polls every 500 ms until the field is set or
		// destroy() or a failed read clears alive, then takes the value and clears the field. All
		// readers share one stream, so calls must follow the order in which the peer sends messages.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (floatArray != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Wire format: an int count, then that many floats.
					int length = in.readInt();
					float[] temp = new float[0];
					Log.i(TAG, "length read: " + length);
					// A zero length reads no elements and leaves temp empty.
					if (length != 0)
						temp = readFloatArray(length);
					while (floatArray != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Publishing only after the second wait keeps a value taken meanwhile from
					// being overwritten.
					floatArray = temp;

				} catch (Exception e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (floatArray == null && alive) {
			Log.d(TAG, "waiting 500 for float array");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		// Taking and clearing the slot lets the next reader thread publish; if the wait ended
		// through alive, this returns null.
		float[] tmp = floatArray;
		floatArray = null;
		return tmp;
	}

	public String getLastString() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String line = null;
				try {
					while (string != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// readUTF reads a two-byte length followed by modified UTF-8 bytes.
					line = in.readUTF();
					while (line == null) {
						line = in.readUTF();
					}

				} catch (IOException e) {
					// the connection is broken: no message can come, so the wait ends
					alive = false;
				}
				// On a failed read line is still null, so the slot stays empty and the caller,
				// seeing alive cleared, returns null.
				Log.d(TAG, "String received: " + line);
				while (string != null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				string = line;

			}
		});
		t.start();
		while (string == null && alive) {
			Log.d(TAG, "waiting 500 for string");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		String tmp = string;
		string = null;
		return tmp;
	}

	public Bitmap getLastBitmap() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (bitmap != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Wire format: an int byte count followed by the encoded image bytes.
					int l = in.readInt();
					Log.d(TAG, "l: " + l);
					byte[] byteAr = readByteArray(l);
					ByteArrayInputStream stream = new ByteArrayInputStream(
							byteAr);
					// decodeStream returns null when the bytes are not a decodable image.
					Bitmap bm = BitmapFactory.decodeStream(stream);
					while (bitmap != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					bitmap = bm;
					if (bitmap == null)
						Log.e(TAG, "Bitmap could not be decoded!");

				} catch (Exception e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (bitmap == null && alive) {
			Log.d(TAG, "waiting 500 for bitmap");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		Bitmap tmp = bitmap;
		bitmap = null;
		return tmp;
	}

	public int getLastInt() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (intMessage != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Publishes right after the read, with no second wait before writing the slot.
					intMessage = in.readInt();

				} catch (IOException e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (intMessage == null && alive) {
			Log.d(TAG, "waiting 500 for int");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		int res;
		// Returns -1 when destroy() or a failed read ended the wait before an int arrived.
		if (intMessage == null && !alive) {
			Log.d(TAG, "intMessage == null && !alive");
			res = -1;
		} else {
			res = intMessage;
			intMessage = null;
		}
		return res;
	}

	public float getLastFloat() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (floatMessage != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// As getLastInt, the value is boxed and published straight into the slot.
					floatMessage = in.readFloat();

				} catch (IOException e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (floatMessage == null && alive) {
			Log.d(TAG, "waiting 500 for float");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		// -1, as getLastInt, when the wait ended before a float arrived
		float res = floatMessage == null ? -1 : floatMessage;
		floatMessage = null;
		return res;
	}

	public int[] getLastIntArray() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (intArray != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Wire format: an int count, then that many ints.
					int length = in.readInt();
					int[] temp = new int[0];
					Log.i(TAG, "length read: " + length);
					if (length != 0)
						temp = readIntArray(length);
					while (intArray != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					intArray = temp;

				} catch (Exception e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (intArray == null && alive) {
			Log.d(TAG, "waiting 500 for int array");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		int[] tmp = intArray;
		intArray = null;
		return tmp;
	}

	public Patch_net getLastPatch() throws InterruptedException {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (patch != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					int[] ia = null;
					Bitmap bm = null;
					int length;
					boolean b;
					// Wire format: int id, int count with that many ints, a boolean, then an int
					// byte count with the encoded image; a zero count leaves ia or bm null rather
					// than empty.
					int id = in.readInt();
					length = in.readInt();
					Log.i(TAG, "length read: " + length);
					if (length != 0)
						ia = readIntArray(length);
					// Runs zero times when length is 0, so the null ia is never read.
					for (int i = 0; i < length; i++) {
						Log.d(TAG, i + ": " + ia[i]);

					}
					b = in.readBoolean();
					Log.d(TAG, "b: " + b);

					int l = in.readInt();
					Log.d(TAG, "l: " + l);

					if (l != 0) {
						byte[] bytes = readByteArray(l);
						bm = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length);
					}
					while (patch != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Built from the parsed parts only once the slot is empty again.
					patch = new Patch_net(bm, ia, b, id);

				} catch (Exception e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (patch == null && alive) {
			Log.d(TAG, "waiting 500 for patch");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		Patch_net tmp = patch;
		patch = null;
		return tmp;
	}

	public Result getLastResult() throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// This wait sits outside the try, so an interrupt here is only printed.
				while (resultMessage != null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Result res = new Result();
				try {
					// Fixed header: four ints, two length-prefixed float arrays, then count, which
					// sets how many keyed entries each of the three following sections holds.
					res.lh = in.readInt();
					res.lw = in.readInt();
					res.rh = in.readInt();
					res.rw = in.readInt();
					res.p1 = readFloatArray(in.readInt());
					res.p2 = readFloatArray(in.readInt());
					res.count = in.readInt();

					res.roistemp = new SparseArray<ArrayList<PointF>>();
					// Per entry: int key, int point count, then x and y floats for each point.
					for (int i = 0; i < res.count; i++) {
						int key = in.readInt();
						int size = in.readInt();
						ArrayList<PointF> arrayList = new ArrayList<PointF>();
						for (int j = 0; j < size; j++) {
							float x = in.readFloat();
							float y = in.readFloat();
							PointF p = new PointF(x, y);
							arrayList.add(p);
						}
						res.roistemp.put(key, arrayList);
					}

					// h_temp deserialize
					res.h_temp = new SparseArray<double[][]>();
					for (int i = 0; i < res.count; i++) {
						int key = in.readInt();
						int length = in.readInt();
						float[] h = readFloatArray(length);
						res.h_temp.put(key, MatToArray
								.getDoubleArrayFromFloatArray(h, 3));
					}
					res.failed = new SparseBooleanArray();
					res.dist = new SparseArray<Double>();
					res.norm = new SparseArray<Vector3D>();
					// Per entry: int key, distance as a float widened to double, the failed flag,
					// three floats for the normal, then a flag saying whether a fitted block
					// follows.
					for (int i = 0; i < res.count; i++) {
						int key = in.readInt();
						res.dist.put(key, (double) in.readFloat());
						res.failed.put(key, in.readBoolean());

						float x = in.readFloat();
						float y = in.readFloat();
						float z = in.readFloat();
						Vector3D v = new Vector3D(x, y, z);
						res.norm.put(key, v);
						boolean isfitted = in.readBoolean();
						// The fitted block is two doubles for centroids, two for orig_centroids
						// and four for As; without the flag none of these maps gets an entry for
						// the key.
						if (isfitted) {
							double f = in.readDouble();
							double s = in.readDouble();
							res.centroids.put(key, new Pair<Double, Double>(f,
									s));
							f = in.readDouble();
							s = in.readDouble();
							res.orig_centroids.put(key, new Pair<Double, Double>(f,
									s));
							double As[] = new double[4];
							As[0] = in.readDouble();
							As[1] = in.readDouble();
							As[2] = in.readDouble();
							As[3] = in.readDouble();
							res.As.put(key, As);
						}
					}
					while (resultMessage != null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Any exception above leaves the slot empty and clears alive, so a partly
					// parsed Result is never published.
					resultMessage = res;
				} catch (Exception e) {
					e.printStackTrace();
					alive = false;
				}

			}
		});
		t.start();
		while (resultMessage == null && alive) {
			Log.d(TAG, "waiting 500 for Result message");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		Result result = resultMessage;
		resultMessage = null;
		return result;
	}
}
