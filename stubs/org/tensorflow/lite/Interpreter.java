// Stand-in for org.tensorflow.lite.Interpreter (TensorFlow Lite: its natives are Android-only, so
// `new Interpreter` cannot run on a JVM). It reads the model but runs none of its operations.
// Model: the bytes (from position 0 to the buffer's capacity) must be a TFLite flatbuffer (file
// identifier "TFL3" at byte 4) with a subgraph; else IllegalArgumentException, as the library
// throws. The input and output tensor lists, and each input's shape and type, are read from the
// first subgraph.
// Running it fills the outputs from the inputs by this rule:
// - each input is read as an image [1, H, W, 3] (shape from the model; square when the model
//   gives none): float32 values are taken to lie in -1..1 and uint8 values in 0..255; each pixel's
//   brightness b (0..1) is the mean of its three values mapped to 0..1.
// - outputs shaped like an SSD detector (four outputs: float[1][N][4], float[1][N], float[1][N],
//   float[1]) report one object: the pixels whose b differs by more than 0.2 from the mean b of the
//   image's outer pixel frame; box = [ymin, xmin, ymax, xmax] around them (0..1), class 0, score =
//   their share of the box, count 1; with under 1% of such pixels: count 0 and all zeros.
// - a model with two image inputs (a frame and the face cropped from it: the liveness model) fills
//   each output's values with [live, 1 - live, 0, ...]: live = the share of the crop's rows and
//   columns together that hold a pixel one of whose three values (0..1) differs by more than 0.2
//   from that value's mean over the frame's outer pixel frame (a face fills its crop's box; a crop
//   of blank wall has no such pixel).
// - every other output (a float array of any depth, m values in all) gets, for value k, the mean b
//   of the k-th of m equal consecutive parts of the input (top of the image first), divided by the
//   sum of the m means so they add up to 1 (1/m each when the image is all black).
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    public Interpreter(File modelFile, Options options) {
        this(read(modelFile), options);
    }

    private static ByteBuffer read(File modelFile) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the model file " + modelFile, e);
        }
    }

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
        int side = side(0, bright.length);
        if (outputs.size() == 4 && outputs.get(0) instanceof float[][][] && outputs.get(1) instanceof float[][]
                && outputs.get(2) instanceof float[][] && outputs.get(3) instanceof float[]) {
            detect(bright, side, (float[][][]) outputs.get(0), (float[][]) outputs.get(1), (float[][]) outputs.get(2), (float[]) outputs.get(3));
            return;
        }
        if (inputs.length == 2) {
            live(values((ByteBuffer) inputs[0], inputTypes[0]), side, values((ByteBuffer) inputs[1], inputTypes[1]), outputs);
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

    /** Width of input i's image: from the model's shape, else the side of a square of that many pixels. */
    private int side(int i, int pixels) {
        return inputShapes[i] != null && inputShapes[i].length == 4 ? inputShapes[i][2] : (int) Math.round(Math.sqrt(pixels));
    }

    /** Each pixel's three values mapped to 0..1 (see the top). */
    private static float[] values(ByteBuffer input, int type) {
        ByteBuffer b = input.duplicate().order(input.order());
        b.rewind();
        float[] out = new float[(type == UINT8 ? b.remaining() / 3 : b.remaining() / 12) * 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = type == UINT8 ? (b.get() & 0xff) / 255f : Math.max(0f, Math.min(1f, (b.getFloat() + 1f) / 2f));
        }
        return out;
    }

    private static float[] brightness(ByteBuffer input, int type) {
        float[] v = values(input, type);
        float[] out = new float[v.length / 3];
        for (int p = 0; p < out.length; p++) out[p] = (v[3 * p] + v[3 * p + 1] + v[3 * p + 2]) / 3;
        return out;
    }

    /** The liveness rule (see the top): the crop's rows and columns that hold a pixel unlike the frame's border. */
    private void live(float[] frame, int w, float[] crop, Map<Integer, Object> outputs) {
        int h = w == 0 ? 0 : frame.length / 3 / w;
        int cw = side(1, crop.length / 3), ch = cw == 0 ? 0 : crop.length / 3 / cw;
        boolean[] rows = new boolean[ch], columns = new boolean[cw];
        for (int c = 0; c < 3; c++) {
            float border = borderMean(frame, w, h, 3, c);
            for (int i = 0; i < ch * cw; i++) {
                if (Math.abs(crop[3 * i + c] - border) > 0.2f) {
                    rows[i / cw] = true;
                    columns[i % cw] = true;
                }
            }
        }
        int marked = 0;
        for (boolean row : rows) marked += row ? 1 : 0;
        for (boolean column : columns) marked += column ? 1 : 0;
        float live = ch + cw == 0 ? 0 : (float) marked / (ch + cw);
        for (Object output : outputs.values()) {
            List<float[]> values = new ArrayList<>();
            flatten(output, values);
            int k = 0;
            for (float[] row : values) {
                for (int i = 0; i < row.length; i++, k++) row[i] = k == 0 ? live : k == 1 ? 1 - live : 0;
            }
        }
    }

    /** Mean of value c (of each pixel's `channels` values) over the outer pixel frame of a w x h image. */
    private static float borderMean(float[] v, int w, int h, int channels, int c) {
        float frame = 0;
        int frameCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y == 0 || x == 0 || y == h - 1 || x == w - 1) {
                    frame += v[(y * w + x) * channels + c];
                    frameCount++;
                }
            }
        }
        return frameCount == 0 ? 0 : frame / frameCount;
    }

    private static void detect(float[] bright, int w, float[][][] boxes, float[][] classes, float[][] scores, float[] count) {
        int h = w == 0 ? 0 : bright.length / w;
        for (float[] box : boxes[0]) java.util.Arrays.fill(box, 0f);
        java.util.Arrays.fill(classes[0], 0f);
        java.util.Arrays.fill(scores[0], 0f);
        count[0] = 0;
        if (w < 3 || h < 3 || boxes[0].length == 0) return;
        float frame = borderMean(bright, w, h, 1, 0);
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
