package com.fenmevia.facedetection.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FaceJobs;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceContourDetectionActivityTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @Test
    public void aStraightFaceThatTurnsAsAskedIsReportedWithItsImages() throws Exception {
        assertTrue(FaceJobs.run("FaceContour", Collections.emptyList()));

        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onFaceDetectionResultAvailable", call.method);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.response.getStatusCode());
        Map<?, ?> result = (Map<?, ?>) call.result;
        assertEquals("Y", result.get("Is_Auto_Capture"));
        assertTrue(new File((String) result.get("PROCESSED_FACE")).isFile());
        assertTrue(new File((String) result.get("OVAL_FACE")).isFile());
    }

    /** Result images that cannot be stored (their folder is gone) are reported as not captured, not as a success. */
    @Test
    public void aFaceWhoseImagesCannotBeStoredIsReportedAsNotCaptured() throws Exception {
        ActivityController<FaceContourDetectionActivity> controller = FaceJobs.startFaceContour(FaceJobs.contourBundle());
        FaceJobs.removeImageFolder();
        FaceJobs.runFaceContour(controller);
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.IMAGE_NOT_CAPTURED);
    }

    /** A manual capture before the screen has locked on the face still masks all around the face in the oval image. */
    @Test
    public void aManualCaptureBeforeTheLockMasksAroundTheFace() throws Exception {
        Bundle bundle = FaceJobs.contourBundle();
        bundle.putBoolean("enable_manual_capture_button", true);
        bundle.putInt("manual_capture_time", 0);
        FaceContourDetectionActivity activity = FaceJobs.startFaceContour(bundle).get();
        FaceJobs.contourFrame(activity, 0, 0);
        activity.findViewById(R.id.capture_btn).performClick();
        ExampleHost.idle();
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.SUCCESS);
        // The mask paints one flat grey; unmasked, the wall's checks show along the top row.
        Bitmap oval = FaceDetectionActivity.ovalFaceBitmap;
        Set<Integer> topRow = new HashSet<>();
        for (int x = 0; x < oval.getWidth(); x++) {
            topRow.add(oval.getPixel(x, 0));
        }
        assertEquals(1, topRow.size());
        assertFalse(topRow.contains(oval.getPixel(oval.getWidth() / 2, oval.getHeight() / 2)));
    }

    /** On a first launch, before the user was ever asked, the screen asks for the camera. */
    @Test
    public void aFirstLaunchAsksForTheCameraPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FaceContourDetectionActivity activity = Robolectric.buildActivity(FaceContourDetectionActivity.class,
                new Intent().putExtra("FACE_DETECTION_BUNDLE", FaceJobs.contourBundle())).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(ExampleHost.calls.isEmpty());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The screen locks only on a straight face, and a head that jumps past the first third of the
     * asked turn never completes it: only a turn seen on its way counts.
     */
    @Test
    public void onlyAStraightFaceLocksAndOnlyAGradualTurnCompletes() throws Exception {
        FaceContourDetectionActivity activity = FaceJobs.startFaceContour(FaceJobs.contourBundle()).get();
        for (int i = 0; i < 6; i++) {
            FaceJobs.contourFrame(activity, 35, 0);
        }
        assertEquals(0, activity.currentTestStep);

        for (int i = 0; i < 4; i++) {
            FaceJobs.contourFrame(activity, 0, 0);
        }
        float[][] fullTurns = {{-35, 0}, {35, 0}, {0, 15}, {0, -20}};
        float[] turn = fullTurns[activity.currentTestStep - 1];
        for (int i = 0; i < 5; i++) {
            FaceJobs.contourFrame(activity, turn[0], turn[1]);
        }
        assertTrue(ExampleHost.calls.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
