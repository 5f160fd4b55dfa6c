/*
 * Singleton listener that finds the default accelerometer through the current activity and
 * registers itself at a sensor delay chosen from a requested rate. It forwards each sample's x, y,
 * z and event timestamp to native code. Samples reach native code only while a nonzero handle is
 * set with setNativeHandle; before that, events still arrive but are dropped. stopAccelerometer
 * unregisters only the sensor found by the most recent start.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Android accelerometer bridge: registers the Android accelerometer callback and
 * pushes the samples to the native handle.
 */
public class AndroidAccelerometerBridge implements SensorEventListener {
    private static final String TAG = "AndroidAccelerometerBridge";

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one listener and
     * one registration.
     */
    private static AndroidAccelerometerBridge sInstance = null;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Zero means no native receiver, and onSensorChanged checks this for every event.
     */
    private long nativeHandle = 0L;

    private AndroidAccelerometerBridge() {}

    public static synchronized AndroidAccelerometerBridge getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidAccelerometerBridge();
        }
        return sInstance;
    }

    private static native void nativeOnAccelerometerData(long nativeHandle, float x, float y, float z, long timestampNs);

    public final void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Returns without registering when there is no activity, no sensor service or no
     * accelerometer, and callers get no signal either way.
     */
    public final void startAccelerometer(int sampleRateHz) {
        final Context activity = ShenaiSdkAndroid.GetActivity();
        if (activity == null) {
            return;
        }

        if (sensorManager == null) {
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return;
            }
        }

        // Looked up again on every start, so stopAccelerometer always targets the sensor from the
        // latest call.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return;
        }

        // Higher requested rates map to faster sensor delays.
        int samplingPeriod = SensorManager.SENSOR_DELAY_GAME;
        // For example, 120 Hz selects FASTEST, 50 Hz keeps GAME and 10 Hz selects NORMAL.
        if (sampleRateHz >= 100) {
            samplingPeriod = SensorManager.SENSOR_DELAY_FASTEST;
        } else if (sampleRateHz <= 15) {
            samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;
        }

        sensorManager.registerListener(this, accelerometer, samplingPeriod);
    }

    public final void stopAccelerometer() {
        // If start returned before finding a sensor, accelerometer is null and this does nothing.
        if (sensorManager != null && accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];
            final long timestampNs = event.timestamp;
            // Samples that arrive before a handle is set, or after it is set back to 0, are
            // discarded.
            if (nativeHandle != 0L) {
                nativeOnAccelerometerData(nativeHandle, x, y, z, timestampNs);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
