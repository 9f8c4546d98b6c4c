package com.belralor.com;

import java.io.File;

/**
 * A folder where a capture session saves its frames; the folder is created on construction.
 */
public class SaveOptions {
    public String path;

    public SaveOptions(File folder) {
        folder.mkdirs();
        this.path = folder.getAbsolutePath();
    }

    /**
     * Deletes the files saved in the folder, then the folder itself.
     */
    public void cleanup() {
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }
}
