/*
 * Stands in for the host app in the example jobs and tests, and install() must run before them. It
 * clears the shared call list, gives Idm the application context, registers one proxy as every SDK
 * listener, and registers the PickedFiles provider. Each listener call is printed with a shortened
 * result and added to calls, which lastCall() then asserts on. A picked file travels as a content
 * URI holding the file's absolute path. pickedFile builds that URI, answerPicker hands it to the
 * screen's pending request, and PickedFiles serves the file's name, size, type and bytes back from
 * it.
 */
package com.fenmevia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingResponseListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.TestModelResultListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The host app's part, for the example and the tests: it gives the SDK its context and a listener
 * that prints (and keeps) every call, hands a screen a picked file as the system picker would,
 * and lets the main looper run.
 */
public class ExampleHost {

    /** One listener call: method name, the status handed with it and the result (a map or list). */
    public static class Call {
        public final String method;
        public final Response response;
        public final Object result;

        Call(String method, Response response, Object result) {
            this.method = method;
            this.response = response;
            this.result = result;
        }
    }

    /**
     * This must match both the authority registered in install() and the one in the URIs
     * pickedFile builds, so that a resolver query on a picked URI reaches PickedFiles.
     */
    public static final String FILES_AUTHORITY = "com.fenmevia.example.files";

    /** The calls received since the last install(). */
    public static final List<Call> calls = new ArrayList<>();

    /** Gives the SDK the app context and a printing listener for every result. */
    public static void install() {
        calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        Idm.setContext(context);
        // One proxy implements both listener interfaces, so a single handler serves the callbacks
        // from all three setters below.
        Object listener = Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[]{ImageProcessingResponseListener.class, TestModelResultListener.class},
                (proxy, method, args) -> {
                    // Object methods reach the handler too, and are answered by identity here so
                    // the listener can be compared or hashed without touching args[1].
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "PrintingListener";
                    }
                    // Relies on each listener method taking the result as its first argument and a
                    // Response as its second.
                    Response response = (Response) args[1];
                    calls.add(new Call(method.getName(), response, args[0]));
                    System.out.println("LISTENER " + method.getName() + " statusCode=" + response.getStatusCode()
                            + " statusMessage=" + response.getStatusMessage() + " result=" + shorten(args[0]));
                    return null;
                });
        ImageProcessingSDK sdk = ImageProcessingSDK.getInstance();
        sdk.setImageProcessingResponseListener((ImageProcessingResponseListener) listener);
        sdk.setSDKResponseListener(listener);
        sdk.setTestModelResultListener((TestModelResultListener) listener);
        // Without this provider, content URIs from pickedFile would not resolve through the app's
        // ContentResolver.
        Robolectric.setupContentProvider(PickedFiles.class, FILES_AUTHORITY);
    }

    /**
     * The result a file picker (ACTION_GET_CONTENT / OPEN_DOCUMENT) hands back for this file. For an
     * image, Robolectric's MediaStore.Images.Media.getBitmap is told the image's real size.
     */
    public static Intent pickedFile(File file) {
        Uri uri = new Uri.Builder().scheme("content").authority(FILES_AUTHORITY)
                .path(file.getAbsolutePath()).build();
        try {
            BufferedImage image = ImageIO.read(file);
            // ImageIO.read returns null for formats it cannot decode, such as a PDF, so only
            // decodable images get size hints.
            if (image != null) {
                ShadowBitmapFactory.provideWidthAndHeightHints(uri, image.getWidth(), image.getHeight());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Answers the screen's pending startActivityForResult (a chooser) with the picked file. */
    public static void answerPicker(Activity activity, File file) {
        ShadowActivity shadow = shadowOf(activity);
        // A screen that asked for nothing fails here rather than receiving a result it never
        // requested.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " asked for no file");
        }
        // The request's own intent is passed back so the result reaches the matching request, and
        // idle() then runs the work that onActivityResult posted.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, pickedFile(file));
        idle();
    }

    /** The last listener call: it must be the named method with the given status; returns its map. */
    public static Map<?, ?> lastCall(String method, ResponseStatusCode status) {
        // Only the newest call is checked, and earlier ones are ignored. The final cast needs a
        // map result, so a call with a list result fails there.
        assertFalse("no listener call", calls.isEmpty());
        Call call = calls.get(calls.size() - 1);
        assertEquals(method, call.method);
        assertEquals(status.getStatusCode(), call.response.getStatusCode());
        return (Map<?, ?>) call.result;
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now, so work a screen posted happens before the
        // caller looks for a started screen or a listener call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shorten(Object result) {
        if (!(result instanceof Map)) {
            return String.valueOf(result);
        }
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
            String value = String.valueOf(entry.getValue());
            // A plain value longer than 80 chars keeps its first 60: a 5000-char base64 image
            // prints 60 chars then "...(5000 chars)". Nested maps and lists, starting with { or [,
            // print whole.
            if (value.length() > 80 && !value.startsWith("{") && !value.startsWith("[")) {
                value = value.substring(0, 60) + "...(" + value.length() + " chars)";
            }
            // Until the first entry is appended the text holds only "{", so the separator goes
            // before every entry but the first.
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(value);
        }
        return text.append('}').toString();
    }

    /** Serves picked files by path, with the columns a document provider gives. */
    public static class PickedFiles extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(uri.getPath());
            // These are the columns a document provider reports, so a screen can read the display
            // name and byte size of the picked file.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type"});
            cursor.addRow(new Object[]{file.getName(), file.length(), getType(uri)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getPath().toLowerCase();
            // PDF is mapped by its extension first; any other name is guessed from its extension,
            // with application/octet-stream when nothing matches.
            if (name.endsWith(".pdf")) {
                return "application/pdf";
            }
            String type = URLConnection.guessContentTypeFromName(name);
            return type == null ? "application/octet-stream" : type;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file always opens read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only serves reads, so every write operation throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
