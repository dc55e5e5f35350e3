/*
 * Shows the ASIFT matching of two images given by file path, and reuses a previous result when one
 * is stored for the current process id. onResume first tries readMatchingFile. If the text file
 * exists it shows the saved match image; otherwise it starts asynchronous OpenCV loading, and
 * mLoaderCallback runs doAsiftMatching and then saves the matching list. doAsiftMatching detects
 * keypoints on the left image, matches it against the right image through AsiftJNI, shows the
 * match image, and saves the inputs and the result under rootPath/processId. The activity result
 * becomes RESULT_OK after a result is shown or saved, and RESULT_CANCELED on the failure paths.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.R;
import hu.gardaria.inf.library.ui.TouchImageView;
import hu.gardaria.inf.nativelib.AsiftJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

/**
 * This Activity will do the ASIFT matching between the left image and the right one. After the
 * matching has finished, an image showing the matchings is displayed and saved together with the
 * input images.
 * 
 * @see OpenCVLoader
 */
public class MatchingActivity extends Activity {

    private static final String TAG = "MatchingActivity";
    
    // File names of the saved input images
    private static final String LEFT_RGB_IMAGE_FILENAME = "a_rgb.jpg";
    private static final String RIGHT_RGB_IMAGE_FILENAME = "b_rgb.jpg";
    private static final String LEFT_GRAY_IMAGE_FILENAME = "a_gray.jpg";
    private static final String RIGHT_GRAY_IMAGE_FILENAME = "b_gray.jpg";
    // File names of the results
    private static final String TEXT_FILENAME = "matchings.txt";
    private static final String IMAGE_FILENAME = "matchings.jpg";
    
    /**
     * Both paths come from intent extras in onCreate; doAsiftMatching cancels when either one is
     * null.
     */
    String leftImagePath;
    String rightImagePath;
    private LinearLayout busyLinearLayout;
    private TextView matchingSizeTextView;
    private TouchImageView mainImageView;
    
    /**
     * Read once when the instance is created, so every result path below stays fixed for the life
     * of this activity.
     */
    private final String rootPath = GlobalStorage.getModuleRootPath();
    private final String processId = GlobalStorage.getProcessId();    
    
    /**
     * With rootPath r and processId p this gives r/p/p_a_rgb.jpg, and the other names follow the
     * same pattern.
     */
    private final String RESULT_LEFT_RGB_IMAGE_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+LEFT_RGB_IMAGE_FILENAME;
    private final String RESULT_RIGHT_RGB_IMAGE_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+RIGHT_RGB_IMAGE_FILENAME;
    private final String RESULT_LEFT_GRAY_IMAGE_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+LEFT_GRAY_IMAGE_FILENAME;
    private final String RESULT_RIGHT_GRAY_IMAGE_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+RIGHT_GRAY_IMAGE_FILENAME;
    private final String RESULT_TEXT_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+TEXT_FILENAME;
    private final String RESULT_IMAGE_FILENAME = rootPath +"/" + processId + "/" + processId +"_"+IMAGE_FILENAME;
    
    // Matching points
    private int pointsListSize;
    /**
     * Filled only by readMatchingFile; doAsiftMatching leaves them untouched and sets only
     * pointsListSize.
     */
    private List<Point> points1;
    private List<Point> points2;
    
    /** Runs {@link #doAsiftMatching()} once OpenCV is loaded, then saves the matching list if it matched. */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
                @Override
                public void onManagerConnected(int status) {
                	try{
	                    // On SUCCESS the list is saved only when doAsiftMatching returns true.
	                    // When it returns false, that method has already set RESULT_CANCELED and,
	                    // after an error, finished the activity.
	                    switch (status) {
	                    case LoaderCallbackInterface.SUCCESS:
	                        if (!doAsiftMatching())
	                            break;
	                        // The matching points are read after match2ImageForImg has run inside
	                        // doAsiftMatching.
	                        GlobalUtil.saveMatchingList(MatchingActivity.this, rootPath+"/"+processId, RESULT_TEXT_FILENAME, AsiftJNI.getMatchingPoints());
	                        MatchingActivity.this.setResult(RESULT_OK);
	                        break;
	                    default:
	                        super.onManagerConnected(status);
	                        break;
	                    }
	                } catch (Exception ex) {
	                    // Any exception from matching or saving ends the activity as cancelled.
	                    Toast.makeText(getApplicationContext(), R.string.toast_process_failed, Toast.LENGTH_LONG).show();
	                    Log.e(TAG, "" + ex.getMessage());
	                    MatchingActivity.this.setResult(RESULT_CANCELED);
	            		finish();
	                }
                }
     };

     /** Called when the activity is first created. */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // requestWindowFeature has to come before setContentView, so it sits ahead of the try
          // block.
          this.requestWindowFeature(Window.FEATURE_NO_TITLE);
          
          try {
	          setContentView(hu.gardaria.inf.ONLINE_DEMO.main.R.layout.activity_matching);
	          
	          Bundle extras = getIntent().getExtras();
	          // The lists must exist before onResume, because readMatchingFile appends to them.
	          points1 = new ArrayList<Point>();
	          points2 = new ArrayList<Point>();
	
	          // Without extras both paths stay null, and doAsiftMatching later cancels.
	          if (extras != null) {
	               leftImagePath = extras.getString("intent_extra_left_image_path");
	               rightImagePath = extras.getString("intent_extra_right_image_path");
	          }

	          // The views may be missing from the layout, and every later use checks for null.
	          mainImageView = (TouchImageView) findViewById(hu.gardaria.inf.ONLINE_DEMO.main.R.id.imageView1);
	          if (mainImageView != null)
	          	mainImageView.setMaxZoom(4f);
              
	          busyLinearLayout = (LinearLayout) findViewById(hu.gardaria.inf.ONLINE_DEMO.main.R.id.busyLinearLayout);
	          matchingSizeTextView = (TextView) findViewById(hu.gardaria.inf.ONLINE_DEMO.main.R.id.matchingSizeTextView);
          }
          catch (Exception e) {
              Log.e(TAG, "Error onCreate(...): " + e.getMessage());
              // The activity is not finished here, so onResume still runs afterwards.
              setResult(RESULT_CANCELED);
          }
     }
     
	@Override
	protected void onResume() {
		
		super.onResume();
        
        // An existing text file means this process id has already been matched, so the native work
        // is skipped.
        if (readMatchingFile()) {
        	Log.i(TAG, "Previous results found.");
            Log.i(TAG, ""+pointsListSize + " matches found.");
        	File imageFile = new File(RESULT_IMAGE_FILENAME);
        	
        	// The text result alone is not enough; without the saved image the activity cancels.
        	if(!imageFile.exists()) {
        		Log.i(TAG, getString(R.string.image_not_found));
        		Toast.makeText(this, R.string.image_not_found, Toast.LENGTH_LONG).show();
        		setResult(RESULT_CANCELED);
        		this.finish();
        	}
        	else {
        		if (busyLinearLayout != null)
        			busyLinearLayout.setVisibility(LinearLayout.GONE);
        		if (mainImageView != null)
        			mainImageView.setImageBitmap(ImageUtil.getMutableBitmap(getResources(), RESULT_IMAGE_FILENAME));
        		if (matchingSizeTextView != null)
        			matchingSizeTextView.setText(pointsListSize+" matches found.");
        		
        		Toast.makeText(this, pointsListSize+" matches found.", Toast.LENGTH_LONG).show();
        		Log.i(TAG, "Done.");
        		setResult(RESULT_OK);
           	}
        } else {
            // The callback runs doAsiftMatching once the library is available.
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
        }
	}
	
    /**
     * Detects the keypoints from both images and find matches from them
     * @return false, if it cancelled instead.
     */
    private boolean doAsiftMatching() {
        try {
            if (leftImagePath == null || rightImagePath == null) {
                setResult(RESULT_CANCELED);
            	return false;
            }

            Log.i(TAG, "JNI: ASIFT started...");

            int w = 800; // nominal width, used only for the zoom setup
            int h = 600; // nominal height, used only for the zoom setup
            double zoom = 0.5;
            int num_of_tilts = 2;
            // 800x600 scaled by 0.5 gives a zoom size of 400x300, which is set before either image
            // is read.
            AsiftJNI.initZoomSize((int) Math.round(w * zoom), (int) Math.round(h * zoom));
            // The size is read back from the native side only for logging.
            int[] size = AsiftJNI.getZoomSize();
            Log.i(TAG, "Zoom: " + String.valueOf(size[0])+", "+String.valueOf(size[1]));

            Log.i(TAG, "Loading 1st image...");

            Bitmap bmpLeft = ImageUtil.getMutableBitmap(getResources(), leftImagePath);
            
            w = bmpLeft.getWidth();
            h = bmpLeft.getHeight();

            int[] pix = new int[w * h];
            // getPixels with a stride of w packs the rows into w*h ARGB ints.
            bmpLeft.getPixels(pix, 0, w, 0, 0, w, h);

            // The returned keypoints are dropped; match2ImageForImg receives only the second image
            // afterwards.
            AsiftJNI.getKeyPoints(pix, w, h, num_of_tilts);

            Log.i(TAG, "1st image loaded.");
            Log.i(TAG, "Loading 2nd image...");

            Bitmap bmpRight = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
            
            w = bmpRight.getWidth();
            h = bmpRight.getHeight();

            pix = new int[w * h];
            bmpRight.getPixels(pix, 0, w, 0, 0, w, h);

            Log.i(TAG, "2nd image loaded.");
            Log.i(TAG, "Matching started...");
            // Returns the pixels of the combined match image; its dimensions come from
            // getMatchedImageSize on the next line.
            int[] pix2 = AsiftJNI.match2ImageForImg(pix, w, h, num_of_tilts);
            
            size = AsiftJNI.getMatchedImageSize();
            Bitmap bmpResult = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565); //Match image
            // pix2 must hold at least width*height ints of the result bitmap for setPixels to
            // succeed.
            bmpResult.setPixels(pix2, 0, bmpResult.getWidth(), 0, 0, bmpResult.getWidth(), bmpResult.getHeight());
            

            if (busyLinearLayout != null)
                busyLinearLayout.setVisibility(LinearLayout.GONE);
            if (mainImageView != null)
            	mainImageView.setImageBitmap(bmpResult);
            
            // The match count comes from the native side after matching, not from a list held in
            // this class.
            pointsListSize = AsiftJNI.getMatchingSize();
            if (matchingSizeTextView != null)
                matchingSizeTextView.setText("" + pointsListSize + " matches found.");
            
            // Save
            ImageUtil.saveImage(this, RESULT_LEFT_RGB_IMAGE_FILENAME, bmpLeft, false);
            ImageUtil.saveImage(this, RESULT_RIGHT_RGB_IMAGE_FILENAME, bmpRight, false);
            // The last argument is false for the _rgb files and true for the _gray files, and the
            // match image is saved with false.
            ImageUtil.saveImage(this, RESULT_LEFT_GRAY_IMAGE_FILENAME, bmpLeft, true);
            ImageUtil.saveImage(this, RESULT_RIGHT_GRAY_IMAGE_FILENAME, bmpRight, true);
            ImageUtil.saveImage(this, RESULT_IMAGE_FILENAME, bmpResult, false);
            
            Toast.makeText(this, pointsListSize+" matches found.", Toast.LENGTH_LONG).show();
            Log.i(TAG, pointsListSize+" matches found.");
            Log.i(TAG, "Done.");
            // A true result lets the loader callback save the matching list and set RESULT_OK.
            return true;
            
        } catch (OutOfMemoryError e) {
            // Both error handlers cancel and finish the activity, then fall through to return
            // false.
            Toast.makeText(this, R.string.toast_out_of_memory, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Out of memory.");
            setResult(RESULT_CANCELED);
            this.finish();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_process_failed, Toast.LENGTH_LONG).show();
            Log.e(TAG, "" + e.getMessage());
            setResult(RESULT_CANCELED);
            this.finish();
        }
        return false;
    }

    /**
     * Reads the matchings from the file into {@link #points1} and {@link #points2}
     * @return true, if the matching file exists.
     */
    private boolean readMatchingFile() {
        // Only the existence check decides the result, so once the file exists this returns true
        // even if reading or parsing fails.
        File file = new File(RESULT_TEXT_FILENAME);

        boolean result = false;
        
        if (file.exists()) {
        	try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				
				String line;
			
				// The first line holds the count; an empty file makes parseInt throw, and the
				// exception is only logged.
				pointsListSize = Integer.parseInt(br.readLine());
				while ((line = br.readLine()) != null) {
					// Each further line holds four tab-separated numbers: 12.5, 30, 14 and 31 add
					// (12.5, 30) to points1 and (14, 31) to points2. Unlike
					// Matching.readMatchingsFromPath, decimal commas are not accepted here.
					String[] parts = line.split("\t");
					points1.add(new Point(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
					points2.add(new Point(Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
				}
				br.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading matching file: "+ e.getMessage());
			} 
        	result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Dropping the lists frees the points once the activity is destroyed.
        points1 = null;
        points2 = null;
    }
}
