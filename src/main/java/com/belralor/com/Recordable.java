package com.belralor.com;

/**
 * A captured biometric template (for example one finger image) kept by SessionStore under its
 * tag. SessionStore.addTemplate replaces the data with its encrypted form.
 */
public class Recordable {
    private String data;
    private final String tagId;
    private final String index;
    private final String format;
    private final String extra;
    private final String type;

    public Recordable(String data, String tagId, String index, String format, String extra, String type) {
        this.data = data;
        this.tagId = tagId;
        this.index = index;
        this.format = format;
        this.extra = extra;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * A copy of this template holding other data; this one keeps its own.
     */
    public Recordable withData(String data) {
        return new Recordable(data, tagId, index, format, extra, type);
    }
}
