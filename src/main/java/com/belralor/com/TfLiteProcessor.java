/*
 * Runs a TensorFlow Lite model on two images, a face and an ID crop, each scaled to 224x224 and
 * written as normalised RGB floats into its own direct buffer, and returns one row of scores sized
 * to the label list in the assets. The constructor builds the interpreter and the output array, so
 * it must complete before process is called. The buffers, pixel array and output array are reused
 * on every call, so the array returned by process is overwritten by the next call, and two threads
 * must not share one instance.
 */
package com.belralor.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class TfLiteProcessor {

    private Interpreter interpreter;

    public static String cachedModelUrl = "";

    public static String cachedModelHash = "";

    public static String cachedTokenValue = "";

    public List labels;

    /**
     * Shape [1][max(label count, 1)]; the same array object is returned by each process call that
     * does not throw.
     */
    private float[][] output;

    private ByteBuffer imageBuffer;

    private ByteBuffer cropBuffer;

    /**
     * Sized for one 224x224 image, which matches the bitmaps process scales before filling the
     * buffers.
     */
    private final int[] pixels = new int[224*224];

    private final Interpreter.Options options = new Interpreter.Options();

    /**
     * Downloaded bytes take priority over the file; if both are null no interpreter is built and
     * process returns the output array unchanged.
     */
    public TfLiteProcessor(Context context, File modelFile, byte[] downloadedModel) throws IOException {
        allocateBuffers();
        options.setNumThreads(4);

        // Load the model from the downloaded bytes
        if (downloadedModel != null) {
            try {
                Log.d("TfLiteProcessor", "Loading downloaded model");
                // The Interpreter takes a direct buffer in native byte order, so the model bytes
                // are copied into native memory of the same size.
                ByteBuffer modelBuffer = ByteBuffer.allocateDirect(downloadedModel.length);
                modelBuffer.order(ByteOrder.nativeOrder());
                modelBuffer.put(downloadedModel);
                interpreter = new Interpreter(modelBuffer, options);
            } catch (Exception e) {
                Log.e("TfLiteProcessor", "Model from byte array failed", e);
                throw new IOException("Model from byte array failed", e);
            }
        } else if (modelFile != null) {
            interpreter = new Interpreter(modelFile, options);
        }

        labels = loadLabels(context);
        // An empty label file still gives one output column.
        int labelSize = Math.max(labels.size(), 1);
        output = new float[1][labelSize];
    }

    private void allocateBuffers() {
        // 1 image x 224 x 224 pixels x 3 channels x 4 bytes per float = 602112 bytes per buffer.
        int bufferSize = 1 * 224 * 224 * 3 * 4;
        imageBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
        cropBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
    }

    /**
     * Any exception, including a failed JPEG write, returns a 1x0 array instead of throwing; a
     * scaled copy is recycled only when createScaledBitmap made a new bitmap rather than returning
     * the input.
     */
    public float[][] process(final Bitmap bitmap, final Bitmap idCrop, boolean saveInputs, long millSecond, SaveOptions saveOptions) {
        Bitmap faceBitmap = null, idCropBitmap = null;
        try {
            faceBitmap = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
            fillInputBuffer(faceBitmap, imageBuffer);
            if(saveInputs){
                String folderPath = saveOptions.path;
                // Files are named from millSecond, e.g. 42.jpg for the face and 42-idcrop.jpg for
                // the crop.
                File targetFile = new File(folderPath,millSecond + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    faceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            }

            idCropBitmap = Bitmap.createScaledBitmap(idCrop, 224, 224, true);
            fillInputBuffer(idCropBitmap, cropBuffer);
            if(saveInputs){
                String folderPath = saveOptions.path;
                File targetFile = new File(folderPath,millSecond + "-idcrop" + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    idCropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            }

            // Index 0 is the face buffer and index 1 the ID-crop buffer; results go into output
            // through map key 0.
            Object[] inputArray = {imageBuffer, cropBuffer};
            Map<Integer, Object> outputMap = new HashMap<>();
            outputMap.put(0, output);

            if (interpreter != null) {
                interpreter.runForMultipleInputsOutputs(inputArray, outputMap);
            }
        } catch (Exception e) {
            Log.e("TfLiteProcessor", "Error in bitmap process()", e);
            return new float[1][0];
        } finally {
            if (faceBitmap != null && faceBitmap != bitmap) faceBitmap.recycle();
            if (idCropBitmap != null && idCropBitmap != idCrop) idCropBitmap.recycle();
        }
        return output;
    }

    protected void fillInputBuffer(Bitmap bitmap, ByteBuffer inputBuffer) {
        if (bitmap == null || inputBuffer == null) return;

        ((Buffer) inputBuffer).rewind();
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixelIndex = 0;
        for (int i = 0; i < 224; i++) {
            for (int j = 0; j < 224; j++) {
                final int pixelValue = pixels[pixelIndex++];
                // Each channel maps 0..255 to -1..1 (0 gives -1, 255 gives 1), written in red,
                // green, blue order.
                inputBuffer.putFloat((((pixelValue >> 16) & 0xFF) - 127.5f) / 127.5f);
                inputBuffer.putFloat((((pixelValue >> 8) & 0xFF) - 127.5f) / 127.5f);
                inputBuffer.putFloat(((pixelValue & 0xFF) - 127.5f) / 127.5f);
            }
        }
    }

    /**
     * Each line of real_labels.txt becomes one label in file order; a missing asset throws an
     * IOException out of the constructor.
     */
    private List loadLabels(Context context) throws IOException {
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("real_labels.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                labels.add(line);
            }
        }
        return labels;
    }
}
