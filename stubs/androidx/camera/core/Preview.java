// Stand-in for androidx.camera.core.Preview (CameraX): the preview use case. The stand-in camera
// shows no preview, so its surface provider is only kept.
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        private int targetRotation;
        private Size defaultResolution;
        private Size targetResolution;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setDefaultResolution(Size resolution) {
            defaultResolution = resolution;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
