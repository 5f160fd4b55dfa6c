/*
 * Calls the host services the engine asks for, namely clipboard, opening a link, viewing a
 * document and exiting, with an activity attached. Each effect is read back from that activity,
 * its clipboard or the intent it started.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The services that the engine asks of the host, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {
    private Activity activity;

    @Before
    public void setUp() {
        new ShenAIAndroidSDK();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every service here works through this activity. Setting it to null by reflection is how
        // a test reaches the no-activity branch.
        ShenaiSdkAndroid.getSdkInstance().attachToActivity(activity);
    }

    @Test
    public void copyTextToClipboardNeedsTextAndAnActivity() {
        assertTrue(ShenaiSdkAndroid.CopyTextToClipboard("trace 42"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("trace 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Null text is refused, and so is any text once mainActivity is null.
        assertFalse(ShenaiSdkAndroid.CopyTextToClipboard(null));
        ReflectionHelpers.setField(ShenaiSdkAndroid.getSdkInstance(), "mainActivity", null);
        assertFalse(ShenaiSdkAndroid.CopyTextToClipboard("trace 43"));
    }

    @Test
    public void openUrlStartsABrowsableView() {
        ShenaiSdkAndroid.OpenUrl("https://example.org/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/help"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openDocumentWritesTheCacheCopyAndViewsItThroughTheProvider() throws Exception {
        ShenaiSdkAndroid.OpenDocument("a/b/guide.pdf", new byte[]{1, 2, 3, 4});
        // Takes the first intent off the queue, so the one read below belongs to the second call.
        shadowOf(activity).getNextStartedActivity();
        // The same name again overwrites the file rather than adding to it, so only 5 and 6
        // remain.
        ShenaiSdkAndroid.OpenDocument("a/b/guide.pdf", new byte[]{5, 6});

        // Only the last part of the path is kept, inside a shenai-instructions folder in the
        // cache.
        File document = new File(activity.getCacheDir(), "shenai-instructions/guide.pdf");
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(document.toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The document is shared through a content provider whose authority is the package name
        // plus ".shenai-sdk.documents", and the viewer is granted read access.
        assertEquals(activity.getPackageName() + ".shenai-sdk.documents", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/guide.pdf"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void exitAppFinishesTheActivity() {
        ShenaiSdkAndroid.ExitApp();
        // ExitApp finishes the attached activity.
        assertTrue(activity.isFinishing());
    }
}
