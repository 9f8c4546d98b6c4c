/*
 * Runs the slanted and model-based ID capture screens end to end with native graphics.
 * DocumentModelJobs builds the bundles, starts the screens, shows scenes to the camera library and
 * feeds frames. A capture must end in an Intent to ImagePreviewActivity, checked by
 * assertPreviewOfAutoCapture. The captured bitmap is handed over in the static
 * SkipImageProcessingActivity.capturedBitmap. The fast-fill model screen instead reports to the
 * listener and opens no preview. Model tests call downloadModels before starting a screen.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belralor.com.ImageUtils2;
import com.fenmevia.appit.WebConstants;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.DocumentDetectionActivity;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.example.DocumentModelJobs;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillModelActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import io.fotoapparat.Fotoapparat;

/**
 * The slanted and model-driven ID capture screens, from the instruction screen's Intent through
 * camera frames of a card to the preview screen they open with the capture (fast fill: to the
 * listener call).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlantedAndModelCaptureTest {

    @Before
    public void setUp() {
        ExampleHost.install();
        DocumentModelJobs.host();
        // Clearing the static bitmap here means the assertNotNull in assertPreviewOfAutoCapture
        // only passes for a capture made in this test.
        SkipImageProcessingActivity.capturedBitmap = null;
    }

    /** The preview got the capture, the bundle with its image type and the capture's scores. */
    static void assertPreviewOfAutoCapture(Intent next) throws Exception {
        // A null Intent means the frames led to no new screen.
        assertNotNull(next);
        assertEquals(ImagePreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FRONT", next.getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE").getString(WebConstants.IMAGE_TYPE));
        // IMAGE_CONFIG_DATA must parse as a JSON object with at least one key.
        assertTrue(new JSONObject(next.getStringExtra("IMAGE_CONFIG_DATA")).length() > 0);
        assertNotNull(SkipImageProcessingActivity.capturedBitmap);
    }

    @Test
    public void slantedPortraitCapturesOnlyACardTiltedBack() throws Exception {
        // The camera is granted first, since an ungranted slanted screen stops at the permission
        // request, as the next test shows.
        DocumentModelJobs.grantCamera();
        // At angle 0 the card faces the camera squarely.
        Fotoapparat.showScene(DocumentModelJobs.slantedScene(SlantedIdCapturePortraitActivity.class, 0));
        Activity screen = DocumentModelJobs.start(SlantedIdCapturePortraitActivity.class, DocumentModelJobs.bundle("FRONT", true));
        // A card facing the camera squarely fills the outline's box but not its slant: no capture.
        assertNull(DocumentModelJobs.sendFrames(screen, 3));
        // The scene changes to 45 on the same open screen, and three more frames must now end in
        // the preview.
        Fotoapparat.showScene(DocumentModelJobs.slantedScene(SlantedIdCapturePortraitActivity.class, 45));
        assertPreviewOfAutoCapture(DocumentModelJobs.sendFrames(screen, 3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void slantedScreensAskForTheCameraOnFirstLaunch() {
        // Both orientations are checked. The portrait flag is true only for the portrait class.
        for (Class<? extends Activity> screen : Arrays.asList(SlantedIdCapturePortraitActivity.class, SlantedIdCaptureLandscapeActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", DocumentModelJobs.bundle("FRONT", screen == SlantedIdCapturePortraitActivity.class));
            // No camera grant here, so the screen stays open and the last permission request lists
            // CAMERA first.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertFalse(activity.isFinishing());
            assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
    }

    @Test
    public void slantedLandscapeCaptureOpensThePreview() throws Exception {
        // captureSlanted runs the whole flow for the landscape screen with the portrait flag set
        // to false.
        assertPreviewOfAutoCapture(DocumentModelJobs.captureSlanted(SlantedIdCaptureLandscapeActivity.class, DocumentModelJobs.bundle("FRONT", false)));
    }

    @Test
    public void modelCaptureOpensThePreview() throws Exception {
        DocumentModelJobs.downloadModels();
        assertPreviewOfAutoCapture(DocumentModelJobs.captureWithModel(IDCaptureModelActivity.class,
                DocumentModelJobs.bundle("FRONT", true), DocumentModelJobs.cardOnDesk(null)));
    }

    @Test
    public void modelCaptureWithoutAnIdTypeOpensThePreview() throws Exception {
        DocumentModelJobs.downloadModels();
        Bundle bundle = DocumentModelJobs.bundle("FRONT", true);
        // Without id_type the model capture must still reach the preview.
        bundle.remove("id_type");
        assertPreviewOfAutoCapture(DocumentModelJobs.captureWithModel(IDCaptureModelActivity.class,
                bundle, DocumentModelJobs.cardOnDesk(null)));
    }

    @Test
    public void modelCaptureKeepsItsGteImagesInTheAppsOwnStorage() throws Exception {
        DocumentModelJobs.downloadModels();
        Bundle bundle = DocumentModelJobs.bundle("FRONT", true);
        // With SAVE_GTE_IMAGES set, the test expects a DocCapture_GTE_Images folder inside the
        // app's files directory.
        bundle.putBoolean("SAVE_GTE_IMAGES", true);
        try {
            assertPreviewOfAutoCapture(DocumentModelJobs.captureWithModel(IDCaptureModelActivity.class, bundle, DocumentModelJobs.cardOnDesk(null)));
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DocCapture_GTE_Images").isDirectory());
        } finally {
            // isGteImageSaveEnabled is static and reset in finally, so later tests start with
            // saving off even when an assertion fails.
            DocumentDetectionActivity.isGteImageSaveEnabled = false;
        }
    }

    @Test
    public void modelScreenTakesAPickedPhotoOfSomeMegapixelsInASmallFile() throws Exception {
        DocumentModelJobs.downloadModels();
        Activity screen = DocumentModelJobs.start(IDCaptureModelActivity.class, DocumentModelJobs.bundle("FRONT", true));
        // The upload button opens a picker, which answerPicker then answers with the file.
        screen.findViewById(R.id.upload_img_btn).performClick();
        // 2000 x 1500 pixels decode to 12 MB; the file holds a few kilobytes.
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        // A new TYPE_INT_RGB image is all black, which is why it compresses to a small PNG.
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", photo);
        ExampleHost.answerPicker(screen, photo);
        // The picked photo must lead to a successful onCaptureGenericDocumentResultAvailable call.
        // Its result is not inspected further.
        ExampleHost.lastCall("onCaptureGenericDocumentResultAvailable", ResponseStatusCode.SUCCESS);
    }

    @Test
    public void landscapeModelTwinOpensThePreview() throws Exception {
        DocumentModelJobs.downloadModels();
        // The landscape model screen gets the same card with the portrait flag set to false.
        assertPreviewOfAutoCapture(DocumentModelJobs.captureWithModel(IDCaptureModelLandscapeActivity.class,
                DocumentModelJobs.bundle("FRONT", false), DocumentModelJobs.cardOnDesk(null)));
    }

    @Test
    public void fastFillModelReportsTheFrontSideOfATwoSidedFill() throws Exception {
        // This start overload passes the fast-fill bundle under the FASTFILL_BUNDLE key.
        Activity screen = DocumentModelJobs.start(FastFillModelActivity.class, "FASTFILL_BUNDLE", DocumentModelJobs.fastFillFront());
        // null means no next screen was started; the result goes to the listener instead.
        assertNull(DocumentModelJobs.sendModelFrames(screen, DocumentModelJobs.cardOnDesk(null)));
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onAutoFillResultAvailable", call.method);
        assertEquals(0, call.response.getStatusCode());
        // The result names the side in IdSide and carries the front image as base64 under
        // AUTOFILL_FRONT, which must decode to a bitmap.
        assertEquals("FRONT", ((Map<?, ?>) call.result).get("IdSide"));
        assertNotNull(ImageUtils2.decodeBase64ToBitmap((String) ((Map<?, ?>) call.result).get("AUTOFILL_FRONT")));
        assertTrue(screen.isFinishing());
    }
}
