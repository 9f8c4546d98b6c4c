package com.fenmevia.client;

import com.fenmevia.testmodel.ModelTestResult;

import java.util.List;

/**
 * Receives the outcome of running the downloaded models on a test image.
 */
public interface TestModelResultListener {

    void onTestModelResultListener(List<ModelTestResult> results, Response response);
}
