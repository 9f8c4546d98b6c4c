package com.belralor.com;

/**
 * With the SDK's debug mode on, HttpRequester hands each JSON request and its response to this
 * task, which writes them to the debug log off the calling thread.
 */
public class DebugUploadTask {
    private final String request;
    private final String response;

    public DebugUploadTask(String request, String response) {
        this.request = request;
        this.response = response;
    }

    public void execute() {
        new Thread(() -> {
            DebugLogger.log("DebugUpload", "request: " + request);
            DebugLogger.log("DebugUpload", "response: " + response);
        }).start();
    }
}
