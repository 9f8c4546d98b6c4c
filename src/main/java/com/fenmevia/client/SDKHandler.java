package com.fenmevia.client;

import android.app.Activity;

import com.belralor.com.DebugLogger;
import com.belralor.com.FaceFocusModelDownloader;
import com.belralor.com.FaceLivenessModelDownloadTask;
import com.belralor.com.FaceMaskModelDownloadTask;
import com.belralor.com.IdModelDownloadTask;
import com.belralor.com.ModelDownloadTask;
import com.belralor.com.ModelDownloadTask2;
import com.belralor.com.ModelDownloadTask3;
import com.fenmevia.utils.PreferenceUtils;

/**
 * Book-keeping of the model downloads the SDK starts, and the names of the models in use (as the
 * download tasks stored them).
 */
public class SDKHandler {

    /** When set, the document detection screens also save the frames they analyse. */
    public static boolean isGTEImageSave = false;

    private static boolean fpModelDownloaded = false;
    private static boolean faceFocusModelDownloaded = false;
    private static boolean allModelsDownloaded = false;

    public static void setFPModelDownloaded(boolean downloaded) {
        fpModelDownloaded = downloaded;
    }

    public static void setFaceFocusModelDownloaded(boolean downloaded) {
        faceFocusModelDownloaded = downloaded;
    }

    /**
     * Each download task calls this when it ends. Once none is running any more, it records
     * whether every model is in place.
     */
    public static void sendOnDownloadedAllModelResult(Activity activity) {
        if (IdModelDownloadTask.downloadRunning || ModelDownloadTask2.isDownloading || ModelDownloadTask3.downloadInProgress
                || ModelDownloadTask.downloadInProgress || FaceLivenessModelDownloadTask.downloadInProgress
                || FaceMaskModelDownloadTask.downloadInProgress || FaceFocusModelDownloader.downloadRunning) {
            return;
        }
        allModelsDownloaded = ImageProcessingSDK.isIDModelDownloaded && ImageProcessingSDK.isIDDocModelDownloaded
                && ImageProcessingSDK.isFocusModelDownloaded && ImageProcessingSDK.isModelDownloaded
                && ImageProcessingSDK.isFaceMaskModelDownloaded && fpModelDownloaded && faceFocusModelDownloaded;
        DebugLogger.debug("SDK", "All models downloaded: " + allModelsDownloaded);
    }

    public static String getIDModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, IdModelDownloadTask.modelFileNameKey, "");
    }

    public static String getIDDocModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, ModelDownloadTask2.modelFileNamePrefKey, "");
    }

    public static String getIDFocusModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, ModelDownloadTask3.fileNameKey, "");
    }

    public static String getFaceFocusModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, FaceFocusModelDownloader.modelFileNameKey, "");
    }

    public static String getFPModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, ModelDownloadTask.modelFileNameKey, "");
    }
}
