package com.fenmevia.client;

/**
 * ID document types with their own capture rules, by the id type code the host app passes.
 */
public enum IdType {
    PASSPORT("PP");

    private final String idType;

    IdType(String idType) {
        this.idType = idType;
    }

    public String getIdType() {
        return idType;
    }
}
