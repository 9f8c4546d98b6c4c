/*
 * Checks SnippetCaptureActivity against the image held in SessionStore. With a 200 x 100 blue
 * image stored as base64, pressing the ok button must report onSnippetImageCaptureResultAvailable
 * with status 0. That result must hold a SNIPPET_CAPTURE image 200 pixels wide. With an empty
 * stored string, the screen reports status 2 with an empty result as soon as it starts, with no
 * click. Both cases finish the screen.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.snippet.SnippetCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

/** The snippet screen cuts from the document image a capture screen stored, or reports none. */
@RunWith(RobolectricTestRunner.class)
public class SnippetCaptureTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    static Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnippetCaptureActivity.class);
        // No extras are set. The screen takes its input from SessionStore, which must be filled
        // before this call.
        return Robolectric.buildActivity(SnippetCaptureActivity.class, intent).setup().get();
    }

    @Test
    public void confirmReportsTheSnippetOfTheStoredDocument() {
        Bitmap document = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        document.eraseColor(Color.BLUE);
        // The image is stored before start so the screen finds it when it is created.
        SessionStore.setSnippetImage(ImageUtils2.bitmapToBase64(document));
        Activity activity = start();
        ArrayList<View> ok = new ArrayList<>();
        // The button is found by its displayed text rather than by an id, and get(0) takes the
        // first view that matches.
        activity.getWindow().getDecorView().findViewsWithText(ok, activity.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();

        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onSnippetImageCaptureResultAvailable", call.method);
        assertEquals(0, call.response.getStatusCode());
        Bitmap snippet = ImageUtils2.decodeBase64ToBitmap((String) ((Map<?, ?>) call.result).get("SNIPPET_CAPTURE"));
        // A width of 200 equals the source width, so here the snippet keeps the whole width of the
        // stored image.
        assertEquals(200, snippet.getWidth());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noStoredDocumentReportsImageNotCaptured() {
        // An empty string stands for no stored document.
        SessionStore.setSnippetImage("");
        Activity activity = start();
        // The call is already recorded right after start, without any click.
        assertEquals(2, ExampleHost.calls.get(0).response.getStatusCode());
        assertTrue(((Map<?, ?>) ExampleHost.calls.get(0).result).isEmpty());
        assertTrue(activity.isFinishing());
    }
}
