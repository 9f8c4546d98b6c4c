// Stand-in for androidx.camera.core.ImageAnalysis (CameraX): the use case whose analyzer gets the
// stand-in camera's frames (see androidx.camera.lifecycle.ProcessCameraProvider).
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private final int targetRotation;
    private final Size targetResolution;
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    /**
     * Rotation and resolution are stored but never applied, unlike in CameraX.
     */
    private ImageAnalysis(Builder b) {
        targetRotation = b.targetRotation;
        targetResolution = b.targetResolution;
    }

    /**
     * Only stores the pair; CameraX also delivers frames to the analyzer once bound.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private int targetRotation;
        private Size targetResolution;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
