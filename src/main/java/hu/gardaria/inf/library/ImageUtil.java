package hu.gardaria.inf.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * Utility class, providing some useful methods to work with pictures.
 * 
 */
public class ImageUtil {

	public static final String TAG = "ImageUtil";

	/**
	 * Turns the bitmap with the given degree of angle
	 * 
	 * @param src
	 *            Bitmap to turn
	 * @param degree
	 *            Angle of the turn
	 * 
	 * @return the turned bitmap, if it succeeded, null otherwise
	 */
	public static Bitmap rotate(final Bitmap src, int degree) {
		// Returns null both for a null source and for any failure in Bitmap creation, so callers
		// must check the result before using it.
		Bitmap dst = null;
		try {
			if (src == null) {
				dst = null;
			} else {
				int w = src.getWidth();
				int h = src.getHeight();
				Matrix mtx = new Matrix();
				// The matrix rotates about the origin and createBitmap shifts the result to fit
				// its bounds, so a 90 degree turn of a 640x480 bitmap gives a 480x640 one.
				// Filtering smooths the output for angles that are not multiples of 90.
				mtx.postRotate(degree);
				dst = Bitmap.createBitmap(src, 0, 0, w, h, mtx, true);
			}
		} catch (final Exception e) {
			Log.e(TAG, "Error rotating picture: " + e.getMessage());
			dst = null;
		}
		return dst;
	}

	/**
	 * Get a bitmap from the resources (drawable) and scale it with scaleRate
	 * 
	 * @param res
	 *            from where the bitmap can be got
	 * @param resId
	 *            bitmap resource id
	 * @param scaleRate
	 *            rate at what the bitmap will be scaled
	 */
	public static Bitmap decodeSampledBitmapFromResource(final Resources res,
			final int resId, double scaleRate) {
		Bitmap bitmp = null;
		if (res == null) {
			bitmp = null;
		} else {
			// Values outside (0, 1] fall back to full size, because subsampling can only shrink a
			// picture.
			if (scaleRate <= 0 || scaleRate > 1) {
				scaleRate = 1;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image header and returns no bitmap. The second pass
			// decodes the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			// Examples: 0.5 gives a sample size of 2 and 0.25 gives 4. BitmapFactory rounds other
			// values down to a power of two, so 0.3 gives round(3.33) = 3, which decodes like 2.
			options.inSampleSize = (int) Math.round(1 / scaleRate);
			// This flag must be reset, or the second decode would also return no bitmap.
			options.inJustDecodeBounds = false;
			bitmp = BitmapFactory.decodeResource(res, resId, options);
		}
		return bitmp;
	}

	/**
	 * Decodes the data needed for a bitmap, to the given size.
	 * 
	 * @param res
	 *            resources where the destination bitmap will be placed
	 * 
	 * @param data
	 *            byte array containing the data
	 * 
	 * @return scaled bitmap, null if fault happens
	 */
	public static Bitmap decodeSampledBitmapFromData(final Resources res,
			final byte[] data, double scaleRate) {
		Bitmap bitmp = null;
		if (res == null || data == null) {
			bitmp = null;
		} else {
			// Same clamping and two-pass decode as decodeSampledBitmapFromResource, but reading
			// from the byte array.
			if (scaleRate <= 0 || scaleRate > 1) {
				scaleRate = 1;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = (int) Math.round(1 / scaleRate);
			options.inJustDecodeBounds = false;
			bitmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return bitmp;
	}

	/**
	 * Gets the byte array of an image from an uri
	 * 
	 * @param ctntres
	 *            content resolver
	 * @param uri
	 *            uri where the pucture can be found
	 * 
	 * @return byte array of the image if it succeeds, null otherwise
	 */
	public static byte[] getByteArrayByUri(final ContentResolver ctntres,
			final Uri uri) {
		// The whole stream is read into memory in 1024-byte chunks. Null arguments and any read
		// failure, such as a missing file, yield null.
		byte[] data = null;
		InputStream is = null;
		try {
			if (ctntres == null || uri == null) {
				data = null;
			} else {
				is = ctntres.openInputStream(uri);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				data = baos.toByteArray();
			}
		} catch (final Exception e) {
			Log.e(TAG, "Error getting byte array: " + e.getMessage());
		} finally {
			try {
				if (is != null) is.close();
			} catch (final Exception e) {
				// what was read stands
			}
		}
		return data;
	}

	/**
	 * Gets the int array of an image from an uri
	 * 
	 * @param ctntres
	 *            content resolver
	 * @param uri
	 *            uri where the pucture can be found
	 * 
	 * @return int array of the image if it succeeds, null otherwise
	 */
	public static int[] getIntegerArrayByUri(final ContentResolver ctntres,
			final Uri uri) {
		// A null byte array from the read is passed through as a null result.
		return convertByteArrayToIntegerArray(getByteArrayByUri(ctntres, uri));
	}

	/**
	 * Converts a byte array to an integer array. Every integer value
	 * representing 4 bytes
	 * 
	 * @param data
	 *            byte array to convert
	 * 
	 * @return int array of the data
	 */
	private static int[] convertByteArrayToIntegerArray(final byte[] data) {

		// Each 4 bytes form one big-endian int, and 1 to 3 trailing bytes are dropped. Example: 10
		// bytes give 2 ints, and bytes 00 00 01 02 give 258. An empty array gives an empty int
		// array.
		int[] result = null;
		if (data == null) {
			result = null;
		} else {
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			IntBuffer intBuffer = byteBuffer.order(ByteOrder.BIG_ENDIAN)
					.asIntBuffer();
			result = new int[intBuffer.remaining()];
			intBuffer.get(result);
		}
		return result;
	}

	/**
	 * Creates a bitmap from the byte array data, with the given size. This
	 * bitmap is modifiable.
	 * 
	 * @param res
	 *            resources where the destination bitmap will be placed
	 * 
	 * @param data
	 *            byte array containing the data
	 * 
	 * @return Bitmap object, null if fault happens
	 */
	public static Bitmap getMutableBitmap(final Resources res, final byte[] data) {
		// inMutable lets callers draw on or change the pixels of the returned bitmap. Data that
		// cannot be decoded yields null.
		Bitmap mutablebitmap = null;
		if (res == null || data == null) {
			mutablebitmap = null;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			mutablebitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
		}
		return mutablebitmap;
	}

	/**
	 * Same as the byte array variant, but decodes a file. A missing or undecodable file yields
	 * null.
	 */
	public static Bitmap getMutableBitmap(final Resources res,
			final String bitmapPath) {
		Bitmap mutablebitmap = null;
		if (res == null || bitmapPath == null) {
			mutablebitmap = null;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			mutablebitmap = BitmapFactory.decodeFile(bitmapPath, options);
		}
		return mutablebitmap;
	}

	/**
	 * Gets an image's full path with a given uri
	 * 
	 * @param parent
	 *            parent activity
	 * @param uri
	 *            uri where the image is located
	 * 
	 * @return absolute path of the image
	 */
	public static String getPath(Activity parent, Uri uri) {
		// Looks up the media store DATA column for the uri. When there is no cursor, the uri's own
		// path is used. parent must not be null. managedQuery leaves the cursor to the activity,
		// so it is not closed here.
		String[] projection = { MediaStore.Images.Media.DATA };
		String path = null;
		if (uri == null) {
			path = null;
		} else {
			Cursor cursor = parent.managedQuery(uri, projection, null, null,
					null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} else {
				path = uri.getPath();
			}
		}
		return path;
	}

	/**
	 * Saves the image with the given path and name.
	 * 
	 * @param ctx
	 *            context
	 * @param path
	 *            the location of the image's saving
	 * @param data
	 *            data array, containing the bitmap
	 * @param scaleRate
	 *            the scale rate of the image
	 * @param degree
	 *            the degree of rotation of the image
	 */
	public static void saveImage(final Context ctx, String path,
			final byte[] data, final double scaleRate, final int degree) {
		if (ctx == null || data == null) {
			return;
		} else {
			Bitmap image;
			try {
				image = ImageUtil.decodeSampledBitmapFromData(ctx
						.getResources(), data, scaleRate);

				// The decoded image is turned by 90 - degree: degree 0 gives a 90 degree turn, and
				// degree 90 gives none. A failed decode leaves image null, so compress throws and
				// the failure toast is shown.
				image = ImageUtil.rotate(image, 90 - degree);

				// Scaled copies get a suffix, for example "img" at 0.5 becomes "img_0.5.jpg". An
				// unscaled path is used exactly as given.
				if (scaleRate != 1) {
					path = new StringBuilder(String.valueOf(path)).append("_").append(
							scaleRate).append(".jpg").toString();
				}

				FileOutputStream fos = new FileOutputStream(new File(path));
				image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				Log.i(TAG, "Image saved to: " + path);

				// Scanning makes the new file visible to the media store. Completion is only
				// logged, asynchronously.
				MediaScannerConnection.scanFile(ctx, new String[] { path },
						null, new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path,
									Uri uri) {
								Log.i(TAG, "Finished media scanning: "
										+ path);
							}
						});

				if (scaleRate != 1) {
					Toast.makeText(
							ctx.getApplicationContext(),
							new StringBuilder(ctx
									.getString(R.string.toast_image_saved))
									.append(" (scale: ").append(scaleRate)
									.append(")\n").append(path).toString(),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							ctx.getApplicationContext(),
							new StringBuilder(ctx
									.getString(R.string.toast_image_saved))
									.append("\n").append(path).toString(),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Toasts here and above need a thread with a Looper, so call saveImage from the UI
				// thread.
				Log.e(TAG, "Error saving image to external storage: "
						+ e.getMessage());
				Toast.makeText(ctx.getApplicationContext(),
						R.string.toast_image_save_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public static void saveImage(final Context ctx, final String path,
			final Bitmap image, final boolean isGray) {
		// Null arguments are ignored without any message.
		if (ctx == null || path == null || image == null) {
		} else {
			try {
				// Fails with UnsatisfiedLinkError if OpenCV is not loaded yet
				Mat tmp = new Mat();
				writeImage(ctx, path, image, isGray);
			} catch (UnsatisfiedLinkError e) {
				// When OpenCV is not loaded, the write waits until the manager connects, so
				// saveImage returns before the file exists.
				OpenCVLoader.initAsync(
						"2.4.8", ctx,
						new BaseLoaderCallback(ctx) {
							@Override
							public void onManagerConnected(int status) {
								writeImage(ctx, path, image, isGray);
							}
						});
			}
		}
	}

	/**
	 * Writes the bitmap to the given path with OpenCV and shows a toast.
	 */
	private static void writeImage(final Context ctx, final String path,
			final Bitmap image, final boolean isGray) {
		// bitmapToMat fills tmp with RGBA data. imwrite expects BGR channel order, so the colour
		// branch reorders the channels to keep red and blue from being swapped in the file. The
		// file format follows the path's extension.
		Mat tmp = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1, new Scalar(4));
		Utils.bitmapToMat(image, tmp);

		if (isGray) {
			Imgproc.cvtColor(tmp, tmp, Imgproc.COLOR_BGR2GRAY);
		} else {
			Imgproc.cvtColor(tmp, tmp, Imgproc.COLOR_RGB2BGR);
		}
		Highgui.imwrite(path, tmp);

		Log.i(TAG, "Image saved to: " + path);

		MediaScannerConnection.scanFile(ctx, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i(TAG, "Finished media scanning: " + path);
					}
				});

		Toast.makeText(
				ctx.getApplicationContext(),
				new StringBuilder(ctx.getString(R.string.toast_image_saved))
						.append("\n").append(path).toString(),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Encodes as JPEG at quality 100, which drops any alpha. Null input or an encoding failure
	 * returns null.
	 */
	public static byte[] convertBitmapToByteArray(final Bitmap bitmapImage) {
		if (bitmapImage == null) {
			return null;
		} else {
			byte[] byteArrayBitmapStream = null;
			try {
				ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
				bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
				byteArrayBitmapStream = bitmapStream.toByteArray();
				bitmapStream.close();
			} catch (final Exception e) {
				Log.e(TAG, "Fault: " + e.getMessage());
			}
			return byteArrayBitmapStream;
		}
	}

	/**
	 * Finds the media store row whose DATA equals path exactly, and returns its mini thumbnail.
	 * Files not yet scanned into the media store give null, as does any exception.
	 */
	public static Bitmap getThumbnail(final ContentResolver cr, final String path) {

		try {

			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns._ID },
					MediaStore.Images.ImageColumns.DATA + "=?",
					new String[] { path }, null);

			if (cursor != null && cursor.moveToFirst()) {

				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns._ID));

				cursor.close();

				return MediaStore.Images.Thumbnails.getThumbnail(cr, id,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			cursor.close();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
