/*
 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so running
 * and finished change only on the UI thread. doInBackground never returns null: a status other
 * than 200 and any exception both give "", the same value as an empty reply body.
 */
package com.belralor.com;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the ID's front and back images (base64) with the caller's credentials as JSON to the
 * AutoFill service at the ID server URL, and hands the JSON reply to the listener ("" when the
 * call failed). running is true while the request is out, finished once the reply is delivered.
 */
public class ServerAutoFillTask extends AsyncTask<Void, Void, String> {
    public boolean running = false;
    public boolean finished = false;

    private final String frontImage;
    private final String backImage;
    private final String url;
    private final String loginId;
    private final String password;
    private final String merchantId;
    private final ImageCaptureListener listener;

    public ServerAutoFillTask(String frontImage, String backImage, String url, String loginId, String password,
                              String merchantId, Context context, ImageCaptureListener listener) {
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.url = url;
        this.loginId = loginId;
        this.password = password;
        this.merchantId = merchantId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("loginId", loginId);
            request.put("password", password);
            request.put("merchantId", merchantId);
            // Null images are sent as "", so both image keys are always present in the request.
            request.put("idImageFront", frontImage == null ? "" : frontImage);
            request.put("idImageBack", backImage == null ? "" : backImage);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The wait is 30 s to connect and 60 s to read. A timeout throws, which ends in the
            // catch and returns "".
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the output stream finishes the UTF-8 JSON body before getResponseCode reads
            // the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes, returns "" without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop. The collected
                // bytes are then decoded as UTF-8.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.d("AUTOFILL", "ServerAutoFillTask: " + e);
            return "";
        } finally {
            // This runs on every path, including the early return for a status other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        running = false;
        finished = true;
        // The flags are set before the listener runs, so inside the callback running is already
        // false and finished is true.
        listener.onServerResponse(result);
    }
}
