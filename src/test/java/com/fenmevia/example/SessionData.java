package com.fenmevia.example;

import android.util.Base64;

import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What the capture screens leave in the session store, made from image files. */
public class SessionData {

    /** The file's bytes in Base64; "" when there is no such file (an input that is no file). */
    public static String imageBase64(File file) throws IOException {
        return !file.isFile() ? "" : Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
    }

    /** The captured ID sides, as the ID capture screen stores them (back only when given). */
    public static void storeId(String front, String back) {
        FormKeyManager.idImageCache.clear();
        SessionStore.setFrontImage(front);
        if (!back.isEmpty()) {
            SessionStore.setBackImage(back);
        }
    }

    /** The captured face, as the face screens store it. */
    public static void storeFace(String face) {
        SessionStore.setFaceImage(face);
    }
}
