/*
 * Stand-in for the device's camera (android.hardware.Camera) under Robolectric, whose own shadow
 * hands takePicture an empty JPEG and never ends an autofocus. Here autofocus reports success on
 * the main looper, and takePicture hands the JPEG callback the bytes of the picture file set with
 * setPicture (the start's start.picture setting), as a camera would hand the photo it took. Its
 * parameters also carry the lens's view angles (60 x 46.8 degrees, 4:3), which every camera reports.
 * setDisplayOrientation keeps the display orientation only: the lens's mounting angle in its
 * CameraInfo does not change.
 */
package hu.gardaria.inf.stub;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

	private static Path picture;

	@RealObject
	private Camera camera;

	private int displayOrientation;

	public static void setPicture(Path file) {
		picture = file;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("horizontal-view-angle") == null) {
			parameters.set("horizontal-view-angle", "60.0");
			parameters.set("vertical-view-angle", "46.8");
		}
		return parameters;
	}

	@Implementation
	protected void setDisplayOrientation(int degrees) {
		displayOrientation = degrees;
	}

	@Override
	public int getDisplayOrientation() {
		return displayOrientation;
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		super.autoFocus(cb);
		new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			try {
				jpeg.onPictureTaken(picture == null ? new byte[0] : Files.readAllBytes(picture), camera);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the picture " + picture, e);
			}
		}
	}
}
