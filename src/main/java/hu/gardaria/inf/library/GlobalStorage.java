/*
 * Keeps process-wide data in static fields that any component reads and writes through static
 * getters and setters. This covers captured image bytes and info, camera orientation, session
 * paths, demo flags, and reconstruction data such as ROIs, patches, rectified patches and
 * homographies, kept in SparseArrays keyed by index. Nothing is synchronized, and the getters hand
 * out the live collections, so every caller shares and mutates the same objects. One background
 * connection thread is tracked and is started, interrupted or replaced through startBGConn,
 * pauseBGConn and stopBGConn. stopBGConn and pauseBGConn also reset the DEMO_am_i_dev2 flag.
 */
package hu.gardaria.inf.library;

import android.app.Activity;
import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.opencv.core.Mat;

/**
 * Global storage class similar to a singleton. These variables are available
 * between the activities and the intent services.
 * 
 * Use this class to extend data transfer between the intents and the activities.
 *
 */
public class GlobalStorage {

    private static byte[] globalByteArray;
    private static ImageInfo imageInfo;
    private static int cameraRotationDegree;
    /**
     * Boxed, so it reads as null until a value has been set.
     */
    private static Integer cameraPreviewOrientation;
    private static String moduleRootPath;
    private static String processId;

    /**
     * The single background connection thread; only startBGConn, pauseBGConn and stopBGConn change
     * which thread it is or whether it runs.
     */
    private static Thread BGConn;
    private static Activity mCurrentActivity = null;
    private static boolean DEMO_am_i_dev2=false;
    private static boolean kpSent_demo=false;
    private static boolean allPatchesSent=false;
    /**
     * Per-IP flags; an IP with no entry reads as not sent.
     */
    private static HashMap<String,Boolean> kpSent_demo3Cam = new HashMap<String,Boolean>();
    private static ArrayList<String> multiCamDemoIps=new ArrayList<String>();
    
    //Reconstruction
    private static SparseArray<ArrayList<PointF>> rois = new SparseArray<ArrayList<PointF>>();
    private static float[] kp;
    private static float[] cam;
    private static SparseArray<Mat> patches = new SparseArray<Mat>();
    private static SparseArray<Mat> recTPatches = new SparseArray<Mat>();
    private static SparseArray<Mat> Hs =  new SparseArray<Mat>();
    private static Mat rectified_b;
    private static Mat K1,H1,H2;
    
	/**
	 * Empties only the ROIs, patches and rectified patches; Hs, kp, the camera matrix, K1, H1, H2
	 * and rectified_b keep their values.
	 */
	public static void clearAll() {
		clearPatches();
		clearRectifiedPatches();
		clearRois();
	}
	
	/**
	 * Returns the live array, so a caller's changes show up for every other reader.
	 */
	public static SparseArray<ArrayList<PointF>> getRois() {
		return rois;
	}

	public static byte[] getGlobalByteArray() {
		return globalByteArray;
	}

	public static void setGlobalByteArray(byte[] globalByteArray) {
		GlobalStorage.globalByteArray = globalByteArray;
	}

	public static ImageInfo getImageInfo() {
		return imageInfo;
	}

	public static void setImageInfo(ImageInfo imageInfo) {
		GlobalStorage.imageInfo = imageInfo;
	}

	public static int getCameraRotationDegree() {
		return cameraRotationDegree;
	}

	public static void setCameraRotationDegree(int cameraRotationDegree) {
		GlobalStorage.cameraRotationDegree = cameraRotationDegree;
	}

	public static Integer getCameraPreviewOrientation() {
		return cameraPreviewOrientation;
	}

	public static void setCameraPreviewOrientation(
			Integer cameraPreviewOrientation) {
		GlobalStorage.cameraPreviewOrientation = cameraPreviewOrientation;
	}

    /** 
     * Get the global root path for the actual session of the module.
     *
     * @return The global root path for the actual session of the current module.
     */
    public static String getModuleRootPath() {
        return moduleRootPath;
    }
    
    /** 
     * Set the global root path for the actual session of the module.
     *
     * @param moduleRootPath The global root path for the actual session of the current module.
     */
    public static void setModuleRootPath(String moduleRootPath) {
        GlobalStorage.moduleRootPath = moduleRootPath;
    }

    /** 
     * Get the global process identifier for the actual session of the application.
     *
     * @return The global process identifier for the actual session of the application.
     */
    public static String getProcessId() {
        return processId;
    }

    /** 
     * Set the global process identifier for the actual session of the application.
     *
     * @param procId The global process identifier for the actual session of the application.
     */
    public static void setProcessId(String procId) {
        GlobalStorage.processId = procId;
    }
	
	/**
	 * Replaces any ROI already stored at index i; a null roi is ignored.
	 */
	public static void addToRois(int i,ArrayList<PointF> roi) {
		if (rois != null && roi != null)
			rois.put(i, roi);
	}
	
	/**
	 * The ints are read as consecutive x, y pairs: {10, 20, 30, 40} becomes the points (10, 20)
	 * and (30, 40).
	 */
	public static void addToRois(int i, int[] roi) {
		if (rois != null && roi != null) {
			ArrayList<PointF> _roi = new ArrayList<PointF>();
			for (int j = 0;j<roi.length ;j+=2) {
				_roi.add(new PointF(roi[j],roi[j+1]));
			}
			rois.put(i, _roi);
		}
	}
	
	public static void clearRois() {
		if (rois!=null) rois.clear();
	}
    
	/**
	 * The key is the current count, so on an array filled only this way keys run 0, 1, 2 and so
	 * on: after two adds, the third goes to key 2. A null Mat is ignored.
	 */
	public static void addToPatches(Mat data) {
		if (patches != null && data != null)
			patches.put(patches.size(), data);
	}
	
	public static void addToPatches(int id, Mat data) {
		if (patches != null && data != null)
			patches.put(id, data);
	}
	
	/**
	 * Appends in the collection's iteration order, each element through the count-keyed add.
	 */
	public static void addToPatches(Collection<? extends Mat> list) {
		if (patches != null && list != null) {
			for (Mat e : list)
				addToPatches(e);
		}
	}
	
	public static void clearPatches() {
		if (patches!=null) patches.clear();
	}
	
	public static void addToRectifiedPatches(int index, Mat data) {
		if (recTPatches != null && data != null)
			recTPatches.put(index,data);
	}
	
	/**
	 * The key is the current count, as in addToPatches(Mat).
	 */
	public static void addToRectifiedPatches(Mat data) {
		if (recTPatches != null && data != null)
			recTPatches.put(recTPatches.size(),data);
	}
	
	public static void addToRectifiedPatches(Collection<? extends Mat> list) {
		if (recTPatches != null && list != null) {
			for(Mat e : list)
				addToRectifiedPatches(e);
		}
	}
	
	public static void clearRectifiedPatches() {
		if (recTPatches!=null) recTPatches.clear();
	}
	
	public static SparseArray<Mat> getRectifiedPatches(){
		return recTPatches;
	}
	
	public static void addToHs(int index, Mat data) {
		if (Hs != null && data != null)
			Hs.put(index, data);
	}
	
	/**
	 * The key is the current count, as in addToPatches(Mat).
	 */
	public static void addToHs(Mat data) {
			if (Hs != null && data != null)
				Hs.put(Hs.size(), data);
	}
	
	public static void addToHs(Collection<? extends Mat> list) {
		if (Hs != null && list != null) {
			for (Mat e : list)
				addToHs(e);
		}
	}
	
	public static void clearHs() {
		if (Hs!=null) Hs.clear();
	}
	
	public static SparseArray<Mat> getHs(){
		return Hs;
	}
    
	public static SparseArray<Mat> getPatches() {
		return patches;
	}
	
	public static void setRectifiedB(Mat rect){
		rectified_b=rect;
	}
	
	public static Mat getRectifiedB(){
		return rectified_b;
	}

	public static Mat getK1() {
		return K1;
	}

	public static void setK1(Mat k1) {
		K1 = k1;
	}

	public static Mat getH1() {
		return H1;
	}

	public static void setH1(Mat h1) {
		H1 = h1;
	}

	public static Mat getH2() {
		return H2;
	}

	public static void setH2(Mat h2) {
		H2 = h2;
	}
	
	public static Thread getBGConn() {
		return BGConn;
	}

	/**
	 * There are three cases. With no stored thread, the new one is taken. A stored thread that is
	 * sleeping (TIMED_WAITING) is kept, and the new one is dropped without being started.
	 * Otherwise the old thread is interrupted and replaced.
	 */
	public static void startBGConn(Thread bGConn) {
		if (BGConn==null) BGConn = bGConn;
		else {
			if (BGConn.getState()==Thread.State.TIMED_WAITING) return;	//Keep the background thread while it is sleeping.
			stopBGConn();
			BGConn = bGConn;
		}
		// Only a NEW thread is started, because calling start on a thread that has already been
		// started throws IllegalThreadStateException.
		if (BGConn.getState()==Thread.State.NEW) BGConn.start();
	}

	/**
	 * Interrupts the thread if it is still alive and then forgets it; DEMO_am_i_dev2 is reset only
	 * when a thread was stored.
	 */
	public static void stopBGConn() {
		if (BGConn!=null) {
			if (BGConn.isAlive()) BGConn.interrupt();
			BGConn = null;
			DEMO_am_i_dev2=false;
		}
	}
	
	/**
	 * Unlike stopBGConn, this keeps the reference, so getBGConn still returns the interrupted
	 * thread and the next startBGConn checks its state.
	 */
	public static void pauseBGConn(){
		if (BGConn!=null) 
			if (BGConn.isAlive()){ 
				BGConn.interrupt();
				DEMO_am_i_dev2=false;
			}
	}

	public static boolean isDEMO_am_i_dev2() {
		return DEMO_am_i_dev2;
	}

	public static void setDEMO_am_i_dev2(boolean iAm) {
		DEMO_am_i_dev2 = iAm;
	}

	public static Activity getmCurrentActivity() {
		return mCurrentActivity;
	}

	public static void setmCurrentActivity(Activity mCurrentActivity) {
		GlobalStorage.mCurrentActivity = mCurrentActivity;
	}

	public static float[] getKp() {
		return kp;
	}

	public static void setKp(float[] _kp) {
		kp = _kp;
	}

	public static boolean isKpSent_demo() {
		return kpSent_demo;
	}

	public static void setKpSent_demo(boolean _kpSent_demo) {
		kpSent_demo = _kpSent_demo;
	}
	
	/**
	 * An IP with no entry counts as not sent.
	 */
	public static boolean isKpSent_demo3Cam(String ip) {
		return kpSent_demo3Cam.get(ip)==null?false:kpSent_demo3Cam.get(ip);
	}

	public static void setKpSent_demo3Cam(boolean _kpSent_demo, String ip) {
		kpSent_demo3Cam.put(ip, _kpSent_demo);
	}

	public static boolean isPatchesSent_demo() {
		return allPatchesSent;
	}

	public static void setPatchesSent_demo(boolean _Sent_demo) {
		allPatchesSent = _Sent_demo;
	}

	public static float[] getCamMtx() {
		return cam;
	}

	public static void setCamMtx(float[] cam) {
		GlobalStorage.cam = cam;
	}
	
	public static ArrayList<String> getMultiCamDemoIps() {
		return multiCamDemoIps;
	}

	/**
	 * Copies the entries into the existing list instead of swapping the reference. A list obtained
	 * earlier from getMultiCamDemoIps therefore sees the new contents, while later changes to the
	 * argument are not reflected.
	 */
	public static void setMultiCamDemoIps(ArrayList<String> multiCamDemoIps) {
		GlobalStorage.multiCamDemoIps.clear();
		GlobalStorage.multiCamDemoIps.addAll(multiCamDemoIps);
	}
}
