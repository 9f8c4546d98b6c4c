package com.fenmevia.client;

/**
 * Kinds of captured images. The name is the key under which an image is stored and reported.
 */
public enum ImageType {
    FRONT, BACK, FRONT_PROCESSED, BACK_PROCESSED, FRONT_SECONDARY, BACK_SECONDARY,
    AUTOFILL_FRONT, VIDEO_ID_FRONT, VIDEO_ID_BACK, SLANTED_IMAGE_CAPTURE, SNIPPET_CAPTURE,
    POA_IMAGE, BANK_STATEMENT, BIRTH_CERTIFICATE, GENERIC_DOCUMENT
}
