/*
 * Checks the accelerometer bridge against Robolectric's sensor manager. setUp captures standard
 * error, where the engine's side of each call appears as one text line, and attaches an activity
 * so the bridge can reach a sensor manager. The first test follows a sample through to the engine
 * only once a native handle is set. The second reads the delay the bridge registers with from
 * RecordingShadowSensorManager.DELAYS, which is keyed by listener.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerBridgeTest {
    private final PrintStream stderr = System.err;
    /**
     * Holds each line the engine receives, such as "nativeOnAccelerometerData handle=5 x=4 y=5 z=6
     * t=12".
     */
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private SensorManager sensorManager;
    private AndroidAccelerometerBridge bridge;

    @Before
    public void setUp() {
        System.setErr(new PrintStream(engine, true));
        // The new SDK becomes what ShenaiSdkAndroid.getSdkInstance() returns on the next line.
        // attachToActivity then gives it the activity whose sensor manager the bridge uses.
        new ShenAIAndroidSDK();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenaiSdkAndroid.getSdkInstance().attachToActivity(activity);
        sensorManager = activity.getSystemService(SensorManager.class);
        // getInstance hands every test the same bridge, which is why tearDown stops it and sets
        // its handle back to 0.
        bridge = AndroidAccelerometerBridge.getInstance();
    }

    @After
    public void tearDown() {
        bridge.stopAccelerometer();
        bridge.setNativeHandle(0);
        System.setErr(stderr);
    }

    private Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        return accelerometer;
    }

    @Test
    public void samplesReachTheEngineWhileItsHandleIsSet() {
        Sensor accelerometer = addAccelerometer();
        bridge.startAccelerometer(60);
        assertTrue(shadowOf(sensorManager).hasListener(bridge, accelerometer));

        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1f, 2f, 3f}).setTimestamp(11L).build());
        bridge.setNativeHandle(5);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{4f, 5f, 6f}).setTimestamp(12L).build());
        assertEquals("nativeOnAccelerometerData handle=5 x=4 y=5 z=6 t=12", engine.toString().trim());

        bridge.stopAccelerometer();
        assertFalse(shadowOf(sensorManager).hasListener(bridge, accelerometer));
    }

    @Test
    public void rateSelectsTheDelayAndNothingRegistersWithoutSensorOrActivity() {
        bridge.startAccelerometer(60);
        // No accelerometer has been added yet, so startAccelerometer registers nothing.
        assertFalse(RecordingShadowSensorManager.DELAYS.containsKey(bridge));

        addAccelerometer();
        bridge.startAccelerometer(100);
        // Rate maps to delay as checked here: 100 gives FASTEST, 15 gives NORMAL and 16 gives
        // GAME, so 15 and 16 fall on opposite sides of a boundary.
        assertEquals(SensorManager.SENSOR_DELAY_FASTEST, (int) RecordingShadowSensorManager.DELAYS.get(bridge));
        bridge.startAccelerometer(15);
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, (int) RecordingShadowSensorManager.DELAYS.get(bridge));
        bridge.startAccelerometer(16);
        assertEquals(SensorManager.SENSOR_DELAY_GAME, (int) RecordingShadowSensorManager.DELAYS.get(bridge));
        bridge.stopAccelerometer();

        // Clears the entry left by the last registration, so the containsKey check below can only
        // see a new one.
        RecordingShadowSensorManager.DELAYS.clear();
        // Without an activity the bridge has no sensor manager to register with, even though an
        // accelerometer is present.
        ReflectionHelpers.setField(ShenaiSdkAndroid.getSdkInstance(), "mainActivity", null);
        bridge.startAccelerometer(60);
        assertFalse(RecordingShadowSensorManager.DELAYS.containsKey(bridge));
    }
}
