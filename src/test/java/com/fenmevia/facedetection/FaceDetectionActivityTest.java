package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FaceJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * The OpenCV smile screen on the front camera: the SDK writes its cascades out before it builds
 * the classifiers, takes a reference from a face with a closed mouth, and reports once the face
 * smiles by the amount its window asks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @Test
    public void aNeutralThenSmilingFaceEndsInSuccessWithTheFaceImages() throws Exception {
        FaceJobs.runFaceDetection(FaceJobs.startFaceDetection(), FaceJobs.portrait(480, 640));
        Map<?, ?> result = ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS);
        assertTrue(result.containsKey("PROCESSED_FACE") && result.containsKey("OVAL_FACE"));
    }

    /** The screen goes on capturing after a trip to the background (on a screen the camera's 640x480 preview fits). */
    @Test
    @Config(qualifiers = "w480dp-h640dp")
    public void aSmileIsStillDetectedAfterTheScreenWasPausedAndResumed() throws Exception {
        FaceJobs.runFaceDetection(FaceJobs.startFaceDetection().pause().resume(), FaceJobs.portrait(480, 640));
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS);
    }

    /** Result images that cannot be stored (their folder is gone) are reported as not captured, not as a success. */
    @Test
    public void aSmileWhoseImagesCannotBeStoredIsNotReportedAsSuccess() throws Exception {
        ActivityController<FaceDetectionActivity> controller = FaceJobs.startFaceDetection();
        FaceJobs.removeImageFolder();
        FaceJobs.runFaceDetection(controller, FaceJobs.portrait(480, 640));
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.IMAGE_NOT_CAPTURED);
    }

    @Test
    public void aFaceThatNeverSmilesEndsWithBackAndNoLiveFace() throws Exception {
        FaceDetectionActivity activity = FaceJobs.startFaceDetection().get();
        Bitmap neutral = FaceJobs.withMouth(FaceJobs.portrait(480, 640), 0);
        for (int i = 0; i < 6; i++) {
            FaceJobs.openCvFrame(activity, neutral);
        }
        assertEquals(words(R.string.smile_please), words(activity.findViewById(R.id.status)));
        assertTrue(ExampleHost.calls.isEmpty());

        activity.findViewById(R.id.back_img_button).performClick();
        ExampleHost.idle();
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        assertTrue(activity.isFinishing());
    }

    /** A frame without a face asks the user to come closer; the too-dark hint waits for six dark frames in a row. */
    @Test
    public void framesBeforeAFaceGetTheirHints() throws Exception {
        FaceDetectionActivity activity = FaceJobs.startFaceDetection().get();
        TextView status = activity.findViewById(R.id.status);
        // A sketch the frontal-face cascade does not take for a face.
        FaceJobs.openCvFrame(activity, FaceJobs.faceOnWall(480, 640, 0, 0));
        assertEquals(words(R.string.move_camera_closer_to_your_face), words(status));

        Bitmap dark = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(30, 30, 30));
        for (int i = 0; i < 5; i++) {
            FaceJobs.openCvFrame(activity, dark);
        }
        assertFalse(words(R.string.subject_is_too_dark_fc_detect).equals(words(status)));
        FaceJobs.openCvFrame(activity, dark);
        assertEquals(words(R.string.subject_is_too_dark_fc_detect), words(status));
    }

    /** The screen breaks its hints into lines. */
    private static String words(Object text) {
        String s = text instanceof Integer ? org.robolectric.RuntimeEnvironment.getApplication().getString((Integer) text) : ((TextView) text).getText().toString();
        return s.trim().replaceAll("\\s+", " ");
    }
}
