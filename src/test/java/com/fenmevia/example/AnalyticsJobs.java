package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.belralor.com.SaveOptions;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.utils.PreferenceUtils;
import com.gte.engine.GteEngineCreateTokenForIDTask;
import com.gte.engine.GteEngineUploadIDZipTask;
import com.gte.engine.IDGteEngineTokenInfo;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;
import com.norvino.AnalyticsWorkerManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.GteEngineStandIn;

/**
 * Analytics, engine gateway and model download jobs:
 * AnalyticsEvent, AnalyticsWorker, GteEngineToken, GteEngineUploadIDZip (inputs: the session's files).
 */
public class AnalyticsJobs {

    public static boolean run(String job, List<String> inputs) throws Exception {
        switch (job) {
            case "AnalyticsEvent":
            case "AnalyticsWorker":
            case "GteEngineToken":
            case "GteEngineUploadIDZip":
                break;
            default:
                return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        GteEngineStandIn engine = new GteEngineStandIn();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            if (!engine.handle(exchange)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        http.start();
        String serverUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/idm.demo.com/service/upsert";
        PreferenceUtils.setPreference(context, ImageProcessingSDK.PREVIOUS_URL, serverUrl);
        try {
            switch (job) {
                case "AnalyticsEvent":
                    AnalyticsManager.getInstance(context, true).logFinalSubmitEvent(AnalyticsEventStatus.SUCCESS,
                            AnalyticsEvents.FinalSubmitEventDescription.FINAL_SUBMIT_API_CALLED, Collections.singletonMap("loginID", "example"));
                    await(() -> !engine.events().isEmpty());
                    break;
                case "AnalyticsWorker":
                    AnalyticsManager.getInstance(context, true).logIDCaptureEvent(AnalyticsEventStatus.IN_PROGRESS,
                            AnalyticsEvents.IDCaptureEventDescription.CAMERA_SCREEN_OPEN, null);
                    WorkManager.initialize(context, new Configuration.Builder()
                            .setDefaultProcessName(android.app.Application.getProcessName())
                            .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build());
                    AnalyticsWorkerManager.getInstance().startAnalyticsWorker(context);
                    await(() -> !engine.events().isEmpty());
                    break;
                case "GteEngineToken":
                    GteEngineCreateTokenForIDTask.createTokenRequest(context, "DEMO");
                    IDGteEngineTokenInfo token = IDGteEngineTokenInfo.getInstance(context);
                    System.out.println("RESULT token=" + token.getAccessToken() + " expiresIn=" + token.getExpiresIn()
                            + " expires=" + token.getExpiresTimeCal().getTime() + " environment=" + token.getTokenCreatedEnvironment());
                    GteEngineCreateTokenForIDTask.refreshTokenRequest(context, "DEMO");
                    System.out.println("RESULT refreshed token=" + token.getAccessToken());
                    break;
                default:
                    SaveOptions session = new SaveOptions(new File(context.getFilesDir(), "example-session"));
                    for (String input : inputs) {
                        Files.copy(new File(input).toPath(), new File(session.path, new File(input).getName()).toPath());
                    }
                    Boolean uploaded = new GteEngineUploadIDZipTask(context, serverUrl, "DEMO_USERNAME", "DEMO_PASSWORD", "DEMO_MERCHANT_ID",
                            "example-1", "DEMO_APP_CODE", session, "customer-1", "DL", "", "", "REAL", "DEMO", "{\"result\":\"REAL\"}")
                            .execute().get(30, TimeUnit.SECONDS);
                    System.out.println("RESULT uploaded=" + uploaded);
                    for (GteEngineStandIn.Upload upload : engine.uploads()) {
                        System.out.println("RESULT server received " + upload.kind + " zip entries=" + upload.entries + " fields=" + upload.fields);
                    }
            }
            for (Object event : engine.events()) {
                System.out.println("RESULT server received event " + event);
            }
            System.out.println("RESULT gateway calls " + engine.calls());
        } finally {
            http.stop(0);
        }
        return true;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
