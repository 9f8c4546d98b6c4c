// Stand-in for com.google.mlkit.vision.face.FaceDetector (ML Kit face detection: not served, and its
// model cannot run on a JVM). It finds the faces in the upright image by this rule:
// - background colour = mean colour of the image's outermost pixel frame; a pixel is "face" when one
//   of its channels differs from it by more than 48. Each 8-connected region of face pixels that
//   holds at least 1% of the image is one face (largest first); none such: no face.
// - bounding box = the box around the region's pixels (w x h); centroid (cx, cy) = their mean position.
// - head Euler Y (yaw) = 90 * (cx - box centre x) / w; Euler X (pitch) = 90 * (box centre y - cy) / h;
//   Euler Z (roll) = the tilt of the face pixels'
//   main axis from vertical, in degrees (second moments; 0 for an upright oval or a circle).
// - a pixel is "dark" when its luminance is 40 below the face pixels' mean. Eye open probability =
//   min(1, 10 * dark share) in rows 20%..50% of the box, the right half of the image for the left
//   eye (the subject's left) and the left half for the right eye; smiling probability =
//   min(1, 5 * dark share) in rows 65%..90%, middle half of the columns. Only with
//   CLASSIFICATION_MODE_ALL.
// - FACE contour (CONTOUR_MODE_ALL): 36 points on the oval inside the box, clockwise from the top.
//   NOSE_BASE landmark (LANDMARK_MODE_ALL): (cx, top + (0.55 - pitch / 180) h), higher as the head tilts up.
// - tracking id (enableTracking): the n-th face keeps its id while each processed image has at
//   least n faces, and gets a new one after an image with fewer.
// Results come as GMS Tasks worked out on a background thread, like ML Kit's.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Pixels;

public class FaceDetector implements Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "face-detector");
        t.setDaemon(true);
        return t;
    });
    private static int nextTrackingId = 1;

    private final FaceDetectorOptions options;
    private final List<Integer> trackingIds = new ArrayList<>();

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(final InputImage image) {
        final TaskCompletionSource<List<Face>> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(detect(image.upright()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() {
    }

    private List<Face> detect(Pixels px) {
        int w = px.width, h = px.height;
        int[] argb = px.argb, luma = px.luma();
        long br = 0, bg = 0, bb = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y == 0 || y == h - 1 || x == 0 || x == w - 1) {
                    int p = argb[y * w + x];
                    br += (p >> 16) & 0xff;
                    bg += (p >> 8) & 0xff;
                    bb += p & 0xff;
                    n++;
                }
            }
        }
        int r0 = (int) (br / n), g0 = (int) (bg / n), b0 = (int) (bb / n);
        // region[i]: 0 = background, -1 = face pixel not yet in a region, k > 0 = in region k.
        int[] region = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            int d = Math.max(Math.abs(((p >> 16) & 0xff) - r0), Math.max(Math.abs(((p >> 8) & 0xff) - g0), Math.abs((p & 0xff) - b0)));
            if (d > 48) region[i] = -1;
        }
        List<int[]> regions = new ArrayList<>(); // {label, pixel count}
        int[] queue = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (region[start] != -1) continue;
            int label = regions.size() + 1, head = 0, tail = 0;
            region[start] = label;
            queue[tail++] = start;
            while (head < tail) {
                int i = queue[head++], x = i % w, y = i / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && region[ny * w + nx] == -1) {
                            region[ny * w + nx] = label;
                            queue[tail++] = ny * w + nx;
                        }
                    }
                }
            }
            regions.add(new int[] {label, tail});
        }
        regions.sort((a, b) -> b[1] - a[1]);
        List<Face> faces = new ArrayList<>();
        for (int[] r : regions) {
            if (r[1] < 0.01 * w * h) break;
            faces.add(face(region, r[0], luma, w, faces.size()));
        }
        while (trackingIds.size() > faces.size()) trackingIds.remove(trackingIds.size() - 1);
        return faces;
    }

    private Face face(int[] region, int label, int[] luma, int w, int index) {
        int h = region.length / w;
        int count = 0, left = w, top = h, right = -1, bottom = -1;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, lumaSum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (region[y * w + x] == label) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    sx += x;
                    sy += y;
                    sxx += (double) x * x;
                    syy += (double) y * y;
                    sxy += (double) x * y;
                    lumaSum += luma[y * w + x];
                }
            }
        }
        Rect box = new Rect(left, top, right + 1, bottom + 1);
        double cx = sx / count, cy = sy / count;
        double mu20 = sxx / count - cx * cx, mu02 = syy / count - cy * cy, mu11 = sxy / count - cx * cy;
        float yaw = (float) Math.max(-90, Math.min(90, 90 * (cx - box.exactCenterX()) / box.width()));
        float pitch = (float) Math.max(-90, Math.min(90, 90 * (box.exactCenterY() - cy) / box.height()));
        float roll = (float) Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu02 - mu20));

        Float leftEye = null, rightEye = null, smiling = null;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            int dark = (int) (lumaSum / count) - 40;
            int eyeTop = top + box.height() / 5, eyeBottom = top + box.height() / 2;
            int centre = box.centerX();
            leftEye = Math.min(1f, 10 * darkShare(luma, w, centre, eyeTop, box.right, eyeBottom, dark));
            rightEye = Math.min(1f, 10 * darkShare(luma, w, left, eyeTop, centre, eyeBottom, dark));
            smiling = Math.min(1f, 5 * darkShare(luma, w, left + box.width() / 4, top + box.height() * 65 / 100,
                    box.right - box.width() / 4, top + box.height() * 9 / 10, dark));
        }
        FaceContour contour = null;
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < 36; i++) {
                double a = 2 * Math.PI * i / 36;
                points.add(new PointF((float) (box.exactCenterX() + Math.sin(a) * box.width() / 2),
                        (float) (box.exactCenterY() - Math.cos(a) * box.height() / 2)));
            }
            contour = new FaceContour(FaceContour.FACE, points);
        }
        FaceLandmark nose = null;
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            nose = new FaceLandmark(FaceLandmark.NOSE_BASE, new PointF((float) cx, top + (0.55f - pitch / 180f) * box.height()));
        }
        Integer id = null;
        if (options.tracking) {
            if (trackingIds.size() <= index) {
                synchronized (FaceDetector.class) {
                    trackingIds.add(nextTrackingId++);
                }
            }
            id = trackingIds.get(index);
        }
        return new Face(box, pitch, yaw, roll, leftEye, rightEye, smiling, id, contour, nose);
    }

    private static float darkShare(int[] luma, int w, int x0, int y0, int x1, int y1, int dark) {
        int all = 0, hits = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                all++;
                if (luma[y * w + x] < dark) hits++;
            }
        }
        return all == 0 ? 0f : (float) hits / all;
    }
}
