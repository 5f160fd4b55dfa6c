/*
 * Checks the Java front end's own handling: which event callback receives engine events, how
 * readBpMonitorPhoto reports failure, and what the short overloads hand the engine. Events are fed
 * in through ShenaiSdkAndroid.HandleEvent by ordinal, and each test gets a fresh SDK from the
 * field initializer.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrontEndTest {
    private final ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();

    @Test
    public void eventCallbackSetEarlyIsReplacedByTheSettingsOneAndKeptWhenSettingsHaveNone() {
        List<String> events = new ArrayList<>();
        sdk.setEventCallback(event -> events.add("early " + event));
        // Before initialize, the callback from setEventCallback receives events.
        ShenaiSdkAndroid.HandleEvent(ShenAIAndroidSDK.Event.START_BUTTON_CLICKED.ordinal());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenAIAndroidSDK.InitializationSettings settings = sdk.getDefaultInitializationSettings();
        settings.eventCallback = event -> events.add("settings " + event);
        // Settings that carry a callback replace the early one.
        sdk.initialize(activity, "key", "", settings);
        ShenaiSdkAndroid.HandleEvent(ShenAIAndroidSDK.Event.STOP_BUTTON_CLICKED.ordinal());

        // This overload passes no settings callback, so the one from the earlier settings stays in
        // place, as the third event shows.
        sdk.initialize(activity, "key");
        ShenaiSdkAndroid.HandleEvent(ShenAIAndroidSDK.Event.SCREEN_CHANGED.ordinal());

        assertEquals(List.of("early START_BUTTON_CLICKED", "settings STOP_BUTTON_CLICKED", "settings SCREEN_CHANGED"), events);
    }

    @Test
    public void readBpMonitorPhotoHandsTheCallerOneCallWithTheEnginesIssue() {
        List<Object[]> calls = new ArrayList<>();
        sdk.readBpMonitorPhoto(new byte[0], "jpeg", (reading, issue) -> calls.add(new Object[]{reading, issue}));
        sdk.readBpMonitorPhoto(new byte[]{1, 2, 3}, "jpeg", (reading, issue) -> calls.add(new Object[]{reading, issue}));

        // Each request calls back once and before returning, with no reading. An empty photo gives
        // INVALID_IMAGE, and three bytes give SERVICE_UNAVAILABLE.
        assertEquals(2, calls.size());
        assertNull(calls.get(0)[0]);
        assertEquals(ShenAIAndroidSDK.CuffReadingIssue.INVALID_IMAGE, calls.get(0)[1]);
        assertNull(calls.get(1)[0]);
        assertEquals(ShenAIAndroidSDK.CuffReadingIssue.SERVICE_UNAVAILABLE, calls.get(1)[1]);
    }

    @Test
    public void javaOverloadsHandTheEngineTheirDefaults() {
        // The no-argument overload yields an empty array here.
        assertEquals(0, sdk.getRealtimeHeartbeats().length);
        // With no callback the engine has no one to tell that there is no result to send.
        sdk.sendResultFhirObservation("https://fhir.example.org/Observation");
        List<String> errors = new ArrayList<>();
        sdk.sendResultFhirObservation("https://fhir.example.org/Observation", errors::add);
        // With a callback, the missing result comes back synchronously as a single error.
        assertEquals(1, errors.size());
    }
}
