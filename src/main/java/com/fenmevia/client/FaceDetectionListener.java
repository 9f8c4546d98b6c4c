package com.fenmevia.client;

import java.util.HashMap;

/**
 * Receives the result of one SDK operation: the result map and the status of the operation.
 */
public interface FaceDetectionListener {

    void onFaceDetectionResultAvailable(HashMap<String, String> result, Response response);
}
