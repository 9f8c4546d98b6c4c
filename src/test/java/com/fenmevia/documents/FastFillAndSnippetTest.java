/*
 * Runs two screens without camera frames, each ending in a listener call. FastFill for a country
 * with no template shows a dialog, and its positive button reports the outcome and closes the
 * screen. The snippet screen starts from an image put in SessionStore beforehand, and its OK
 * button reports the snippet as base64. Each test reads ExampleHost.calls from index 0 after
 * ExampleHost.install.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** FastFill without a template for the document, and the snippet cut from a stored image. */
@RunWith(RobolectricTestRunner.class)
public class FastFillAndSnippetTest {

    @Before
    public void setUp() {
        ExampleHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void fastFillWithoutTemplateEndsAsCancelled() {
        Bundle bundle = new Bundle();
        bundle.putString("id_type", "DL");
        // ZZZ is a country this test expects to have no template.
        bundle.putString("country_id", "ZZZ");
        bundle.putString("id_side", "FRONT");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastFillActivity.class).putExtra("FASTFILL_BUNDLE", bundle);
        Activity activity = Robolectric.buildActivity(FastFillActivity.class, intent).setup().get();
        // The dialog is raised during setup, so it is the latest one shown.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The listener is checked only after ExampleHost.idle.
        ExampleHost.idle();
        assertEquals("onAutoFillResultAvailable", ExampleHost.calls.get(0).method);
        // Status 12 matches the spent scan budget in CaptureScreensTest.
        assertEquals(12, ExampleHost.calls.get(0).response.getStatusCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snippetIsCutFromTheStoredDocument() {
        // A solid blue 200x100 image is stored as base64 before the screen is built.
        Bitmap document = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        document.eraseColor(Color.BLUE);
        SessionStore.setSnippetImage(ImageUtils2.bitmapToBase64(document));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SnippetCaptureActivity.class);
        Activity activity = Robolectric.buildActivity(SnippetCaptureActivity.class, intent).setup().get();
        java.util.ArrayList<android.view.View> ok = new java.util.ArrayList<>();
        // The OK button is found by its localized text anywhere in the window, not by id.
        activity.getWindow().getDecorView().findViewsWithText(ok, activity.getString(R.string.ok), android.view.View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onSnippetImageCaptureResultAvailable", call.method);
        assertEquals(0, call.response.getStatusCode());
        // The reported SNIPPET_CAPTURE entry is decoded from base64 back to a bitmap.
        Bitmap snippet = ImageUtils2.decodeBase64ToBitmap((String) ((Map<?, ?>) call.result).get("SNIPPET_CAPTURE"));
        // Only the width is checked: the snippet keeps the full 200 pixels of the stored image.
        assertEquals(200, snippet.getWidth());
    }
}
