package hu.gardaria.inf.camera.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.ImageUtil;

/**
 * ImagePreview
 * This Activity shows a captured image, and it helps to determine whether
 * this photo should be saved, or it deserves to be rephoto-d.
 * The image data resides in GlobalStorage.
 */
public class ImagePreview extends Activity {

	private static final String TAG = "ImagePreview";

	// Called on Activity focused.
	@Override
	protected void onResume() {
		super.onResume();
		// Initialize current active activity
		GlobalStorage.setmCurrentActivity(this);
	}

	// Called on Activity unfocused.
	@Override
	protected void onPause() {
		super.onPause();
		// Remove reference from current active activity
		GlobalStorage.setmCurrentActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Get the camera rotation degree from the intent.
			int degree = getIntent().getIntExtra("intent_camera_rotation_degree", 1);
			// Attach layout.
			setContentView(R.layout.activity_image_preview);
			// Set byte array data as bitmap to preview.
			ImageView imageView = (ImageView) findViewById(R.id.image_preview);
			if (null != imageView) {
				// The image bytes come from GlobalStorage, not from the intent, so they must be
				// stored there before this activity starts.
				Bitmap rotated = ImageUtil.decodeSampledBitmapFromData(this.getResources(), GlobalStorage.getGlobalByteArray(), 1.0);
				if (null != rotated) {
					// The shown rotation is 90 minus the camera degree: 0 gives 90, 90 gives 0 and
					// 270 gives -180. Without the extra, the default of 1 gives 89.
					imageView.setImageBitmap(ImageUtil.rotate(rotated, 90 - degree));
				}
			}
			// Save button listener.
			Button btn_save = (Button) findViewById(R.id.button_save);
			if (null != btn_save) {
				btn_save.setOnClickListener(new View.OnClickListener() {
					// setResult must come before finish, because the result is handed to the
					// caller when the activity finishes.
					public void onClick(View v) {
						// Return with success
						setResult(RESULT_OK);
						// Close activity
						finish();
					}
				});
			}
			// Drop button listener.
			Button btn_cancel = (Button) findViewById(R.id.button_drop);
			if (null != btn_cancel) {
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Return with failure
						setResult(RESULT_CANCELED);
						// Close activity
						finish();
					}
				});
			}
		} catch (Exception e) {
			// After any failure here the screen stays open with RESULT_CANCELED set, so closing it
			// reports a cancel.
			Log.e(TAG, "Error onCreate(...): " + e.getMessage());
			// Make sure the activity always returns a result
			setResult(RESULT_CANCELED);
		}
	}
}
