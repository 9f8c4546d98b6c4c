// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX: served only at versions
// needing AndroidX newer than this build links). A camera device with no hardware behind it: binds
// use cases to a lifecycle, and its frames come from images handed to it:
//   ProcessCameraProvider.sendFrame(bitmap)  sends the bitmap (size cut down to even numbers) as a
//   YUV_420_888 ImageProxy, rotation 0, to the analyzer of every bound ImageAnalysis whose lifecycle
//   is at least STARTED, on the analyzer's executor. As with CameraX's keep-only-latest strategy, an
//   analysis whose previous frame is not yet closed drops the new one. Returns how many analyzers
//   got the frame.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import standin.Pixels;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final Set<ImageAnalysis> busy = ConcurrentHashMap.newKeySet();

    private ProcessCameraProvider() {
    }

    /**
     * The future is already complete when returned, cancel never succeeds and each listener is
     * handed straight to its executor, whereas in the library the future completes only once
     * CameraX has finished starting up.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * The selector is ignored and nothing is returned, unlike the library, which picks a camera
     * matching the selector, throws when none matches, and returns the bound Camera.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            LifecycleOwner other = bound.get(useCase);
            if (other != null && other != owner) {
                throw new IllegalStateException("Use case is already bound to another lifecycle");
            }
            bound.put(useCase, owner);
        }
    }

    public synchronized void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) bound.remove(useCase);
    }

    public synchronized void unbindAll() {
        bound.clear();
    }

    /** Test hook: one camera frame made from the bitmap (see the top of this file). */
    public static int sendFrame(Bitmap bitmap) {
        Pixels px = Pixels.of(bitmap);
        int w = px.width & ~1, h = px.height & ~1;
        byte[] nv21 = px.toNv21();
        List<ImageAnalysis> targets = new ArrayList<>();
        synchronized (INSTANCE) {
            for (Map.Entry<UseCase, LifecycleOwner> e : INSTANCE.bound.entrySet()) {
                if (e.getKey() instanceof ImageAnalysis
                        && e.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    targets.add((ImageAnalysis) e.getKey());
                }
            }
        }
        int sent = 0;
        for (final ImageAnalysis analysis : targets) {
            final ImageAnalysis.Analyzer analyzer = analysis.getAnalyzer();
            if (analyzer == null || !INSTANCE.busy.add(analysis)) continue;
            final ImageProxy proxy = new FrameProxy(new YuvImage(nv21, w, h), () -> INSTANCE.busy.remove(analysis));
            analysis.getExecutor().execute(() -> analyzer.analyze(proxy));
            sent++;
        }
        return sent;
    }

    private static final class FrameProxy implements ImageProxy {
        private final Image image;
        private final Runnable onClose;
        private boolean closed;

        FrameProxy(Image image, Runnable onClose) {
            this.image = image;
            this.onClose = onClose;
        }

        @Override
        public synchronized Image getImage() {
            return closed ? null : image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                image.close();
                onClose.run();
            }
        }
    }

    /** A YUV_420_888 image over NV21 bytes, laid out as a semi-planar camera gives it. */
    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        YuvImage(final byte[] nv21, int width, int height) {
            this.width = width;
            this.height = height;
            final int ySize = width * height, chroma = ySize / 2 - 1;
            planes = new Plane[]{plane(nv21, 0, ySize, width, 1), plane(nv21, ySize + 1, chroma, width, 2),
                    plane(nv21, ySize, chroma, width, 2)};
        }

        private static Plane plane(final byte[] data, final int offset, final int length, final int rowStride, final int pixelStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data, offset, length).slice();
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing, so the planes stay readable after closing, unlike android.media.Image,
         * where any call after close throws IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}
