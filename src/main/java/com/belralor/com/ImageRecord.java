package com.belralor.com;

/**
 * One captured ID image as kept in FormKeyManager.idImageCache: the encrypted Base64 data with
 * the type and format it was captured in.
 */
public class ImageRecord {
    public static final String DEFAULT_TYPE = "data:image/jpeg;base64";
    public static final String DEFAULT_FORMAT = "JPEG";

    public String type;
    public String data;
    public String format;

    public ImageRecord(String type, String data, String format) {
        this.type = type;
        this.data = data;
        this.format = format;
    }
}
