package com.CalveRia;

import org.opencv.core.Size;

import java.util.ArrayList;

/**
 * An OCR layout downloaded by GetTemplateInfoTask: the document it belongs to (country, state,
 * document type, side), the template image size its component areas refer to, and the components.
 * The downloaded layouts are kept in OCRLayoutDefsList.
 */
public class OCRLayoutDefs {
    public static ArrayList<OCRLayoutDefs> OCRLayoutDefsList = new ArrayList<>();

    private String name = "";
    private String templateId = "";
    private String countryCode = "";
    private String mrzCountryCode = "";
    private String documentTypeCode = "";
    private String side = "";
    private String state = "";
    private boolean mrzPresent;
    private Size size = new Size();
    private final ArrayList<Component> components = new ArrayList<>();

    public ArrayList<Component> getComponents() {
        return components;
    }

    /**
     * The component that holds the machine-readable zone (its name contains "MRZ", any case), or
     * null when the layout has none.
     */
    public Component getMrzComponent() {
        for (Component component : components) {
            if (component.getName() != null && component.getName().toUpperCase().contains("MRZ")) {
                return component;
            }
        }
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMrzCountryCode(String mrzCountryCode) {
        this.mrzCountryCode = mrzCountryCode;
    }

    public String getDocumentTypeCode() {
        return documentTypeCode;
    }

    public void setDocumentTypeCode(String documentTypeCode) {
        this.documentTypeCode = documentTypeCode;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean getMRZPresent() {
        return mrzPresent;
    }

    public void setMRZPresent(boolean mrzPresent) {
        this.mrzPresent = mrzPresent;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
