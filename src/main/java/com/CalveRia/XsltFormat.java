package com.CalveRia;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the downloaded barcode XSLT list: the document it applies to, the XSLT that turns a
 * barcode's text into ID fields, and the barcode types its template lists.
 */
public class XsltFormat {
    public static ArrayList<XsltFormat> XsltList = new ArrayList<>();

    private final String code;
    private final String matchPattern;
    private final String xslt;
    private final String disable;
    private final String documentTypeId;
    private final String countryCode;
    private final String state;
    private final String side;
    private List<String> barcodeTypeFromTemplate;

    public XsltFormat(String code, String matchPattern, String xslt, String disable, String documentTypeId,
                      String countryCode, String state, String side) {
        this.code = code;
        this.matchPattern = matchPattern;
        this.xslt = xslt;
        this.disable = disable;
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

    public void setBarcodeTypeFromTemplate(List<String> barcodeTypes) {
        this.barcodeTypeFromTemplate = barcodeTypes;
    }
}
