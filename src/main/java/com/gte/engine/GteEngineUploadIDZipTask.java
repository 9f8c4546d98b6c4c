/*
 * Packs the top-level files of the session directory into a zip in the app's cache directory,
 * posts it with twelve text fields to "upload/id", and deletes the zip in every case. upload is
 * shared with GteEngineUploadFaceZipTask. It first gets a bearer token through
 * GteEngineCreateTokenForIDTask.getValidAccessToken, then builds the URL with getEngineUrl. It
 * writes the multipart body by hand and treats only 2xx answers as success.
 */
package com.gte.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belralor.com.SaveOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of one ID capture session and uploads them with the capture result to the
 * engine gateway of serverUrl. The zip is removed afterwards; the session files stay.
 */
public class GteEngineUploadIDZipTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "GteEngineUploadID";

    private final Context context;
    private final String serverUrl;
    private final SaveOptions sessionDirectory;
    private final String environment;
    /**
     * These are the text parts of the multipart body, sent in insertion order. A null value, such
     * as a missing resultJson, is sent as an empty part.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public GteEngineUploadIDZipTask(Context context, String serverUrl, String userName, String password, String merchantId,
                                    String transactionId, String appId, SaveOptions sessionDirectory, String customerId,
                                    String idType, String userToken, String deviceToken, String resultStatus,
                                    String environment, String resultJson) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.sessionDirectory = sessionDirectory;
        this.environment = environment;
        fields.put("userName", userName);
        fields.put("password", password);
        fields.put("merchantId", merchantId);
        fields.put("transactionId", transactionId);
        fields.put("appId", appId);
        fields.put("customerId", customerId);
        fields.put("idType", idType);
        fields.put("userToken", userToken);
        fields.put("deviceToken", deviceToken);
        fields.put("resultStatus", resultStatus);
        fields.put("environment", environment);
        fields.put("result", resultJson);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The zip is named after the transaction, so transactionId "T1" gives "T1_id.zip". A later
        // run with the same id overwrites it, because FileOutputStream truncates the file.
        File zip = new File(context.getCacheDir(), fields.get("transactionId") + "_id.zip");
        try {
            // listFiles returns null when the path is not a directory or cannot be read. That case
            // still produces an empty zip, which is uploaded instead of raising an error.
            File[] files = new File(sessionDirectory.path).listFiles();
            zipFiles(files == null ? new File[0] : files, zip);
            return upload(context, serverUrl, "upload/id", environment, fields, zip);
        } catch (Exception e) {
            Log.e(TAG, "ID zip upload failed", e);
            return false;
        } finally {
            // This runs after success, refusal or exception alike. Only the zip is removed, and
            // the session files are left in place.
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        Log.d(TAG, "ID zip uploaded: " + uploaded);
    }

    /** Packs the plain files among files, flat, into zip. */
    static void zipFiles(File[] files, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] data = new byte[8192];
            for (File file : files) {
                // Subdirectories and anything else that is not a plain file are skipped, not
                // walked into.
                if (!file.isFile()) {
                    continue;
                }
                // The entry name is the bare file name, so the archive is flat. Names from one
                // directory listing cannot repeat.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(data)) != -1) {
                        out.write(data, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Posts fields and zip as multipart/form-data to path under the gateway, with a bearer token
     * for environment. True on a 2xx answer; false when no token could be had or the server
     * refused.
     */
    static boolean upload(Context context, String serverUrl, String path, String environment,
                          Map<String, String> fields, File zip) throws IOException {
        // The environment is upper-cased because getValidAccessToken compares it with equals
        // against the one saved with the token. Without this, "uat" would not match a token saved
        // for "UAT", and a new token would be requested on every upload.
        String accessToken = GteEngineCreateTokenForIDTask.getValidAccessToken(context, environment.toUpperCase());
        if (TextUtils.isEmpty(accessToken)) {
            Log.w(TAG, "No engine token; upload skipped");
            return false;
        }
        // A fresh random boundary is used for each request, which makes it unlikely to appear
        // inside a field value or the zip bytes.
        String boundary = "----gte" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(GteEngineCreateTokenForIDTask.getEngineUrl(serverUrl) + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    // Each field is written as a boundary line, a Content-Disposition header, a
                    // blank line, then the raw value in UTF-8 and a CRLF.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + (field.getValue() == null ? "" : field.getValue()) + "\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
                // The zip goes last, as the part named "file" with the zip's own file name, after
                // all the text parts.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + zip.getName()
                        + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(zip)) {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = in.read(data)) != -1) {
                        out.write(data, 0, read);
                    }
                }
                // The leading CRLF ends the file bytes, and the trailing "--" marks the end of the
                // whole body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request and waits for the status, bounded by the
            // 30-second read timeout. The response body is never read.
            int code = connection.getResponseCode();
            Log.d(TAG, "Upload to " + path + " answered " + code);
            return code >= 200 && code <= 299;
        } finally {
            connection.disconnect();
        }
    }
}
