/*
 * Tests the face image preview screen by filling the shared capture results, opening the preview,
 * pressing confirm or retry and checking the calls that ExampleHost recorded. `captured()` fills
 * the three static result bitmaps on FaceDetectionActivity and stores a Base64 selfie in
 * preferences. `preview()` starts the screen with its intent extras. A click is followed by
 * `ExampleHost.idle()` before any assertion, so that the listener call queued by the click has
 * run. `setUp` reinstalls ExampleHost and recreates the validation folder before every test,
 * because the confirm path writes its JPEG files there.
 */
package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FaceJobs;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceImagePreviewActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
        // `mkdirs` creates the folder, and any missing parents, that the success test expects to
        // hold Ellipse_Picture_Face.jpeg and Oval_Picture_Face.jpeg; its false result when the
        // folder already exists is ignored.
        new File(Constants.ID_VALIDATION_PATH).mkdirs();
    }

    /** What a capture screen leaves for the preview: the three result bitmaps and the selfie data. */
    private static void captured() {
        // Draws a 120 by 160 face in a skin tone; the same bitmap is the source of all three
        // statics and of the stored JPEG.
        Bitmap face = FaceJobs.drawnFace(120, 160, Color.rgb(200, 160, 130));
        FaceDetectionActivity.faceBitmap = face;
        // Copies keep the three statics as separate bitmap objects instead of three references to
        // one.
        FaceDetectionActivity.processedFaceBitmap = face.copy(Bitmap.Config.ARGB_8888, false);
        FaceDetectionActivity.ovalFaceBitmap = face.copy(Bitmap.Config.ARGB_8888, false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG is encoded at quality 90 and stored as Base64 with NO_WRAP, so the preference
        // holds one unbroken string; the FACE value checked in the success test must be longer
        // than 100 characters.
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PreferenceUtils.setPreference(RuntimeEnvironment.getApplication(), "FACE_IMAGE_DATA", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * A null code leaves Response_Status_Code out of the intent, which is the path of a successful
     * capture; a code makes the preview act as if the capture had failed with it.
     */
    private static FaceImagePreviewActivity preview(ResponseStatusCode code) {
        // The config JSON and Is_Auto_Capture "Y" are passed in every case; the success test
        // expects the same "Y" back in the result map.
        Intent extras = new Intent().putExtra("IMAGE_CONFIG_DATA", "{\"avg_score\":\"0.95\"}").putExtra("Is_Auto_Capture", "Y");
        if (code != null) {
            extras.putExtra("Response_Status_Code", code);
        }
        // startPreview returns a Robolectric controller, and `get()` yields the created activity.
        FaceImagePreviewActivity activity = FaceJobs.startPreview(FaceJobs.faceBundle(), extras).get();
        // The capture screen that opened the preview has finished: it cleared itself from Idm.
        Idm.setActivity(null, false);
        return activity;
    }

    @Test
    public void confirmStoresTheImagesAndReportsTheFace() {
        captured();
        FaceImagePreviewActivity activity = preview(null);
        activity.findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();

        // Confirm must report exactly once; a second listener call would fail this count.
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onFaceDetectionResultAvailable", call.method);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.response.getStatusCode());
        Map<?, ?> result = (Map<?, ?>) call.result;
        assertEquals("Y", result.get("Is_Auto_Capture"));
        assertTrue(((String) result.get("FACE")).length() > 100);
        assertTrue(new File((String) result.get("PROCESSED_FACE")).isFile());
        assertTrue(new File((String) result.get("OVAL_FACE")).isFile());
        // These two fixed file names land in the validation folder besides the paths returned in
        // the result.
        assertTrue(new File(Constants.ID_VALIDATION_PATH, "Ellipse_Picture_Face.jpeg").isFile());
        assertTrue(new File(Constants.ID_VALIDATION_PATH, "Oval_Picture_Face.jpeg").isFile());
        // After confirm the face bitmap static is cleared, so a later screen does not see this
        // capture.
        assertNull(FaceDetectionActivity.faceBitmap);
        assertTrue(activity.isFinishing());
    }

    /** Images that cannot be stored (their folder is gone) are reported as not captured, not as a success. */
    @Test
    public void confirmWhenTheImagesCannotBeStoredReportsThemNotCaptured() {
        captured();
        FaceImagePreviewActivity activity = preview(null);
        // The folder goes after the preview has opened but before confirm, so the failure happens
        // while the images are being stored.
        FaceJobs.removeImageFolder();
        activity.findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.IMAGE_NOT_CAPTURED);
    }

    @Test
    public void confirmAfterAFailedCaptureReportsNoLiveFace() {
        // `captured()` is not called here: the failure path needs no bitmaps and reports an empty
        // result map.
        preview(ResponseStatusCode.LIVE_FACE_NOT_DETECTED).findViewById(R.id.confirm_button).performClick();
        ExampleHost.idle();
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
        assertTrue(((Map<?, ?>) ExampleHost.calls.get(0).result).isEmpty());
    }

    @Test
    public void retryRestartsTheCaptureUntilTheLimit() {
        // The first round has no retry count stored, so retry starts PassiveFaceDetectionActivity
        // in LivenessPrediction mode and reports nothing.
        captured();
        FaceImagePreviewActivity activity = preview(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        activity.findViewById(R.id.retry_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassiveFaceDetectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FaceProcessor.CaptureMode.LivenessPrediction, next.getSerializableExtra("APP_MODE"));
        assertTrue(ExampleHost.calls.isEmpty());

        // More live-face failures than the session allows (20 by default): retry ends the capture.
        PreferenceUtils.setPreference(RuntimeEnvironment.getApplication(), "LIVE_FACE_NOT_DETECTED_COUNT", "21");
        activity = preview(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        activity.findViewById(R.id.retry_button).performClick();
        // At count 21 retry starts no screen and makes the only listener call of the test, with
        // the max-retry code.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(ResponseStatusCode.MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
    }
}
