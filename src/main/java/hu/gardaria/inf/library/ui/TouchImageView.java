/*
 * The view matrix maps picture pixels to view pixels. Touches are mapped back through its inverse,
 * so polygon points are kept in picture pixels, and onDraw applies the same matrix, so the saved
 * ROIs from GlobalStorage and the current polygon follow pans and zooms. The polygon moves through
 * three states: open and growing, closed by finish(), and emptied by save() or restart(); the
 * is...Enabled queries read these states for the menu. fit() records the fitted matrix and scale,
 * which bound zooming and decide whether a resize refits.
 */
package hu.gardaria.inf.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import hu.gardaria.inf.library.GlobalStorage;

import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Shows a picture on which the user paints polygon regions. While zoom is locked a touch adds a
 * polygon point; while it is unlocked a drag pans and a pinch zooms. finish() closes the polygon
 * and save() stores it in GlobalStorage as a patch (the picture masked to the polygon, black
 * outside, RGBA) and as a ROI (the points in picture pixels), both under the next free id.
 */
public class TouchImageView extends ImageView {

	public interface FinishedCroppingListener {
		void onFinishedCropping();
	}

	public interface PointsListChangedListener {
		void onPointsListChangedListener();
	}

	public interface FinishedSegmentationListener {
		void onFinishedSegmentationListener();
	}

	/**
	 * The picture as handed over; it is what gets masked into the patch, and while it is null no
	 * touch is handled.
	 */
	private Bitmap original;
	private final ArrayList<PointF> points = new ArrayList<PointF>();
	private boolean closed = false;
	private boolean zoomEnabled = false;
	/**
	 * Zoom limit as a multiple of the fitted scale; at the default of 1 the picture cannot grow
	 * beyond fitting the view.
	 */
	private float maxZoom = 1;
	private float fitScale = 1;
	private final Matrix matrix = new Matrix();
	/**
	 * Copy of the matrix as fit() left it; equality with it means the user has not panned or
	 * zoomed since.
	 */
	private final Matrix fitted = new Matrix();
	private final PointF last = new PointF();
	private final Paint paint = new Paint();
	private ScaleGestureDetector scaleDetector;

	private FinishedCroppingListener finishedCroppingListener;
	private PointsListChangedListener pointsListChangedListener;
	private FinishedSegmentationListener finishedSegmentationListener;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = currentScale();
				// The factor is clamped so the resulting scale stays between fitScale and fitScale
				// times maxZoom: with fitScale 0.5, maxZoom 4 and a current scale of 1, f lies in
				// [0.5, 2], so a pinch factor of 3 becomes 2 and the scale lands on 2.
				float f = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * maxZoom / scale));
				matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setImageBitmapWithSegmentation(Bitmap bitmap) {
		original = bitmap;
		points.clear();
		closed = false;
		setImageBitmap(bitmap);
		fit();
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the menu below shows and hides entries while the user paints; a zoomed or panned
		// picture stays as it is
		if (matrix.equals(fitted)) {
			// Before layout, fit() returns early and both matrices are still the identity, so the
			// first size change here performs the initial fit.
			fit();
		}
	}

	/**
	 * Shows the whole picture, centred.
	 */
	private void fit() {
		// Without a picture or a laid-out size there is nothing to map to; onSizeChanged calls
		// this again once the size is known.
		if (original == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		matrix.setRectToRect(new RectF(0, 0, original.getWidth(), original.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		fitScale = currentScale();
		fitted.set(matrix);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Reading only the x scale is enough because the matrix is only set by a uniform fit,
		// equal-factor scales and translations, so the x and y scales agree.
		return v[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (original == null) {
			return false;
		}
		if (zoomEnabled) {
			scaleDetector.onTouchEvent(event);
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
				// Pans by the distance since the previous event; last is updated on every event,
				// including ACTION_DOWN, so the first move starts from the touch point, and moves
				// during a pinch are skipped.
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			last.set(event.getX(), event.getY());
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && !closed) {
			float[] p = { event.getX(), event.getY() };
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			// The inverse turns view coordinates into picture pixels: with a fit scale of 0.5 and
			// a left offset of 100, a touch at x 300 gives (300 - 100) / 0.5 = 400, which is then
			// clamped into 0 to width - 1.
			inverse.mapPoints(p);
			points.add(new PointF(Math.max(0, Math.min(original.getWidth() - 1, p[0])),
					Math.max(0, Math.min(original.getHeight() - 1, p[1]))));
			pointsChanged();
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Concatenating the matrix lets polygons be drawn in picture pixels, so the stroke width
		// and the dot radius grow and shrink with the zoom too.
		canvas.concat(matrix);
		for (int i = 0; i < GlobalStorage.getRois().size(); i++) {
			drawPolygon(canvas, GlobalStorage.getRois().valueAt(i), true);
		}
		drawPolygon(canvas, points, closed);
		canvas.restore();
	}

	private void drawPolygon(Canvas canvas, ArrayList<PointF> polygon, boolean close) {
		for (int i = 0; i < polygon.size(); i++) {
			PointF a = polygon.get(i);
			canvas.drawCircle(a.x, a.y, 3, paint);
			// Each point draws an edge to the next one; the edge from the last point back to the
			// first is added only when closing with three or more points, so three points give
			// edges 0-1, 1-2 and 2-0.
			if (i + 1 < polygon.size() || (close && polygon.size() > 2)) {
				PointF b = polygon.get((i + 1) % polygon.size());
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
	}

	public void deleteLastPoint() {
		// A closed polygon stays fixed until save() or restart().
		if (!closed && !points.isEmpty()) {
			points.remove(points.size() - 1);
			pointsChanged();
		}
	}

	/**
	 * Drops the polygon being painted.
	 */
	public void restart() {
		points.clear();
		closed = false;
		pointsChanged();
	}

	/**
	 * Closes the polygon being painted; it needs at least three points.
	 */
	public void finish() {
		if (!closed && points.size() > 2) {
			closed = true;
			invalidate();
			if (finishedCroppingListener != null) {
				finishedCroppingListener.onFinishedCropping();
			}
		}
	}

	/**
	 * Stores the closed polygon as the next patch and ROI, then starts a new polygon. Does nothing
	 * without a closed polygon.
	 */
	public void save() {
		if (!closed) {
			return;
		}
		// the network reconstruction paints before anything else has loaded OpenCV
		OpenCVLoader.initDebug();
		Mat image = new Mat();
		Utils.bitmapToMat(original, image);
		Point[] polygon = new Point[points.size()];
		for (int i = 0; i < polygon.length; i++) {
			polygon[i] = new Point(points.get(i).x, points.get(i).y);
		}
		// The mask is 255 inside the filled polygon and 0 elsewhere.
		Mat mask = Mat.zeros(image.rows(), image.cols(), CvType.CV_8UC1);
		ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// MatOfPoint holds integer points, so the float coordinates are truncated here.
		contours.add(new MatOfPoint(polygon));
		Imgproc.fillPoly(mask, contours, new Scalar(255));
		// The patch starts all zero, so copyTo with the mask leaves it black outside the polygon.
		Mat patch = new Mat(image.size(), image.type(), Scalar.all(0));
		image.copyTo(patch, mask);

		// The id is the current number of patches: with ids 0 and 1 stored, the new pair goes
		// under 2.
		int id = GlobalStorage.getPatches().size();
		GlobalStorage.addToPatches(id, patch);
		// A copy is stored because points is cleared right after.
		GlobalStorage.addToRois(id, new ArrayList<PointF>(points));
		points.clear();
		closed = false;
		pointsChanged();
	}

	private void pointsChanged() {
		invalidate();
		if (pointsListChangedListener != null) {
			pointsListChangedListener.onPointsListChangedListener();
		}
	}

	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public boolean isPaintEnabled() {
		// Removing points applies only to an open, non-empty polygon while touches add points
		// rather than pan.
		return !zoomEnabled && !closed && !points.isEmpty();
	}

	public boolean isRestartPaintingEnabled() {
		// Also true for a closed polygon, since restart() drops that as well.
		return !points.isEmpty();
	}

	public boolean isFinishPaintingEnabled() {
		return !closed && points.size() > 2;
	}

	public boolean isSavePaintingEnabled() {
		return closed;
	}

	public int getOriginalWidth() {
		return original == null ? 0 : original.getWidth();
	}

	public int getOriginalHeight() {
		return original == null ? 0 : original.getHeight();
	}

	public void setFinishedCroppingListener(FinishedCroppingListener listener) {
		finishedCroppingListener = listener;
	}

	public void setPointsListChangedListener(PointsListChangedListener listener) {
		pointsListChangedListener = listener;
	}

	public void setFinishedSegmentationListener(FinishedSegmentationListener listener) {
		finishedSegmentationListener = listener;
	}
}
