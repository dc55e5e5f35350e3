/*
 * Helpers for test runs stored under GlobalUtil.IMAGE_DIR: one lists the numbered test folders for
 * a selection list, one counts the patch files inside a folder, and one writes normal and distance
 * results to a text file. They share no state; the folder names returned by searchForTestFolders
 * are the kind of name countPatches takes.
 */
package hu.gardaria.inf.util;

import android.util.Log;
import android.util.SparseArray;

import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class Test {
    private static final String TAG = "TestLoader";
    private static final String ALL = "All";
    
    public static CharSequence[] searchForTestFolders(boolean showAll) {
        ArrayList<CharSequence> result = new ArrayList<CharSequence>();
        // The optional "All" entry always comes first, ahead of the folder names.
        if (showAll) {
            result.add(ALL);
        }
        File root = new File(GlobalUtil.IMAGE_DIR);
        File[] children = root.listFiles();
        // listFiles returns null when the path is missing or not a directory, which leaves an
        // empty or All-only list.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    try {
                        // Only directories whose names parse as int are kept; the parsed value is
                        // discarded and the name is added as text, so "007" stays "007".
                        Integer.parseInt(children[i].getName());
                        result.add(children[i].getName());
                    } catch (NumberFormatException ex) {
                        Log.d(TAG, children[i].getName() + " cannot be parsed to int.");
                    }
                }
            }
        }
        return result.toArray(new CharSequence[0]);
    }
    
    public static int countPatches(String folderName) {
        int result = 0;
        File root = new File(GlobalUtil.IMAGE_DIR + File.separator + folderName);
        File[] children = root.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Counts files named roi_ followed by anything and ending in .txt; subfolders and
                // other files are ignored, and a missing folder counts 0.
                if (children[i].isFile() && children[i].getName().startsWith("roi_") && children[i].getName().endsWith(".txt")) {
                    result++;    
                }
            }
        }
        return result;
    }
    
    public static void saveResults(SparseArray<Vector3D> normals, SparseArray<Double> distances, String folderName, String timestamp) {
        // The path is plain concatenation, so folderName needs its own trailing separator, e.g.
        // "/a/b/" plus "123" gives /a/b/123results.txt.
        File file = new File(folderName + timestamp + "results.txt");
        file.getParentFile().mkdirs();
        OutputStreamWriter out;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file));
            // Walks the normals' keys in ascending order and looks up the distance under the same
            // key, writing one line "x y z distance" ending in CRLF.
            for (int i = 0; i < normals.size(); i++) {
                int index = normals.keyAt(i);
                Vector3D normal = normals.get(index);
                double distance = distances.get(index);
                out.append(Double.toString(normal.x));
                out.append(" ");
                out.append(Double.toString(normal.y));
                out.append(" ");
                out.append(Double.toString(normal.z));
                out.append(" ");
                out.append(Double.toString(distance));
                out.append("\r\n");
                out.flush();
            }
            out.close();
        } catch (IOException e) {
            // A write failure is only logged; rows already flushed stay in the file.
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
