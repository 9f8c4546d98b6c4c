/*
 * Starts one server-facing SDK task or screen by job name against a local VerificationServer, then
 * lets the main looper run until a result shows up. run first turns the input files into Base64
 * and places them in the session store through SessionData, where the capture screens would have
 * left them. Tasks get the credentials and product constants as constructor arguments; screens get
 * them as Intent extras built by serverIntent. Most jobs finish when ExampleHost.calls gains an
 * entry (awaitCall); the upload tasks and DataDownloadTask instead wait for the server to log a
 * request (awaitRequests). Both waits poll through awaitTrue, and the server and host Activity are
 * kept in static fields across calls.
 */
package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belralor.com.AddressProofTask;
import com.belralor.com.CreateEmployeeTask;
import com.belralor.com.DataDownloadTask;
import com.belralor.com.DraftSubmitTask;
import com.belralor.com.FaceDataUploadTask;
import com.belralor.com.FingerprintEnrolmentTask;
import com.belralor.com.FingerprintVerificationTask;
import com.belralor.com.FormKeyManager;
import com.belralor.com.FormUpdateTask;
import com.belralor.com.GenerateOtpTask;
import com.belralor.com.GenerateTokenTask;
import com.belralor.com.RecordingFragment;
import com.belralor.com.UpdateEmployeeTask;
import com.belralor.com.VerifyAddressTask;
import com.belralor.com.VerifyEmployeeTask;
import com.belralor.com.VerifyOtpTask;
import com.belralor.com.VerifyTokenTask;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.facedetection.FaceMatchingActivity;
import com.fenmevia.imageprocessing.CompleteOperation;
import com.fenmevia.imageprocessing.CustomizedProductExecutionActivity;
import com.fenmevia.imageprocessing.GenericServiceCallActivity;
import com.fenmevia.imageprocessing.IDValidationAndVideoMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingAndFaceMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingUploadActivity;
import com.fenmevia.imageprocessing.UpdateCustomerActivity;
import com.fenmevia.imageprocessing.VerifyCustomerActivity;
import com.fenmevia.utils.PreferenceUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.VerificationServer;

/**
 * The tasks and screens that talk to the verification server, each started as the host app starts
 * it, against the stand-in server on 127.0.0.1 (IDServerUrl and the stored server URL point at it).
 * Images the capture screens would have stored come from the input files:
 * <pre>
 * -Djob=GenerateOtpTask | VerifyOtpTask | GenerateTokenTask | VerifyTokenTask | VerifyAddressTask
 * -Djob=FingerprintVerificationTask | DataDownloadTask | CompleteOperation
 * -Djob=CreateEmployeeTask | VerifyEmployeeTask | UpdateEmployeeTask | FingerprintEnrolmentTask
 *       | VerifyCustomerActivity | UpdateCustomerActivity | FaceDataUploadTask -Dinput=&lt;face image&gt;
 * -Djob=AddressProofTask | DraftSubmitTask | FormUpdateTask -Dinput=&lt;document image&gt;
 * -Djob=ImageProcessingUploadActivity | CustomizedProductExecutionActivity -Dinput=&lt;ID front&gt;[,&lt;ID back&gt;]
 * -Djob=IDValidationAndVideoMatchingActivity -Dinput=&lt;ID front&gt;,&lt;recorded video&gt;
 * -Djob=ImageProcessingAndFaceMatchingActivity | FaceMatchingActivity | GenericServiceCallActivity -Dinput=&lt;ID front&gt;,&lt;face&gt;
 * </pre>
 */
public class ServerJobs {

    public static final String LOGIN = "demo_user";
    public static final String PASSWORD = "demo_password";
    public static final String MERCHANT = "M1001";
    public static final String PRODUCT = "920";
    public static final String PRODUCT_NAME = "Identity_Validation";
    public static final String APP_CODE = "IMAGEPROCESSING";
    /**
     * The Employee_Code here matches the literal employee code that VerifyEmployeeTask and
     * UpdateEmployeeTask are given below.
     */
    public static final String EMPLOYEE = "{\"Employee_Code\":\"E-1001\",\"Employee_Name\":\"Ada Lovelace\"}";

    /** The Additional_Data JSON the jobs send; its Service_ID picks the server's services. */
    public static String additionalData = "{\"Service_ID\":\"50\"}";

    /**
     * Stays null until server() runs; printRequest, awaitRequests and the OTP lookup read this
     * field directly, so they depend on run having called server() first.
     */
    private static VerificationServer server;
    private static Activity host;

    /** The stand-in server, started on first use; the stored server URL points at it. */
    public static synchronized VerificationServer server() throws Exception {
        if (server == null) {
            server = new VerificationServer().start();
        }
        // The URL preference is written on every call, not only when the server starts, so a
        // preference cleared between runs is set again.
        PreferenceUtils.setPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, server.url());
        return server;
    }

    /** The host app's screen that starts the tasks. */
    public static Activity host() {
        // A host kept in the static field is replaced when it is finishing or belongs to an
        // earlier Robolectric application, so every task gets a live Activity of the current
        // environment.
        if (host == null || host.isFinishing() || host.getApplication() != RuntimeEnvironment.getApplication()) {
            host = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return host;
    }

    /**
     * Returns false only for a name it does not know, so the caller can try the next area class;
     * every known job returns true once its wait ends.
     */
    public static boolean run(String job, List<String> inputs) throws Exception {
        String url = server().url();
        // A missing input or a path that is not a file becomes "" (see SessionData.imageBase64),
        // so a one-input job gets second == "".
        String first = inputs.isEmpty() ? "" : SessionData.imageBase64(new File(inputs.get(0)));
        String second = inputs.size() < 2 ? "" : SessionData.imageBase64(new File(inputs.get(1)));
        switch (job) {
            case "GenerateOtpTask":
                new GenerateOtpTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, additionalData,
                        "ada@example.com", "+15550100", "EMAIL").execute();
                break;
            case "VerifyOtpTask": {
                // The first input here is the OTP text itself, not a file.
                String otp = inputs.isEmpty() ? null : inputs.get(0);
                if (otp == null) {
                    // With no OTP given, the generate step runs first (it waits for its own
                    // listener call), and the OTP is read back from what the server issued for the
                    // current form key.
                    run("GenerateOtpTask", inputs);
                    otp = server.otpFor(FormKeyManager.getOrCreateFormKeyV3());
                    // Clears the generate step's call, so the recorded calls hold only the verify
                    // step's.
                    ExampleHost.calls.clear();
                }
                new VerifyOtpTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, additionalData, otp).execute();
                break;
            }
            case "GenerateTokenTask":
                new GenerateTokenTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, additionalData,
                        ImageProcessingSDK.getHardwareId()).execute();
                break;
            case "VerifyTokenTask":
                // The generate step stores the token under "TOKEN"; an empty value means no token
                // has been generated yet, so one is generated before verifying.
                if (PreferenceUtils.getPreference(Idm.getContext(), "TOKEN", "").isEmpty()) {
                    run("GenerateTokenTask", inputs);
                    ExampleHost.calls.clear();
                }
                new VerifyTokenTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, additionalData, "").execute();
                break;
            case "VerifyAddressTask":
                new VerifyAddressTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME,
                        "{\"Address_Line1\":\"12 Analytical Row\",\"City\":\"London\"}", additionalData, true, true, false).execute();
                break;
            case "CreateEmployeeTask":
                // The face goes into the session store before the task starts, where a face
                // capture screen would have left it.
                SessionData.storeFace(first);
                new CreateEmployeeTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, "", "", EMPLOYEE,
                        additionalData, false).execute();
                break;
            case "VerifyEmployeeTask":
                new VerifyEmployeeTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, first, "E-1001",
                        "{\"Service_ID\":\"300\"}", false).execute();
                break;
            case "UpdateEmployeeTask":
                SessionData.storeFace(first);
                new UpdateEmployeeTask(host(), LOGIN, PASSWORD, url, MERCHANT, PRODUCT, PRODUCT_NAME, "", "E-1001", "",
                        EMPLOYEE, additionalData, false).execute();
                break;
            case "FingerprintEnrolmentTask":
                SessionData.storeFace(first);
                new FingerprintEnrolmentTask(host(), LOGIN, PASSWORD, APP_CODE, url, MERCHANT, PRODUCT, PRODUCT_NAME,
                        additionalData, false, true, EMPLOYEE).execute();
                break;
            case "FingerprintVerificationTask":
                new FingerprintVerificationTask(host(), LOGIN, PASSWORD, APP_CODE, url, MERCHANT, PRODUCT, PRODUCT_NAME,
                        additionalData, false, false).execute();
                break;
            case "DataDownloadTask":
                new DataDownloadTask(host(), LOGIN, PASSWORD, url, MERCHANT, APP_CODE,
                        finished -> System.out.println("CALLBACK onResultCallBack finished=" + finished)).execute();
                // Waits until the server has logged at least one request, not for a listener call;
                // the callback result is only printed.
                awaitRequests(1);
                return true;
            case "AddressProofTask":
                new AddressProofTask(host(), LOGIN, PASSWORD, APP_CODE, url, MERCHANT, PRODUCT, PRODUCT_NAME, first, additionalData).execute();
                // Each upload task is followed by printRequest, which waits for the request this
                // task adds to the server's log.
                return printRequest();
            case "DraftSubmitTask":
                new DraftSubmitTask(host(), LOGIN, PASSWORD, APP_CODE, url, MERCHANT, PRODUCT, PRODUCT_NAME, first, additionalData).execute();
                return printRequest();
            case "FormUpdateTask":
                new FormUpdateTask(host(), LOGIN, PASSWORD, APP_CODE, url, MERCHANT, PRODUCT, PRODUCT_NAME, first, additionalData).execute();
                return printRequest();
            case "FaceDataUploadTask":
                SessionData.storeFace(first);
                new FaceDataUploadTask(host(), LOGIN, APP_CODE, PASSWORD, MERCHANT, PRODUCT, PRODUCT_NAME, additionalData, url, true).execute();
                return printRequest();
            case "ImageProcessingUploadActivity":
            case "ImageProcessingAndFaceMatchingActivity":
            case "FaceMatchingActivity":
            case "IDValidationAndVideoMatchingActivity":
            case "CustomizedProductExecutionActivity":
            case "VerifyCustomerActivity":
            case "UpdateCustomerActivity":
            case "CompleteOperation":
                // Only the two ID upload screens get a back side: for
                // ImageProcessingUploadActivity with inputs front.jpg,back.jpg the store gets
                // both; the other screens get storeId(first, "") and no back image is set.
                SessionData.storeId(first, job.equals("ImageProcessingUploadActivity") || job.equals("CustomizedProductExecutionActivity") ? second : "");
                // Verify and Update screens take the face from the first input; the rest read an
                // ID then a face, so FaceMatchingActivity with id.jpg,face.jpg stores face.jpg,
                // and a one-input CompleteOperation stores "".
                SessionData.storeFace(job.startsWith("Verify") || job.startsWith("Update") ? first : second);
                if (job.equals("IDValidationAndVideoMatchingActivity") && inputs.size() > 1) {
                    // The second input is a video path here, not an image, and it is handed to
                    // RecordingFragment through its static field.
                    RecordingFragment.videoFilePath = inputs.get(1);
                }
                start(screen(job), serverIntent(PRODUCT_NAME).putExtra("employeeDataJSON", EMPLOYEE)
                        .putExtra("productDefinitionJSON", "{\"Customer_Details\":{\"Customer_Name\":\"Ada Lovelace\"}}"));
                break;
            case "GenericServiceCallActivity": {
                SessionData.storeId(first, "");
                SessionData.storeFace(second);
                // This screen reads one JSON string under serviceCallJson instead of separate
                // extras; the keys match serverIntent's extras except that state_id is absent.
                JSONObject call = new JSONObject().put("loginId", LOGIN).put("password", PASSWORD).put("applicationCode", APP_CODE)
                        .put("merchantId", MERCHANT).put("productId", PRODUCT).put("productName", PRODUCT_NAME).put("IDServerUrl", url)
                        .put("country_id", "USA").put("id_type", "DL").put("additionalDataJSON", additionalData)
                        .put("employeeDataJSON", EMPLOYEE);
                start(GenericServiceCallActivity.class, new Intent().putExtra("serviceCallJson", call.toString()));
                break;
            }
            default:
                return false;
        }
        // Jobs that break out of the switch end here and wait for the next listener call.
        awaitCall();
        return true;
    }

    /** The extras every server screen reads. */
    public static Intent serverIntent(String productName) throws Exception {
        // Calling server() here also starts the server if needed and refreshes the stored URL.
        return new Intent().putExtra("loginId", LOGIN).putExtra("password", PASSWORD).putExtra("applicationCode", APP_CODE)
                .putExtra("merchantId", MERCHANT).putExtra("productId", PRODUCT).putExtra("productName", productName)
                .putExtra("IDServerUrl", server().url()).putExtra("country_id", "USA").putExtra("state_id", "CA")
                .putExtra("id_type", "DL").putExtra("additionalDataJSON", additionalData);
    }

    public static void start(Class<? extends Activity> screen, Intent intent) {
        // An explicit component, so the Intent names exactly this screen.
        intent.setClass(Idm.getContext(), screen);
        // Only create() is driven, so the screen stops after onCreate unless its own code moves
        // on.
        Robolectric.buildActivity(screen, intent).create();
    }

    private static Class<? extends Activity> screen(String job) {
        switch (job) {
            case "ImageProcessingUploadActivity": return ImageProcessingUploadActivity.class;
            case "ImageProcessingAndFaceMatchingActivity": return ImageProcessingAndFaceMatchingActivity.class;
            case "FaceMatchingActivity": return FaceMatchingActivity.class;
            case "IDValidationAndVideoMatchingActivity": return IDValidationAndVideoMatchingActivity.class;
            case "CustomizedProductExecutionActivity": return CustomizedProductExecutionActivity.class;
            case "VerifyCustomerActivity": return VerifyCustomerActivity.class;
            case "UpdateCustomerActivity": return UpdateCustomerActivity.class;
            // Reached from run only for CompleteOperation, because every other screen job has its
            // own case.
            default: return CompleteOperation.class;
        }
    }

    private static boolean printRequest() throws InterruptedException {
        // Waits for one request more than the log holds now, that is, the one the just-started
        // task sends; null after the 20 s limit is printed as "nothing".
        String request = awaitRequests(server.requests().size() + 1);
        // The regex runs with DOTALL and turns the whole request into SearchName=<value> when that
        // tag is present; without the tag, replaceAll leaves the full request unchanged; the
        // length printed is always that of the full request.
        System.out.println("SERVER received " + (request == null ? "nothing" : request.length() + " chars: "
                + request.replaceAll("(?s).*<SearchName>(.*?)</SearchName>.*", "SearchName=$1")));
        return true;
    }

    /** Lets the main looper run until the listener has been called (at most 20 s). */
    public static void awaitCall() throws InterruptedException {
        // The count is taken after the task has started, so only a call recorded after this point
        // ends the wait.
        int before = ExampleHost.calls.size();
        awaitTrue(() -> ExampleHost.calls.size() > before);
    }

    /** Lets the main looper run until the server has received n requests; returns the n-th. */
    public static String awaitRequests(int n) throws InterruptedException {
        awaitTrue(() -> server.requests().size() >= n);
        // Returns null when the wait ran out before n requests arrived; otherwise the n-th request
        // counted from one.
        return server.requests().size() < n ? null : server.requests().get(n - 1);
    }

    public static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of 25 ms of sleep, about 20 s, plus the time each idle takes.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle after the condition holds, so work the result posted to the main looper
        // also runs before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
