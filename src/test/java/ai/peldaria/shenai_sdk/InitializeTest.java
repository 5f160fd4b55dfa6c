/*
 * Checks that initialize, even when it refuses the key and returns INVALID_API_KEY, still records
 * the activity for GetActivity and wires the settings' event callback, so an event handed to
 * HandleEvent reaches the callback.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    @Test
    public void initializeAttachesActivityRegistersCallbackAndIsRefusedByLicence() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();
        ShenAIAndroidSDK.InitializationSettings settings = sdk.getDefaultInitializationSettings();
        List<ShenAIAndroidSDK.Event> events = new ArrayList<>();
        settings.eventCallback = events::add;

        assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY,
                sdk.initialize(activity, "any-key", "any-secret", settings));
        assertSame(activity, ShenaiSdkAndroid.GetActivity());

        // HandleEvent takes an int, so the test passes the enum's ordinal and expects exactly one
        // matching Event, MEASUREMENT_FINISHED, in the list.
        ShenaiSdkAndroid.HandleEvent(ShenAIAndroidSDK.Event.MEASUREMENT_FINISHED.ordinal());
        assertEquals(List.of(ShenAIAndroidSDK.Event.MEASUREMENT_FINISHED), events);
    }
}
