package hu.gardaria.inf.communication.netwokmodules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.Matching;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Computes key points of the image at imagePath, sends them to ip, then reports completion; works
 * whether or not OpenCV is loaded yet.
 */
public class NetworkMatching {

	private static final String TAG = "NetworkMatching";
	private Context ctx;
	private String imagePath;
	private String ip;
	private ReconstructionPipeline.IFinishedListener finishListener;

	public NetworkMatching(Context ctx, String ip, String imagePath,
			ReconstructionPipeline.IFinishedListener finishListener) {
		this.imagePath = imagePath;
		this.ctx = ctx;
		this.ip = ip;
		this.finishListener = finishListener;
		// Made here, once ctx is set: a field initializer would run before this body and hand the
		// callback a null context for its install and error dialogs.
		sendKeyPointsImageBCallback = new BaseLoaderCallback(ctx) {
			@Override
			public void onManagerConnected(int status) {
				// Only SUCCESS proceeds; on any other status nothing is sent and finishListener is
				// never called.
				switch (status) {
				case BaseLoaderCallback.SUCCESS:
					inside();
					break;
				default:
					break;
				}
			}
		};
	}

	public void sendKeyPoints(){
		Mat img; 
		try {
			// Building a Mat calls native code, so this throws UnsatisfiedLinkError before
			// inside() runs when the library is absent.
			img = new Mat();
			inside();
		} catch (UnsatisfiedLinkError e) {
			// OpenCV is not loaded yet: load it and continue in the callback
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, ctx,
					sendKeyPointsImageBCallback);
		}
	}

	private void inside() {
		Matching matchingObject = new Matching(ctx);
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		Mat mat = new Mat();
		Utils.bitmapToMat(bitmap, mat);
		// The listener is set before calculateKeyPointsFromImage so it is in place when the result
		// arrives.
		matchingObject.setFinishedListener(new ReconstructionPipeline.IFinishedListener() {
			@Override
			public void onFinishedListener(int flag, Object... params) {
				Matching matchingObject = (Matching) params[0];
				float[] keypoints = matchingObject.getKeyPointsFromImageA();
				// Key points are sent before finishListener is told, with flag 0 and the same Matching
				// object.
				Conn_new.sendKeyPoints(keypoints, ip);
				finishListener.onFinishedListener(ReconstructionPipeline.TYPE_KEYPOINTS, matchingObject);
			}
		});
		matchingObject.calculateKeyPointsFromImage(mat);
	}

	private BaseLoaderCallback sendKeyPointsImageBCallback;
}
