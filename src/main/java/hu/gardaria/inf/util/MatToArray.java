/*
 * Converts between OpenCV Mat objects, Vector3D values and plain Java arrays, all as static
 * helpers with no shared state. Array-to-Mat helpers lay values out row by row at index row * cols
 * + col, and the Mat-to-array helpers read them back in the same order, so a flat array and a Mat
 * round-trip through these methods. unDump rebuilds a single-channel Mat of a chosen element type
 * from the text that Mat.dump() produces.
 */
package hu.gardaria.inf.util;

import android.util.Log;

import hu.gardaria.inf.openglviewer.Primitives.Vector3D;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatToArray {
    /**
     * Returns a 3D vector from the first three elements of the mat
     */
    public static Vector3D getVector3DFromMat(Mat mat, boolean column) {
        Vector3D v;
        if (column) {
            // Reads only channel 0 of the first three cells, so the Mat needs at least three rows
            // for a column or three columns for a row.
            v = new Vector3D(mat.get(0, 0)[0], mat.get(1, 0)[0], mat.get(2, 0)[0]);
        } else {
            v = new Vector3D(mat.get(0, 0)[0], mat.get(0, 1)[0], mat.get(0, 2)[0]);
        }
        return v;
    }
    
    /**
     * Returns a mat with 3 elements
     */
    public static Mat getMatFromVector3D(Vector3D v, boolean column) {
        Mat m;
        if (column) {
            // CV_64FC1 stores the double components without narrowing.
            m = new Mat(3, 1, CvType.CV_64FC1);
            m.put(0, 0, new double[]{v.x});
            m.put(1, 0, new double[]{v.y});
            m.put(2, 0, new double[]{v.z});
        } else {
            m = new Mat(1, 3, CvType.CV_64FC1);
            m.put(0, 0, new double[]{v.x});
            m.put(0, 1, new double[]{v.y});
            m.put(0, 2, new double[]{v.z});
        }
        return m;
    }
    
    /**
     * Returns a Mat with specified rows and cols from the specified array
     */
    public static Mat getMatFromArray(float[] array, int rows, int cols) {
        Mat m = null;
        // A size mismatch returns null instead of a Mat, e.g. 9 values with rows 3 and cols 4.
        if (array.length == (rows * cols)) {
            // Values go into a 32-bit float Mat one cell at a time through put, which takes
            // doubles and converts them to the Mat's depth.
            m = new Mat(rows, cols, CvType.CV_32FC1);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    m.put(row, col, new double[]{array[row * cols + col]});
                }
            }
        }
        return m;
    }
    
    /**
     * Returns a Mat with specified rows and cols from the specified array
     */
    public static Mat getMatFromArray(double[] array, int rows, int cols) {
        Mat m = null;
        if (array.length == (rows * cols)) {
            m = new Mat(rows, cols, CvType.CV_64FC1);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    m.put(row, col, new double[]{array[row * cols + col]});
                }
            }
        }
        return m;
    }
    
    /**
     * Goal: Getting back Mat from dump string with specified type. 
     * Problem: dump method does not check the m's type; instead it casts the values to double. 
     * Solution: dim(dump) -> Mat dim, fill the Mat by unDumping with specified type
     * @param dump Dumped Mat, see Mat.dump()
     * @param elementsClass Supported: int.class, float.class, double.class, byte.class
     */
    public static Mat unDump(String dump, Class<?> elementsClass) {
    	Log.d("MatToArray", dump);
    	Mat res = null;
        String[][] m = null;
        
        // get rows
        String[] rows = dump.replaceAll("[\\s\\[\\]]", "").split(";");
        // get elements
        for (int i = 0; i < rows.length; i++) {
            String[] values = rows[i].split(",");
            // instantiate array if not already
            if (m == null) {
                // The column count comes from the first row; each later row replaces its slot
                // whole, and the Mat below is sized from m[0].
                m = new String[rows.length][values.length];
            }
            m[i] = values;
        }
        
        // create respective Mat object as large as dump
        // un-dump dump doing type casting
        if (m.length > 0) {
            // Only the four listed element classes produce a Mat; each parses the text with the
            // matching parser before put converts it to the Mat's depth.
            if (elementsClass == float.class) {
                res = new Mat(m.length, m[0].length, CvType.CV_32FC1);
                for (int i = 0; i < m.length; i++) {
                    for (int j = 0; j < m[i].length; j++) {
                        res.put(i, j, new double[]{Float.parseFloat(m[i][j])});
                    }
                }
            } else if (elementsClass == int.class) {
                res = new Mat(m.length, m[0].length, CvType.CV_32SC1);
                for (int i = 0; i < m.length; i++) {
                    for (int j = 0; j < m[i].length; j++) {
                        res.put(i, j, new double[]{Integer.parseInt(m[i][j])});
                    }
                }
            } else if (elementsClass == double.class) {
                res = new Mat(m.length, m[0].length, CvType.CV_64FC1);
                for (int i = 0; i < m.length; i++) {
                    for (int j = 0; j < m[i].length; j++) {
                        res.put(i, j, new double[]{Double.parseDouble(m[i][j])});
                    }
                }
            } else if (elementsClass == byte.class) {
                res = new Mat(m.length, m[0].length, CvType.CV_8UC1);
                for (int i = 0; i < m.length; i++) {
                    for (int j = 0; j < m[i].length; j++) {
                        // unsigned: a dump writes 0..255
                        res.put(i, j, new double[]{Integer.parseInt(m[i][j])});
                    }
                }
            }
        }
        Log.d("MatToArray", res.dump());
        Log.d("MatToArray", res.toString());
        return res;
    }
    
    public static double[][] getArrayFromMat1channel(Mat m) {
        // height() is the row count and width() the column count; only channel 0 of each cell is
        // copied.
        double[][] res = new double[m.height()][m.width()];
        for (int i = 0; i < m.height(); i++) {
            for (int j = 0; j < m.width(); j++) {
                res[i][j] = m.get(i, j)[0];
            }
        }
        return res;
    }
    
    public static double[][] getDoubleArrayFromFloatArray(float[] f, int dim) {
        // Integer division drops a trailing partial row, e.g. 7 values with dim 3 give 2 rows and
        // the seventh value is left out.
        double[][] res = new double[f.length/dim][dim];
        for (int i = 0; i < f.length/dim; i++) {
            for (int j = 0; j < dim; j++) {
                res[i][j] = f[i * dim + j];
            }
        }
        return res;
    }
    
    public static double[] getDoubleArrayFromMat1channel(Mat m) {
        double[] res = new double[m.height() * m.width()];
        for (int i = 0; i < m.height(); i++) {
            for (int j = 0; j < m.width(); j++) {
                // Flattens row by row, so in a 2x3 Mat cell (1, 0) lands at index 3.
                res[i * m.width() + j] = m.get(i, j)[0];
            }
        }
        return res;
    }
    
    public static float[] getFloatArrayFromMat1channel(Mat m) {
        float[] res = new float[m.height() * m.width()];
        for (int i = 0; i < m.height(); i++) {
            for (int j = 0; j < m.width(); j++) {
                res[i * m.width() + j] = (float)m.get(i, j)[0];
            }
        }
        return res;
    }
    
    public static float[] getFloatArrayFromDoubleArrays(double[][] a) {
        float[] res = null;
        if (a != null && a.length > 0) {
            // The output length comes from the first row, so every row is taken to have that
            // length; a null or empty outer array gives null.
            res = new float[a.length * a[0].length];
            for (int i = 0; i < a.length; i++) {
                for (int j = 0; j < a[i].length; j++) {
                    res[i * a[i].length + j] = (float)a[i][j];
                }
            }
        }
        return res;
    }
}
