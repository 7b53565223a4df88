/*
 * Turns accelerometer and magnetometer readings into a compass heading and reports it, negated, to
 * registered listeners. start() creates and registers a location broadcast receiver, starts a 500
 * ms repeating timer and subscribes to both sensors, and stop() undoes all three after notifying
 * listeners. Each sensor event is low-pass filtered and combined into a rotation matrix that is
 * remapped for face-down or upright holds. Its azimuth is smoothed as a sine/cosine pair before
 * declination from the latest location is added. The heading in currentDegree is shared between
 * the sensor callback and the timer.
 */
package belnolor.belnolor.utils.Compass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.Utils;

/**
 * Utility class to help with compass implementation.
 * Add all the listeners you want before using {@link #start()}.
 * Always call {@link #stop()} when done to release the sensors.
 */
public class MyCompassAssistant implements SensorEventListener {
    // Simple filter, alpha controls inertia, feel free to experiment.
    static final float ALPHA = 0.85f;

    /**
     * Scratch buffers reused on every event; only the azimuth at orientation[0], in radians, is
     * read.
     */
    private float[] rotationMatrix = new float[9];
    private float[] orientation = new float[3];
    /**
     * Magnetometer accuracy from onAccuracyChanged; 0 equals SENSOR_STATUS_UNRELIABLE, so
     * calibration is reported as required until the first accuracy callback and again after
     * stop().
     */
    private int currentAccuracy = 0;
    private float declination = 0;

    private BroadcastReceiver mServiceBroadcastReceiver;
    /**
     * Lets unregisterReceiver skip when start() never registered, since unregistering an unknown
     * receiver throws IllegalArgumentException.
     */
    private boolean isRegistered = false;

    private List<CompassAssistantListener> listeners = new ArrayList<CompassAssistantListener>();
    private static String TAG = "MyCompassAssistant";

    /**
     * Overwritten in start() with registerListener's result, which is false when the default
     * sensor is missing.
     */
    private boolean hasAccelerometer = true;
    private boolean hasMagnetometer = true;

    /**
     * Filtered sensor vectors; they start at zero, so the first reading enters at 85% of its
     * value.
     */
    private float[] lastAccelerometer = new float[3];
    private float[] lastMagnetometer = new float[3];
    /**
     * No heading is computed until each sensor has delivered at least one event.
     */
    private boolean lastAccelerometerSet = false;
    private boolean lastMagnetometerSet = false;
    /**
     * Latest heading in degrees, about -180 to 180 plus any declination; written by
     * onSensorChanged and read by the timer.
     */
    private float currentDegree = 0f;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so construction must
     * happen on a thread that has one, usually the main thread.
     */
    private Handler handler = new Handler();

    private MyLocation lastLocation;

    private SensorManager sensorManager;

    private Sensor accelerometer;
    private Sensor magnetometer;
    private Context context;
    /**
     * When null, headings stay magnetic; set by the constructor or by each location broadcast, and
     * cleared by stop().
     */
    private GeomagneticField gmf;


    /**
     * Exponentially averaged sine and cosine of the azimuth used by getAngle; never reset, so
     * smoothing carries over across stop() and start().
     */
    private double lastSin = 0;
    private double lastCos = 0;

    /**
     * Static, so the guard is shared by every instance: an event arriving while any instance is
     * computing is dropped, not queued.
     */
    private static final AtomicBoolean computing = new AtomicBoolean(false);
    private static final float grav[] = new float[3];
    private static final float mag[] = new float[3];
    // <editor-fold desc="Constructors">

    /**
     * Initialization of the compass assistant.<br />
     * You will still need to register that start() after.
     *
     * @param context Context
     */
    public MyCompassAssistant(Context context) {
        // Without a location there is no declination until a location broadcast arrives.
        this(context, null);
    }

    public MyCompassAssistant(Context context, MyLocation myLocation) {
        this.context = context;
        if (myLocation != null) {
            this.lastLocation = new MyLocation(myLocation);
            // Uses the current time rather than the location's own timestamp.
            this.gmf = new GeomagneticField
                    ((float) myLocation.getLatitude(),
                            (float) myLocation.getLongitude(),
                            (float) myLocation.getAltitude(),
                            new Date().getTime());
            this.declination = gmf.getDeclination();
        }

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // getDefaultSensor returns null on devices lacking the sensor; start() then reports
            // onNoSensors.
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    private void registerReceiver() {
        if (context == null) return;
        isRegistered = true;
        Utils.compatRegisterReceiver(context, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    private void unregisterReceiver() {
        if (!isRegistered) return;
        // If receiver has NOT been registered, skip
        isRegistered = false;
        context.unregisterReceiver(mServiceBroadcastReceiver);
    }

    /**
     * Only the "action-new-location" action reaches the receiver.
     */
    private IntentFilter getServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action-new-location");
        return intentFilter;
    }

    /**
     * Builds a new receiver on each start(); it must run before registerReceiver, which registers
     * whatever mServiceBroadcastReceiver holds at that moment.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Play services are checked first; the Huawei branch runs only when they are
                // unavailable. Both branches read the same extras, default missing numbers to 0
                // and rebuild gmf using the current clock rather than the fix time.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        double lat = intent.getDoubleExtra("lat", 0);
                        double lng = intent.getDoubleExtra("lng", 0);
                        long time = intent.getLongExtra("time", 0);
                        float acc = intent.getFloatExtra("acc", 0);
                        float speed = intent.getFloatExtra("speed", 0);
                        float bearing = intent.getFloatExtra("bearing", 0);
                        String provider = intent.getStringExtra("provider");
                        double altitude = intent.getDoubleExtra("altitude", 0);

                        // Anonymous subclass whose instance initializer copies the extras in; the
                        // provider is passed to the constructor and then set again.
                        MyLocation location = new MyLocation(provider) {{
                            setLatitude(lat);
                            setLongitude(lng);
                            setAccuracy(acc);
                            setSpeed(speed);
                            setTime(time);
                            setAltitude(altitude);
                            setBearing(bearing);

                            setProvider(provider);
                        }};
                        // Only gmf and lastLocation change here; the declination field keeps the
                        // constructor's value, and onSensorChanged reads gmf directly.
                        lastLocation = location;
                        gmf = new GeomagneticField
                                ((float) location.getLatitude(),
                                        (float) location.getLongitude(),
                                        (float) location.getAltitude(),
                                        System.currentTimeMillis());
                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS
                        && intent.getAction().equals("action-new-location")) {
                    double lat = intent.getDoubleExtra("lat", 0);
                    double lng = intent.getDoubleExtra("lng", 0);
                    long time = intent.getLongExtra("time", 0);
                    float acc = intent.getFloatExtra("acc", 0);
                    float speed = intent.getFloatExtra("speed", 0);
                    float bearing = intent.getFloatExtra("bearing", 0);
                    String provider = intent.getStringExtra("provider");
                    double altitude = intent.getDoubleExtra("altitude", 0);

                    MyLocation location = new MyLocation(provider) {{
                        setLatitude(lat);
                        setLongitude(lng);
                        setAccuracy(acc);
                        setSpeed(speed);
                        setTime(time);
                        setAltitude(altitude);
                        setBearing(bearing);

                        setProvider(provider);
                    }};
                    lastLocation = location;
                    gmf = new GeomagneticField
                            ((float) location.getLatitude(),
                                    (float) location.getLongitude(),
                                    (float) location.getAltitude(),
                                    System.currentTimeMillis());
                }
            }
        };
    }
    // </editor-fold>

    // <editor-fold desc="Setup">

    /**
     * @param listener Your {@link CompassAssistantListener}
     */
    public void addListener(CompassAssistantListener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener Your {@link CompassAssistantListener}
     */
    public void removeListener(CompassAssistantListener listener) {
        listeners.remove(listener);
    }

    /**
     * The receiver must exist before registerReceiver; if no sensor event completes within the
     * timer's first 500 ms, the timer reports the initial heading of 0.
     */
    public void start() {
        startBroadcast();
        registerReceiver();
        startHandler();
        hasAccelerometer = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        hasMagnetometer = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

        // Each listener present at this point gets exactly one of onCompassStarted or onNoSensors;
        // started requires both sensors to register.
        for (CompassAssistantListener listener : listeners) {
            if (hasMagnetometer && hasAccelerometer){
                listener.onCompassStarted();
            } else {
                listener.onNoSensors();
            }
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
        // Clears the static grav and mag buffers shared by all instances.
        for (int i = 0; i < 3; i++){
            mag[i] = 0;
            grav[i] = 0;
        }

        currentAccuracy = 0;
        // Dropping gmf also discards the constructor's location, so after a restart headings are
        // magnetic until a new broadcast arrives.
        gmf = null;

        for (CompassAssistantListener listener : listeners) {
            listener.onCompassStopped();
        }

        unregisterReceiver();
        // Cancels the self-reposting timer; null removes every callback and message on this
        // handler.
        handler.removeCallbacksAndMessages(null);
    }
    // </editor-fold>

    // <editor-fold desc="Implementation">

    /**
     * Simply use {@link #calibrationRequired(int)}
     * @return True if the device needs calibration
     */
    public boolean calibrationRequired() {
        return calibrationRequired(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
    }

    /**
     * Use with {@link SensorManager} accuracy values
     *
     * @param accuracyStatusFlag SensorManager.SENSOR_STATUS_ACCURACY_*
     * @return True if the device needs calibration
     */
    public boolean calibrationRequired(int accuracyStatusFlag) {
        // Accuracy constants run 0 unreliable, 1 low, 2 medium, 3 high; with the MEDIUM default,
        // only HIGH returns false.
        return currentAccuracy <= accuracyStatusFlag;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops this event if a computation is already in progress.
        if (!computing.compareAndSet(false, true)) return;
        if (event.sensor == accelerometer) {
            // ALPHA 0.85 weights the new reading heavily: a stored 0 and an input of 10 give 8.5;
            // the stored array is updated in place and returned.
            lastAccelerometer = lowPass(event.values.clone(), lastAccelerometer);
            lastAccelerometerSet = true;
        } else if (event.sensor == magnetometer) {
            lastMagnetometer = lowPass(event.values.clone(), lastMagnetometer);
            lastMagnetometerSet = true;
        }

        if (lastAccelerometerSet && lastMagnetometerSet) {

            // True when gravity points along -z, i.e. the device is facing down
            boolean facingDown = lastAccelerometer[2] < 0;

            SensorManager.getRotationMatrix(rotationMatrix,
                    null, lastAccelerometer, lastMagnetometer);

            float[] remappedMatrix = new float[9];

            // Face-down flips the X axis, and below also the Y choice, so the azimuth keeps its
            // sense of rotation.
            int x = facingDown ? SensorManager.AXIS_MINUS_X : SensorManager.AXIS_X;
            int y = SensorManager.AXIS_Y;

            // This logic corrects for the scenario in which the user rolls the phone nearly upright
            if (Math.abs(lastAccelerometer[1]) > 6.0f) {
                // More than 6 m/s² of gravity along Y means the device is pitched beyond about 38°
                // (asin 6/9.81); Z then replaces Y, the usual remap for a device held upright.
                y = facingDown ? SensorManager.AXIS_MINUS_Z : SensorManager.AXIS_Z;
            } else if (facingDown) {
                y = SensorManager.AXIS_MINUS_Y;
            }

            SensorManager.remapCoordinateSystem(rotationMatrix,
                    x, y, remappedMatrix);

            SensorManager.getOrientation(remappedMatrix, orientation);
            // getAngle smooths before conversion, giving degrees in -180 to 180.
            currentDegree = (float) Math.toDegrees(getAngle(orientation[0]));
            // Adding declination turns the magnetic heading into a true one; the sum can slightly
            // pass ±180.
            if (gmf != null)
                currentDegree = currentDegree + gmf.getDeclination();

            // Every computed event notifies smoothed listeners; onNewDegreesToNorth only fires
            // from the timer.
            informListenersAboutNewSmoothedDegree(currentDegree);
        }
        computing.set(false);
    }

    private void startHandler() {
        // Fires every 500 ms, first after 500 ms, repeating the latest heading to both callbacks
        // even when no new sensor event arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                informListenersAboutNewDegree(currentDegree);
                informListenersAboutNewSmoothedDegree(currentDegree);
                // Reposts itself, so it keeps running until stop() clears the handler.
                handler.postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * Averages the angle as a unit vector to avoid the wrap at ±π: averaging 179° and -179°
     * directly gives 0°, while the vector average stays near 180°. History keeps 85% and the new
     * angle 15%; from the zero state the first result equals the input, since atan2 ignores scale.
     */
    private float getAngle(float angle) {
        lastSin *= ALPHA;
        lastSin += (1.0f - ALPHA) * Math.sin(angle);
        lastCos *= ALPHA;
        lastCos += (1.0f - ALPHA) * Math.cos(angle);
        return (float) Math.atan2(lastSin, lastCos);
    }

    protected float[] lowPass(float[] input, float[] prev) {
        // From onSensorChanged prev is never null, as the arrays are allocated with the fields.
        if (prev == null) return input;

        for (int i = 0; i < input.length; i++) {
            prev[i] = prev[i] + ALPHA * (input[i] - prev[i]);
        }
        return prev;
    }

    /**
     * Listeners get the negated heading, e.g. 30 becomes -30.
     */
    private void informListenersAboutNewDegree(float bearing) {
        for (CompassAssistantListener listener : listeners) {
            listener.onNewDegreesToNorth(-bearing);
        }
    }

    private void informListenersAboutNewSmoothedDegree(float bearing) {
        for (CompassAssistantListener listener : listeners) {
            listener.onNewSmoothedDegreesToNorth(-bearing);
        }
    }

    /**
     * Applies the low-pass filter of the input onto the previous values.
     *
     * @param in Current array
     * @param out New array
     * @return Value for use
     */
    public static float[] filter(float[] in, float[] out) {
        // Same blend as lowPass, but with checked arguments; it always writes into out and returns
        // it.
        if (in == null || out == null)
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        if (in.length != out.length)
            throw new IllegalArgumentException("input and prev must be the same length");

        for (int i = 0; i < in.length; i++) {
            out[i] = out[i] + ALPHA * (in[i] - out[i]);
        }
        return out;
    }

    // </editor-fold>

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy feeds calibrationRequired; accelerometer accuracy changes are
        // ignored.
        if (sensor == magnetometer) {
            Log.d(TAG, "onAccuracyChanged: Magnetometer accuracy: " + accuracy);
            currentAccuracy = accuracy;
        }
    }

    // <editor-fold desc="Listener">
    public interface CompassAssistantListener {
        void onCompassStarted();

        void onCompassStopped();

        /**
         * Fed only by the 500 ms timer.
         */
        void onNewDegreesToNorth(float degrees);

        /**
         * Fed by every computed sensor event and by the timer.
         */
        void onNewSmoothedDegreesToNorth(float degrees);

        void onNoSensors();
    }
    // </editor-fold>


    // <editor-fold desc="Static helpers">
    public static float whichWayToTurn(float currentDegrees, float targetDegrees) {
        // Returns -1, 0 or +1. Same-sign angles use the sign of diff; otherwise a gap over 180
        // means the short way crosses ±180. E.g. 170 to -170 gives diff -340 with a negative
        // target, so +1; -10 to 20 gives diff 30, so +1. A zero angle falls into the second
        // branch, so 0 to 0 gives +1.
        float diff = targetDegrees - currentDegrees;
        // if the angle are equals, no movement
        if (currentDegrees < 0 && targetDegrees < 0 || currentDegrees > 0 && targetDegrees > 0) {
            if (Math.abs(diff) == 0) {
                return 0;
            } else if (diff < 0) {
                return -1;
            } else {
                return +1;
            }
        } else {
            if (Math.abs(diff) > 180) {
                // the angle at N
                if (targetDegrees < 0) {
                    return +1;
                } else {
                    return -1;
                }
            } else {
                if (targetDegrees < 0) {
                    return -1;
                } else {
                    return +1;
                }
            }
        }
    }

    public static float getMyAngle(float fValue) {
        // Java % keeps the dividend's sign, so the value lies in -360 to 360 before shifting: 200
        // gives -160, -190 gives 170, and 540 gives 180.
        fValue = fValue % 360;

        if (fValue > 180)
            fValue += -360;
        else if (fValue < -180)
            fValue += 360;
        return fValue;
    }
    // </editor-fold>
}
