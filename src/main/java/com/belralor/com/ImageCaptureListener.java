package com.belralor.com;

/**
 * Receives the reply of a ServerAutoFillTask: the server's JSON, or an empty string when the call
 * failed.
 */
public interface ImageCaptureListener {

    void onServerResponse(String jsonResult);
}
