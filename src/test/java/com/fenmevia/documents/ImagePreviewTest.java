/*
 * Exercises the two buttons of ImagePreviewActivity. The preview helper places a 120 x 80
 * light-grey bitmap in the static SkipImageProcessingActivity.capturedBitmap. It passes the image
 * type and portrait flag in SKIP_IMAGE_PROCESSING_BUNDLE, and the image config JSON as a separate
 * extra. Confirm must produce exactly one onAutoImageCaptureResultAvailable call with status 0 and
 * a non-empty FRONT entry, including when the config extra is null. Retry must start the portrait
 * capture screen with the same image type and report nothing.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.fenmevia.appit.WebConstants;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The preview: confirm stores the image and reports it, retry returns to the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

    @Before
    public void setUp() {
        // Both hosts are installed before every test, so each test starts with ExampleHost set up
        // and DocumentModelJobs hosting.
        ExampleHost.install();
        com.fenmevia.example.DocumentModelJobs.host();
    }

    static Activity preview(String imageType) {
        // The default config marks the capture as automatic.
        return preview(imageType, "{\"isAutoCapture\":\"Y\"}");
    }

    static Activity preview(String imageType, String imageConfig) {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        // The image reaches the screen through this static field rather than the Intent, so it
        // must be set before the activity is built.
        SkipImageProcessingActivity.capturedBitmap = bitmap;
        Bundle skip = new Bundle();
        skip.putString(WebConstants.IMAGE_TYPE, imageType);
        // The retry test expects the portrait capture screen for this bundle, which sets portrait
        // to true.
        skip.putBoolean("PORTRAIT_ORIENTATION", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
                .putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skip)
                .putExtra("IMAGE_CONFIG_DATA", imageConfig);
        // setup() brings the screen to resumed so its buttons can be clicked.
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void confirmStoresTheImageAndReportsIt() {
        Activity activity = preview("FRONT");
        activity.findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();
        // Exactly one call is expected, so a confirm that reported twice would fail here.
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onAutoImageCaptureResultAvailable", call.method);
        assertEquals(0, call.response.getStatusCode());
        // The key FRONT matches the image type in the bundle. Its value is only checked for being
        // non-empty.
        assertFalse(((Map<?, ?>) call.result).get("FRONT").toString().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmWithoutAnImageConfigStillReportsTheImage() {
        // The IMAGE_CONFIG_DATA extra is present but null. Confirm must still report status 0 and
        // the image.
        Activity activity = preview("FRONT", null);
        activity.findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(0, ExampleHost.calls.get(0).response.getStatusCode());
        assertFalse(((Map<?, ?>) ExampleHost.calls.get(0).result).get("FRONT").toString().isEmpty());
    }

    @Test
    public void retryReturnsToTheCaptureScreenWithoutReporting() {
        Activity activity = preview("FRONT");
        activity.findViewById(R.id.retry_button).performClick();
        // getNextStartedActivity removes the Intent it returns, so the assertNull at the end shows
        // retry started only this one screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkipImageProcessingPortraitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FRONT", next.getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE").getString(WebConstants.IMAGE_TYPE));
        // Retry must not call the listener.
        assertTrue(ExampleHost.calls.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
