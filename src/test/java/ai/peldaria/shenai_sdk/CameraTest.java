/*
 * Runs the SDK's camera entry points the way the engine calls them, against camera2 cameras built
 * from fixed characteristics under Robolectric. setUp grants the camera permission and hands the
 * SDK an output Surface. A test adds cameras and calls SetupCamera, then awaitSession waits on
 * both the camera thread and the main looper until the capture session is live. Results come from
 * the static query methods, from the host's last camera error and, by reflection, from the SDK's
 * device, session and request builder. tearDown deinitializes the camera so the next SetupCamera
 * starts closed.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The camera jobs, entered as the engine enters them, on Robolectric's camera2. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Camera ids under which addCameras registers the two lenses; SetupCamera(true) is expected to
     * open FRONT.
     */
    private static final String FRONT = "1";
    private static final String BACK = "0";

    private ShenAIAndroidSDK sdk;
    private Activity activity;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        sdk = new ShenAIAndroidSDK();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenaiSdkAndroid.getSdkInstance().attachToActivity(activity);
        cameraManager = activity.getSystemService(CameraManager.class);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Gives the capture session a Surface to output to before any camera is opened.
        ShenaiSdkAndroid.ProvideSurfaceForCamera(new Surface(new SurfaceTexture(0)));
    }

    @After
    public void tearDown() {
        ShenaiSdkAndroid.DeinitializeCamera();
    }

    private static CameraCharacteristics characteristics(int facing) {
        // The values the expected numbers come from: a 4000 by 3000 active array, a 4.8 by 3.6 mm
        // sensor, a 4 mm lens, ISO 100 to 3200, exposure 10 µs to 100 ms, compensation -6 to 6 in
        // steps of 1/3, and orientation 90.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 100_000_000L));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        return characteristics;
    }

    private void addCameras(CameraCharacteristics front) {
        shadowOf(cameraManager).addCamera(BACK, characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(cameraManager).addCamera(FRONT, front);
    }

    private static Object sdkField(String name) {
        return ReflectionHelpers.getField(ShenaiSdkAndroid.getSdkInstance(), name);
    }

    /** Runs the main looper until the capture session is live, as the camera thread delivers it. */
    private static void awaitSession() throws InterruptedException {
        // Up to 300 rounds of 10 ms real sleep, about 3 s in all. The camera opens on its own
        // thread, while its callbacks also need the main looper idled.
        for (int i = 0; i < 300 && sdkField("cameraCaptureSession") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("capture session", sdkField("cameraCaptureSession"));
        // Lets onConfigured finish on the camera thread, then runs what it posted to the UI.
        CountDownLatch configured = new CountDownLatch(1);
        ((Handler) sdkField("cameraThreadHandler")).post(configured::countDown);
        assertTrue(configured.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openFront() throws InterruptedException {
        addCameras(characteristics(CameraMetadata.LENS_FACING_FRONT));
        ShenaiSdkAndroid.SetupCamera(true);
        awaitSession();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void setupOpensTheRequestedFacingAndTeardownReleasesIt() throws InterruptedException {
        openFront();

        assertEquals(FRONT, ((CameraDevice) sdkField("cameraDevice")).getId());
        // Field of view comes from the sensor width: 2·atan(4.8 / (2·4.0)) = 2·30.96°, about
        // 61.93°.
        assertEquals(61.93, ShenaiSdkAndroid.GetFoV(), 0.01);
        assertEquals(90, ShenaiSdkAndroid.GetRotation());
        assertArrayEquals(new String[]{"BACKWARD_COMPATIBLE", "MANUAL_SENSOR"}, ShenaiSdkAndroid.GetCameraCapabilities());
        assertEquals("FULL", ShenaiSdkAndroid.GetCameraHardwareLevel());
        // The window keeps the screen on while the camera runs. The flag is dropped on teardown
        // once the main looper has run.
        assertTrue(keepsScreenOn());
        assertNull(sdk.getLastCameraError());

        ShenaiSdkAndroid.DeinitializeCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keepsScreenOn());
        assertNull(sdkField("cameraDevice"));
    }

    @Test
    public void cameraErrorsReachTheHost() throws InterruptedException {
        ShenaiSdkAndroid.SetupCamera(true);
        // No camera is registered, so SetupCamera fails at once with NO_CAMERA_DEVICE.
        assertEquals(ShenAIAndroidSDK.CameraError.NO_CAMERA_DEVICE, sdk.getLastCameraError());
        ShenaiSdkAndroid.DeinitializeCamera();

        addCameras(characteristics(CameraMetadata.LENS_FACING_FRONT));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShenaiSdkAndroid.SetupCamera(true);
        // With the permission denied, SetupCamera asks the activity for it. After a second of
        // looper time the host sees PERMISSION_NOT_GRANTED.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShenAIAndroidSDK.CameraError.PERMISSION_NOT_GRANTED, sdk.getLastCameraError());

        // A camera that then opens clears the reported error.
        ShenaiSdkAndroid.DeinitializeCamera();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShenaiSdkAndroid.SetupCamera(true);
        awaitSession();
        assertNull(sdk.getLastCameraError());
    }

    @Test
    public void cameraControlWorksOnTheLiveSession() throws Exception {
        // There is no session yet, so the change is refused.
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(800, 1_000_000L));
        openFront();

        assertTrue(ShenaiSdkAndroid.ChangeCameraParameters(800, 1_000_000L));
        // ISO 50 is below the 100 minimum, and 200 ms is above the 100 ms maximum exposure, so
        // both are refused.
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(50, 1_000_000L));
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(800, 200_000_000L));

        JSONObject exposure = new JSONObject(ShenaiSdkAndroid.GetCameraExposureParameters());
        assertEquals(100, exposure.getDouble("iso_min"), 0);
        assertEquals(3200, exposure.getDouble("iso_max"), 0);
        assertEquals(10_000L, exposure.getLong("exposure_time_min_ns"));
        // Compensation is reported in EV: -6 and 6 steps of 1/3 give -2 and 2.
        assertEquals(-2, exposure.getDouble("exposure_compensation_min"), 1e-9);
        assertEquals(2, exposure.getDouble("exposure_compensation_max"), 1e-9);

        // Nothing converges here; the helper moves the clock past the timeout.
        Thread clock = new Thread(() -> {
            try {
                // The 100 ms real wait lets TryLockCamera begin waiting before the clock jumps 500
                // ms past its 200 ms limit.
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            SystemClock.sleep(500);
        });
        clock.start();
        assertFalse(ShenaiSdkAndroid.TryLockCamera(200));
        clock.join();

        ShenaiSdkAndroid.SetFacePosition(0.25f, 0.5f, 0.5f, 0.25f);
        CaptureRequest.Builder request = (CaptureRequest.Builder) sdkField("captureRequestBuilder");
        // The face box is given as fractions of the 4000 by 3000 array: x 0.25·4000 = 1000, y
        // 0.5·3000 = 1500, width 0.5·4000 = 2000, height 0.25·3000 = 750, at full weight.
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(1000, 1500, 2000, 750, MeteringRectangle.METERING_WEIGHT_MAX)},
                request.get(CaptureRequest.CONTROL_AE_REGIONS));
    }

    @Test
    public void fieldOfViewRotationAndAutofocusRules() throws InterruptedException {
        CameraCharacteristics narrow = characteristics(CameraMetadata.LENS_FACING_FRONT);
        shadowOf(narrow).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(0.2f, 0.1f));
        shadowOf(narrow).set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadowOf(narrow).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        addCameras(narrow);
        ShenaiSdkAndroid.SetupCamera(true);
        awaitSession();
        // 2·atan(0.2 / 8) is only about 2.86°, yet GetFoV returns 50, the same value as in the NaN
        // case below.
        assertEquals(50, ShenaiSdkAndroid.GetFoV(), 0);
        // A front lens with sensor orientation 0 reports rotation 270, whereas orientation 90 gave
        // 90.
        assertEquals(270, ShenaiSdkAndroid.GetRotation());
        CaptureRequest.Builder request = (CaptureRequest.Builder) sdkField("captureRequestBuilder");
        // When continuous-picture autofocus is offered, it is the mode chosen.
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        ShenaiSdkAndroid.DeinitializeCamera();

        // No sensor size and no focal length: 0 / 0 is NaN. No autofocus mode offered: OFF.
        CameraCharacteristics bare = characteristics(CameraMetadata.LENS_FACING_BACK);
        shadowOf(bare).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, null);
        shadowOf(bare).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, null);
        shadowOf(bare).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]);
        // Replaces the back camera, which SetupCamera(false) then opens.
        shadowOf(cameraManager).removeCamera(BACK);
        shadowOf(cameraManager).addCamera(BACK, bare);
        ShenaiSdkAndroid.SetupCamera(false);
        awaitSession();
        assertEquals(50, ShenaiSdkAndroid.GetFoV(), 0);
        request = (CaptureRequest.Builder) sdkField("captureRequestBuilder");
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    }
}
