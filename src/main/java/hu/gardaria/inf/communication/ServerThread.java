/*
 * Runs a TCP server that handles one client at a time. Each connection begins with an int mode;
 * the code then decodes one kind of payload (UTF strings, a float or int array, a bitmap, a single
 * int or float, or a structured Result) into the matching volatile field. Each field acts as a
 * one-slot mailbox: run is the producer and sleeps in 500 ms steps until the slot is null before
 * it stores. The getLast methods are the consumers: each polls every 500 ms until its slot fills
 * or alive turns false, then takes the value and clears the slot. destroy clears alive and closes
 * the server socket, which ends run and releases waiting consumers.
 */
package hu.gardaria.inf.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.util.MatToArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class ServerThread implements Runnable {

    private static final String TAG = "ServerThread";
    /**
     * Caps the first allocation in readFloats and readInts, so a large declared length is not
     * allocated in full before any data arrives; the array then doubles only as elements are
     * actually read.
     */
    private static final int READ_CHUNK = 1024;
    private ServerSocket serverSocket;
    /**
     * Read only when run binds the socket, so setPort has an effect only if it is called before
     * run starts.
     */
    public int SERVERPORT = 8080;
    /**
     * Volatile so that a destroy call from another thread is seen by the accept loop and by the
     * consumer polling loops.
     */
    private volatile boolean alive = true;

    /**
     * null means the slot is empty; run stores only into an empty slot, and the matching getLast
     * method empties it. Volatile makes a store on the server thread visible to the polling
     * consumer thread.
     */
    volatile float[] floatArray = null;
    volatile int[] intArray = null;
    volatile Float floatMessage = null;
    volatile String string = null;
    volatile Bitmap bitmap = null;
    volatile Integer intMessage = null;
    volatile Result resultMessage = null;

    public void setPort(int port) {
        SERVERPORT = port;
    }

    @Override
    public void run() {

        try {
            // Binding happens on the server thread; a bind failure is an IOException, so it drops
            // to the outer catch and then to destroy.
            serverSocket = new ServerSocket(SERVERPORT);

            while (alive) {
                // serverSocket becomes null only after destroy closes it, so the else branch
                // leaves the loop.
                if(serverSocket != null) {
                    // Blocks until a client connects; connections are served one after another on
                    // this thread, so a consumer that never takes a value stalls every later
                    // client.
                    Socket socket = serverSocket.accept();
                    Log.i(TAG, "Client connected.");

                    InputStream input = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(input);

                    // Every connection starts with a 4-byte big-endian mode int, which the switch
                    // matches against ClientThread's mode constants.
                    int mode = dis.readInt();
                    Log.i(TAG, "mode read: " + mode);

                    switch (mode) {
                        case ClientThread.MODE_STRING:
                            Log.i(TAG, "mode: String");
                            try {
                                // Reads UTF strings (a 2-byte length prefix, then modified UTF-8)
                                // until the stream throws; the EOFException raised when the client
                                // closes is an IOException, so it ends the loop quietly.
                                while (true) {
                                    final String msg = dis.readUTF();
                                    // The next string has already been read at this point; it
                                    // waits here until the consumer takes the previous one, so no
                                    // string is overwritten.
                                    while(string != null){
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    string = msg;
                                }
                            } catch (IOException e) {
                                // end of the string stream
                            } catch (Exception e) {
                                // Only non-IO failures reach this branch, and they stop the whole
                                // server.
                                destroy();
                                e.printStackTrace();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_FLOATARRAY:
                            Log.i(TAG, "mode: FloatArray");
                            try {
                                // The payload is a length int followed by that many big-endian
                                // floats; for a length of 4 that is 4 + 16 = 20 bytes after the
                                // mode.
                                int length = dis.readInt();
                                Log.i(TAG, "length read: " + length);
                                float[] tempFloatArray = null;
                                // A zero length leaves the array null, so the later store keeps
                                // the slot empty and a waiting consumer keeps polling.
                                if(length != 0) {
                                    // The whole array is read before the wait, so the socket is
                                    // drained even while the slot is still occupied.
                                    tempFloatArray = readFloats(dis, length);
                                }

                                while(floatArray != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                floatArray = tempFloatArray;
                            } catch (Exception e) {
                                e.printStackTrace();
                                destroy();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_BITMAP:
                            Log.i(TAG, "mode: Bitmap");
                            try {
                                // decodeStream consumes the rest of the stream and returns null if
                                // the bytes cannot be decoded; a null result leaves the slot
                                // empty.
                                Bitmap tempBitmap = BitmapFactory.decodeStream(dis);
                                while(bitmap != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                bitmap = tempBitmap;
                            } catch (Exception e) {
                                e.printStackTrace();
                                destroy();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_INTEGER:
                            try {
                                while(intMessage != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // Unlike the array modes, the value is read only after the slot
                                // frees, so the client's four bytes stay in the socket buffer
                                // meanwhile.
                                intMessage = dis.readInt();
                            } catch (Exception e) {
                                e.printStackTrace();
                                destroy();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_FLOAT:
                            try {
                                while(floatMessage != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                floatMessage = dis.readFloat();
                            } catch (Exception e) {
                                e.printStackTrace();
                                destroy();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_INTARRAY:
                            Log.i(TAG, "mode: IntArray");
                            try {
                                int length = dis.readInt();
                                Log.i(TAG, "length read: " + length);
                                int[] tempIntArray = null;
                                // As in the float array mode, a zero length publishes null and
                                // leaves the slot empty.
                                if(length != 0) {
                                    tempIntArray = readInts(dis, length);
                                }

                                while(intArray != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                intArray = tempIntArray;
                            } catch (Exception e) {
                                e.printStackTrace();
                                destroy();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        case ClientThread.MODE_RESULT:
                            try {
                                while(resultMessage != null){
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The Result fields are read strictly in wire order: four ints,
                                // two length-prefixed float arrays, a count, then three keyed
                                // sections of count entries each.
                                Result res = new Result();
                                res.lh = dis.readInt();
                                res.lw = dis.readInt();
                                res.rh = dis.readInt();
                                res.rw = dis.readInt();

                                // Each of p1 and p2 arrives as a length int followed by its
                                // floats; a negative length throws, and the whole Result is
                                // dropped.
                                res.p1 = readFloats(dis, dis.readInt());

                                res.p2 = readFloats(dis, dis.readInt());

                                // count governs all three keyed sections below, so the sender must
                                // write exactly count entries in each; a key sent twice in a
                                // section replaces the earlier entry.
                                res.count = dis.readInt();
                                res.roistemp = new SparseArray<>();
                                // Each entry is a key, a point count, then x,y float pairs; a key
                                // with 2 points takes 4 + 4 + 16 = 24 bytes.
                                for(int i = 0; i < res.count; i++) {
                                    int key = dis.readInt();
                                    int size = dis.readInt();
                                    ArrayList<PointF> arrayList = new ArrayList<>();
                                    for(int j = 0; j < size; j++) {
                                        float x = dis.readFloat();
                                        float y = dis.readFloat();
                                        PointF p = new PointF(x,y);
                                        arrayList.add(p);
                                    }
                                    res.roistemp.put(key, arrayList);
                                }

                                res.h_temp = new SparseArray<>();
                                for(int i = 0; i < res.count; i++) {
                                    int key = dis.readInt();
                                    int length = dis.readInt();
                                    float[] h = readFloats(dis, length);
                                    // The floats are converted to doubles by MatToArray, with 3 as
                                    // its second argument, before they are stored under the key.
                                    res.h_temp.put(key, MatToArray.getDoubleArrayFromFloatArray(h, 3));
                                }

                                res.failed = new SparseBooleanArray();
                                res.dist = new SparseArray<>();
                                res.norm = new SparseArray<>();
                                // Each entry is a key, a distance float widened to double, a
                                // one-byte failure flag, and three floats for the normal vector: 4
                                // + 4 + 1 + 12 = 21 bytes.
                                for(int i = 0; i < res.count; i++) {
                                    int key = dis.readInt();
                                    res.dist.put(key, (double) dis.readFloat());
                                    res.failed.put(key, dis.readBoolean());

                                    float vx = dis.readFloat();
                                    float vy = dis.readFloat();
                                    float vz = dis.readFloat();
                                    Vector3D v = new Vector3D(vx, vy, vz);

                                    res.norm.put(key, v);
                                }

                                // The Result is published only after it is fully parsed, so a
                                // consumer never sees a partly built one.
                                resultMessage = res;
                            } catch (Exception e) {
                                // Unlike the other modes, a failure here does not call destroy:
                                // the partial Result is discarded and the server keeps accepting.
                                e.printStackTrace();
                            } finally {
                                dis.close();
                                socket.close();
                            }
                            break;
                        default:
                            // unknown modes are ignored
                            break;
                    }
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            // server socket closed or failed
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs however the loop ends, so alive is false afterwards and consumers that are
            // polling an empty slot return instead of waiting forever.
            destroy();
        }
    }


    public boolean isAlive() {
        return alive;
    }

    /**
     * Returns an array of exactly length floats, growing it by doubling from READ_CHUNK. For a
     * length of 3000 it starts at 1024, grows to 2048 at index 1024, then to min(3000, 4096) =
     * 3000 at index 2048. A length of 0 returns an empty array. The long cast keeps the doubling
     * from overflowing int.
     */
    private static float[] readFloats(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        float[] data = new float[Math.min(length, READ_CHUNK)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, (long) data.length * 2));
            }
            data[i] = dis.readFloat();
        }
        return data;
    }

    /**
     * Same growth scheme as readFloats, for big-endian ints; a negative length is rejected before
     * any allocation.
     */
    private static int[] readInts(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        int[] data = new int[Math.min(length, READ_CHUNK)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, (long) data.length * 2));
            }
            data[i] = dis.readInt();
        }
        return data;
    }


    /**
     * Can be called from any thread, and calling it again does nothing more. Closing the server
     * socket makes a blocked accept throw, which ends run. A client socket that is currently being
     * read is not closed here.
     */
    public void destroy() {
        alive = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                serverSocket = null;
                Log.i(TAG, "Socket closed.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing ServerSocket: " + e.getMessage());
        }
    }

    /**
     * Returns null if the server stops while the slot is empty. An interrupt during the wait stops
     * the server before it is rethrown.
     */
    public float[] getLastFloatArray() throws InterruptedException {
        while(floatArray == null && alive) {
            Log.d(TAG, "waiting 500 for float array");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // The value is copied out before the slot is cleared, so run may store the next array as
        // soon as the slot reads null.
        float[] tmp = floatArray;
        floatArray = null;
        return tmp;
    }

    public String getLastString() throws InterruptedException {
        while(string == null && alive) {
            Log.d(TAG, "waiting 500 for string");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // Same take-and-clear scheme; it returns null when the server stopped with no string
        // pending.
        String tmp = string;
        string = null;
        return tmp;
    }

    public Bitmap getLastBitmap() throws InterruptedException {
        while(bitmap == null && alive) {
            Log.d(TAG, "waiting 500 for bitmap");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // Returns null when the server stopped with no bitmap pending, or when nothing decodable
        // ever arrived.
        Bitmap tmp = bitmap;
        bitmap = null;
        return tmp;
    }

    public int getLastInt() throws InterruptedException {
        while(intMessage == null && alive) {
            Log.d(TAG, "waiting 500 for int");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // A primitive return cannot carry null, so -1 marks a stop with no value; a -1 actually
        // sent by a client reads the same.
        int res = -1;
        if(intMessage == null && !alive) {
            Log.d(TAG, "intMessage == null && !alive");
        } else {
            // Auto-unboxing of the Integer slot; the branch condition guarantees it is non-null
            // here.
            res = intMessage;
            intMessage = null;
        }
        return res;
    }

    public float getLastFloat() throws InterruptedException {
        while(floatMessage == null && alive) {
            Log.d(TAG, "waiting 500 for float");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // As in getLastInt, -1 stands for no value after the server stopped, since the primitive
        // return cannot be null.
        float res = -1;
        if(floatMessage == null && !alive) {
            Log.d(TAG, "floatMessage == null && !alive");
        } else {
            res = floatMessage;
            floatMessage = null;
        }
        return res;
    }

    public int[] getLastIntArray() throws InterruptedException {
        while(intArray == null && alive) {
            Log.d(TAG, "waiting 500 for int array");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // A client that sent a zero length never fills this slot, so this path returns null only
        // after the server stops.
        int[] tmp = intArray;
        intArray = null;
        return tmp;
    }

    public Result getLastResult() throws InterruptedException {
        while(resultMessage == null && alive) {
            Log.d(TAG, "waiting 500 for Result message");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                this.destroy();
                throw(e1);
            }
        }
        // Returns null if the server stopped before a complete Result arrived; otherwise it hands
        // over the whole parsed object and frees the slot for the next one.
        Result res = resultMessage;
        resultMessage = null;
        return res;
    }
}
