// Stand-in for io.fotoapparat.result.PhotoResult (Fotoapparat camera library): a photo being taken
// by the stand-in camera (see io.fotoapparat.Fotoapparat), as a bitmap or saved as a JPEG file.
package io.fotoapparat.result;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PhotoResult {
    private final Future<Bitmap> photo;
    private final int jpegQuality;
    private final ExecutorService executor;

    public PhotoResult(Future<Bitmap> photo, int jpegQuality, ExecutorService executor) {
        this.photo = photo;
        this.jpegQuality = jpegQuality;
        this.executor = executor;
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        // The rotation here is always 0, whereas the library reports the photo's actual rotation.
        return new PendingResult<>(executor.submit(() -> new BitmapPhoto(photo.get(), 0)), executor);
    }

    public PendingResult<Void> saveToFile(final File file) {
        return new PendingResult<>(executor.submit(() -> {
            try (OutputStream out = new FileOutputStream(file)) {
                if (!photo.get().compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            }
            return null;
        }), executor);
    }
}
