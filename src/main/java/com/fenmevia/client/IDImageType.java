package com.fenmevia.client;

/**
 * Which ID image a face matching request uses when the host app asks for the processed one.
 */
public enum IDImageType {
    PROCESSED_ID_FRONT("PROCESSED_ID_FRONT");

    private final String idImageType;

    IDImageType(String idImageType) {
        this.idImageType = idImageType;
    }

    public String getIDImageType() {
        return idImageType;
    }
}
