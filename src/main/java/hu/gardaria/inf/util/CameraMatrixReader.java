/*
 * Loads a 3x3 camera matrix as nine floats from a text file on external storage. The public reader
 * first expects each line to hold nine tab-separated values; on the first line that does not, it
 * closes the file and hands the path to the private reader, which expects one value per line. Both
 * accept a comma as decimal separator, log what they find, and return null when the file is
 * missing or any read or parse fails.
 */
package hu.gardaria.inf.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CameraMatrixReader {

    private static final String TAG = "CameraMatrixReader";
    private static final String CONFIG_DIRECTORYPATH = "/Collaborative/Files/";
    private static final String CONFIG_FILENAME = "camera_matrix.txt";
    /**
     * Absolute path built once when the class loads, from the external storage root plus the fixed
     * folder and file name.
     */
    public static final String CONFIG_FILEPATH = Environment.getExternalStorageDirectory() + CONFIG_DIRECTORYPATH + CONFIG_FILENAME;
    
    /**
     * Gets a 9-sized array of float values from a specified file.
     * Other elements of the config file should be sized 9 and delimited with tabulators.
     */
    public static float[] getCameraMatrixFromFile() {
        return getCameraMatrixFromFile(CONFIG_FILEPATH);
    }
    
    public static float[] getCameraMatrixFromFile(String filePath) {
        float[] cameraMatrix = null;
        BufferedReader br = null;
        try {
            File configFile = new File(filePath);
            if (configFile.exists()) {
                Log.i(TAG, "Camera matrix file found: " + filePath);
                cameraMatrix = new float[9];
                br = new BufferedReader(new FileReader(configFile));
                String line;
                while ((line = br.readLine()) != null) {
                    // Commas become dots before parsing, so a field written as 1,5 is read as 1.5.
                    String[] values = line.replaceAll(",", ".").split("\t");
                    // A one-value-per-line file gives length 1 here on its first line, which
                    // routes it to the second format.
                    if (values.length != 9) {
                        br.close();
                        // trying to load with format2
                        cameraMatrix = getCameraMatrixFromFileFormat2(filePath);
                        return cameraMatrix;
                    } else {
                        // Each nine-value line overwrites the same array, so with several valid
                        // lines the last one wins; an empty file returns nine zeros.
                        for (int i = 0; i < 9; i++) {
                            cameraMatrix[i] = Float.parseFloat(values[i]);
                        }
                    }
                }
                br.close();
            } else {
                Log.e(TAG, "Camera matrix not found: " + filePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading camera matrix file: " + e.getMessage());
            cameraMatrix = null;
        } finally {
            // Closes again in case an exception skipped the close calls inside the try block.
            try { if (br != null) br.close(); } catch (IOException e) { }
        }
        return cameraMatrix;
        
    }
    
    /**
     * values are delimited with line breaks
     */
    private static float[] getCameraMatrixFromFileFormat2(String filePath) {
        float[] cameraMatrix = null;
        BufferedReader br = null;
        try {
            File configFile = new File(filePath);
            if (configFile.exists()) {
                Log.i(TAG, "Camera matrix file found: " + filePath);
                cameraMatrix = new float[9];
                br = new BufferedReader(new FileReader(configFile));
                String line;
                int index = 0;
                // Lines fill the array in order; fewer than nine lines leave the rest at 0, while
                // a tenth line or a blank line throws, which the catch turns into a null result.
                while ((line = br.readLine()) != null) {
                    cameraMatrix[index++] = Float.valueOf(line.replaceAll(",", "."));
                }
                br.close();
            } else {
                Log.e(TAG, "Camera matrix not found: " + filePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading camera matrix file: " + e.getMessage());
            try {
                cameraMatrix = null;
            } catch (Exception ex) {
                Log.e(TAG, "Error reading camera matrix file: " + ex.getMessage());
            }
        } finally {
            try { if (br != null) br.close(); } catch (IOException e) { }
        }
        return cameraMatrix;
        
    }
    
}
