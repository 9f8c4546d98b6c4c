// Stand-in for io.fotoapparat.log.Logger (Fotoapparat camera library).
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
