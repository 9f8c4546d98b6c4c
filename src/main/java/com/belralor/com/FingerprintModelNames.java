package com.belralor.com;

import android.content.res.AssetManager;
import android.graphics.RectF;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the fingerprint detector: an SSD TFLite model that takes an inputSize x inputSize RGB
 * image (bytes when quantized, else floats in -1..1) and gives boxes, classes, scores and a count
 * for up to NUM_DETECTIONS fingers. Class k is named by line k of the label file.
 */
public class FingerprintModelNames {

    private static final int NUM_DETECTIONS = 10;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * model holds the decrypted model bytes; modelFile only names the model in errors.
     */
    public static Detector createDetector(AssetManager assets, String modelFile, String labelFile,
                                          int inputSize, boolean quantized, byte[] model) throws IOException {
        if (model == null || model.length == 0) {
            throw new IOException("No model bytes for " + modelFile);
        }
        String name = labelFile.startsWith(ASSET_PREFIX) ? labelFile.substring(ASSET_PREFIX.length()) : labelFile;
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(name)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                labels.add(line);
            }
        }
        return new SsdDetector(model, labels, inputSize, quantized);
    }

    private static class SsdDetector implements Detector {
        private final Interpreter interpreter;
        private final List<String> labels;
        private final int inputSize;
        private final boolean quantized;

        SsdDetector(byte[] model, List<String> labels, int inputSize, boolean quantized) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
            buffer.put(model);
            buffer.rewind();
            this.interpreter = new Interpreter(buffer, new Interpreter.Options());
            this.labels = labels;
            this.inputSize = inputSize;
            this.quantized = quantized;
        }

        /**
         * image: 8-bit, 3 or 4 channels (the first three are fed as R, G, B). Boxes come back in
         * pixels of the inputSize x inputSize input; detections scoring under threshold are left
         * out.
         */
        @Override
        public synchronized List detect(Mat image, float threshold) {
            Mat input = image;
            if (image.cols() != inputSize || image.rows() != inputSize) {
                input = new Mat();
                Imgproc.resize(image, input, new Size(inputSize, inputSize));
            }
            int channels = input.channels();
            byte[] pixels = new byte[inputSize * inputSize * channels];
            Mat bytes = input;
            if (input.depth() != CvType.CV_8U) {
                bytes = new Mat();
                input.convertTo(bytes, CvType.makeType(CvType.CV_8U, channels));
            }
            bytes.get(0, 0, pixels);
            ByteBuffer data = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (quantized ? 1 : 4))
                    .order(ByteOrder.nativeOrder());
            for (int p = 0; p < inputSize * inputSize; p++) {
                for (int c = 0; c < 3; c++) {
                    int value = pixels[p * channels + Math.min(c, channels - 1)] & 0xFF;
                    if (quantized) {
                        data.put((byte) value);
                    } else {
                        data.putFloat((value - 127.5f) / 127.5f);
                    }
                }
            }
            data.rewind();
            float[][][] locations = new float[1][NUM_DETECTIONS][4];
            float[][] classes = new float[1][NUM_DETECTIONS];
            float[][] scores = new float[1][NUM_DETECTIONS];
            float[] count = new float[1];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, locations);
            outputs.put(1, classes);
            outputs.put(2, scores);
            outputs.put(3, count);
            interpreter.runForMultipleInputsOutputs(new Object[]{data}, outputs);

            List<Detection> result = new ArrayList<>();
            int n = Math.min(NUM_DETECTIONS, (int) count[0]);
            for (int i = 0; i < n; i++) {
                if (scores[0][i] < threshold) {
                    continue;
                }
                int cls = (int) classes[0][i];
                String label = cls >= 0 && cls < labels.size() ? labels.get(cls) : "";
                // Model boxes are [ymin, xmin, ymax, xmax] in 0..1.
                RectF box = new RectF(locations[0][i][1] * inputSize, locations[0][i][0] * inputSize,
                        locations[0][i][3] * inputSize, locations[0][i][2] * inputSize);
                result.add(new Detection(label, null, scores[0][i], box));
            }
            return result;
        }
    }
}
