/*
 * Lets the user pick an image or a PDF with the system picker and returns it to the host app
 * through the SDK. onCreate reads the field name and the size-error text, then opens the chooser.
 * onActivityResult checks the picked file against a 2 MiB limit, turns it into a Bitmap or a
 * Base64 string and passes it to finishWithResult. That method stores the document through
 * SessionStore, reports it to whichever SDK listener is registered, and closes the activity.
 * Request code 2296 checks all-files storage access, then either reopens the chooser or reports
 * the missing permission.
 */
package com.fenmevia.genericdocument;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.FileUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.FilePathResolver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericDocumentUploadActivity extends AppCompatActivity {

    /**
     * Read from the FIELD_NAME extra; it stays null when the bundle or the key is absent, and is
     * passed unchanged to SessionStore and the result map.
     */
    private String fieldName;
    private String documentType;
    private Bundle skipBundle;
    private boolean			handled = false;
    /**
     * Shown when a picked file is over the size limit.
     */
    private String sizeErrorMessage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        // Request code 1 matches launchChooser.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // PDFs travel on as a Base64 string and images as a Bitmap; the choice follows the
            // provider's MIME type, or its display name when there is no MIME type.
            if(isPdfUri(this, uri)){
                String filePath = FilePathResolver.resolve(this, uri);
                try {
                    if (filePath == null) {
                        filePath = uri.getPath();
                    }
                    File pdfFile = new File(filePath);
                    // 2097152 is 2 MiB (2 * 1024 * 1024). Images use the same limit on the picked
                    // file.
                    if(pdfFile.length() > 2097152){
                        Toast.makeText(getApplicationContext(), sizeErrorMessage, Toast.LENGTH_LONG).show();
                        finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null,null);
                    }else{
                        String base64 = FileUtils.fileToBase64(pdfFile);
                        // A resolved path ending in /tmp is deleted only after its bytes have been
                        // encoded, and only when the file is under the limit.
                        if (filePath.endsWith("/tmp")) {
                            FileUtils.deleteFile(filePath);
                        }
                        // finishWithResult stores any non-blank pdfBase64 as "PDF" output.
                        finishWithResult(ResponseStatusCode.SUCCESS, null, base64,getDisplayName(this,uri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null,null);
                }
            }else{
                try {
                    // The bitmap is decoded before the size check; the failure calls below pass it
                    // along, but finishWithResult uses it only on SUCCESS.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                    String filePath = FilePathResolver.resolve(this, uri);
                    // The size is read before the /tmp copy is deleted below, since a deleted file
                    // reports length 0. Example: a 3,000,000-byte photo exceeds 2097152 and is
                    // refused even though its bitmap decoded.
                    long size = new File(filePath == null ? uri.getPath() : filePath).length();
                    if (filePath != null && filePath.endsWith("/tmp")) {
                        FileUtils.deleteFile(filePath);
                    }
                    if(size > 2097152){
                        Toast.makeText(getApplicationContext(), sizeErrorMessage, Toast.LENGTH_LONG).show();
                        finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap,null);
                    }else if (bitmap != null) {
                        finishWithResult(ResponseStatusCode.SUCCESS, bitmap,null);
                    }else {
                        finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure to decode, resolve or measure the picked file ends as
                    // IMAGE_NOT_CAPTURED.
                    finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, bitmap,null);
                }
            }
        }else if(2296 == requestCode) {
            if (Environment.isExternalStorageManager()) {
                launchChooser();
            }else {
                finishWithResult(ResponseStatusCode.PERMISSION_NOT_GRANTED, null,null);
            }
        }
        else {
            // Reached when the picker is cancelled or returns no data; on the response-listener
            // path this reaches the host as OPERATION_CANCEL.
            finishWithResult(ResponseStatusCode.IMAGE_NOT_CAPTURED, null,null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Idm.setActivity(this, true);
        setContentView(R.layout.activity_generic_document_upload);
        // May be null; loadConfig reads FIELD_NAME from it only when it is present.
        skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        loadConfig();
        // The picker opens on the first onCreate only; a recreated activity awaits the pending result.
        if (savedInstanceState == null) {
            launchChooser();
        }
    }

    /**
     * Builds capture metadata and leaves out any blank value: ("N", "") gives
     * {"isAutoCapture":"N"}. A JSONException is only logged, and the fields added so far are
     * returned.
     */
    public static JSONObject buildMetaData(final String isAutoCapture, final String operationTime) {
        final JSONObject output = new JSONObject();
        try {
            if (! StringHelper.isBlank(isAutoCapture)) {
                output.put("isAutoCapture", isAutoCapture);
            }
            if (! StringHelper.isBlank(operationTime)) {
                output.put("operationTime", operationTime);
            }
        }
        catch (JSONException exc) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + exc);
        }
        return output;
    }

    /**
     * documentType serves as the metadata key and also as the result-map key for the stored
     * document.
     */
    private void loadConfig() {
        this.documentType = ImageType.GENERIC_DOCUMENT.toString();
        if (this.skipBundle != null) {
            this.fieldName = this.skipBundle.getString("FIELD_NAME", this.fieldName);
        }
        // An SDK label for this key overrides the bundled string resource; a blank or missing
        // label falls back to the resource.
        sizeErrorMessage = StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("upload_image_size_error_message"))
                ? getString(R.string.upload_image_size_error_message) : ImageProcessingSDK.getLabelForKey("upload_image_size_error_message");
    }

    /**
     * Reads the first row of the provider's metadata for the URI. Returns false for null
     * arguments, a null cursor or any exception, and always closes the cursor. The result of
     * moveToFirst is not checked, so an empty cursor makes getString throw, and the catch turns
     * that into false.
     */
    public boolean isPdfUri(Context context,Uri uri) {
        if (uri == null || context == null) return false; ContentResolver contentResolver = context.getContentResolver(); Cursor cursor = null; try {
            cursor = contentResolver.query(uri, null, null, null, null); if (cursor != null) { int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE); int mimeTypeIndex = cursor.getColumnIndex("mime_type"); cursor.moveToFirst();
                // Display name and size columns are required
                if (nameIndex < 0 || sizeIndex < 0) { return false; }
                // With no mime_type column the display name stands in, so a file named "scan.PDF"
                // still counts as a PDF.
                String mimeType = (mimeTypeIndex > -1) ? cursor.getString(mimeTypeIndex) : cursor.getString(nameIndex);
                // Check the MIME type, or the display name when there is no MIME type column
                return isPdfMimeType(mimeType); }
        } catch (Exception e) {
            e.printStackTrace(); } finally { if (cursor != null) { cursor.close(); } }
        return false; }

    private void launchChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = new String[] { "image/*", "application/pdf" };
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, intent);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooser, 1);
    }

    /**
     * Shorthand with an empty file name, used for image results and for every failure.
     */
    public void finishWithResult(final ResponseStatusCode code, final Bitmap bitmap,final String pdfBase64) {
        finishWithResult(code, bitmap, pdfBase64,"");
    }

    /**
     * Finish this activity with the result if the application is integrated using listener method
     * @param code
     */
    public void finishWithResult(final ResponseStatusCode code, final Bitmap bitmap,final String pdfBase64,final String fileName) {
        // The response listener takes priority; the SDK listener, cast to
        // GenericDocumentResultListener, is used only when no response listener is set. If neither
        // is present, nothing is reported, but the activity still finishes.
        try {
            if (ImageProcessingSDK.getInstance() != null
                    && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                // When called from onActivityResult on the UI thread, runOnUiThread runs the block
                // at once, so it completes before finish() below.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == ResponseStatusCode.SUCCESS) {
                            JSONObject metaData = buildMetaData("N", String.valueOf(CommonUtils.getEndTime()));
                            SessionStore.appendImageMetadata(documentType, metaData);
                            String output = "";
                            String type = "IMAGE";
                            // An image result needs a bitmap and a blank pdfBase64; any other
                            // success is stored as a PDF. The bitmap is recycled after encoding,
                            // so callers must not use it afterwards.
                            if (bitmap != null && StringHelper.isBlank(pdfBase64)) {
                                output = ImageUtils2.bitmapToBase64(bitmap);
                                output = ImageUtils2.stripNewlines(output);
                                bitmap.recycle();
                            }else {
                                output = ImageUtils2.stripNewlines(pdfBase64);
                                type = "PDF";
                            }
                            // The document is stored before SessionStore.getGenericDocument reads
                            // it back into the result map.
                            SessionStore.storeEncryptedTemplateWithValue(output, fieldName, type,fileName);
                            HashMap<String, String> resultData = new HashMap<>();
                            resultData.put(documentType, SessionStore.getGenericDocument());
                            resultData.put("fieldName", fieldName);
                            resultData.put("format", type);
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(resultData, ResponseStatusCode.getResponse(code));
                        } else if(code == ResponseStatusCode.PERMISSION_NOT_GRANTED){
                            HashMap<String, String> resultData = new HashMap<>();
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(resultData, ResponseStatusCode.getResponse(code));

                        }
                        else {
                            HashMap<String, String> resultData = new HashMap<>();
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(resultData, ResponseStatusCode
                                    .getResponse(ResponseStatusCode.OPERATION_CANCEL));
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ImageProcessingSDK.getInstance() != null
                                && ImageProcessingSDK.getInstance().getSDKResponseListener() != null) {
                            // Unlike the response-listener path, success here reports SUCCESS
                            // directly, and every other code, permission refusal included, becomes
                            // IMAGE_NOT_CAPTURED with an empty map.
                            if(code == ResponseStatusCode.SUCCESS) {
                                JSONObject metaData = buildMetaData("N", String.valueOf(CommonUtils.getEndTime()));
                                SessionStore.appendImageMetadata(documentType, metaData);
                                String output = "";
                                String type = "IMAGE";
                                if (bitmap != null && StringHelper.isBlank(pdfBase64)) {
                                    output = ImageUtils2.bitmapToBase64(bitmap);
                                    output = ImageUtils2
                                            .stripNewlines(output);
                                    bitmap.recycle();
                                }else {
                                    output = ImageUtils2.stripNewlines(pdfBase64);
                                    type = "PDF";
                                }
                                SessionStore.storeEncryptedTemplateWithValue(
                                        output, fieldName, type,fileName);
                                HashMap<String, String> resultData = new HashMap<>();
                                resultData.put(documentType, SessionStore.getGenericDocument());
                                resultData.put("fieldName", fieldName);
                                resultData.put("format", type);
                                ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(
                                        resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            } else {
                                HashMap<String, String> resultData = new HashMap<>();
                                ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(resultData, ResponseStatusCode
                                        .getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not a listener was told, and even after an exception above.
        finish();
    }

    /**
     * Returns the first row's DISPLAY_NAME, or "" for null arguments, a null cursor or an empty
     * result; an opened cursor is always closed.
     */
    public String getDisplayName( Context context,Uri uri) {
        String result = "";
        if (uri == null || context == null) return result;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Matches any value containing "pdf": both "application/pdf" and "Report.PDF" pass, while a
     * null or blank value fails.
     */
    private boolean isPdfMimeType(String mimeType) {
        if (StringHelper.isBlank(mimeType)) {
            return false;
        }
        return mimeType.toLowerCase().contains("pdf");//This will allow for case insensitive search across Mime Type
    }
}
