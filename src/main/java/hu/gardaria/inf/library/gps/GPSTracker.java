/*
 * Keeps the latest fix and a status per provider in plain fields that the location manager's
 * callbacks overwrite and the getters read, so callers poll instead of being notified. The
 * constructor registers at once through resume(), and stopUsingGPS() and resume() are meant to be
 * paired around pauses. Latitude, longitude and accuracy stay 0 until the first location arrives.
 */
package hu.gardaria.inf.library.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the location from the GPS and the network providers. A provider counts as available once
 * it has sent a location or reported itself available. Without the location permission the tracker
 * keeps its last values and reports the providers as out of service.
 */
public class GPSTracker implements LocationListener {

	private static final String TAG = "GPSTracker";

	/**
	 * Updates come at most about once a second, and a minimum distance of 0 means they are not
	 * held back by how little the device moved.
	 */
	private static final long MIN_TIME_MS = 1000;

	private static final float MIN_DISTANCE_M = 0;

	private final LocationManager locationManager;

	private int gpsStatus = LocationProvider.OUT_OF_SERVICE;

	private int networkStatus = LocationProvider.OUT_OF_SERVICE;

	private double latitude;

	private double longitude;

	private double accuracy;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		resume();
	}

	/**
	 * (Re)registers for updates from both providers and takes the newest last known location.
	 */
	public void resume() {
		// Removing this listener first means a repeated resume() leaves a single registration per
		// provider.
		stopUsingGPS();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
					// GPS is handled before network, so when both have a last known location the
					// network one is what the fields end up holding.
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						onLocationChanged(last);
					}
				}
			} catch (SecurityException e) {
				Log.e(TAG, "No permission for " + provider + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "No provider " + provider + ": " + e.getMessage());
			}
		}
	}

	public void stopUsingGPS() {
		try {
			locationManager.removeUpdates(this);
		} catch (SecurityException e) {
			Log.e(TAG, "No permission: " + e.getMessage());
		}
	}

	public boolean isGpsEnabled() {
		try {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return false;
		}
	}

	public int getGpsStatus() {
		return gpsStatus;
	}

	public int getNetworkStatus() {
		return networkStatus;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAccuracy() {
		return accuracy;
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		// A fix marks its provider AVAILABLE even if an earlier status callback said otherwise.
		setStatus(location.getProvider(), LocationProvider.AVAILABLE);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		setStatus(provider, status);
	}

	/**
	 * The status is left as it was and changes only once that provider sends a location or a
	 * status.
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		setStatus(provider, LocationProvider.OUT_OF_SERVICE);
	}

	/**
	 * Providers other than GPS and network, such as the passive one, are ignored.
	 */
	private void setStatus(String provider, int status) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsStatus = status;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkStatus = status;
		}
	}
}
