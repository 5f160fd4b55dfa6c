package ai.peldaria.shenai_sdk;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's sensor shadow, which also keeps the delay that each listener registered with;
 * the stock one drops it. Installed for every test in robolectric.properties, so that all tests
 * share one sandbox, and with it the one loaded native library.
 */
@Implements(SensorManager.class)
public class RecordingShadowSensorManager extends ShadowSensorManager {
    static final Map<SensorEventListener, Integer> DELAYS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
        DELAYS.put(listener, rate);
        return super.registerListener(listener, sensor, rate);
    }

    @Resetter
    public static void reset() {
        ShadowSensorManager.reset();
        DELAYS.clear();
    }
}
