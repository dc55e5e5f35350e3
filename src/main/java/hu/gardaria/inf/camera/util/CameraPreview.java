package hu.gardaria.inf.camera.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * CameraPreview
 * Shows the preview of the camera it is handed. The preview is (re)started whenever a camera is
 * handed over and whenever the surface is created or changes, so it comes back after a resume or
 * an orientation change. A camera that has been released meanwhile is only logged.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private Camera mCamera;

	private boolean surfaceReady = false;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void initCameraInstance(Camera camera) {
		mCamera = camera;
		startPreview();
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			if (surfaceReady) {
				mCamera.setPreviewDisplay(getHolder());
			}
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
