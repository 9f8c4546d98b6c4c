package com.fenmevia.example;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The device's MediaStore bitmap read: the picked file's pixels (the example's picked files are
 * read from their path, others from the content resolver's stream) (Robolectric's own gives a blank picture). (Set in robolectric.properties.)
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPickedImage {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        if (ExampleHost.FILES_AUTHORITY.equals(uri.getAuthority())) {
            byte[] file = Files.readAllBytes(Paths.get(uri.getPath()));
            return BitmapFactory.decodeByteArray(file, 0, file.length);
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
