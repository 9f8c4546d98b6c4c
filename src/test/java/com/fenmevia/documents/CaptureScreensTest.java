/*
 * Feeds camera frames of a passport image to the document capture screens and follows each one to
 * its outcome, either a screen it opens or a listener call. setUp grants the camera, registers a
 * back-facing camera and shows the passport to Fotoapparat. capture() builds a screen from an
 * Intent and runs up to 150 rounds of frame, 20 ms sleep and idle. Fotoapparat screens get their
 * frames from fotoapparatFrame; the OpenCV screen gets NV21 bytes through the Camera preview
 * callback. The FastFill tests add an OCRLayoutDefs entry for UTO to the static list and remove it
 * in finally, so later tests do not see it.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.CalveRia.OCRLayoutDefs;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.DocumentJobs;
import com.fenmevia.example.DocumentModelJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillActivity;

import io.fotoapparat.Fotoapparat;
import standin.Pixels;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Camera frames of a document run through the quality checks and detection to the screen's result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreensTest {

    @Before
    public void setUp() {
        ExampleHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, so screens that open the legacy Camera API
        // find a camera.
        ShadowCamera.addCameraInfo(0, back);
        // Every Fotoapparat frame shows this scene until a test shows another one.
        Fotoapparat.showScene(passport());
    }

    static Bitmap passport() {
        // The image is read from the test classpath root, under documents/.
        return BitmapFactory.decodeStream(CaptureScreensTest.class.getResourceAsStream("/documents/passport.png"));
    }

    /**
     * Every bundle built here has id_type DL; IMAGE_TYPE picks FRONT or BACK.
     */
    static Bundle bundle(String imageType) {
        Bundle bundle = new Bundle();
        bundle.putString(WebConstants.IMAGE_TYPE, imageType);
        bundle.putString("id_type", "DL");
        return bundle;
    }

    /** Starts the screen, then sends frames until it opens another screen or calls the listener. */
    static Intent capture(Class<? extends Activity> screen, String extra, Bundle bundle, java.util.function.Consumer<Activity> sendFrame) throws Exception {
        // The bundle goes under the extra key given by the caller, because each screen reads its
        // own key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, bundle);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The loop also ends as soon as the listener has any call. In that case, or after 150
        // rounds, capture returns null.
        for (int i = 0; i < 150 && ExampleHost.calls.isEmpty(); i++) {
            sendFrame.accept(activity);
            Thread.sleep(20);
            // The sleep and idle give the screen's work time to run before the next frame is sent
            // and the next screen is checked.
            ExampleHost.idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    static void fotoapparatFrame(Activity screen) {
        try {
            // No frame is sent while no Fotoapparat instance is active. Checked exceptions are
            // rethrown unchecked so the method fits a Consumer.
            if (Fotoapparat.active() != null) Fotoapparat.active().sendFrame().get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The next screen must be ImagePreviewActivity and carry the image type in its bundle, and the
     * capture must be stored in the static capturedBitmap.
     */
    static void assertPreviewOf(Intent next, String imageType) {
        assertNotNull(next);
        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(imageType, next.getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE").getString(WebConstants.IMAGE_TYPE));
        assertNotNull(SkipImageProcessingActivity.capturedBitmap);
    }

    @Test
    public void fotoapparatScreensOpenThePreviewWithTheCapture() throws Exception {
        // The landscape screen runs in landscape (its manifest entry), the portrait one upright.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        // The landscape qualifiers match the landscape screen's manifest orientation.
        assertPreviewOf(capture(SkipImageProcessingFotoapparat.class, "SKIP_IMAGE_PROCESSING_BUNDLE", bundle("FRONT"),
                CaptureScreensTest::fotoapparatFrame), "FRONT");
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
        // The static bitmap is cleared, so the next assertion proves the portrait screen stored
        // its own capture.
        SkipImageProcessingActivity.capturedBitmap = null;
        assertPreviewOf(capture(SkipImageProcessingPortraitActivity.class, "SKIP_IMAGE_PROCESSING_BUNDLE", bundle("BACK"),
                CaptureScreensTest::fotoapparatFrame), "BACK");
    }

    @Test
    public void openCvScreenOpensThePreviewWithTheCrop() throws Exception {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        Pixels scene = Pixels.of(passport());
        Bundle bundle = bundle("FRONT");
        // A landscape guide box of the page's shape (2:1).
        bundle.putBoolean(WebConstants.IS_PORTRAIT, false);
        bundle.putInt(WebConstants.IMAGE_WIDTH, 1000);
        bundle.putInt(WebConstants.IMAGE_HEIGHT, 500);
        Intent next = capture(SkipImageProcessingActivity.class, "SKIP_IMAGE_PROCESSING_BUNDLE", bundle, screen -> {
            // The screen's private cameraView and its Camera are reached by reflection, to read
            // the preview size in use.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "cameraView"), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Each frame is the passport center-cropped to the preview size and turned into NV21,
            // the byte layout the legacy preview callback delivers.
            shadowOf(camera).invokePreviewCallback(scene.centerCrop(size.width, size.height).toNv21());
        });
        assertPreviewOf(next, "FRONT");
        // The capture's light, focus and glare scores go to the preview, whose confirm reports the image.
        DocumentModelJobs.host();
        Robolectric.buildActivity(ImagePreviewActivity.class, next).setup().get().findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();
        // Confirming in the preview reports a non-empty FRONT entry with SUCCESS.
        assertFalse(ExampleHost.lastCall("onAutoImageCaptureResultAvailable", ResponseStatusCode.SUCCESS).get("FRONT").toString().isEmpty());
    }

    @Test
    public void fotoapparatScreensOpenForACountryWithoutAnIdType() {
        Bundle bundle = new Bundle();
        bundle.putString(WebConstants.IMAGE_TYPE, "FRONT");
        // There is no id_type here, only a country.
        bundle.putString("country_id", "UTO");
        for (Class<? extends Activity> screen : Arrays.asList(SkipImageProcessingFotoapparat.class, SkipImageProcessingPortraitActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
            // Both Fotoapparat screens must still be open after setup.
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void fastFillReadsThePassportZoneUntilItsBudgetIsSpent() throws Exception {
        OCRLayoutDefs layout = new OCRLayoutDefs();
        layout.setCountryCode("UTO");
        layout.setDocumentTypeCode("PP");
        layout.setSide("ID_FRONT");
        layout.setMRZPresent(true);
        OCRLayoutDefs.OCRLayoutDefsList.add(layout);
        Bundle bundle = new Bundle();
        bundle.putString("country_id", "UTO");
        bundle.putString("id_type", "PP");
        bundle.putString("id_side", "FRONT");
        // With maxMRZScanCount at 0, the test expects no screen to open and a listener call with
        // status 12.
        bundle.putInt("maxMRZScanCount", 0);
        try {
            // null means no screen was opened; the loop ended on the listener call or after 150
            // rounds.
            assertEquals(null, capture(FastFillActivity.class, "FASTFILL_BUNDLE", bundle, CaptureScreensTest::fotoapparatFrame));
        } finally {
            OCRLayoutDefs.OCRLayoutDefsList.remove(layout);
        }
        assertEquals("onAutoFillResultAvailable", ExampleHost.calls.get(0).method);
        // Status 12 is the same code FastFillAndSnippetTest expects when no template exists.
        assertEquals(12, ExampleHost.calls.get(0).response.getStatusCode());
    }

    @Test
    public void fastFillDeliversAValidIdZoneRead() throws Exception {
        OCRLayoutDefs layout = new OCRLayoutDefs();
        layout.setCountryCode("UTO");
        layout.setDocumentTypeCode("DL");
        layout.setSide("ID_BACK");
        layout.setMRZPresent(true);
        OCRLayoutDefs.OCRLayoutDefsList.add(layout);
        // The licence back, seen upright, replaces the passport for this test.
        Fotoapparat.showScene(DocumentJobs.cardSeenUpright(DocumentJobs.licenceBack()));
        Bundle bundle = new Bundle();
        bundle.putString("country_id", "UTO");
        bundle.putString("id_type", "DL");
        bundle.putString("id_side", "BACK");
        try {
            capture(FastFillActivity.class, "FASTFILL_BUNDLE", bundle, screen -> {
                View window = screen.getWindow().getDecorView();
                // Each round draws the whole window into a bitmap of its size before sending a
                // frame.
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                fotoapparatFrame(screen);
            });
            // The result may arrive after capture returns, so the test waits until a call is
            // recorded.
            ServerJobs.awaitTrue(() -> !ExampleHost.calls.isEmpty());
        } finally {
            OCRLayoutDefs.OCRLayoutDefsList.remove(layout);
        }
        // RESULT is a JSON string whose IDData object holds the fields read.
        JSONObject idData = new JSONObject((String) ExampleHost.lastCall("onAutoFillResultAvailable", ResponseStatusCode.SUCCESS)
                .get("RESULT")).getJSONObject("IDData");
        assertEquals("D12345678", idData.getString("DocumentNumber"));
    }

    @Test
    public void fastFillReadsTheBarcodeThenTheMrzWithTheDownloadedTemplates() throws Exception {
        // DocumentJobs.run plays the whole FastFill flow. A barcode field (LastName_BARCODE) and
        // an MRZ field both end up in the same IDData.
        DocumentJobs.run("FastFillActivity", Collections.emptyList());
        JSONObject idData = new JSONObject((String) ExampleHost.lastCall("onAutoFillResultAvailable", ResponseStatusCode.SUCCESS)
                .get("RESULT")).getJSONObject("IDData");
        assertEquals("SMITH", idData.getString("LastName_BARCODE"));
        assertEquals("D12345678", idData.getString("DocumentNumber"));
    }
}
