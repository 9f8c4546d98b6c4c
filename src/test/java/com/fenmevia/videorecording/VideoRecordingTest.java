package com.fenmevia.videorecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.example.ExampleHost;
import com.fenmevia.example.RecordingJobs;
import com.fenmevia.example.ServerJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    @Before
    public void setUp() {
        ExampleHost.install();
    }

    @Test
    public void recordedVideoIsReportedAndUploaded() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Files.write(video.toPath(), bytes);
        RecordingJobs.run("VideoRecordingActivity", Collections.singletonList(video.getPath()));
        ExampleHost.Call call = ExampleHost.calls.get(ExampleHost.calls.size() - 1);
        assertEquals("onVideoRecordingFinished", call.method);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.response.getStatusCode());
        Map<?, ?> result = (Map<?, ?>) call.result;
        assertTrue(((String) result.get("FILEPATH")).endsWith("video_recording.mp4"));
        assertEquals(Base64.getEncoder().encodeToString(bytes), result.get("DATA"));
        String request = ServerJobs.server().requests().get(ServerJobs.server().requests().size() - 1);
        assertTrue(request.contains("<Video_Data>"));
    }
}
