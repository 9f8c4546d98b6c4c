/*
 * Runs a TensorFlow Lite classifier over a bitmap and returns one score row with one column per
 * line of the focus_labels.txt asset. The constructor builds the interpreter from model bytes held
 * in memory, loads the labels, and allocates the output array and two direct input buffers once;
 * classify then reuses them on every call. Each call scales the bitmap to 448×448 and writes
 * normalized RGB floats through convertBitmapToBuffer and writePixel. It feeds one buffer, or both
 * when the model declares more than one input tensor.
 */
package com.belralor.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class FocusClassifier {

    protected Interpreter interpreter;

    /**
     * Filled by loadLabels with one entry per asset line, blank lines included; its size fixes the
     * width of every result.
     */
    public List labels;

    private final Interpreter.Options options = new Interpreter.Options();
    public static String emptyText="";

    /**
     * Shape [1][labels.size()], written by every run and handed back by classify, so a later call
     * overwrites a result an earlier caller still holds.
     */
    private float[][] outputBuffer;

    /**
     * Scratch array of 448 × 448 = 200,704 ARGB ints, sized for exactly one scaled image and
     * reused by convertBitmapToBuffer.
     */
    private final int[] pixels = new int[getInputWidth() * getInputHeight()];

    /**
     * Each input buffer holds 448 × 448 × 3 floats at 4 bytes each, 2,408,448 bytes, in the native
     * byte order the interpreter reads.
     */
    protected ByteBuffer inputBuffer;

    protected ByteBuffer secondInputBuffer;

    /**
     * Width and height size pixels, both input buffers and the scale target in classify, so all of
     * them change together.
     */
    public int getInputWidth() {
        return 448;
    }

    public int getInputHeight() {
        return 448;
    }

    /**
     * A null or empty model raises IllegalArgumentException before anything else is built, an
     * empty label list raises IllegalStateException, and a missing asset surfaces as IOException.
     */
    public FocusClassifier(Context activity,
                           byte[] modelByteArray)
            throws IOException {
        options.setNumThreads(4);

        if (modelByteArray != null && modelByteArray.length > 0) {
            Log.d("TfLiteProcessorBlur", "Loading downloaded model");
            ByteBuffer byteBuffer =
                    ByteBuffer.allocateDirect(modelByteArray.length);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(modelByteArray);
            // Rewinding after put moves the position back to 0, so the interpreter reads the model
            // from its first byte.
            byteBuffer.rewind();
            interpreter = new Interpreter(byteBuffer, options);
        }
        else{
            throw new IllegalArgumentException("Model byte array is null or empty");
        }

        labels = loadLabels(activity);

        if (labels == null || labels.isEmpty()) {
            throw new IllegalStateException("Labels not loaded properly");
        }

        // ✅ Always create and store outputBuffer
        outputBuffer = new float[1][labels.size()];

        // ✅ Always create and store the primary inputBuffer
        int bytesPerFloat = 4;
        // Three floats per pixel, matching the red, green and blue putFloat calls in writePixel.
        int numChannels = 3;
        inputBuffer =
                ByteBuffer.allocateDirect(bytesPerFloat * getInputWidth() * getInputHeight() * numChannels)
                        .order(ByteOrder.nativeOrder());

        secondInputBuffer =
                ByteBuffer.allocateDirect(bytesPerFloat * getInputWidth() * getInputHeight() * numChannels)
                        .order(ByteOrder.nativeOrder());
    }



    /**
     * A null or recycled bitmap, or a missing interpreter, yields a new all-zero
     * [1][labels.size()] array; an exception during scaling or inference is logged, and
     * outputBuffer comes back holding whatever it last held.
     */
    public float[][] classify(Bitmap image) {
        if (image == null || image.isRecycled()) {
            Log.e("TfLiteProcessorBlur", "Input bitmap is null or recycled");
            return new float[1][labels.size()];  // return empty result if image invalid
        }

        try {
            // Scaled without bilinear filtering; the second input below is scaled with it, so the
            // two inputs differ only in how the same image was resampled.
            Bitmap resizedImage = Bitmap.createScaledBitmap(image, getInputWidth(), getInputHeight(), false);

            // Convert and store into reusable primary input buffer
            convertBitmapToBuffer(resizedImage, inputBuffer);

            // Safe memory handling for resizedImage
            if (resizedImage != image) {
                // The identity check matters because createScaledBitmap can return the source
                // itself when no scaling is needed, and that bitmap belongs to the caller; the
                // copy can be freed because its pixels are already in inputBuffer.
                resizedImage.recycle();
            }

            if (interpreter == null) {
                Log.e("TfLiteProcessorBlur", "TFLite interpreter is not initialized");
                return new float[1][labels.size()];  // return empty result if interpreter not loaded
            }

            // The input count picks the call: one tensor takes inputBuffer alone; otherwise input
            // 0 is the unfiltered scale, input 1 the filtered one, and output 0 is written into
            // outputBuffer.
            if (interpreter.getInputTensorCount() == 1) {
                // Single input model
                interpreter.run(inputBuffer, outputBuffer);
            } else {
                // Multi-input model
                Bitmap secondResizedImage = Bitmap.createScaledBitmap(image, getInputWidth(), getInputHeight(), true);

                // Convert and store into reusable secondary input buffer
                convertBitmapToBuffer(secondResizedImage, secondInputBuffer);

                // Safe memory handling for secondResizedImage
                if (secondResizedImage != image) {
                    secondResizedImage.recycle();
                }

                Object[] inputArray = {inputBuffer, secondInputBuffer};

                Map<Integer, Object> outputMap = new HashMap<>();
                outputMap.put(0, outputBuffer);

                interpreter.runForMultipleInputsOutputs(inputArray, outputMap);
            }

        } catch (Exception e) {
            Log.e("TfLiteProcessorBlur", "Error during inference: " + e.getMessage(), e);
        }

        return outputBuffer;
    }


    /**
     * Fills the given ByteBuffer with the image's normalized pixels.
     *
     * @param image Preprocessed image.
     */
    protected void convertBitmapToBuffer(Bitmap image, ByteBuffer inputBuffer) {
        if (image == null || inputBuffer == null) {
            return;  // Defensive
        }

        // Rewinding makes each call write from byte 0 and overwrite the previous image instead of
        // running past the buffer's limit.
        inputBuffer.rewind();

        // Copies rows with a stride of the image's own width; for the 448×448 images classify
        // passes, this fills all 200,704 entries, which the loop below reads in row order.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        int pixel = 0;
        for (int i = 0; i < getInputWidth(); ++i) {
            for (int j = 0; j < getInputHeight(); ++j) {
                writePixel(pixels[pixel++], inputBuffer);
            }
        }
    }

    /**
     * Red comes from bits 16–23, green from 8–15 and blue from 0–7, with alpha ignored; each 0–255
     * value maps by (v − 127.5) / 127.5, so 0 becomes −1, 255 becomes 1 and 128 becomes about
     * 0.0039.
     */
    protected void writePixel(int val, ByteBuffer inputBuffer) {
        // Convert RGB values to float and normalize to range [-1, 1]
        inputBuffer.putFloat((((val >> 16) & 0xFF) - 127.5f) / 127.5f);
        inputBuffer.putFloat((((val >> 8) & 0xFF) - 127.5f) / 127.5f);
        inputBuffer.putFloat(((val & 0xFF) - 127.5f) / 127.5f);
    }

    private List loadLabels(Context activity) throws IOException {
        List labels = new ArrayList();
        // Reads with the platform default charset, one label per line; try-with-resources closes
        // the reader even when a read fails, and the IOException reaches the constructor.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("focus_labels.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                labels.add(line);
            }
        }
        return labels;
    }
}
