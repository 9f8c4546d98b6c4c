package com.CalveRia;

import org.opencv.core.Rect;

/**
 * One field of an OCR layout template: its name, the mask its text must fit, whether spaces are
 * kept, and where it sits on the template.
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
