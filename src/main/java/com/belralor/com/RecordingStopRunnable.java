package com.belralor.com;

/**
 * Posted to the UI thread when the recording countdown runs out: stops the fragment's recording.
 */
public class RecordingStopRunnable implements Runnable {
    private final RecordingFragment fragment;

    public RecordingStopRunnable(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.stopRecording();
    }
}
