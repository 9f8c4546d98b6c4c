/*
 * Holds the state for a finger-capture screen as fields with starting values: a controller that
 * receives this activity while the object is being constructed, a captures list and a cache map,
 * frame thresholds such as warm-up, capture and stable frame counts and a retry limit, plus
 * running counters and status flags.
 */
package com.fenmevia.fourFingCapture;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraFingerCaptureActivity extends AppCompatActivity {

    HashMap fingerCache = new HashMap();

    private final CaptureController controller = new CaptureController(this);
    List captures = new ArrayList();

    // Capture thresholds
    private int warmupFrames = 15;
    private int captureFrames = 30;
    private int retryLimit = 3;
    private int stableFrames = 8;
    private int requiredFingers = 2;
    private int currentStep = 1;

    // Frame tracking

    private int elapsedFrames = 0;
    private int failedFrames = 0;
    private int successFrames = 0;

    // UI states
    boolean isCapturing = false;
    boolean isPaused = false;
    boolean isReady = false;
    boolean hasPreview = false;
    boolean hasError = false;
    boolean isFirstFrame = true;
    boolean isDone = false;
    boolean isCancelled = false;
    boolean isTimedOut = false;

    int frameCount = 0;
    int lockCount = 0;
    int handCount = 0;
    int missCount = 0;
    int okCount = 0;
    int sampleCount = 0;
    int maxSamples = 0;
    int minSamples = 0;
    int passCount = 0;
    int failCount = 0;
    /**
     * Boxed so it can start as null as well as hold true or false.
     */
    Boolean lastResult = null;
}
