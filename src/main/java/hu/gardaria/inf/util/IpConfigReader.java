/*
 * Reads a tab-separated table from a fixed file on external storage into a static map and keeps it
 * for later calls. Each line with exactly three fields maps its second field to its third; the
 * first field is ignored and other lines are skipped. getIpAddresses reads the file only while the
 * cached map is null or empty, so a missing or empty file is retried on every call.
 */
package hu.gardaria.inf.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import hu.gardaria.inf.library.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

public class IpConfigReader {

    private static final String TAG = "IpConfigReader";
    private static final String CONFIG_DIRECTORYPATH = "/Collaborative/Files/";
    private static final String CONFIG_FILENAME = "ipconfig.txt";
    private static final String CONFIG_FILEPATH = Environment.getExternalStorageDirectory() + CONFIG_DIRECTORYPATH + CONFIG_FILENAME;
    
    private static HashMap<String, String> ipAddresses;
    
    /**
     * Does nothing without a context, which the toast for a missing file needs.
     */
    private static void readConfig(Context context) {
        if (context != null) {
            try {
                File configFile = new File(CONFIG_FILEPATH);
                if (configFile.exists()) {
                    Log.i(TAG, "IP config file found: " + CONFIG_FILEPATH);
                    // The map is replaced before reading, so a read that fails midway keeps only
                    // the lines parsed so far.
                    ipAddresses = new HashMap<String, String>();
                    BufferedReader br = new BufferedReader(new FileReader(configFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] values = line.split("\t");
                        if (values.length == 3) {
                            // A repeated key keeps the value from its later line.
                            ipAddresses.put(values[1], values[2]);
                        }
                    }
                    br.close();
                } else {
                    Log.e(TAG, "IP config not found: " + CONFIG_FILEPATH);
                    Toast.makeText(context, R.string.toast_ip_config_not_found, Toast.LENGTH_LONG).show(); 
                    
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading IP config file: " + e.getMessage());
            }
        }
    }

    public static HashMap<String, String> getIpAddresses(Context context) {
        if (ipAddresses == null || ipAddresses.isEmpty()) { 
            readConfig(context);
        }
        // May return null when nothing has been read yet, e.g. with a null context or a missing
        // file on the first call.
        return ipAddresses;
    }
    
}
