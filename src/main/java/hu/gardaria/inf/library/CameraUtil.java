/*
 * Static helpers that open and configure a camera through the legacy android.hardware.Camera API
 * and save per-photo sensor metadata as text. A caller opens a camera with getCameraInstance,
 * which records the opened id in the static field mCameraId. setCameraDisplayOrientation later
 * reads that field, so the camera should be opened through this class before its orientation is
 * set. Each configuration helper reads the camera's Parameters, changes one setting, writes them
 * back, and logs and swallows any failure. writeSensorDataToFileSystem turns an ImageInfo into
 * "name: value" lines, passing every field through LogToPrintStream.
 */
package hu.gardaria.inf.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Every member is static, and the only mutable state is mCameraId, so one process-wide value is
 * shared by every caller and every camera opened here.
 */
public class CameraUtil {

	/**
	 * Id opened by the no-argument getCameraInstance, and the fallback when a requested id fails
	 * isValidCameraId.
	 */
	private static final int DEFAULT_CAMERA_ID							= 0;
	/**
	 * Mode applied by the one-argument setFocusMode; the two-argument overload can apply any other
	 * mode string.
	 */
	private static final String DEFAULT_FOCUS_MODE						= Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
	
	/**
	 * Width-to-height ratio of 4:3. getTheBestSupportedPictureSize uses it as an exact-match
	 * filter, and getTheBestPreviewSize uses it to derive the missing side of a preview size.
	 */
	private static final double PREFERRED_ASPECT_RATIO					= 4. / 3.;
	/**
	 * Target area in pixels (1,920,000), not a side length. Picture sizes are ranked by how far
	 * their area is from it.
	 */
	private static final double PREFERRED_PICTURE_SIZE					= 1600 * 1200;

	/**
	 * These two sides are exposed only through the int getters below; the size search itself works
	 * on the area constant.
	 */
	private static final double PREFERRED_PICTURE_SIZE_WIDTH  			= 1600;
	private static final double PREFERRED_PICTURE_SIZE_HEIGHT 			= 1200;
	
	public static int getPreferredPictureWidth() {
		return (int)PREFERRED_PICTURE_SIZE_WIDTH;
	}
	
	public static int getPreferredPictureHeight() {
		return (int)PREFERRED_PICTURE_SIZE_HEIGHT;
	}
	
	/**
	 * Id of the camera last opened successfully by getCameraInstance. It starts at 0 and is read
	 * by setCameraDisplayOrientation to look up facing and sensor orientation.
	 */
	private static int mCameraId;
	private static final String TAG = "CameraUtil";
	
	/**
	 * Accepts only ids equal to the two facing constants, whose values are 0 and 1. Any other id
	 * makes getCameraInstance open the default camera instead.
	 */
	public static boolean isValidCameraId(int id) {
		return (id == Camera.CameraInfo.CAMERA_FACING_BACK ||
				id == Camera.CameraInfo.CAMERA_FACING_FRONT);
	}
	
	/**
	 * Returns false for a null context as well as for a device without the camera feature.
	 */
	public static boolean checkCameraHardware(Context context) {
	    if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
	
	/**
	 * Opens camera 0 and records 0 in mCameraId if the open succeeds.
	 */
	public static Camera getCameraInstance() {
		return getCameraInstance(DEFAULT_CAMERA_ID);
	}
	
	/**
	 * Returns an open Camera or null. Open failures, such as the camera being in use or missing,
	 * are logged instead of thrown, so callers must check for null.
	 */
	public static Camera getCameraInstance(int id) {
		Camera c = null;
		
		try {
			if (isValidCameraId(id)) {				
				c = Camera.open(id);
				// Assigned after open returns, so a failed open leaves the previously recorded id
				// unchanged.
				mCameraId = id;
			} else {				
				// An invalid id is not reported to the caller; the default camera is opened
				// silently in its place.
				c = Camera.open(DEFAULT_CAMERA_ID);
				mCameraId = DEFAULT_CAMERA_ID;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
		
		// Null here means the open threw. The caller owns the returned camera and must release it.
		return c;
	}
	
	/**
	 * Maps the default display's rotation constant to degrees: 0, 90, 180 or 270. A null context,
	 * or any failure, yields 0.
	 */
	public static int getDisplayRotationDegree(Context context) {
		int degrees = 0;
		
		try {
			if (context != null) {
				WindowManager winManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    
		        // Surface rotation constants are ordinals 0 to 3, not degrees, so the switch
		        // converts them. An unlisted value would leave degrees at 0.
		        int rotation = winManager.getDefaultDisplay().getRotation();
	         
		        switch (rotation)
		        {
		            case Surface.ROTATION_0:
		                degrees = 0;
		                break;
		            case Surface.ROTATION_90: // Landscape mode: camera on the right
		                degrees = 90;
		                break;
		            case Surface.ROTATION_180: // Upside down portrait mode
		                degrees = 180;
		                break;
		            case Surface.ROTATION_270: // Landscape mode: camera on the left
		                degrees = 270;
		                break;
		        }
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting camera rotation: " + e.getMessage());
		}
        
        return degrees;
	}
	
	/**
	 * Display rotation adjusted by 90 degrees whenever the configuration orientation disagrees
	 * with it. With a null context it returns 0.
	 */
	public static int getCameraRotationDegree(Context context) {
		int degrees = 0;
		
		if (context != null) {
			// Uses the application context for the window service, but reads the configuration
			// from the context passed in.
			degrees = getDisplayRotationDegree(context.getApplicationContext());
			
	        // adjust rotation when the configuration orientation and the display rotation disagree
	        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (degrees == 0 || degrees == 180)) || 
	        	(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (degrees == 90 || degrees == 270))) {
	        	// Example: a landscape configuration with display rotation 0 returns 90. A
	        	// portrait configuration with rotation 90 returns 180. A value of 270 becomes 360,
	        	// because nothing wraps the sum.
	        	degrees += 90;
	        }
		}
		
       return degrees;
	}
	
	/**
	 * Makes the preview appear upright for the current display rotation. It relies on mCameraId
	 * matching the camera passed in, so call it after getCameraInstance has opened that camera.
	 */
	public static void setCameraDisplayOrientation(Context context, Camera camera) {
		if (context != null && camera != null) {
			try {
				CameraInfo info = new CameraInfo();
			    // The camera object does not expose its own id, so facing and sensor orientation
			    // are looked up through the id recorded when it was opened.
			    Camera.getCameraInfo(mCameraId, info);
			    
			    int currentRotation = getDisplayRotationDegree(context);
		        int rotation = 0;
		        
		        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
		        	// Front camera example: sensor orientation 270 with display rotation 90 gives
		        	// 360 % 360 = 0.
		        	rotation = (info.orientation + currentRotation) % 360;
		        	// Continuing the example: (360 - 0) % 360 = 0. Negating the angle accounts for
		        	// the front preview being mirrored.
		        	rotation = (360 - rotation) % 360;  // compensate the mirror
		        } else {  // back-facing
		        	// Back camera example: sensor orientation 90 with display rotation 0 gives 90;
		        	// with rotation 90 it gives 0. Adding 360 keeps the left operand of %
		        	// non-negative.
		        	rotation = (info.orientation - currentRotation + 360) % 360;
		        }
		       
		        camera.setDisplayOrientation(rotation);
			} catch (Exception e) {
				Log.e(TAG, "Error setting camera display orientation: " + e.getMessage());
			}
	    }
	}
	
	public static void setFocusMode(Camera camera) {
		setFocusMode(camera, DEFAULT_FOCUS_MODE);
	}

	/**
	 * Does nothing when the camera or the mode is null. If setParameters rejects the mode, the
	 * exception is logged and the camera keeps its previous parameters.
	 */
	public static void setFocusMode(Camera camera, String mode) {
		if (camera != null && mode != null) {
			try {
				Parameters parameters = camera.getParameters();

				parameters.setFocusMode(mode);

				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.e(TAG, "Error setting camera focus mode: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Sets the JPEG compression quality used by later pictures from this camera.
	 */
	public static void setJpegQuality(Camera camera, int quality) {
		if (camera != null) {
			try {
				// Out-of-range values are replaced rather than clamped: both -5 and 150 become
				// 100.
				if (quality < 0 || 100 < quality) {
					quality = 100;
				}
				
				Parameters parameters = camera.getParameters();

				parameters.setJpegQuality(quality);

				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.e(TAG, "Error setting camera focus mode: " + e.getMessage());
			}
		}
	}

	/**
	 * Among supported picture sizes with an exact 4:3 ratio, picks the one whose pixel area is
	 * closest to PREFERRED_PICTURE_SIZE. Returns null for null arguments, a null size list, no 4:3
	 * size, or any exception.
	 */
	public static Camera.Size getTheBestSupportedPictureSize(Context context, Camera camera) {
		Camera.Size result = null;
		
		try {
			if (context != null && camera != null) {
				Parameters cameraParameters = camera.getParameters();
				List<Camera.Size> supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
			    
				double currentSize;
				// Acts as "no candidate yet". Any real area distance is far below it, so the first
				// 4:3 size always becomes the current best.
				double minimumSize = Integer.MAX_VALUE;
	
				if (supportedPictureSizes != null) {
					for (Size size : supportedPictureSizes) {
						// Exact double equality. Because division is correctly rounded, every size
						// whose ratio is exactly 4/3 (1600/1200, 1024/768) produces the same
						// double and matches, while near-4:3 sizes such as 1280x960 still match
						// only if their ratio is exact.
						if (((double)size.width / (double)size.height) == PREFERRED_ASPECT_RATIO) {
							// on the Nexus 7 the 1600 * 1200 and 1024 * 768 sizes are skipped
							if ((Build.MODEL.compareTo("Nexus 7") == 0 && ((size.width == 1600 && size.height == 1200) || (size.width == 1024 && size.height == 768)))) {
								continue;
							}
							
							// Example: 2048x1536 is 3,145,728 pixels, a distance of 1,225,728.
							// 1280x960 is 1,228,800 pixels, a distance of 691,200, so 1280x960
							// wins.
							currentSize = Math.abs(PREFERRED_PICTURE_SIZE - size.width * size.height);
	
							// A strict less-than keeps the earliest size in list order when two
							// sizes are equally far from the target.
							if (currentSize < minimumSize) {
								minimumSize = currentSize;
								
								result = size; 
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error gettint best picture size: " + e.getMessage());
			// Any failure part-way through discards a partial result, so callers see either a full
			// answer or null.
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Chooses and applies the best 4:3 size in one step. When none is found, the overload below
	 * receives null and leaves the camera's picture size unchanged.
	 */
	public static void setPictureSize(Context context, Camera camera) {
		setPictureSize(camera, getTheBestSupportedPictureSize(context, camera));
	}
	
	/**
	 * Does nothing for a null camera or null size. A size the camera rejects is logged, and the
	 * previous size stays in effect.
	 */
	public static void setPictureSize(Camera camera, Camera.Size size) {
		if (camera != null && size != null) {
			try {
				Parameters parameters = camera.getParameters();
				
				parameters.setPictureSize(size.width, size.height);			    
				    
				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.e(TAG, "Error setting picture size: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Treats the given Size's width and height as the screen dimensions. A null camera or null
	 * size returns null.
	 */
	public static Camera.Size getTheBestPreviewSize(Context context, Camera camera, Size size) {
		if (camera != null && size != null) {
			return getTheBestPreviewSize(context, camera, size.width, size.height);
		} else {
			return null;
		}
	}
	
	/**
	 * Derives a 4:3 preview size from the screen's shorter side without consulting the camera's
	 * supported preview sizes. It returns null only for a null camera or a failure.
	 */
	public static Camera.Size getTheBestPreviewSize(Context context, Camera camera, int screenWidth, int screenHeight) {
		Camera.Size result = null;
		
		try {
			if (camera != null) {
				// Camera.Size is a non-static inner class, so an instance needs an enclosing
				// Camera, hence camera.new.
				result = camera.new Size(0, 0);
				
				// Portrait example: a 720x1280 screen gives 720x960, because the height is the
				// width times 4/3, truncated to int.
				if (screenWidth < screenHeight) { // portrait
			        result.width = screenWidth;
					result.height = (int)(screenWidth * PREFERRED_ASPECT_RATIO);
				} else { 
					// Landscape example: a 1920x1080 screen gives 1440x1080. A square screen also
					// takes this branch.
					result.width = (int)(screenHeight * PREFERRED_ASPECT_RATIO);
					result.height = screenHeight;
				} 
			}
		} catch (Exception e) {
			Log.e(TAG, "Error gettint best preview size: " + e.getMessage());
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns -1 when the camera is null or its parameters cannot be read, so any negative result
	 * means unknown.
	 */
	public static float getCameraHorizontalViewAngle(Camera camera) { // The horizontal view angle, in degrees
		float angle = -1;

		try {		
			if (camera != null) {
				Camera.Parameters pa = camera.getParameters();
				angle = pa.getHorizontalViewAngle();
			}
		} catch (Exception e) {
			// angle stays -1 when it cannot be read
		}
		
		return angle;
	}

	/**
	 * Same -1 convention as the horizontal angle, so callers can test both results the same way.
	 */
	public static float getCameraVerticalViewAngle(Camera camera) { // The vertical view angle, in degrees
		float angle = -1;

		try {		
			if (camera != null) {	
				Camera.Parameters pa = camera.getParameters();
				angle = pa.getVerticalViewAngle();
			}
		} 
		catch (Exception n) {
			// angle stays -1 when it cannot be read
		}

		return angle;
	}

	/**
	 * Writes one "name: value" line per field, in a fixed order, to the given path. Null arguments
	 * write nothing, and a failure stops the output at the field that failed.
	 */
	public static void writeSensorDataToFileSystem(Context context, String fullMetaFilename, ImageInfo data) {
		if (context != null && fullMetaFilename != null && data != null) {
			PrintStream printer = null;
			try {
				FileOutputStream file;
				
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				File metaFile = new File(fullMetaFilename);
				
				// FileOutputStream with a File argument truncates an existing file, so each call
				// replaces any earlier metadata at that path.
				file = new FileOutputStream(metaFile);
				printer = new PrintStream(file);
	
				LogToPrintStream(context, printer, "DeviceID", SettingsReader.getDeviceId(context));			
				LogToPrintStream(context, printer, "CameraRotationDegree", getCameraRotationDegree(context));			
				LogToPrintStream(context, printer, "DisplayRotationDegree", getDisplayRotationDegree(context));				
				
				float R[] = new float[16];
				float I[] = new float[16];
	
				boolean success = false;;
					success = SensorManager
							.getRotationMatrix(R, I, data.getSensorData().getAcceleration(), data.getSensorData().getMagneticField());
	
				if (success) {
					LogToPrintStream(context, printer, "R", R);
					LogToPrintStream(context, printer, "I", I);
				} else {
					LogToPrintStream(context, printer, "R", null);
					LogToPrintStream(context, printer, "I", null);
					
		        	Log.e(TAG, "Rotation matrix cannot be calculated.");
		        	// The failure is reported to the user as well as logged, and writing continues
		        	// with the remaining fields.
		        	Toast.makeText(context.getApplicationContext(), "Rotation matrix cannot be calculated.", Toast.LENGTH_LONG).show();
		        }
	
				LogToPrintStream(context, printer, "Latitude", data.getLatitude());			
				LogToPrintStream(context, printer, "Longitude", data.getLongitude());			
				LogToPrintStream(context, printer, "Accuracy", data.getAccuracy());			
	
				LogToPrintStream(context, printer, "Pitch(x)", data.getSensorData().getPitch());			
				LogToPrintStream(context, printer, "Roll(y)", data.getSensorData().getRoll());			
				LogToPrintStream(context, printer, "Yaw(z)", data.getSensorData().getYaw());			
				LogToPrintStream(context, printer, "Incl", data.getSensorData().getIncl());			
				LogToPrintStream(context, printer, "HorizViewAngle", data.getHorizontalViewAngle());			
				LogToPrintStream(context, printer, "VertViewAngle", data.getVerticalViewAngle());	
				
				// Each vector getter is indexed directly. A null or too-short array throws here,
				// in the argument, before LogToPrintStream runs, so the outer catch ends the whole
				// file at this point.
				LogToPrintStream(context, printer, "Acceleration(x)", data.getSensorData().getAcceleration()[0]);			
				LogToPrintStream(context, printer, "Acceleration(y)", data.getSensorData().getAcceleration()[1]);			
				LogToPrintStream(context, printer, "Acceleration(z)", data.getSensorData().getAcceleration()[2]);			
				
				LogToPrintStream(context, printer, "Gravity(x)", data.getSensorData().getGravity()[0]);			
				LogToPrintStream(context, printer, "Gravity(y)", data.getSensorData().getGravity()[1]);			
				LogToPrintStream(context, printer, "Gravity(z)", data.getSensorData().getGravity()[2]);			
				
				LogToPrintStream(context, printer, "Gyroscope(x)", data.getSensorData().getGyroscope()[0]);			
				LogToPrintStream(context, printer, "Gyroscope(y)", data.getSensorData().getGyroscope()[1]);			
				LogToPrintStream(context, printer, "Gyroscope(z)", data.getSensorData().getGyroscope()[2]);				
				
				LogToPrintStream(context, printer, "GyroscopeUncalibrated(x)", data.getSensorData().getGyroscopeUncalibrated()[0]);			
				LogToPrintStream(context, printer, "GyroscopeUncalibrated(y)", data.getSensorData().getGyroscopeUncalibrated()[1]);			
				LogToPrintStream(context, printer, "GyroscopeUncalibrated(z)", data.getSensorData().getGyroscopeUncalibrated()[2]);			
				
				// The drift values come from indices 3 to 5 of the uncalibrated gyroscope array,
				// so that array needs at least six elements.
				LogToPrintStream(context, printer, "GyroscopeEstimatedDrift(x)", data.getSensorData().getGyroscopeUncalibrated()[3]);			
				LogToPrintStream(context, printer, "GyroscopeEstimatedDrift(y)", data.getSensorData().getGyroscopeUncalibrated()[4]);			
				LogToPrintStream(context, printer, "GyroscopeEstimatedDrift(z)", data.getSensorData().getGyroscopeUncalibrated()[5]);			
				
				LogToPrintStream(context, printer, "LinearAcceleration(x)", data.getSensorData().getLinearAcceleration()[0]);			
				LogToPrintStream(context, printer, "LinearAcceleration(y)", data.getSensorData().getLinearAcceleration()[1]);			
				LogToPrintStream(context, printer, "LinearAcceleration(z)", data.getSensorData().getLinearAcceleration()[2]);
				
				LogToPrintStream(context, printer, "RotationVector(x)", data.getSensorData().getRotationVector()[0]);			
				LogToPrintStream(context, printer, "RotationVector(y)", data.getSensorData().getRotationVector()[1]);			
				LogToPrintStream(context, printer, "RotationVector(z)", data.getSensorData().getRotationVector()[2]);
				
				// Below API level 18 (JELLY_BEAN_MR2), both extra rotation-vector fields are
				// written as placeholders whatever the array holds.
				if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					LogToPrintStream(context, printer, "RotationVectorScalar", null);
					LogToPrintStream(context, printer, "RotationVectorEstimatedHeadingAccuracy", null);
				} else if (data.getSensorData().getRotationVector().length == 4) {
					LogToPrintStream(context, printer, "RotationVectorScalar", data.getSensorData().getRotationVector()[3]);			
					LogToPrintStream(context, printer, "RotationVectorEstimatedHeadingAccuracy", null);
				} else if (data.getSensorData().getRotationVector().length == 5) {
					LogToPrintStream(context, printer, "RotationVectorScalar", data.getSensorData().getRotationVector()[3]);
					LogToPrintStream(context, printer, "RotationVectorEstimatedHeadingAccuracy", data.getSensorData().getRotationVector()[4]);
				}
				
				// Scalar readings are boxed and written with toString; a null value becomes the
				// placeholder text.
				LogToPrintStream(context, printer, "SignificantMotion", data.getSensorData().getSignificantMotion());
				LogToPrintStream(context, printer, "StepCounter", data.getSensorData().getStepCounter());
				LogToPrintStream(context, printer, "StepDetector", data.getSensorData().getStepDetector());
				
				LogToPrintStream(context, printer, "GameRotationVector(x)", data.getSensorData().getGameRotationVector()[0]);			
				LogToPrintStream(context, printer, "GameRotationVector(y)", data.getSensorData().getGameRotationVector()[1]);			
				LogToPrintStream(context, printer, "GameRotationVector(z)", data.getSensorData().getGameRotationVector()[2]);
				
				LogToPrintStream(context, printer, "GeomagneticRotationVector(x)", data.getSensorData().getGeomagneticRotationVector()[0]);			
				LogToPrintStream(context, printer, "GeomagneticRotationVector(y)", data.getSensorData().getGeomagneticRotationVector()[1]);			
				LogToPrintStream(context, printer, "GeomagneticRotationVector(z)", data.getSensorData().getGeomagneticRotationVector()[2]);			
				
				LogToPrintStream(context, printer, "MagneticField(x)", data.getSensorData().getMagneticField()[0]);			
				LogToPrintStream(context, printer, "MagneticField(y)", data.getSensorData().getMagneticField()[1]);			
				LogToPrintStream(context, printer, "MagneticField(z)", data.getSensorData().getMagneticField()[2]);			
				LogToPrintStream(context, printer, "MagneticFieldUncalibrated(x)", data.getSensorData().getMagneticFieldUncalibrated()[0]);			
				LogToPrintStream(context, printer, "MagneticFieldUncalibrated(y)", data.getSensorData().getMagneticFieldUncalibrated()[1]);			
				LogToPrintStream(context, printer, "MagneticFieldUncalibrated(z)", data.getSensorData().getMagneticFieldUncalibrated()[2]);
				
				// Indices 3 to 5 of the uncalibrated magnetic field hold the bias values, so that
				// array also needs six elements.
				LogToPrintStream(context, printer, "MagneticFieldIronBiasEstimation(x)", data.getSensorData().getMagneticFieldUncalibrated()[3]);			
				LogToPrintStream(context, printer, "MagneticFieldIronBiasEstimation(y)", data.getSensorData().getMagneticFieldUncalibrated()[4]);			
				LogToPrintStream(context, printer, "MagneticFieldIronBiasEstimation(z)", data.getSensorData().getMagneticFieldUncalibrated()[5]);
				
				LogToPrintStream(context, printer, "Orientation(x)", data.getSensorData().getOrientation()[0]);			
				LogToPrintStream(context, printer, "Orientation(y)", data.getSensorData().getOrientation()[1]);			
				LogToPrintStream(context, printer, "Orientation(z)", data.getSensorData().getOrientation()[2]);
				LogToPrintStream(context, printer, "Proximity", data.getSensorData().getProximity());
				LogToPrintStream(context, printer, "AmbientTemperature", data.getSensorData().getAmbientTemperature());
				LogToPrintStream(context, printer, "Light", data.getSensorData().getLight());
				LogToPrintStream(context, printer, "Pressure", data.getSensorData().getPressure());
				LogToPrintStream(context, printer, "RelativeHumidity", data.getSensorData().getRelativeHumidity());
				LogToPrintStream(context, printer, "Temperature", data.getSensorData().getTemperature());
				
				// The filtered block repeats the raw block's order and indexing with the getters
				// ending in Filtered. It keeps the same length rules for its arrays.
				LogToPrintStream(context, printer, "Filtered_Acceleration(x)", data.getSensorData().getAccelerationFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_Acceleration(y)", data.getSensorData().getAccelerationFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_Acceleration(z)", data.getSensorData().getAccelerationFiltered()[2]);			
				
				LogToPrintStream(context, printer, "Filtered_Gravity(x)", data.getSensorData().getGravityFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_Gravity(y)", data.getSensorData().getGravityFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_Gravity(z)", data.getSensorData().getGravityFiltered()[2]);			
				
				LogToPrintStream(context, printer, "Filtered_Gyroscope(x)", data.getSensorData().getGyroscopeFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_Gyroscope(y)", data.getSensorData().getGyroscopeFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_Gyroscope(z)", data.getSensorData().getGyroscopeFiltered()[2]);				
				
				LogToPrintStream(context, printer, "Filtered_GyroscopeUncalibrated(x)", data.getSensorData().getGyroscopeUncalibratedFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_GyroscopeUncalibrated(y)", data.getSensorData().getGyroscopeUncalibratedFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_GyroscopeUncalibrated(z)", data.getSensorData().getGyroscopeUncalibratedFiltered()[2]);			
				
				LogToPrintStream(context, printer, "Filtered_GyroscopeEstimatedDrift(x)", data.getSensorData().getGyroscopeUncalibratedFiltered()[3]);			
				LogToPrintStream(context, printer, "Filtered_GyroscopeEstimatedDrift(y)", data.getSensorData().getGyroscopeUncalibratedFiltered()[4]);			
				LogToPrintStream(context, printer, "Filtered_GyroscopeEstimatedDrift(z)", data.getSensorData().getGyroscopeUncalibratedFiltered()[5]);			
				
				LogToPrintStream(context, printer, "Filtered_LinearAcceleration(x)", data.getSensorData().getLinearAccelerationFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_LinearAcceleration(y)", data.getSensorData().getLinearAccelerationFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_LinearAcceleration(z)", data.getSensorData().getLinearAccelerationFiltered()[2]);
				
				LogToPrintStream(context, printer, "Filtered_RotationVector(x)", data.getSensorData().getRotationVectorFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_RotationVector(y)", data.getSensorData().getRotationVectorFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_RotationVector(z)", data.getSensorData().getRotationVectorFiltered()[2]);
				
				// Same API and length rules as the raw rotation vector, applied to the filtered
				// array.
				if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					LogToPrintStream(context, printer, "Filtered_RotationVectorScalar", null);
					LogToPrintStream(context, printer, "Filtered_RotationVectorEstimatedHeadingAccuracy", null);
				} else if (data.getSensorData().getRotationVectorFiltered().length == 4) {
					LogToPrintStream(context, printer, "Filtered_RotationVectorScalar", data.getSensorData().getRotationVectorFiltered()[3]);			
					LogToPrintStream(context, printer, "Filtered_RotationVectorEstimatedHeadingAccuracy", null);
				} else if (data.getSensorData().getRotationVectorFiltered().length == 5) {
					LogToPrintStream(context, printer, "Filtered_RotationVectorScalar", data.getSensorData().getRotationVectorFiltered()[3]);
					LogToPrintStream(context, printer, "Filtered_RotationVectorEstimatedHeadingAccuracy", data.getSensorData().getRotationVectorFiltered()[4]);
				}
				
				LogToPrintStream(context, printer, "Filtered_SignificantMotion", data.getSensorData().getSignificantMotionFiltered());
				LogToPrintStream(context, printer, "Filtered_StepCounter", data.getSensorData().getStepCounterFiltered());
				LogToPrintStream(context, printer, "Filtered_StepDetector", data.getSensorData().getStepDetectorFiltered());
				
				LogToPrintStream(context, printer, "Filtered_GameRotationVector(x)", data.getSensorData().getGameRotationVectorFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_GameRotationVector(y)", data.getSensorData().getGameRotationVectorFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_GameRotationVector(z)", data.getSensorData().getGameRotationVectorFiltered()[2]);
				
				LogToPrintStream(context, printer, "Filtered_GeomagneticRotationVector(x)", data.getSensorData().getGeomagneticRotationVectorFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_GeomagneticRotationVector(y)", data.getSensorData().getGeomagneticRotationVectorFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_GeomagneticRotationVector(z)", data.getSensorData().getGeomagneticRotationVectorFiltered()[2]);			
				
				LogToPrintStream(context, printer, "Filtered_MagneticField(x)", data.getSensorData().getMagneticFieldFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_MagneticField(y)", data.getSensorData().getMagneticFieldFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_MagneticField(z)", data.getSensorData().getMagneticFieldFiltered()[2]);			
				LogToPrintStream(context, printer, "Filtered_MagneticFieldUncalibrated(x)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_MagneticFieldUncalibrated(y)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_MagneticFieldUncalibrated(z)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[2]);
				
				LogToPrintStream(context, printer, "Filtered_MagneticFieldIronBiasEstimation(x)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[3]);			
				LogToPrintStream(context, printer, "Filtered_MagneticFieldIronBiasEstimation(y)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[4]);			
				LogToPrintStream(context, printer, "Filtered_MagneticFieldIronBiasEstimation(z)", data.getSensorData().getMagneticFieldUncalibratedFiltered()[5]);
				
				LogToPrintStream(context, printer, "Filtered_Orientation(x)", data.getSensorData().getOrientationFiltered()[0]);			
				LogToPrintStream(context, printer, "Filtered_Orientation(y)", data.getSensorData().getOrientationFiltered()[1]);			
				LogToPrintStream(context, printer, "Filtered_Orientation(z)", data.getSensorData().getOrientationFiltered()[2]);
				LogToPrintStream(context, printer, "Filtered_Proximity", data.getSensorData().getProximityFiltered());
				LogToPrintStream(context, printer, "Filtered_AmbientTemperature", data.getSensorData().getAmbientTemperatureFiltered());
				LogToPrintStream(context, printer, "Filtered_Light", data.getSensorData().getLightFiltered());
				LogToPrintStream(context, printer, "Filtered_Pressure", data.getSensorData().getPressureFiltered());
				LogToPrintStream(context, printer, "Filtered_RelativeHumidity", data.getSensorData().getRelativeHumidityFiltered());
				LogToPrintStream(context, printer, "Filtered_Temperature", data.getSensorData().getTemperatureFiltered());
				
				// Closing flushes the buffered lines to the file. Closing here instead of in a
				// finally means only the catch below covers the failure path.
				printer.close();
				
				Log.i(TAG, "Sensor data stored to: " + fullMetaFilename);
			} catch (Exception e) {
				// A PrintStream keeps write errors in its error flag instead of throwing, so this
				// catch sees mainly file-open failures and bad sensor arrays.
				Log.e(TAG, "Error writing sensor data: " + e.getMessage());
				// the lines written so far stay in the file
				if (printer != null) printer.close();
			}
		}
	}
	
	/**
	 * Formats one field as "name: value". Null becomes the string resource nan, float arrays go
	 * through GlobalUtil, and anything else uses toString.
	 */
	private static void LogToPrintStream(Context context, PrintStream stream, String field, Object data) {
		try {
			if (data == null) {
				// Needs a non-null context to resolve the resource; otherwise the catch below logs
				// the field as unsaved.
				stream.println(field + ": " + context.getString(R.string.nan));
			} else if (data instanceof float[]) {
				// Checked before the generic branch, because an array's own toString would print a
				// type and hash rather than its elements.
				stream.println(field + ": " + GlobalUtil.getStringFromFloatArray((float[]) data));
			} else {
				stream.println(field + ": " + data.toString());
			}
		} catch (Exception e) {
			// Errors are contained per field, so one failed line is logged and the following
			// fields are still written.
			Log.e(TAG, "Could not save " + field + " data to text file.");
		}
	}
}
