/*
 * Robolectric tests for three voice recording screens and their failure paths. Each test either
 * runs a whole screen through RecordingJobs.run with one clip path, or starts a screen itself and
 * clicks its buttons. ExampleHost records the onVoiceRecordingFinished calls, and the ServerJobs
 * server keeps the upload bodies. Success checks compare the reported FILEPATH to
 * RecordingJobs.voiceOutput and look for the clip's Base64 text in the upload or in the static
 * voiceData field.
 */
package com.fenmevia.voicerecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.RecordingJobs;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {

    /**
     * Twelve bytes of an M4A ftyp header; the tests look for their Base64 text in the upload or in
     * voiceData.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    /**
     * Writes CLIP to a new temp file on every call, so each screen gets its own source path.
     */
    static String clip() throws Exception {
        File file = File.createTempFile("voice", ".m4a");
        Files.write(file.toPath(), CLIP);
        return file.getPath();
    }

    /**
     * Returns the result map of the newest onVoiceRecordingFinished call with the given status, as
     * ExampleHost.lastCall gives it; tests expect that map to be null or empty on some paths.
     */
    static Map<?, ?> lastCall(ResponseStatusCode status) {
        return ExampleHost.lastCall("onVoiceRecordingFinished", status);
    }

    @Test
    public void recordedClipIsReportedAndUploaded() throws Exception {
        RecordingJobs.run("VoiceRecordingActivity", Collections.singletonList(clip()));
        // The reported path is RecordingJobs.voiceOutput, not the temp clip passed in.
        assertEquals(RecordingJobs.voiceOutput().getPath(), lastCall(ResponseStatusCode.SUCCESS).get("FILEPATH"));
        String request = ServerJobs.server().requests().get(ServerJobs.server().requests().size() - 1);
        assertTrue(request.contains(Base64.getEncoder().encodeToString(CLIP)));
    }

    @Test
    public void screenWithStopAndSaveReportsTheClip() throws Exception {
        RecordingJobs.run("VoiceRecordingScreenActivity", Collections.singletonList(clip()));
        assertEquals(RecordingJobs.voiceOutput().getPath(), lastCall(ResponseStatusCode.SUCCESS).get("FILEPATH"));
        // Here the Base64 text is checked in the static VoiceRecordingActivity.voiceData field.
        assertEquals(Base64.getEncoder().encodeToString(CLIP), VoiceRecordingActivity.voiceData);
    }

    @Test
    public void styledScreenReportsAndUploadsTheClip() throws Exception {
        RecordingJobs.run("CustomizeVoiceRecordingActivity", Collections.singletonList(clip()));
        assertEquals(RecordingJobs.voiceOutput().getPath(), lastCall(ResponseStatusCode.SUCCESS).get("FILEPATH"));
        String request = ServerJobs.server().requests().get(ServerJobs.server().requests().size() - 1);
        assertTrue(request.contains(Base64.getEncoder().encodeToString(CLIP)));
    }

    @Test
    public void deletingTheStyledScreensClipCancelsWithAnEmptyResult() throws Exception {
        RecordingJobs.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.app.Activity screen = RecordingJobs.startCustomizeVoiceRecording();
        // The same recording_button id starts and stops the recording around the clip.
        RecordingJobs.recordVoice(screen, R.id.recording_button, R.id.recording_button, clip());
        RecordingJobs.click(screen, R.id.delete_recording_button);
        // Deleting reports OPERATION_CANCEL with an empty map, not the null that the plain
        // screen's cancel gives.
        assertTrue(lastCall(ResponseStatusCode.OPERATION_CANCEL).isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedPermissionEmptyRecordingAndCancelAreReported() throws Exception {
        VoiceRecordingActivity denied = (VoiceRecordingActivity) RecordingJobs.startVoiceRecording(VoiceRecordingActivity.class, 30);
        // No permission was granted, so a denied result is delivered by hand.
        denied.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        lastCall(ResponseStatusCode.PERMISSION_NOT_GRANTED);
        assertTrue(denied.isFinishing());

        // The grant carries over to the next two screens started in this test.
        RecordingJobs.grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.app.Activity empty = RecordingJobs.startVoiceRecording(VoiceRecordingActivity.class, 30);
        // A null clip leaves no recorded file, so done reports SOME_ERROR_OCCURRED with a null
        // result.
        RecordingJobs.recordVoice(empty, R.id.recording_button, R.id.recording_button, null);
        RecordingJobs.click(empty, R.id.done_button);
        assertEquals(null, lastCall(ResponseStatusCode.SOME_ERROR_OCCURRED));

        android.app.Activity cancelled = RecordingJobs.startVoiceRecording(VoiceRecordingActivity.class, 30);
        RecordingJobs.click(cancelled, R.id.recording_button);
        // Exiting after one press of the record button cancels with a null result.
        RecordingJobs.click(cancelled, R.id.image_view_exit);
        assertEquals(null, lastCall(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(cancelled.isFinishing());
    }
}
