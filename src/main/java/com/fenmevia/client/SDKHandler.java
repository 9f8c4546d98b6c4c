package com.fenmevia.client;

/**
 * Book-keeping of the model downloads the SDK starts.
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
}
