package com.belralor.com;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Plays drawable frames on an ImageView.
 */
public abstract class FrameAnimator {

    /**
     * Shows frames one after the other, each for frameDuration ms, looping unless oneShot. onStart
     * runs when the animation starts and onEnd, for a one-shot animation, after its last frame;
     * either may be null.
     */
    public static void animate(int[] frames, ImageView imageView, Runnable onStart, Runnable onEnd, int frameDuration, boolean oneShot) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int frame : frames) {
            Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), frame);
            if (drawable != null) {
                animation.addFrame(drawable, frameDuration);
            }
        }
        animation.setOneShot(oneShot);
        imageView.setImageDrawable(animation);
        animation.start();
        if (onStart != null) {
            onStart.run();
        }
        if (oneShot && onEnd != null) {
            imageView.postDelayed(onEnd, (long) frameDuration * frames.length);
        }
    }
}
