package com.belralor.com;

/**
 * One biometric template kept in the session store under its template key (such as LIFINGER):
 * the data (Base64 image; the store keeps it encrypted), the key, the index of the capture, the
 * capture type (4F for four-finger capture), a note and the kind of data.
 */
public class Recordable {
    private String data;
    private final String key;
    private final String index;
    private final String captureType;
    private final String note;
    private final RecordType type;

    public Recordable(String data, String key, String index, String captureType, String note, RecordType type) {
        this.data = data;
        this.key = key;
        this.index = index;
        this.captureType = captureType;
        this.note = note;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
