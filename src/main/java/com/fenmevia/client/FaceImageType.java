package com.fenmevia.client;

/**
 * Which face image a request sends: the captured face, its oval crop or the processed face.
 */
public enum FaceImageType {
    FACE("FACE"), OVAL_FACE("OVAL_FACE"), PROCESSED_FACE("PROCESSED_FACE");

    private final String faceImageType;

    FaceImageType(String faceImageType) {
        this.faceImageType = faceImageType;
    }

    public String getFaceImageType() {
        return faceImageType;
    }
}
