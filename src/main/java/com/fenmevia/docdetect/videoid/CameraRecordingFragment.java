package com.fenmevia.docdetect.videoid;

import android.media.MediaRecorder;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.fenmevia.appit.Idm;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording of the video-ID session: the read-aloud voice, recorded from the microphone while its
 * loudness (0 to 1) is reported a few times a second as the voice score. The path of the last
 * recording stays in audioPath for the upload. No line of the session starts a video, so videoPath
 * stays null and stopVideoRecording has nothing to stop.
 */
public class CameraRecordingFragment extends Fragment {
    private static final String TAG = "CameraRecording";
    private static final long SCORE_PERIOD_MS = 200;

    public static String videoPath;
    public static String audioPath;

    private static MediaRecorder audioRecorder;
    private static Timer scoreTimer;

    /** Told the voice score of each period while the voice is recorded. */
    public interface VoiceScoreListener {
        void onVoiceScore(Float score);
    }

    public static synchronized void startVoiceRecording(VoiceScoreListener listener) {
        stopAudioRecording();
        File file = new File(Idm.getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "voice recording not started: " + e);
            recorder.release();
            return;
        }
        audioRecorder = recorder;
        audioPath = file.getAbsolutePath();
        scoreTimer = new Timer();
        scoreTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Float score = null;
                synchronized (CameraRecordingFragment.class) {
                    if (audioRecorder == recorder) {
                        score = recorder.getMaxAmplitude() / 32767f;
                    }
                }
                if (score != null) {
                    listener.onVoiceScore(score);
                }
            }
        }, SCORE_PERIOD_MS, SCORE_PERIOD_MS);
    }

    public static synchronized void stopAudioRecording() {
        if (scoreTimer != null) {
            scoreTimer.cancel();
            scoreTimer = null;
        }
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "recording stopped with no data: " + e);
            }
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    public static void stopVideoRecording() {
        // Nothing starts a session video (see above), so no recorder is open here.
    }
}
