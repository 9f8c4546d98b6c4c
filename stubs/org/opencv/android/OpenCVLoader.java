// Stand-in for org.opencv.android.OpenCVLoader (OpenCV's Android module, served only as an AAR with
// Android-only natives): loads the desktop OpenCV natives of org.openpnp:opencv instead.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads OpenCV once; true when it is loaded, false when it cannot be. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }
}
