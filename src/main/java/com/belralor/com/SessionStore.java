/*
 * Keeps the state of a capture session in static fields that the whole process shares, so no
 * instance is ever needed. Images, documents, scan results and templates are encrypted with
 * AesEncryptor when they are stored, either in the fields here or in the FormKeyManager caches.
 * They are decrypted with CipherHelper when read, and the getEncrypted* methods then rewrap them
 * with ImageUtils2 and the key from FormKeyManager.getOrCreateFormKeyV3. Key and id values are
 * written through PreferenceUtils and cached in fields that are loaded lazily. deviceMetadata
 * collects per-capture JSON from appendImageMetadata and device details from getDeviceMetadata
 * until resetDeviceMetadata replaces it. Each getter only sees what the matching setter wrote
 * earlier; with no earlier write it returns "" or null.
 */
package com.belralor.com;

import android.content.Context;
import android.os.Build;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.FingerType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.SDKHandler;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.fenmevia.videorecording.VideoData;
import com.fenmevia.voicerecording.VoiceRecordingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so any caller on any screen reads and changes the same values.
 * They keep their contents until a setter, a clear method or resetDeviceMetadata changes them.
 */
public abstract class SessionStore {
    /**
     * sessionToken, clientSecret and encryptionKey are kept as given, with no encryption, and are
     * read back unchanged by their getters.
     */
    public static String sessionToken;
    public static String clientSecret;
    public static String encryptionKey;
    /**
     * appPublicKey caches the preference named by publicKeyPrefName. setPublicKey writes both, and
     * loadPublicKey fills it from preferences only while it is null.
     */
    public static String appPublicKey;
    /**
     * The *PreviousPublicKey fields each mirror the preference named by the matching *PrefName
     * field. Null means it has not been loaded or set yet in this process.
     */
    public static String facePreviousPublicKey;
    public static String idPreviousPublicKey;
    public static String focusPreviousPublicKey;
    public static String idDocPreviousPublicKey;
    public static String faceMaskPreviousPublicKey;
    public static String faceFocusPreviousPublicKey;
    public static String fpPreviousPublicKey;
    /**
     * cachedUniqueKey and the *PreviousKey / *PreviousUniqueKey fields follow the same rule: the
     * setter writes the preference and the field, and the loader reads the preference only while
     * the field is null.
     */
    public static String cachedUniqueKey;
    public static String facePreviousKey;
    public static String idPreviousUniqueKey;
    public static String focusPreviousUniqueKey;
    public static String idDocPreviousKey;
    public static String faceMaskPreviousUniqueKey;
    public static String faceFocusPreviousUniqueKey;
    public static String fpPreviousKey;

    /**
     * These fields hold the output of the matching setter. A null or empty input is kept
     * as given, and a failed encryption leaves "".
     */
    public static String encryptedProofOfAddressImage;
    public static String encryptedBankStatementImage;
    /**
     * Written only by setLimitValue in this class, and read directly as a public field.
     */
    public static int limitValue;
    public static String encryptedBirthCertificateImage;
    public static String encryptedGenericDocument;
    public static String encryptedSnippetImage;
    public static String encryptedSlantedImage;
    public static String encryptedBarcodeResult;
    public static String encryptedMrzResult;
    public static String encryptedBarcodeImage;
    public static String encryptedFrontSecondaryImage;
    public static String encryptedBackSecondaryImage;

    /**
     * Maps a caller-chosen key to the templates added under it, in insertion order. Each
     * Recordable's data is already encrypted by addTemplate. removeTemplates(FingerType) uses
     * FingerType.toString() as the key, so templates meant to be removed that way must be added
     * under that same string.
     */
    private static HashMap<String, ArrayList<Recordable>> templateMap = new HashMap<String, ArrayList<Recordable>>();
    /**
     * Starts as an empty object, grows through appendImageMetadata and getDeviceMetadata, and is
     * replaced, not cleared, by resetDeviceMetadata.
     */
    private static JSONObject deviceMetadata = new JSONObject();
    /**
     * templateEncryptedMap, templateKeyMap and templatePlainMap share the template name as their
     * key. storeGenericDocument fills them, and clearTemplateMaps empties all three together.
     */
    private static HashMap<String, String> templateEncryptedMap = new HashMap<String, String>();
    private static HashMap<String, String> templateKeyMap = new HashMap<String, String>();
    private static HashMap<String, String> templatePlainMap = new HashMap<String, String>();

    /**
     * These are the preference keys used by the key setters and loaders. They are public and not
     * final, so reassigning one changes which stored entry later calls read and write, and values
     * saved under the old name stay behind.
     */
    public static String uniqueKeyPrefName = "preference_unique_key";
    public static String publicKeyPrefName = "preference_public_key";
    public static String facePreviousKeyPrefName = "preference_face_previous_key";
    public static String facePreviousPublicKeyPrefName = "preference_face_previous_public_key";
    public static String faceFocusPreviousUniqueKeyPrefName = "preference_face_focus_previous_unique_key";
    public static String faceFocusPreviousPublicKeyPrefName = "preference_face_focus_previous_public_key";
    public static String faceMaskPreviousUniqueKeyPrefName = "preference_face_mask_previous_unique_key";
    public static String faceMaskPreviousPublicKeyPrefName = "preference_face_mask_previous_public_key";
    public static String idPreviousUniqueKeyPrefName = "preference_id_previous_unique_key";
    public static String idPreviousPublicKeyPrefName = "preference_id_previous_public_key";
    public static String idDocPreviousKeyPrefName = "preference_id_doc_previous_key";
    public static String idDocPreviousPublicKeyPrefName = "preference_id_doc_previous_public_key";
    public static String focusPreviousUniqueKeyPrefName = "preference_focus_previous_unique_key";
    public static String focusPreviousPublicKeyPrefName = "preference_focus_previous_public_key";
    public static String fpPreviousKeyPrefName = "preference_fp_previous_key";
    public static String fpPreviousPublicKeyPrefName = "preference_fp_previous_public_key";

    public static int defaultFlag = 1;
    public static int retryCount = 0;
    /**
     * The auto-capture flags are plain strings, default "", stored and returned unchanged.
     * autoCapture is also passed into the JSON built by the encrypted face getters.
     */
    public static String backSecondaryAutoCapture = "";
    public static String frontSecondaryAutoCapture = "";
    public static String autoCapture = "";
    public static String frontAutoCapture = "";
    public static String backAutoCapture = "";
    public static String autoFillResult = "";
    /**
     * Set by setPlainSlotH and read by getPlainH, unencrypted.
     */
    public static String plainSlotH = "";

    /**
     * Appends one template under templateKey and returns how many templates that key now holds.
     * For example, the first call for key "K" returns 1 and a second call for "K" returns 2. The
     * template passed in is changed in place: its data is replaced by the ciphertext before it is
     * stored, so the caller's reference now holds encrypted data.
     */
    public static int addTemplate(String templateKey, Recordable template) {

        // A key with no entry yet gets a fresh list here, which the put below then registers.
        ArrayList<Recordable> fingerPrintList = templateMap.get(templateKey);
        if (fingerPrintList == null)
            fingerPrintList = new ArrayList<Recordable>();

        // empty or null data is stored unchanged, a failed encryption stores ""
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                // A new AesEncryptor is built for each value. The three VideoData getters supply
                // the first three encrypt arguments, and the plain text is encoded as UTF-8, which
                // is why the readers decode as UTF-8.
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        // If encryption throws, the template's data becomes "" and the template is still added and
        // counted.
        template.setData(encryptFunction.apply(template.getData()));
        fingerPrintList.add(template);
        // For an existing key this puts back the same list object; it only matters the first time,
        // when the list was just created.
        templateMap.put(templateKey, fingerPrintList);
        return fingerPrintList.size();
    }

    /**
     * Empties templateMap only; the three name-keyed maps are left alone, and clearTemplateMaps
     * handles those.
     */
    public static void clearTemplates() {
        templateMap.clear();
    }

    public static void clearTemplateMaps() {
        templateEncryptedMap.clear();
        templateKeyMap.clear();
        templatePlainMap.clear();
    }

    /**
     * A null type removes every key in templateMap. A non-null type removes only the entry whose
     * key equals its toString().
     */
    public static void removeTemplates(FingerType fType) {
        if (fType != null)
            removeTemplates(fType.toString());
        else
            templateMap.clear();
    }

    public static void removeTemplates(String templateKey) {

        // A blank key is ignored and nothing is removed. A key that is not present is also a
        // no-op.
        if (!StringHelper.isBlank(templateKey))
            templateMap.remove(templateKey);
    }

    /**
     * encryptedGenericDocument is always overwritten, even when templateName is blank. The three
     * maps are written only for a non-blank name, and a repeated name replaces its earlier entries.
     */
    public static void storeGenericDocument(String templateData, String templateName, String templateKey) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        // The ciphertext, or "" if encryption failed, goes into the shared field first. That
        // happens for every call, including those whose name is blank.
        encryptedGenericDocument = encryptFunction.apply(templateData);
        if (!StringHelper.isBlank(templateName)) {
            // The same ciphertext is kept per name, so getTemplateMap can later return all named
            // documents rather than only the last one.
            templateEncryptedMap.put(templateName, encryptedGenericDocument);
            // templateKey is kept exactly as given, unencrypted and possibly null, and
            // getTemplateKeyMap returns it unchanged.
            SessionStore.templateKeyMap.put(templateName, templateKey);
        }
    }

    /**
     * The plain value is recorded only after the encrypted entry and the key entry. A blank name
     * skips all three maps but still sets encryptedGenericDocument.
     */
    public static void storeEncryptedTemplateWithValue(String templateData, String templateName, String templateKey, String templatePlain) {
        storeGenericDocument(templateData, templateName, templateKey);
        if (!StringHelper.isBlank(templateName))
            templatePlainMap.put(templateName, templatePlain);
    }

    /**
     * Returns a new map with the same keys as templateMap, holding decrypted copies; the stored
     * templates stay encrypted. Templates that fail to decrypt are left out of their key's list,
     * so a key can map to an empty list.
     */
    public static HashMap<String, ArrayList<Recordable>> getDecryptedTemplates() {
        HashMap<String, ArrayList<Recordable>> templateDecMap = new HashMap<String, ArrayList<Recordable>>();
        // templateMap is created when the class loads and is only ever cleared here, so an empty
        // map returns a new empty map.
        if (templateMap == null || templateMap.size() <= 0)
            return templateDecMap;
        for (Map.Entry<String, ArrayList<Recordable>> entry : templateMap.entrySet()) {
            String fType = entry.getKey();
            ArrayList<Recordable> list = entry.getValue();
            // A fresh list per key keeps the decrypted results apart from the encrypted lists
            // stored in templateMap.
            ArrayList<Recordable> list1 = new ArrayList<Recordable>();
            for (Recordable fpData : list) {
                try {
                    // The stored data is decrypted, decoded as UTF-8 to match addTemplate, and
                    // passed to withData; whatever withData returns is added to the result list.
                    list1.add(fpData.withData(new String(CipherHelper.decrypt(fpData.getData()), "UTF-8")));
                } catch (Exception e) {
                    // Only this template is skipped; the loop continues with the rest of the list
                    // and with the other keys.
                    e.printStackTrace();
                }
            }
            templateDecMap.put(fType, list1);
        }
        return templateDecMap;
    }

    /**
     * Decrypts every named entry written by storeGenericDocument into a new name-to-text map. new
     * String(byte[]) uses the platform default charset, which is UTF-8 on Android and so matches
     * the encoding used when storing.
     */
    public static HashMap<String, String> getTemplateMap() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (templateEncryptedMap == null || templateEncryptedMap.isEmpty() || templateEncryptedMap.size() <= 0)
            return result;
        for (Map.Entry<String, String> entry : templateEncryptedMap.entrySet()) {
            String templateName = entry.getKey();
            String decrypted = "";
            try {
                decrypted = new String(CipherHelper.decrypt(entry.getValue()));
                // The put runs only after decryption succeeds, so a name whose value fails to
                // decrypt is missing from the result rather than mapped to "".
                result.put(templateName, decrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a new map with the same entries, so changes to the result do not reach
     * templatePlainMap. The values are the unencrypted strings given to
     * storeEncryptedTemplateWithValue.
     */
    public static HashMap<String, String> getPlainTemplateMap() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (templatePlainMap == null || templatePlainMap.isEmpty() || templatePlainMap.size() <= 0)
            return result;
        for (Map.Entry<String, String> entry : templatePlainMap.entrySet()) {
            String templateName = entry.getKey();
            String plainTemp = entry.getValue();
            result.put(templateName, plainTemp);
        }
        return result;
    }

    /**
     * Returns a new map of name to the templateKey passed when storing, copied entry by entry.
     */
    public static HashMap<String, String> getTemplateKeyMap() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (templateKeyMap == null || templateKeyMap.isEmpty() || templateKeyMap.size() <= 0)
            return result;
        for (Map.Entry<String, String> entry : templateKeyMap.entrySet()) {
            String templateName = entry.getKey();
            String plainKey = entry.getValue();
            result.put(templateName, plainKey);
        }
        return result;
    }

    /**
     * Blank input becomes "", which the encrypt step passes through unchanged, so a blank card
     * image is stored as "". Any other value is stored as ciphertext under CardImageType.CARD in
     * FormKeyManager.cardImageCache.
     */
    public static void storeCardImage(String cardImage) {
        String data = cardImage;
        if (StringHelper.isBlank(cardImage))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        String encryptedImage = encryptFunction.apply(data);
        // A later call replaces the earlier card image because the cache key is always the same.
        FormKeyManager.cardImageCache.put(CardImageType.CARD.getCardImageType(), encryptedImage);
    }

    /**
     * Reads the CARD entry when the cache is non-null and non-empty, and otherwise passes "" to
     * CipherHelper.decrypt. Any exception while decrypting or decoding returns "".
     */
    public static String getCardImageData() {
        String cardImage = (FormKeyManager.cardImageCache != null && !FormKeyManager.cardImageCache.isEmpty())
                ? FormKeyManager.cardImageCache.get(CardImageType.CARD.getCardImageType()) : "";
        try {
            return new String(CipherHelper.decrypt(cardImage));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * There is no StringHelper.isBlank check here, so only null and "" skip encryption; any other
     * input is encrypted.
     */
    public static void setProofOfAddressImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        // Each call replaces the earlier image; only one proof-of-address image is kept.
        encryptedProofOfAddressImage = encryptFunction.apply(image);
    }

    /**
     * Decodes as UTF-8 to match the encoding used in setProofOfAddressImage. Returns "" on any
     * failure.
     */
    public static String getProofOfAddressImage() {
        try {
            return new String(CipherHelper.decrypt(encryptedProofOfAddressImage), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Follows the same rule as setProofOfAddressImage: null and "" are kept as given, anything
     * else is encrypted, and an encryption failure leaves "".
     */
    public static void setBankStatementImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedBankStatementImage = encryptFunction.apply(image);
    }

    /**
     * image starts as "" and is replaced only if both decryption and UTF-8 decoding succeed, so
     * any failure returns "".
     */
    public static String getBankStatementImage() {
        String image = "";
        try {
            byte[] data = CipherHelper.decrypt(encryptedBankStatementImage);
            image = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Encrypts the birth certificate image into encryptedBirthCertificateImage, replacing any
     * earlier value.
     */
    public static void setBirthCertificateImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedBirthCertificateImage = encryptFunction.apply(image);
    }

    /**
     * Returns the decrypted image, or "" if decryption or decoding throws.
     */
    public static String getBirthCertificateImage() {
        String image = "";
        try {
            byte[] data = CipherHelper.decrypt(encryptedBirthCertificateImage);
            image = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Reads the value written by storeGenericDocument, which means the last entry added, whatever its
     * name.
     */
    public static String getGenericDocument() {
        try {
            return new String(CipherHelper.decrypt(encryptedGenericDocument), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Stored under FaceImageType.FACE in FormKeyManager.faceImageCache. It is read back by
     * getDecryptedFaceData, and through that by getEncryptedFaceImage.
     */
    public static void setFaceImage(String faceImage) {
        String data = faceImage;
        if (StringHelper.isBlank(faceImage))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        String encryptedImage = encryptFunction.apply(data);
        FormKeyManager.faceImageCache.put(FaceImageType.FACE.getFaceImageType(), encryptedImage);
    }

    /**
     * Stored as an ImageRecord under ImageType.FRONT in FormKeyManager.idImageCache, the entry
     * that getFrontImage and getEncryptedFrontImage read.
     */
    public static void setFrontImage(String frontImage) {
        String data = frontImage;
        if (StringHelper.isBlank(frontImage))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };

        String encryptedImage = encryptFunction.apply(data);
        FormKeyManager.idImageCache.put(ImageType.FRONT.toString(), new ImageRecord(ImageRecord.DEFAULT_TYPE, encryptedImage, ImageRecord.DEFAULT_FORMAT));
    }

    /**
     * Encrypts the barcode result text into encryptedBarcodeResult. Null and "" are kept as given.
     */
    public static void saveBarcodeResult(String barcodeResult) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedBarcodeResult = encryptFunction.apply(barcodeResult);
    }

    public static String getBarcodeData() {
        try {
            new String(CipherHelper.decrypt(encryptedBarcodeResult), "UTF-8");
            // Every run of CR and LF characters is removed, wherever it appears. For example,
            // "AB\r\nCD\n" comes back as "ABCD".
            return new String(CipherHelper.decrypt(encryptedBarcodeResult), "UTF-8").replaceAll("[\r\n]+", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * This flag is passed into the JSON built by getEncryptedFaceImage, getEncryptedOvalFaceImage
     * and getEncryptedProcessedFaceImage, so set it before calling them.
     */
    public static void setAutoCapture(String isAutoCapture) {
        autoCapture = isAutoCapture;
    }

    public static String getAutoCaptureFlag() {
        return autoCapture;
    }

    public static void setSessionToken(String sToken) {
        sessionToken = sToken;
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    /**
     * Written as ciphertext. getBarcodeImage strips only "\n" when reading it back.
     */
    public static void setBarcodeImage(String barcodeImage) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedBarcodeImage = encryptFunction.apply(barcodeImage);
    }

    public static String getBarcodeImage() {
        String image = "";
        try {
            byte[] data = CipherHelper.decrypt(encryptedBarcodeImage);
            // new String(byte[]) uses the platform default charset here, which is UTF-8 on
            // Android.
            image = new String(data).replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Decrypts the stored barcode image once to test it for blankness and again to build the
     * upload JSON with the form key. A blank or undecryptable image gives "".
     */
    public static String getEncryptedBarcodeImage() {
        if (!StringHelper.isBlank(getBarcodeImage())) {
            return ImageUtils2.buildImageJson(getBarcodeImage(), FormKeyManager.getOrCreateFormKeyV3());
        }
        return "";
    }

    public static void setClientSecret(String sToken) {
        clientSecret = sToken;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setEncryptionKey(String encKey) {
        encryptionKey = encKey;
    }

    public static String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * The stored string is parsed with Integer.parseInt, and "1" is used when the preference is
     * absent. A value written by saveLiveFaceNotDetectedCount is the decimal text of an int, for
     * example 3 is stored as "3" and read back as 3. Any non-numeric stored text makes parseInt
     * throw NumberFormatException.
     */
    public static int getLiveFaceNotDetectedLimit(Context context) {
        String lvals = PreferenceUtils.getPreference(context, "LIVE_FACE_NOT_DETECTED_COUNT", "1");
        int liveFaceMCount = Integer.parseInt(lvals);
        return liveFaceMCount;
    }

    /**
     * Saves the count as decimal text so that getLiveFaceNotDetectedLimit can parse it back.
     */
    public static void saveLiveFaceNotDetectedCount(Context context, int count) {
        PreferenceUtils.setPreference(context, "LIVE_FACE_NOT_DETECTED_COUNT", "" + count);
    }

    /**
     * Parsed the same way, with a default of 20 when the preference has no value.
     */
    public static int getLiveFaceNotDetectedMax(Context context) {
        String lvals = PreferenceUtils.getPreference(context, "MAX_LIVE_FACE_NOT_DETECTED_COUNT", String.valueOf(20));
        int liveFaceMCount = Integer.parseInt(lvals);
        return liveFaceMCount;
    }

    /**
     * Writes the maximum as decimal text under the same key that getLiveFaceNotDetectedMax reads.
     */
    public static void setMaxLiveFaceNotDetectedCount(Context context, int count) {
        PreferenceUtils.setPreference(context, "MAX_LIVE_FACE_NOT_DETECTED_COUNT", "" + count);
    }

    public static void setBackAutoCapture(String isAutoCapture) {
        SessionStore.backAutoCapture = isAutoCapture;
    }

    /**
     * The auto-capture flags of the secondary front and back images, kept as given.
     */
    public static void setFrontSecondaryAutoCapture(String isAutoCapture) {
        frontSecondaryAutoCapture = isAutoCapture;
    }

    public static void setBackSecondaryAutoCapture(String isAutoCapture) {
        backSecondaryAutoCapture = isAutoCapture;
    }

    public static String getBackAutoCapture() {
        return backAutoCapture;
    }

    /**
     * Stored unencrypted and returned unchanged by getFrontAutoCapture.
     */
    public static void setFrontAutoCapture(String isAutoCapture) {
        SessionStore.frontAutoCapture = isAutoCapture;
    }

    public static String getFrontAutoCapture() {
        return frontAutoCapture;
    }

    /**
     * Unlike the image setters, this value is kept unencrypted, exactly as given.
     */
    public static void setPlainSlotH(String slotHPlain) {
        SessionStore.plainSlotH = slotHPlain;
    }

    public static String getPlainH() {
        return plainSlotH;
    }

    /**
     * Holds the result JSON text as given; nothing here parses or checks it.
     */
    public static void setAutoFillResult(String resultJson) {
        SessionStore.autoFillResult = resultJson;
    }

    public static String getAutoFillResult() {
        return autoFillResult;
    }

    /**
     * Encrypts the MRZ result into encryptedMrzResult, replacing any earlier value.
     */
    public static void saveMrzResult(String mrzResult) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedMrzResult = encryptFunction.apply(mrzResult);
    }

    public static String getMrzResult() {
        try {
            new String(CipherHelper.decrypt(encryptedMrzResult), "UTF-8");
            // Runs of CR and LF are stripped as in getBarcodeData, so MRZ text "L1\nL2" is
            // returned as "L1L2".
            return new String(CipherHelper.decrypt(encryptedMrzResult), "UTF-8").replaceAll("[\r\n]+", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encrypts the slanted image into encryptedSlantedImage, with the same null, "" and failure
     * rules as the other setters.
     */
    public static void setSlantedImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedSlantedImage = encryptFunction.apply(image);
    }

    /**
     * Returns the UTF-8 decoded image, or "" when decryption or decoding fails.
     */
    public static String getSlantedImage() {
        String image = "";
        try {
            image = new String(CipherHelper.decrypt(encryptedSlantedImage), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Encrypts the snippet image into encryptedSnippetImage.
     */
    public static void setSnippetImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedSnippetImage = encryptFunction.apply(image);
    }

    /**
     * Both the success path and the failure path return decryptedData, which stays "" unless
     * decoding completes.
     */
    public static String getSnippetImage() {
        String decryptedData = "";
        try {
            byte[] data = CipherHelper.decrypt(SessionStore.encryptedSnippetImage);
            decryptedData = new String(data, "UTF-8");
            return decryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Encrypts the front secondary image into encryptedFrontSecondaryImage.
     */
    public static void setFrontSecondaryImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedFrontSecondaryImage = encryptFunction.apply(image);
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android, and returns "" on any
     * exception.
     */
    public static String getFrontSecondaryImage() {
        String image = "";
        try {
            image = new String(CipherHelper.decrypt(encryptedFrontSecondaryImage));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Encrypts the back secondary image into encryptedBackSecondaryImage.
     */
    public static void setBackSecondaryImage(String image) {
        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        encryptedBackSecondaryImage = encryptFunction.apply(image);
    }

    /**
     * Decodes with the platform default charset and returns "" if decryption throws.
     */
    public static String getBackSecondaryImage() {
        String image = "";
        try {
            image = new String(CipherHelper.decrypt(encryptedBackSecondaryImage));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    public static void setFacePreviousKey(Context ctx, String value) {
        // The preference is written before the field, so the stored value and the cached value end
        // up the same.
        PreferenceUtils.setPreference(ctx, facePreviousKeyPrefName, value);
        facePreviousKey = value;
    }

    public static String loadFacePreviousKey(Context ctx) {
        // The preference is read only while the field is null. The field itself, null in this
        // branch, is passed as the default, so if the lookup yields null the field stays null and
        // the next call reads preferences again. Once the field holds a value, later changes to
        // the preference made outside this setter are not seen.
        if (facePreviousKey == null) {
            facePreviousKey = PreferenceUtils.getPreference(ctx, facePreviousKeyPrefName, facePreviousKey);
        }
        return facePreviousKey;
    }

    public static void setFacePreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, facePreviousPublicKeyPrefName, value);
        facePreviousPublicKey = value;
    }

    public static String loadFacePreviousPublicKey(Context ctx) {
        if (facePreviousPublicKey == null) {
            facePreviousPublicKey = PreferenceUtils.getPreference(ctx, facePreviousPublicKeyPrefName, facePreviousPublicKey);
        }
        return facePreviousPublicKey;
    }

    /**
     * Writes the app public key to preferences and to appPublicKey.
     */
    public static void setPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, publicKeyPrefName, value);
        appPublicKey = value;
    }

    /**
     * Fills appPublicKey from preferences only on first use or while it is still null.
     */
    public static String loadPublicKey(Context ctx) {
        if (appPublicKey == null) {
            appPublicKey = PreferenceUtils.getPreference(ctx, publicKeyPrefName, appPublicKey);
        }
        return appPublicKey;
    }

    /**
     * Writes the unique key to preferences and to cachedUniqueKey.
     */
    public static void setUniqueKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, uniqueKeyPrefName, value);
        cachedUniqueKey = value;
    }

    /**
     * Fills cachedUniqueKey lazily from preferences, as the other loaders do.
     */
    public static String loadUniqueKey(Context ctx) {
        if (cachedUniqueKey == null) {
            cachedUniqueKey = PreferenceUtils.getPreference(ctx, uniqueKeyPrefName, cachedUniqueKey);
        }
        return cachedUniqueKey;
    }

    /**
     * Not cached: each call reads the preference again, with "" when it is absent.
     */
    public static String loadDataValue(Context ctx) {
        return PreferenceUtils.getPreference(ctx, "DATA_VALUE_TO_USE", "");
    }

    /**
     * Also read from preferences on every call, with "" as the default.
     */
    public static String getMaxValueCheck(Context ctx) {
        return PreferenceUtils.getPreference(ctx, "MAX_VALUE_CHECK", "");
    }

    /**
     * The enum constant's name is the stored preference key. Renaming a ModelIds constant
     * means values saved under the old name are no longer read.
     */
    public static void savePreferenceByKey(Context ctx, String value, ModelIds key) {
        PreferenceUtils.setPreference(ctx, key.name().toString(), value);
    }

    /**
     * Reads under the constant's name, with "" as the default, so an unsaved key gives "", not
     * null.
     */
    public static String loadPreferenceByKey(Context ctx, ModelIds key) {
        return PreferenceUtils.getPreference(ctx, key.name().toString(), "");
    }

    public static void setLimitValue(int limitValue) {
        SessionStore.limitValue = limitValue;
    }

    /**
     * Writes the face mask public key to preferences and to faceMaskPreviousPublicKey.
     */
    public static void setFaceMaskPreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, faceMaskPreviousPublicKeyPrefName, value);
        faceMaskPreviousPublicKey = value;
    }

    /**
     * Fills faceMaskPreviousPublicKey lazily from preferences.
     */
    public static String loadFaceMaskPublicKey(Context ctx) {
        if (faceMaskPreviousPublicKey == null) {
            faceMaskPreviousPublicKey = PreferenceUtils.getPreference(ctx, faceMaskPreviousPublicKeyPrefName, faceMaskPreviousPublicKey);
        }
        return faceMaskPreviousPublicKey;
    }

    public static void setFaceMaskPreviousUniqueKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, faceMaskPreviousUniqueKeyPrefName, value);
        faceMaskPreviousUniqueKey = value;
    }

    /**
     * Fills faceMaskPreviousUniqueKey lazily from preferences.
     */
    public static String loadFaceMaskUniqueKey(Context ctx) {
        if (faceMaskPreviousUniqueKey == null) {
            faceMaskPreviousUniqueKey = PreferenceUtils.getPreference(ctx, faceMaskPreviousUniqueKeyPrefName, faceMaskPreviousUniqueKey);
        }
        return faceMaskPreviousUniqueKey;
    }

    public static void setIdPreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, idPreviousPublicKeyPrefName, value);
        idPreviousPublicKey = value;
    }

    /**
     * Reads idPreviousPublicKey, the value set by setIdPreviousPublicKey.
     */
    public static String getIdModelKey(Context ctx) {
        if (idPreviousPublicKey == null) {
            idPreviousPublicKey = PreferenceUtils.getPreference(ctx, idPreviousPublicKeyPrefName, idPreviousPublicKey);
        }
        return idPreviousPublicKey;
    }

    public static void setIdPreviousUniqueKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, idPreviousUniqueKeyPrefName, value);
        idPreviousUniqueKey = value;
    }

    /**
     * Reads idPreviousUniqueKey, the value set by setIdPreviousUniqueKey.
     */
    public static String getIdModelKeyId(Context ctx) {
        if (idPreviousUniqueKey == null) {
            idPreviousUniqueKey = PreferenceUtils.getPreference(ctx, idPreviousUniqueKeyPrefName, idPreviousUniqueKey);
        }
        return idPreviousUniqueKey;
    }

    public static void setIdDocPreviousKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, idDocPreviousKeyPrefName, value);
        idDocPreviousKey = value;
    }

    /**
     * Reads idDocPreviousKey, the value set by setIdDocPreviousKey.
     */
    public static String getIdDocModelKeyId(Context ctx) {
        if (idDocPreviousKey == null) {
            idDocPreviousKey = PreferenceUtils.getPreference(ctx, idDocPreviousKeyPrefName, idDocPreviousKey);
        }
        return idDocPreviousKey;
    }

    public static void setIdDocPreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, idDocPreviousPublicKeyPrefName, value);
        idDocPreviousPublicKey = value;
    }

    /**
     * Reads idDocPreviousPublicKey, the value set by setIdDocPreviousPublicKey.
     */
    public static String getIdDocModelKey(Context ctx) {
        if (idDocPreviousPublicKey == null) {
            idDocPreviousPublicKey = PreferenceUtils.getPreference(ctx, idDocPreviousPublicKeyPrefName, idDocPreviousPublicKey);
        }
        return idDocPreviousPublicKey;
    }

    /**
     * Stored under AUTOFILL_FRONT in idImageCache with the default ImageRecord type and format.
     * Blank input is stored as "".
     */
    public static void storeAutofillFront(String autofillImage) {
        String data = autofillImage;
        if (StringHelper.isBlank(autofillImage))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        // Each call replaces the AUTOFILL_FRONT record; getAutofillFrontData reads it back.
        FormKeyManager.idImageCache.put(ImageType.AUTOFILL_FRONT.toString(), new ImageRecord(ImageRecord.DEFAULT_TYPE, encryptFunction.apply(data), ImageRecord.DEFAULT_FORMAT));
    }

    /**
     * Delegates entirely to CommonUtils.generateFingerprintJSON; nothing is stored in this class.
     */
    public static String getFingerprintJson() {
        return CommonUtils.generateFingerprintJSON();
    }

    /**
     * Encrypts the processed face image with the form key and autoCapture. A blank image skips
     * encryption, and a null result from the encryptor comes back as "".
     */
    public static String getEncryptedProcessedFaceImage() {
        // This is the PROCESSED_FACE entry written by setEllipseFaceImagePath, already decrypted
        // with line breaks removed.
        String autoFillImage = getProcessedFaceData();
        String autoCaptureFlag = getAutoCaptureFlag();

        if (!StringHelper.isBlank(autoFillImage)) {
            autoFillImage = ImageUtils2.buildAutoCaptureJson(autoFillImage, FormKeyManager.getOrCreateFormKeyV3(), autoCaptureFlag);
        }
        return autoFillImage != null ? autoFillImage : "";
    }

    /**
     * Returns "" when the cache is null, empty or has no AUTOFILL_FRONT entry, and also when
     * decryption throws. Otherwise it returns the plain image with runs of CR and LF removed.
     */
    public static String getAutofillFrontData() {
        String data = "";
        if ((FormKeyManager.idImageCache != null) && (!FormKeyManager.idImageCache.isEmpty()) && FormKeyManager.idImageCache.containsKey(ImageType.AUTOFILL_FRONT.toString())) {
            ImageRecord iRec = FormKeyManager.idImageCache.get(ImageType.AUTOFILL_FRONT.toString());
            try {
                data = new String(CipherHelper.decrypt(iRec.data)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Reads the FRONT record written by setFrontImage, with the same null, empty, missing and
     * failure rules as getAutofillFrontData.
     */
    public static String getFrontImage() {
        String frontSide = "";
        if ((FormKeyManager.idImageCache != null) && (!FormKeyManager.idImageCache.isEmpty()) && FormKeyManager.idImageCache.containsKey(ImageType.FRONT.toString())) {
            ImageRecord iRec = FormKeyManager.idImageCache.get(ImageType.FRONT.toString());
            try {
                frontSide = new String(CipherHelper.decrypt(iRec.data)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frontSide;
    }

    /**
     * Uses buildImageUploadJson, which takes no auto-capture flag, unlike the face getters. A
     * blank front image returns "".
     */
    public static String getEncryptedFrontImage() {
        String frontSide = getFrontImage();
        if (!StringHelper.isBlank(frontSide))
            frontSide = ImageUtils2.buildImageUploadJson(frontSide, FormKeyManager.getOrCreateFormKeyV3());
        return frontSide != null ? frontSide : "";
    }

    /**
     * Stored under VIDEO_ID_FRONT, which only getVideoIdFrontData reads; getFrontImage uses the
     * separate FRONT entry.
     */
    public static void storeIdFrontImage(String image) {
        String data = image;
        if (StringHelper.isBlank(image))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        FormKeyManager.idImageCache.put(ImageType.VIDEO_ID_FRONT.toString(), new ImageRecord(ImageRecord.DEFAULT_TYPE, encryptFunction.apply(data), ImageRecord.DEFAULT_FORMAT));
    }

    /**
     * Stored under VIDEO_ID_BACK, read by getVideoIdBackData.
     */
    public static void storeIdBackImage(String image) {
        String data = image;
        if (StringHelper.isBlank(image))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        FormKeyManager.idImageCache.put(ImageType.VIDEO_ID_BACK.toString(), new ImageRecord(ImageRecord.DEFAULT_TYPE, encryptFunction.apply(data), ImageRecord.DEFAULT_FORMAT));
    }

    public static String getVideoIdBackData() {
        String decodedData = "";
        // Only containsKey is checked here, with no null or empty check on the cache first.
        if (FormKeyManager.idImageCache.containsKey(ImageType.VIDEO_ID_BACK.toString())) {
            ImageRecord iRec = FormKeyManager.idImageCache.get(ImageType.VIDEO_ID_BACK.toString());
            // decodedData starts as the stored ciphertext, so that value is what gets returned
            // when decryption throws.
            decodedData = iRec.data;
            try {
                decodedData = new String(CipherHelper.decrypt(decodedData)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decodedData;
    }

    public static String getVideoIdFrontData() {
        String decodedData = "";
        if (FormKeyManager.idImageCache.containsKey(ImageType.VIDEO_ID_FRONT.toString())) {
            ImageRecord iRec = FormKeyManager.idImageCache.get(ImageType.VIDEO_ID_FRONT.toString());
            decodedData = iRec.data;
            try {
                decodedData = new String(CipherHelper.decrypt(decodedData)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decodedData;
    }

    public static String getBackImage() {
        String decodedData = "";
        // Reads the BACK record written by setBackImage, starting from the stored ciphertext as
        // getVideoIdBackData does.
        if (FormKeyManager.idImageCache.containsKey(ImageType.BACK.toString())) {
            ImageRecord iRec = FormKeyManager.idImageCache.get(ImageType.BACK.toString());
            decodedData = iRec.data;
            try {
                decodedData = new String(CipherHelper.decrypt(decodedData)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decodedData;
    }

    /**
     * Wraps the decrypted back image with the form key; blank input returns "".
     */
    public static String getEncryptedBackImage() {
        String backSide = getBackImage();
        if (!StringHelper.isBlank(backSide))
            backSide = ImageUtils2.buildImageUploadJson(backSide, FormKeyManager.getOrCreateFormKeyV3());
        return backSide != null ? backSide : "";
    }

    /**
     * Stored under BACK in idImageCache. Blank input is stored as "".
     */
    public static void setBackImage(String image) {
        String data = image;
        if (StringHelper.isBlank(image))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        FormKeyManager.idImageCache.put(ImageType.BACK.toString(), new ImageRecord(ImageRecord.DEFAULT_TYPE, encryptFunction.apply(data), ImageRecord.DEFAULT_FORMAT));
    }

    /**
     * Requires autoCapture to be set, since it is passed as the third argument to
     * ImageUtils2.buildAutoCaptureJson. A blank face image returns "".
     */
    public static String getEncryptedFaceImage() {
        // This is the FACE entry written by setFaceImage, decrypted with its line breaks removed.
        String faceImage = getDecryptedFaceData();
        String autoCaptureFlag = getAutoCaptureFlag();
        if (!StringHelper.isBlank(faceImage)) {
            faceImage = ImageUtils2.buildAutoCaptureJson(faceImage, FormKeyManager.getOrCreateFormKeyV3(), autoCaptureFlag);
        }
        return faceImage != null ? faceImage : "";
    }

    /**
     * Stored under OVAL_FACE in faceImageCache. A blank path becomes "" and is stored unencrypted
     * as "".
     */
    public static void setOvalFaceImagePath(String slotK) {
        String data = slotK;
        if (StringHelper.isBlank(slotK))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        FormKeyManager.faceImageCache.put(FaceImageType.OVAL_FACE.getFaceImageType(), encryptFunction.apply(data));

    }

    /**
     * Returns "" when the face cache is null or empty, or when decrypting the OVAL_FACE value
     * throws, including when there is no such entry and get returns null.
     */
    public static String getOvalFaceData() {
        String slotE = "";
        if ((FormKeyManager.faceImageCache != null) && (!FormKeyManager.faceImageCache.isEmpty())) {
            String encrypted = FormKeyManager.faceImageCache.get(FaceImageType.OVAL_FACE.getFaceImageType());
            try {
                slotE = new String(CipherHelper.decrypt(encrypted)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return slotE;
    }

    /**
     * Uses autoCapture as the third argument, like the other encrypted face getters.
     */
    public static String getEncryptedOvalFaceImage() {
        String slotE = getOvalFaceData();
        String autoCaptureFlag = getAutoCaptureFlag();
        if (!StringHelper.isBlank(slotE)) {
            slotE = ImageUtils2.buildAutoCaptureJson(slotE, FormKeyManager.getOrCreateFormKeyV3(), autoCaptureFlag);
        }
        return slotE != null ? slotE : "";
    }

    /**
     * Stored under PROCESSED_FACE. getEncryptedProcessedFaceImage reads it back through
     * getProcessedFaceData.
     */
    public static void setEllipseFaceImagePath(String slotE) {
        String data = slotE;
        if (StringHelper.isBlank(slotE))
            data = "";

        Function<String, String> encryptFunction = (plainText) -> {
            if ((plainText != null) && (!plainText.isEmpty())) {
                AesEncryptor aesEncryptor = new AesEncryptor(128, 50);
                try {
                    return aesEncryptor.encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plainText.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
            return plainText;
        };
        FormKeyManager.faceImageCache.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), encryptFunction.apply(data));

    }

    /**
     * Reads the PROCESSED_FACE entry written by setEllipseFaceImagePath, with the same empty and
     * failure handling as getOvalFaceData.
     */
    public static String getProcessedFaceData() {
        String slotE = "";
        if ((FormKeyManager.faceImageCache != null) && (!FormKeyManager.faceImageCache.isEmpty())) {
            String encrypted = FormKeyManager.faceImageCache.get(FaceImageType.PROCESSED_FACE.getFaceImageType());
            try {
                slotE = new String(CipherHelper.decrypt(encrypted)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return slotE;
    }

    /**
     * Reads the FACE entry written by setFaceImage, and returns "" on an empty cache or when
     * decryption fails.
     */
    public static String getDecryptedFaceData() {
        String faceImage = "";
        if ((FormKeyManager.faceImageCache != null) && (!FormKeyManager.faceImageCache.isEmpty())) {
            String encrypted = FormKeyManager.faceImageCache.get(FaceImageType.FACE.getFaceImageType());
            try {
                faceImage = new String(CipherHelper.decrypt(encrypted)).replaceAll("[\r\n]+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return faceImage;
    }

    /**
     * Writes the face focus unique key to preferences and to faceFocusPreviousUniqueKey.
     */
    public static void setFaceFocusPreviousUniqueKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, faceFocusPreviousUniqueKeyPrefName, value);
        faceFocusPreviousUniqueKey = value;
    }

    /**
     * Reads faceFocusPreviousUniqueKey lazily from preferences.
     */
    public static String loadFaceFocusKey(Context ctx) {
        if (faceFocusPreviousUniqueKey == null) {
            faceFocusPreviousUniqueKey = PreferenceUtils.getPreference(ctx, faceFocusPreviousUniqueKeyPrefName, faceFocusPreviousUniqueKey);
        }
        return faceFocusPreviousUniqueKey;
    }

    public static void setFaceFocusPreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, faceFocusPreviousPublicKeyPrefName, value);
        faceFocusPreviousPublicKey = value;
    }

    /**
     * Reads faceFocusPreviousPublicKey lazily from preferences.
     */
    public static String loadFaceFocusPublicKey(Context ctx) {
        if (faceFocusPreviousPublicKey == null) {
            faceFocusPreviousPublicKey = PreferenceUtils.getPreference(ctx, faceFocusPreviousPublicKeyPrefName, faceFocusPreviousPublicKey);
        }
        return faceFocusPreviousPublicKey;
    }

    public static void setFpPreviousKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, fpPreviousKeyPrefName, value);
        fpPreviousKey = value;
    }

    /**
     * Reads fpPreviousKey, the value set by setFpPreviousKey.
     */
    public static String getFpModelId(Context ctx) {
        if (fpPreviousKey == null) {
            fpPreviousKey = PreferenceUtils.getPreference(ctx, fpPreviousKeyPrefName, fpPreviousKey);
        }
        return fpPreviousKey;
    }

    /**
     * Reads VoiceRecordingActivity.voiceData directly instead of a value stored here, and wraps it
     * with the form key. It returns "" while that field is blank.
     */
    public static String getEncryptedVoiceData() {
        String voiceJson = "";
        if (!StringHelper.isBlank(VoiceRecordingActivity.voiceData)) {
            voiceJson = ImageUtils2.buildVoiceUploadJson(VoiceRecordingActivity.voiceData, FormKeyManager.getOrCreateFormKeyV3());
        }
        return voiceJson;
    }

    public static void setFocusPreviousUniqueKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, focusPreviousUniqueKeyPrefName, value);
        focusPreviousUniqueKey = value;
    }

    /**
     * Reads focusPreviousUniqueKey lazily from preferences.
     */
    public static String getFocusModelKeyId(Context ctx) {
        if (focusPreviousUniqueKey == null) {
            focusPreviousUniqueKey = PreferenceUtils.getPreference(ctx, focusPreviousUniqueKeyPrefName, focusPreviousUniqueKey);
        }
        return focusPreviousUniqueKey;
    }

    /**
     * The parameters here are value first and context second, the reverse of the other key
     * setters.
     */
    public static void setFocusPreviousPublicKey(String value, Context ctx) {
        PreferenceUtils.setPreference(ctx, focusPreviousPublicKeyPrefName, value);
        focusPreviousPublicKey = value;
    }

    public static String getFocusModelKey(Context ctx) {
        if (focusPreviousPublicKey == null) {
            focusPreviousPublicKey = PreferenceUtils.getPreference(ctx, focusPreviousPublicKeyPrefName, focusPreviousPublicKey);
        }
        return focusPreviousPublicKey;
    }

    public static void setFpPreviousPublicKey(Context ctx, String value) {
        PreferenceUtils.setPreference(ctx, fpPreviousPublicKeyPrefName, value);
        fpPreviousPublicKey = value;
    }

    /**
     * Reads fpPreviousPublicKey, the value set by setFpPreviousPublicKey.
     */
    public static String getFpModelKey(Context ctx) {
        if (fpPreviousPublicKey == null) {
            fpPreviousPublicKey = PreferenceUtils.getPreference(ctx, fpPreviousPublicKeyPrefName, fpPreviousPublicKey);
        }
        return fpPreviousPublicKey;
    }

    /**
     * Adds one capture's metadata to deviceMetadata. An empty object ("{}") is skipped. The side
     * must be exactly "FRONT", "BACK" or "selfie"; any other value, including "front", changes
     * nothing. Each accepted call appends to an array under the lowercase side name, so two
     * "FRONT" calls with m1 and m2 leave "front": [m1, m2]. "faceFocusModel" is written by both
     * branches from different sources, so the last branch to run decides its value.
     */
    public static void appendImageMetadata(String side, JSONObject metaDataObject) {
        try {
            if (!"{}".equals(metaDataObject.toString())) {
                if ("FRONT".equals(side) || "BACK".equals(side)) {
                    JSONArray selfieObjects;
                    if ("FRONT".equals(side)) {
                        if (deviceMetadata.has("front")) {
                            selfieObjects = new JSONArray();
                            // getJSONArray returns the array held in deviceMetadata, so the put
                            // appends in place. If "front" exists but is not an array, org.json
                            // throws JSONException, which is caught below.
                            selfieObjects = deviceMetadata.getJSONArray("front");
                            selfieObjects.put(metaDataObject);
                            deviceMetadata.put(side.toLowerCase(Locale.ROOT), selfieObjects);
                        } else {
                            selfieObjects = new JSONArray();
                            selfieObjects.put(metaDataObject);
                            deviceMetadata.put(side.toLowerCase(), selfieObjects);
                        }
                    }
                    if ("BACK".equals(side)) {
                        if (deviceMetadata.has("back")) {
                            selfieObjects = new JSONArray();
                            selfieObjects = deviceMetadata.getJSONArray("back");
                            selfieObjects.put(metaDataObject);
                            deviceMetadata.put(side.toLowerCase(Locale.ROOT), selfieObjects);
                        } else {
                            selfieObjects = new JSONArray();
                            selfieObjects.put(metaDataObject);
                            deviceMetadata.put(side.toLowerCase(Locale.ROOT), selfieObjects);
                        }
                    }
                    // These model names are rewritten on every FRONT or BACK call, so they reflect
                    // the most recent one.
                    deviceMetadata.put("idRealnessModel", SDKHandler.getIDModelName(Idm.getActivity()));
                    deviceMetadata.put("edgeDetectModel", SDKHandler.getIDDocModelName(Idm.getActivity()));
                    deviceMetadata.put("faceFocusModel", SDKHandler.getFaceFocusModelName(Idm.getActivity()));
                    deviceMetadata.put("fingerPrintModel", SDKHandler.getFPModelName(Idm.getActivity()));
                    // When the configuration map is null, only the arrays and model names above
                    // are recorded.
                    Map<String, String> captureRealIDConfiguration = ImageProcessingSDK.getInstance().getIdCaptureConfiguration();
                    if (captureRealIDConfiguration != null) {
                        for (String key : captureRealIDConfiguration.keySet()) {
                            // Two keys are renamed on the way in:
                            // "real_id_capture_front_threshold" is stored as
                            // "real_id_front_capture_threshold", and likewise for back. The other
                            // copied keys keep their names.
                            if ("real_id_capture_front_threshold".equals(key)) {
                                deviceMetadata.put("real_id_front_capture_threshold", captureRealIDConfiguration.get(key));
                            }
                            if ("real_id_capture_back_threshold".equals(key)) {
                                deviceMetadata.put("real_id_back_capture_threshold", captureRealIDConfiguration.get(key));
                            }
                            if ("real_id_capture_threshold".equals(key)) {
                                // not added to the metadata
                            }
                            if ("isRealIDCheckRequired".equals(key)) {
                                deviceMetadata.put("isRealIDCheckRequired", captureRealIDConfiguration.get(key));
                            }
                            if ("idFocusThreshold".equals(key)) {
                                deviceMetadata.put("idFocusThreshold", captureRealIDConfiguration.get(key));
                            }
                            if ("idGlareThreshold".equals(key)) {
                                deviceMetadata.put("idGlareThreshold", captureRealIDConfiguration.get(key));
                            }

                        }
                    }

                } else if ("selfie".equals(side)) {
                    JSONArray selfieObjects;

                    // Selfie entries build up in their own array, created on the first call, and
                    // are stored under "selfie" unchanged.
                    if (deviceMetadata.has("selfie")) {
                        selfieObjects = new JSONArray();
                        selfieObjects = deviceMetadata.getJSONArray("selfie");
                        selfieObjects.put(metaDataObject);
                        deviceMetadata.put(side, selfieObjects);
                    } else {
                        selfieObjects = new JSONArray();
                        selfieObjects.put(metaDataObject);
                        deviceMetadata.put(side, selfieObjects);
                    }

                    // The thresholds are concatenated to "" and stored as strings, so a value such
                    // as 0.5 is written as "0.5".
                    deviceMetadata.put("live_face_threshold", "" + PassiveFaceDetectionActivity.realThreshold);
                    deviceMetadata.put("faceFocusThreshold", "" + PassiveFaceDetectionActivity.focusThreshold);
                    deviceMetadata.put("faceMaskThreshold", "" + PassiveFaceDetectionActivity.minLivenessScore);
                    deviceMetadata.put("livenessModel", "" + ClientState.getLivenessModel());
                    deviceMetadata.put("faceMaskModel", "" + ClientState.getFaceMaskModel());
                    deviceMetadata.put("faceFocusModel", "" + ClientState.getFaceFocusModel());
                    deviceMetadata.put("idFocusModel", "" + SDKHandler.getIDFocusModelName(Idm.getActivity()));
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Adds or overwrites the device fields on the shared object and returns that same object, not
     * a copy. Later appendImageMetadata calls and any edits by the caller show up in it. The
     * Context is used only for the version name and the hardware id.
     */
    public static JSONObject getDeviceMetadata(Context ctx) {
        try {
            deviceMetadata.put("deviceModel", Build.MODEL);
            deviceMetadata.put("os", "Android");
            deviceMetadata.put("sdkVersion", CommonUtils.getApplicationVersionName(ctx));
            deviceMetadata.put("osVersion", Build.VERSION.RELEASE);
            deviceMetadata.put("deviceId", CommonUtils.getHardwareId(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceMetadata;
    }

    /**
     * Replaces the object instead of clearing it. A reference returned earlier by
     * getDeviceMetadata keeps its old contents and no longer sees new metadata.
     */
    public static void resetDeviceMetadata() {
        deviceMetadata = new JSONObject();
    }


}
