package com.belralor.com;

import java.io.File;

/**
 * Files the SDK keeps on shared storage (result images, models) are made readable and writable
 * by the app's own user only.
 */
public abstract class EncryptedModelStore {

    public static void processFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }
}
