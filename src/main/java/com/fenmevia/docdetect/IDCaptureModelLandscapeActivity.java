package com.fenmevia.docdetect;

/**
 * The model-driven ID capture held in landscape (the manifest fixes its orientation); the
 * instruction screens and the preview's retry start it instead of IDCaptureModelActivity when the
 * capture is not in portrait.
 */
public class IDCaptureModelLandscapeActivity extends IDCaptureModelActivity {
}
