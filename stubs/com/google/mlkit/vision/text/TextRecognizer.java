// Stand-in for com.google.mlkit.vision.text.TextRecognizer (ML Kit, Android-only natives): hands the
// upright image to the `tesseract` program (Debian's tesseract-ocr, English) on a background thread,
// as a PPM file, and reads its TSV output: each tesseract block becomes a TextBlock (corner points
// from its box, clockwise from top-left), each line a Line, each word an Element. The answer is a
// GMS Task; it fails when tesseract cannot be run. The program's path can be set with the system
// property "tesseract.path".
package com.google.mlkit.vision.text;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Pixels;

public class TextRecognizer implements java.io.Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {
    }

    public Task<Text> process(final InputImage image) {
        final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(recognize(image.upright()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() {
    }

    private static Text recognize(Pixels px) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".ppm");
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                out.write(("P6\n" + px.width + " " + px.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                for (int p : px.argb) {
                    out.write((p >> 16) & 0xff);
                    out.write((p >> 8) & 0xff);
                    out.write(p & 0xff);
                }
            }
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("tesseract.path", "tesseract"),
                    file.getPath(), "stdout", "-l", "eng", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD);
            // One OpenMP thread: tesseract's threads spin for seconds when the cores are busy.
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            List<String> rows = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String row; (row = reader.readLine()) != null; ) rows.add(row);
            }
            if (process.waitFor() != 0) throw new IOException("tesseract failed with exit code " + process.exitValue());
            return parse(rows);
        } finally {
            file.delete();
        }
    }

    /** TSV columns: level page block par line word left top width height conf text. */
    private static Text parse(List<String> rows) {
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Map<String, Text.Line> lines = new LinkedHashMap<>();
        for (String row : rows) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) continue;
            int level = Integer.parseInt(c[0]);
            String blockKey = c[1] + "/" + c[2];
            String lineKey = blockKey + "/" + c[3] + "/" + c[4];
            if (level == 2) {
                int l = Integer.parseInt(c[6]), t = Integer.parseInt(c[7]);
                int r = l + Integer.parseInt(c[8]), b = t + Integer.parseInt(c[9]);
                blocks.put(blockKey, new Text.TextBlock(new Point[]{new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)}));
            } else if (level == 4 && blocks.containsKey(blockKey)) {
                Text.Line line = new Text.Line();
                lines.put(lineKey, line);
                blocks.get(blockKey).getLines().add(line);
            } else if (level == 5 && lines.containsKey(lineKey) && !c[11].trim().isEmpty()) {
                lines.get(lineKey).getElements().add(new Text.Element(c[11]));
            }
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Text.TextBlock block : blocks.values()) {
            block.getLines().removeIf(line -> line.getElements().isEmpty());
            if (!block.getLines().isEmpty()) result.add(block);
        }
        return new Text(result);
    }
}
