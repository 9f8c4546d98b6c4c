package com.belralor.com;

/**
 * The downloadable model types whose key ids are kept in preferences. Each constant's name is the
 * preference key that SessionStore.savePreferenceByKey writes and loadPreferenceByKey reads.
 */
public enum ModelIds {
    ID_REALNESS_TRAINING_MODEL,
    ID_DOC_DETECT_MODEL,
    ID_FOCUS_MODEL,
    PASSIVE_FACE_TRAINING_MODEL,
    FACE_FOCUS_MODEL,
    PASSIVE_FACE_MASK_TRAINING_MODEL,
    FP_DETECTION_MODEL
}
