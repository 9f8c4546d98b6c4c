package com.fenmevia.client;

import java.util.HashMap;

/**
 * Receives the result of one SDK operation: the result map and the status of the operation.
 */
public interface VideoIdResultListener {

    void onVideoIdCaptureResultAvailable(HashMap<String, String> result, Response response);
}
