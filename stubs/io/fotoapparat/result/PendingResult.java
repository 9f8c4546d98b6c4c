// Stand-in for io.fotoapparat.result.PendingResult (Fotoapparat camera library): a result worked out
// on a background thread. await() blocks for it; whenDone() hands it to the listener on the main
// thread (null when it failed), as the library does.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public class PendingResult<T> {
    private final Future<T> future;
    private final Executor executor;

    PendingResult(Future<T> future, Executor executor) {
        this.future = future;
        this.executor = executor;
    }

    public T await() {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void whenDone(final WhenDoneListener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            T value;
            try {
                value = future.get();
            } catch (Exception e) {
                value = null;
            }
            final T result = value;
            main.post(() -> listener.whenDone(result));
        });
    }
}
