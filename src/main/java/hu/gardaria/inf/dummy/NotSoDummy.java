package hu.gardaria.inf.dummy;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import hu.gardaria.inf.devices.Device;
import hu.gardaria.inf.library.CommunicationUtil;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.IpConfigReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * This class mimics a 'database' server.
 */
public class NotSoDummy {

	private static final String TAG = "NotSoDummy";

	/** 
	 * This function returns with the cameramatrix of the first device for the corresponding set,
	 * so the image parts of this set is shot with this camera. 
	 * 
	 * @param set the chosen set
	 * @return the camera matrix
	 */
	public static Mat getCameraMatrixA(String set){
		return  getCameraMatrix(true, set);
	}

	/** 
	 * This function returns with the cameramatrix of the second device for the corresponding set,
	 * so the image parts of this set is shot with this camera. 
	 * 
	 * @param set the chosen set
	 * @return the camera matrix
	 */
	public static Mat getCameraMatrixB(String set){
		return getCameraMatrix(false, set);
	}

	/**
	 * Gives back the camera matrix.
	 * 
	 * @param isA came from first or second device
	 * @param set the set of the picture
	 */
	public static Mat getCameraMatrix(boolean isA, String set){
		return getCameraMatrix(getCameraMatrixFloatArray(isA, set));
	}
	
	public static Mat getCameraMatrix(float[] array){
		// Values are read row-major into a 3x3 double matrix: index i goes to row i/3, column i%3,
		// so index 5 lands at row 1, column 2. Nine values fill the matrix.
		Mat camMatrix = new Mat(3, 3, CvType.CV_64FC1);
		double[] row = new double[1];
		for (int i = 0; i<array.length; i++){
			row[0] = array[i];
			camMatrix.put(i/3, i%3, row);
		}
		Log.d(TAG, camMatrix.dump());
		return camMatrix;
	}
	
	
	/** 
	 * This function returns with the cameramatrix of the first device for the corresponding set,
	 * so the image parts of this set is shot with this camera. 
	 * 
	 * @param set the chosen set
	 * @return the camera matrix
	 */
	public static float[] getCameraMatrixAFloatArray(String set){
		return  getCameraMatrixFloatArray(true, set);
	}

	/** 
	 * This function returns with the cameramatrix of the second device for the corresponding set,
	 * so the image parts of this set is shot with this camera. 
	 * 
	 * @param set the chosen set
	 * @return the camera matrix
	 */
	public static float[] getCameraMatrixBFloatArray(String set){
		return getCameraMatrixFloatArray(false, set);
	}
	
	/**
	 * Gives back the camera matrix as a float array.
	 * 
	 * @param isA came from first or second device
	 * @param set the set of the picture
	 */
	private static float[] getCameraMatrixFloatArray(boolean isA, String set){
		// For set "s1" and the first device this gives IMAGE_DIR/s1/camamtx.txt. The second device
		// uses cambmtx.txt.
		String filePath=GlobalUtil.IMAGE_DIR+"/"+set+"/"+"cam"+(isA?"a":"b")+"mtx.txt";
		return CameraMatrixReader.getCameraMatrixFromFile(filePath);
	}
	
	/** This function is a database substitution.
	 * For the iteration, parameter 'n' choose the image to process, so the corresponding roi is given back..
	 * 
	 * @param n number of the roi
	 * @return the collection of the ROI points 
	 */
	public static ArrayList<PointF> readRoi(String set, int n){
		// For set "s1" and n = 3 this reads IMAGE_DIR/s1/roi_3.txt.
		String filePath=GlobalUtil.IMAGE_DIR+"/"+set+"/roi_"+n+".txt";
		ArrayList<PointF> rois = new ArrayList<PointF>();
		FileReader fstream;
		try {
			fstream = new FileReader(filePath);
			// Convert our input stream to a
			// BufferedReader
			BufferedReader reader = new BufferedReader(fstream);
			String line;
			String[] values;
			while((line = reader.readLine()) != null) {
				// Commas become dots, so values written with a decimal comma parse too. A point is
				// a line of at least two whitespace-separated numbers, x then y; any further tokens
				// are ignored, and a blank line or one with a single number is skipped.
				line = line.replaceAll(",",".");
				values = line.trim().split("\\s+");
				if (values.length < 2) continue;
				rois.add(new PointF(Float.valueOf(values[0]), Float.valueOf(values[1])));
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rois;
	}

	/**
	 * This method is a database substitution.
	 * @return All known device of the system.
	 */
	public static ArrayList<Device> getAllDevices(Context appContext) {
		ArrayList<Device> res = new ArrayList<Device>();
		res.add(new Device("S20560", "61416", "40:f3:08:e2:cf:57", "S4 20560", "192.168.1.110"));
		res.add(new Device("S20578", "65601", "58:a2:b5:fa:a0:ff", "LG tab 8.3", "192.168.170.104"));
		res.add(new Device("S20554", "71140", "88:32:9b:64:60:23", "S3 20554 X", ""));
		res.add(new Device("S20571", "63342", "d0:22:be:70:54:9f", "Note3", "192.168.1.104"));
		res.add(new Device("S20556", "71173", "34:23:ba:68:86:18", "S3 20556", "192.168.1.110"));
		res.add(new Device("S20558", "61417", "F0:27:65:21:B6:29", "S4 20558", "192.168.1.113"));
		
		// A device that ipconfig.txt names by its serial number takes its address from there
		HashMap<String, String> ips = IpConfigReader.getIpAddresses(appContext);
		for (Device dev : res) {
			if (ips != null && ips.containsKey(dev.getSerialNumber()))
				dev.setIP(ips.get(dev.getSerialNumber()));
		}
		
		// Remove Self from list
		Iterator<Device> it = res.iterator();
		while (it.hasNext()) {
			Device dev = it.next();
			if (dev.getIP().equals(CommunicationUtil.getWifiIpAddress(appContext)))
				it.remove();
		}
		
		return res;
	}
	
	/**
	 * This method is a database substitution.
	 * @return Device IDs of all known devices
	 */
	public static String[] getDeviceIds(Context appContext) {
		ArrayList<Device> devices = getAllDevices(appContext);
		// Holds the names in list order, after this device has been removed.
		String res[] = new String[devices.size()];
		for (int j = 0; j < devices.size(); j++)
			res[j] = devices.get(j).getName();
		return res;
	}
}
