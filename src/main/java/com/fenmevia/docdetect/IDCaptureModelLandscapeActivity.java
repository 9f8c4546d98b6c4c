package com.fenmevia.docdetect;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The model-driven ID capture held in landscape; the instruction screens and the preview's retry
 * start it instead of IDCaptureModelActivity when the capture is not in portrait.
 */
public class IDCaptureModelLandscapeActivity extends IDCaptureModelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
