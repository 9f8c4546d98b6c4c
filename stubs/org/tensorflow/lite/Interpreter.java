// Stand-in for org.tensorflow.lite.Interpreter (TensorFlow Lite: its natives are Android-only, so
// `new Interpreter` cannot run on a JVM). It reads the model but runs none of its operations.
// Model: the bytes (from position 0 to the buffer's capacity) must be a TFLite flatbuffer (file
// identifier "TFL3" at byte 4) with a subgraph; else IllegalArgumentException, as the library
// throws. The input and output tensor lists, and each input's shape and type, are read from the
// first subgraph.
// Running it fills the outputs from the first input by this rule:
// - the first input is read as an image [1, H, W, 3] (shape from the model; square when the model
//   gives none): float32 values are taken to lie in -1..1 and uint8 values in 0..255; each pixel's
//   brightness b (0..1) is the mean of its three values mapped to 0..1.
// - outputs shaped like an SSD detector (four outputs: float[1][N][4], float[1][N], float[1][N],
//   float[1]) report one object: the pixels whose b differs by more than 0.2 from the mean b of the
//   image's outer pixel frame; box = [ymin, xmin, ymax, xmax] around them (0..1), class 0, score =
//   their share of the box, count 1; with under 1% of such pixels: count 0 and all zeros.
// - every other output (a float array of any depth, m values in all) gets, for value k, the mean b
//   of the k-th of m equal consecutive parts of the input (top of the image first), divided by the
//   sum of the m means so they add up to 1 (1/m each when the image is all black).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private static final int FLOAT32 = 0;
    private static final int UINT8 = 3;

    private final int[] inputTypes;
    private final int[][] inputShapes;
    private final int outputCount;
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer b = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.limit(b.capacity());
        try {
            byte[] id = new byte[4];
            for (int i = 0; i < 4; i++) id[i] = b.get(4 + i);
            if (!"TFL3".equals(new String(id, StandardCharsets.US_ASCII))) {
                throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer (identifier is not TFL3)");
            }
            int root = b.getInt(0);
            int subgraphs = field(b, root, 2);
            if (subgraphs == 0 || b.getInt(subgraphs) < 1) throw new IllegalArgumentException("The model has no subgraph");
            int subgraph = element(b, subgraphs, 0);
            int tensors = field(b, subgraph, 0);
            int inputs = field(b, subgraph, 1);
            int outputs = field(b, subgraph, 2);
            if (inputs == 0 || outputs == 0) throw new IllegalArgumentException("The model has no inputs or outputs");
            int n = b.getInt(inputs);
            inputTypes = new int[n];
            inputShapes = new int[n][];
            for (int i = 0; i < n; i++) {
                int index = b.getInt(inputs + 4 + 4 * i);
                if (tensors != 0 && index < b.getInt(tensors)) {
                    int tensor = element(b, tensors, index);
                    int shape = field(b, tensor, 0);
                    if (shape != 0) {
                        inputShapes[i] = new int[b.getInt(shape)];
                        for (int d = 0; d < inputShapes[i].length; d++) inputShapes[i][d] = b.getInt(shape + 4 + 4 * d);
                    }
                    int vtable = tensor - b.getInt(tensor);
                    int typeAt = b.getShort(vtable) > 6 ? b.getShort(vtable + 6) : 0;
                    inputTypes[i] = typeAt == 0 ? FLOAT32 : b.get(tensor + typeAt);
                }
            }
            outputCount = b.getInt(outputs);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer", e);
        }
    }

    /** Position of a table's field that refers to a table or vector, or 0 when absent. */
    private static int field(ByteBuffer b, int table, int slot) {
        int vtable = table - b.getInt(table);
        int vtableSize = b.getShort(vtable);
        int at = 4 + 2 * slot < vtableSize ? b.getShort(vtable + 4 + 2 * slot) : 0;
        return at == 0 ? 0 : table + at + b.getInt(table + at);
    }

    private static int element(ByteBuffer b, int vector, int index) {
        int at = vector + 4 + 4 * index;
        return at + b.getInt(at);
    }

    public int getInputTensorCount() {
        check();
        return inputTypes.length;
    }

    public void run(Object input, Object output) {
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, output);
        runForMultipleInputsOutputs(new Object[]{input}, outputs);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        check();
        if (inputs.length != inputTypes.length) {
            throw new IllegalArgumentException("Input error: Expected num of inputs is " + inputTypes.length + " but got " + inputs.length);
        }
        if (outputs.isEmpty() || outputs.size() > outputCount) {
            throw new IllegalArgumentException("Output error: Outputs do not match with model outputs");
        }
        if (!(inputs[0] instanceof ByteBuffer)) throw new IllegalArgumentException("Input 0 must be a ByteBuffer");
        float[] bright = brightness((ByteBuffer) inputs[0], inputTypes[0]);
        int side = inputShapes[0] != null && inputShapes[0].length == 4 ? inputShapes[0][2] : (int) Math.round(Math.sqrt(bright.length));
        if (outputs.size() == 4 && outputs.get(0) instanceof float[][][] && outputs.get(1) instanceof float[][]
                && outputs.get(2) instanceof float[][] && outputs.get(3) instanceof float[]) {
            detect(bright, side, (float[][][]) outputs.get(0), (float[][]) outputs.get(1), (float[][]) outputs.get(2), (float[]) outputs.get(3));
            return;
        }
        for (Object output : outputs.values()) {
            List<float[]> rows = new ArrayList<>();
            flatten(output, rows);
            int m = 0;
            for (float[] row : rows) m += row.length;
            float[] values = new float[m];
            float sum = 0;
            for (int k = 0; k < m; k++) {
                int from = (int) ((long) bright.length * k / m), to = Math.max(from + 1, (int) ((long) bright.length * (k + 1) / m));
                float s = 0;
                for (int i = from; i < to && i < bright.length; i++) s += bright[i];
                values[k] = s / (to - from);
                sum += values[k];
            }
            int k = 0;
            for (float[] row : rows) {
                for (int i = 0; i < row.length; i++, k++) row[i] = sum == 0 ? 1f / m : values[k] / sum;
            }
        }
    }

    private static float[] brightness(ByteBuffer input, int type) {
        ByteBuffer b = input.duplicate().order(input.order());
        b.rewind();
        int pixels = type == UINT8 ? b.remaining() / 3 : b.remaining() / 12;
        float[] out = new float[pixels];
        for (int p = 0; p < pixels; p++) {
            float s = 0;
            for (int c = 0; c < 3; c++) {
                s += type == UINT8 ? (b.get() & 0xff) / 255f : Math.max(0f, Math.min(1f, (b.getFloat() + 1f) / 2f));
            }
            out[p] = s / 3;
        }
        return out;
    }

    private static void detect(float[] bright, int w, float[][][] boxes, float[][] classes, float[][] scores, float[] count) {
        int h = w == 0 ? 0 : bright.length / w;
        for (float[] box : boxes[0]) java.util.Arrays.fill(box, 0f);
        java.util.Arrays.fill(classes[0], 0f);
        java.util.Arrays.fill(scores[0], 0f);
        count[0] = 0;
        if (w < 3 || h < 3 || boxes[0].length == 0) return;
        float frame = 0;
        int frameCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y == 0 || x == 0 || y == h - 1 || x == w - 1) {
                    frame += bright[y * w + x];
                    frameCount++;
                }
            }
        }
        frame /= frameCount;
        int n = 0, left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(bright[y * w + x] - frame) > 0.2f) {
                    n++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (n < 0.01f * w * h) return;
        boxes[0][0][0] = (float) top / h;
        boxes[0][0][1] = (float) left / w;
        boxes[0][0][2] = (float) (bottom + 1) / h;
        boxes[0][0][3] = (float) (right + 1) / w;
        scores[0][0] = (float) n / ((right - left + 1) * (bottom - top + 1));
        count[0] = 1;
    }

    private static void flatten(Object array, List<float[]> rows) {
        if (array instanceof float[]) {
            rows.add((float[]) array);
        } else if (array instanceof Object[]) {
            for (Object o : (Object[]) array) flatten(o, rows);
        } else {
            throw new IllegalArgumentException("Outputs must be float arrays: " + array);
        }
    }

    private void check() {
        if (closed) throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }
}
