/*
 * Offers static one-call sends and receives of typed values between two devices by IP. Each send
 * starts a ClientThread carrying the value and target address on its own thread and returns
 * without waiting. Each receive starts a ServerThread, takes the value from its matching getter
 * and then shuts that server down. The thread references sit in static fields, so one server and
 * one client are tracked at a time. The status and result exchanges pair their payload with a
 * zero-valued sync int so both sides move in step.
 */
package hu.gardaria.inf.communication;

import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

public class Conn {

	//constants
	public final static int PROTOCOL_MODE_DEMO = 0;
	public final static int PROTOCOL_MODE_SEND_DATA = 1;
	public final static int PROTOCOL_MODE_CALCULATE = 2;
	
	/**
	 * Like the protocol modes above, these codes travel as plain ints, so both peers must share
	 * this numbering; nothing on the wire marks an int as a mode rather than a count or a sync
	 * value.
	 */
	public final static int RECONSTRUCTION_MODE_DEMO = 0;
	public final static int RECONSTRUCTION_MODE_RECONSTRUCTION = 1;
	public final static int RECONSTRUCTION_MODE_TEST = 2;
	
	/**
	 * Only static members are used; the protected constructor stops code outside the package and
	 * subclasses from creating instances.
	 */
	protected Conn(){}
	
	public final static String TAG="Conn";
	
	/**
	 * Shared by every receive: a receive starting before another finishes replaces these
	 * references.
	 */
	private static ServerThread serverRunnable;
	private static Thread serverThread;
	
	/**
	 * Each send overwrites these without waiting for the previous thread, so two quick sends run
	 * side by side and only the latest one is referenced.
	 */
	private static ClientThread cr;
	private static Thread ct;
	
	/**
	 * Creation errors are only logged; serverRunnable then keeps its previous value, and the
	 * calling receive goes on to read from it.
	 */
	private static void connectServerThread(){
		try{
			serverRunnable = new ServerThread();
			serverThread = new Thread(serverRunnable);
			serverThread.start();

		}catch(Exception e){
			Log.e(TAG, "Error creating ServerThread: " + e.getMessage());
		}
	}
	
	/**
	 * destroy runs before interrupt, and both fields are cleared only after both calls succeed;
	 * the null check makes a second call do nothing.
	 */
	private static void disconnectServerThread(){
		if (serverThread != null) {
			try {
				serverRunnable.destroy();
				serverThread.interrupt();
				serverRunnable = null;
				serverThread = null;
			} catch (Exception e) {
				Log.e(TAG, "Error closing ServerThread: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Each overload hands its value and the target IP to the matching ClientThread constructor and
	 * starts the thread at once, so it returns before the send runs.
	 */
	private static void connectClientThread(float[] data, String ip){
		try{
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();
		}catch(Exception e){
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}	
	}
	
	private static void connectClientThread(int[] data, String ip) {
		try {
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();

		} catch (Exception e) {
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	private static void connectClientThread(float data, String ip){
		try{
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();
		}catch(Exception e){
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	private static void connectClientThread(String data, String ip) {
		try {
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();
		} catch (Exception e) {
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	private static void connectClientThread(Bitmap data, String ip) {
		try {
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();
		} catch (Exception e) {
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	private static void connectClientThread(int data, String ip) {
		try {
			cr = new ClientThread(data, ip);
			ct = new Thread(cr);
			ct.start();
		} catch (Exception e) {
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	private static void connectClientThread(Result result, String ip) {
		try {
			cr = new ClientThread(result, ip);
			ct = new Thread(cr);
			ct.start();
		} catch (Exception e) {
			Log.e(TAG, "Error creating ClientThread: " + e.getMessage());
		}
	}
	
	/**
	 * Tears down whatever server thread a pending receive has started.
	 */
	public static void dontWaitAnyMore(){
		disconnectServerThread();
	}
	
	/**
	 * Each receive starts a fresh server, reads one value and tears the server down, so
	 * consecutive receives never share a ServerThread.
	 */
	public static Result receiveLastResult() throws InterruptedException{
		Log.d(TAG,"receiving result");
		connectServerThread();
		Result res=serverRunnable.getLastResult();
		disconnectServerThread();
		return res;
	}

	
	
	private static float[] receiveFloatArray() throws InterruptedException{
		Log.d(TAG,"receiving float array");
		connectServerThread();
		float[] res=serverRunnable.getLastFloatArray();
		disconnectServerThread();
		return res;
	}
	private static void sendFloatArray(float[] data, String ip){
		Log.d(TAG,"sending float array");
		connectClientThread(data, ip);
	}
	
	private static int[] receiveIntArray() throws InterruptedException{
		Log.d(TAG,"receiving int array");
		connectServerThread();
		int[] res=serverRunnable.getLastIntArray();
		disconnectServerThread();
		return res;
	}
	private static void sendIntArray(int[] data, String ip){
		Log.d(TAG,"sending int array");
		connectClientThread(data, ip);
	}
	
	private static String receiveString() throws InterruptedException{
		Log.d(TAG,"receiving string");
		connectServerThread();
		String res=serverRunnable.getLastString();
		disconnectServerThread();
		return res;
	}
	
	private static void sendString(String data, String ip){
		Log.d(TAG,"sending string");
		connectClientThread(data, ip);
	}
	
	private static Bitmap receiveBitmap() throws InterruptedException{
		Log.d(TAG,"receiving bitmap");
		connectServerThread();
		Bitmap res=serverRunnable.getLastBitmap();
		disconnectServerThread();
		return res;
	}
	
	private static void sendBitmap(Bitmap data, String ip){
		Log.d(TAG, "sending bitmap"); 
		connectClientThread(data, ip);
	}
	
	private static int receiveInt() throws InterruptedException{
		Log.d(TAG,"receiving int");
		connectServerThread();
		int res=serverRunnable.getLastInt();
		disconnectServerThread();
		return res;
	}
	
	private static void sendInt(int value, String ip){
		Log.d(TAG, "sending int"); 
		connectClientThread(value, ip);
	}
	
	private static float receiveFloat() throws InterruptedException{
		Log.d(TAG,"receiving float");
		connectServerThread();
		float res=serverRunnable.getLastFloat();
		disconnectServerThread();
		return res;
	}
	
	private static void sendFloat(float f, String ip){
		Log.d(TAG, "sending float"); 
		connectClientThread(f, ip);
	}
	
	/**
	 * Reads ints one at a time, each with its own server thread, until a 0 arrives; non-zero
	 * values in between are discarded, e.g. receiving 5 then 0 consumes both and returns.
	 */
	public static void receiveSync() throws InterruptedException{
		int sync=receiveInt();
		while(sync!=0)
			sync=receiveInt();
	}
	
	/**
	 * 0 is the value receiveSync waits for.
	 */
	public static void sendSync(String ip){
		sendInt(0, ip);
	}
	
	/**
	 * Counts, ROIs, patches, modes, key points and camera matrices reuse the generic int,
	 * int-array, float-array and bitmap transfers, so the receiver must call the matching receives
	 * in the order the sender sent them.
	 */
	public static void sendPatchCount(int count, String ip){
		sendInt(count, ip);
	}
	
	public static int receivePatchCount() throws InterruptedException{
		return receiveInt();
	}
	
	public static void sendROI(int[] roi, String ip){
		sendIntArray(roi, ip);
	}
	
	public static int[] receiveROI() throws InterruptedException{
		return receiveIntArray();
	}
	
	
	public static Bitmap receivePatch() throws InterruptedException{
		return receiveBitmap();
	}
	
	public static void sendPatch(Bitmap bitmap, String ip){
		sendBitmap(bitmap, ip);
	}
	
	public static void sendProtMode(int mode, String ip){
		sendInt(mode, ip);
	}
	
	public static int receiveProtMode() throws InterruptedException{
		return receiveInt();
	}
	
	public static float[] receiveKeyPoints() throws InterruptedException{
		return receiveFloatArray();
	}
	
	public static void sendKeyPoints(float[] keyPoints,String ip){
		sendFloatArray(keyPoints, ip);
	}
	
	public static float[] receiveCameraMTX() throws InterruptedException{
		return receiveFloatArray();
	}
	
	public static void sendCameraMTX(float[] cameraMTX, String ip){
		sendFloatArray(cameraMTX, ip);
	}
	
	public static void sendRecMode(int recMod, String ip){
		sendInt(recMod, ip);
	}
	
	public static int receiveRecMode() throws InterruptedException{
		return receiveInt();
	}
	
	public static void sendImageB(Bitmap image, String ip) {
		sendBitmap(image, ip);
	}
	
	public static Bitmap receiveImageB() throws InterruptedException{
		return receiveBitmap();
	}
	
	/**
	 * Pairs with receiveStatus: after sending the string this waits for the sync 0 that
	 * receiveStatus sends once it has read it.
	 */
	public static void sendStatus(String status, String ip) throws InterruptedException{
		sendString(status, ip);
		receiveSync();
	}
	
	public static String receiveStatus(String ip) throws InterruptedException{
		String res=receiveString();
		sendSync(ip);
		return res;
	}
	
	/**
	 * Sends with no sync of its own; the overload below adds one.
	 */
	public static void sendResult(Result result, String ip) {
		Log.d(TAG,"sending Result");
		connectClientThread(result, ip);
	}
	
	/**
	 * Waits for the sync that receiveResult sends first, then copies the PatchData singleton into
	 * a Result and sends it. As, centroids and orig_centroids are not assigned here.
	 */
	public static void sendResult(String ip, int count) throws InterruptedException  {
		Result result = new Result();
		receiveSync();
		
		result.lh=PatchData.getInstance().getLeftH();
		result.lw=PatchData.getInstance().getLeftW();
		result.rh=PatchData.getInstance().getRightH();
		result.rw=PatchData.getInstance().getRightW();
		result.failed=PatchData.getInstance().getFailed();
		result.p1=MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getP1());
		result.p2=MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getCam_P2());
		// count is not derived from the collections; Client_new.sendResult reads count entries
		// from each of them, so the caller must pass a value no larger than their sizes.
		result.count=count;
		result.roistemp=PatchData.getInstance().getRois();
		result.h_temp=PatchData.getInstance().getPatch_H();
		result.dist=PatchData.getInstance().getDist();
		result.norm=PatchData.getInstance().getNorm();
		
		sendResult(result, ip);
	}
	
	/**
	 * Sends the sync that sendResult waits for, then receives the Result and writes it back into
	 * PatchData.
	 */
	public static void receiveResult(String ip) throws InterruptedException {
		sendSync(ip);
		Result result=receiveLastResult();
		
		PatchData.getInstance().setLeftH(result.lh);
		PatchData.getInstance().setLeftW(result.lw);
		PatchData.getInstance().setRightH(result.rh);
		PatchData.getInstance().setRightW(result.rw);
		PatchData.getInstance().setFailed(result.failed);
		PatchData.getInstance().setP1(MatToArray.getDoubleArrayFromFloatArray(result.p1,4));
		PatchData.getInstance().setCam_P2(MatToArray.getDoubleArrayFromFloatArray(result.p2, 4));
		// The ROI collection is stored whole, while H, dist and norm go through setPatch_H_I,
		// addDist and addNorm for the first count keys by position.
		PatchData.getInstance().setRois(result.roistemp);
		int key;
		for(int i=0;i<result.count;i++){
			key=result.h_temp.keyAt(i);
			PatchData.getInstance().setPatch_H_I(key,result.h_temp.get(key));
		}
		for (int i=0;i<result.count;i++){
			key=result.dist.keyAt(i);
			PatchData.getInstance().addDist(key, result.dist.get(key));
			PatchData.getInstance().addNorm(key, result.norm.get(key));
		}
		
	}
}
