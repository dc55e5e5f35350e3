package hu.gardaria.inf.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import hu.gardaria.inf.library.R;

/**
 * ROI mutato nyilának elforgatását végző osztály. Az ImageView-n történő
 * megjelenítés miatt öröklődés alapján valósítja ezt meg.
 * 
 */
public class ImageArrow extends ImageView {

    private static final String TAG = "ImageArrow";
    private float arrowAngle = 0f;

    public ImageArrow(Context context) {
        super(context);
        resetArrow(R.drawable.arrowr);
    }

    /**
     * Az ImageArrow objektum elforgatása egy adott szögben
     * 
     * @param angle
     *            a szög, amivel el kell forgatni
     * @return bemenő szögérték
     */
    public float rotateArrow(float angle) {
        Matrix matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        try {

            // The pivot is the centre of the drawable's bounds, using integer division: a 101×60
            // image turns about (50, 30). If there is no drawable, the exception is caught and
            // logged.
            matrix.postRotate(angle, this.getDrawable().getBounds().width() / 2,
                    this.getDrawable().getBounds().height() / 2);

        } catch (Exception e) {
            Log.e(TAG, "Error rotating arrow: " + e.getMessage());
        }
        // The matrix is applied even if the rotation failed, in which case the arrow is shown
        // unrotated.
        setImageMatrix(matrix);

        // The stored angle is not changed here. arrowAngle changes only through setAngle and
        // resetArrow.
        return angle;

    }

    /**
     * Az ImageArrow visszaállítása az eredeti állapotba
     * 
     * @param select
     */
    public void resetArrow(int select) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), select);
        setImageBitmap(bitmap);
        setImageMatrix(new Matrix());
        arrowAngle = 0;
    }

    public float getAngle() {
        return this.arrowAngle;
    }

    public float setAngle(float newValue) {
        this.arrowAngle = newValue;
        return newValue;
    }
}
