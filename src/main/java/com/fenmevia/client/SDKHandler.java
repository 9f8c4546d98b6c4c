package com.fenmevia.client;

import android.app.Activity;

import com.fenmevia.utils.PreferenceUtils;
import com.gte.engine.ResultCallBack;

/**
 * Book-keeping of the model downloads the SDK starts, and the names of the models in use as the
 * download tasks stored them.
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

    // The preference keys below are the ones the download tasks store the model file names under
    // (IdModelDownloadTask.modelFileNameKey, ModelDownloadTask2.modelFileNamePrefKey,
    // ModelDownloadTask3.fileNameKey, FaceFocusModelDownloader.modelFileNameKey,
    // ModelDownloadTask.modelFileNameKey).

    public static String getIDModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, "ID_MODEL_FILE_NAME", "");
    }

    public static String getIDDocModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, "ID_DOC_MODEL_FILE_NAME", "");
    }

    public static String getIDFocusModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, "FOCUS_MODEL_FILE_NAME", "");
    }

    public static String getFaceFocusModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, "FACE_FOCUS_MODEL_FILE_NAME", "");
    }

    public static String getFPModelName(Activity activity) {
        return PreferenceUtils.getPreference(activity, "FP_MODEL_FILE_NAME", "");
    }
}
