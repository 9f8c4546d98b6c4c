package com.gte.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The engine's bearer token, kept in its own preferences file so it outlives the process. The
 * expiry time is worked out when a token is saved: the save time plus expires_in seconds.
 */
public class IDGteEngineTokenInfo {
    private static final String PREFS = "gte_engine_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_ENVIRONMENT = "environment";

    private static IDGteEngineTokenInfo instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private IDGteEngineTokenInfo(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One instance per application context. */
    public static synchronized IDGteEngineTokenInfo getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new IDGteEngineTokenInfo(appContext);
        }
        return instance;
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, "");
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, "");
    }

    /** Lifetime in seconds as the server sent it; empty when no token was saved. */
    public String getExpiresIn() {
        return prefs.getString(KEY_EXPIRES_IN, "");
    }

    /** When the token stops being valid, or null when no expiry is known. */
    public Calendar getExpiresTimeCal() {
        long expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0);
        if (expiresAt == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expiresAt);
        return calendar;
    }

    /** "DEMO", "UAT" or "KYC": the environment the saved token was issued for. */
    public String getTokenCreatedEnvironment() {
        return prefs.getString(KEY_ENVIRONMENT, "");
    }

    /**
     * Stores a token the server issued. An expiresIn that is not a number leaves no expiry, so the
     * next check asks for a new token.
     */
    void saveToken(String accessToken, String refreshToken, String expiresIn, String environment) {
        long expiresAt = 0;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresIn = "";
        }
        prefs.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putString(KEY_EXPIRES_IN, expiresIn)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putString(KEY_ENVIRONMENT, environment)
                .commit();
    }
}
