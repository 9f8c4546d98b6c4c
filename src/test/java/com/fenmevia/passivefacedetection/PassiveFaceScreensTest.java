/*
 * Tests the portrait, landscape and video ID passive face screens. `FaceJobs.runPassive` shows a
 * drawn bitmap to the camera, drives a screen to its end and returns the upload that
 * GteEngineStandIn received. `assertReported` checks the one listener call. Other tests start a
 * screen, push frames with `showFrames` or Fotoapparat, and read the hint text, the detector's
 * kept faces or the orientation. NATIVE graphics mode gives the drawn bitmaps real pixels for
 * detection.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FaceJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.fotoapparat.Fotoapparat;
import standin.server.GteEngineStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassiveFaceScreensTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    /**
     * Requires exactly one listener call, then compares its method name and its status code with
     * the given code.
     */
    private static void assertReported(String method, ResponseStatusCode code) {
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(method, ExampleHost.calls.get(0).method);
        assertEquals(code.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
    }

    /**
     * After the face model downloads, a face before the camera (confirmed on the preview when it
     * is on): the listener gets it, the gateway the face data.
     */
    private static void assertLiveFaceCaptured(Class<? extends Activity> screen, int width, int height, boolean preview) throws Exception {
        // The preview flag tells runPassive whether to confirm the capture on the preview screen.
        GteEngineStandIn.Upload upload = FaceJobs.runPassive(screen, FaceJobs.drawnFace(width, height, Color.rgb(200, 160, 130)), preview);
        assertReported("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS);
        // FACE is a Base64 string that must decode to a valid image, not merely be present.
        byte[] face = Base64.decode((String) ((Map<?, ?>) ExampleHost.calls.get(0).result).get("FACE"), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(face, 0, face.length));
        // The gateway upload must be of kind face and carry the label Real.
        assertEquals("face Real", upload.kind + " " + upload.fields.get("resultLabel"));
    }

    @Test
    public void portraitScreenCapturesALiveFace() throws Exception {
        assertLiveFaceCaptured(PassiveFaceDetectionActivity.class, 480, 640, false);
    }

    @Test
    public void landscapeScreenCapturesALiveFaceConfirmedOnThePreview() throws Exception {
        // The landscape screen gets a 640 by 480 frame, the other screens 480 by 640.
        assertLiveFaceCaptured(PassiveFaceDetectionLandscapeActivity.class, 640, 480, true);
    }

    @Test
    public void videoIdScreenCapturesALiveFace() throws Exception {
        assertLiveFaceCaptured(VideoIDFaceDetectionActivity.class, 480, 640, false);
    }

    /**
     * A face that scores far from live (its skin barely stands out from the wall, so the score
     * rests on the eyes and mouth) is reported as a spoof when the host sets no spoof threshold.
     */
    @Test
    public void videoIdScreenReportsASpoofWithoutASpoofThresholdInTheBundle() throws Exception {
        // An even grey of 186 on each channel makes the face blend into the wall; no spoof
        // threshold is set in the bundle.
        GteEngineStandIn.Upload upload = FaceJobs.runPassive(VideoIDFaceDetectionActivity.class, FaceJobs.drawnFace(480, 640, Color.rgb(186, 186, 186)), false);
        assertReported("onFaceDetectionResultAvailable", ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        assertEquals("face Spoof", upload.kind + " " + upload.fields.get("resultLabel"));
    }

    /** A live face whose images cannot be stored (a file stands where their folder goes) is reported as not captured, not as a success. */
    @Test
    public void aLiveFaceWhoseImagesCannotBeStoredIsReportedAsNotCaptured() throws Exception {
        File folder = FaceJobs.removeImageFolder();
        // `createNewFile` places a plain file where the folder should be. The assertion fails if
        // something already stood there.
        assertTrue(folder.createNewFile());
        try {
            Class<?>[] screens = {PassiveFaceDetectionActivity.class, PassiveFaceDetectionLandscapeActivity.class, VideoIDFaceDetectionActivity.class};
            for (Class<?> screen : screens) {
                // Reinstalling before each screen resets the recorded calls, so each screen must
                // produce exactly one report.
                ExampleHost.install();
                // Landscape swaps the frame size to 640 by 480.
                boolean landscape = screen == PassiveFaceDetectionLandscapeActivity.class;
                FaceJobs.runPassive(screen.asSubclass(Activity.class), FaceJobs.drawnFace(landscape ? 640 : 480, landscape ? 480 : 640, Color.rgb(200, 160, 130)), false);
                assertReported("onFaceDetectionResultAvailable", ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        } finally {
            // The file goes, so the later tests' screens find their folder again.
            folder.delete();
        }
    }

    @Test
    public void aWallWithoutAFaceEndsAsNotDetected() throws Exception {
        // A plain light grey frame of 235 on each channel contains no face.
        Bitmap wall = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.rgb(235, 235, 235));
        FaceJobs.runPassive(PassiveFaceDetectionActivity.class, wall, false);
        assertReported("onFaceDetectionResultAvailable", ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
    }

    @Test
    public void framesGetTheHintTheirFaceNeeds() throws Exception {
        PassiveFaceDetectionActivity activity = FaceJobs.start(PassiveFaceDetectionActivity.class, FaceJobs.faceBundle()).get();
        TextView hint = activity.findViewById(R.id.modelTextView);

        // A very dark face held for two frames gets the too-dark hint, and the next face, drawn
        // turned, gets the look-straight hint; each step replaces the hint text.
        FaceJobs.showFrames(FaceJobs.drawnFace(480, 640, Color.rgb(35, 30, 28)), 2);
        assertEquals(activity.getString(R.string.fd_too_dark_error), hint.getText().toString());

        FaceJobs.showFrames(FaceJobs.turnedFace(480, 640, Color.rgb(200, 160, 130)), 2);
        assertEquals(activity.getString(R.string.fd_look_straight_msg), hint.getText().toString());

        // No face: nothing is kept for scoring.
        FaceJobs.showFrames(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), 3);
        // After the frames without a face, the detector's list of recent faces is empty.
        assertTrue(activity.livenessDetector.recentFaces.isEmpty());
    }

    /** After the user switches the camera, its frames still reach the face detector. */
    @Test
    public void framesStillReachDetectionAfterTheCameraSwitch() throws Exception {
        Class<?>[] screens = {PassiveFaceDetectionActivity.class, PassiveFaceDetectionLandscapeActivity.class, VideoIDFaceDetectionActivity.class};
        for (Class<?> screen : screens) {
            Bundle bundle = FaceJobs.faceBundle();
            // The bundle enables both cameras before the camera_switch button is clicked.
            bundle.putBoolean("ALLOW_BOTH_CAMERA", true);
            Activity activity = FaceJobs.start(screen.asSubclass(Activity.class), bundle).get();
            Fotoapparat.showScene(FaceJobs.drawnFace(480, 640, Color.rgb(200, 160, 130)));
            activity.findViewById(R.id.camera_switch).performClick();
            // `sendFrame` returns a future that must give true within 10 seconds. The screen's
            // simple name is the failure message, so a failing screen is named.
            assertTrue(screen.getSimpleName(), Fotoapparat.active().sendFrame().get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void landscapeScreenLocksItsOrientation() {
        PassiveFaceDetectionLandscapeActivity activity = FaceJobs.start(PassiveFaceDetectionLandscapeActivity.class, FaceJobs.faceBundle()).get();
        // The landscape screen requests SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
