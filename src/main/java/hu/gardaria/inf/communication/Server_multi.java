/*
 * Receives typed messages and files from TCP clients, keyed by each client's IP string. An
 * instance built with a Context binds the listening socket and accepts connections. Instances
 * built with a socket, or addClient, register that client in static maps that every instance
 * shares. Each getLast* call starts a reader thread that decodes one message from the client's
 * DataInputStream and posts it to a per-type mailbox map. The caller polls every 500 ms until the
 * value appears, the reader ends or destroy runs, then removes and returns it. All readers for one
 * IP share one stream, so calls must follow the order the client writes its fields.
 */
package hu.gardaria.inf.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.main.MainActivity;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.util.MatToArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Server_multi {

	private static final String TAG = "ServerThread";
	
	public static int INIT_SERVERPORT = 8080;

	/**
	 * The static maps are shared by every instance and keyed by client IP. Each single get or put
	 * is atomic on its own, but a get followed by a put is two separate steps.
	 */
	private static Map<String, Socket> sockets = Collections.synchronizedMap(new HashMap<String, Socket>());
	private static Map<String, InputStream> clientISs = Collections.synchronizedMap(new HashMap<String, InputStream>());
	/**
	 * Holds one DataInputStream per client, wrapping the stream kept in clientISs. Every reader
	 * for that IP consumes from this same stream.
	 */
	private static Map<String, DataInputStream> ins = Collections.synchronizedMap(new HashMap<String, DataInputStream>());
	/**
	 * This and the following maps are mailboxes holding at most one undelivered value per IP. A
	 * reader thread waits while a value is pending, and the caller removes the value after taking
	 * it, which frees the slot.
	 */
	private static Map<String, String> strings = Collections.synchronizedMap(new HashMap<String, String>());
	private static Map<String, Float> floats = Collections.synchronizedMap(new HashMap<String, Float>());
	private static Map<String, Integer> ints = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static Map<String, float[]> floatArrays = Collections.synchronizedMap(new HashMap<String, float[]>());
	private static Map<String, double[]> doubleArrays = Collections.synchronizedMap(new HashMap<String, double[]>());
	private static Map<String, int[]> intArrays = Collections.synchronizedMap(new HashMap<String, int[]>());
	private static Map<String, Patch_net> patches = Collections.synchronizedMap(new HashMap<String, Patch_net>());
	private static Map<String, Result> results = Collections.synchronizedMap(new HashMap<String, Result>());
	private static Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	
	/**
	 * Read only by the Context constructor when binding, so a later setPort call does not rebind
	 * an existing serverSocket.
	 */
	public int SERVERPORT =8080;

	private ServerSocket serverSocket;

	/**
	 * Cleared by destroy. Every polling loop checks it, so waiting callers return, possibly with
	 * null, once this instance is destroyed.
	 */
	private boolean alive=true;

	/**
	 * Sentinel line that ends getTextFile's read loop; it is not written to the file.
	 */
	public static final String EOF_MSG = "%%%%EOF####Robin";
    /**
     * acceptincomingConn keeps retrying accept while this is true; both stopWaitingForAccept
     * methods clear it.
     */
    boolean listen=true;
	private boolean textFileWrote = false;
	private boolean binaryFileWrote = false;

	public Server_multi(Context context){
		try {
			serverSocket = new ServerSocket();
			// Address reuse must be enabled before bind so the port can be rebound while an
			// earlier socket on it is still closing.
			serverSocket.setReuseAddress(true);
			
			try {
	            serverSocket.bind(new InetSocketAddress(SERVERPORT));
	        } catch (BindException be) {
	            // port cannot be bound: schedule a restart of the app and exit
	            be.printStackTrace();
	            
	            // When the port cannot be bound, MainActivity is scheduled to start 100 ms later
	            // and the process exits, so the bind is retried in a fresh process.
	            Intent mStartActivity = new Intent(context, MainActivity.class);
	            int mPendingIntentId = 123456;
	            // FLAG_CANCEL_CURRENT replaces any pending intent already registered with the same
	            // request id.
	            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	            System.exit(0);
	            
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();

		}
	}
	
	/**
	 * Registers a client socket like addClient, with any failure only logged. serverSocket stays
	 * null in such an instance, so its destroy closes nothing and only clears alive.
	 */
	public Server_multi(Socket s, String ip){
		try {		    
			sockets.put(ip, s);
			Log.i(TAG, "Client connected.");
			clientISs.put(ip, sockets.get(ip).getInputStream());
			ins.put(ip, new DataInputStream(clientISs.get(ip)));
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setPort(int port){
		SERVERPORT = port;
	}
	
	public Socket getSocket(String ip){
		return sockets.get(ip);
	}
	
	/**
	 * Putting under an existing ip key replaces the earlier socket and stream entries for that
	 * key.
	 */
	public void addClient(Socket s, String ip){
		sockets.put(ip, s);
		Log.i(TAG, "Client connected.");
        try {
            clientISs.put(ip, sockets.get(ip).getInputStream());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        ins.put(ip, new DataInputStream(clientISs.get(ip)));
	}

	/**
	 * The 1 s timeout makes accept return periodically so the listen flag is rechecked. Returns
	 * null if listen was cleared before any client connected, or on a socket error.
	 */
	public Socket acceptincomingConn() {	    
		Socket s = null;
		try {
			Log.d(TAG,"acceptincomingConn");
			serverSocket.setSoTimeout(1000);
			while(listen&&s==null)
			    try{
			        s = serverSocket.accept();
			    }catch(SocketTimeoutException e){
			    }
		} catch (SocketException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	public boolean isAlive(){
		return alive;
	}

	/**
	 * Closes each registered client's stream and socket and then the server socket, but only while
	 * the server socket is open.
	 */
	public void destroy(){
		alive=false;
		Log.d("Robin", "serversocket isClosed: "+(serverSocket == null || serverSocket.isClosed()));
		try {
			if(serverSocket != null && !serverSocket.isClosed()){
				for (String key:ins.keySet()){
				    ins.get(key).close();
				    sockets.get(key).close();
				}
				serverSocket.close();				
				serverSocket = null;
				Log.i(TAG,"Socket closed.");

			}
		} catch (Exception e) {
			Log.e(TAG, "Error closing ServerSocket: " + e.getMessage());
		}
	}

	public void stopWaitingForAccept(){
		listen=false;
	}
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. For example, x = 5 clears listen after 5000 ms.
	 */
	public void stopWaitingForAcceptAfterXSeconds(int x){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listen=false;
			}
		}, x*1000);
	}

	/**
	 * The reader first waits until no string is pending for this ip, so it cannot overwrite an
	 * undelivered one. It then reads one readUTF value and waits again before posting. If the read
	 * fails it posts null, so the thread ends and the caller returns null.
	 */
	public String getLastString(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while(strings.get(ip)!=null)
				    try {
				        Thread.sleep(500);
				    } catch (InterruptedException e3) {
				        e3.printStackTrace();
				    }
				String message = null;
				try {
				    message = ins.get(ip).readUTF();
				} catch (IOException e2) {
				    e2.printStackTrace();
				}
				Log.d(TAG, "String received (from: "+ip+"): " + message);
				while(strings.get(ip)!=null)
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
				strings.put(ip, message);
			}
		});
		t.start();
		Log.d(TAG, "waiting for string");
		// Checking t.isAlive lets the caller stop waiting when the reader ended without posting,
		// for example after an IOException.
		while(strings.get(ip)==null && alive && t.isAlive())
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
		Log.d(TAG, "DONE waiting for string");

		// Removing the taken value empties the mailbox so the next reader for this ip can post.
		String tmp = strings.get(ip);
		strings.remove(ip);
		return tmp;
	}

	/**
	 * Wire format: an int length followed by that many floats. A length of 3 uses 4 + 3×4 = 16
	 * bytes. A negative length throws while allocating and is caught, so the thread ends and the
	 * caller gets null.
	 */
	public float[] getLastFloatArray(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				    while(floatArrays.get(ip)!=null)
				        try {
				            Thread.sleep(500);
				        } catch (InterruptedException e3) {
				            e3.printStackTrace();
				        }
					// The length and every element are read before posting, so only complete
					// arrays reach the mailbox.
					int l = ins.get(ip).readInt();
					float[] message = new float[l];
					Log.i(TAG, "length read: "+l);
					for(int i=0;i<l;i++)
						message[i] = ins.get(ip).readFloat();
					while(floatArrays.get(ip)!=null)
					    try {
					        Thread.sleep(500);
					    } catch (InterruptedException e3) {
					        e3.printStackTrace();
					    }
					floatArrays.put(ip, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(floatArrays.get(ip)==null && alive && t.isAlive()){
				Log.d(TAG, "waiting for float array");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
		}
		Log.d(TAG, "DONE waiting for float array");

		float[] tmp = floatArrays.get(ip);
		floatArrays.remove(ip);
		return tmp;
	}

	/**
	 * Same framing as getLastFloatArray but with 8-byte doubles, so n elements take 4 + 8n bytes.
	 */
	public double[] getLastDoubleArray(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    while(doubleArrays.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					int l = ins.get(ip).readInt();
					double[] message = new double[l];
					Log.i(TAG, "length read: "+l);
					for(int i=0;i<l;i++)
						message[i] = ins.get(ip).readDouble();
					while(doubleArrays.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					doubleArrays.put(ip, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(doubleArrays.get(ip)==null && alive && t.isAlive()){
				Log.d(TAG, "waiting for double array");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}
		}
		Log.d(TAG, "DONE waiting for double array");

		double[] tmp = doubleArrays.get(ip);
		doubleArrays.remove(ip);
		return tmp;
	}

	/**
	 * Returns -1 when no int was posted, so a -1 actually sent by the client looks the same as no
	 * value.
	 */
	public int getLastInt(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

                    while(ints.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					int intMessage = ins.get(ip).readInt();
					ints.put(ip, intMessage);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(ints.get(ip)==null&&alive&&t.isAlive()){

			Log.d(TAG,"waiting 500 for int");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		int intMessage;
		// ints.get is checked instead of unboxing directly, because unboxing a missing Integer
		// would throw.
		if(ints.get(ip)==null){
		    Log.d(TAG,"intMessage == null");
			intMessage = -1;
		}else{
			intMessage = ints.get(ip);
			ints.remove(ip);
		}
		return intMessage;

	}

	/**
	 * As in getLastInt, a missing value comes back as -1, here after the null Float check on
	 * return.
	 */
	public float getLastFloat(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    while(floats.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					float floatMessage = ins.get(ip).readFloat();
					floats.put(ip, floatMessage);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(floats.get(ip)==null&&alive&&t.isAlive()){

			Log.d(TAG,"waiting 500 for float");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}
		}
		Float floatMessage;
		floatMessage = floats.get(ip);
		floats.remove(ip);

		return floatMessage != null ? floatMessage : -1;

	}
	
	/**
	 * This reader starts reading immediately and waits for an empty mailbox only before posting
	 * the finished array.
	 */
	public int[] getLastIntArray(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int l = ins.get(ip).readInt();
					int[] message = new int[l];
					Log.i(TAG, "length read: "+l);
					for(int i=0;i<l;i++)
						message[i] = ins.get(ip).readInt();
					while(intArrays.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					intArrays.put(ip, message);
				} catch (Exception e) {
					e.printStackTrace();
				}	        
			}
		});
		t.start();
		while(intArrays.get(ip)==null && alive && t.isAlive()){
			Log.d(TAG,"waiting 500 for int array");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}        
		}
		int[] tmp = intArrays.get(ip);
		intArrays.remove(ip);
		return(tmp);
	}

	/**
	 * Wire format: id int, roi length int, that many roi ints, a boolean, an image byte count,
	 * then that many encoded image bytes. roi stays null when its length is 0. The bitmap stays
	 * null when the byte count is 0 or decoding fails.
	 */
	public Patch_net getLastPatch(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {	        

					int[] roi = null;
					Bitmap bm = null;
					int id = ins.get(ip).readInt();
					int l = ins.get(ip).readInt();
					Log.i(TAG, "length read: "+l);
					if(l!=0)
						roi = new int[l];
					for(int i=0;i<l;i++){
					    roi[i] = ins.get(ip).readInt();
					    Log.d(TAG, i+": "+roi[i]);

					}
					boolean b = ins.get(ip).readBoolean();
					Log.d(TAG, "b: "+b);

					int k = ins.get(ip).readInt();
					Log.d(TAG, "l: "+k);

					if(k!=0){
						byte[] bytes_ = new byte[k];
						// Bytes are read one at a time until exactly k have arrived, which keeps
						// the stream aligned for the next message.
						for(int j=0;j<bytes_.length;j++){
							bytes_[j] = ins.get(ip).readByte();
						}
						bm = BitmapFactory.decodeByteArray(bytes_, 0, bytes_.length);
						if(bm==null)
						    Log.e(TAG,"Bitmap could not be decoded!");
					}
					while(patches.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					patches.put(ip, new Patch_net(bm, roi, b, id));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(patches.get(ip)==null && alive && t.isAlive()){
			Log.d(TAG,"waiting 500 for patch");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}        
		}

		Patch_net tmp = patches.get(ip);
		patches.remove(ip);
		return(tmp);
	}	
	/**
	 * Returns a new array with first followed by second. For lengths 2 and 3 the result has length
	 * 5, and second starts at index 2.
	 */
	byte[] concat(byte[] first, byte[] second) {
		int aLen = first.length;
		int bLen = second.length;
		byte[] result = new byte[aLen + bLen];
		System.arraycopy(first, 0, result, 0, aLen);
		System.arraycopy(second, 0, result, aLen, bLen);
		return result;
	}
	/**
	 * Reads one Result: four ints, two length-prefixed float arrays, then count and three sections
	 * of count entries each, keyed by an int id. All fields must arrive in exactly this order.
	 */
	public Result getLastResult(final String ip) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Result res = new Result();
				try {
					res.lh = ins.get(ip).readInt();
					res.lw  = ins.get(ip).readInt();
					res.rh  = ins.get(ip).readInt();
					res.rw  = ins.get(ip).readInt();

					res.p1 = new float[ins.get(ip).readInt()];
					for(int i=0;i<res.p1.length;i++)
						res.p1[i] = ins.get(ip).readFloat();

					res.p2 = new float[ins.get(ip).readInt()];
					for(int i=0;i<res.p2.length;i++)
						res.p2[i] = ins.get(ip).readFloat();

					res.count  = ins.get(ip).readInt();

					// Each entry here is a key, a point count, and that many x,y float pairs.
					res.roistemp = new SparseArray<ArrayList<PointF>>();
					//key-value pairs: id - list of pointfs
					for(int i=0;i<res.count;i++){
						int key = ins.get(ip).readInt();
						int tmpsize = ins.get(ip).readInt();
						ArrayList<PointF> tmpArr = new ArrayList<PointF>();
						for(int k=0;k<tmpsize;k++){
							float x = ins.get(ip).readFloat();
							float y = ins.get(ip).readFloat();
							PointF p = new PointF(x, y);
							tmpArr.add(p);					
						}
						res.roistemp.put(key, tmpArr);					
					}

					// Each flat float array is converted by
					// MatToArray.getDoubleArrayFromFloatArray, with 3 as its second argument, into
					// a double[][].
					res.h_temp = new SparseArray<double[][]>();	
					for(int i=0;i<res.count;i++){
						int key = ins.get(ip).readInt();
						int size = ins.get(ip).readInt();
						float[] tmp = new float[size];
						for(int k=0;k<size;k++){
							tmp[k] = ins.get(ip).readFloat();
						}
						res.h_temp.put(key, MatToArray.getDoubleArrayFromFloatArray(tmp, 3));
					}

					res.failed = new SparseBooleanArray();

					res.dist = new SparseArray<Double>();
					res.norm = new SparseArray<Vector3D>();
					res.As = new SparseArray<double[]>();
					res.centroids = new SparseArray<Pair<Double, Double>>();
					res.orig_centroids = new SparseArray<Pair<Double, Double>>();

					// Each entry is a key, a distance float widened to double, a failed flag,
					// three normal floats and a flag. That is 4+4+1+12+1 = 22 bytes, or 86 when
					// the flag adds two centroids and four As doubles (64 bytes).
					for(int i=0;i<res.count;i++){
						int key = ins.get(ip).readInt();
						res.dist.put(key, (double)ins.get(ip).readFloat());
						res.failed.put(key, ins.get(ip).readBoolean());
						float x = ins.get(ip).readFloat();
						float y = ins.get(ip).readFloat();
						float z = ins.get(ip).readFloat();
						Vector3D v = new Vector3D(x, y, z);
						res.norm.put(key,v);
						
						if(ins.get(ip).readBoolean()){//points_approx
							double centroids_fst = ins.get(ip).readDouble();
							double centroids_snd = ins.get(ip).readDouble();
							Pair<Double, Double> centroid = new Pair<Double, Double>(centroids_fst, centroids_snd);
							res.centroids.put(key, centroid);
							
							double orig_centroids_fst = ins.get(ip).readDouble();
							double orig_centroids_snd = ins.get(ip).readDouble();
							Pair<Double, Double> orig_centroid = new Pair<Double, Double>(orig_centroids_fst, orig_centroids_snd);
							res.orig_centroids.put(key, orig_centroid);
							
							double[] As = new double [4];
							As[0] = ins.get(ip).readDouble();
                            As[1] = ins.get(ip).readDouble();
                            As[2] = ins.get(ip).readDouble();
                            As[3] = ins.get(ip).readDouble();
                            res.As.put(key, As);
						}
					}
				    // The Result is fully decoded before this wait, and it is posted only after
				    // any earlier one for this ip has been taken.
				    while(results.get(ip)!=null)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
					results.put(ip, res);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		while(results.get(ip)==null && alive && t.isAlive()){
			Log.d(TAG,"waiting 500 for Result message");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}   
		}
		Result tmp = results.get(ip);
		results.remove(ip);
		return tmp;

	}

	/**
	 * Truncates the file and writes each readUTF line followed by CRLF until EOF_MSG arrives. The
	 * caller blocks until the writer thread ends or destroy runs, and nothing is returned.
	 */
	public void getTextFile(final String ip, final String path) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File f = new File(path);
					f.getParentFile().mkdirs();
					FileWriter fw = new FileWriter(f, false);
					boolean end=false;
					while(!end){
						String line = ins.get(ip).readUTF();
						if(line.equals(EOF_MSG))
							end=true;
						else
							fw.append(line+"\r\n");	
					}

					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set once the thread finishes, whether the copy ended normally or with an
				// IOException.
				textFileWrote  = true;
			}
		});
		t.start();
		Log.d(TAG, "waiting for text file");
		while(t.isAlive() &&alive )
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}

		Log.d(TAG, "DONE waiting for text file");
	}

	/**
	 * Wire format: an int byte count followed by that many raw bytes, copied to a truncated file.
	 * The caller blocks like getTextFile does.
	 */
	public void getBinaryFile(final String ip, final String path) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File f = new File(path);
					f.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(f, false);
					int left = ins.get(ip).readInt();
					byte[] data = new byte[4096];
					boolean end=false;
					while(!end){
						// Reads at most the remaining count per chunk. For 10000 bytes the reads
						// are 4096, 4096 and 1808, then left is 0 and the loop ends. The loop also
						// ends when read returns -1 at end of stream.
						int count = left > 0 ? ins.get(ip).read(data, 0, Math.min(data.length, left)) : 0;
						if(count>0) {
							fos.write(data, 0, count);
							left -= count;
						} else
							end=true;
					}
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				binaryFileWrote  = true;
			}
		});
		t.start();
		Log.d(TAG, "waiting for text file");
		while(t.isAlive() &&alive )
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw e;
			}

		Log.d(TAG, "DONE waiting for text file");
	}

}
