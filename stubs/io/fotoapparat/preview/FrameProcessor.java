// Stand-in for io.fotoapparat.preview.FrameProcessor (Fotoapparat camera library): receives each
// preview frame on the camera's frame thread.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
