package com.belralor.com;

/**
 * Hands the latest analysed frame from the camera thread to the detection thread. Only the newest
 * frame is kept: a frame not taken before the next one arrives is released.
 */
public class ProcessingState {
    private AnalysisResult latest;

    public synchronized void add(AnalysisResult result) {
        if (latest != null) {
            latest.release();
        }
        latest = result;
    }

    /**
     * Returns the waiting frame and empties the slot, or null when no frame is waiting.
     */
    public synchronized AnalysisResult nextFrame() {
        AnalysisResult result = latest;
        latest = null;
        return result;
    }

    public synchronized void clear() {
        if (latest != null) {
            latest.release();
        }
        latest = null;
    }
}
