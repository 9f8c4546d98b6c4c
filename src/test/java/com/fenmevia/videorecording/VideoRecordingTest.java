/*
 * Robolectric tests for the video recording screen and VideoRecordingFragment. RecordingJobs
 * grants permissions, starts the screen with a videoBundle, clicks its buttons and points the
 * recorder's output at a small temp MP4. ExampleHost records the onVideoRecordingFinished calls,
 * and the ServerJobs server keeps the request bodies. The tests cover a full run with upload, an
 * upload held until the screen is gone, stopping before the minimum time, the fragment's delayed
 * automatic start, and an interrupted permission request.
 */
package com.fenmevia.videorecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belralor.com.RecordingFragment;
import com.belralor.com.VideoRecordingFragment;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.RecordingJobs;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one records its listener calls through ExampleHost.
        ExampleHost.install();
    }

    @Test
    public void recordedVideoIsReportedAndUploaded() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // A twelve-byte MP4 ftyp header serves as the clip; DATA must be exactly these bytes in
        // Base64, which shows the file's content is reported unchanged.
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Files.write(video.toPath(), bytes);
        RecordingJobs.run("VideoRecordingActivity", Collections.singletonList(video.getPath()));
        Map<?, ?> result = ExampleHost.lastCall("onVideoRecordingFinished", ResponseStatusCode.SUCCESS);
        // The reported path ends with video_recording.mp4 rather than the temp clip's name.
        assertTrue(((String) result.get("FILEPATH")).endsWith("video_recording.mp4"));
        assertEquals(Base64.getEncoder().encodeToString(bytes), result.get("DATA"));
        // The newest request the server received must carry the video data element.
        String request = ServerJobs.server().requests().get(ServerJobs.server().requests().size() - 1);
        assertTrue(request.contains("<Video_Data>"));
    }

    @Test
    public void clipIsUploadedWhenTheScreenIsGoneBeforeTheUploadRuns() throws Exception {
        List<Runnable> uploads = new ArrayList<>();
        // Every AsyncTask started while this override is set is held in uploads instead of
        // running.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        try {
            RecordingJobs.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS);
            android.app.Activity screen = RecordingJobs.startVideoRecording(RecordingJobs.videoBundle(5, 0));
            RecordingJobs.click(screen, R.id.record_button);
            File video = File.createTempFile("clip", ".mp4");
            Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            RecordingJobs.recorderOutput(video.getPath(), RecordingFragment.videoFilePath);
            RecordingJobs.click(screen, R.id.record_button);
            RecordingJobs.click(screen, R.id.done_rec_button);
            // The fragment is removed and the screen finishes before the upload gets to run.
            ExampleHost.idle();
        } finally {
            // Reset in finally so the held executor never leaks into later tests, even when an
            // assertion fails.
            ShadowPausedAsyncTask.reset();
        }
        // Requests are counted before the held tasks run, so awaitRequests can wait for exactly
        // one more: the upload.
        int sent = ServerJobs.server().requests().size();
        uploads.forEach(Runnable::run);
        assertTrue(ServerJobs.awaitRequests(sent + 1).contains("<Video_Data>"));
    }

    @Test
    public void stopBeforeTheMinimumTimeKeepsRecording() throws Exception {
        RecordingJobs.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        android.app.Activity screen = RecordingJobs.startVideoRecording(RecordingJobs.videoBundle(30, 10));
        RecordingJobs.click(screen, R.id.record_button);
        RecordingJobs.click(screen, R.id.record_button);
        // videoBundle(30, 10) sets a 10-second minimum, so stopping at once leaves the done button
        // hidden and shows a toast naming that minimum.
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.done_rec_button).getVisibility());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("10"));
        // Exiting then reports OPERATION_CANCEL as the first listener call.
        RecordingJobs.click(screen, R.id.exit_video_preview);
        assertEquals("onVideoRecordingFinished", ExampleHost.calls.get(0).method);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), ExampleHost.calls.get(0).response.getStatusCode());
    }

    /** The camera fragment with a 30-second limit, shown in place of the recording screen's own. */
    private static VideoRecordingFragment showVideoRecordingFragment() throws Exception {
        RecordingJobs.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Bundle bundle = RecordingJobs.videoBundle(30, 0);
        bundle.putBoolean("show_action_bar", true);
        AppCompatActivity screen =
                (AppCompatActivity) RecordingJobs.startVideoRecording(bundle);
        VideoRecordingFragment fragment = new VideoRecordingFragment();
        fragment.setArguments(bundle);
        // commitNow attaches the fragment at once over the screen's content, so its view exists
        // when the test clicks.
        screen.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        ExampleHost.idle();
        return fragment;
    }

    @Test
    public void videoRecordingFragmentStartsRecordingByItselfAndReportsTheClipOnStop() throws Exception {
        VideoRecordingFragment fragment = showVideoRecordingFragment();
        // The fragment starts recording by itself after a delay; a real 1.5-second wait followed
        // by idle lets that start happen before the clip is supplied.
        Thread.sleep(1500);
        ExampleHost.idle();
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        RecordingJobs.recorderOutput(video.getPath(), VideoRecordingFragment.videoFilePath);
        // This press of the record button stops the running recording and reports the clip.
        fragment.getView().findViewById(R.id.record_button).performClick();
        Map<?, ?> result = ExampleHost.lastCall("onVideoRecordingFinished", ResponseStatusCode.SUCCESS);
        assertTrue(((String) result.get("FILEPATH")).endsWith("video_recording.mp4"));
    }

    @Test
    public void videoRecordingFragmentExitedAtOnceStartsNoRecording() throws Exception {
        VideoRecordingFragment fragment = showVideoRecordingFragment();
        fragment.getView().findViewById(R.id.exit_video_preview).performClick();
        ExampleHost.idle();
        // The wait after exiting gives any delayed start its chance; the report must still be a
        // cancel.
        Thread.sleep(1500);
        ExampleHost.idle();
        ExampleHost.lastCall("onVideoRecordingFinished", ResponseStatusCode.OPERATION_CANCEL);
    }

    @Test
    public void interruptedPermissionRequestIsReportedAsRefused() throws Exception {
        android.app.Activity screen = RecordingJobs.startVideoRecording(RecordingJobs.videoBundle(30, 10));
        // Empty arrays are what Android delivers when the permission dialog is interrupted; the
        // screen treats them as a refusal and finishes.
        screen.onRequestPermissionsResult(0, new String[0], new int[0]);
        ExampleHost.lastCall("onVideoRecordingFinished", ResponseStatusCode.PERMISSION_NOT_GRANTED);
        assertTrue(screen.isFinishing());
    }
}
