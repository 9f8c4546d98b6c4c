package com.CalveRia;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the downloaded template list: a document side and the barcode types it carries.
 */
public class Template {
    public static ArrayList<Template> templateList = new ArrayList<>();

    private final String templateId;
    private final String usedAs;
    private final List<String> barcodeType;
    private final String documentTypeId;
    private final String countryCode;
    private final String state;
    private final String side;

    public Template(String templateId, String usedAs, List<String> barcodeType, String documentTypeId,
                    String countryCode, String state, String side) {
        this.templateId = templateId;
        this.usedAs = usedAs;
        this.barcodeType = barcodeType;
        this.documentTypeId = documentTypeId;
        this.countryCode = countryCode;
        this.state = state;
        this.side = side;
    }

    public List<String> getBarcodeType() {
        return barcodeType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public String getState() {
        return state;
    }

    public String getSide() {
        return side;
    }
}
