// Stand-in for io.fotoapparat.Fotoapparat (Fotoapparat camera library, not served by a registry).
// A camera device with no hardware behind it: what its lens "sees" is an image handed to it.
//   Fotoapparat.showScene(bitmap)   sets what every camera sees from now on (tests, the example);
//   Fotoapparat.active()            the camera last started and not stopped (or null);
//   active().sendFrame()            sends one preview frame of the scene, on the camera's frame
//                                   thread, to the configured FrameProcessor, as NV21 bytes at the
//                                   selected preview size (the scene scaled, sides cut to fit);
//   active().sendFrame(nv21, w, h)  sends the given NV21 bytes as they are.
// sendFrame returns a Future that is true once the processor has run, false when the camera is not
// started or has no frame processor. takePicture() photographs the scene at the selected photo size
// (toBitmap().whenDone gets null when no scene was shown). The device offers both lenses, the focus
// modes and flash modes in io.fotoapparat.parameter, JPEG quality 0..100, ISO 100..800, preview sizes
// 1920x1080, 1280x960, 1280x720, 640x480, 320x240 and photo sizes 1600x1200, 1280x960, 1280x720,
// 640x480. A selector that finds nothing makes start() report a CameraException to the error
// callback on the main thread, as the library does.
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import kotlin.jvm.functions.Function1;
import standin.Pixels;

public class Fotoapparat {
    static final List<Resolution> PREVIEW_SIZES = Arrays.asList(new Resolution(1920, 1080), new Resolution(1280, 960),
            new Resolution(1280, 720), new Resolution(640, 480), new Resolution(320, 240));
    static final List<Resolution> PHOTO_SIZES = Arrays.asList(new Resolution(1600, 1200), new Resolution(1280, 960),
            new Resolution(1280, 720), new Resolution(640, 480));

    private static volatile Bitmap scene;
    private static volatile Fotoapparat active;

    private final Logger logger;
    private final CameraErrorListener errorCallback;
    private final ExecutorService frameThread = Executors.newSingleThreadExecutor(r -> daemon(r, "fotoapparat-frames"));
    private final ExecutorService photoThread = Executors.newCachedThreadPool(r -> daemon(r, "fotoapparat-photo"));
    private Function1<? super Iterable<LensPosition>, ? extends LensPosition> lensSelector;
    private CameraConfiguration configuration;
    private volatile boolean started;
    private volatile Resolution previewSize;
    private volatile Resolution photoSize;
    private volatile int jpegQuality = 90;
    private volatile LensPosition lens;
    private volatile float zoom;

    Fotoapparat(FotoapparatBuilder builder) {
        this.logger = builder.logger;
        this.errorCallback = builder.errorCallback;
        this.lensSelector = builder.lensPosition;
        this.configuration = builder.config.build();
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    public void start() {
        logger.log("Fotoapparat: start");
        try {
            configure();
        } catch (CameraException e) {
            new Handler(Looper.getMainLooper()).post(() -> errorCallback.onError(e));
            return;
        }
        started = true;
        active = this;
    }

    public void stop() {
        logger.log("Fotoapparat: stop");
        started = false;
        if (active == this) active = null;
    }

    public void setZoom(float zoom) {
        if (zoom < 0f || zoom > 1f) throw new IllegalArgumentException("Zoom must be in 0..1: " + zoom);
        this.zoom = zoom;
    }

    public void switchTo(Function1<? super Iterable<LensPosition>, ? extends LensPosition> lensSelector,
                         CameraConfiguration configuration) {
        logger.log("Fotoapparat: switchTo");
        this.lensSelector = lensSelector;
        this.configuration = configuration;
        if (started) start();
    }

    public PhotoResult takePicture() {
        logger.log("Fotoapparat: takePicture");
        final Bitmap seen = started ? scene : null;
        final Resolution size = photoSize;
        return new PhotoResult(photoThread.submit(() -> {
            if (seen == null) throw new CameraException("The camera saw no scene");
            return Pixels.of(seen).centerCrop(size.width, size.height).toBitmap();
        }), jpegQuality, photoThread);
    }

    /** Test hook: what every camera sees from now on. */
    public static void showScene(Bitmap bitmap) {
        scene = bitmap;
    }

    /** Test hook: the camera last started and not stopped, or null. */
    public static Fotoapparat active() {
        return active;
    }

    /** Test hook: one preview frame of the scene (see the top of this file). */
    public Future<Boolean> sendFrame() {
        final Bitmap seen = scene;
        final Resolution size = previewSize;
        if (seen == null || size == null) return CompletableFuture.completedFuture(false);
        return deliver(() -> Pixels.of(seen).centerCrop(size.width, size.height).toNv21(), size);
    }

    /** Test hook: one preview frame of the given NV21 bytes. */
    public Future<Boolean> sendFrame(final byte[] nv21, int width, int height) {
        return deliver(() -> nv21, new Resolution(width, height));
    }

    private Future<Boolean> deliver(final java.util.function.Supplier<byte[]> bytes, final Resolution size) {
        final FrameProcessor processor = configuration.frameProcessor;
        if (!started || processor == null) return CompletableFuture.completedFuture(false);
        return frameThread.submit(() -> {
            processor.process(new Frame(size, bytes.get(), 0));
            return true;
        });
    }

    private void configure() {
        lens = need(lensSelector.invoke(Arrays.asList(LensPosition.values())), "lens position");
        previewSize = need(configuration.previewResolution.invoke(PREVIEW_SIZES), "preview resolution");
        photoSize = need(configuration.photoResolution.invoke(PHOTO_SIZES), "photo resolution");
        need(configuration.focusMode.invoke(Arrays.asList(FocusMode.values())), "focus mode");
        need(configuration.flash.invoke(Arrays.asList(Flash.values())), "flash");
        List<Integer> qualities = new ArrayList<>();
        for (int q = 0; q <= 100; q++) qualities.add(q);
        jpegQuality = need(configuration.jpegQuality.invoke(qualities), "jpeg quality");
        need(configuration.sensorSensitivity.invoke(Arrays.asList(100, 200, 400, 800)), "sensor sensitivity");
        logger.log("Fotoapparat: " + lens + " lens, preview " + previewSize + ", photo " + photoSize);
    }

    private static <T> T need(T value, String what) {
        if (value == null) throw new CameraException("No " + what + " the camera offers was selected");
        return value;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
