// Stand-in for com.github.mikephil.charting.utils.ColorTemplate (MPAndroidChart).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /** The "holo blue" of Android's Holo theme, as in the library. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
