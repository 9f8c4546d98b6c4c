package com.fenmevia.imageprocessing;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Notes when each processing step of the SDK ends, for the performance log.
 */
public class ProgressTracker {

    public enum ProgressStep {
        PROCESS_GENERIC_API_CALL
    }

    private static final Map<ProgressStep, Long> endTimes = new EnumMap<>(ProgressStep.class);

    public static synchronized void endStep(ProgressStep step) {
        endTimes.put(step, System.currentTimeMillis());
        Log.d("PERFORMANCE", "***PERFORMANCE " + step + " ended at " + endTimes.get(step));
    }
}
