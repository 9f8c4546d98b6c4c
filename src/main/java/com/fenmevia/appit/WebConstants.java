/*
 * Bundle keys read by the SDK's capture screens. Every constant's value is exactly its own name,
 * so a host that puts the literal string in the bundle is read the same as one using the constant.
 */
package com.fenmevia.appit;

/**
 * Keys of the settings a host app puts in the bundle it starts a capture screen with.
 */
public class WebConstants {

    /**
     * Keys are matched as exact, case-sensitive strings; a near spelling is a different, unread
     * entry.
     */
    public static final String AUTO_CAPTURE_TIMEOUT_SECS = "AUTO_CAPTURE_TIMEOUT_SECS";
    public static final String CAPTURE_BUTTON_DELAY = "CAPTURE_BUTTON_DELAY";
    public static final String CAPTURE_TIMEOUT = "CAPTURE_TIMEOUT";
    public static final String DISABLE_CAPTURE_TIMER = "DISABLE_CAPTURE_TIMER";
    public static final String FOCUS_SCORE = "FOCUS_SCORE";
    public static final String FOCUS_THRESHOLD = "FOCUS_THRESHOLD";
    public static final String GLARE_PERCENT_THRESHOLD = "GLARE_PERCENT_THRESHOLD";
    public static final String GLARE_THRESHOLD = "GLARE_THRESHOLD";
    public static final String ID_HEIGHT = "ID_HEIGHT";
    public static final String ID_PORTRAIT = "ID_PORTRAIT";
    public static final String ID_WIDTH = "ID_WIDTH";
    public static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";
    public static final String IMAGE_TYPE = "IMAGE_TYPE";
    public static final String IMAGE_WIDTH = "IMAGE_WIDTH";
    public static final String IS_PORTRAIT = "IS_PORTRAIT";
    /**
     * Distinct from GLARE_THRESHOLD and MIN_GLARE_THRESHOLD: the three are separate bundle
     * entries, and setting one leaves the others unset.
     */
    public static final String KEY_GLARE_THRESHOLD = "KEY_GLARE_THRESHOLD";
    /**
     * Likewise separate from IMAGE_HEIGHT and IMAGE_WIDTH, and from TARGET_HEIGHT_KEY and
     * TARGET_WIDTH_KEY.
     */
    public static final String KEY_IMAGE_HEIGHT = "KEY_IMAGE_HEIGHT";
    public static final String KEY_IMAGE_WIDTH = "KEY_IMAGE_WIDTH";
    public static final String KEY_MANUAL_CAPTURE_DELAY = "KEY_MANUAL_CAPTURE_DELAY";
    public static final String KEY_SNIPPET_CAPTURE = "KEY_SNIPPET_CAPTURE";
    public static final String LIGHT_SCORE = "LIGHT_SCORE";
    public static final String LIGHT_THRESHOLD = "LIGHT_THRESHOLD";
    public static final String LINE_SPACING = "LINE_SPACING";
    public static final String MANUAL_CAPTURE = "MANUAL_CAPTURE";
    public static final String MAX_GLARE_PERCENT = "MAX_GLARE_PERCENT";
    public static final String MIN_FOCUS_THRESHOLD = "MIN_FOCUS_THRESHOLD";
    public static final String MIN_GLARE_THRESHOLD = "MIN_GLARE_THRESHOLD";
    public static final String MIN_LIGHT_THRESHOLD = "MIN_LIGHT_THRESHOLD";
    public static final String OPTION_FLAG = "OPTION_FLAG";
    public static final String PORTRAIT_MODE = "PORTRAIT_MODE";
    public static final String ROTATE_IMAGE = "ROTATE_IMAGE";
    public static final String SHARP_FOCUS_THRESHOLD = "SHARP_FOCUS_THRESHOLD";
    public static final String SHOW_TITLE = "SHOW_TITLE";
    public static final String TARGET_HEIGHT_KEY = "TARGET_HEIGHT_KEY";
    public static final String TARGET_WIDTH_KEY = "TARGET_WIDTH_KEY";
    public static final String TEMPLATE_HEIGHT = "TEMPLATE_HEIGHT";
    public static final String TEMPLATE_WIDTH = "TEMPLATE_WIDTH";
    public static final String TIMEOUT_SECONDS = "TIMEOUT_SECONDS";

    // Keys the capture screens share under short names.
    public static final String b = "b";
    /**
     * Each short key's value is its own one-letter name; there is no constant for e.
     */
    public static final String c = "c";
    public static final String d = "d";
    public static final String f = "f";
    public static final String g = "g";
    public static final String h = "h";
    public static final String i = "i";
    public static final String j = "j";
    public static final String k = "k";
    /**
     * A bundle entry under any of these short keys is read under that single letter, so a host
     * entry using the same letter shares its slot.
     */
    public static final String l = "l";

    /** Video conference details a host app hands in for the generic service call; blank when none. */
    public static String videoConferenceInfo = "";
}
