package com.fenmevia.client;

import java.util.LinkedHashMap;

/**
 * Receives the result of one SDK operation: the result map and the status of the operation.
 */
public interface DownloadStateResultListener {

    void onDownloadStateResultAvailable(LinkedHashMap<String, String> result, Response response);
}
