/*
 * Writes typed values, files, bitmaps, patches and whole results to a TCP peer through one
 * DataOutputStream, each in a fixed binary layout of big-endian ints, floats, doubles, booleans
 * and length-prefixed arrays. A client is built either by connecting to an address with retries or
 * by wrapping a socket that is already open. Every send method then writes into that one shared
 * sender. Send failures are printed and swallowed, so callers get no error signal.
 */
package hu.gardaria.inf.communication;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.util.MatToArray;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Client_new {

	private static final String TAG = "Client_new";
	Socket socket;
	DataOutputStream sender;
	/**
	 * Read only inside the first constructor, and field initializers run before the constructor
	 * body, so it is 2 there and changing it on an instance does not affect connecting; 2 × 1000
	 * gives a 2000 ms retry window.
	 */
	public int timeout_sec=2;

	public Client_new(String ip, int port){
		try {
			// Only ConnectException is retried; any other IOException from resolving or opening
			// the socket jumps to the outer handlers and leaves sender unset.
			InetAddress serverAddr = InetAddress.getByName(ip);
			long t0 = System.currentTimeMillis();
			// retry connecting until the timeout elapses
			while (System.currentTimeMillis()-t0<timeout_sec*1000){
				// Attempts follow one another with no pause between them.
				try{
					socket = new Socket(serverAddr, port);
					break;
				}catch (ConnectException e){
					Log.e(TAG,"ConnectException");
				}
			}
			// A peer not listening within the timeout leaves the socket null; the sender then
			// writes to an unconnected pipe, so every send fails with a printed IOException.
			sender = new DataOutputStream(socket != null ? socket.getOutputStream() : new PipedOutputStream());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public Client_new(Socket s, int port){
		socket = s;
		try {
			sender = new DataOutputStream(socket.getOutputStream());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public Socket getSocket(){
		return socket;
	}

	/**
	 * Both closes share one try, so a failure closing the sender skips closing the socket.
	 */
	public void close(){
		try {
			sender.close();
			// a client left unconnected has only its pipe to close
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flush runs on a newly started thread that is never joined, so this returns at once and
	 * the caller learns neither when the flush completes nor whether it failed.
	 */
	public void flush(){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sender.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * writeUTF sends a two-byte length and then modified UTF-8 bytes, so a string whose encoding
	 * exceeds 65535 bytes raises UTFDataFormatException, which is printed, and nothing is written.
	 */
	public void sendString(String stringMessage){
		try {
			sender.writeUTF(stringMessage);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the file's length as an int, then its raw bytes. A missing file sends nothing at all.
	 */
	public void sendBinaryFile(String pathOfFile){
		try{
			File f = new File(pathOfFile);
			if(f.exists()){	
				FileInputStream fis = new FileInputStream(f);
				// The length is cast to int, so a file of 2 GiB or more reports a wrong size. For
				// a 10000-byte file the stream carries 10000 and then chunks of 4096, 4096 and
				// 1808 bytes.
				sender.writeInt((int) f.length());
				byte[] buffer = new byte[4096];
				int read;
				while((read = fis.read(buffer))>0) {
					sender.write(buffer, 0, read);
				}
				// An empty array adds no bytes, so the receiver can find the end of the file only
				// from the length prefix.
				sender.write(new byte[0]);
				fis.close();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTextFile(String pathOfFile){
		try {
			File f = new File(pathOfFile);
			if(f.exists()){	
				BufferedReader br= new BufferedReader(new FileReader(f));
				String line;
				// readLine strips line terminators, so each line goes out as its own UTF string
				// with no newline.
				while((line = br.readLine())!=null) {
					sender.writeUTF(line);
				}
				// end-of-file marker expected by the receiver
				sender.writeUTF(Server_multi.EOF_MSG);
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendInt(int var){
		try {
			sender.writeInt(var);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendFloat(float f){
		try {
			sender.writeFloat(f);
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The layout is an int count and then that many 4-byte floats, e.g. {1, 2, 3} takes 4 + 12 =
	 * 16 bytes. A null array throws NullPointerException to the caller, because only IOException
	 * is caught.
	 */
	public void sendFloatArray(float[] f){
		try {
			sender.writeInt(f.length);
			for (int i = 0; i<f.length;i++)
			{
				sender.writeFloat(f[i]);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-values layout with 8-byte doubles: three values take 4 + 24 = 28 bytes.
	 */
	public void sendDoubleArray(double[] d){
		try{
			sender.writeInt(d.length);
			for (int i = 0; i < d.length; i++)
			{
				sender.writeDouble(d[i]);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	public void sendIntArray(int[] ints){
		try{
			sender.writeInt(ints.length);
			for (int i = 0; i<ints.length; i++)
			{
				sender.writeInt(ints[i]);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	public void sendBitmap(Bitmap b){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. Even when compression fails,
		// whatever bytes were produced are still sent with their length, which may be 0.
		boolean suc=b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		Log.d(TAG, "Patch compresssing " + (suc ? "successful":"failed"));
		byte[] q = baos.toByteArray();
		try{
			sender.writeInt(q.length);
			Log.d(TAG,"l: "+q.length);
			for (int i=0;i<q.length;i++){
				sender.writeByte(q[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"sending patch finished");
	}

	/**
	 * Layout: id, ROI length and ints (0 when roi is null), finished flag, then PNG length and
	 * bytes (0 when there is no bitmap). A null field and an empty one look the same on the wire.
	 */
	public void sendPatch(Patch_net p){
		try{
			sender.writeInt(p.id);
			if (p.roi != null){
				sender.writeInt(p.roi.length);
				for (int i = 0; i < p.roi.length; i++){
					sender.writeInt(p.roi[i]);
				}
			}else{
				sender.writeInt(0);
			}

			sender.writeBoolean(p.isFinished);

			if (p.b != null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				boolean suc = p.b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				Log.e(TAG, "Patch compresssing " + (suc ? "successful":"failed"));
				byte[] q = baos.toByteArray();
				sender.writeInt(q.length);
				Log.d(TAG,"l: "+q.length);
				for (int i = 0; i < q.length; i++){
					sender.writeByte(q[i]);
				}

			}else{
				sender.writeInt(0);
			}
			Log.d(TAG,"sending patch finished");
		} catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Layout: lh, lw, rh, rw; p1 and p2 as counted float arrays; count; then three blocks of count
	 * entries each, taken by position with keyAt from roistemp, h_temp and dist. The receiver must
	 * read the blocks in this order.
	 */
	public void sendResult(Result resultMessage){
		try{
			sender.writeInt(resultMessage.lh);
			sender.writeInt(resultMessage.lw);
			sender.writeInt(resultMessage.rh);
			sender.writeInt(resultMessage.rw);
			sender.writeInt(resultMessage.p1.length);
			for(int i = 0; i<resultMessage.p1.length;i++){
				sender.writeFloat(resultMessage.p1[i]);
			}
			sender.writeInt(resultMessage.p2.length);
			for(int i = 0; i < resultMessage.p2.length; i++){
				sender.writeFloat(resultMessage.p2[i]);
			}
			// count is the entry total for all three keyed collections, so each must hold at least
			// count entries; with count 0 only the count itself is sent and every block is
			// skipped.
			sender.writeInt(resultMessage.count);
			for(int i = 0; i < resultMessage.count; i++){
				int key = resultMessage.roistemp.keyAt(i);
				ArrayList<PointF> ro = resultMessage.roistemp.get(key);
				sender.writeInt(key);
				sender.writeInt(ro.size());
				// Each ROI goes out as key, point count, then an x and y float per point, e.g. a
				// three-point ROI takes 4 + 4 + 24 = 32 bytes.
				for(int j = 0 ; j < ro.size(); j++){
					sender.writeFloat(ro.get(j).x);
					sender.writeFloat(ro.get(j).y);
				}
			}
			for(int i = 0;i<resultMessage.count;i++){
				int key=resultMessage.h_temp.keyAt(i);
				sender.writeInt(key);
				// The key's double arrays are converted into one float array, losing double
				// precision, and sent with its length.
				float[] h= MatToArray.getFloatArrayFromDoubleArrays(resultMessage.h_temp.get(key));
				sender.writeInt(h.length);
				for(int j = 0 ; j < h.length; j++){
					sender.writeFloat(h[j]);
				}
			}
			for(int i = 0; i < resultMessage.count; i++){
				int key = resultMessage.dist.keyAt(i);
				sender.writeInt(key);
				// failed, norm, centroids, orig_centroids and As are looked up by the dist key, so
				// each must hold every key that dist yields here; the normal is narrowed from
				// double to float.
				sender.writeFloat(resultMessage.dist.get(key).floatValue());
				sender.writeBoolean(resultMessage.failed.get(key));
				Vector3D v=resultMessage.norm.get(key);
				sender.writeFloat((float)v.x);
				sender.writeFloat((float)v.y);
				sender.writeFloat((float)v.z);
				// The flag depends on As as a whole, not on the key, so every entry of one result
				// carries the same flag; when true, two centroid pairs and four As values follow
				// as doubles, 64 bytes in all.
				if (resultMessage.As!= null && resultMessage.As.size()!=0){
					sender.writeBoolean(true);
					sender.writeDouble(resultMessage.centroids.get(key).first);
					sender.writeDouble(resultMessage.centroids.get(key).second);
					sender.writeDouble(resultMessage.orig_centroids.get(key).first);
					sender.writeDouble(resultMessage.orig_centroids.get(key).second);
					sender.writeDouble(resultMessage.As.get(key)[0]);sender.writeDouble(resultMessage.As.get(key)[1]);sender.writeDouble(resultMessage.As.get(key)[2]);sender.writeDouble(resultMessage.As.get(key)[3]);
				}else{
					sender.writeBoolean(false);
				}
				
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
