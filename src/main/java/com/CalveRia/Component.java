package com.CalveRia;

import org.opencv.core.Rect;

/**
 * One field of an OCR layout: its name, the area it covers on the template image, the mask its
 * text is formatted with, and whether spaces in the text are kept.
 */
public class Component {
    private String name = "";
    private String format = "";
    private String preserveSpace = "";
    private Rect componentRect = new Rect();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPreserveSpace(String preserveSpace) {
        this.preserveSpace = preserveSpace;
    }

    public Rect getComponentRect() {
        return componentRect;
    }

    public void setComponentRect(Rect componentRect) {
        this.componentRect = componentRect;
    }
}
