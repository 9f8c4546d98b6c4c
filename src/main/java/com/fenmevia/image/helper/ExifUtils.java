/*
 * Turns a Bitmap into a Base64 JPEG string that carries EXIF tags. Both public builders compress
 * the bitmap to a temporary JPEG in the app cache via convertBitmapToFile, open it with
 * ExifInterface and set tags. They then save, read the file back through
 * convertFileToBase64Alternative and delete it. One path writes a date, a user comment and GPS
 * taken from the Init pair of GPSCoordinate; the other copies a fixed tag list from an existing
 * ExifInterface, such as one returned by extractExifFromByteArray. Failures are printed, not
 * thrown, and give an empty string or null.
 */
package com.fenmevia.image.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.fenmevia.gpscoordinate.GPSCoordinate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExifUtils {
    /**
     * Returns the Base64 of a fresh JPEG tagged with liveDate, userComment and, when available,
     * GPS. Any exception, including a bad coordinate string, is caught and yields the initial
     * empty string.
     */
    public static String addDateTimeToExif(Bitmap bitmap, Date liveDate, Context context, String userComment) {
        System.out.println("java userComment: "+userComment);
        String base64Image = "";
        try {
            File imageFile = convertBitmapToFile(context,bitmap);
            // Load the ExifInterface for the temporary image file
            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());

                // Set the DateTime tag in Exif data
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                // EXIF expects colon-separated date parts, hence the pattern above. The default
                // locale is used only for formatting the digits.
                String dateTime = dateFormat.format(liveDate);
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

            System.out.println("userComment : "+userComment);
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, userComment);

                Double gpsLatitude = null;
                // GPS tags are written only when both Init strings are non-empty. A non-numeric
                // string throws NumberFormatException here, which the outer catch turns into an
                // empty result.
                if (!TextUtils.isEmpty(GPSCoordinate.getLatitudeInit())) {
                    gpsLatitude = Double.parseDouble(GPSCoordinate.getLatitudeInit());
                }
                Double gpsLongitude = null;
                if (!TextUtils.isEmpty(GPSCoordinate.getLongitudeInit())) {
                    gpsLongitude = Double.parseDouble(GPSCoordinate.getLongitudeInit());
                }
               if (gpsLatitude != null && gpsLongitude != null) {
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertToDMS(gpsLatitude));
                    // convertToDMS drops the sign, so the hemisphere lives only in the ref tag. A
                    // value of exactly 0 counts as N or E.
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gpsLatitude >= 0 ? "N" : "S");

                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertToDMS(gpsLongitude));
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gpsLongitude >= 0 ? "E" : "W");
                }

            // Saving rewrites the temp file, and it must happen before encoding, or the Base64
            // would lack the new tags.
            exifInterface.saveAttributes();
            // Encode the saved image file as Base64
            base64Image = ExifUtils.convertFileToBase64Alternative(imageFile.getAbsolutePath());
            // Delete the temporary image file
            imageFile.delete();
            return base64Image;
        } catch (Exception e) {
            e.printStackTrace();
            return base64Image;
        }
    }

    /**
     * Copies each listed tag that originalExif has onto a newly compressed JPEG of bitmap. Tags
     * missing from the original are skipped and keep whatever the new file holds. A null
     * originalExif throws inside the loop and gives an empty string.
     */
    public static String applyExifToResizedImage(Context context, Bitmap bitmap, ExifInterface originalExif) {
        String base64Image = "";
        try {
            File imageFile = convertBitmapToFile(context, bitmap);

            // Load the ExifInterface for the resized image file
            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());

            // Set the original Exif data in the resized image file
            String[] exifAttributes = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                    ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_USER_COMMENT
            };

            for (String attribute : exifAttributes) {
                String value = originalExif.getAttribute(attribute);
                if (value != null) {
                    exifInterface.setAttribute(attribute, value);
                }
            }
            // Save ExifInterface changes to the resized image file
            exifInterface.saveAttributes();
            base64Image = ExifUtils.convertFileToBase64Alternative(imageFile.getAbsolutePath());
            // Delete the temporary image file
            imageFile.delete();
            return base64Image;
        } catch (Exception e) {
            e.printStackTrace();
            return base64Image;
        }
    }

    /**
     * Writes the bitmap at JPEG quality 100 to a uniquely named file in the cache directory. The
     * caller owns the file and must delete it. IOException propagates to the caller.
     */
    public static File convertBitmapToFile(Context context, Bitmap bitmap) throws IOException {
        File outputDir = context.getCacheDir(); // Use the app's cache directory for storage
        File imageFile = File.createTempFile("temp_image", ".jpg", outputDir);
        FileOutputStream outputStream = new FileOutputStream(imageFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.flush();
        outputStream.close();
        return imageFile;
    }

    public static String convertFileToBase64Alternative(String filePath) {
        try {
            File imageFile = new File(filePath);
            FileInputStream fis = new FileInputStream(imageFile);
            // The buffer is sized from the file length cast to int and filled by one read call.
            // Base64.DEFAULT inserts line breaks into the output, and an IOException returns null
            // instead of a string.
            byte[] byteArray = new byte[(int) imageFile.length()];
            fis.read(byteArray);
            fis.close();

            // Use Android's Base64 class to encode byte array to Base64 string
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the EXIF rational triple degrees, minutes, seconds, with seconds in units of 1/10000.
     * Despite its name, the seconds variable holds whole minutes, and fractions holds the seconds
     * times 10000. Example: 10.5625 gives degrees 10, minutes 33.75, whole minutes 33, and 0.75 ×
     * 60 × 10000 = 450000. The result is "10/1,33/1,450000/10000", that is 10° 33′ 45″; -10.5625
     * gives the same string.
     */
    private static String convertToDMS(double decimal) {
        decimal = Math.abs(decimal);
        int degrees = (int) decimal;
        double minutes = (decimal - degrees) * 60;
        int seconds = (int) minutes;
        int fractions = (int) ((minutes - seconds) * 60 * 10000);
        return degrees + "/1," + seconds + "/1," + fractions + "/10000";
    }

    /**
     * <pre>
     * Purpose: Extract exif data from image bytes.
     * </pre>
     *
     * @param imageData byte array of image
     * @return ExifInterface
     */
    public static ExifInterface extractExifFromByteArray(byte[] imageData) {
        // Stays null when construction throws, for example on null imageData, so callers must
        // check for null before use.
        ExifInterface exifInterface = null;

        try {
            // Create an InputStream from the byte array
            ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);

            // Create an ExifInterface instance from the InputStream
            exifInterface = new ExifInterface(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exifInterface;
    }
}
