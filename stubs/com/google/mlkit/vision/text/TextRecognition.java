// Stand-in for com.google.mlkit.vision.text.TextRecognition (ML Kit): gives the tesseract-backed
// recognizer (see TextRecognizer).
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
