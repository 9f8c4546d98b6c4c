/*
 * Both create methods read the label file from the assets and wrap the model bytes in an
 * SsdDetector, which serves as both an ImageDetector and a BitmapRecognizer. Each detect or
 * recognizeImage call scales the bitmap, fills a new input buffer through inputBuffer and
 * putChannel, and unpacks the model's four outputs in runSsd. One Interpreter per detector is
 * shared by all calls, so run is synchronized.
 */
package com.belralor.com;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the SSD document detector: a TFLite model taking an inputSize x inputSize RGB image
 * (bytes when quantized, else floats in -1..1) and giving boxes, classes, scores and a count for
 * up to NUM_DETECTIONS objects. Class k is named by line k of the label file.
 */
public class DetectorFactory {

    /**
     * The fixed size of the output arrays; the model's reported count is clamped to it.
     */
    private static final int NUM_DETECTIONS = 10;
    /**
     * AssetManager.open takes paths relative to the assets root, so readLabels strips this prefix.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * The model is read from the assets.
     */
    public static ImageDetector create(AssetManager assets, String modelFile, String labelFile,
                                       int inputSize, boolean quantized) throws IOException {
        byte[] model;
        try (InputStream in = assets.open(modelFile)) {
            model = readAll(in);
        }
        return new SsdDetector(model, readLabels(assets, labelFile), inputSize, quantized);
    }

    /**
     * The model bytes are given (read from an encrypted model file by the caller).
     */
    public static BitmapRecognizer create(AssetManager assets, String modelFile, String labelFile,
                                          int inputSize, boolean quantized, byte[] model) throws IOException {
        // The caller passes null model bytes when none were obtained; this fails before an
        // Interpreter is built.
        if (model == null) {
            throw new IOException("No model bytes for " + modelFile);
        }
        return new SsdDetector(model, readLabels(assets, labelFile), inputSize, quantized);
    }

    static List<String> readLabels(AssetManager assets, String labelFile) throws IOException {
        String name = labelFile.startsWith(ASSET_PREFIX) ? labelFile.substring(ASSET_PREFIX.length()) : labelFile;
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(name)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are kept as well, so that line k stays the label of class k.
                labels.add(line);
            }
        }
        return labels;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Interpreter interpreter(byte[] model) {
        // The Interpreter reads the model from a direct, native-order buffer; rewind moves the
        // position back to 0 after put has advanced it to the end.
        ByteBuffer buffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        buffer.put(model);
        buffer.rewind();
        return new Interpreter(buffer, new Interpreter.Options());
    }

    static ByteBuffer inputBuffer(int inputSize, boolean quantized) {
        // Three channels per pixel: with inputSize 300 this is 270000 bytes when quantized and
        // 1080000 bytes for floats.
        return ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (quantized ? 1 : 4)).order(ByteOrder.nativeOrder());
    }

    /**
     * One colour value: a byte when quantized, else a float in -1..1.
     */
    static void putChannel(ByteBuffer input, int value, boolean quantized) {
        if (quantized) {
            input.put((byte) value);
        } else {
            // 0 maps to -1, 255 maps to 1, and 127.5 maps to 0.
            input.putFloat((value - 127.5f) / 127.5f);
        }
    }

    /**
     * Runs the SSD model on a filled input buffer. Each detection is {left, top, right, bottom,
     * class, score}, the box in the input image's pixels (0..inputSize); the model gives boxes as
     * [ymin, xmin, ymax, xmax] in 0..1.
     */
    static List<float[]> runSsd(Interpreter interpreter, ByteBuffer input, int inputSize) {
        // Moves the position back to 0 after filling, so the interpreter reads the whole image.
        input.rewind();
        float[][][] locations = new float[1][NUM_DETECTIONS][4];
        float[][] classes = new float[1][NUM_DETECTIONS];
        float[][] scores = new float[1][NUM_DETECTIONS];
        float[] count = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        // The keys 0 to 3 must follow the order of the model's output tensors: boxes, classes,
        // scores, count.
        outputs.put(0, locations);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);
        List<float[]> found = new ArrayList<>();
        // The count arrives as a float; a value of 12.0 would be clamped to 10.
        int n = Math.min(NUM_DETECTIONS, (int) count[0]);
        for (int i = 0; i < n; i++) {
            // For example [ymin 0.1, xmin 0.2, ymax 0.5, xmax 0.6] with inputSize 300 gives {60,
            // 30, 180, 150}.
            found.add(new float[]{
                    locations[0][i][1] * inputSize, locations[0][i][0] * inputSize,
                    locations[0][i][3] * inputSize, locations[0][i][2] * inputSize,
                    classes[0][i], scores[0][i]});
        }
        return found;
    }

    private static class SsdDetector implements ImageDetector, BitmapRecognizer {
        private final Interpreter interpreter;
        private final List<String> labels;
        private final int inputSize;
        private final boolean quantized;

        SsdDetector(byte[] model, List<String> labels, int inputSize, boolean quantized) {
            this.interpreter = interpreter(model);
            this.labels = labels;
            this.inputSize = inputSize;
            this.quantized = quantized;
        }

        /**
         * The interpreter is always built with default options, so this switch has no effect.
         */
        @Override
        public void setUseNnapi(boolean isChecked) {
        }

        /**
         * Synchronized because the single interpreter is shared across threads.
         */
        private synchronized List<float[]> run(Bitmap bitmap) {
            // Stretched to a square whatever the aspect ratio, so boxes are in inputSize
            // coordinates and not in those of the original bitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
            int[] pixels = new int[inputSize * inputSize];
            scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
            ByteBuffer input = inputBuffer(inputSize, quantized);
            for (int p : pixels) {
                // Each ARGB pixel is unpacked as red, green and blue; alpha is dropped.
                for (int c : new int[]{(p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF}) {
                    putChannel(input, c, quantized);
                }
            }
            return runSsd(interpreter, input, inputSize);
        }

        private String label(float cls) {
            int index = (int) cls;
            // A class index outside the label list gets an empty label rather than throwing.
            return index >= 0 && index < labels.size() ? labels.get(index) : "";
        }

        @Override
        public List<ImageDetector.Recognition> detect(Bitmap bitmap) {
            List<ImageDetector.Recognition> result = new ArrayList<>();
            int i = 0;
            for (float[] d : run(bitmap)) {
                // The id is the detection's position in the model's output, as text.
                result.add(new ImageDetector.Recognition("" + i++, label(d[4]), d[5], new RectF(d[0], d[1], d[2], d[3])));
            }
            return result;
        }

        @Override
        public List<BitmapRecognizer.Recognition> recognizeImage(Bitmap bitmap) {
            List<BitmapRecognizer.Recognition> result = new ArrayList<>();
            int i = 0;
            for (float[] d : run(bitmap)) {
                result.add(new BitmapRecognizer.Recognition("" + i++, label(d[4]), d[5], new RectF(d[0], d[1], d[2], d[3])));
            }
            return result;
        }
    }
}
