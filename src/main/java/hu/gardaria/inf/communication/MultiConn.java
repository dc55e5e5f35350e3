/*
 * Keeps a static registry of network peers keyed by IP address: one outgoing Client_new per peer
 * for sending, one socket per peer, and a single shared Server_multi from which received values
 * are read back per IP. A peer must first be registered through acceptConnection or connect,
 * because every send looks up clients.get(ip) and every receive asks the server for the last value
 * it holds for that IP. The typed helpers such as patch count, ROI, pose and matchings are thin
 * wrappers over a few primitive channels, so both sides must call matching send and receive
 * methods in the same order. sendResult and receiveResult copy reconstruction state between the
 * PatchData singleton and a Result object. The disconnect methods empty the maps, and
 * disconnectServerThread nulls the server so that a later initAcceptConnections or connect builds
 * a new one.
 */
package hu.gardaria.inf.communication;

import android.content.Context;
import android.util.Log;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.MatToArray;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public class MultiConn {
    public static final String TAG = "MultiConn";

    /**
     * Outgoing client per peer IP; a key being present is what makes acceptConnection and connect
     * skip that IP.
     */
    private static HashMap<String,Client_new> clients = new HashMap<String,Client_new>();
    /**
     * Socket per peer IP. For accepted peers it is the accepted socket; for dialed peers it is the
     * socket taken from the Client_new, so both maps refer to the same connection.
     */
    private static HashMap<String, Socket> sockets = new HashMap<String,Socket>();
    /**
     * Created lazily by initAcceptConnections or by the first connect, and set back to null by
     * disconnectServerThread.
     */
    private static Server_multi server;
    public static final int PROT_MODE_3CAM = 1;


    /**
     * Creates the server only once; later calls, also from other threads at the same time, keep
     * the existing instance.
     */
    public static synchronized void initAcceptConnections(Context context) {
        Log.d(TAG, "acceptConnections");
        if(server == null) {
            server = new Server_multi(context);
        }
    }

    /**
     * Counts clients, not sockets; after disconnectServerThread the sockets are gone but this
     * count stays until disconnectClientThread clears the clients.
     */
    public static int getConnectionsCount() {
        return clients.size();
    }

    /**
     * Returns an address only when exactly one socket is registered; with zero sockets or with two
     * or more it returns null. For example, after a single connect it returns that socket's remote
     * address.
     */
    public static String getServerIp() {
        String ip = null;
     if(sockets.size() == 1) {
         for (String key : sockets.keySet()) {
            ip = sockets.get(key).getInetAddress().getHostAddress();
            break;
        }
    }
    return ip;
}

    /**
     * Requires the server to exist, so initAcceptConnections must have run first. It returns the
     * peer IP even when that IP was already known, in which case the new socket is not stored; it
     * returns null when the accept fails.
     */
    public static String acceptConnection() {
        Log.d(TAG, "acceptConnection");
        Socket s = server.acceptincomingConn();
        String ip = null;
        if (s != null) {
            ip = s.getInetAddress().getHostAddress();
            Log.d(TAG,"connection accepted: (" + ip + ")");
            if(!clients.containsKey(ip)) {
                Log.d(TAG,"adding new connection");
                server.addClient(s, ip);


                // The socket is stored before the Client_new is built because the client is
                // created from sockets.get(ip); in the other order that lookup would yield null.
                sockets.put(ip, s);
                clients.put(ip, new Client_new(sockets.get(ip), server.SERVERPORT));

                Log.d(TAG, "connection added: " + s.toString());
            }
        } else {
            Log.d(TAG,"connection accept failed");
        }
        return ip;
    }

    public static void stopListening() {
        if (server != null) {
            server.stopWaitingForAccept();
        }
    }

    /**
     * Listening stops before dialing out. A known IP is ignored, so connect is idempotent per
     * address. Connects from several threads take turns, as the maps are not thread-safe.
     */
    public static synchronized void connect(String ip) {
        stopListening();
        Log.d(TAG,"connect (" + ip + ")");
        if(!clients.containsKey(ip)) {
            Log.d(TAG,"adding new connection");

            // Without a server yet, the client dials the initial port; otherwise it uses the port
            // the existing server holds.
            clients.put(ip, new Client_new(ip, server == null ? Server_multi.INIT_SERVERPORT : server.SERVERPORT));
            sockets.put(ip, clients.get(ip).getSocket());
            // The first outgoing connection builds the server around the dialed socket instead of
            // a listening one; later connections are added to that server.
            if(server == null) {
                server = new Server_multi(sockets.get(ip), ip);
            } else {
                server.addClient(sockets.get(ip), ip);
            }

            Log.d(TAG, "connection added: " + sockets.get(ip).toString());
       }
    }

    /**
     * The maps are touched only if destroy succeeds; if it throws, the server reference stays and
     * the sockets remain. Clients are never touched here.
     */
    public static void disconnectServerThread() {
        if(server != null) {
            try {
                server.destroy();
                server = null;
                sockets.clear();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error closing ServerThread: " + e.getMessage());
            }
        }
    }

    /**
     * A failing close is logged and the loop moves on, but that peer's socket entry is then not
     * removed. The clients map is emptied after the loop in every case.
     */
    public static void disconnectClientThread() {
        Iterator it = clients.keySet().iterator();
        String ip;
        while(it.hasNext()) {
            ip = (String)it.next();
            try {
            clients.get(ip).close();
            sockets.remove(ip);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error closing ClientThread: " + e.getMessage());
        }
        }
        clients.clear();
    }

    public static String receiveString(String ip) throws InterruptedException {
        Log.d(TAG,"receiving string");
        return server.getLastString(ip);
    }



    /**
     * For an IP that was never registered, clients.get returns null and this throws
     * NullPointerException; the same holds for every send below. Unlike the private array, int and
     * float senders, this one flushes right away.
     */
    public static void sendString(String m,String ip) {
            Log.d(TAG,"sending string: " + ip + " : " + m);
            clients.get(ip).sendString(m);
            clients.get(ip).flush();
    }

    public static Result receiveLastResult(String ip) throws InterruptedException {
        Log.d(TAG,"receiving result");
        return server.getLastResult(ip);
    }

    private static double[] receiveDoubleArray(String ip) throws InterruptedException {
        Log.d(TAG,"receiving double array");
        return server.getLastDoubleArray(ip);
    }

    private static void sendDoubleArray(double[] m, String ip) {
        Log.d(TAG,"sending double array");
        clients.get(ip).sendDoubleArray(m);
    }

    private static float[] receiveFloatArray(String ip) throws InterruptedException {
        Log.d(TAG,"receiving float array");
        return server.getLastFloatArray(ip);
    }

    private static void sendFloatArray(float[] m, String ip) {
        Log.d(TAG,"sending float array");
        clients.get(ip).sendFloatArray(m);
    }

    private static int[] receiveIntArray(String ip) throws InterruptedException {
        Log.d(TAG,"receiving int array");
        return server.getLastIntArray(ip);
    }

    private static void sendIntArray(int[] m, String ip) {
        Log.d(TAG,"sending int array");
        clients.get(ip).sendIntArray(m);
    }

    private static int receiveInt(String ip) throws InterruptedException {
        Log.d(TAG,"receiving int");
        return server.getLastInt(ip);
    }

    private static void sendInt(int value, String ip) {
        Log.d(TAG,"sending int");
        clients.get(ip).sendInt(value);
    }

    private static float receiveFloat(String ip) throws InterruptedException {
        Log.d(TAG,"receiving float");
        return server.getLastFloat(ip);
    }

    private static void sendFloat(float f, String ip) {
        Log.d(TAG,"sending float");
        clients.get(ip).sendFloat(f);
    }

    /**
     * Patch count, protocol mode and reconstruction mode all travel as plain ints, so both peers must
     * call these in the same order.
     */
    public static void sendPatchCount(int count, String ip) {
        sendInt(count, ip);
    }

    /**
     * Reads the next int channel value, so it only yields the count if the peer's sendPatchCount
     * was the matching int send.
     */
    public static int receivePatchCount(String ip) throws InterruptedException {
        return receiveInt(ip);
    }

    public static void sendROI(int[] roi, String ip) {
        sendIntArray(roi, ip);
    }

    public static int[] receiveROI(String ip) throws InterruptedException {
        return receiveIntArray(ip);
    }

    public static Patch_net receivePatch(String ip) throws InterruptedException {
        return server.getLastPatch(ip);
    }

    public static void sendPatch(Patch_net p, String ip) {
        clients.get(ip).sendPatch(p);
    }

    public static void sendProtMode(int mode, String ip) {
        sendInt(mode, ip);
    }

    public static int receiveProtMode(String ip) throws InterruptedException {
        return receiveInt(ip);
    }

    public static void sendMatchings(float[] matchings, String ip) {
        sendFloatArray(matchings, ip);
    }

    public static float[] receiveMatchings(String ip) throws InterruptedException {
        return receiveFloatArray(ip);
    }

    public static float[] receiveKeyPoints(String ip) throws InterruptedException {
        return receiveFloatArray(ip);
    }

    public static void sendKeyPoints(float[] m, String ip) {
        sendFloatArray(m, ip);
    }

    public static float[] receiveCameraMTX(String ip) throws InterruptedException {
        return receiveFloatArray(ip);
    }

    public static void sendCameraMTX(float[] m, String ip) {
        sendFloatArray(m, ip);
    }

    /**
     * Pose is the only value sent as doubles; matchings, key points and the camera matrix all
     * share the float-array channel.
     */
    public static double[] receivePose(String ip) throws InterruptedException {
        return receiveDoubleArray(ip);

    }

    public static void sendPose(double[] m, String ip) {
        sendDoubleArray(m, ip);
    }

    public static void sendRecMode(int mode, String ip) {
        sendInt(mode, ip);
    }

    public static int receiveRecMode(String ip) throws InterruptedException {
        return receiveInt(ip);
    }

    public static void sendStatus(String status, String ip) throws InterruptedException {
        sendString(status, ip);
    }

    public static String receiveStatus(String ip) throws InterruptedException {
        return receiveString(ip);
    }


    public static void sendResult(Result s, String ip) {
        Log.d(TAG,"sending Result");
        clients.get(ip).sendResult(s);
        clients.get(ip).flush();
    }

    /**
     * Builds a Result from PatchData and sends it. The caller's count tells the receiver how many
     * h_temp and dist entries to read. The centroid and As fields are filled only when PatchData
     * holds As entries; otherwise they stay null in the sent Result.
     */
    public static void sendResult(String ip, int count) throws InterruptedException {
        Result s = new Result();
        s.lh = PatchData.getInstance().getLeftH();
        s.lw = PatchData.getInstance().getLeftW();
        s.rh = PatchData.getInstance().getRightH();
        s.rw = PatchData.getInstance().getRightW();
        s.failed = PatchData.getInstance().getFailed();
        // Both projection matrices are flattened to float arrays for transfer and rebuilt as
        // double arrays on receipt, so their precision drops to float.
        s.p1 = MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getP1());
        s.p2 = MatToArray.getFloatArrayFromDoubleArrays(PatchData.getInstance().getCam_P2());
        s.count = count;
        s.roistemp = PatchData.getInstance().getRois();

        s.h_temp = PatchData.getInstance().getPatch_H();
        s.dist = PatchData.getInstance().getDist();
        // These loops only log values and change nothing.
        for(int i = 0; i < PatchData.getInstance().getDist().size(); i++) {
            Log.d(TAG,"distance BEFORE SEND: " + PatchData.getInstance().getDist().get(PatchData.getInstance().getDist().keyAt(i)).toString());
        }
        s.norm = PatchData.getInstance().getNorm();
        for(int i = 0; i < PatchData.getInstance().getNorm().size(); i++) {
            Log.d(TAG,"NORMALS BEFORE SEND: " + PatchData.getInstance().getNorm().get(PatchData.getInstance().getNorm().keyAt(i)).toString());
        }

        if(PatchData.getInstance().getAs().size() != 0) {
            s.centroids = PatchData.getInstance().getCent();
            s.orig_centroids = PatchData.getInstance().getOri_cent();
            s.As = PatchData.getInstance().getAs();
        }

        sendResult(s, ip);
    }

    /**
     * Writes a received Result into PatchData. The loops walk indices 0 to count-1 with keyAt, so
     * count must not exceed the sizes of h_temp, dist and norm; for instance, with count 3 the
     * keys at indices 0, 1 and 2 are copied. Homographies are set by key, while distances and
     * normals are added.
     */
    public static void receiveResult(String ip) throws InterruptedException {
        Result s = receiveLastResult(ip);
        Log.d(TAG, "Saving received result to PatchData");
        PatchData.getInstance().setLeftH(s.lh);
        PatchData.getInstance().setLeftW(s.lw);
        PatchData.getInstance().setRightH(s.rh);
        PatchData.getInstance().setRightW(s.rw);
        PatchData.getInstance().setFailed(s.failed);
        PatchData.getInstance().setP1(MatToArray.getDoubleArrayFromFloatArray(s.p1, 4));
        PatchData.getInstance().setCam_P2(MatToArray.getDoubleArrayFromFloatArray(s.p2, 4));
        PatchData.getInstance().setRois(s.roistemp);
        for(int i = 0; i < s.count; i++) {
            int k = s.h_temp.keyAt(i);
            PatchData.getInstance().setPatch_H_I(k, s.h_temp.get(k));
        }

        for(int i = 0; i < s.count; i++) {
            int k = s.dist.keyAt(i);
            PatchData.getInstance().addDist(k, s.dist.get(k));
            PatchData.getInstance().addNorm(k, s.norm.get(k));
        }

        for(int i = 0; i < PatchData.getInstance().getDist().size(); i++) {
            Log.d(TAG,"distance after rec: " + PatchData.getInstance().getDist().get(PatchData.getInstance().getDist().keyAt(i)).toString());
        }
        for(int i = 0; i < PatchData.getInstance().getNorm().size(); i++) {
            Log.d(TAG,"NORMALS after rec: " + PatchData.getInstance().getNorm().get(PatchData.getInstance().getNorm().keyAt(i)).toString());
        }

        for(int i = 0; i < s.As.size(); i++) {
            int k = s.dist.keyAt(i);
            PatchData.getInstance().setAs(k, s.As.get(k));
            PatchData.getInstance().setCent(k, s.centroids.get(k));
            PatchData.getInstance().setOri_cent(k, s.orig_centroids.get(k));
        }
        Log.d(TAG, "Received result saved to PatchData");
    }

    /**
     * Returns the received Result as is and leaves PatchData unchanged, so the caller keeps both
     * copies apart.
     */
    public static Result receiveResultNoPatchData(String ip) throws InterruptedException {
        return receiveLastResult(ip);
    }


    /**
     * The server writes the received file to pathToSave.
     */
    public static void receiveTextFile(String ip, String pathToSave) throws InterruptedException{
        Log.d(TAG,"receiving text file");
        server.getTextFile(ip, pathToSave);
    }

    /**
     * Flushes after sending, so the whole file is pushed before the method returns.
     */
    public static void sendTextFile(String ip, String pathOfFile) throws InterruptedException{
        Log.d(TAG,"sending text file");
        clients.get(ip).sendTextFile(pathOfFile);
        clients.get(ip).flush();
    }

    public static void receiveBinaryFile(String ip, String pathToSave) throws InterruptedException{
        Log.d(TAG,"receiving text file");
        server.getBinaryFile(ip, pathToSave);
    }

    public static void sendBinaryFile(String ip, String pathOfFile) throws InterruptedException{
        Log.d(TAG,"sending text file");
        clients.get(ip).sendBinaryFile(pathOfFile);
        clients.get(ip).flush();
    }
}
