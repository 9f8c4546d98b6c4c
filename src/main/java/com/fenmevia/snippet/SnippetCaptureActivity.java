/*
 * Decodes the stored base64 document image and shows it in a SelectionView, with Cancel and OK
 * buttons laid over it. SelectionView keeps its rectangle in bitmap pixels and converts touches
 * with the same fit factor it draws with, so cut() crops the original bitmap directly. Every exit,
 * including the early failure in onCreate, goes through finishWithResult, which reports to a
 * listener and then calls finish().
 */
package com.fenmevia.snippet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.imageprocessing.R;

import java.util.HashMap;

/**
 * Cuts a snippet out of the document image a capture screen stored in the session: the user drags
 * a rectangle over the image (the whole image at first) and confirms; the cut-out goes to the
 * snippet listener as base64 JPEG under SNIPPET_CAPTURE. Cancelling, Back, or a missing image
 * report IMAGE_NOT_CAPTURED with an empty map.
 */
public class SnippetCaptureActivity extends AppCompatActivity {

    private Bitmap documentBitmap;
    private SelectionView selectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stored = SessionStore.getSnippetImage();
        documentBitmap = StringHelper.isBlank(stored) ? null : ImageUtils2.decodeBase64ToBitmap(stored);
        if (documentBitmap == null) {
            finishWithResult(new HashMap<>(), ResponseStatusCode.IMAGE_NOT_CAPTURED);
            // Returning here matters because SelectionView reads the bitmap's width and height, so
            // building the views with a null bitmap would throw. Blank text is never decoded, and
            // a null decode takes the same failure path.
            return;
        }
        FrameLayout root = new FrameLayout(this);
        selectionView = new SelectionView(this, documentBitmap);
        root.addView(selectionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> finishWithResult(new HashMap<>(), ResponseStatusCode.IMAGE_NOT_CAPTURED));
        Button done = new Button(this);
        done.setText(R.string.ok);
        done.setOnClickListener(v -> {
            HashMap<String, String> result = new HashMap<>();
            // cut() works in bitmap pixels, so the snippet keeps the image's own resolution rather
            // than its on-screen size. Line breaks are stripped from the base64 text.
            result.put(ImageType.SNIPPET_CAPTURE.toString(), ImageUtils2.stripNewlines(ImageUtils2.bitmapToBase64(selectionView.cut())));
            finishWithResult(result, ResponseStatusCode.SUCCESS);
        });
        buttons.addView(cancel);
        buttons.addView(done);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        // The default Back handling is not invoked, because finishWithResult reports the cancel
        // and closes the activity itself.
        finishWithResult(new HashMap<>(), ResponseStatusCode.IMAGE_NOT_CAPTURED);
    }

    /**
     * The image-processing listener is used when it is set. Otherwise the SDK listener must
     * implement SnippetCaptureResultListener, or the cast throws ClassCastException. The result is
     * delivered before finish().
     */
    private void finishWithResult(HashMap<String, String> result, ResponseStatusCode statusCode) {
        if (ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(result, ResponseStatusCode.getResponse(statusCode));
        } else {
            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(result, ResponseStatusCode.getResponse(statusCode));
        }
        finish();
    }

    /**
     * Shows the image fitted to the view and the selection over it; a drag spans a new selection
     * between the touch-down point and the current point.
     */
    private static class SelectionView extends View {
        private final Bitmap bitmap;
        /**
         * The selection is held in bitmap coordinates and starts as the whole image, so pressing
         * OK without dragging returns the full document.
         */
        private final RectF selection;
        private final Paint paint = new Paint();
        private float downX, downY;

        SelectionView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            this.selection = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.GREEN);
        }

        private float scale() {
            if (getWidth() == 0 || getHeight() == 0) {
                return 1;
            }
            // This is the fit-inside factor: for a 1080x1920 view and a 2160x1440 bitmap it is
            // min(0.5, 1.333) = 0.5. Before layout the size is 0, and returning 1 keeps
            // onTouchEvent from dividing by 0.
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            canvas.save();
            // Scaling the canvas lets both the bitmap and the rectangle be drawn in bitmap pixels.
            // The stroke width scales too, and the image sits at the top-left rather than being
            // centred.
            canvas.scale(s, s);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawRect(selection, paint);
            canvas.restore();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float s = scale();
            // Touches map back by dividing by the scale and are clamped to the bitmap. With s =
            // 0.5, a touch at y = 1000 gives 2000, which is clamped to 1440.
            float x = Math.max(0, Math.min(bitmap.getWidth(), event.getX() / s));
            float y = Math.max(0, Math.min(bitmap.getHeight(), event.getY() / s));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
            } else if (Math.abs(x - downX) >= 1 && Math.abs(y - downY) >= 1) {
                selection.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                invalidate();
            }
            return true;
        }

        Bitmap cut() {
            // Coordinates are truncated to int and the size is kept at least 1, since createBitmap
            // needs a positive width and height. The clamping in onTouchEvent keeps the region
            // inside the bitmap.
            return Bitmap.createBitmap(bitmap, (int) selection.left, (int) selection.top,
                    Math.max(1, (int) selection.width()), Math.max(1, (int) selection.height()));
        }
    }
}
