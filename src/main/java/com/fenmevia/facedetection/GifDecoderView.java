/*
 * An ImageView that plays an animated GIF. playGif decodes the whole stream on the calling thread,
 * then starts a worker thread that walks the frames, stores each one in currentFrame and posts
 * frameUpdater to the main-thread Handler to display it. The worker waits each frame's delay
 * before moving on. Playback ends when playing is cleared by stopGif or detachment, or when a
 * later playGif replaces decoder, since each thread checks that decoder still refers to its own
 * instance.
 */
package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belralor.com.GifDecoder;

import java.io.InputStream;

public class GifDecoderView extends ImageView {
    private Bitmap currentFrame;
    private volatile boolean playing = false;
    /**
     * Volatile so worker threads see a replacement at once; the identity comparison lets a newer
     * playGif end the older thread.
     */
    private volatile GifDecoder decoder;

    final Handler handler = new Handler();
    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Guards against drawing a frame whose bitmap was recycled between posting and
            // running.
            if (currentFrame != null && !currentFrame.isRecycled()) {
                setImageBitmap(currentFrame);
            }
        }
    };

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        playing = false;
        // Drops frame updates already queued, so none reaches the view after it leaves the window.
        handler.removeCallbacks(frameUpdater);
        super.onDetachedFromWindow();
    }

    public void playGif(final InputStream istream) {

        final GifDecoder gifDecoder = new GifDecoder();
        decoder = gifDecoder;
        gifDecoder.read(istream);
        playing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int frameCount = gifDecoder.getFrameCount();
                final int loopCount = gifDecoder.getLoopCount();
                int repetitionCounter = 0;

                do {
                    // The decoder check runs every frame, so replacement stops mid-pass. The
                    // playing flag is checked only after a full pass, so stopGif lets the current
                    // pass finish.
                    for (int i = 0; i < frameCount && decoder == gifDecoder; i++) {
                        currentFrame = gifDecoder.getFrame(i);
                        int delay = gifDecoder.getDelay(i);

                        handler.post(frameUpdater);
                        try {
                            // A delay of 0 gives sleep(-1), which throws IllegalArgumentException;
                            // the second catch absorbs it and the next frame follows without
                            // pause.
                            Thread.sleep(delay-1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // A loopCount of 0 never advances the counter, so 0 <= 0 keeps looping until
                    // stopped. With loopCount 2 the counter reaches 1, 2, then 3, ending after
                    // three passes.
                    if(loopCount != 0) {
                        repetitionCounter ++;
                    }
                } while (playing && decoder == gifDecoder && (repetitionCounter <= loopCount));
            }
        }).start();
    }

    public void stopGif(){
        this.playing = false;
    }
}
