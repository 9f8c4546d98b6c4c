package com.fenmevia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenmevia.appit.Idm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers the screens and tasks share: operation timing, device facts and the XML nodes of the
 * requests to the verification server.
 */
public class CommonUtils {

    private static long startTime = 0;
    private static long captureStartTime = 0;

    // region Timing

    /** Marks the start of an operation (a screen opened). */
    public static void getStartTime() {
        startTime = System.currentTimeMillis();
    }

    /** Milliseconds since the operation started. */
    public static long getEndTime() {
        return System.currentTimeMillis() - startTime;
    }

    /** Marks the moment the capture itself began (e.g. the document was first found). */
    public static void setCapturestarttime() {
        captureStartTime = System.currentTimeMillis();
    }

    public static void setCapturestarttimeNull() {
        captureStartTime = 0;
    }

    /** When the capture began; 0 while it has not. */
    public static long getCapturestarttime() {
        return captureStartTime;
    }

    /** Milliseconds the capture took so far; 0 while it has not begun. */
    public static long getCapturetime() {
        return captureStartTime == 0 ? 0 : System.currentTimeMillis() - captureStartTime;
    }

    // endregion

    // region Device

    public static String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Log.d("SDK", "CommonUtils.getApplicationVersionName : " + e);
            return "";
        }
    }

    public static int getTotalRAMInMB() {
        ActivityManager activityManager = (ActivityManager) Idm.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return (int) (memoryInfo.totalMem / (1024 * 1024));
    }

    /** Screen diagonal in inches. */
    public static double getDeviceScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static void callGC() {
        System.gc();
    }

    // endregion

    /** The number in the text, or the default when the text holds none. */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The text of an asset file; null when the app has no such asset. */
    public static String readStringFromAssetFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d("SDK", "CommonUtils.readStringFromAssetFile : " + e);
            return null;
        }
    }
}
