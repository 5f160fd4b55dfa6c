/*
 * Exercises ShenAIView inside a Robolectric activity, with the camera mode set and read through a
 * ShenAIAndroidSDK object, so the mode the view saves on pause and restores on resume is the one
 * the SDK reports. Disposal makes touches and frames no-ops even past a resume, and the profiling
 * hooks return a small JSON summary of mode and frame count once stopped.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShenAIViewTest {
    private final ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();
    private ShenAIView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ShenAIView(activity);
        activity.setContentView(view);
    }

    private void giveTheViewASurface() {
        // Robolectric's surface holder has no Surface, where a device's always has one.
        ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        });
    }

    private long rendererInstance() {
        // The renderer's native instance id, read from private fields; only a reset is expected to
        // change it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mRenderer"), "instanceId");
    }

    @Test
    public void pauseTurnsTheCameraOffAndResumeRestoresTheModeThatWasOn() {
        sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.FACING_USER);
        // Pausing while FACING_USER is on switches the camera OFF, and the next resume puts
        // FACING_USER back.
        view.activityPaused();
        assertEquals(ShenAIAndroidSDK.CameraMode.OFF, sdk.getCameraMode());
        assertFalse(view.isRenderingAllowed());
        view.activityResumed();
        assertEquals(ShenAIAndroidSDK.CameraMode.FACING_USER, sdk.getCameraMode());
        assertTrue(view.isRenderingAllowed());

        // The same through the lifecycle handlers; a camera that was off is not restored.
        sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.OFF);
        view.onPauseEvent();
        assertFalse(view.isRenderingAllowed());
        // Pausing with the camera OFF saved nothing, so a mode set while paused, here
        // CUSTOM_FRAMES, is what remains after the resume.
        sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.CUSTOM_FRAMES);
        view.onResumeEvent();
        assertEquals(ShenAIAndroidSDK.CameraMode.CUSTOM_FRAMES, sdk.getCameraMode());
        assertTrue(view.isRenderingAllowed());
    }

    @Test
    public void aDisposedViewTakesNoTouchesAndDrawsNoFramesEvenAfterAResume() {
        giveTheViewASurface();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        MotionEvent down = MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, 5f, 6f, 0);
        // A live view consumes this ACTION_DOWN at (5, 6) and returns true.
        assertTrue(view.onTouchEvent(down));
        // Profiling starts before disposal, so its frame count belongs to the instance that
        // disposeSafely releases.
        view.startUiPerformanceProfilingForTesting(1);
        view.disposeSafely();
        assertFalse(view.onTouchEvent(down));
        // Drawing is called straight on the renderer taken before disposal, with no GL object, and
        // must render nothing.
        renderer.onDrawFrame(null);
        // Unlike a paused view, a disposed one is not revived by a resume.
        view.activityResumed();
        assertFalse(view.onTouchEvent(down));
        renderer.onDrawFrame(null);
        // The stand-in counts the frames rendered with the profiled, now released, instance.
        assertEquals("{\"mode\":1,\"frames\":0}", view.stopUiPerformanceProfilingForTesting(1000));
    }

    @Test
    public void profilingForTestingReturnsItsProfileAfterAStop() {
        view.startUiPerformanceProfilingForTesting(2);
        // With nothing drawn, stop echoes the mode given to start and reports zero frames; the
        // camera-ingress pair does the same.
        assertEquals("{\"mode\":2,\"frames\":0}", view.stopUiPerformanceProfilingForTesting(1000));

        view.startCameraIngressPerformanceProfilingForTesting(3);
        assertEquals("{\"mode\":3,\"frames\":0}", view.stopCameraIngressPerformanceProfilingForTesting());
    }

    @Test
    public void resetForSdkLifecycleMovesTheRendererToANewNativeInstance() {
        giveTheViewASurface();
        long before = rendererInstance();
        view.resetRendererForSdkLifecycle();
        // A renderer-thread call waits behind the queued reset.
        view.startUiPerformanceProfilingForTesting(1);
        assertNotEquals(before, rendererInstance());
        // The profile begun after the reset counts on the new instance, which has drawn no frames
        // yet.
        assertEquals("{\"mode\":1,\"frames\":0}", view.stopUiPerformanceProfilingForTesting(1000));
    }
}
