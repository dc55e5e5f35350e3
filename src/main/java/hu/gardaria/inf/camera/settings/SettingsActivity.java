package hu.gardaria.inf.camera.settings;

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

/**
 * SettingsActivity
 * This activity in connected with the R.xml.cam_preference.
 * It contains some static information, and is reading other settings. <br>
 * <br>
 * <b>Static information:</b> <ul> 
 * <li> Local ip.<br>
 * <li> Wifi ip.<br>
 * <li> Unique MAC address.<br>
 * <li> Unique device ID.<br>
 * <li> Build time.<br></ul>
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "PreferenceActivity";

	/**
	 * Fills every summary once at creation. After that, the connectivity receiver refreshes the
	 * network values for as long as the activity exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the preferences xml
		addPreferencesFromResource(R.xml.cam_preference);
		// Set static settings
		setBuildTime();
		// Runs after addPreferencesFromResource. Before the screen is loaded, findPreference finds
		// nothing, so every summary update would be skipped.
		wifiStateChanged();
		// Register broadcastreceiver
		registerReceiver(ConnectivityChangedReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
		Log.i(TAG, "Register Connectivitiy BroadcastReceiver.");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is attached only while the activity is in the foreground. onPause detaches
		// it, so changes made while paused are not delivered here.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered in onCreate and must be unregistered exactly once here.
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so both
		// calls must stay in this create/destroy pair.
		super.onDestroy();
		// Unregister broadcastreceiver
		unregisterReceiver(ConnectivityChangedReceiver);
		Log.i(TAG, "Unregister Connectivitiy BroadcastReceiver.");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * The field initializer runs before onCreate, so the receiver already exists when it is
	 * registered. onReceive runs on the main thread, which lets it update the preference summaries
	 * directly.
	 */
	private BroadcastReceiver ConnectivityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			wifiStateChanged();
		}
	};

	/**
	 * Sets all the static information (except Build time) in the preferences.
	 */
	private void wifiStateChanged() {
		// Get local ip address
		Preference local_ip_pref = findPreference("preference_local_ip_address");
		String local_ip_address = CommunicationUtil.getLocalIpAddress();
		// A null value shows the unknown text but keeps any value saved earlier under this key.
		// The wifi IP, MAC address and device ID follow the same rule.
		if (local_ip_pref != null) {
			local_ip_pref.setSummary(local_ip_address == null ? getString(hu.gardaria.inf.library.R.string.unknown)
					: local_ip_address);
			// Save local ip address
			if (local_ip_address != null) {
				// Saving is nested inside the preference check, so a value is stored only when its
				// preference exists on the loaded screen. apply writes in the background and does
				// not block the main thread during broadcasts.
				SharedPreferences pref_manager = PreferenceManager.getDefaultSharedPreferences(this);
				pref_manager.edit().putString("preference_local_ip_address", local_ip_address).apply();
			}
		}
		// Get wifi ip address
		Preference wifi_ip_pref = findPreference("preference_wifi_ip_address");
		String wifi_ip_address = CommunicationUtil.getWifiIpAddress(getApplicationContext());
		if (wifi_ip_pref != null) {
			wifi_ip_pref.setSummary(wifi_ip_address == null ? getString(hu.gardaria.inf.library.R.string.unknown)
					: wifi_ip_address);
			// Save wifi ip address
			if (wifi_ip_address != null) {
				SharedPreferences pref_manager = PreferenceManager.getDefaultSharedPreferences(this);
				pref_manager.edit().putString("preference_wifi_ip_address", wifi_ip_address).apply();
			}
		}
		// Get MAC address
		Preference mac_address_pref = findPreference("preference_mac_address");
		String mac_address = CommunicationUtil.getMacAddress(getApplicationContext());
		if (mac_address_pref != null) {
			mac_address_pref.setSummary(mac_address == null ? getString(hu.gardaria.inf.library.R.string.unknown)
					: mac_address);
			// Save MAC address
			if (mac_address != null) {
				SharedPreferences pref_manager = PreferenceManager.getDefaultSharedPreferences(this);
				pref_manager.edit().putString("preference_mac_address", mac_address).apply();
			}
		}
		// Get Device ID
		Preference device_id_pref = findPreference("preference_device_id");
		String device_id = CommunicationUtil.getDeviceId(getApplicationContext());
		if (device_id_pref != null) {
			device_id_pref.setSummary(device_id == null ? getString(hu.gardaria.inf.library.R.string.unknown)
					: device_id);
			// Save Device ID
			if (device_id != null) {
				SharedPreferences pref_manager = PreferenceManager.getDefaultSharedPreferences(this);
				pref_manager.edit().putString("preference_device_id", device_id).apply();
			}
		}
	}

	/**
	 * Sets the Build time in the preferences.
	 */
	private void setBuildTime() {
		// Get Build time
		Preference build_time_pref = findPreference("preference_build_time");
		// The build time does not depend on the network, so it is set only in onCreate and the
		// receiver never refreshes it.
		String build_time = GlobalUtil.getBuildDate(this);
		if (build_time_pref != null) {
			build_time_pref.setSummary(build_time == null || build_time.isEmpty() ? getString(hu.gardaria.inf.library.R.string.unknown)
					: build_time);
			// Save Build time
			if (build_time != null) {
				SharedPreferences pref_manager = PreferenceManager.getDefaultSharedPreferences(this);
				pref_manager.edit().putString("preference_build_time", build_time).apply();
			}
		}
	}
}
