/*
 * Static helpers that move images between OpenCV Mats, Android Bitmaps, Base64 text, JPEG files
 * and NV21 camera frames. They also build the JSON bodies for image, PDF, audio and video uploads,
 * shrink images to a size limit, and score glare and sharpness. Most image paths create temporary
 * Mats and pass them to releaseMat when done, because a Mat holds native memory. The glare and
 * sharpness scorers share one pipeline: resize, convert RGBA to HSV, split the channels, and score
 * the third (value) channel. Several file helpers return their target path even when the write did
 * not succeed.
 */
package com.belralor.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.appit.Constants;
import com.fenmevia.videorecording.VideoData;

import io.fotoapparat.preview.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public abstract class ImageUtils2 {
    private static final WarningLogger logger = new WarningLogger();

    public static int sizeLimit = 250;

    /**
     * File extension of the images saveBitmap writes.
     */
    public static final String IMAGE_TYPE = ".jpg";

    public static String encodeMatToBase64(Mat mat) {
        // Quality 95 is the default level for Mat-to-Base64 encoding.
        return encodeMatToBase64Jpeg(mat, 95);
    }

    public static String encodeMatToBase64Jpeg(Mat mat, int quality) {
        // matToBitmap needs a bitmap with the same width and height as the Mat, so it is sized
        // from cols and rows.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Base64.DEFAULT inserts line breaks into long output; stripNewlines removes them where
        // one unbroken string is needed.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64ToBitmap(String base64Encoded) {
        byte[] decodedString = Base64.decode(base64Encoded, Base64.DEFAULT);
        // BitmapFactory returns null when the decoded bytes are not an image format it can read.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static Bitmap matToBitmapArgb(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    public static Bitmap matToBitmapRgb565(Mat mat) {
        // RGB_565 has no alpha and uses two bytes per pixel instead of four.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        org.opencv.android.Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    public static void releaseMat(Mat mat) {
        // A null Mat is a no-op, and release errors are only logged, so cleanup never throws to
        // the caller.
        try {
            if (mat != null) {
                mat.release();
            }
        } catch (Exception e) {
            Log.d("SDK", "Releasing mat ::: " + e);
        }
    }

    public static void releaseMats(Vector<Mat> mats) {
        // Releases each Mat but leaves them in the vector.
        for (Mat mat : mats) {
            releaseMat(mat);
        }
    }

    public static Bitmap rotateBitmapCv(Bitmap bitmap, int rotationAngle) {
        Mat mat = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, mat);
        // rotationAngle is handed to Core.rotate, which takes an OpenCV rotate code such as
        // Core.ROTATE_90_CLOCKWISE, not degrees.
        Core.rotate(mat, mat, rotationAngle);
        Bitmap rotatedBitmap = matToBitmapArgb(mat);
        releaseMat(mat);
        return rotatedBitmap;
    }

    /**
     * Works in place on the given Mat and returns that same object. Each turn is a transpose
     * followed by a flip about the x axis, which is 90 degrees counterclockwise. Zero or negative
     * turns leave it unchanged.
     */
    public static Mat rotateMatQuarterTurns(Mat mat, int quarterTurns) {
        for (int i = 0; i < quarterTurns; i++) {
            Core.transpose(mat,mat);
            Core.flip(mat,mat,0);
        }
        return mat;
    }

    // Mean of the first channel.
    public static int meanIntensity(Mat mat) {
        // The mean is truncated to an int, so 127.9 becomes 127.
        return (int) Core.mean(mat).val[0];
    }

    public static float invertPercentage(int inputPercentage) {
        // Turns a percentage into the remaining fraction: 30 gives 0.7, anything over 100 gives 0,
        // and a negative input gives more than 1.
        return (inputPercentage > 100) ? 0 : (float) (1.0 - (inputPercentage / 100.0));
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        // The angle here is in degrees. createBitmap sizes the output to the rotated bounds and
        // uses filtering for smoother edges.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Hashes the Base64-decoded bytes, not the text itself, and returns 64 upper-case hex digits,
     * or "" if decoding or hashing throws.
     */
    public static String sha256Hex(String base64) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(Base64.decode(base64, Base64.DEFAULT));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {

                // Masking with 0xff makes negative bytes positive, so -1 becomes "ff". A single
                // digit such as "a" is padded to "0a" just below.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (Exception e) {
            Log.e("", "InternalIdsBase class - " + e.getMessage());
        }
        return "";
    }

    public static String stripNewlines(String str) {
        // Blank input is returned as it came in.
        if (StringHelper.isBlank(str)) return str;
        // Removes every run of CR and LF characters, such as the line breaks Base64.DEFAULT adds.
        return str.replaceAll("[\r\n]+", "");
    }

    public static String buildPdfUploadJson(String fileContent, String formKey,String fileName) {
        // An empty or null name falls back to Default.pdf.
        if(fileName == null || fileName.isEmpty()) {
            fileName = "Default.pdf";
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("isImageControlData","Y");
            jsonRequest.put("type", "application/pdf");
            jsonRequest.put("name", fileName);
            // Here imageQuality is sent as the string "0.92", while buildVideoUploadJson sends the
            // number 0.92.
            jsonRequest.put("imageQuality", "0.92");
            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);
            jsonRequest.put("fieldId", "");
            jsonRequest.put("isWatermarked", "N");
            jsonRequest.put("suspectedTampering", "N");
            jsonRequest.put("fileContent", fileContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a put throws, the fields added before it are still returned.
        return jsonRequest.toString();
    }


    public static String buildVoiceUploadJson(String fileContent, String formKey) {
        JSONObject jsonRequest = new JSONObject();
        try {
            // Callers pass bare Base64; the audio data URI prefix is added here.
            jsonRequest.put("fileContent", "data:audio/mpeg;base64," + fileContent);
            jsonRequest.put("type", ".mp3");
            jsonRequest.put("name", "voice_Voice_Data_0");
            jsonRequest.put("isVoiceData", "Y");
            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }

    public static String buildImageUploadJson(String base64, String formKey) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("isImageControlData", "Y");
            jsonRequest.put("type", "data:image/jpeg;base64");
            jsonRequest.put("name", "Dummy.png");
            jsonRequest.put("imageQuality", "0.92");
            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);
            jsonRequest.put("fieldId", "");
            jsonRequest.put("isWatermarked", "N");
            jsonRequest.put("suspectedTampering", "N");
            jsonRequest.put("fileContent", base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }

    /**
     * Builds the same fields and values as buildImageUploadJson.
     */
    public static String buildImageJson(String base64, String formKey) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("isImageControlData", "Y");
            jsonRequest.put("type", "data:image/jpeg;base64");
            jsonRequest.put("name", "Dummy.png");
            jsonRequest.put("imageQuality", "0.92");
            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);
            jsonRequest.put("fieldId", "");
            jsonRequest.put("isWatermarked", "N");
            jsonRequest.put("suspectedTampering", "N");
            jsonRequest.put("fileContent", base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }


    public static String buildAutoCaptureJson(String base64, String formKey, String autoCapture) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("isImageControlData", "Y");
            jsonRequest.put("type", "data:image/jpeg;base64");
            jsonRequest.put("name", "Dummy.png");
            jsonRequest.put("imageQuality", "0.92");
            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);
            jsonRequest.put("fieldId", "");
            jsonRequest.put("isWatermarked", "N");
            jsonRequest.put("suspectedTampering", "N");
            jsonRequest.put("fileContent", base64);
            // Differs from buildImageJson only by this extra Is_Auto_Capture field, whose value is
            // passed through as given.
            jsonRequest.put("Is_Auto_Capture", autoCapture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }

    public static String buildVideoUploadJson(String fileContent, String formKey) {
        JSONObject jsonRequest = new JSONObject();
        try {

            // The webm data URI prefix is added to bare Base64 content. Unlike the image payloads,
            // this one has no fieldId but adds DateDiscrepancy.
            jsonRequest.put("fileContent", "data:video/webm;base64," + fileContent);

            jsonRequest.put("type", "video");
            jsonRequest.put("name", "Video_Recording_file" + "0");

            jsonRequest.put("imageQuality", 0.92);

            jsonRequest.put("fileUploadType", "Y");
            jsonRequest.put("formKey", formKey);

            jsonRequest.put("isWatermarked", "N");
            jsonRequest.put("suspectedTampering", "N");
            jsonRequest.put("DateDiscrepancy", "N");
            jsonRequest.put("isImageControlData", "Y");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRequest.toString();
    }

    /**
     * Returns fileName when the file already fits in sizeKb, comparing whole KB truncated; a
     * missing file has length 0 and also returns here. Otherwise it tries 75%, 50% and then 30% of
     * the original size and returns the first copy that fits, else the 30% copy.
     */
    public static String reduceImageFileSize(String fileName, long sizeKb) {
        Mat sourceImage = null;
        String resultPath = fileName;

        try {
            File target = new File(fileName);
            long size = target.length();
            Log.d("SDK", "ImageUtils reduceResize FileSize:" + size / 1024); //Size in KB
            if (sizeKb >= (size / 1024)) {
                return fileName;
            }

            sourceImage = Imgcodecs.imread(fileName);
            List<Float> scales = Arrays.asList(0.75f, 0.5f, 0.3f);

            for (Iterator<Float> iterator = scales.iterator(); iterator.hasNext(); ) {
                float scale = iterator.next();
                Mat sampleImage = new Mat();
                // Every scale is applied to the original image rather than the previous attempt,
                // so the tries are 75%, 50% and 30% of the full size.
                Imgproc.resize(sourceImage, sampleImage, new Size(), scale, scale, Imgproc.INTER_CUBIC);
                // Float.toString names the attempts, so photo.jpg gives photo.jpg_0.75.jpeg,
                // photo.jpg_0.5.jpeg and photo.jpg_0.3.jpeg.
                String resizedPath = fileName + "_" + scale + ".jpeg";
                Imgcodecs.imwrite(resizedPath, sampleImage);
                releaseMat(sampleImage);
                File resizeFile = new File(resizedPath);
                resultPath = resizedPath;
                // KB is truncated, so a 300 KB limit accepts files up to 307199 bytes.
                if ((resizeFile.length() / 1024) <= sizeKb) {
                    return resultPath;
                } else if (iterator.hasNext()) {
                    // Copies that are too large are deleted, except the last one, which is kept
                    // and returned as the fallback.
                    FileUtils.deleteIfExists(resizeFile);
                }
            }
        } catch (Throwable e) {
            // On any error the result is the last written copy, or the original path if nothing
            // was written yet.
            Log.d("SDK", "ImageUtils reduceResize exc:" + e);
        } finally {
            releaseMat(sourceImage);
        }
        return resultPath;
    }

    public static String compressToSizeBase64(Activity activity, Bitmap imageBitmap, long maxFileSizeKB) {
        // Quality 100 is tried first; only an image over the limit goes through the lower
        // qualities.
        byte[] camImage = bitmapToJpegBytes(imageBitmap, 100);
        if (maxFileSizeKB < (camImage.length / 1024)) {
            final int[] QUALITIES = new int[] {85, 80, 75 };
            for (int i = 0; i < QUALITIES.length; i++) {
                camImage = bitmapToJpegBytes(imageBitmap, QUALITIES[i]);
                // The check is a strict less-than on truncated KB. For example, with a 200 KB
                // limit and 450 KB at quality 100: 85 gives 240, then 80 gives 190 and stops. If
                // even 75 is too large, the quality 75 bytes are used.
                if (maxFileSizeKB > (camImage.length / 1024)) {
                    break;
                }
            }
        }
        return Base64.encodeToString(camImage, Base64.DEFAULT);
    }

    public static byte[] bitmapToJpegBytes(Bitmap imageBitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    public static String redactIdImage(String openIdId) {
        // Reads <openIdId>.jpg from the ID validation folder and writes a copy with a blurred band
        // under the _REDACTED name. This path is returned even when reading or writing failed.
        String redactedImgPath = Constants.ID_VALIDATION_PATH + "/" + openIdId + "_REDACTED.jpg";
        try {
            Mat image = Imgcodecs.imread(Constants.ID_VALIDATION_PATH + "/" + openIdId + ".jpg");
            if (image != null) {
                // The band starts at half the height and spans one sixth of it across the full
                // width; for 800x1200 that is rows 600 to 799.
                final Rect rect = new Rect(0, image.height() / 2, image.width(), image.height() / 6);
                // submat shares pixels with image, so blurring the region in place changes the
                // image written below.
                Mat blurredArea = image.submat(rect);
                // A 31x31 kernel with sigma 55 blurs the band hard enough to wipe out its detail.
                Imgproc.GaussianBlur(blurredArea, blurredArea, new org.opencv.core.Size(31, 31), 55);
                blurredArea.release();
            }
            final boolean writeSuccess = Imgcodecs.imwrite(redactedImgPath, image);

            image.release();
        } catch (Throwable exc) {
            Log.e("SDK", "" + exc);
        }
        return redactedImgPath;
    }

    /**
     * Writes the bitmap as a quality 90 JPEG under a new name in the app's files folder and returns
     * its path.
     */
    public static String saveBitmap(Activity activity, Bitmap bitmap, String imageType) throws IOException {
        // Milliseconds plus nanoseconds make repeat calls produce different names. imageType is
        // appended as given, for example IMAGE_TYPE.
        File imageFile = new File(activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + "_" + System.nanoTime() + imageType);
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return imageFile.getPath();
    }

    /**
     * Encrypts an image file with the session's AES key into a file named like it with ".enc"
     * added, and returns that file's path.
     */
    public static String encryptImage(String imagePath) throws IOException {
        File encryptedFile = new File(imagePath + ".enc");
        try (FileOutputStream out = new FileOutputStream(encryptedFile)) {
            byte[] plain = Files.readAllBytes(new File(imagePath).toPath());
            // The encryptor's result is a String, so the file stores its UTF-8 bytes rather than
            // raw cipher bytes.
            String encrypted = new AesEncryptor(128, 50).encrypt(new VideoData().getData2(), new VideoData().getData1(), new VideoData().getData3(), plain);
            out.write(encrypted.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Security errors are wrapped so callers only handle IOException.
            throw new IOException(e);
        }
        return encryptedFile.getPath();
    }

    public static String saveBitmapAsJpeg(Bitmap bitmap, String openIdId) {
        // Writes over any earlier file for the same id and returns the path whether or not the
        // write succeeded; errors are only printed.
        String imgPath = Constants.ID_VALIDATION_PATH + "/" + openIdId + ".jpg";

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imgPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    // The stream is closed in finally so a failed compress does not leave it open.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imgPath;
    }


    public static Bitmap yuvFrameToBitmap(Frame frame) {
        Bitmap bitmap = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The frame bytes are read as NV21 at the frame's width and height. A null strides
            // argument lets YuvImage use its own default row layout.
            YuvImage yuvimage = new YuvImage(frame.getImage(), ImageFormat.NV21, frame.getSize().width, frame.getSize().height, null);
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, frame.getSize().width, frame.getSize().height);
            yuvimage.compressToJpeg(rect, 95, baos);
            // Goes through an in-memory JPEG at quality 95, so the bitmap is lossy. The result is
            // null if any step throws.
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        } catch (Exception e) {
            Log.d("SDK", "ImageUtils convertYuvByteArrayToBitmap exc:" + e);
        }
        return bitmap;
    }


    public static Mat yuvFrameToMat(Frame frame) {
        Mat matYuv = new Mat();

        try {
            // NV21 holds a full-size Y plane followed by a half-height interleaved chroma plane,
            // so a 640x480 frame fills a 720x640 single-channel Mat.
            Mat matYuv1 = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
            matYuv1.put(0, 0, frame.getImage());
            Imgproc.cvtColor(matYuv1, matYuv, 95, 4);
            releaseMat(matYuv1);
        } catch (Exception e) {
            Log.d("SDK", "ImageUtils convertYuvByteArrayToBitmap exc:" + e);
        }
        // On failure an empty Mat is returned, not null.
        return matYuv;
    }

    // REGION: Glare detection
    public static double glareScore(Mat image, float resizeFactor, int intensity, int radiusFactor) {
        Mat resizedImage = new Mat();
        Imgproc.resize(image, resizedImage, new Size(), resizeFactor, resizeFactor, Imgproc.INTER_LINEAR);
        Imgproc.cvtColor(resizedImage,resizedImage, Imgproc.COLOR_RGBA2BGR);
        Imgproc.cvtColor(resizedImage,resizedImage, Imgproc.COLOR_BGR2HSV_FULL);
        final Vector<Mat> channels = new Vector<>();
        Core.split(resizedImage,channels);
        final Mat yImage = channels.get(2);

        double score = glarePercentage(yImage, intensity, radiusFactor);
        releaseMat(resizedImage);
        releaseMat(yImage);
        releaseMats(channels);
        return score;
    }


    public static double glarePercentage(Mat yImage, int intensity, int radiusFactor) {
        // Zero becomes 1 so that the divisions below cannot divide by zero.
        if (intensity == 0) {
            intensity = 1;
        }
        // Both divisions are on ints. Intensity 90 gives threshold 255 - 3 = 252 and radius 750 /
        // 90 = 8; intensity 1 gives threshold 255 and radius 750.
        double threshold = 255 - (intensity / 30);
        double radius = 750 / intensity;

        Mat thresh = new Mat();
        // THRESH_BINARY sets pixels brighter than the threshold to 255 and all others to 0.
        Imgproc.threshold(yImage, thresh, threshold, 255, Imgproc.THRESH_BINARY);
        Mat radKern = Mat.ones(new Size(radius, radius), CvType.CV_8U);
        Mat morphedImg = new Mat();
        // Closing with a radius-by-radius block of ones joins bright spots that sit close together
        // into one region.
        Imgproc.morphologyEx(thresh, morphedImg, Imgproc.MORPH_CLOSE, radKern);

        double glare = 0;
        Vector<MatOfPoint> contours = new Vector<>();
        Mat hierarchy = new Mat();

        // With RETR_TREE each hierarchy entry holds next, previous, first child and parent
        // indices, with -1 meaning none.
        Imgproc.findContours(morphedImg, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint cnt = contours.get(i);
            double area = Imgproc.contourArea(cnt);
            double firstChild = hierarchy.get(0, i)[2];
            double parent = hierarchy.get(0, i)[3];
            Log.d("GLARE CHECK", "GLARE CHECK h1: " + firstChild + " h2:" + parent);
            // A contour counts only if its area is above the radius value and both its child and
            // parent entries are 0 or below, so nested outlines are left out.
            if ((area > radius) && (firstChild <= 0) && (parent <= 0)) {
                glare = glare + area;
            }

            cnt.release();
        }
        releaseMat(thresh);
        releaseMat(radKern);
        releaseMat(morphedImg);
        releaseMat(hierarchy);
        // Glare area as a percentage of the value plane; 500 pixels of glare in a 100x100 plane
        // gives 5.
        double glarePercent = (glare * 100) / (yImage.width() * yImage.height());
        if(glarePercent == 0){
            Log.d("GLARE CHECK", "GLARE ZERO");
        }
        // The percentage is scaled by 7 / radiusFactor, with 0 treated as 1. So 5 with
        // radiusFactor 14 gives 2.5, and with 0 gives 35.
        return glarePercent * (7d / ((radiusFactor != 0) ? 1.0 * radiusFactor : 1));
    }

    /**
     * Uses the same resize and HSV conversion as glareScore, then scores the value plane.
     */
    public static int sharpnessScoreScaled(Mat image, float resizeFactor) {
        Mat resizedImage = new Mat();

        Imgproc.resize(image, resizedImage, new Size(), resizeFactor, resizeFactor, Imgproc.INTER_LINEAR);
        Imgproc.cvtColor(resizedImage,resizedImage, Imgproc.COLOR_RGBA2BGR);
        Imgproc.cvtColor(resizedImage, resizedImage, Imgproc.COLOR_BGR2HSV_FULL);
        final Vector<Mat> channels = new Vector<>();
        Core.split(resizedImage, channels);
        final int score = sharpnessScore(channels.get(2));
        releaseMat(resizedImage);
        releaseMats(channels);
        return score;
    }

    public static int sharpnessScore(Mat yImage) {
        Mat sobelImg = new Mat();
        // A mixed first derivative in x and y, written to signed 16-bit so negative responses are
        // not clipped.
        Imgproc.Sobel(yImage, sobelImg, CvType.CV_16S, 1, 1);

        Mat absSobelImg = new Mat();
        // absdiff against zero takes the absolute value of each response.
        Core.absdiff(sobelImg, new Scalar(0), absSobelImg);

        MatOfDouble mean = new MatOfDouble(), std = new MatOfDouble();
        Core.meanStdDev((absSobelImg), mean, std);
        // Standard deviation

        final int score = (int) std.get(0, 0)[0];
        releaseMat(sobelImg);
        releaseMat(absSobelImg);
        mean.release();
        std.release();

        return score;
    }
}
