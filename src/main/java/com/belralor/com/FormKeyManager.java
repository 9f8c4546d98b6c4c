/*
 * Holds process-wide static image caches and two lazily built form keys, plus per-instance frame,
 * text and ratio state. getFormKey and getOrCreateFormKeyV3 each build their key once and return
 * that same string until the matching clear method sets it back to null.
 */
package com.belralor.com;

import android.util.Log;

import com.fenmevia.client.ImageProcessingSDK;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.opencv.core.Mat;

public class FormKeyManager {
    public static Map<String, ImageRecord> idImageCache = new HashMap<>();
    public static Map<String, String> cardImageCache = new HashMap<>();
    public String label = "";
    Mat frame = null;
    public String text = "";
    public int numerator = 1, denominator = 1;

    public static HashMap<String, String> faceImageCache = new HashMap<>();
    public static HashMap<String, String> processedImageCache = new HashMap<>();


    protected String tag = "";
    private static String formKey, formKeyV3;
    public Vector frames = new Vector<>();
    public Vector points = new Vector<>();
    public Vector results = new Vector<>();
    public Vector regions = new Vector<>();

    public static void clearFormKey() {
        formKey = null;
        Log.d("XMLTemplate", "clearFormKey");
    }

    public static void clearFormKeyV3() {
        formKeyV3 = null;
        Log.d("XMLTemplate", "clearFormKey");
    }

    /**
     * Never creates a key: returns null before getOrCreateFormKeyV3 runs or after clearFormKeyV3.
     */
    public static String getFormKeyV3() {
        return formKeyV3;
    }

    /**
     * Builds "IDMSDK1_" + epoch milliseconds, "_" + hardware id when present, then "_" + the
     * random suffix; millis 123456, id "abc" and suffix 4821 give "IDMSDK1_123456_abc_4821".
     */
    public static String getFormKey() {
        if (StringHelper.isBlank(formKey)) {
            formKey = "IDMSDK1_" + (new Date().getTime());
            if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
                formKey += "_" + ImageProcessingSDK.getHardwareId();
            }
            int randomSuffix = generateRandomSuffix();
            formKey += "_" + randomSuffix;
        }

        return formKey;
    }

    /**
     * Same recipe with "V3" appended directly after the suffix, e.g. "IDMSDK1_123456_abc_4821V3";
     * built independently of getFormKey, so time and suffix can differ.
     */
    public static String getOrCreateFormKeyV3() {
        if (StringHelper.isBlank(formKeyV3)) {
            formKeyV3 = "IDMSDK1_" + (new Date().getTime());
            if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
                formKeyV3 += "_" + ImageProcessingSDK.getHardwareId();
            }
            int randomSuffix = generateRandomSuffix();
            formKeyV3 += "_" + randomSuffix + "V3";
        }

        return formKeyV3;
    }

    public static int generateRandomSuffix() {

        SecureRandom sr = new SecureRandom();
        // four-digit value in [1000, 9999]
        return sr.nextInt(9000) + 1000;
    }

    /**
     * Multiplying by 1.0 forces floating-point division, so 3 and 4 give 0.75, not 0; a zero
     * denominator yields Infinity or NaN instead of throwing.
     */
    public double getRatio() {
        return numerator * 1.0 / denominator;
    }
}
