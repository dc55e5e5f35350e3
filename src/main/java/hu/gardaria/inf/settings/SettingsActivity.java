/*
 * Preference screen that shows the device's local and Wi-Fi IP addresses, MAC address, device ID
 * and build time as entry summaries. It copies each known value into the default shared
 * preferences under the entry's key. The network values are read at creation and again whenever a
 * connectivity-change broadcast arrives, through a receiver that lives from onCreate to onDestroy.
 * Between onResume and onPause the activity is also registered as a shared-preference listener,
 * whose callback does nothing.
 */
package hu.gardaria.inf.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.library.CommunicationUtil;
import hu.gardaria.inf.library.GlobalUtil;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String	TAG	= "SettingsActivity";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before the helpers below: until the XML is loaded, findPreference returns null
		// and they would neither show nor save anything.
		addPreferencesFromResource(R.xml.preference);

		setBuildTime();
		wifiStateChanged();

		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both calls must stay in these matching
		// lifecycle methods.
		registerReceiver(ConnectivityChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		Log.i(TAG, "Register Connectivitiy BroadcastReceiver.");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ConnectivityChangedReceiver);
		Log.i(TAG, "Unregister Connectivitiy BroadcastReceiver.");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	
	}

	/**
	 * Each of the four blocks shows the value or the shared unknown text. A null value leaves any
	 * previously saved value in place, and a missing entry skips the save as well.
	 */
	@SuppressWarnings("deprecation")
	private void wifiStateChanged() {
		Preference pref = findPreference("preference_local_ip_address");
		String localIp = CommunicationUtil.getLocalIpAddress();
		if (pref != null) {
			pref.setSummary(localIp != null ? localIp : getString(hu.gardaria.inf.library.R.string.unknown));
			if (localIp != null) { // Save for later use...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background, so this call does not block the UI thread.
				prefs.edit().putString("preference_local_ip_address", localIp).apply();
			}
		}

		pref = findPreference("preference_wifi_ip_address");
		String wifiIp = CommunicationUtil.getWifiIpAddress(getApplicationContext());
		if (pref != null) {
			pref.setSummary(wifiIp != null ? wifiIp : getString(hu.gardaria.inf.library.R.string.unknown));
			if (wifiIp != null) { // Save for later use...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("preference_wifi_ip_address", wifiIp).apply();
			}
		}

		pref = findPreference("preference_mac_address");
		String macAddress = CommunicationUtil.getMacAddress(getApplicationContext());
		if (pref != null) {
			pref.setSummary(macAddress != null ? macAddress : getString(hu.gardaria.inf.library.R.string.unknown));
			if (macAddress != null) { // Save for later use...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("preference_mac_address", macAddress).apply();
			}
		}

		pref = findPreference("preference_device_id");
		String deviceId = CommunicationUtil.getDeviceId(getApplicationContext());
		if (pref != null) {
			pref.setSummary(deviceId != null ? deviceId : getString(hu.gardaria.inf.library.R.string.unknown));
			if (deviceId != null) { // Save for later use...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("preference_device_id", deviceId).apply();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setBuildTime() {
		Preference buildTimePref = findPreference("preference_build_time");
		String buildDate = GlobalUtil.getBuildDate(this);
		if (buildTimePref != null) {
			// An empty build date is shown as unknown but, unlike null, is still saved.
			buildTimePref.setSummary(buildDate != null && !buildDate.isEmpty() ? buildDate : getString(hu.gardaria.inf.library.R.string.unknown));
			if (buildDate != null) { // Save for later use...
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("preference_build_time", buildDate).apply();
			}
		}
	}

	/**
	 * Runs on the main thread for each connectivity change and refreshes all four network entries,
	 * rewriting the saved values that are not null.
	 */
	private BroadcastReceiver ConnectivityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			wifiStateChanged();
		}
	};
}
