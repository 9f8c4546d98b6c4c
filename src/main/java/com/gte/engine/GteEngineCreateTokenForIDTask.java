package com.gte.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.PreferenceUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Gets bearer tokens from the engine gateway and keeps them in IDGteEngineTokenInfo. The calls
 * block until the server answers, so callers run them off the main thread.
 */
public class GteEngineCreateTokenForIDTask {
    private static final String TAG = "GteEngineToken";
    private static final String ENGINE_PATH = "gtewrapper/";

    /**
     * Asks for a new token for environment. On any failure the saved token stays as it was.
     */
    public static void createTokenRequest(Context context, String environment) {
        try {
            JSONObject body = new JSONObject();
            body.put("grant_type", "client_credentials");
            body.put("environment", environment);
            requestToken(context, "token", body, environment);
        } catch (Exception e) {
            Log.e(TAG, "Token request failed", e);
        }
    }

    /**
     * Trades the saved refresh token for a new token. Without a refresh token, or when the server
     * refuses it, a new token is created instead.
     */
    public static void refreshTokenRequest(Context context, String environment) {
        String refreshToken = IDGteEngineTokenInfo.getInstance(context).getRefreshToken();
        boolean refreshed = false;
        if (!TextUtils.isEmpty(refreshToken)) {
            try {
                JSONObject body = new JSONObject();
                body.put("grant_type", "refresh_token");
                body.put("refresh_token", refreshToken);
                body.put("environment", environment);
                refreshed = requestToken(context, "token/refresh", body, environment);
            } catch (Exception e) {
                Log.e(TAG, "Token refresh failed", e);
            }
        }
        if (!refreshed) {
            createTokenRequest(context, environment);
        }
    }

    /**
     * Returns a token for environment that has not expired: a token for another environment or
     * with no expiry is created anew and an expired one refreshed first. Empty when none was had.
     */
    static String getValidAccessToken(Context context, String environment) {
        IDGteEngineTokenInfo tokenInfo = IDGteEngineTokenInfo.getInstance(context);
        if (!environment.equals(tokenInfo.getTokenCreatedEnvironment()) || tokenInfo.getExpiresTimeCal() == null) {
            createTokenRequest(context, environment);
        } else if (Calendar.getInstance().after(tokenInfo.getExpiresTimeCal())) {
            refreshTokenRequest(context, environment);
        }
        if (!environment.equals(tokenInfo.getTokenCreatedEnvironment()) || (tokenInfo.getExpiresTimeCal() != null
                && Calendar.getInstance().after(tokenInfo.getExpiresTimeCal()))) {
            return "";
        }
        return tokenInfo.getAccessToken();
    }

    /**
     * The gateway for a stored server URL: the part up to and including the first "com/", with a
     * "kyc" host mapped to "prodk8s" and "demo", "uat" or "lab" to "demok8s", then "gtewrapper/".
     */
    static String getEngineUrl(String serverUrl) {
        String host = serverUrl.substring(0, serverUrl.indexOf("com/")) + "com/";
        if (host.contains("kyc")) {
            host = host.replace("kyc", "prodk8s");
        } else {
            host = host.replace("demo", "demok8s").replace("uat", "demok8s").replace("lab", "demok8s");
        }
        return host + ENGINE_PATH;
    }

    /**
     * Posts body as JSON and saves the token of a 2xx answer. Returns whether one was saved.
     */
    private static boolean requestToken(Context context, String path, JSONObject body, String environment) throws Exception {
        String serverUrl = PreferenceUtils.getPreference(context, ImageProcessingSDK.PREVIOUS_URL, "");
        HttpURLConnection connection = (HttpURLConnection) new URL(getEngineUrl(serverUrl) + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                Log.e(TAG, "Token request to " + path + " answered " + code);
                return false;
            }
            JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
            String accessToken = answer.optString("access_token", "");
            if (TextUtils.isEmpty(accessToken)) {
                return false;
            }
            IDGteEngineTokenInfo.getInstance(context).saveToken(accessToken,
                    answer.optString("refresh_token", ""), answer.optString("expires_in", ""), environment);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                buffer.write(data, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }
}
