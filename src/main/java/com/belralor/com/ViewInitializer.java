package com.belralor.com;

import android.view.View;

/**
 * Prepares a drawing view found in a layout: it is made to draw itself and is redrawn. A missing
 * view (null) is left alone.
 */
public class ViewInitializer {
    public static void initialize(View view) {
        if (view != null) {
            view.setWillNotDraw(false);
            view.invalidate();
        }
    }
}
