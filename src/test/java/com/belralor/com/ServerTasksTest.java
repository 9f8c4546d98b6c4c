/*
 * Runs each server task through the shared VerificationServer and checks both sides of the
 * exchange. It checks the XML the server recorded last and the map and status that the listener
 * received. setUp installs the ExampleHost and clears the saved response status before each test.
 * Upload tasks get small PNG files built by image. The failure tests aim tasks at a closed port,
 * at a local HttpServer that replies with an empty body, or at one that never answers.
 */
package com.belralor.com;

import static com.fenmevia.example.ExampleHost.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.ServerJobs;
import com.fenmevia.gpscoordinate.GPSCoordinate;
import com.fenmevia.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.server.VerificationServer;

/** The server tasks, each from execute() through the stand-in server to its listener call. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    /**
     * Shared empty input list for tasks that take no files.
     */
    private static final List<String> NONE = Collections.emptyList();
    private VerificationServer server;
    private HttpServer fixedReply;

    @Before
    public void setUp() throws Exception {
        ExampleHost.install();
        server = ServerJobs.server();
        // Cleared so a status left by an earlier test cannot satisfy lastCall.
        Constants.ServerResponseStatusCode = null;
    }

    @After
    public void tearDown() {
        if (fixedReply != null) {
            fixedReply.stop(0);
        }
    }

    /**
     * The server records requests in order, so the last entry is the one sent by the task that
     * just ran.
     */
    private String lastRequest() {
        return server.requests().get(server.requests().size() - 1);
    }

    /**
     * Writes a 40 by 30 PNG filled with a colour taken from the name's hash and returns its path
     * as a one-element list.
     */
    static List<String> image(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        // OR-ing with 0xff000000 sets the alpha byte, so the fill is always opaque whatever the
        // hash is.
        bitmap.eraseColor(name.hashCode() | 0xff000000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return Collections.singletonList(file.getPath());
    }

    @Test
    public void otpIsSentToTheContactAndVerified() throws Exception {
        ServerJobs.run("GenerateOtpTask", NONE);
        assertTrue(lastRequest().contains("<To_Email>ada@example.com</To_Email>"));
        assertTrue(lastRequest().contains("<SearchName>Generate_OTP</SearchName>"));
        assertEquals("Y", lastCall("onGenerateOTPFinished", ResponseStatusCode.SUCCESS).get("OTP_Sent"));

        // Asks the server for the code it issued to the form key that the OTP task used.
        String otp = server.otpFor(FormKeyManager.getOrCreateFormKeyV3());
        ServerJobs.run("VerifyOtpTask", Collections.singletonList(otp));
        assertTrue(lastRequest().contains("<Received_OTP>" + otp + "</Received_OTP>"));
        assertEquals("Y", lastCall("onVerifyOTPFinished", ResponseStatusCode.SUCCESS).get("OTP_Verified"));

        // A code with an extra leading character must not verify; the status is still SUCCESS and
        // the answer is N.
        ServerJobs.run("VerifyOtpTask", Collections.singletonList("x" + otp));
        assertEquals("N", lastCall("onVerifyOTPFinished", ResponseStatusCode.SUCCESS).get("OTP_Verified"));
    }

    @Test
    public void tokenIsStoredAndSentWithLaterRequests() throws Exception {
        ServerJobs.run("GenerateTokenTask", NONE);
        assertTrue(lastRequest().contains("<SearchName>Generate_Token</SearchName>"));
        Object token = lastCall("onGenerateTokenFinished", ResponseStatusCode.SUCCESS).get("Auth_Token");
        // The token from the listener is also saved in preferences under "TOKEN".
        assertEquals(token, PreferenceUtils.getPreference(Idm.getContext(), "TOKEN", ""));

        ServerJobs.run("VerifyTokenTask", NONE);
        // The verify request carries the saved token.
        assertTrue(lastRequest().contains("<Auth_Token>" + token + "</Auth_Token>"));
        assertEquals("Y", lastCall("onVerifyTokenFinished", ResponseStatusCode.SUCCESS).get("Token_Verified"));
    }

    @Test
    public void addressIsExtractedAndMatched() throws Exception {
        ServerJobs.run("VerifyAddressTask", NONE);
        // One request names three searches, separated by commas.
        assertTrue(lastRequest().contains("<SearchName>Address_Extraction,Address_Matching,THIRD_PARTY_ADDRESS_VERIFICATION</SearchName>"));
        assertEquals("London", lastCall("onVerifyAddressFinished", ResponseStatusCode.SUCCESS).get("City"));
    }

    @Test
    public void employeeIsCreatedVerifiedAndUpdated() throws Exception {
        List<String> face = image("employee");
        ServerJobs.run("CreateEmployeeTask", face);
        assertTrue(lastRequest().contains("<Employee_Code>E-1001</Employee_Code>"));
        assertEquals("Ada Lovelace", lastCall("onCreateEmployeeFinished", ResponseStatusCode.SUCCESS).get("Employee_Name"));

        ServerJobs.run("VerifyEmployeeTask", face);
        assertTrue(lastRequest().contains("<SearchName>Verify_Employee</SearchName>"));
        assertEquals("Y", lastCall("onVerifyEmployeeFinished", ResponseStatusCode.SUCCESS).get("Verified"));

        ServerJobs.run("UpdateEmployeeTask", face);
        // The update request carries the employee photo.
        assertTrue(lastRequest().contains("<Employee_Photo>"));
        assertEquals("Y", lastCall("onUpdateEmployeeFinished", ResponseStatusCode.SUCCESS).get("Form_Saved"));
    }

    @Test
    public void fingerprintsAreEnrolledThenVerified() throws Exception {
        ServerJobs.run("FingerprintEnrolmentTask", image("finger"));
        assertTrue(lastRequest().contains("<Employee_Information>"));
        lastCall("onFingerprintEnrolmentFinished", ResponseStatusCode.SUCCESS);

        ServerJobs.run("FingerprintVerificationTask", NONE);
        assertTrue(lastRequest().contains("<SearchName>CustomerBioVerification</SearchName>"));
        lastCall("onFingerprintVerificationFinished", ResponseStatusCode.SUCCESS);
    }

    @Test
    public void aCapturedFingerprintGoesWithTheEnrolmentAndAgainWithTheVerification() throws Exception {
        // Kept as the finger screens keep a capture.
        SessionStore.addTemplate("LIFINGER", new Recordable("finger-template", "LIFINGER", "0", "4F", "", RecordType.IMAGE));
        try {
            ServerJobs.run("FingerprintEnrolmentTask", image("finger"));
            // The kept template text must appear in both the enrolment request and the
            // verification request.
            assertTrue(lastRequest().contains("finger-template"));
            ServerJobs.run("FingerprintVerificationTask", NONE);
            assertTrue(lastRequest().contains("finger-template"));
        } finally {
            // Cleared in finally so that later tests start without a kept capture.
            SessionStore.clearTemplates();
        }
    }

    @Test
    public void documentUploadsReachTheServer() throws Exception {
        List<String> document = image("document");
        // Each pair holds a task name and a fragment its request must contain.
        String[][] jobs = {{"AddressProofTask", "<Proof_of_Address><Proof_of_Address>"},
                {"DraftSubmitTask", "<Bank_Statement>"}, {"FormUpdateTask", "<Birth_Certificate>"},
                {"FaceDataUploadTask", "<Live_Face_Detected>Y</Live_Face_Detected>"}};
        for (String[] job : jobs) {
            ServerJobs.run(job[0], document);
            assertTrue(job[0], lastRequest().contains(job[1]));
            // Every upload except FaceDataUploadTask must also carry a fileContent element.
            assertTrue(job[0], lastRequest().contains("fileContent") || job[0].equals("FaceDataUploadTask"));
        }
    }

    @Test
    public void modelKeysAreDownloaded() throws Exception {
        ServerJobs.run("DataDownloadTask", NONE);
        // Waits for the task's static running flag to clear before reading what it stored.
        ServerJobs.awaitTrue(() -> !DataDownloadTask.running);
        assertTrue(lastRequest().contains("<ModelType>FPDetectionTrainingModel</ModelType>"));
        // The downloaded key is stored under the fingerprint detection model id.
        assertEquals("UNIQUE_KEY_ID_6592_20250211010347", SessionStore.loadPreferenceByKey(Idm.getContext(), ModelIds.FP_DETECTION_MODEL));
    }

    @Test
    public void unreachableServerAndEmptyReplyReportTheFailure() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves that port with no
        // listener, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        new VerifyOtpTask(ServerJobs.host(), "u", "p", "http://127.0.0.1:" + port + "/service/upsert", "m", "1", "Form", "", "1").execute();
        ServerJobs.awaitCall();
        // A refused connection is reported as UNHANDLED_EXCEPTION.
        lastCall("onVerifyOTPFinished", ResponseStatusCode.UNHANDLED_EXCEPTION);

        fixedReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedReply.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends a 200 reply with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        fixedReply.start();
        new GenerateOtpTask(ServerJobs.host(), "u", "p", "http://127.0.0.1:" + fixedReply.getAddress().getPort() + "/", "m", "1", "Form", "", "a@b.c", "1", "EMAIL").execute();
        ServerJobs.awaitCall();
        // An empty body also gives UNHANDLED_EXCEPTION, with an empty map.
        assertTrue(lastCall("onGenerateOTPFinished", ResponseStatusCode.UNHANDLED_EXCEPTION).isEmpty());
    }

    @Test
    public void tokenAddressAndEmployeeTasksReportAnUnreachableServer() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/service/upsert";
        android.app.Activity host = ServerJobs.host();
        Object[][] tasks = {
                {new GenerateTokenTask(host, "u", "p", url, "m", "1", "Form", "", "h"), "onGenerateTokenFinished"},
                {new VerifyTokenTask(host, "u", "p", url, "m", "1", "Form", "", ""), "onVerifyTokenFinished"},
                {new VerifyAddressTask(host, "u", "p", url, "m", "1", "Form", "{\"City\":\"London\"}", "", true, true, false), "onVerifyAddressFinished"},
                {new CreateEmployeeTask(host, "u", "p", url, "m", "1", "Form", "", "", ServerJobs.EMPLOYEE, "", false), "onCreateEmployeeFinished"},
                {new UpdateEmployeeTask(host, "u", "p", url, "m", "1", "Form", "", "E-1001", "", ServerJobs.EMPLOYEE, "", false), "onUpdateEmployeeFinished"}};
        // Each row holds a task aimed at the closed port and the listener method it must call.
        for (Object[] task : tasks) {
            ((android.os.AsyncTask<String, ?, String>) task[0]).execute();
            ServerJobs.awaitCall();
            assertTrue(lastCall((String) task[1], ResponseStatusCode.UNHANDLED_EXCEPTION).isEmpty());
        }
    }

    @Test
    public void modelKeyDownloadTellsItsCallbackItFinished() throws Exception {
        // A one-element array, so the lambda can record the callback value.
        Boolean[] finished = {null};
        new DataDownloadTask(ServerJobs.host(), ServerJobs.LOGIN, ServerJobs.PASSWORD, server.url(), ServerJobs.MERCHANT,
                ServerJobs.APP_CODE, done -> finished[0] = done).execute();
        ServerJobs.awaitTrue(() -> finished[0] != null);
        assertEquals(Boolean.TRUE, finished[0]);
    }

    @Test
    public void aLocationNearTheEquatorIsSent() throws Exception {
        // A latitude just south of the equator; the request must carry it unchanged, with its
        // minus sign and all digits.
        GPSCoordinate.setLatitudeInit("-0.1807");
        GPSCoordinate.setLongitudeInit("-78.4678");
        try {
            ServerJobs.run("VerifyAddressTask", NONE);
            assertTrue(lastRequest().contains("<Latitude>-0.1807</Latitude>"));
        } finally {
            // Reset in finally so that later tests do not send this location.
            GPSCoordinate.setLatitudeInit("");
            GPSCoordinate.setLongitudeInit("");
        }
    }

    @Test
    public void aServerThatDoesNotAnswerInTimeIsAReadTimeout() throws Exception {
        // Holds the handler open until the client has given up.
        CountDownLatch answered = new CountDownLatch(1);
        fixedReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedReply.createContext("/", exchange -> {
            try {
                answered.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        fixedReply.start();
        HttpRequester requester = new HttpRequester(true);
        // A 500 ms read limit makes the request give up quickly.
        requester.readTimeoutMillis = 500;
        String reply = requester.sendRequest("<Ping/>", "http://127.0.0.1:" + fixedReply.getAddress().getPort() + "/");
        // Released only after sendRequest returns, so no reply can arrive before the timeout.
        answered.countDown();
        assertNull(reply);
        // The timeout gives a null reply and sets the shared status to READ_TIMEOUT.
        assertEquals(ResponseStatusCode.READ_TIMEOUT, Constants.ServerResponseStatusCode);
    }
}
