package com.CalveRia;

import java.util.ArrayList;
import java.util.List;

/**
 * One XSLT row read by GenerateXsltTask: the stylesheet (Base64) that turns the raw barcode text of
 * a document into fields, and the document it applies to (country, state, document type, side).
 * The barcode types come from the matching Template. The downloaded rows are kept in XsltList.
 */
public class XsltFormat {
    public static List<XsltFormat> XsltList = new ArrayList<>();

    private final String code;
    private final String matchPattern;
    private final String xslt;
    private final String isDisabled;
    private final String documentTypeId;
    private final String countryCode;
    private final String state;
    private final String side;
    private List<String> barcodeTypeFromTemplate;

    public XsltFormat(String code, String matchPattern, String xslt, String isDisabled, String documentTypeId, String countryCode, String state, String side) {
        this.code = code;
        this.matchPattern = matchPattern;
        this.xslt = xslt;
        this.isDisabled = isDisabled;
        this.documentTypeId = documentTypeId;
        this.countryCode = countryCode;
        this.state = state;
        this.side = side;
    }

    public String getXslt() {
        return xslt;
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

    public List<String> getBarcodeTypeFromTemplate() {
        return barcodeTypeFromTemplate;
    }

    public void setBarcodeTypeFromTemplate(List<String> barcodeTypeFromTemplate) {
        this.barcodeTypeFromTemplate = barcodeTypeFromTemplate;
    }
}
