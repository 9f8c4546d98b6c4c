// Stand-in for io.fotoapparat.result.BitmapPhoto (Fotoapparat camera library): a taken photo as a
// bitmap and the clockwise degrees it must be turned to stand upright.
package io.fotoapparat.result;

import android.graphics.Bitmap;

public final class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
