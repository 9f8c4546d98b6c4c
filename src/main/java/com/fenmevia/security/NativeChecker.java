package com.fenmevia.security;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Base64;

import com.belralor.com.HttpRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Server submits and face-image files for the SDK. A request goes out the way HttpRequester sends
 * every other one: AES-encrypted with the SDK key material, gzipped and posted to the URL given.
 */
public class NativeChecker {

    /**
     * Encrypts requestXml, posts it to serverUrl and returns the reply, or null when the request
     * failed (Constants.ServerResponseStatusCode then holds the reason). fromLiveness selects
     * HttpRequester's liveness path, which sends the form key as a header and checks the reply's
     * id_token.
     */
    public String processXmlRequest(String requestXml, String sessionToken, String serverUrl, String formKey, boolean fromLiveness, Context context) {
        return new HttpRequester(false).sendRequest(requestXml, serverUrl, false, fromLiveness);
    }

    /**
     * Writes bitmap to imagePath as a JPEG of at most sizeLimitKb kilobytes (the quality is lowered
     * step by step until it fits), stamped with the capture time in its EXIF DateTime.
     */
    public void saveBitmapWithExif(Bitmap bitmap, int sizeLimitKb, String imagePath, Context context, String storedKey, String previousUrl) {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            int quality = 100;
            do {
                jpeg.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
                quality -= 10;
            } while (jpeg.size() > sizeLimitKb * 1024 && quality > 0);
            File file = new File(imagePath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg.toByteArray());
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).format(new Date()));
            exif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the image file written by saveBitmapWithExif as Base64, or "" when it cannot be read
     * (also for a name that names no file: FaceProcessor passes "" while no frame is picked).
     */
    public String decodeImage(String fileName, String storedKey, String previousUrl, Context context) {
        if (!new File(fileName).isFile()) {
            return "";
        }
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(fileName).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
