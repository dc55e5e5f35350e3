/*
 * Keeps one peer-to-peer connection in static state and maps each protocol step onto a typed send
 * or receive over it. Either side can set up the link: acceptConnections builds the Server_new
 * side first and reuses its socket for the Client_new writer, while connect opens the client first
 * and hands its socket to a Server_new reader. All outgoing data goes through cr, and all incoming
 * data comes from serverRunnable's getLast* calls, which can throw InterruptedException.
 * sendResult and receiveResult copy reconstruction state between the PatchData singleton and a
 * Result object.
 */
package hu.gardaria.inf.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

import java.net.Socket;

public class Conn_new {
	public final static String TAG = "Conn_new";
	/**
	 * Shared by both directions; each setup method assigns it only while it is null, and either
	 * disconnect method resets it.
	 */
	static Socket socket;
	
	private static Server_new serverRunnable;
	private static Client_new cr;

	/**
	 * The order matters here: the server must exist before getSocket can supply the accepted
	 * socket, which the client then reuses along with the server's port. A repeated call keeps any
	 * objects that already exist.
	 */
	public static void acceptConnections(Context context) {
		Log.d(TAG, "acceptConnections");
		if (serverRunnable == null)
		{
			serverRunnable = new Server_new(context);
		}
		if (socket == null)
		{
			socket = serverRunnable.getSocket();
		}
		if (cr == null)
		{
			cr = new Client_new(socket, serverRunnable.SERVERPORT);
		}
	}
	/**
	 * This mirrors acceptConnections. The client dials the given address on port 8080, and its
	 * socket becomes the one the Server_new reader uses.
	 */
	public static void connect(String ip) {
		Log.d(TAG, "connect ("+ip+")");
		if (cr == null)
		{
			cr = new Client_new(ip, 8080);
		}
		if (socket == null)
		{
			socket = cr.getSocket();
		}
		if (serverRunnable == null)
		{
			serverRunnable = new Server_new(socket);
		}
	}
	/**
	 * The fields are cleared only after destroy returns. If it throws, they keep their values and
	 * a later call will try again. cr is not touched here.
	 */
	public static void disconnectServerThread() {
		if (serverRunnable != null)
		{
			try
			{
				serverRunnable.destroy();
				serverRunnable = null;
				socket = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error closing ServerThread: "+e.getMessage());
			}			
		}
	}
	public static void disconnectClientThread() {
		if (cr != null)
		{
			try
			{
				cr.close();
				cr = null;
				socket = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error closing ClientThread: "+e.getMessage());
			}			
		}
	}
	/**
	 * Only the receiving side is torn down; cr stays open for sending.
	 */
	public static void dontWaitAnyMore() {
		disconnectServerThread();
	}
		
	/**
	 * serverRunnable is read without a null check, so acceptConnections or connect must have run
	 * first.
	 */
	public static Result receiveLastResult() throws InterruptedException {
		Log.d(TAG, "receiving result");
		return serverRunnable.getLastResult();
	}
	private static float[] receiveFloatArray() throws InterruptedException {
		Log.d(TAG, "receiving float array");
		return serverRunnable.getLastFloatArray();
	}
	private static void sendFloatArray(float[] m, String ip){
		Log.d(TAG, "sending float array");
		cr.sendFloatArray(m);
	}
	
	private static int[] receiveIntArray() throws InterruptedException {
		Log.d(TAG, "receiving int array");
		return serverRunnable.getLastIntArray();
	}
	private static void sendIntArray(int[] m, String ip){
		Log.d(TAG, "sending int array");
		cr.sendIntArray(m);
	}
	
	private static String receiveString() throws InterruptedException {
		Log.d(TAG, "receiving string");
		return serverRunnable.getLastString();
	}
	/**
	 * Unlike the other typed senders, strings are flushed right away.
	 */
	private static void sendString(String m, String ip) {
		Log.d(TAG, "sending string");
		cr.sendString(m);
		cr.flush();
	}
	
	private static Bitmap receiveBitmap() throws InterruptedException {
		Log.d(TAG, "receiving bitmap");
		return serverRunnable.getLastBitmap();
	}
	private static void sendBitmap(Bitmap m, String ip){
		Log.d(TAG, "sending bitmap");
		cr.sendBitmap(m);
	}
	
	private static int receiveInt() throws InterruptedException {
		Log.d(TAG, "receiving int");
		return serverRunnable.getLastInt();
	}
	private static void sendInt(int value, String ip){
		Log.d(TAG, "sending int");
		cr.sendInt(value);
	}
	
	private static float receiveFloat() throws InterruptedException {
		Log.d(TAG, "receiving float");
		return serverRunnable.getLastFloat();
	}
	private static void sendFloat(float f, String ip){
		Log.d(TAG, "sending float");
		cr.sendFloat(f);
	}
	
	/**
	 * The patch count travels as a plain int through the same path as the modes, so the receiver
	 * must call receivePatchCount at the matching step.
	 */
	public static void sendPatchCount(int count, String ip) {
		sendInt(count, ip);
		
	}
	public static int receivePatchCount() throws InterruptedException {
		return receiveInt();
	}
	
	public static void sendROI(int[] roi, String ip)
	{
		sendIntArray(roi, ip);
	}
	public static int[] receiveROI() throws InterruptedException {
		return receiveIntArray();
	}
	
	public static Patch_net receivePatch() throws InterruptedException {
		return serverRunnable.getLastPatch();
	}
	public static void sendPatch(Patch_net p, String ip)
	{
		cr.sendPatch(p);		
	}
	
	public static void sendProtMode(int mode, String ip) {
		sendInt(mode, ip);
	}

	public static int receiveProtMode() throws InterruptedException {
		return receiveInt();
	}

	public static float[] receiveKeyPoints() throws InterruptedException {
		return receiveFloatArray();
	}

	public static void sendKeyPoints(float[] m, String ip) {
		sendFloatArray(m, ip);
	}
	public static float[] receiveCameraMTX() throws InterruptedException {
		return receiveFloatArray();
	}
	public static void sendCameraMTX(float[] m, String ip) {
		sendFloatArray(m, ip);
		
	}
	/**
	 * The protocol and reconstruction constants reuse the values 0 to 2. Which meaning applies
	 * depends on whether receiveProtMode or receiveRecMode reads the int.
	 */
	public static final int PROTOCOL_MODE_DEMO = 0;
	public static final int PROTOCOL_MODE_SEND_DATA = 1;
	public static final int PROTOCOL_MODE_CALCULATE = 2;
	public static final int RECONSTRUCTION_MODE_DEMO = 0;
	public static final int RECONSTRUCTION_MODE_RECONSTRUCTION = 1;
	public static final int RECONSTRUCTION_MODE_TEST = 2;
	
	public static void sendRecMode(int mode, String ip) {
		sendInt(mode, ip);
	}
	public static int receiveRecMode() throws InterruptedException {
		return receiveInt();
	}
	
	public static void sendImageB(Bitmap image, String ip) {
		sendBitmap(image, ip);
	}
	public static Bitmap receiveImageB() throws InterruptedException {
		return receiveBitmap();
	}
	
	public static void sendStatus(String status, String ip) throws InterruptedException {
		sendString(status, ip);
	}
	public static String receiveStatus(String ip) throws InterruptedException {
		return receiveString();
	}

	public static void sendResult(Result s, String ip) {
		Log.d(TAG, "sending Result");
		cr.sendResult(s);
		cr.flush();
	}
	/**
	 * Builds a Result snapshot from PatchData. P1 and camera P2 are flattened to float arrays, and
	 * count is sent along to limit how many entries the receiver copies.
	 */
	public static void sendResult(String ip, int count) throws InterruptedException {
		Result s = new Result();
		s.lh = PatchData.getInstance().getLeftH();
		s.lw = PatchData.getInstance().getLeftW();
		s.rh = PatchData.getInstance().getRightH();
		s.rw = PatchData.getInstance().getRightW();
		s.failed = PatchData.getInstance().getFailed();
		s.p1 = MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getP1());
		s.p2 = MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getCam_P2());
		s.count = count;
		s.roistemp = PatchData.getInstance().getRois();
		s.h_temp = PatchData.getInstance().getPatch_H();
		s.dist = PatchData.getInstance().getDist();
		s.norm = PatchData.getInstance().getNorm();
		sendResult(s, ip);
	}
	/**
	 * Writes a received Result back into PatchData. p1 and p2 are rebuilt into double arrays
	 * through getDoubleArrayFromFloatArray with the argument 4.
	 */
	public static void receiveResult(String ip) throws InterruptedException {
		Result s = receiveLastResult();
		PatchData.getInstance().setLeftH(s.lh);
		PatchData.getInstance().setLeftW(s.lw);
		PatchData.getInstance().setRightH(s.rh);
		PatchData.getInstance().setRightW(s.rw);
		PatchData.getInstance().setFailed(s.failed);
		PatchData.getInstance().setP1(MatToArray.getDoubleArrayFromFloatArray(s.p1, 4));
		PatchData.getInstance().setCam_P2(MatToArray.getDoubleArrayFromFloatArray(s.p2, 4));
		PatchData.getInstance().setRois(s.roistemp);
		// The loop is bounded by both count and the map size. With count 5 and three entries, all
		// three are copied; with count 2 and three entries, only the entries at indexes 0 and 1
		// are copied.
		for(int i = 0; i < s.count && i < s.h_temp.size(); i++)
		{
			int key = s.h_temp.keyAt(i);
			PatchData.getInstance().setPatch_H_I(key, s.h_temp.get(key));
		}
		// norm is read with dist's keys, so it needs an entry for every dist key copied here.
		for(int i = 0; i < s.count && i < s.dist.size(); i++)
		{
			int key = s.dist.keyAt(i);
			PatchData.getInstance().addDist(key, s.dist.get(key));
			PatchData.getInstance().addNorm(key, s.norm.get(key));
		}
	}
}
