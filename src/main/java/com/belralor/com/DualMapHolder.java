/*
 * Holds two string-to-string maps side by side, each read and replaced through its own getter and
 * setter; the getters return the stored map itself, so edits made by a caller change the holder's
 * contents.
 */
package com.belralor.com;

import java.util.HashMap;

public class DualMapHolder {
    private HashMap<String, String> primaryMap = new HashMap<>();
    private HashMap<String, String> secondaryMap = new HashMap<>();

    public HashMap<String, String> getSecondaryMap() {
        return secondaryMap;
    }

    public HashMap<String, String> getPrimaryMap() {
        return primaryMap;
    }

    public void setSecondaryMap(HashMap<String, String> secondaryMap) {
        this.secondaryMap = secondaryMap;
    }

    public void setPrimaryMap(HashMap<String, String> primaryMap) {
        this.primaryMap = primaryMap;
    }
}
