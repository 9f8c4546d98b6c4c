package com.fenmevia.client;

import android.app.Activity;

import com.belralor.com.FaceFocusModelDownloader;
import com.belralor.com.IdModelDownloadTask;
import com.belralor.com.ModelDownloadTask;
import com.belralor.com.ModelDownloadTask2;
import com.belralor.com.ModelDownloadTask3;
import com.fenmevia.utils.PreferenceUtils;
import com.gte.engine.ResultCallBack;

/**
 * Book-keeping of the model downloads the SDK starts, and the names of the models in use (as the
 * download tasks stored them).
 */
public class SDKHandler {

    /** When set, the document detection screens also save the frames they analyse. */
    public static boolean isGTEImageSave = false;

    private static boolean fpModelDownloaded = false;
    private static boolean faceFocusModelDownloaded = false;

    public static void setFPModelDownloaded(boolean downloaded) {
        fpModelDownloaded = downloaded;
    }

    public static void setFaceFocusModelDownloaded(boolean downloaded) {
        faceFocusModelDownloaded = downloaded;
    }

    private static ResultCallBack modelDownloadCallBack;

    /** Who is told when all models are downloaded. */
    public static void setModelDownloadCallBack(ResultCallBack callBack) {
        modelDownloadCallBack = callBack;
    }

    /**
     * Each model download task calls this when it ends. Once all seven models (fingerprint, ID
     * realness, ID document, ID focus, face liveness, face mask, face focus) are in, the callback
     * is told so on the activity's UI thread.
     */
    public static void sendOnDownloadedAllModelResult(Activity activity) {
        boolean allDownloaded = fpModelDownloaded && faceFocusModelDownloaded && ImageProcessingSDK.isModelDownloaded
                && ImageProcessingSDK.isIDModelDownloaded && ImageProcessingSDK.isIDDocModelDownloaded
                && ImageProcessingSDK.isFocusModelDownloaded && ImageProcessingSDK.isFaceMaskModelDownloaded;
        ResultCallBack callBack = modelDownloadCallBack;
        if (allDownloaded && callBack != null) {
            activity.runOnUiThread(() -> callBack.onResultCallBack(true));
        }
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
