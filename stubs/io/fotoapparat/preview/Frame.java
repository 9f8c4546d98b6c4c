// Stand-in for io.fotoapparat.preview.Frame (Fotoapparat camera library): one preview frame, NV21
// bytes of the given size.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public final class Frame {
    private final Resolution size;
    private final byte[] image;
    private final int rotation;

    public Frame(Resolution size, byte[] image, int rotation) {
        this.size = size;
        this.image = image;
        this.rotation = rotation;
    }

    public Resolution getSize() {
        return size;
    }

    public byte[] getImage() {
        return image;
    }

    public int getRotation() {
        return rotation;
    }
}
