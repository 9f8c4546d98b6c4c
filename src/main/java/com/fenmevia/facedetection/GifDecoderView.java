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
    private boolean playing = false;
    private GifDecoder decoder;

    final Handler handler = new Handler();
    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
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
        handler.removeCallbacks(frameUpdater);
        super.onDetachedFromWindow();
    }

    public void playGif(final InputStream istream) {

        decoder = new GifDecoder();
        decoder.read(istream);
        playing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final int n = decoder.getFrameCount();
                final int ntimes = decoder.getLoopCount();
                int repetitionCounter = 0;

                do {
                    for (int i = 0; i < n; i++) {
                        currentFrame = decoder.getFrame(i);
                        int t = decoder.getDelay(i);

                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(t-1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(ntimes != 0) {
                        repetitionCounter ++;
                    }
                } while (playing && (repetitionCounter <= ntimes));
            }
        }).start();
    }

    public void stopGif(){
        this.playing = false;
    }
}
