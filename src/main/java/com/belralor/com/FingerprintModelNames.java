package com.belralor.com;

import android.content.res.AssetManager;
import android.graphics.RectF;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fingerprint detector: an SSD TFLite model that takes an inputSize x inputSize RGB
 * image (bytes when quantized, else floats in -1..1) and gives boxes, classes, scores and a count
 * for up to ten fingers (see DetectorFactory.runSsd). Class k is named by line k of the label file.
 */
public class FingerprintModelNames {

    /**
     * model holds the decrypted model bytes; modelFile only names the model in errors.
     */
    public static Detector createDetector(AssetManager assets, String modelFile, String labelFile,
                                          int inputSize, boolean quantized, byte[] model) throws IOException {
        if (model == null || model.length == 0) {
            throw new IOException("No model bytes for " + modelFile);
        }
        List<String> labels = DetectorFactory.readLabels(assets, labelFile);
        return new SsdDetector(model, labels, inputSize, quantized);
    }

    private static class SsdDetector implements Detector {
        private final Interpreter interpreter;
        private final List<String> labels;
        private final int inputSize;
        private final boolean quantized;

        SsdDetector(byte[] model, List<String> labels, int inputSize, boolean quantized) {
            this.interpreter = DetectorFactory.interpreter(model);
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
            if (bytes != input) {
                bytes.release();
            }
            if (input != image) {
                input.release();
            }
            ByteBuffer data = DetectorFactory.inputBuffer(inputSize, quantized);
            for (int p = 0; p < inputSize * inputSize; p++) {
                for (int c = 0; c < 3; c++) {
                    DetectorFactory.putChannel(data, pixels[p * channels + Math.min(c, channels - 1)] & 0xFF, quantized);
                }
            }
            List<Detection> result = new ArrayList<>();
            for (float[] d : DetectorFactory.runSsd(interpreter, data, inputSize)) {
                if (d[5] < threshold) {
                    continue;
                }
                int cls = (int) d[4];
                String label = cls >= 0 && cls < labels.size() ? labels.get(cls) : "";
                result.add(new Detection(label, null, d[5], new RectF(d[0], d[1], d[2], d[3])));
            }
            return result;
        }
    }
}
