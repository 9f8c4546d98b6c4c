/*
 * Runs the video-ID capture screen from setUp onward. setUp clears the static image cache, grants
 * camera and microphone, and starts the screen through RecordingJobs. Each test then either plays
 * the whole front, back and read-aloud flow with RecordingJobs.captureVideoId, or sends frames of
 * its own. Results go to onVideoIdCaptureResultAvailable; assertCall checks the failure cases,
 * whose result map is empty. A screen that sees no face hands over to FaceImagePreviewActivity
 * instead of reporting, and a later pause reports the cancel.
 */
package com.fenmevia.docdetect.videoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.RecordingJobs;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

import standin.Pixels;

/**
 * The video-ID session from its Intent, with camera frames. Without the face class (which the SSD
 * stand-in does not name) the front side stops at its face-on-ID check; the success path has it
 * from OpenCV's face cascade (RecordingJobs.detectFaceOnId).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoIdCaptureTest {

    private ActivityController<VideoIdCaptureActivity> controller;
    private VideoIdCaptureActivity screen;

    @Before
    public void setUp() throws Exception {
        ExampleHost.install();
        FormKeyManager.idImageCache.clear(); // the session store is static: no sides from earlier tests
        // Both permissions are granted before the screen starts, so it can capture instead of
        // asking.
        RecordingJobs.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = RecordingJobs.startVideoIdCapture();
        screen = controller.get();
    }

    /**
     * Checks the recorded call at the given index: its method, its status, and that its result map
     * is empty, as each caller here expects.
     */
    private void assertCall(int index, ResponseStatusCode status) {
        ExampleHost.Call call = ExampleHost.calls.get(index);
        assertEquals("onVideoIdCaptureResultAvailable", call.method);
        assertEquals(status.getStatusCode(), call.response.getStatusCode());
        assertTrue(((Map<?, ?>) call.result).isEmpty());
    }

    @Test
    public void frontBackAndReadAloudReportSuccessAndUpload() throws Exception {
        int sent = ServerJobs.server().requests().size();
        RecordingJobs.captureVideoId(screen, false);
        ExampleHost.Call call = ExampleHost.calls.get(0);
        assertEquals("onVideoIdCaptureResultAvailable", call.method);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.response.getStatusCode());
        Map<?, ?> result = (Map<?, ?>) call.result;
        // Both ID sides are reported as non-empty strings.
        assertFalse(((String) result.get("VID_IDFRONT")).isEmpty());
        assertFalse(((String) result.get("VID_IDBACK")).isEmpty());
        // No line starts a video recording: VideoUrl stays null; the voice went to the cache.
        assertNull(result.get("VideoUrl"));
        // The voice recording's path lies inside the app's cache directory.
        assertTrue(((String) result.get("AudioUrl")).startsWith(screen.getCacheDir().getPath()));
        String request = ServerJobs.awaitRequests(sent + 1);
        // The upload is a ThirdPartyFormUpdateRQ that carries a Video_Data element.
        assertTrue(request.startsWith("<ThirdPartyFormUpdateRQ>") && request.contains("<Video_Data>"));
    }

    @Test
    public void savedGteFilesStayInTheAppsOwnStorage() {
        // The flag is static and shared with other tests, so it is turned off again in finally.
        VideoIDDetectorActivity.saveGteImages = true;
        try {
            screen.setupSession("", "", "PP", "FRONT", "KYC");
            // The GTE image cache path must begin with getFilesDir, the app's private files
            // directory.
            assertTrue(VideoIDDetectorActivity.gteImageCache.path.startsWith(screen.getFilesDir().getPath()));
        } finally {
            VideoIDDetectorActivity.saveGteImages = false;
        }
    }

    @Test
    public void leavingTheScreenAfterItsSuccessReportsNoCancel() throws Exception {
        RecordingJobs.captureVideoId(screen, false);
        // A pause is how the screen reports a cancel in the last test. This checks that pausing
        // after a success adds no second call.
        controller.pause();
        ExampleHost.idle();
        // The count is taken after ExampleHost.idle, so a report the pause queued would be
        // counted.
        assertEquals(1, ExampleHost.calls.size());
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
    }

    @Test
    public void idFramesStopAtTheFaceOnIdCheckAndExitCancels() throws Exception {
        Pixels scene = RecordingJobs.read("src/test/resources/documents/passport.png");
        TextView hint = screen.findViewById(R.id.hint_message_center);
        String faceNotOnId = screen.getString(R.string.face_not_detected_on_id);
        // Up to 12 frames are sent, stopping early once the hint shows the face-not-on-ID message.
        // If it never appears, the assertion after the loop fails.
        for (int i = 0; i < 12 && !faceNotOnId.contentEquals(hint.getText()); i++) {
            RecordingJobs.sendCameraFrame(screen, scene);
        }
        assertEquals(faceNotOnId, hint.getText().toString());
        // The screen is still on the front capture, and no front data was stored in SessionStore.
        assertEquals(screen.getString(R.string.front_capture), ((TextView) screen.findViewById(R.id.header_message)).getText().toString());
        assertEquals("", SessionStore.getVideoIdFrontData());

        // The exit button finishes the screen and reports OPERATION_CANCEL.
        RecordingJobs.click(screen, R.id.exit_img_button);
        assertTrue(screen.isFinishing());
        assertCall(0, ResponseStatusCode.OPERATION_CANCEL);
    }

    @Test
    public void framesWithoutAFaceLeaveForTheFacePreviewAndPauseCancels() throws Exception {
        // A 64x48 frame of plain grey, with nothing in it for a face detector.
        int[] grey = new int[64 * 48];
        Arrays.fill(grey, Color.GRAY);
        // At most 10 frames are sent, stopping as soon as the screen starts finishing.
        for (int i = 0; i < 10 && !screen.isFinishing(); i++) {
            RecordingJobs.sendCameraFrame(screen, new Pixels(64, 48, grey));
        }
        assertTrue(screen.isFinishing());
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(FaceImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets LIVE_FACE_NOT_DETECTED and the bundles needed to retry: the retry type
        // VIDEO_ID_ACTIVITY and the read-aloud time "3".
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED, preview.getSerializableExtra("Response_Status_Code"));
        assertEquals("VIDEO_ID_ACTIVITY", preview.getBundleExtra("FACE_DETECTION_BUNDLE").getString("RETRY_ACTIVITY_TYPE"));
        assertEquals("3", preview.getBundleExtra("VIDEO_ID_CAPTURE_BUNDLE").getString("vid_voice_text_read_time_in_seconds"));
        // The hand-over to the preview is not a result, so nothing has reached the listener yet.
        assertTrue(ExampleHost.calls.isEmpty());

        controller.pause();
        // Pausing the finishing screen is what reports OPERATION_CANCEL.
        assertCall(0, ResponseStatusCode.OPERATION_CANCEL);
    }
}
