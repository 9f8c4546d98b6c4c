package com.fenmevia.voicerecording;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF with android.graphics.Movie by invalidating itself after every frame.
 */
public class GifView extends View {
    public Movie movie;
    private int gifResource;
    public long startTime;

    /**
     * Creates a new {@link GifView}.
     *
     * @param context The context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public GifView(Context context) {
        super(context);
    }

    /**
     * Creates a new {@link GifView}.
     *
     * @param context The context the view is running in, through which it
     *                can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The resource id comes from the "src" attribute in the app namespace, or 0 when that
        // attribute is absent.
        loadResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src", 0));
    }

    /**
     * Creates a new {@link GifView}.
     *
     * @param context      The context the view is running in, through which it
     *                     can access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the
     *                     view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default
     *                     values for the view. Can be 0 to not look for defaults.
     */
    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src", 0));
    }

    /**
     * Load image from resources.
     *
     * @param resourceInt image resource id
     */
    private void loadResource(int resourceInt) {
        if (resourceInt == 0)
            return;
        InputStream stream = getContext().getResources().openRawResource(resourceInt);
        // The movie is null when decoding fails, and onDraw then draws nothing.
        try {
            movie = Movie.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        gifResource = resourceInt;
    }

    /**
     * Gets the gif resource.
     */
    public int getGIFResource() {
        return gifResource;
    }

    /**
     * Draws the current frame of the gif and schedules the next one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        // Elapsed time is measured from the first draw. A startTime of 0 means not started, so
        // resetting it to 0 restarts the animation.
        long current = SystemClock.uptimeMillis();
        if (startTime == 0)
            startTime = current;
        if (movie != null) {
            int gifTotalDuration = movie.duration();
            // Elapsed time wraps around the GIF length. For example, a 1200 ms GIF that has run
            // for 3500 ms shows the frame at 1100 ms.
            int gifCurrentPosition = gifTotalDuration == 0 ? 0
                    : (int) ((current - startTime) % gifTotalDuration);
            movie.setTime(gifCurrentPosition);
            // The frame is anchored to the bottom-right corner: each offset is the view size minus
            // the GIF size.
            movie.draw(canvas, getWidth() - movie.width(), getHeight()
                    - movie.height());
            // This requests the next frame, so the view keeps redrawing as long as a movie is
            // loaded.
            invalidate();
        }
    }

    /**
     * Set the gif resource
     *
     * @param resourceInt image resource id
     */
    public void setGIFResource(int resourceInt) {
        gifResource = resourceInt;
        loadResource(gifResource);
    }
}
