package com.fenmevia.imageprocessing;

import android.util.Log;

/**
 * Notes in the performance log when a processing step of the SDK ends.
 */
public class ProgressTracker {

    public enum ProgressStep {
        PROCESS_GENERIC_API_CALL
    }

    public static void endStep(ProgressStep step) {
        Log.d("PERFORMANCE", "***PERFORMANCE " + step + " ended at " + System.currentTimeMillis());
    }
}
