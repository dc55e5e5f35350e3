/*
 * Unpacks one flat float record of a keypoint into typed fields: eight header values (tilt index,
 * rotation index, rotation count, keypoint count, x, y, scale, angle) followed by a 128-value
 * descriptor, so a record holds at least 136 floats. The constructor does all parsing once;
 * afterwards the object is read through getters, and only the rotation count can be changed.
 */
package hu.gardaria.inf.util;

public class AsiftKeyPoint {
    
    public static final int VECTOR_LENGTH = 128;
    public static final int OFFSET_TILT_INDEX = 0;
    public static final int OFFSET_ROTATION_INDEX = 1;
    public static final int OFFSET_ROTATION_COUNT = 2;
    public static final int OFFSET_KEYPOINTS_COUNT = 3;
    public static final int OFFSET_X = 4;
    public static final int OFFSET_Y = 5;
    public static final int OFFSET_SCALE = 6;
    public static final int OFFSET_ANGLE = 7;
    /**
     * Number of header values ahead of the descriptor, which is also the index where the
     * descriptor starts in the record.
     */
    public static final int EXTRA_FIELDS_COUNT = 8;
    private static final int INDEX_SIZE = 4;
    private static final int ORI_SIZE = 2*Float.SIZE/8;
    
    private int tiltIndex;
    private int rotationIndex;
    private int rotationCount;
    private int keyPointsCount;
    private float x;
    private float y;
    private float scale;
    private float angle;
    private float[] descriptor;
    
    // TODO (important) does it worth to remove extra fields from descriptor array?
    public AsiftKeyPoint(float[] completeDescriptor) {
        // A null record leaves every field at its default: counts and coordinates 0 and the
        // descriptor null.
        if (completeDescriptor != null) {
            // Integer header values arrive as floats and are truncated by the cast, e.g. 2.0f
            // becomes 2.
            tiltIndex = (int) completeDescriptor[OFFSET_TILT_INDEX];
            rotationIndex = (int) completeDescriptor[OFFSET_ROTATION_INDEX];
            setRotationCount((int) completeDescriptor[OFFSET_ROTATION_COUNT]);
            keyPointsCount = (int) completeDescriptor[OFFSET_KEYPOINTS_COUNT];
            x = completeDescriptor[OFFSET_X];
            y = completeDescriptor[OFFSET_Y];
            scale = completeDescriptor[OFFSET_SCALE];
            angle = completeDescriptor[OFFSET_ANGLE];
            descriptor = new float[VECTOR_LENGTH];
            // Copies indexes 8 to 135 into a new 128-element array, so later changes to the input
            // record do not reach this object; a record shorter than 136 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = EXTRA_FIELDS_COUNT; i < EXTRA_FIELDS_COUNT + VECTOR_LENGTH; i++) {
                descriptor[i - EXTRA_FIELDS_COUNT] = completeDescriptor[i];
            }
        }
    }

    public int getTiltIndex() {
        return tiltIndex;
    }

    public int getRotationIndex() {
        return rotationIndex;
    }

    public int getKeyPointsCount() {
        return keyPointsCount;
    }

    public float getX() {
        return x;
    }
    
    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this keypoint.
     */
    public float[] getDescriptor() {
        return descriptor;
    }

    public int getRotationCount() {
        return rotationCount;
    }

    public void setRotationCount(int rotationCount) {
        this.rotationCount = rotationCount;
    }
}
