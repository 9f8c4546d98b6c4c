package com.belralor.com;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

/**
 * Playback counter of the voice screens: counts from a start second up to the recorded length,
 * one step a second, shows it as mm:ss and keeps the second reached in savedSeconds so a paused
 * playback can go on from there.
 */
public class CountdownTask extends AsyncTask<Void, Integer, Void> {

    /** The second the last counter reached; the screens set it back to 0 when playback restarts. */
    public static int savedSeconds = 0;

    private final Activity activity;
    private final int startSecond;
    private final int totalSeconds;
    private TextView minuteView;
    private TextView secondView;
    private volatile boolean stopped;

    public CountdownTask(Activity activity, int startSecond, int totalSeconds) {
        this.activity = activity;
        this.startSecond = startSecond;
        this.totalSeconds = totalSeconds;
    }

    /** The length in seconds of minutes:seconds, as the screens parse it back. */
    public static String toTotalSeconds(int minutes, int seconds) {
        return String.valueOf(minutes * 60 + seconds);
    }

    public void setDisplayViews(TextView minuteView, TextView secondView) {
        this.minuteView = minuteView;
        this.secondView = secondView;
    }

    public void stopCountdown() {
        stopped = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int second = startSecond; second < totalSeconds && !stopped && !isCancelled(); ) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return null;
            }
            second++;
            savedSeconds = second;
            publishProgress(second);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (!stopped && minuteView != null && secondView != null && !activity.isFinishing()) {
            minuteView.setText(String.format("%02d", values[0] / 60));
            secondView.setText(String.format("%02d", values[0] % 60));
        }
    }
}
