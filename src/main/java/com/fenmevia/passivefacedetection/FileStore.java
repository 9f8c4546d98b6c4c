/*
 * Manages two sibling working directories: baseDir, and one named like it with "_FACEDATA"
 * appended. Both are created on construction. zipFaceData packs the flat contents of one of them
 * into a zip placed beside that directory, and clearAll deletes both trees.
 */
package com.fenmevia.passivefacedetection;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileStore {
    File baseDir;
    File faceDataDir;
    public FileStore(File baseDir) {
        this.baseDir = baseDir;
        this.baseDir.mkdirs();
        // For baseDir /x/run this gives /x/run_FACEDATA, a sibling rather than a child, so zipping
        // baseDir never picks it up.
        faceDataDir = new File(this.baseDir.toString()+"_FACEDATA");
        faceDataDir.mkdirs();
    }

    protected void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete does not remove a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }


    public File zipFaceData() throws IOException {
        File outFile;
        File[] filesToZip;
        // The static flag picks the source. When it is set, the face data directory is zipped into
        // run_FACEDATA.zip; otherwise baseDir goes into run.zip.
        if(PassiveFaceDetectionActivity.keepTrainingData) {
            outFile = new File(faceDataDir.getParent(),faceDataDir.getName() + ".zip");
            Log.d("FileManager","Zipping into " + outFile);
            filesToZip=faceDataDir.listFiles();
        }else {
            outFile = new File(baseDir.getParent(),baseDir.getName() + ".zip");
            Log.d("FileManager","Zipping into " + outFile);
            filesToZip=baseDir.listFiles();
        }
        zipFiles(filesToZip,outFile);
        return outFile;
    }

    public void clearAll(){
        deleteRecursive(baseDir);
        deleteRecursive(faceDataDir);
    }



    protected void zipFiles(File[] fileList, File toFileName) throws IOException {
        final int BUFFER = 2048;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(toFileName)));
        try {
            byte data[] = new byte[BUFFER];
            for (File f : fileList) {
                FileInputStream fi = new FileInputStream(f);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                String toFileAbs = f.getAbsolutePath();
                // Each entry is named by the text after the last slash, so every entry sits at the
                // zip root under its bare file name.
                String toFile = toFileAbs.substring(toFileAbs.lastIndexOf("/")+1);
                try {
                    out.putNextEntry(new ZipEntry(toFile));
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input stream is closed even if writing fails. The outer finally closes
                    // the zip so its central directory gets written.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }
}
