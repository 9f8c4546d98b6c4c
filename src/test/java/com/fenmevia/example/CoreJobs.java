package com.fenmevia.example;

import android.content.Intent;
import android.os.Bundle;

import com.fenmevia.genericdocument.GenericDocumentUploadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Jobs of the SDK core:
 * <ul>
 * <li>GenericDocument: the generic document upload screen, answered with each input file (an
 * image or a PDF) as the picked document.</li>
 * </ul>
 */
public class CoreJobs {

    public static boolean run(String job, List<String> inputs) {
        if (!job.equals("GenericDocument")) {
            return false;
        }
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("GenericDocument needs -Dinput=<image or PDF file>");
        }
        for (String input : inputs) {
            uploadGenericDocument(new File(input), "Document");
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
        return true;
    }

    /** Opens the screen with the extras it reads and picks the file in its chooser. */
    public static ActivityController<GenericDocumentUploadActivity> uploadGenericDocument(File file, String fieldName) {
        Bundle bundle = new Bundle();
        bundle.putString("FIELD_NAME", fieldName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDocumentUploadActivity.class)
                .putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
        ActivityController<GenericDocumentUploadActivity> controller =
                Robolectric.buildActivity(GenericDocumentUploadActivity.class, intent).setup();
        ExampleHost.answerPicker(controller.get(), file);
        return controller;
    }
}
