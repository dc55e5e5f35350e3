package hu.gardaria.inf.library;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Identity and address lookups for the local device.
 */
public class CommunicationUtil {
	
	/**
	 * Determine the MAC address of current device.
	 * 
	 * @param context needed for emulated device identification 
	 * @return the MAC address of current device
	 */
	public static String getMacAddress(Context context) {
		if (context==null) return null;
		// Check if settings exists
		if (SettingsReader.getMacAddress(context)!=null) return SettingsReader.getMacAddress(context);
		
		String address = null;
		
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// Wifi turned off?
		int state = manager.getWifiState();
		if (state!=WifiManager.WIFI_STATE_ENABLED) {
			// turn on the wifi temporarily; it comes up asynchronously, so wait for it (3 s at most)
			if (manager.setWifiEnabled(true))
				for (int i = 0; i < 30 && manager.getWifiState()!=WifiManager.WIFI_STATE_ENABLED; i++)
					SystemClock.sleep(100);
			WifiInfo wi = manager.getConnectionInfo();
			address = wi.getMacAddress();
			// the user was turning it on: it stays on
			if (state!=WifiManager.WIFI_STATE_ENABLING)
				manager.setWifiEnabled(false);
		}
		else {
			WifiInfo wi = manager.getConnectionInfo();
			address = wi.getMacAddress();
		}
		return address;
	}
	
	/**
	 *  Device ID based on Manufacturer, Model, and MAC address
	 */
	public static String getDeviceId(Context context) {
		if (SettingsReader.getDeviceId(context)!=null) 
			return SettingsReader.getDeviceId(context);
		
		String uniqueId=null;
	    // uniqueId is always null here, so the MAC lookup always runs.
	    if (uniqueId==null) {
	    	uniqueId = CommunicationUtil.getMacAddress(context);
	    }
	    // All whitespace is removed from the whole id. A null MAC appears as the text "null".
	    return (Build.MANUFACTURER + "/" + Build.MODEL + "/" + uniqueId).replaceAll("\\s+","");	    
	}

	
	/**
	 * Returns LAN address of the current device IP address in sort like 192.168.1.23
	 * @return the current IP address of the device
	 */
	public static String getLocalIpAddress() {
	    try {
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            NetworkInterface intf = en.nextElement();
	            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	            while (enumIpAddr.hasMoreElements()) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	// Returns the first non-loopback address found, in interface enumeration
	                	// order, in its textual form.
	                	return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (Exception ex) {
	        // no address available
	    }
	    return null;
	}
	
	/**
	 * Returns LAN address of the current device IP address in sort like 192.168.1.23
	 * @return the current IP address of the device, or null if there is none
	 */
	public static String getWifiIpAddress(Context context){
		if (context!=null) {
		    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    int ip = wifiInfo.getIpAddress();
		    // 0 means Wi-Fi has no address.
		    if (ip == 0) return null;
	
		    // The lowest byte is the first octet: 0x6E01A8C0 gives 192.168.1.110. Masking with
		    // 0xff keeps the sign bit out of the top octet.
		    return String.format(
		    "%d.%d.%d.%d",
		    (ip & 0xff),
		    (ip >> 8 & 0xff),
		    (ip >> 16 & 0xff),
		    (ip >> 24 & 0xff));
		}
		else return null;
	}
}
