package com.fenmevia.voicerecording;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.fenmevia.appit.Constants;

import java.io.File;
import java.util.HashMap;

/**
 * Records the microphone through MediaRecorder into one fixed AAC file for at most the given
 * number of seconds, showing the elapsed time as mm:ss. It ends when the time is up or when the
 * screen sets it stopped; unless cancelled, the listener then gets a map that carries FILEPATH
 * only when the recorder wrote the file.
 */
public class RecordingTask extends AsyncTask<String, Integer, HashMap<String, String>> {

    /** Told once the recording has ended. */
    public interface RecordingListener {
        void onVoiceRecordingFinish(HashMap data);
    }

    private static final String TAG = "RecordingTask";

    private final Activity activity;
    private final int maxSeconds;
    private final RecordingListener listener;
    private TextView minuteView;
    private TextView secondView;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    public RecordingTask(Activity activity, int maxSeconds, RecordingListener listener) {
        this.activity = activity;
        this.maxSeconds = maxSeconds;
        this.listener = listener;
    }

    public void setDisplayViews(TextView minuteView, TextView secondView) {
        this.minuteView = minuteView;
        this.secondView = secondView;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /** A cancelled task ends without telling the listener. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        File file = new File(Constants.ID_VALIDATION_PATH, "voice_recording.m4a");
        file.getParentFile().mkdirs();
        file.delete();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            long start = System.currentTimeMillis();
            int shown = -1;
            while (!stopped && !cancelled) {
                int elapsed = (int) ((System.currentTimeMillis() - start) / 1000);
                if (elapsed >= maxSeconds) {
                    break;
                }
                if (elapsed != shown) {
                    shown = elapsed;
                    publishProgress(elapsed);
                }
                Thread.sleep(100);
            }
            recorder.stop();
        } catch (Exception e) {
            Log.d(TAG, "recording failed: " + e);
        } finally {
            recorder.release();
            stopped = true;
        }
        HashMap<String, String> result = new HashMap<>();
        if (file.exists() && file.length() > 0) {
            result.put("FILEPATH", file.getAbsolutePath());
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (minuteView != null && secondView != null) {
            minuteView.setText(String.format("%02d", values[0] / 60));
            secondView.setText(String.format("%02d", values[0] % 60));
        }
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if (!cancelled && !activity.isFinishing()) {
            listener.onVoiceRecordingFinish(result);
        }
    }
}
