/*
 * Defines the fixed event names that AnalyticsManager stores as each record's eventName, and four
 * enums that pair a stage of a flow with the readable text stored under the "eventDescription" key
 * of the event data. Each enum keeps its text in a final field set by its constructor and returns
 * it unchanged from getEventDescriptionName, so the text, not the constant name, is what reaches
 * the database and the upload.
 */
package com.norvino;

public class AnalyticsEvents {
    /**
     * These string values, not the constant names, are written into stored events and sent to the
     * server, so changing a value changes what the backend receives while renaming a constant does
     * not.
     */
    public static final String EVENT_DOWNLOAD_PUBLIC_KEYS = "PublicKeysDownload";
    public static final String EVENT_DOWNLOAD_SEARCH_COMPANY_TEMPLATE = "SearchCompanyTemplateDownload";
    public static final String EVENT_DOWNLOAD_TEMPLATE = "XSLTDownload";
    public static final String EVENT_FINAL_SUBMIT = "FinalSubmit";
    public static final String EVENT_NAME_ID_CAPTURE = "IDCapture";
    public static final String EVENT_NAME_SDK_INITIALIZATION = "SDK_Initialization";
    public static final String EVENT_SELFIE_CAPTURE = "SelfieCapture";
    /**
     * The seven model-download names share the "ModelDownload_" prefix followed by the model they
     * report on, and AnalyticsManager logs each of them with no description.
     */
    public static final String EVENT_MODEL_DOWNLOAD_ID_FOCUS = "ModelDownload_IdFocus";
    public static final String EVENT_MODEL_DOWNLOAD_ID_DOC_DETECTION = "ModelDownload_IdDocDetection";
    public static final String EVENT_MODEL_DOWNLOAD_ID_REALNESS = "ModelDownload_IdRealness";
    public static final String EVENT_MODEL_DOWNLOAD_FACE_FOCUS = "ModelDownload_FaceFocus";
    public static final String EVENT_MODEL_DOWNLOAD_FINGERPRINT = "ModelDownload_FingerPrint";
    public static final String EVENT_MODEL_DOWNLOAD_FACE_LIVENESS = "ModelDownload_FaceLiveness";
    public static final String EVENT_MODEL_DOWNLOAD_FACE_MASK = "ModelDownload_FaceMask";
    /**
     * Has a single stage; logFinalSubmitEvent maps it to its text, and a null stage leaves the
     * description out of the stored data.
     */
    public enum FinalSubmitEventDescription {
        FINAL_SUBMIT_API_CALLED("Server Request API Called");

        private final String finalSubmitDescriptionName;

        private FinalSubmitEventDescription(String name) {
            this.finalSubmitDescriptionName = name;
        }

        public String getEventDescriptionName() {
            return this.finalSubmitDescriptionName;
        }
    }

    /**
     * Several texts here, such as "Face Detected" and "Glare Detected", also occur in
     * SelfieCaptureEventDescription, so a stored description alone does not tell the two flows
     * apart; the event name stored beside it does.
     */
    public enum IDCaptureEventDescription {
        ID_CAPTURE_API_CALLED("IDCapture Method/API Called"),
        INSTRUCTION_SCREEN_SHOWN("InstructionScreen Shown"),
        INSTRUCTION_SCREEN_CONTINUE("InstructionScreen Continue Button Pressed"),
        CAMERA_SCREEN_OPEN("Camera Screen Open"),
        CANCEL_BUTTON_PRESSED("Cancel Button Pressed"),
        REAL_ID_CAPTURED("Real ID Captured"),
        SPOOF_ID_DETECTED("Spoof ID Detected"),
        PREVIEW_SCREEN_OPEN("Preview Screen Open"),
        PREVIEW_SCREEN_RETRY("Preview Screen Retry Button Pressed"),
        PREVIEW_SCREEN_RIGHT_TICK("Preview Screen RightTick Button Pressed"),
        ID_DETECTED("ID Detected"),
        ID_IN_FOCUS("ID inFocus"),
        MRZ_DETECTED("MRZ Detected"),
        BARCODE_DETECTED("Barcode Detected"),
        ID_TYPE_DETECTED("ID Front/Back/Passport Detected"),
        FACE_DETECTED("Face Detected"),
        GLARE_DETECTED("Glare Detected"),
        FINGER_DETECTED("Finger Detected"),
        INITIALIZATION_REQUIRED("Initialization Required");

        private final String idCaptureEventDescriptionName;

        private IDCaptureEventDescription(String description) {
            this.idCaptureEventDescriptionName = description;
        }

        public String getEventDescriptionName() {
            return this.idCaptureEventDescriptionName;
        }
    }

    public enum InitializationEventDescription {
        INITIALIZATION_API_CALLED("Initialization Method/API Called");

        private final String initializationDescriptionName;

        private InitializationEventDescription(String description) {
            this.initializationDescriptionName = description;
        }

        public String getEventDescriptionName() {
            return this.initializationDescriptionName;
        }
    }

    /**
     * Shares its screen and button stages with the ID-capture enum but reports a live face or a
     * spoof instead of a real or spoof ID, adds face-focus and eye open/close stages, and has no
     * MRZ, barcode, ID-type or initialization stages.
     */
    public enum SelfieCaptureEventDescription {
        SELFIE_CAPTURE_API_CALLED("SelfieCapture Method/API Called"),
        INSTRUCTION_SCREEN_SHOWN("InstructionScreen Shown"),
        INSTRUCTION_SCREEN_CONTINUE("InstructionScreen Continue Button Pressed"),
        CAMERA_SCREEN_OPEN("Camera Screen Open"),
        CANCEL_BUTTON_PRESSED("Cancel Button Pressed"),
        LIVE_FACE_CAPTURED("LiveFace Captured"),
        SPOOF_DETECTED("Spoof Detected"),
        PREVIEW_SCREEN_OPEN("Preview Screen Open"),
        PREVIEW_SCREEN_RETRY("Preview Screen Retry Button Pressed"),
        PREVIEW_SCREEN_RIGHT_TICK("Preview Screen RightTick Button Pressed"),
        FACE_DETECTED("Face Detected"),
        FACE_IN_FOCUS("Face inFocus"),
        GLARE_DETECTED("Glare Detected"),
        FINGER_DETECTED("Finger Detected"),
        EYE_OPEN_CLOSE_DETECTED("Eye Open/Close Detected");

        private final String selfieCaptureEventDescriptionName;

        private SelfieCaptureEventDescription(String description) {
            this.selfieCaptureEventDescriptionName = description;
        }

        public String getEventDescriptionName() {
            return this.selfieCaptureEventDescriptionName;
        }
    }
}
