package com.CalveRia;

import java.util.ArrayList;
import java.util.List;

/**
 * A company document template read by GenerateTemplateTask: which document it is (country, state,
 * document type, side) and the barcode types printed on it. The downloaded templates are kept in
 * templateList.
 */
public class Template {
    public static List<Template> templateList = new ArrayList<>();

    private final String templateId;
    private final String usedAs;
    private final List<String> barcodeType;
    private final String documentTypeId;
    private final String countryCode;
    private final String state;
    private final String side;

    public Template(String templateId, String usedAs, List<String> barcodeType, String documentTypeId, String countryCode, String state, String side) {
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

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getState() {
        return state;
    }

    public String getSide() {
        return side;
    }

    @Override
    public String toString() {
        return templateId + " " + usedAs + " " + countryCode + " " + state + " " + documentTypeId + " " + side + " " + barcodeType;
    }
}
