package com.fenmevia.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.belralor.com.ImageUtils2;
import com.belralor.com.SessionStore;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.snippet.SnippetCaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Document capture jobs. Each starts its screen as the host app would, with the extras it reads,
 * and hands it what the device would: here the document image a capture screen stores.
 * <pre>mvn -B -q test -Dtest=StartExample -Djob=SnippetCaptureActivity -Dinput=src/test/resources/documents/passport.png</pre>
 */
public class DocumentJobs {

    public static boolean run(String job, List<String> inputs) {
        switch (job) {
            case "SnippetCaptureActivity": {
                // A capture screen leaves the document image in the session before it opens the
                // snippet screen; the user confirms the selection (the whole page at first).
                SessionStore.setSnippetImage(ImageUtils2.bitmapToBase64(image(inputs)));
                Activity activity = start(SnippetCaptureActivity.class, new Intent());
                clickButtonWithText(activity, activity.getString(R.string.ok));
                return true;
            }
            default:
                return false;
        }
    }

    static Bitmap image(List<String> inputs) {
        if (inputs.isEmpty()) {
            throw new IllegalArgumentException("Give an image file: -Dinput=<file>");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(inputs.get(0));
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + inputs.get(0));
        }
        return bitmap;
    }

    static Activity start(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ExampleHost.idle();
        return activity;
    }

    static void clickButtonWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ExampleHost.idle();
    }
}
