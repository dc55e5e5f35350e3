/*
 * Turns the device's sensors into one continuously updated SensorData object. Building the class
 * with a Context starts it at once: it holds a dim-screen wake lock and registers itself with the
 * SensorManager for twenty sensor types at game rate. onSensorChanged sends each event, by sensor
 * type, to a private handler that stores the raw values and a smoothed copy. Vector sensors,
 * proximity and significant motion smooth each axis through LowPassFilter, keeping the previous
 * result in a low_pass_ field. Step and environmental sensors use the Filter slots in m_filters.
 * Magnetic field events also combine the new field with the latest accelerometer copy in
 * computeOrientation to derive yaw, pitch, roll and inclination, and stop releases the lock and
 * the registration.
 */
package hu.gardaria.inf.library.sensor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Ezt az osztályt használva folyamatosan listázzuk a mobila szenzorait
 * Paraméterként a programunk Context objektumát kell megadni.
 * Az érkezett szenzoradatok {@link SensorData} formában a getSensorData() metódussal kérhetők le.
 *
 * Indítás: SensorService.start()
 * Leállítás: SensorService.stop()
 *
 */
public class SensorService extends Service implements SensorEventListener {

    private static final String TAG = "SensorService";
    /**
     * Multiplier applied to the radian angles from SensorManager.getOrientation and
     * getInclination; for example a pitch of 0.5 rad becomes 0.5 × 57.29578 ≈ 28.65 before it
     * reaches the filters and SensorData.
     */
    private static final float RADIAN = 57.29578f;
    /**
     * Slots into m_filters, which has exactly eleven entries for indices 0 to 10; the first four
     * hold the angles from computeOrientation and the rest one scalar sensor each, so a new index
     * needs a matching new Filter entry or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final int FILTER_INDEX_YAW = 0;
    private static final int FILTER_INDEX_PITCH = 1;
    private static final int FILTER_INDEX_ROLL = 2;
    private static final int FILTER_INDEX_INCL = 3;
    private static final int FILTER_INDEX_STEP_COUNTER = 4;
    private static final int FILTER_INDEX_STEP_DETECTOR = 5;
    private static final int FILTER_INDEX_AMBIENT_TEMPERATURE = 6;
    private static final int FILTER_INDEX_LIGHT = 7;
    private static final int FILTER_INDEX_PRESSURE = 8;
    private static final int FILTER_INDEX_RELATIVE_HUMIDITY = 9;
    private static final int FILTER_INDEX_TEMPERATURE = 10;
    /**
     * Per-axis state for LowPassFilter: each handler passes the new reading together with the
     * field's previous value and stores the result back, so these fields carry the smoothing
     * history between events and start from Java's default 0f before the first reading.
     */
    float low_pass_acceleration_x;
    float low_pass_acceleration_y;
    float low_pass_acceleration_z;
    float low_pass_gravity_x;
    float low_pass_gravity_y;
    float low_pass_gravity_z;
    float low_pass_gyroscope_x;
    float low_pass_gyroscope_y;
    float low_pass_gyroscope_z;
    float low_pass_gyroscope_uncalibrated_x;
    float low_pass_gyroscope_uncalibrated_y;
    float low_pass_gyroscope_uncalibrated_z;
    float low_pass_gyroscope_uncalibrated_estimated_drift_x;
    float low_pass_gyroscope_uncalibrated_estimated_drift_y;
    float low_pass_gyroscope_uncalibrated_estimated_drift_z;
    float low_pass_linearAcceleration_x;
    float low_pass_linearAcceleration_y;
    float low_pass_linearAcceleration_z;
    float low_pass_rotation_vector_x;
    float low_pass_rotation_vector_y;
    float low_pass_rotation_vector_z;
    float low_pass_rotation_vector_scalar;
    float low_pass_rotation_vector_estimated_heading_accuracy;
    float low_pass_significantMotion;
    float low_pass_game_rotation_vector_x;
    float low_pass_game_rotation_vector_y;
    float low_pass_game_rotation_vector_z;
    float low_pass_geomagnetic_rotation_vector_x;
    float low_pass_geomagnetic_rotation_vector_y;
    float low_pass_geomagnetic_rotation_vector_z;
    float low_pass_magnetic_field_x;
    float low_pass_magnetic_field_y;
    float low_pass_magnetic_field_z;
    float low_pass_magnetic_field_uncalibrated_x;
    float low_pass_magnetic_field_uncalibrated_y;
    float low_pass_magnetic_field_uncalibrated_z;
    float low_pass_magnetic_field_iron_bias_estimation_x;
    float low_pass_magnetic_field_iron_bias_estimation_y;
    float low_pass_magnetic_field_iron_bias_estimation_z;
    float low_pass_orientation_x;
    float low_pass_orientation_y;
    float low_pass_orientation_z;
    float low_pass_proximity;
    /**
     * Binder whose getService hands back the enclosing SensorService instance.
     */
    public class LocalBinder extends Binder {
        SensorService getService() {
            return SensorService.this;
        }
    }
    /**
     * Context given to the constructor; start does nothing while it is null, and it supplies both
     * the PowerManager and the SensorManager.
     */
    private Context mContext;
    private SensorManager mSensorManager;
    /**
     * Latest accelerometer x, y, z copied by acceleration; allocated up front, so it is not null
     * when magneticField checks it and holds zeros until the first accelerometer event arrives.
     */
    private float[] m_lastAccels = new float[3];
    /**
     * Latest magnetic x, y, z, allocated on the first magnetic event; computeOrientation is only
     * called after that event has filled it.
     */
    private float[] m_lastMagFields;
    /**
     * Sixteen-element buffer reused by every computeOrientation call; getRotationMatrix accepts
     * 4×4 matrices as well as 3×3, and getOrientation reads the same layout.
     */
    private float[] m_rotationMatrix = new float[16];
    /**
     * Receives azimuth, pitch and roll in radians at indices 0 to 2 from getOrientation; index 3
     * is not written by it.
     */
    private float[] m_orientation = new float[4];
    private float[] m_inclinationMatrix = new float[16];
    /**
     * Held from start until stop; null means no lock is held, which is how start decides to create
     * and acquire a new one.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Last values returned by the Filter append calls in computeOrientation; SensorData receives
     * the averages instead.
     */
    private float m_lastPitch = 0f;
    private float m_lastYaw = 0f;
    private float m_lastRoll = 0f;
    /**
     * Set once the SensorManager has been fetched, so later start calls reuse the same manager.
     */
    private boolean init = false;
    /**
     * Single SensorData object every handler writes into and getSensorData returns; created in the
     * constructor, which is what the handlers without a null check rely on.
     */
    private SensorData mSensorData = null;

    /**
     * One Filter per FILTER_INDEX_ constant, in the same order; each index owns a separate
     * instance so the histories of different sensors stay apart.
     */
    private Filter[] m_filters = {
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter(),
            new Filter()
    };
    /**
     * True while this listener is registered; it makes registerSensorListeners and
     * unregisterSensorListeners idempotent, so repeated start or stop calls neither register twice
     * nor unregister a listener that is not there.
     */
    private boolean registered = false;

    /**
     * Stores the context, creates the SensorData before anything can write to it, and then calls
     * start, so a newly built instance is already collecting and holding the wake lock without a
     * separate start call.
     */
    public SensorService(Context c) {
        mContext = c;
        init = false;
        mSensorData = new SensorData();

        // elindítjuk a servicet
        start();
    }

    /**
     * SensorService indítása
     */
    public void start() {

        // Without a context there is no PowerManager or SensorManager to reach, so the whole start
        // is skipped without any log.
        if (mContext != null) {
            // WakeLock - ezzel a mobil CPU-ja és a képernyője ébren marad.
            PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on at low brightness.
            // ON_AFTER_RELEASE keeps the screen on a little longer after release instead of
            // turning it off at once. A started service (the constructor starts it) keeps the
            // lock it holds, which stop() releases.
            if (wakeLock == null) {
                wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "CollectData");
                wakeLock.acquire();
            }

            // SensorManager inicializálása + SensorEventListener regisztrációja
            if (!init) {
                // SENSOR_SERVICE is the Context constant inherited through Service; the lookup
                // goes through mContext, the context passed in.
                mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
                init = true;
            }
            // Called on every start, not only the first; the registered flag inside turns repeat
            // calls into no-ops, and after stop it registers all twenty sensors again.
            registerSensorListeners();
            Log.i(TAG, "SensorService started.");
        }
    }

    @Override
    public void onCreate() {
        // Resets the four orientation values in the shared SensorData to zero; computeOrientation
        // overwrites them once a rotation matrix can be built.
        mSensorData.setYaw(0);
        mSensorData.setPitch(0);
        mSensorData.setRoll(0);
        mSensorData.setIncl(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed while started;
        // the intent is not inspected.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Routes system teardown through stop, so the listener and wake lock are released the same
        // way as by an explicit stop.
        stop();
    }

    /**
     * SensorService leállítása
     */
    public void stop() {
        // Any exception from unregistering or releasing is logged, not rethrown, so callers of
        // stop and onDestroy never see it; if unregistering throws, the wake lock release after it
        // does not run.
        try {
            unregisterSensorListeners();
            if (wakeLock != null) {
                wakeLock.release();
                // Clearing the reference lets the next start create and acquire a fresh lock, and
                // keeps a second stop from releasing the same lock twice.
                wakeLock = null;
            }
            Log.i(TAG, "SensorService stopped.");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping sensor service: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent arg) {
        // No binder is returned, so bindService callers get nothing back; readings are reached
        // through getSensorData on the constructed instance.
        return null;
    }

    /**
     * SensorEventListener regisztrációja
     */
    private void registerSensorListeners() {
        // getDefaultSensor returns null for a type the device lacks, so what is actually delivered
        // depends on the hardware; all twenty calls request the same SENSOR_DELAY_GAME rate.
        if (!registered) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
            // Set after the whole batch, so a later call skips every registration, including types
            // the device did not provide.
            registered = true;
        }
    }

    /**
     * SensorEventListener regisztációjának törlése
     */
    private void unregisterSensorListeners() {
        if (registered) {
            // One unregisterListener(this) call removes this listener from every sensor it was
            // registered for, matching the batch in registerSensorListeners.
            mSensorManager.unregisterListener(this);
            registered = false;
        }
    }

    /**
     * Accuracy changes are ignored; readings are stored whatever accuracy the sensor reports.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Ezt a metódust hívja meg a SensorEvent, ha valamelyik szenzor
     * érékétnek változása történt.
     * Meghívódik a megfelelő privát metódus.
     *
     * @param event SensorEvent
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each sensor type maps to exactly one handler, and every handler both stores the raw
        // values and updates a smoothed copy in mSensorData.
        switch (event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:
                acceleration(event);
                break;
            case Sensor.TYPE_GRAVITY:
                gravity(event);
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscope(event);
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                gyroscopeUncalibrated(event);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                linearAcceleration(event);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationVector(event);
                break;
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                significantMotion(event);
                break;
            case Sensor.TYPE_STEP_COUNTER:
                stepCounter(event);
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                stepDetector(event);
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                gameRotationVector(event);
                break;
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                geomagneticRotationVector(event);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticField(event);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                magneticFieldUncalibrated(event);
                break;
            case Sensor.TYPE_ORIENTATION:
                orientation(event);
                break;
            case Sensor.TYPE_PROXIMITY:
                proximity(event);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                ambientTemperature(event);
                break;
            case Sensor.TYPE_LIGHT:
                light(event);
                break;
            case Sensor.TYPE_PRESSURE:
                pressure(event);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                relativeHumidity(event);
                break;
            case Sensor.TYPE_TEMPERATURE:
                temperature(event);
                break;
            // Any other type that arrives is dropped without effect.
            default:
                break;
        }
    }

    /**
     * TYPE_ACCELEROMETER
     *
     * @param event SensorEvent
     */
    private void acceleration(SensorEvent event) {

        if (m_lastAccels == null)
            m_lastAccels = new float[3];

        // Raw values go to SensorData first; then only the first three are copied for
        // computeOrientation, which needs exactly x, y and z.
        mSensorData.setAcceleration(event.values);
        System.arraycopy(event.values, 0, m_lastAccels, 0, 3);

        //Az aluláteresztő szűrőt alkalmazzuk minden koordináta gyorsulás értékére
        //X-hez
        low_pass_acceleration_x = LowPassFilter.filter(event.values[0],low_pass_acceleration_x);
        //Y-hoz is
        low_pass_acceleration_y = LowPassFilter.filter(event.values[1],low_pass_acceleration_y);
        //Z-hez is
        low_pass_acceleration_z = LowPassFilter.filter(event.values[2],low_pass_acceleration_z);

        //az aluláteresztő szűrő után kapott értékeket az eredetiek mellett külön eltároljuk
        mSensorData.setAccelerationFiltered(new float[]{low_pass_acceleration_x,low_pass_acceleration_y,low_pass_acceleration_z});
    }

    /**
     * TYPE_GRAVITY
     *
     * @param event SensorEvent
     */
    private void gravity(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setGravity(event.values);

            // Each axis is filtered against its own previous result and the three results go to
            // SensorData in a fresh array, so later filtering does not change the float values
            // already handed over.
            low_pass_gravity_x = LowPassFilter.filter(event.values[0],low_pass_gravity_x);

            low_pass_gravity_y = LowPassFilter.filter(event.values[1],low_pass_gravity_y);

            low_pass_gravity_z = LowPassFilter.filter(event.values[2],low_pass_gravity_z);


            mSensorData.setGravityFiltered(new float[]{low_pass_gravity_x,low_pass_gravity_y,low_pass_gravity_z});
        }
    }

    /**
     * TYPE_GYROSCOPE
     *
     * @param event SensorEvent
     */
    private void gyroscope(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setGyroscope(event.values);


            low_pass_gyroscope_x = LowPassFilter.filter(event.values[0],low_pass_gyroscope_x);

            low_pass_gyroscope_y = LowPassFilter.filter(event.values[1],low_pass_gyroscope_y);

            low_pass_gyroscope_z = LowPassFilter.filter(event.values[2],low_pass_gyroscope_z);


            mSensorData.setGyroscopeFiltered(new float[]{low_pass_gyroscope_x,low_pass_gyroscope_y,low_pass_gyroscope_z});
        }
    }

    /**
     * TYPE_GYROSCOPE_UNCALIBRATED
     *
     * @param event SensorEvent
     */
    private void gyroscopeUncalibrated(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setGyroscopeUncalibrated(event.values);


            low_pass_gyroscope_uncalibrated_x = LowPassFilter.filter(event.values[0],low_pass_gyroscope_uncalibrated_x);

            low_pass_gyroscope_uncalibrated_y = LowPassFilter.filter(event.values[1],low_pass_gyroscope_uncalibrated_y);

            low_pass_gyroscope_uncalibrated_z = LowPassFilter.filter(event.values[2],low_pass_gyroscope_uncalibrated_z);

            // The uncalibrated gyroscope reports six values, rates at indices 0 to 2 and drift
            // estimates at 3 to 5, so both triples are filtered and the stored array keeps that
            // six-value layout.
            low_pass_gyroscope_uncalibrated_estimated_drift_x = LowPassFilter.filter(event.values[3],low_pass_gyroscope_uncalibrated_estimated_drift_x);
            low_pass_gyroscope_uncalibrated_estimated_drift_y = LowPassFilter.filter(event.values[4],low_pass_gyroscope_uncalibrated_estimated_drift_y);
            low_pass_gyroscope_uncalibrated_estimated_drift_z = LowPassFilter.filter(event.values[5],low_pass_gyroscope_uncalibrated_estimated_drift_z);

            mSensorData.setGyroscopeUncalibratedFiltered(new float[]{low_pass_gyroscope_uncalibrated_x,low_pass_gyroscope_uncalibrated_y,low_pass_gyroscope_uncalibrated_z,low_pass_gyroscope_uncalibrated_estimated_drift_x,low_pass_gyroscope_uncalibrated_estimated_drift_y,low_pass_gyroscope_uncalibrated_estimated_drift_z});
        }
    }

    /**
     * TYPE_LINEAR_ACCELERATION
     *
     * @param event SensorEvent
     */
    private void linearAcceleration(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setLinearAcceleration(event.values);
            low_pass_linearAcceleration_x = LowPassFilter.filter(event.values[0],low_pass_linearAcceleration_x);

            low_pass_linearAcceleration_y = LowPassFilter.filter(event.values[1],low_pass_linearAcceleration_y);

            low_pass_linearAcceleration_z = LowPassFilter.filter(event.values[2],low_pass_linearAcceleration_z);

            mSensorData.setLinearAccelerationFiltered(new float[]{low_pass_linearAcceleration_x,low_pass_linearAcceleration_y,low_pass_linearAcceleration_z});
        }
    }

    /**
     * TYPE_ROTATION_VECTOR
     *
     * @param event SensorEvent
     */
    private void rotationVector(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setRotationVector(event.values);

            low_pass_rotation_vector_x = LowPassFilter.filter(event.values[0],low_pass_rotation_vector_x);
            low_pass_rotation_vector_y = LowPassFilter.filter(event.values[1],low_pass_rotation_vector_y);
            low_pass_rotation_vector_z = LowPassFilter.filter(event.values[2],low_pass_rotation_vector_z);

            // Below API 18 the scalar and heading-accuracy slots are forced to 0. From API 18 on,
            // the event length decides: 4 values filter only the scalar, 5 values filter both, and
            // any other length, such as 3, leaves both slots at their previous filtered values.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                low_pass_rotation_vector_scalar = 0.0f;
                low_pass_rotation_vector_estimated_heading_accuracy = 0.0f;
            } else if (event.values.length == 4) {
                low_pass_rotation_vector_scalar = LowPassFilter.filter(event.values[3],low_pass_rotation_vector_scalar);
                low_pass_rotation_vector_estimated_heading_accuracy = 0.0f;
            } else if (event.values.length == 5) {
                low_pass_rotation_vector_scalar = LowPassFilter.filter(event.values[3],low_pass_rotation_vector_scalar);
                low_pass_rotation_vector_estimated_heading_accuracy = LowPassFilter.filter(event.values[4],low_pass_rotation_vector_estimated_heading_accuracy);

            }
            // The filtered array always has five entries whatever the event length; a four-value
            // event, for example, stores x, y, z, the filtered scalar and 0.
            mSensorData.setRotationVectorFiltered(new float[]{low_pass_rotation_vector_x,low_pass_rotation_vector_y,low_pass_rotation_vector_z, low_pass_rotation_vector_scalar, low_pass_rotation_vector_estimated_heading_accuracy});
        }
    }

    /**
     * TYPE_SIGNIFICANT_MOTION
     *
     * @param event SensorEvent
     */
    private void significantMotion(SensorEvent event) {
        if (mSensorData != null) {
            // Only values[0] is read, and that one reading feeds both the raw and the filtered
            // setter.
            mSensorData.setSignificantMotion(event.values[0]);

            low_pass_significantMotion = LowPassFilter.filter(event.values[0],low_pass_significantMotion);

            mSensorData.setSignificantMotionFiltered(low_pass_significantMotion);

        }
    }

    /**
     * TYPE_STEP_COUNTER
     *
     * @param event SensorEvent
     */
    private void stepCounter(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setStepCounter(event.values[0]);
            // The reading is appended to this sensor's own Filter slot before avg() is read, so
            // the stored average already includes the current event.
            m_filters[FILTER_INDEX_STEP_COUNTER].append(event.values[0]);
            mSensorData.setStepCounterFiltered(m_filters[FILTER_INDEX_STEP_COUNTER].avg());

        }
    }

    /**
     * TYPE_STEP_DETECTOR
     *
     * @param event SensorEvent
     */
    private void stepDetector(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setStepDetector(event.values[0]);
            m_filters[FILTER_INDEX_STEP_DETECTOR].append(event.values[0]);
            mSensorData.setStepDetectorFiltered(m_filters[FILTER_INDEX_STEP_DETECTOR].avg());

        }
    }

    /**
     * TYPE_GAME_ROTATION_VECTOR
     *
     * @param event SensorEvent
     */
    private void gameRotationVector(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setGameRotationVector(event.values);

            low_pass_game_rotation_vector_x = LowPassFilter.filter(event.values[0],low_pass_game_rotation_vector_x);
            low_pass_game_rotation_vector_y = LowPassFilter.filter(event.values[1],low_pass_game_rotation_vector_y);
            low_pass_game_rotation_vector_z = LowPassFilter.filter(event.values[2],low_pass_game_rotation_vector_z);
            mSensorData.setGameRotationVectorFiltered(new float[]{low_pass_game_rotation_vector_x,low_pass_game_rotation_vector_y,low_pass_game_rotation_vector_z});

        }
    }

    /**
     * TYPE_GEOMAGNETIC_ROTATION_VECTOR
     *
     * @param event SensorEvent
     */
    private void geomagneticRotationVector(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setGeomagneticRotationVector(event.values);


            low_pass_geomagnetic_rotation_vector_x = LowPassFilter.filter(event.values[0],low_pass_geomagnetic_rotation_vector_x);
            low_pass_geomagnetic_rotation_vector_y = LowPassFilter.filter(event.values[1],low_pass_geomagnetic_rotation_vector_y);

            low_pass_geomagnetic_rotation_vector_z = LowPassFilter.filter(event.values[2],low_pass_geomagnetic_rotation_vector_z);

            mSensorData.setGeomagneticRotationVectorFiltered(new float[]{low_pass_geomagnetic_rotation_vector_x,low_pass_geomagnetic_rotation_vector_y,low_pass_geomagnetic_rotation_vector_z});
        }
    }

    /**
     * TYPE_MAGNETIC_FIELD
     *
     * @param event SensorEvent
     */
    private void magneticField(SensorEvent event) {
        // Unlike most handlers there is no mSensorData null check here; the object comes from the
        // constructor.
        if (m_lastMagFields == null) {
            m_lastMagFields = new float[3];
        }
        mSensorData.setMagneticField(event.values);

        // Copied before computeOrientation runs, so the orientation uses this event's field
        // together with the most recent accelerometer copy; only magnetic events trigger the
        // orientation update, accelerometer events alone do not.
        System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);

        // m_lastAccels is allocated at construction, so this check passes even before the first
        // accelerometer event; computeOrientation then relies on getRotationMatrix's boolean
        // result to decide whether to store anything.
        if (m_lastAccels != null) {
            computeOrientation();
        }

        low_pass_magnetic_field_x = LowPassFilter.filter(event.values[0],low_pass_magnetic_field_x);
        low_pass_magnetic_field_y = LowPassFilter.filter(event.values[1],low_pass_magnetic_field_y);
        low_pass_magnetic_field_z = LowPassFilter.filter(event.values[2],low_pass_magnetic_field_z);
        mSensorData.setMagneticFieldFiltered(new float[]{low_pass_magnetic_field_x,low_pass_magnetic_field_y,low_pass_magnetic_field_z});
    }

    /**
     * TYPE_MAGNETIC_FIELD_UNCALIBRATED
     *
     * @param event SensorEvent
     */
    private void magneticFieldUncalibrated(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setMagneticFieldUncalibrated(event.values);

            low_pass_magnetic_field_uncalibrated_x = LowPassFilter.filter(event.values[0],low_pass_magnetic_field_uncalibrated_x);
            low_pass_magnetic_field_uncalibrated_y = LowPassFilter.filter(event.values[1],low_pass_magnetic_field_uncalibrated_y);
            low_pass_magnetic_field_uncalibrated_z = LowPassFilter.filter(event.values[2],low_pass_magnetic_field_uncalibrated_z);


            // Indices 3 to 5 carry the uncalibrated magnetometer's iron bias estimate and are
            // filtered separately from the x, y, z field values.
            low_pass_magnetic_field_iron_bias_estimation_x = LowPassFilter.filter(event.values[3],low_pass_magnetic_field_iron_bias_estimation_x);
            low_pass_magnetic_field_iron_bias_estimation_y = LowPassFilter.filter(event.values[4],low_pass_magnetic_field_iron_bias_estimation_y);
            low_pass_magnetic_field_iron_bias_estimation_z = LowPassFilter.filter(event.values[5],low_pass_magnetic_field_iron_bias_estimation_z);

            mSensorData.setMagneticFieldUncalibratedFiltered(new float[]{low_pass_magnetic_field_uncalibrated_x,low_pass_magnetic_field_uncalibrated_y,low_pass_magnetic_field_uncalibrated_z,low_pass_magnetic_field_iron_bias_estimation_x,low_pass_magnetic_field_iron_bias_estimation_y,low_pass_magnetic_field_iron_bias_estimation_z});
        }
    }

    /**
     * TYPE_ORIENTATION
     *
     * @param event SensorEvent
     */
    private void orientation(SensorEvent event) {



        if (mSensorData != null) {
            mSensorData.setOrientation(event.values);
            // The orientation sensor's three angles are smoothed like any vector here; this path
            // is separate from the yaw, pitch and roll that computeOrientation derives.
            low_pass_orientation_x = LowPassFilter.filter(event.values[0],low_pass_orientation_x);
            low_pass_orientation_y = LowPassFilter.filter(event.values[1],low_pass_orientation_y);
            low_pass_orientation_z = LowPassFilter.filter(event.values[2],low_pass_orientation_z);
            mSensorData.setOrientationFiltered(new float[]{low_pass_orientation_x,low_pass_orientation_y,low_pass_orientation_z});
        }
    }

    /**
     * TYPE_PROXIMITY
     *
     * @param event SensorEvent
     */
    private void proximity(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setProximity(event.values[0]);
            // Proximity is a single value but goes through LowPassFilter rather than an m_filters
            // slot.
            low_pass_proximity = LowPassFilter.filter(event.values[0],low_pass_proximity);
           mSensorData.setProximityFiltered(low_pass_proximity);
        }

    }

    /**
     * TYPE_AMBIENT_TEMPERATURE
     *
     * @param event SensorEvent
     */
    private void ambientTemperature(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setAmbientTemperature(event.values[0]);
            m_filters[FILTER_INDEX_AMBIENT_TEMPERATURE].append(event.values[0]);
            mSensorData.setAmbientTemperatureFiltered(m_filters[FILTER_INDEX_AMBIENT_TEMPERATURE].avg());

        }
    }

    /**
     * TYPE_LIGHT
     *
     * @param event SensorEvent
     */
    private void light(SensorEvent event) {

        if (mSensorData != null) {
            mSensorData.setLight(event.values[0]);

            // As with the other scalar sensors, the average is recomputed and written on every
            // event from this sensor.
            m_filters[FILTER_INDEX_LIGHT].append(event.values[0]);


            mSensorData.setLightFiltered(m_filters[FILTER_INDEX_LIGHT].avg());

        }

    }

    /**
     * TYPE_PRESSURE
     *
     * @param event SensorEvent
     */
    private void pressure(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setPressure(event.values[0]);

            m_filters[FILTER_INDEX_PRESSURE].append(event.values[0]);

            mSensorData.setPressureFiltered(m_filters[FILTER_INDEX_PRESSURE].avg());

        }
    }

    /**
     * TYPE_RELATIVE_HUMIDITY
     *
     * @param event SensorEvent
     */
    private void relativeHumidity(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setRelativeHumidity(event.values[0]);
            m_filters[FILTER_INDEX_RELATIVE_HUMIDITY].append(event.values[0]);
            mSensorData.setRelativeHumidityFiltered(m_filters[FILTER_INDEX_RELATIVE_HUMIDITY].avg());

        }
    }

    /**
     * TYPE_TEMPERATURE
     *
     * @param event SensorEvent
     */
    private void temperature(SensorEvent event) {
        if (mSensorData != null) {
            mSensorData.setTemperature(event.values[0]);

            m_filters[FILTER_INDEX_TEMPERATURE].append(event.values[0]);


            mSensorData.setTemperatureFiltered(m_filters[FILTER_INDEX_TEMPERATURE].avg());
        }
    }

    /**
     * Ezzel a metódussal számolja az eszköz orientációját (yaw, pitch, roll, inklináció)
     * a gyorsulásmérő és a mágneses tér utolsó értékeiből
     *
     * @return String
     */
    private String computeOrientation() {
        // Default result when no rotation matrix can be built; in that case SensorData keeps its
        // previous orientation values.
        String str = "n/a";
        // getRotationMatrix fills both matrices from the last accelerometer and magnetic copies
        // and returns false when it cannot produce a valid one; everything below runs only on
        // success.
        if (SensorManager.getRotationMatrix(m_rotationMatrix, m_inclinationMatrix, m_lastAccels, m_lastMagFields)) {
            SensorManager.getOrientation(m_rotationMatrix, m_orientation);

            // getOrientation yields radians in m_orientation[0..2]; each is scaled by RADIAN, so a
            // yaw of 0.7854 rad becomes about 45.0.
            float yaw = m_orientation[0] * RADIAN;
            float pitch = m_orientation[1] * RADIAN;
            float roll = m_orientation[2] * RADIAN;
            float incl = SensorManager.getInclination(m_inclinationMatrix) * RADIAN;

            // Yaw and roll go through append4 and avg4, while pitch and inclination use append and
            // avg; the append results for yaw, pitch and roll are kept in the m_last fields, and
            // the inclination result is discarded.
            m_lastYaw = m_filters[FILTER_INDEX_YAW].append4(yaw);
            m_lastPitch = m_filters[FILTER_INDEX_PITCH].append(pitch);
            m_lastRoll = m_filters[FILTER_INDEX_ROLL].append4(roll);
            m_filters[FILTER_INDEX_INCL].append(incl);

            // The averages, not the raw angles, are what SensorData and the returned text receive.
            float avgyaw = m_filters[FILTER_INDEX_YAW].avg4();
            float avgpitch = m_filters[FILTER_INDEX_PITCH].avg();
            float avgroll = m_filters[FILTER_INDEX_ROLL].avg4();
            float avgincl = m_filters[FILTER_INDEX_INCL].avg();

            // Human-readable form of the four averages, one labelled line each.
            str = "Yaw(z): " + avgyaw + "\n" +
                    "Pitch(x): " + avgpitch + "\n" +
                    "Roll(y): " + avgroll + "\n" +
                    "Incl: " + avgincl;

            // Written only after all four averages are computed, so the four SensorData
            // orientation values change together on each successful update.
            mSensorData.setYaw(avgyaw);
            mSensorData.setPitch(avgpitch);
            mSensorData.setRoll(avgroll);
            mSensorData.setIncl(avgincl);
        }

        // Either the formatted averages or n/a when getRotationMatrix failed.
        return str;
    }

    /**
     * Returns the same live SensorData instance every time; its values keep changing as events
     * arrive, so a caller reading several of them may see values from different events.
     */
    public SensorData getSensorData() {
        return mSensorData;
    }
}
