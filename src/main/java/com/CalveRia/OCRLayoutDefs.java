package com.CalveRia;

import org.opencv.core.Size;

import java.util.ArrayList;

/**
 * An OCR layout template of one document side: which document it fits, its size and the fields
 * read from it. GetTemplateInfoTask fills OCRLayoutDefsList from the downloaded templates.
 */
public class OCRLayoutDefs {
    public static ArrayList<OCRLayoutDefs> OCRLayoutDefsList = new ArrayList<>();

    private String name = "";
    private boolean mrzPresent;
    private String countryCode = "";
    private String mrzCountryCode = "";
    private String documentTypeCode = "";
    private String side = "";
    private String state = "";
    private Size size = new Size();
    private String templateId = "";
    private final ArrayList<Component> components = new ArrayList<>();

    public ArrayList<Component> getComponents() {
        return components;
    }

    /**
     * The component whose name contains "MRZ", or null.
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

    public boolean getMRZPresent() {
        return mrzPresent;
    }

    public void setMRZPresent(boolean mrzPresent) {
        this.mrzPresent = mrzPresent;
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

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
