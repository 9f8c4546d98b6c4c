package com.belralor.com;

import org.opencv.core.Rect;

/**
 * The entries of a template's frame list are the field rectangles of the template.
 */
public class TemplateEntry {

    /**
     * Throws ClassCastException when entry is not a template field rectangle.
     */
    public static void cast(Object entry) {
        Rect.class.cast(entry);
    }
}
