package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassiveFaceScreensTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    private static void assertReported(String method, ResponseStatusCode code) {
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(method, ExampleHost.calls.get(0).method);
        assertEquals(code.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
    }

    /** No liveness model is stored here, so no frame scores as live and the capture times out. */
    @Test
    public void eachScreenReportsItsCaptureToTheListener() throws Exception {
        for (String job : new String[]{"PassiveFace", "PassiveFaceLandscape", "VideoIdFace"}) {
            ExampleHost.install();
            assertTrue(FaceJobs.run(job, Collections.emptyList()));
            assertReported("onFaceDetectionResultAvailable", ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    @Test
    public void framesGetTheHintTheirFaceNeeds() throws Exception {
        PassiveFaceDetectionActivity activity = FaceJobs.start(PassiveFaceDetectionActivity.class, FaceJobs.faceBundle()).get();
        TextView hint = activity.findViewById(R.id.modelTextView);

        FaceJobs.showFrames(FaceJobs.drawnFace(480, 640, Color.rgb(35, 30, 28)), 2);
        assertEquals(activity.getString(R.string.fd_too_dark_error), hint.getText().toString());

        FaceJobs.showFrames(FaceJobs.turnedFace(480, 640, Color.rgb(200, 160, 130)), 2);
        assertEquals(activity.getString(R.string.fd_look_straight_msg), hint.getText().toString());

        // No face: nothing is kept for scoring.
        FaceJobs.showFrames(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), 3);
        assertTrue(activity.livenessDetector.recentFaces.isEmpty());
    }

    @Test
    public void landscapeScreenLocksItsOrientation() {
        PassiveFaceDetectionLandscapeActivity activity = FaceJobs.start(PassiveFaceDetectionLandscapeActivity.class, FaceJobs.faceBundle()).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
