/*
 * Keeps one global set of per-screen UI settings, each section in a DualMapHolder. The primary map
 * holds the section's top-level string values and the secondary map holds the entries of its
 * labels object. loadUiConfigs fills the main holders from the evolv_ui_config.json asset, and
 * loadFallbackUiConfigs fills a parallel set of fallback holders from JSON text passed in; both go
 * through parseStringValues and parseLabels. All state is static, so a load changes what every
 * caller sees, and the getters return empty maps until a loader has run.
 */
package com.belralor.com;

import android.content.Context;

import com.fenmevia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UiConfig {


    /**
     * Each holder starts with two empty maps and is updated by swapping in new maps, so a holder
     * fetched earlier sees a reload, while a map fetched before a reload keeps the old values.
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
    /**
     * Filled from the same video_id section as videoId, but only when that key exists; otherwise
     * it keeps its earlier maps.
     */
    private static DualMapHolder conditionalVideoId = new DualMapHolder();

    /**
     * Fallback holders mirror the main ones and are filled only by loadFallbackUiConfigs; neither
     * set is read while the other is loaded.
     */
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

    /**
     * Getters return the holder itself, not a copy, so a change a caller makes to its maps is seen
     * by every other caller.
     */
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

    public static DualMapHolder getFallbackVideoConference() {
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
     * Only the JSONObject constructor throws JSONException here, because optJSONObject returns
     * null instead of throwing; invalid JSON therefore leaves every holder as it was, while valid
     * JSON replaces each section listed below.
     */
    public static void loadUiConfigs(Context context) {
        String jsonString = CommonUtils.readStringFromAssetFile(context, "evolv_ui_config.json");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing key, or a value that is not an object, makes optJSONObject return null;
            // both parsers then give empty maps, so that section is cleared rather than kept.
            JSONObject idCaptureFrontJson = jsonObject.optJSONObject("id_capture_front");
            // Both maps come from the same object: {"title":"Scan","labels":{"hint":"Hold"}} gives
            // primary {title=Scan} and secondary {hint=Hold}.
            idCaptureFront.setPrimaryMap(parseStringValues(idCaptureFrontJson));
            idCaptureFront.setSecondaryMap(parseLabels(idCaptureFrontJson));

            JSONObject idCaptureBackJson = jsonObject.optJSONObject("id_capture_back");
            idCaptureBack.setPrimaryMap(parseStringValues(idCaptureBackJson));
            idCaptureBack.setSecondaryMap(parseLabels(idCaptureBackJson));

            JSONObject documentCaptureJson = jsonObject.optJSONObject("document_capture");
            documentCapture.setPrimaryMap(parseStringValues(documentCaptureJson));
            documentCapture.setSecondaryMap(parseLabels(documentCaptureJson));

            JSONObject idCaptureSlantJson = jsonObject.optJSONObject("id_capture_slant");
            idCaptureSlant.setPrimaryMap(parseStringValues(idCaptureSlantJson));
            idCaptureSlant.setSecondaryMap(parseLabels(idCaptureSlantJson));

            JSONObject snippetCaptureJson = jsonObject.optJSONObject("snippet_capture");
            snippetCapture.setPrimaryMap(parseStringValues(snippetCaptureJson));
            snippetCapture.setSecondaryMap(parseLabels(snippetCaptureJson));

            JSONObject faceCaptureJson = jsonObject.optJSONObject("face_capture");
            faceCapture.setPrimaryMap(parseStringValues(faceCaptureJson));
            faceCapture.setSecondaryMap(parseLabels(faceCaptureJson));

            JSONObject cameraFingerCaptureJson = jsonObject.optJSONObject("camera_finger_capture");
            cameraFingerCapture.setPrimaryMap(parseStringValues(cameraFingerCaptureJson));
            cameraFingerCapture.setSecondaryMap(parseLabels(cameraFingerCaptureJson));

            JSONObject secondaryIdCaptureFrontJson = jsonObject.optJSONObject("secondary_id_capture_front");
            secondaryIdCaptureFront.setPrimaryMap(parseStringValues(secondaryIdCaptureFrontJson));
            secondaryIdCaptureFront.setSecondaryMap(parseLabels(secondaryIdCaptureFrontJson));

            JSONObject secondaryIdCaptureBackJson = jsonObject.optJSONObject("secondary_id_capture_back");
            secondaryIdCaptureBack.setPrimaryMap(parseStringValues(secondaryIdCaptureBackJson));
            secondaryIdCaptureBack.setSecondaryMap(parseLabels(secondaryIdCaptureBackJson));

            JSONObject barcodeCaptureJson = jsonObject.optJSONObject("barcode_capture");
            barcodeCapture.setPrimaryMap(parseStringValues(barcodeCaptureJson));
            barcodeCapture.setSecondaryMap(parseLabels(barcodeCaptureJson));

            JSONObject voiceRecordingJson = jsonObject.optJSONObject("voice_recording");
            voiceRecording.setPrimaryMap(parseStringValues(voiceRecordingJson));
            voiceRecording.setSecondaryMap(parseLabels(voiceRecordingJson));

            JSONObject signatureCaptureJson = jsonObject.optJSONObject("signature_capture");
            signatureCapture.setPrimaryMap(parseStringValues(signatureCaptureJson));
            signatureCapture.setSecondaryMap(parseLabels(signatureCaptureJson));

            JSONObject videoConferencingJson = jsonObject.optJSONObject("video_conferencing");
            videoConferencing.setPrimaryMap(parseStringValues(videoConferencingJson));
            videoConferencing.setSecondaryMap(parseLabels(videoConferencingJson));

            JSONObject videoIdJson = jsonObject.optJSONObject("video_id");
            videoId.setPrimaryMap(parseStringValues(videoIdJson));
            videoId.setSecondaryMap(parseLabels(videoIdJson));

            // has is true even when video_id maps to a non-object, and then conditionalVideoId is
            // cleared like videoId; when the key is absent, videoId is cleared but
            // conditionalVideoId keeps its earlier maps.
            if (jsonObject.has("video_id")) {
                JSONObject conditionalVideoIdJson = jsonObject.optJSONObject("video_id");
                conditionalVideoId.setPrimaryMap(parseStringValues(conditionalVideoIdJson));
                conditionalVideoId.setSecondaryMap(parseLabels(conditionalVideoIdJson));
            }




        } catch (JSONException e) {
            // Printed and swallowed, so unreadable asset JSON leaves the previous settings, or the
            // initial empty maps, in place.
            e.printStackTrace();
        }
    }

    /**
     * Keeps only values that are JSON strings; numbers, booleans, arrays, JSON null and nested
     * objects such as labels are skipped. {"title":"Scan","size":12,"labels":{}} gives
     * {title=Scan}, and a null section gives an empty map, never null.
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
     * Loads the same way as loadUiConfigs, but from text supplied by the caller into the fallback
     * holders; the video conference section is read from the video_conference key rather than
     * video_conferencing, and there is no conditional video_id step.
     */
    public static void loadFallbackUiConfigs(String jsonConfig) {
        try {
            // Invalid text throws here, before any fallback holder is touched, so all of them keep
            // their earlier maps.
            JSONObject jsonObject = new JSONObject(jsonConfig);

            JSONObject idCaptureFrontJson = jsonObject.optJSONObject("id_capture_front");
            fallbackIdCaptureFront.setPrimaryMap(parseStringValues(idCaptureFrontJson));
            fallbackIdCaptureFront.setSecondaryMap(parseLabels(idCaptureFrontJson));

            JSONObject idCaptureBackJson = jsonObject.optJSONObject("id_capture_back");
            fallbackIdCaptureBack.setPrimaryMap(parseStringValues(idCaptureBackJson));
            fallbackIdCaptureBack.setSecondaryMap(parseLabels(idCaptureBackJson));

            JSONObject documentCaptureJson = jsonObject.optJSONObject("document_capture");
            fallbackDocumentCapture.setPrimaryMap(parseStringValues(documentCaptureJson));
            fallbackDocumentCapture.setSecondaryMap(parseLabels(documentCaptureJson));

            JSONObject idCaptureSlantJson = jsonObject.optJSONObject("id_capture_slant");
            fallbackIdCaptureSlant.setPrimaryMap(parseStringValues(idCaptureSlantJson));
            fallbackIdCaptureSlant.setSecondaryMap(parseLabels(idCaptureSlantJson));

            JSONObject snippetCaptureJson = jsonObject.optJSONObject("snippet_capture");
            fallbackSnippetCapture.setPrimaryMap(parseStringValues(snippetCaptureJson));
            fallbackSnippetCapture.setSecondaryMap(parseLabels(snippetCaptureJson));

            JSONObject faceCaptureJson = jsonObject.optJSONObject("face_capture");
            fallbackFaceCapture.setPrimaryMap(parseStringValues(faceCaptureJson));
            fallbackFaceCapture.setSecondaryMap(parseLabels(faceCaptureJson));

            JSONObject cameraFingerCaptureJson = jsonObject.optJSONObject("camera_finger_capture");
            fallbackCameraFingerCapture.setPrimaryMap(parseStringValues(cameraFingerCaptureJson));
            fallbackCameraFingerCapture.setSecondaryMap(parseLabels(cameraFingerCaptureJson));

            JSONObject secondaryIdCaptureFrontJson = jsonObject.optJSONObject("secondary_id_capture_front");
            fallbackSecondaryIdCaptureFront.setPrimaryMap(parseStringValues(secondaryIdCaptureFrontJson));
            fallbackSecondaryIdCaptureFront.setSecondaryMap(parseLabels(secondaryIdCaptureFrontJson));

            JSONObject secondaryIdCaptureBackJson = jsonObject.optJSONObject("secondary_id_capture_back");
            fallbackSecondaryIdCaptureBack.setPrimaryMap(parseStringValues(secondaryIdCaptureBackJson));
            fallbackSecondaryIdCaptureBack.setSecondaryMap(parseLabels(secondaryIdCaptureBackJson));

            JSONObject barcodeCaptureJson = jsonObject.optJSONObject("barcode_capture");
            fallbackBarcodeCapture.setPrimaryMap(parseStringValues(barcodeCaptureJson));
            fallbackBarcodeCapture.setSecondaryMap(parseLabels(barcodeCaptureJson));

            JSONObject voiceRecordingJson = jsonObject.optJSONObject("voice_recording");
            fallbackVoiceRecording.setPrimaryMap(parseStringValues(voiceRecordingJson));
            fallbackVoiceRecording.setSecondaryMap(parseLabels(voiceRecordingJson));

            JSONObject signatureCaptureJson = jsonObject.optJSONObject("signature_capture");
            fallbackSignatureCapture.setPrimaryMap(parseStringValues(signatureCaptureJson));
            fallbackSignatureCapture.setSecondaryMap(parseLabels(signatureCaptureJson));

            JSONObject videoConferenceJson = jsonObject.optJSONObject("video_conference");
            fallbackVideoConference.setPrimaryMap(parseStringValues(videoConferenceJson));
            fallbackVideoConference.setSecondaryMap(parseLabels(videoConferenceJson));


            JSONObject videoIdJson = jsonObject.optJSONObject("video_id");
            fallbackVideoId.setPrimaryMap(parseStringValues(videoIdJson));
            fallbackVideoId.setSecondaryMap(parseLabels(videoIdJson));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Collects the entries of every key equal to labels ignoring case, such as Labels or LABELS;
     * when two such keys share an entry name, the one iterated later wins. optString turns values
     * into text, so {"labels":{"hint":"Hold","count":3}} gives {hint=Hold, count=3}, and a null
     * section gives an empty map.
     */
    private static HashMap<String, String> parseLabels(JSONObject json) {
        HashMap<String, String> result = new HashMap<>();
        if (json == null) return result;

        // Walks every top-level key because the match ignores case; a direct lookup of labels
        // would miss Labels.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (key.equalsIgnoreCase("labels") && value instanceof JSONObject) {
                // A value that is not a JSON object (text, a number, JSON null) is skipped, as a
                // section that is not an object is.
                JSONObject labelsObj = (JSONObject) value;
                Iterator<String> labelKeys = labelsObj.keys();
                while (labelKeys.hasNext()) {
                    String labelKey = labelKeys.next();
                    result.put(labelKey, labelsObj.optString(labelKey, ""));
                }
            }
        }
        return result;
    }

}
