// Stand-in for io.fotoapparat.exception.camera.CameraException (Fotoapparat camera library).
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
