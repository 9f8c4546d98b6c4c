package com.fenmevia.facedetection.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.FaceJobs;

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
import java.util.Map;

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
        File folder = new File(Constants.ID_VALIDATION_PATH);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete());
        FaceJobs.runFaceContour(controller);
        assertEquals(1, ExampleHost.calls.size());
        ExampleHost.lastCall("onFaceDetectionResultAvailable", ResponseStatusCode.IMAGE_NOT_CAPTURED);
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
