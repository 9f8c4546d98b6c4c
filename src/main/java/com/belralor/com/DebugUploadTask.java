package com.belralor.com;

import android.os.AsyncTask;

/**
 * With debugging on, hands a request and the server's reply to the debug log off the calling
 * thread.
 */
public class DebugUploadTask extends AsyncTask<Void, Void, Void> {

    private final String request;
    private final String response;

    public DebugUploadTask(String request, String response) {
        this.request = request;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DebugLogger.log("Debug request", request);
        DebugLogger.log("Debug response", response);
        return null;
    }
}
