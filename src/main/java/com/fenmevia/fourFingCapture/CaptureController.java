package com.fenmevia.fourFingCapture;

import android.app.Activity;

/**
 * Controller of the camera finger capture screen: it holds the screen it was made for. That
 * screen keeps its capture state in its own fields and makes no call on the controller.
 */
public class CaptureController {
    private final Activity activity;

    public CaptureController(Activity activity) {
        this.activity = activity;
    }
}
