package com.fenmevia.client;

import java.util.Map;

/**
 * Receives the result of one SDK operation: the result map and the status of the operation.
 */
public interface VerifyAddressListener {

    void onVerifyAddressFinished(Map<String, String> result, Response response);
}
