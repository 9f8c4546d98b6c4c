package com.belralor.com;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

/**
 * Plays drawable frames one after another on an ImageView.
 */
public class FrameAnimator {

    /**
     * Shows frames on imageView, frameDurationMs each; loops unless oneShot. onStart runs when the
     * animation starts and onEnd (one-shot only) after the last frame; either may be null.
     */
    public static void animate(int[] frames, ImageView imageView, Runnable onStart, Runnable onEnd, int frameDurationMs, boolean oneShot) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int frame : frames) {
            animation.addFrame(imageView.getContext().getResources().getDrawable(frame, null), frameDurationMs);
        }
        animation.setOneShot(oneShot);
        imageView.setImageDrawable(animation);
        animation.start();
        if (onStart != null) {
            onStart.run();
        }
        if (oneShot && onEnd != null) {
            imageView.postDelayed(onEnd, (long) frameDurationMs * frames.length);
        }
    }
}
