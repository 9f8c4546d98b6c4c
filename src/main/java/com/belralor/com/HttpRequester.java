/*
 * Sends XML and JSON bodies over HttpURLConnection and returns the response text, or null on
 * failure, with the reason left in the static fields Constants.ServerResponseStatusCode and
 * UNHANDLED_EXCEPTION_MSG. sendRequest encrypts the body through CipherHelper unless the call is a
 * liveness call, then gzips and posts it. Liveness calls also send a FormKey header, which loses
 * every "V2" when a listed package is installed or a process line matches a keyword, and they
 * reject a response whose id_token differs from the value held by SessionStore. postJson posts
 * plain JSON with a bearer token. Both methods clear the status fields before connecting and map
 * failures to a ResponseStatusCode the same way, so callers read the fields only after the call
 * returns, and concurrent calls share them.
 */
package com.belralor.com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class HttpRequester {

    /**
     * Process-wide timestamp shared by every instance: it is set when the class loads, replaced by
     * resetStartTime and read through getStartTime.
     */
    private static long startTimeMillis = System.currentTimeMillis();

    /**
     * Per-instance timeouts in milliseconds (240000 ms is four minutes) applied to each
     * connection; the trainingModel branch and postJson assign the same value again before use.
     */
    int connectTimeoutMillis = 240000;
    int readTimeoutMillis = 240000;

    /**
     * Passing true restarts the shared start time for all instances, not just this one;
     * initSecurity then calls getApplicationContext on Idm.getContext(), so that context must
     * already be set.
     */
    public HttpRequester(boolean resetStartTime) {
        if (resetStartTime) {
            resetStartTime();
        }
        initSecurity(Idm.getContext());
    }

    public static void resetStartTime() {
        startTimeMillis = System.currentTimeMillis();
    }

    public String sendRequest(String xml, String url) {
        // Both flags are false: the body is encrypted, no third-party header is sent and no
        // liveness checks run.
        return sendRequest(xml, url, false, false);
    }

    public String sendRequest(String xml, String url, boolean isThirdParty) {
        // Same as the four-argument form with fromLivliness false, so the body is still encrypted.
        return sendRequest(xml, url, isThirdParty, false);
    }

    /**
     * Returns the reply body as text, or null when encryption, connecting, reading or validation
     * fails, with the reason in Constants.ServerResponseStatusCode; the form key is fetched on
     * every call but only sent on liveness calls.
     */
    public String sendRequest(String plainXml, String urlVal, boolean thirdPartyIntegUser, boolean fromLivliness) {
        String formKey = FormKeyManager.getOrCreateFormKeyV3();

        String xml = plainXml;

        try {
            if(!fromLivliness)
            {
                // The output of CipherHelper.encryptIfNotEmpty is read as UTF-8 text and becomes
                // the body that is gzipped later; any failure here returns null with
                // UNHANDLED_EXCEPTION before the status fields are cleared.
                xml = new String(CipherHelper.encryptIfNotEmpty(plainXml), "UTF-8");
            }

            else {
                // Decrypts an RSA-wrapped AES-GCM payload; the request body itself is sent unchanged
                BiFunction<byte[], X509EncodedKeySpec, String> decryptor = (encrypted, keySpec) -> {
                    try {
                        PublicKey publicKey = KeyFactory.getInstance(new CryptoAlgorithms().keyFactoryAlgorithm()).generatePublic(keySpec);
                        InputStream input = new ByteArrayInputStream(encrypted);
                        Cipher keyCipher = Cipher.getInstance(new CryptoAlgorithms().keyCipherTransformation());
                        keyCipher.init(Cipher.DECRYPT_MODE, publicKey);
                        byte[] wrappedKey = new byte[256];
                        input.read(wrappedKey);
                        byte[] keyBytes = keyCipher.doFinal(wrappedKey);
                        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, new CryptoAlgorithms().secretKeyAlgorithm());
                        byte[] iv = new byte[12];
                        input.read(iv);
                        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
                        Cipher dataCipher = Cipher.getInstance(new CryptoAlgorithms().dataCipherTransformation());
                        dataCipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
                        try (CipherInputStream cipherInput = new CipherInputStream(input, dataCipher);
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = cipherInput.read(buffer)) >= 0) {
                                output.write(buffer, 0, read);
                            }
                            return new String(output.toByteArray(), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Decryption failed", e);
                    }
                };
                xml = plainXml;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The status is set before the early return so a caller that gets null can see why.
            Constants.ServerResponseStatusCode = ResponseStatusCode.UNHANDLED_EXCEPTION;
            Constants.UNHANDLED_EXCEPTION_MSG = e.getMessage();
            return null;
        }

        // Cleared here so a status left by an earlier call does not survive this one; later steps
        // set it again only where the result is turned into null.
        Constants.ServerResponseStatusCode = null;
        ResponseStatusCode responseStatus = null;
        Constants.UNHANDLED_EXCEPTION_MSG = "";
        URLConnection urlConnection = null;
        String responseValue = null;
        try {
            byte[] xmlBytes = xml.getBytes("UTF-8");
            URL url = new URL(urlVal);

            urlConnection = url.openConnection();

            HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;

            // The header matches the body, which is always gzipped below whatever the flags are.
            httpUrlConnection.setRequestProperty("Content-Encoding", "gzip");
            httpUrlConnection.setRequestProperty("content-type", "text/xml; charset=UTF-8");

            if(fromLivliness){
                // For each installed package whose name is in this list, every "V2" is removed
                // from the form key, so the header sent differs from the stored key.
                String[] malwarePackages = {
                        "de.robv.android.xposed.installer",
                        "io.va.exposed",
                        "com.saurik.substrate",
                        "com.topjohnwu.magisk",
                        "com.lody.virtual",
                        "com.frida.server",
                };

                // The query lists every installed application; only packageName is read from each
                // entry.
                List<ApplicationInfo> installedApps = Idm.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                for (ApplicationInfo appInfo : installedApps) {
                    String packageName = appInfo.packageName;

                    if (Arrays.asList(malwarePackages).contains(packageName)) {
                        formKey = formKey.replace("V2","");
                    }
                }
                Process process = null;
                BufferedReader reader = null;
                try {
                    // Runs ps and checks each output line, lower-cased, for three keywords; a
                    // match strips "V2" the same way as the package check. Any error here is
                    // printed and ignored, so the request still goes out with the key as computed
                    // so far.
                    process = Runtime.getRuntime().exec("ps");
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.toLowerCase().contains("xposed") || line.toLowerCase().contains("frida")
                                || line.toLowerCase().contains("substrate")) {
                            formKey = formKey.replace("V2","");
                        }
                    }
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(reader);
                    if (process != null) {
                        process.destroy();
                    }
                }
                // Added only after both checks have run, so the header carries their combined
                // effect.
                httpUrlConnection.setRequestProperty("FormKey",formKey);
            }

            if(thirdPartyIntegUser){
                // Sent only when the caller passes true.
                httpUrlConnection.setRequestProperty("thirdPartyIntegUser","YES");
            }
            // Prepare for (gzip) encoded response body
            if(urlVal.contains("trainingModel")){
                // This URL test must agree with the one after getInputStream, which wraps the
                // reply in GZIPInputStream; if they differ the reply is either left compressed or
                // decompressed by mistake.
                httpUrlConnection.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
                this.connectTimeoutMillis = 240000;
                this.readTimeoutMillis = 240000;
            }

            // Stream the request body without buffering
            httpUrlConnection.setChunkedStreamingMode(0);

            // Taken from the instance fields, so any value an earlier call on this instance
            // assigned carries over.
            urlConnection.setConnectTimeout(this.connectTimeoutMillis);
            urlConnection.setReadTimeout(this.readTimeoutMillis);

            urlConnection.setDoOutput(true);

            // Getting the output stream starts the request, so headers and timeouts must be set
            // before this line.
            OutputStream bos = urlConnection.getOutputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // close on the GZIPOutputStream writes the gzip trailer, so baos is read only after
            // close, not just after flush.
            GZIPOutputStream gz = new GZIPOutputStream(baos);
            gz.write(xmlBytes);
            gz.flush();
            gz.close();

            // The whole compressed body is held in memory and written in one call; closing the
            // stream finishes the chunked upload.
            bos.write(baos.toByteArray());
            bos.close();

            InputStream inputStream = null;
            // HttpURLConnection throws an IOException here for an HTTP error status, which sends
            // control to the catch block where the code is mapped.
            inputStream = urlConnection.getInputStream();

            if(urlVal.contains("trainingModel")){
                inputStream = new GZIPInputStream(inputStream);
            }

            // readAll closes the stream; the bytes are decoded with the platform default charset.
            responseValue = new String(readAll(inputStream, true));
            // A blank reply is turned into an exception so it follows the failure path: with a 200
            // status the switch below hits its default case and sets UNHANDLED_EXCEPTION with the
            // message "Received Empty Response".
            if (StringHelper.isBlank(responseValue)) {
                throw new Exception("Received Empty Response");
            }

            // A body containing this marker counts as a 404 even under a successful HTTP status,
            // and the method returns null.
            if (responseValue.contains("No Def Found")) {
                Constants.ServerResponseStatusCode = ResponseStatusCode.HTTP_ERROR_404;
                responseValue = null;
            }

            // For liveness calls the text of the first id_token element is compared with
            // SessionStore.getMaxValueCheck; a mismatch marks the request as tampered and drops
            // the reply, while a missing or empty id_token passes.
            if(fromLivliness && responseValue != null){
                String value = extractIdToken(responseValue);
                if((!TextUtils.isEmpty(value)) && (!(SessionStore.getMaxValueCheck(Idm.getContext())).equals(value))){
                    Constants.ServerResponseStatusCode = ResponseStatusCode.REQUEST_IS_TAMPERED;
                    responseValue = null;
                }
            }

        } catch (Throwable th) {
            // Non-timeout failures on an open connection are classified by its status code; for
            // example a 503 reply makes getInputStream throw, getResponseCode returns 503 and the
            // status becomes HTTP_ERROR_503. Timeouts skip this query and go to the next branch.
            if ((urlConnection != null) && (urlConnection instanceof HttpURLConnection) && !(th instanceof SocketTimeoutException)) {
                try {
                    switch (((HttpURLConnection) urlConnection).getResponseCode()) {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_404;
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_500;
                            break;
                        case HttpURLConnection.HTTP_BAD_GATEWAY:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_502;
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_503;
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_504;
                            break;
                        default:
                            responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                            Constants.UNHANDLED_EXCEPTION_MSG = th.getMessage();
                    }

                } catch (IOException exception) {
                    // If getResponseCode itself fails, an UnknownHostException (the host name
                    // could not be resolved) gets its own status and any other IOException keeps
                    // its message.
                    if (exception instanceof UnknownHostException) {
                        responseStatus = ResponseStatusCode.UNKNOWN_HOST_EXCEPTION;
                    } else {
                        responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                        Constants.UNHANDLED_EXCEPTION_MSG = exception.getMessage();
                    }
                }
            } else if (th instanceof SocketTimeoutException) {
                // Only the message text separates the two timeout statuses: "Read timed out" gives
                // READ_TIMEOUT and any other socket timeout gives SOCKET_EXCEPTION.
                if (th.getMessage().contains("Read timed out")) {
                    responseStatus = ResponseStatusCode.READ_TIMEOUT;
                } else {
                    responseStatus = ResponseStatusCode.SOCKET_EXCEPTION;
                }
            } else {
                // Reached when no connection object exists, for example when new URL throws on a
                // malformed address before openConnection.
                responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                Constants.UNHANDLED_EXCEPTION_MSG = th.getMessage();
            }

            th.printStackTrace();

            // The status is published only after classification, and the reply is set to null so a
            // caller never gets text from a failed exchange.
            Constants.ServerResponseStatusCode = responseStatus;
            responseValue = null;
        } finally {
            // Runs on success and failure alike, releasing the connection after every call.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }

        return responseValue;
    }

    /**
     * Reads the stream to its end into memory in 1024-byte chunks; with closeStream true the
     * stream is closed afterwards even if reading throws.
     */
    private static byte[] readAll(InputStream inputStream, boolean closeStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(inputStream, bos, closeStream, 1024);
        return bos.toByteArray();
    }

    /**
     * Copies chunks until read returns 0 or -1; with closeStreams true both streams go through
     * closeQuietly in the finally block, whether the copy ended normally or threw.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream, boolean closeStreams, int bufferSize) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            while (true) {
                int i = inputStream.read(buffer, 0, bufferSize);
                if (i <= 0) {
                    return;
                }
                outputStream.write(buffer, 0, i);
            }
        } finally {
            if (closeStreams) {
                closeQuietly(new Closeable[]{inputStream, outputStream});
                inputStream.close();
            }
        }
    }

    /**
     * Closes each non-null item and logs any failure instead of throwing it, so one failing close
     * does not stop the rest; a null array is ignored.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable c : closeables) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ex) {
                        Log.e("SDK", "Error - ", ex);
                    }
                }
            }
        }
    }

    /**
     * The ids endpoint for a server URL: the path is cut before its last "service" and
     * "service/ids/" appended; a "service" in the host name does not count, and a URL whose path
     * has none keeps its full text. A null URL throws.
     */
    public static String idsServiceUrl(String serverUrl) {
        // indexOf("://") + 3 is the first character after the scheme; with no "://" the search for
        // the path slash starts at index 2.
        int pathStart = serverUrl.indexOf('/', serverUrl.indexOf("://") + 3);
        int serviceIndex = serverUrl.lastIndexOf("service");
        return (pathStart >= 0 && serviceIndex > pathStart ? serverUrl.substring(0, serviceIndex) : serverUrl) + "service/ids/";
    }

    public static long getStartTime() {
        return startTimeMillis;
    }

    /**
     * Two independent steps, each printing and swallowing its own exception: a TLSv1.2 SSLContext
     * is requested, then ProviderInstaller.installIfNeeded runs synchronously and throws when
     * Google Play services is missing or needs repair.
     */
    public static void initSecurity(Context context) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the JSON text with a bearer token and returns the reply, or null with the reason in
     * the Constants status fields; unlike sendRequest it neither encrypts nor gzips in either
     * direction.
     */
    public String postJson(String jsonXml, String url, Context context, String token) {
        long timeSpan = System.currentTimeMillis();
        Constants.ServerResponseStatusCode = null;
        ResponseStatusCode responseStatus = null;
        Constants.UNHANDLED_EXCEPTION_MSG = "";
        URLConnection urlConnection = null;
        byte[] jsonBytes;
        String responseValue = null;
        try {
            jsonBytes = jsonXml.getBytes("UTF-8");
            int contentLength = jsonBytes.length;
            urlConnection = new URL(url).openConnection();

            HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;

            httpUrlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpUrlConnection.setRequestProperty("Accept", "application/json");
            httpUrlConnection.setRequestProperty( "Connection", "Keep-Alive");
            httpUrlConnection.setRequestMethod("POST");
            // The length is the UTF-8 byte count, not the character count; "é", for example,
            // counts as 2.
            httpUrlConnection.setRequestProperty( "Content-Length", Integer.toString(contentLength));
            httpUrlConnection.setRequestProperty("Authorization", "Bearer " + token);

            // Reassigned on each call, so these fields always hold 240000 for postJson whatever an
            // earlier call set.
            connectTimeoutMillis = 240000;
            readTimeoutMillis = 240000;
            httpUrlConnection.setConnectTimeout(connectTimeoutMillis);
            httpUrlConnection.setReadTimeout(readTimeoutMillis);

            urlConnection.setDoOutput(true);

            OutputStream outputStream = urlConnection.getOutputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(jsonBytes);
            baos.flush();
            baos.close();

            outputStream.write(baos.toByteArray());
            outputStream.close();

            // As in sendRequest, an HTTP error status makes this throw and the catch block maps
            // the code.
            InputStream inputStream = urlConnection.getInputStream();
            // getContentLength reports -1 when the reply carries no length header.
            DebugLogger.log("::::::HttpXmlRequestConsumer conn ","" + urlConnection.getContentLength());
            DebugLogger.log("HttpXmlRequestConsumer readFully");
            byte[] response = readAll(inputStream, true);
            DebugLogger.log("HttpXmlRequestConsumer readFully Completed");
            responseValue = new String(response);
            if (StringHelper.isBlank(responseValue)) {
                throw new Exception("Received Empty Response");
            }

            if (responseValue.contains("No Def Found")) {
                Constants.ServerResponseStatusCode = ResponseStatusCode.HTTP_ERROR_404;
                responseValue = null;
            }

            if(ImageProcessingSDK.isEnableDebug()) {
                // With debug enabled the request JSON and the reply are passed on, and the reply
                // is already null if the "No Def Found" marker was seen.
                new DebugUploadTask(jsonXml,responseValue).execute();
            }

        } catch (Throwable th) {
            // Failure mapping is the same as in sendRequest, case for case.
            if ((urlConnection != null) && (urlConnection instanceof HttpURLConnection) && !(th instanceof SocketTimeoutException)) {
                try {
                    switch (((HttpURLConnection) urlConnection).getResponseCode()) {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_404;
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_500;
                            break;
                        case HttpURLConnection.HTTP_BAD_GATEWAY:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_502;
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_503;
                            break;
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            responseStatus = ResponseStatusCode.HTTP_ERROR_504;
                            break;
                        default:
                            responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                            Constants.UNHANDLED_EXCEPTION_MSG = th.getMessage();
                    }

                } catch (IOException exception) {
                    if (exception instanceof UnknownHostException) {
                        responseStatus = ResponseStatusCode.UNKNOWN_HOST_EXCEPTION;
                    } else {
                        responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                        Constants.UNHANDLED_EXCEPTION_MSG = exception.getMessage();
                    }
                }
            } else if (th instanceof SocketTimeoutException) {
                if (th.getMessage().contains("Read timed out")) {
                    responseStatus = ResponseStatusCode.READ_TIMEOUT;
                } else {
                    responseStatus = ResponseStatusCode.SOCKET_EXCEPTION;
                }
            } else {
                responseStatus = ResponseStatusCode.UNHANDLED_EXCEPTION;
                Constants.UNHANDLED_EXCEPTION_MSG = th.getMessage();
            }

            th.printStackTrace();

            Constants.ServerResponseStatusCode = responseStatus;
            responseValue = null;
        } finally {
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }

        return responseValue;
    }

    /**
     * Returns the text between the first id_token opening tag, which may carry attributes, and its
     * closing tag; text containing '<' does not match. Example: "<id_token a=\"1\">xyz</id_token>"
     * gives "xyz", an empty element gives "" and no match gives null.
     */
    private String extractIdToken(String xmlString) {
        String pattern = "<id_token[^>]*>([^<]*)</id_token>";
        Pattern idTokenPattern = Pattern.compile(pattern);
        Matcher matcher = idTokenPattern.matcher(xmlString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


}
