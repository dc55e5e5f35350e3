/*
 * Wraps the native ASIFT routines in a pipeline step that either detects keypoints on one image or
 * matches keypoint lists, and reports each result through the finished listener. Each entry point
 * first makes sure the OpenCV native library can be used. The public methods probe with a new Mat
 * and fall back to asynchronous loading through a loader callback, while run always loads
 * asynchronously and then detects and matches both images in one pass. The AsiftJNI calls follow a
 * fixed order: initZoomSize, then image or keypoint setup, then matching, and later calls receive
 * only part of the data. readMatchings and readMatchingsFromPath parse a saved matching text file
 * into a flat float array and do not touch the instance.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.nativelib.AsiftJNI;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class Matching extends PipelineSegment {


    private static final String TAG = "Matching";

    /**
     * Scale factor for the zoom size given to initZoomSize, so an 800x600 image gives 400x300.
     */
    private static final double ZOOM = 0.5;
    /**
     * Passed unchanged to every AsiftJNI call that takes a tilt count, so detection and matching
     * use the same setting.
     */
    private static final int NUM_OF_TILTS = 2;

    /* OpenCV loader callbacks */
    /** Runs {@link #doAsiftMatching()} once OpenCV is loaded */
    private BaseLoaderCallback mCalcAndMatch = new  BaseLoaderCallback(this.context) {
        @Override
        public void onManagerConnected(int status) {
            // Only SUCCESS starts the work; any other status goes to the base class handling, and
            // the same pattern holds for the two callbacks below.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    doAsiftMatching();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Receives TYPE_KEYPOINTS or TYPE_MATCHING results; when it is null, results are computed but
     * only logged or dropped.
     */
    protected ReconstructionPipeline.IFinishedListener mFinishedListener;

    /**
     * Runs calculateAsiftKeyPoints when calculateKeyPointsFromImage found that the library still
     * had to be loaded.
     */
    private BaseLoaderCallback mGetKeyPointsCallback = new  BaseLoaderCallback(this.context) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    calculateAsiftKeyPoints();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };
    /**
     * Runs matchKeyPointsWithOrsa when matchKeyPoints found that the library still had to be
     * loaded.
     */
    private BaseLoaderCallback mMatchKeyPointsCallback = new  BaseLoaderCallback(this.context) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    matchKeyPointsWithOrsa();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /** The first image */
    private Mat leftImage; // LEFT
    /** The second image */
    private Mat rightImage; // RIGHT


    /** The keypoints got from the detection of the first image */
    private float[] keyPoints1;
    /** The keypoints got from the detection of the second image */
    private float[] keyPoints2;

    /**
     * Leaves both images unset, so run would return without work; suited to
     * calculateKeyPointsFromImage and the keypoint setters.
     */
    public Matching(Context context){
        this.context = context;
    }

    public Matching(Context context, Mat leftImage, Mat rightImage){
        this.context = context;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
    }

    public float[] getKeyPointsFromImageA() {
        return keyPoints1;
    }

    public void setKeyPointsFromImageA(float[] keyPoints1) {
        this.keyPoints1 = keyPoints1;
        // The whole list goes to the native side at once with its length; a null argument throws
        // NullPointerException here.
        AsiftJNI.setKeyPoints1(this.keyPoints1, this.keyPoints1.length, NUM_OF_TILTS);

    }

    public float[] getKeyPointsFromImageB() {
        return keyPoints2;
    }

    public void setKeyPointsFromImageB(float[] keyPoints2) {
        // Unlike the A setter, this only stores the array, which matchKeyPointsWithOrsa later
        // hands to native code.
        this.keyPoints2 = keyPoints2;
    }


    public void calculateKeyPointsFromImage(Mat image) {
        // Stored as the left image because calculateAsiftKeyPoints reads only leftImage; any
        // earlier left image is replaced.
        leftImage = image;
        try {
            Log.d(TAG, "Mat m = new Mat();");
            // Creating a Mat throws UnsatisfiedLinkError while the OpenCV native library is not
            // loaded, which selects the asynchronous path below. Context must be an Activity, or
            // the cast throws an exception that is not caught here.
            new Mat();
            Log.d(TAG, "calculateAsiftKeyPoints();");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    calculateAsiftKeyPoints();
                }
            });

        } catch (UnsatisfiedLinkError ex) {
            Log.d(TAG, "OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mGetKeyPointsCallback);");
            // After a successful load the callback runs calculateAsiftKeyPoints, so both paths end
            // in the same method.
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mGetKeyPointsCallback);
        }
    }

    public void matchKeyPoints() {
        try {
            // Same library probe as in calculateKeyPointsFromImage.
            new Mat();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    matchKeyPointsWithOrsa();
                }
            });
        } catch (UnsatisfiedLinkError ex) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mMatchKeyPointsCallback);
        }
    }

    @Override
    public void run() {
        // Always loads asynchronously; the callback then detects and matches both images.
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, context, mCalcAndMatch);
    }

    private void calculateAsiftKeyPoints() {
        // Needs an image set by calculateKeyPointsFromImage or by the three-argument constructor.
        if (leftImage == null) {
            Log.d(TAG, "leftImage null...");
            return ;
        }
        try {
            int w = leftImage.width();
            int h = leftImage.height();

            Log.i(TAG, "JNI: ASIFT keypoints detection started...");

            Log.i(TAG, "Initializing parameters...");
            Log.i(TAG, "Zoom: " + (int) Math.round(w * ZOOM) + "x" + (int) Math.round(h * ZOOM));
            Log.i(TAG, "Number of tilts: " + NUM_OF_TILTS);

            // The image size is scaled by ZOOM and rounded, so 801x600 gives 401x300 because 400.5
            // rounds up.
            AsiftJNI.initZoomSize((int) Math.round(w * ZOOM), (int) Math.round(h * ZOOM));

            Log.i(TAG, "Loading image...");


            // The Mat is converted to an ARGB_8888 bitmap of the same size so that its pixels can
            // be read as packed ints.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(leftImage, bitmap);

            int[] pix = new int[w * h];
            // A stride of w reads the rows back to back into w*h ints, for example 480000 for
            // 800x600.
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);

            Log.i(TAG, "Image loaded.");
            Log.i(TAG, "Keypoint detection started...");
            // The returned list replaces keyPoints1 and can be read through
            // getKeyPointsFromImageA.
            keyPoints1 = AsiftJNI.getKeyPoints(pix, w, h, NUM_OF_TILTS);

            Log.i(TAG, "Done.");
            if (mFinishedListener != null) {
                // The listener gets this instance rather than the array and reads the keypoints
                // through the getters.
                mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_KEYPOINTS, this);
            }
            else {
                Log.d(TAG, "mFinishedListener not set");
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }
    }

    private void matchKeyPointsWithOrsa() {

        // Both lists are required, although only keyPoints2 goes to the native call below; the
        // first list is handed over separately by setKeyPointsFromImageA.
        if (keyPoints1 == null || keyPoints2 == null) {
            Log.d(TAG, "Keypoint "+ (keyPoints1 == null ? "1" : "2") + " is null");
            return ;
        }

        try {
            Log.i(TAG, "JNI: ASIFT + ORSA matching started...");

            float[] matchings = AsiftJNI.matchKeyPointLists(this.keyPoints2, this.keyPoints2.length, NUM_OF_TILTS);

            Log.i(TAG, "Done.");

            if (mFinishedListener != null) {
                // The array is wrapped in an Object array, the same shape that doAsiftMatching
                // reports.
                mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_MATCHING, new Object[] {matchings});
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detects the keypoints from both images and find matches from them
     */
    private void doAsiftMatching() {
        try {
            // Both images are required; otherwise the method returns without calling the listener.
            if (leftImage == null || rightImage == null) return;

            Log.i(TAG, "JNI: ASIFT keypoints detection started...");

            int w = leftImage.width();
            int h = leftImage.height();
            Log.i(TAG, "Initializing parameters...");
            Log.i(TAG, "Zoom: " + (int) Math.round(w * ZOOM) + "x" + (int) Math.round(h * ZOOM));
            Log.i(TAG, "Number of tilts: " + NUM_OF_TILTS);

            AsiftJNI.initZoomSize((int) Math.round(w * ZOOM), (int) Math.round(h * ZOOM));

            Log.i(TAG, "Loading 1st image...");

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(leftImage, bitmap);

            int[] pix = new int[w * h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);

            Log.i(TAG, "Keypoint detection started...");
            // The first image goes to the native side before the second is loaded, and w and h are
            // read again because the second image may have a different size.
            AsiftJNI.initImage1(pix, w, h, NUM_OF_TILTS);


            Log.i(TAG, "Loading 2nd image...");

            w = rightImage.width();
            h = rightImage.height();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Utils.matToBitmap(rightImage, bitmap);

            pix = new int[w*h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);

            Log.i(TAG, "2nd image loaded.");
            Log.i(TAG, "Matching started...");
            // The count is only logged; the points themselves are fetched through
            // getMatchingPoints when the listener is notified.
            int size = AsiftJNI.match2ImageForNum(pix, w, h, NUM_OF_TILTS);

            Log.i(TAG, "Matching size: "+size);

            Log.i(TAG, "Done.");

            if (mFinishedListener != null) {
                mFinishedListener.onFinishedListener(ReconstructionPipeline.TYPE_MATCHING ,new Object[]{AsiftJNI.getMatchingPoints()});
            }

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFinishedListener(ReconstructionPipeline.IFinishedListener iFinishedListener) {
        this.mFinishedListener = iFinishedListener;
    }

    public static float[] readMatchings(String processId) {

        // For process id p1 the path is IMAGE_DIR/p1/p1_matchings.txt.
        String filename = GlobalUtil.IMAGE_DIR+ "/" + processId + "/" + processId +"_matchings.txt";

        return readMatchingsFromPath(filename);
    }

    public static float[] readMatchingsFromPath(String filename) {

        // Stays null when the file is missing, cannot be read, or is empty.
        float[] matchings = null;

        FileReader fr;
        try {

            fr = new FileReader(filename);

            BufferedReader br = new BufferedReader(fr);

            String line;
            int count = 0;
            // first line holds the number of matchings, each further line one matching
            if ((line = br.readLine()) != null) {
                int size = Integer.parseInt(line);
                // Each matching takes four floats, so a count of 3 gives an array of 12.
                matchings = new float[size*4];
            }

            while ((line = br.readLine()) != null) {

                line = line.replaceAll(",", ".");
                String[] values = line.split("\\s+");

                // The header count must be at least the number of data lines, or the index runs
                // past the array end; that error and number parsing errors are not caught by the
                // handlers below.
                matchings[count]   = Float.valueOf(values[0]);
                matchings[count+1] = Float.valueOf(values[1]);
                matchings[count+2] = Float.valueOf(values[2]);
                matchings[count+3] = Float.valueOf(values[3]);
                count+=4;
            }

            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return matchings;
    }
}
