// Stand-in for io.fotoapparat.result.WhenDoneListener (Fotoapparat camera library): gets the result,
// or null when it failed.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
