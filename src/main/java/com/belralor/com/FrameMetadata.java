package com.belralor.com;

/**
 * Describes one camera preview frame: its size in pixels, the quarter turns that make it upright
 * and the facing of the camera that took it.
 */
public class FrameMetadata {
    private final int width;
    private final int height;
    private final int rotation;
    private final int cameraFacing;

    private FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public static class FrameMetadataBuilder {
        private int width;
        private int height;
        private int rotation;
        private int cameraFacing;

        public FrameMetadataBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public FrameMetadataBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public FrameMetadataBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FrameMetadataBuilder setCameraFacing(int cameraFacing) {
            this.cameraFacing = cameraFacing;
            return this;
        }

        public FrameMetadata build() {
            return new FrameMetadata(width, height, rotation, cameraFacing);
        }
    }
}
