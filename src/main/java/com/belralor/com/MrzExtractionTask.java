/*
 * Runs on its own thread because Tasks.await blocks until ML Kit's text recognizer finishes, and
 * Play services does not allow that wait on the main thread. run crops the frame with mrzBand,
 * gathers the MRZ-like lines in reading order and hands them to MrzParser. It then posts exactly
 * one callback to the main looper, where running turns false just before the listener is called.
 * The analyzer and colorFrame are only passed through to the listener.
 */
package com.belralor.com;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.CalveRia.Component;
import com.CalveRia.OCRLayoutDefs;
import com.fenmevia.passivefacedetection.FaceAnalyzer;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the machine readable zone of an ID frame: text recognition on the template's MRZ band (the
 * whole frame when the template has none), the lines that look like MRZ lines (30 or more of
 * A-Z, 0-9 and '<') go to MrzParser. The listener gets, on the main thread, the parsed fields (an
 * empty map when no MRZ line was read) and the slant of the first MRZ line in degrees (0 to 360).
 */
public class MrzExtractionTask extends Thread {
    public boolean running = true;

    private final MrzResultListener listener;
    private final Bitmap frame;
    private final OCRLayoutDefs layoutDefs;
    private final DetectionResult detectionConfig;
    private final FaceAnalyzer analyzer;
    private final Bitmap faceImage;
    private final BitmapRecognizer.Recognition recognition;
    private final Bitmap colorFrame;

    public MrzExtractionTask(MrzResultListener listener, Bitmap frame, OCRLayoutDefs layoutDefs, DetectionResult detectionConfig,
                             FaceAnalyzer analyzer, Bitmap faceImage, BitmapRecognizer.Recognition recognition, Bitmap colorFrame) {
        this.listener = listener;
        this.frame = frame;
        this.layoutDefs = layoutDefs;
        this.detectionConfig = detectionConfig;
        this.analyzer = analyzer;
        this.faceImage = faceImage;
        this.recognition = recognition;
        this.colorFrame = colorFrame;
    }

    @Override
    public void run() {
        Map<String, String> mrzData = new HashMap<>();
        double angle = 0;
        try (TextRecognizer recognizer = TextRecognition.getClient()) {
            Text text = Tasks.await(recognizer.process(InputImage.fromBitmap(mrzBand(), 0)));
            StringBuilder mrz = new StringBuilder();
            Point[] firstLineCorners = null;
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    // Spaces are removed before the length test, so a line that OCR split with
                    // spaces still counts when its other characters add up to 30 or more.
                    String lineText = line.getText().replace(" ", "").toUpperCase();
                    if (lineText.length() >= 30 && lineText.matches("[A-Z0-9<]+")) {
                        // The corners come from the text block of the first matching line, and
                        // that block may hold more than one line.
                        if (firstLineCorners == null) {
                            firstLineCorners = block.getCornerPoints();
                        }
                        mrz.append(mrz.length() > 0 ? "\n" : "").append(lineText);
                    }
                }
            }
            if (mrz.length() > 0) {
                JSONObject parsed = MrzParser.parse(mrz.toString()).getJSONObject("IDData");
                for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    mrzData.put(key, parsed.getString(key));
                }
                if (firstLineCorners != null && firstLineCorners.length >= 2) {
                    double degrees = Math.toDegrees(Math.atan2(firstLineCorners[1].y - firstLineCorners[0].y,
                            firstLineCorners[1].x - firstLineCorners[0].x));
                    // atan2 gives -180 to 180 degrees, and adding 360 then taking the remainder
                    // maps that to 0 up to 360: a tilt of -5 degrees reports 355, and a tilt of 5
                    // reports 5.
                    angle = (degrees + 360) % 360;
                }
            }
        } catch (Exception e) {
            // The listener is still called below after any failure here, with angle 0 unless it
            // was already set, and with whatever fields mrzData holds by then.
            Log.d("MRZ", "MrzExtractionTask: " + e);
        }
        // This final copy is needed because angle is reassigned above, and the lambda can only
        // capture an effectively final variable.
        final double rotationAngle = angle;
        new Handler(Looper.getMainLooper()).post(() -> {
            running = false;
            listener.onMrzFrameProcessed(frame, mrzData, rotationAngle, analyzer, colorFrame);
        });
    }

    /**
     * The MRZ component's rectangle, scaled from the template's size to the frame's.
     */
    private Bitmap mrzBand() {
        Component component = layoutDefs != null ? layoutDefs.getMrzComponent() : null;
        // With no layout, no MRZ component or no positive template size there is nothing to scale,
        // so recognition runs on the whole frame.
        if (component == null || layoutDefs.getSize().width <= 0 || layoutDefs.getSize().height <= 0) {
            return frame;
        }
        // Example: a 1000 by 600 template on a 2000 by 1200 frame gives sx and sy of 2, so a rect
        // at (100, 450) of 800 by 100 becomes (200, 900) of 1600 by 200.
        double sx = frame.getWidth() / layoutDefs.getSize().width;
        double sy = frame.getHeight() / layoutDefs.getSize().height;
        org.opencv.core.Rect r = component.getComponentRect();
        int x = Math.max(0, (int) (r.x * sx));
        int y = Math.max(0, (int) (r.y * sy));
        // The crop is cut to end inside the frame. A rect lying wholly outside gives a size of 0
        // or less and falls back to the whole frame, since createBitmap rejects such sizes.
        int w = Math.min(frame.getWidth() - x, (int) (r.width * sx));
        int h = Math.min(frame.getHeight() - y, (int) (r.height * sy));
        if (w <= 0 || h <= 0) {
            return frame;
        }
        return Bitmap.createBitmap(frame, x, y, w, h);
    }
}
