package com.fenmevia.example;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts one screen or task of the SDK the way a host app would, with Robolectric as the device:
 * <pre>mvn -B -q test -Dtest=StartExample -Djob=&lt;Name&gt; -Dinput=&lt;file&gt;[,&lt;file&gt;...]</pre>
 * Every listener call the SDK makes is printed. The jobs live in the area classes below; each
 * has {@code public static boolean run(String job, List<String> inputs)} and returns true when
 * it knows the job.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final List<String> AREAS = Arrays.asList("CoreJobs", "ServerJobs", "OcrJobs", "AnalyticsJobs",
            "DocumentJobs", "DocumentModelJobs", "FaceJobs", "FingerJobs", "RecordingJobs", "CardJobs", "PaymentJobs",
            "ChartJobs", "InstructionJobs");

    @Test
    public void start() throws Exception {
        String job = System.getProperty("job", "");
        List<String> inputs = new ArrayList<>();
        for (String input : System.getProperty("input", "").split(",")) {
            if (!input.trim().isEmpty()) {
                inputs.add(input.trim());
            }
        }
        if (job.isEmpty()) {
            fail("Name the job: -Djob=<Name> [-Dinput=<file>[,<file>...]]");
        }
        ExampleHost.install();
        for (String area : AREAS) {
            Class<?> areaClass;
            try {
                areaClass = Class.forName("com.fenmevia.example." + area);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Method run = areaClass.getMethod("run", String.class, List.class);
            try {
                if ((Boolean) run.invoke(null, job, inputs)) {
                    return;
                }
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
        System.out.println("ERROR: no area knows the job " + job);
        fail("no area knows the job " + job);
    }
}
