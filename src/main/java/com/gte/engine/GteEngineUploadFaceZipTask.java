/*
 * Runs on a background thread. It asks the FaceProcessor's output directory for a zip of its face
 * data, then passes that zip and seven text fields to GteEngineUploadIDZipTask.upload under
 * "upload/face". The zip is deleted whether the upload succeeds, is refused or throws. The outcome
 * is only logged.
 */
package com.gte.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.passivefacedetection.FaceProcessor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the face capture data of a FaceProcessor (the zip its FileStore makes) with the
 * liveness result to the engine gateway of serverUrl. The zip is removed afterwards.
 */
public class GteEngineUploadFaceZipTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "GteEngineUploadFace";

    private final Context context;
    private final String serverUrl;
    private final FaceProcessor faceProcessor;
    private final String environment;
    /**
     * These are the text parts of the multipart body. The LinkedHashMap keeps them in the order
     * the constructor puts them, and upload sends a null value as an empty part.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public GteEngineUploadFaceZipTask(Context context, String serverUrl, String userName, String password, String merchantId,
                                      String transactionId, String appId, String resultLabel, FaceProcessor faceProcessor,
                                      String environment) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.faceProcessor = faceProcessor;
        this.environment = environment;
        fields.put("userName", userName);
        fields.put("password", password);
        fields.put("merchantId", merchantId);
        fields.put("transactionId", transactionId);
        fields.put("appId", appId);
        fields.put("resultLabel", resultLabel);
        fields.put("environment", environment);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // This stays null until zipFaceData returns, so the finally block deletes nothing when
        // zipping itself throws.
        File zip = null;
        try {
            zip = faceProcessor.outputDir.zipFaceData();
            // This returns false without posting when no valid token can be had. Getting the token
            // may itself make requests to the token endpoints.
            return GteEngineUploadIDZipTask.upload(context, serverUrl, "upload/face", environment, fields, zip);
        } catch (Exception e) {
            Log.e(TAG, "Face zip upload failed", e);
            // Any exception from zipping, token handling or the connection becomes false instead
            // of propagating.
            return false;
        } finally {
            if (zip != null) {
                zip.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        Log.d(TAG, "Face zip uploaded: " + uploaded);
    }
}
