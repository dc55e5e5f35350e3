package hu.gardaria.inf.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static accessors for app settings. Each getter returns the same default for a null context as
 * for a missing key.
 */
public class SettingsReader {

    // Demo modes
    public static final int DEMO_MODE_NONE = 0;
    public static final int DEMO_MODE_ONLINE_DEMO = 1;
    public static final int DEMO_MODE_OFFLINE_DEMO = 2;
    public static final int DEMO_MODE_OBJ_DEMO = 3;
    public static final int DEMO_MODE_3CAM_DEMO = 4;
    public static final int DEMO_MODE_FULL_DEMO = 5;
    public static final int DEMO_MODE_ONLINE_DEMO_NO_CAM = 6;
    public static final int DEMO_MODE_3CAM_DEMO_NO_CAM = 7;
    public static final int DEMO_MODE_FULL_DEMO_NO_CAM = 8;
    /**
     * This negative mode, like NONE, OFFLINE_DEMO and OBJ_DEMO, makes getIsDEMO return false.
     */
    public static final int DEMO_MODE_BA_TEST = -2;

    /**
     * This class never assigns demo_mode after initialization, so getDemoMode returns
     * DEMO_MODE_ONLINE_DEMO unless it is changed here.
     */
    private static int demo_mode = DEMO_MODE_ONLINE_DEMO;

    // Preference keys
    public static final String KEY_PREF_LOCAL_PIPELINE = "preference_local_pipeline";
    /**
     * These strings are the keys under which the values are stored. Renaming a key leaves earlier
     * saved values unread.
     */
    public static final String KEY_PREF_SEND_DATA = "preference_send_data";
    public static final String KEY_PREF_CALC_MATCH = "preference_calc_match";
    public static final String KEY_PREF_AUTO_SENSOR = "preference_auto_sensor";
    public static final String KEY_PREF_CALC_KP = "preference_calc_kp";
    public static final String KEY_PREF_PARALLEL_PATCHFINDER = "preference_parallel_patchfinder";
    public static final String KEY_PREF_SAVE_OBJ = "preference_save_obj";
    public static final String KEY_PREF_OPEN_VIEWER = "preference_open_viewer";
    public static final String KEY_PREF_HALF_SIZE = "preference_half_size";
    public static final String KEY_PREF_QUARTER_SIZE = "preference_quarter_size";
    public static final String KEY_PREF_MAC_ADDRESS = "preference_mac_address";
    public static final String KEY_PREF_DEVICE_ID = "preference_device_id";
    public static final String KEY_PREF_BUILD_TIME = "preference_build_time";
    public static final String KEY_PREF_AUTO_CAMERA_PREVIEW_ROTATION = "preference_auto_camera_preview_rotation";
    public static final String KEY_PREF_LOCAL_IP = "preference_local_ip_address";
    public static final String KEY_PREF_WIFI_IP = "preference_wifi_ip_address";
    public static final String KEY_DEMO_IP = "pref_demo_ip";

    /**
     * @return the DEMOIPS saved in file, without the device's own IP
     */
    public static ArrayList<String> getDEMOIPS(Context ctx) {

        // Each line of the file becomes one entry as written, with no trimming, and empty lines
        // are kept. A missing file gives an empty list. An IOException keeps the lines read so
        // far.
        ArrayList<String> res = new ArrayList<String>();
        File f = new File(Environment.getExternalStorageDirectory()
                + "/Collaborative/Files/demo_ip.txt");
        if (f.exists()) {

            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = br.readLine()) != null) {
                    res.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        // own_ip is null while Wi-Fi has no address; then nothing is removed. ctx is passed on
        // unchecked.
        final String own_ip = CommunicationUtil.getWifiIpAddress(ctx);
        // i advances only when nothing was removed, so repeated own addresses all go. Example: [a,
        // own, own, b] becomes [a, b].
        for (int i = 0; i < res.size();) {

            if (res.get(i).equals(own_ip)) {

                res.remove(i);
            } else
                i++;
        }

        Log.d("SettingsReader", "getDEMOIPS: " + res.toString());
        return res;
    }

    /**
     * @param ctx
     *            the context used to read the demo_ip from Shared Preferences
     * @return the DEMOIP saved in file, or the one in Shared Preferences
     */
    public static String getDEMOIP(Context ctx) {

        // the demo ip can also be read from Collaborative/Files/demo_ip.txt
        // on the external storage
        String res = "";
        // A non-empty first line of the file takes precedence over the stored preference.
        File f = new File(Environment.getExternalStorageDirectory()
                + "/Collaborative/Files/demo_ip.txt");
        if (f.exists()) {

            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                // readLine returns null for an empty file, so res may be null from here on.
                res = br.readLine();
                if (res != null && !(res.isEmpty()))
                    return res;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        // Without a context, the result may be "" when the file is missing, null when it is empty,
        // or an empty first line.
        if (ctx == null)
            return res;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // The file's value, possibly null, is the default when no preference is stored.
        return preferences.getString(KEY_DEMO_IP, res);
    }

    /**
     * @return mode of demo
     */
    public static int getDemoMode() {

        return demo_mode;
    }

    /**
     * @return whethen set to demo mode
     */
    public static boolean getIsDEMO() {

        // True for the online, 3-camera and full modes and their no-camera variants.
        return ((demo_mode == DEMO_MODE_ONLINE_DEMO)
                || (demo_mode == DEMO_MODE_3CAM_DEMO)
                || (demo_mode == DEMO_MODE_FULL_DEMO)
                || (demo_mode == DEMO_MODE_FULL_DEMO_NO_CAM)
                || (demo_mode == DEMO_MODE_3CAM_DEMO_NO_CAM)
                || (demo_mode == DEMO_MODE_ONLINE_DEMO_NO_CAM));
    }

    /**
     * 
     * @param ctx
     *            the context of the application
     * @return true if automatic sensor service is set, else false
     */
    public static boolean isAutomaticSensorService(final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            return preferences.getBoolean(KEY_PREF_AUTO_SENSOR, false);
        }
    }

    /**
     * Returns whether the local pipeline was set in the settings
     * 
     * @param ctx
     *            The app's context
     * @return whether the local pipeline is set, always false if the ctx is
     *         null
     */
    public static boolean isLocalPipeline(final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_LOCAL_PIPELINE, false);
        }
    }

    /**
     * Returns true if the pictures should be sent
     * 
     * @param ctx
     *            The app's context
     * @return true if the images should be sent to server
     */
    public static boolean isSendData(final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            return prefs.getBoolean(KEY_PREF_SEND_DATA, false);
        }
    }

    /**
     * Returns true if matching feature points should be calculated
     * 
     * @param ctx
     *            The app's context
     * @return true if matchings should be calculated, always true if the ctx
     *         is null
     */
    public static boolean isCalcMAtchings(final Context ctx) {
        // Matchings, keypoints, the parallel patchfinder and the viewer default to true. The other
        // flags default to false.
        if (ctx == null) {
            return true;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_CALC_MATCH, true);
        }
    }

    /**
     * Returns true, if keypoints of the processed image should be calculated
     * 
     * @param ctx
     *            The app's context
     * @return true if keypoints should be calculated
     */
    public static boolean isCalcKeypoints(final Context ctx) {
        if (ctx == null) {
            return true;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_CALC_KP, true);
        }
    }

    /**
     * Returns true if the patchfinder should run in parallel
     * 
     * @param ctx
     *            The app's context
     * @return the parallel patchfinder setting, always true if the ctx is null
     */
    public static boolean isParallelPatchfinder(final Context ctx) {
        if (ctx == null) {
            return true;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_PARALLEL_PATCHFINDER, true);
        }
    }

    /**
     * Returns true if the result should be saved in the '.obj' format
     * 
     * @param ctx
     *            The app's context
     * @return the save as OBJ setting, always false if the ctx is null
     */
    public static boolean isSaveAsOBJ(final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_SAVE_OBJ, false);
        }
    }

    /**
     * Returns true if the result should be opened in the viewer
     * 
     * @param ctx
     *            The app's context
     * @return true if a model should be opened
     */
    public static boolean isShowInViewer(final Context ctx) {
        if (ctx == null) {
            return true;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_OPEN_VIEWER, true);
        }
    }

    /**
     * Returns whether the pictures taken has to be at half-size or not
     * 
     * @param ctx
     *            The app's context
     * @return true if allowed, else false
     */
    public static boolean isHalfSizeReductionAllowed(final Context ctx) {
        // The half-size and quarter-size flags are read independently, and both can be true at
        // once.
        if (ctx == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_HALF_SIZE, false);
        }
    }

    /**
     * Returns whether the pictures taken has to be at quarter-size or not
     * 
     * @param ctx
     *            The app's context
     * @return true if allowed, else false
     */
    public static boolean isQuarterSizeReductionAllowed(final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_QUARTER_SIZE, false);
        }
    }

    /**
     * Returns true if the camera's preview should dynamically be rotated
     * 
     * @param ctx
     *            The app's parent context
     * @return true if camera preview can be rotated dynamically
     */
    public static boolean isAutocCameraPreviewRotationAllowed(
            final Context ctx) {
        if (ctx == null) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(KEY_PREF_AUTO_CAMERA_PREVIEW_ROTATION, false);
        }
    }

    /**
     * Returns the mac address of the device
     * 
     * @param ctx
     *            The app's context
     * @return the MAC address of the device
     */
    public static String getMacAddress(final Context ctx) {
        // Null both when ctx is null and when no address has been stored.
        if (ctx == null) {
            return null;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString(KEY_PREF_MAC_ADDRESS, null);
        }
    }

    /**
     * Returns the device's id stored in the preferences.
     * 
     * @param ctx
     *            The app's context
     * @return the device's id
     */
    public static String getDeviceId(final Context ctx) {
        // Null both when ctx is null and when no id has been stored.
        if (ctx == null) {
            return null;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString(KEY_PREF_DEVICE_ID, null);
        }
    }
}
