package com.belralor.com;

import android.content.Context;

import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-screen UI settings kept in static holders. The primary map holds a section's top-level
 * string values, and the secondary map holds the entries of its "labels" object. The main set
 * comes from an asset file, and the fallback set from a JSON string passed in by the caller.
 */
public abstract class UiConfig {


    /**
     * These holders are never replaced; only their maps are. A map reference obtained before a
     * reload stays the old map.
     */
    private static DualMapHolder idCaptureFront = new DualMapHolder();
    private static DualMapHolder idCaptureBack = new DualMapHolder();
    private static DualMapHolder documentCapture = new DualMapHolder();
    private static DualMapHolder idCaptureSlant = new DualMapHolder();
    private static DualMapHolder snippetCapture = new DualMapHolder();
    private static DualMapHolder faceCapture = new DualMapHolder();
    private static DualMapHolder cameraFingerCapture = new DualMapHolder();
    private static DualMapHolder secondaryIdCaptureFront = new DualMapHolder();
    private static DualMapHolder secondaryIdCaptureBack = new DualMapHolder();
    private static DualMapHolder barcodeCapture = new DualMapHolder();
    private static DualMapHolder voiceRecording = new DualMapHolder();
    private static DualMapHolder signatureCapture = new DualMapHolder();
    private static DualMapHolder videoConferencing = new DualMapHolder();
    private static DualMapHolder videoId = new DualMapHolder();
    private static DualMapHolder conditionalVideoId = new DualMapHolder();

    private static DualMapHolder fallbackIdCaptureFront = new DualMapHolder();
    private static DualMapHolder fallbackIdCaptureBack = new DualMapHolder();
    private static DualMapHolder fallbackDocumentCapture = new DualMapHolder();
    private static DualMapHolder fallbackIdCaptureSlant = new DualMapHolder();
    private static DualMapHolder fallbackSnippetCapture = new DualMapHolder();
    private static DualMapHolder fallbackFaceCapture = new DualMapHolder();
    private static DualMapHolder fallbackCameraFingerCapture = new DualMapHolder();
    private static DualMapHolder fallbackSecondaryIdCaptureFront = new DualMapHolder();
    private static DualMapHolder fallbackSecondaryIdCaptureBack = new DualMapHolder();
    private static DualMapHolder fallbackBarcodeCapture = new DualMapHolder();
    private static DualMapHolder fallbackVoiceRecording = new DualMapHolder();
    private static DualMapHolder fallbackSignatureCapture = new DualMapHolder();
    private static DualMapHolder fallbackVideoConference = new DualMapHolder();
    private static DualMapHolder fallbackVideoConferenceSpare = new DualMapHolder();
    private static DualMapHolder fallbackVideoId = new DualMapHolder();

    public static DualMapHolder getVoiceRecording() {
        return voiceRecording;
    }

    public static DualMapHolder getFallbackCameraFingerCapture() {
        return fallbackCameraFingerCapture;
    }

    public static DualMapHolder getFallbackBarcodeCapture() {
        return fallbackBarcodeCapture;
    }

    public static DualMapHolder getFallbackDocumentCapture() {
        return fallbackDocumentCapture;
    }

    public static DualMapHolder getFallbackFaceCapture() {
        return fallbackFaceCapture;
    }

    public static DualMapHolder getFallbackIdCaptureBack() {
        return fallbackIdCaptureBack;
    }

    public static DualMapHolder getFallbackIdCaptureFront() {
        return fallbackIdCaptureFront;
    }

    public static DualMapHolder getFallbackSecondaryIdCaptureBack() {
        return fallbackSecondaryIdCaptureBack;
    }

    public static DualMapHolder getFallbackSecondaryIdCaptureFront() {
        return fallbackSecondaryIdCaptureFront;
    }

    public static DualMapHolder getFallbackSignatureCapture() {
        return fallbackSignatureCapture;
    }

    public static DualMapHolder getFallbackIdCaptureSlant() {
        return fallbackIdCaptureSlant;
    }

    public static DualMapHolder getFallbackSnippetCapture() {
        return fallbackSnippetCapture;
    }

    public static DualMapHolder getFallbackVideoConferenceSpare() {
        return fallbackVideoConference;
    }

    public static DualMapHolder getFallbackVideoId() {
        return fallbackVideoId;
    }

    public static DualMapHolder getFallbackVoiceRecording() {
        return fallbackVoiceRecording;
    }

    public static DualMapHolder getCameraFingerCapture() {
        return cameraFingerCapture;
    }

    public static DualMapHolder getBarcodeCapture() {
        return barcodeCapture;
    }

    public static DualMapHolder getDocumentCapture() {
        return documentCapture;
    }

    public static DualMapHolder getFaceCapture() {
        return faceCapture;
    }

    public static DualMapHolder getIdCaptureBack() {
        return idCaptureBack;
    }

    public static DualMapHolder getIdCaptureFront() {
        return idCaptureFront;
    }

    public static DualMapHolder getSecondaryIdCaptureBack() {
        return secondaryIdCaptureBack;
    }

    public static DualMapHolder getSecondaryIdCaptureFront() {
        return secondaryIdCaptureFront;
    }

    public static DualMapHolder getSignatureCapture() {
        return signatureCapture;
    }

    public static DualMapHolder getIdCaptureSlant() {
        return idCaptureSlant;
    }

    public static DualMapHolder getSnippetCapture() {
        return snippetCapture;
    }

    public static DualMapHolder getConditionalVideoId() {
        return conditionalVideoId;
    }

    /**
     * A missing section, or one that is not an object, gives empty maps. Invalid JSON is caught
     * before any holder changes, so every map keeps its earlier value.
     */
    public static void loadUiConfigs(Context context) {
        String jsonString = CommonUtils.readStringFromAssetFile(context, "evolv_ui_config.json");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONObject obj1 = jsonObject.optJSONObject("id_capture_front");
            idCaptureFront.setPrimaryMap(parseStringValues(obj1));
            idCaptureFront.setSecondaryMap(parseLabels(obj1));

            JSONObject obj2 = jsonObject.optJSONObject("id_capture_back");
            idCaptureBack.setPrimaryMap(parseStringValues(obj2));
            idCaptureBack.setSecondaryMap(parseLabels(obj2));

            JSONObject obj3 = jsonObject.optJSONObject("document_capture");
            documentCapture.setPrimaryMap(parseStringValues(obj3));
            documentCapture.setSecondaryMap(parseLabels(obj3));

            JSONObject obj4 = jsonObject.optJSONObject("id_capture_slant");
            idCaptureSlant.setPrimaryMap(parseStringValues(obj4));
            idCaptureSlant.setSecondaryMap(parseLabels(obj4));

            JSONObject obj5 = jsonObject.optJSONObject("snippet_capture");
            snippetCapture.setPrimaryMap(parseStringValues(obj5));
            snippetCapture.setSecondaryMap(parseLabels(obj5));

            JSONObject obj6 = jsonObject.optJSONObject("face_capture");
            faceCapture.setPrimaryMap(parseStringValues(obj6));
            faceCapture.setSecondaryMap(parseLabels(obj6));

            JSONObject obj7 = jsonObject.optJSONObject("camera_finger_capture");
            cameraFingerCapture.setPrimaryMap(parseStringValues(obj7));
            cameraFingerCapture.setSecondaryMap(parseLabels(obj7));

            JSONObject obj8 = jsonObject.optJSONObject("secondary_id_capture_front");
            secondaryIdCaptureFront.setPrimaryMap(parseStringValues(obj8));
            secondaryIdCaptureFront.setSecondaryMap(parseLabels(obj8));

            JSONObject obj9 = jsonObject.optJSONObject("secondary_id_capture_back");
            secondaryIdCaptureBack.setPrimaryMap(parseStringValues(obj9));
            secondaryIdCaptureBack.setSecondaryMap(parseLabels(obj9));

            JSONObject obj10 = jsonObject.optJSONObject("barcode_capture");
            barcodeCapture.setPrimaryMap(parseStringValues(obj10));
            barcodeCapture.setSecondaryMap(parseLabels(obj10));

            JSONObject obj11 = jsonObject.optJSONObject("voice_recording");
            voiceRecording.setPrimaryMap(parseStringValues(obj11));
            voiceRecording.setSecondaryMap(parseLabels(obj11));

            JSONObject obj12 = jsonObject.optJSONObject("signature_capture");
            signatureCapture.setPrimaryMap(parseStringValues(obj12));
            signatureCapture.setSecondaryMap(parseLabels(obj12));

            JSONObject obj13 = jsonObject.optJSONObject("video_conferencing");
            videoConferencing.setPrimaryMap(parseStringValues(obj13));
            videoConferencing.setSecondaryMap(parseLabels(obj13));

            JSONObject obj14 = jsonObject.optJSONObject("video_id");
            videoId.setPrimaryMap(parseStringValues(obj14));
            videoId.setSecondaryMap(parseLabels(obj14));

            // Reads the same section as videoId. When "video_id" is absent, videoId is reset to
            // empty maps but this holder keeps its earlier maps.
            if (jsonObject.has("video_id")) {
                JSONObject obj15 = jsonObject.optJSONObject("video_id");
                conditionalVideoId.setPrimaryMap(parseStringValues(obj15));
                conditionalVideoId.setSecondaryMap(parseLabels(obj15));
            }




        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only String values. Numbers, booleans, nested objects (including "labels") and JSON
     * null are skipped. For example, {"title":"Scan","size":3} gives {title=Scan}.
     */
    private static HashMap<String, String> parseStringValues(JSONObject json) {
        HashMap<String, String> result = new HashMap<>();
        if (json == null) return result;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value instanceof String) {
                result.put(key, (String) value);
            }
        }
        return result;
    }

    /**
     * Reads the same sections as loadUiConfigs, except that the conference key here is
     * "video_conference" and there is no conditional video entry. Invalid JSON is caught and
     * leaves the maps unchanged.
     */
    public static void loadFallbackUiConfigs(String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);

            JSONObject obj1 = jsonObject.optJSONObject("id_capture_front");
            fallbackIdCaptureFront.setPrimaryMap(parseStringValues(obj1));
            fallbackIdCaptureFront.setSecondaryMap(parseLabels(obj1));

            JSONObject obj2 = jsonObject.optJSONObject("id_capture_back");
            fallbackIdCaptureBack.setPrimaryMap(parseStringValues(obj2));
            fallbackIdCaptureBack.setSecondaryMap(parseLabels(obj2));

            JSONObject obj3 = jsonObject.optJSONObject("document_capture");
            fallbackDocumentCapture.setPrimaryMap(parseStringValues(obj3));
            fallbackDocumentCapture.setSecondaryMap(parseLabels(obj3));

            JSONObject obj4 = jsonObject.optJSONObject("id_capture_slant");
            fallbackIdCaptureSlant.setPrimaryMap(parseStringValues(obj4));
            fallbackIdCaptureSlant.setSecondaryMap(parseLabels(obj4));

            JSONObject obj5 = jsonObject.optJSONObject("snippet_capture");
            fallbackSnippetCapture.setPrimaryMap(parseStringValues(obj5));
            fallbackSnippetCapture.setSecondaryMap(parseLabels(obj5));

            JSONObject obj6 = jsonObject.optJSONObject("face_capture");
            fallbackFaceCapture.setPrimaryMap(parseStringValues(obj6));
            fallbackFaceCapture.setSecondaryMap(parseLabels(obj6));

            JSONObject obj7 = jsonObject.optJSONObject("camera_finger_capture");
            fallbackCameraFingerCapture.setPrimaryMap(parseStringValues(obj7));
            fallbackCameraFingerCapture.setSecondaryMap(parseLabels(obj7));

            JSONObject obj8 = jsonObject.optJSONObject("secondary_id_capture_front");
            fallbackSecondaryIdCaptureFront.setPrimaryMap(parseStringValues(obj8));
            fallbackSecondaryIdCaptureFront.setSecondaryMap(parseLabels(obj8));

            JSONObject obj9 = jsonObject.optJSONObject("secondary_id_capture_back");
            fallbackSecondaryIdCaptureBack.setPrimaryMap(parseStringValues(obj9));
            fallbackSecondaryIdCaptureBack.setSecondaryMap(parseLabels(obj9));

            JSONObject obj10 = jsonObject.optJSONObject("barcode_capture");
            fallbackBarcodeCapture.setPrimaryMap(parseStringValues(obj10));
            fallbackBarcodeCapture.setSecondaryMap(parseLabels(obj10));

            JSONObject obj11 = jsonObject.optJSONObject("voice_recording");
            fallbackVoiceRecording.setPrimaryMap(parseStringValues(obj11));
            fallbackVoiceRecording.setSecondaryMap(parseLabels(obj11));

            JSONObject obj12 = jsonObject.optJSONObject("signature_capture");
            fallbackSignatureCapture.setPrimaryMap(parseStringValues(obj12));
            fallbackSignatureCapture.setSecondaryMap(parseLabels(obj12));

            JSONObject obj13 = jsonObject.optJSONObject("video_conference");
            fallbackVideoConference.setPrimaryMap(parseStringValues(obj13));
            fallbackVideoConference.setSecondaryMap(parseLabels(obj13));


            JSONObject obj15 = jsonObject.optJSONObject("video_id");
            fallbackVideoId.setPrimaryMap(parseStringValues(obj15));
            fallbackVideoId.setSecondaryMap(parseLabels(obj15));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Flattens the "labels" object into one map. The key match ignores case, so "Labels" also
     * counts, and a later variant overwrites equal label keys.
     */
    private static HashMap<String, String> parseLabels(JSONObject json) {
        HashMap<String, String> result = new HashMap<>();
        if (json == null) return result;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (key.equalsIgnoreCase("labels")) {
                // The value must be a JSON object. Any other type throws ClassCastException, which
                // neither loader catches.
                JSONObject labelsObj = (JSONObject) value;
                Iterator<String> labelKeys = labelsObj.keys();
                while (labelKeys.hasNext()) {
                    String labelKey = labelKeys.next();
                    // Non-string values are turned into text. For example,
                    // {"labels":{"ok":"Done","n":5}} gives {ok=Done, n=5}.
                    result.put(labelKey, labelsObj.optString(labelKey, ""));
                }
            }
        }
        return result;
    }

}
