// Stand-in for com.google.mlkit.vision.text.Text (ML Kit text recognition): recognised text as
// blocks of lines of elements (words), each with its text; blocks also carry their corner points.
// Filled by the stand-in TextRecognizer from tesseract's output.
package com.google.mlkit.vision.text;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public String getText() {
        return join(blocks, "\n");
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Blocks here give corner points but no getBoundingBox, which ML Kit's TextBlock has.
     */
    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();
        private final Point[] corners;

        TextBlock(Point[] corners) {
            this.corners = corners;
        }

        public String getText() {
            return join(lines, "\n");
        }

        public List<Line> getLines() {
            return lines;
        }

        public Point[] getCornerPoints() {
            return corners;
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /**
     * Lines here carry no corner points or bounding box, unlike ML Kit's Line.
     */
    public static class Line {
        private final List<Element> elements = new ArrayList<>();

        public String getText() {
            return join(elements, " ");
        }

        public List<Element> getElements() {
            return elements;
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static String join(List<?> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }
}
