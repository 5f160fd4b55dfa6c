package ai.peldaria.shenai_sdk.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example activity under Robolectric, the Android host here, and prints what initialize
 * returned. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("initialize returned: " + controller.get().getInitializationResult());
        controller.pause().resume().pause().stop().destroy();
    }
}
