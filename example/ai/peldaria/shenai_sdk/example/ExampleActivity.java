package ai.peldaria.shenai_sdk.example;

import android.app.Activity;
import android.os.Bundle;

import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;
import ai.peldaria.shenai_sdk.ShenAIView;

/**
 * A host app's part, and no more: it creates the SDK, initializes it with an API key and an event
 * callback, shows a ShenAIView and passes pause and resume to it.
 */
public class ExampleActivity extends Activity {
    public static final String API_KEY = "example-api-key";

    private ShenAIView shenaiView;
    private ShenAIAndroidSDK.InitializationResult initializationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();
        ShenAIAndroidSDK.InitializationSettings settings = sdk.getDefaultInitializationSettings();
        settings.eventCallback = event -> System.out.println("event: " + event);
        initializationResult = sdk.initialize(this, API_KEY, "", settings);
        shenaiView = new ShenAIView(this);
        setContentView(shenaiView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shenaiView.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shenaiView.activityResumed();
    }

    public ShenAIAndroidSDK.InitializationResult getInitializationResult() {
        return initializationResult;
    }
}
