package com.fenmevia.appit;

import android.os.Environment;

import com.fenmevia.client.ResponseStatusCode;

import java.io.File;

/**
 * Fixed names and paths the SDK works with, and the few values its tasks hand each other.
 */
public class Constants {

    /** Application code sent in every request to the verification server. */
    public static final String APP_CODE = "IMAGEPROCESSING";

    /** Root folder of everything the SDK writes. */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "ImageProcessing";

    public static final String ID_VALIDATION_PATH = BASE_PATH + File.separator + "idvalidation";
    public static final String IDVALIDATION_IDMISSION_BASE_PATH = ID_VALIDATION_PATH;
    public static final String ID_TEMPLATE_PATH = BASE_PATH + File.separator + "templates";
    /** Ends with a separator: a file name is appended directly. */
    public static final String FINGERPRINT_PATH = BASE_PATH + File.separator + "fingerprint" + File.separator;
    public static final String FOUR_FINGER_PATH = BASE_PATH + File.separator + "fourfinger";

    // Cascade files the face detection screen loads.
    public static final String CASCADE_PATH = BASE_PATH + File.separator + "cascade" + File.separator;
    public static final String FACE_CASCADE_FILEPATH = CASCADE_PATH + "haarcascade_frontalface_alt.xml";
    public static final String EYE_TREE_EYEGLASSES_CASCADE_FILEPATH = CASCADE_PATH + "haarcascade_eye_tree_eyeglasses.xml";
    public static final String HAAR_CASCADE_EYE_FILEPATH = CASCADE_PATH + "haarcascade_eye.xml";
    public static final String MOUTH_FILEPATH = CASCADE_PATH + "haarcascade_mcs_mouth.xml";
    public static final String NOSE_CASCADE_FILEPATH = CASCADE_PATH + "haarcascade_mcs_nose.xml";

    // Encrypted models. Each model folder ends with a separator; a model is kept in a sub folder
    // (the directory name, or a name made from the model's key) under its file name.
    private static final String MODEL_PATH = BASE_PATH + File.separator + "models" + File.separator;
    public static final String ENCRYPTED_FACE_MODEL_PATH = MODEL_PATH + "face" + File.separator;
    public static final String ENCRYPTED_FACE_FOCUS_MODEL_PATH = MODEL_PATH + "facefocus" + File.separator;
    public static final String ENCRYPTED_FACE_MASK_MODEL_PATH = MODEL_PATH + "facemask" + File.separator;
    public static final String ENCRYPTED_FOCUS_MODEL_PATH = MODEL_PATH + "focus" + File.separator;
    public static final String ENCRYPTED_FP_MODEL_PATH = MODEL_PATH + "fingerprint" + File.separator;
    public static final String ENCRYPTED_ID_DOC_MODEL_PATH = MODEL_PATH + "iddoc" + File.separator;
    public static final String ENCRYPTED_ID_MODEL_PATH = MODEL_PATH + "id" + File.separator;

    // The folder of the current downloaded model under each path: "<Type>_<key id>", the key ids
    // being those DataDownloadTask asks for. After a download, FileUtils.clearSubdirectories keeps
    // this folder and removes the others (older keys, the bundled model).
    public static final String ENCRYPTION_DIRECTORY_NAME = "PassiveFaceTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";
    public static final String ENCRYPTION_FACE_FOCUS_DIRECTORY_NAME = "FaceFocusTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";
    public static final String ENCRYPTION_FACE_MASK_DIRECTORY_NAME = "PassiveFaceMaskTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";
    public static final String ENCRYPTION_FOCUS_DIRECTORY_NAME = "FocusTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";
    public static final String ENCRYPTION_FP_DIRECTORY_NAME = "FPDetectionModel_UNIQUE_KEY_ID_6592_20250211010347";
    public static final String ENCRYPTION_ID_DIRECTORY_NAME = "IDTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";
    public static final String ENCRYPTION_ID_DOC_DIRECTORY_NAME = "IDDocTrainingModel_UNIQUE_KEY_ID_6063_20251127022450";

    public static final String ENCRYPTION_FACE_MODAL_NAME = "face_model.enc";
    public static final String ENCRYPTION_FACE_FOCUS_MODEL_NAME = "face_focus_model.enc";
    public static final String ENCRYPTION_FACE_MASK_MODAL_NAME = "face_mask_model.enc";
    public static final String ENCRYPTION_FOCUS_MODAL_NAME = "focus_model.enc";
    public static final String ENCRYPTION_FP_MODAL_NAME = "fp_model.enc";
    public static final String ENCRYPTION_ID_DOC_MODAL_NAME = "id_doc_model.enc";
    public static final String ENCRYPTION_ID_MODAL_NAME = "id_model.enc";

    /** Status the last server call ended with; null when it gave none. */
    public static ResponseStatusCode ServerResponseStatusCode = null;

    /** Message of the last unhandled exception of a server call, appended to its status message. */
    public static String UNHANDLED_EXCEPTION_MSG = "";

    /** Paths of the fingerprint files written so far. */
    public static String MatchData = "";
}
