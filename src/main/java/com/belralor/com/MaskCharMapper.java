package com.belralor.com;

/**
 * Mends the characters OCR confuses between letters and digits, for positions a mask says must
 * be a letter ('A') or a digit ('N'). Characters with no look-alike are returned unchanged.
 */
public class MaskCharMapper {

    private static final String DIGITS = "012568";
    private static final String LETTERS = "OIZSGB";

    public static char toAlpha(char c) {
        int i = DIGITS.indexOf(c);
        return i >= 0 ? LETTERS.charAt(i) : c;
    }

    public static char toNumeric(char c) {
        switch (c) {
            case 'O':
            case 'Q':
            case 'D':
                return '0';
            case 'I':
            case 'L':
                return '1';
            case 'Z':
                return '2';
            case 'S':
                return '5';
            case 'G':
                return '6';
            case 'B':
                return '8';
            default:
                return c;
        }
    }
}
