/*
 * Maps style names, ignoring case, to Android Typeface constants. Unrecognised or null input falls
 * back to the default, because equalsIgnoreCase returns false for null.
 */
package com.belralor.com;

import android.graphics.Typeface;

/**
 * Parsing of various text style options.
 */
public abstract class TextStyles {
  /**
   * For example, "serif" gives Typeface.SERIF, but "bold" gives Typeface.DEFAULT, since only
   * "DEFAULT_BOLD" matches.
   */
  public static Typeface parseTypeface(String typefaceString) {
    if ("SANS_SERIF".equalsIgnoreCase(typefaceString)) {
      return Typeface.SANS_SERIF;
    } else if ("SERIF".equalsIgnoreCase(typefaceString)) {
      return Typeface.SERIF;
    } else if ("MONOSPACE".equalsIgnoreCase(typefaceString)) {
      return Typeface.MONOSPACE;
    } else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceString)) {
      return Typeface.DEFAULT_BOLD;
    } else {
      return Typeface.DEFAULT;
    }
  }

  /**
   * Returns an int style flag. For example, "Bold_Italic" gives Typeface.BOLD_ITALIC, and any
   * unknown text gives NORMAL.
   */
  public static int parseTextStyle(String textStyle) {
    if ("NORMAL".equalsIgnoreCase(textStyle)) {
      return Typeface.NORMAL;
    } else if ("BOLD".equalsIgnoreCase(textStyle)) {
      return Typeface.BOLD;
    } else if ("ITALIC".equalsIgnoreCase(textStyle)) {
      return Typeface.ITALIC;
    } else if ("BOLD_ITALIC".equalsIgnoreCase(textStyle)) {
      return Typeface.BOLD_ITALIC;
    } else {
      return Typeface.NORMAL;
    }
  }
}
