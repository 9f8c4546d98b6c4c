/*
 * Runs MrzExtractionTask on a bitmap and checks the parsed fields it delivers. The read helper
 * starts the task thread and waits for it. It then drains the main looper so anything the task
 * posted there runs, and returns the map the callback stored. A passport image yields MRZValid "Y"
 * with the birth date and surname; a blank grey page yields an empty map.
 */
package com.fenmevia.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.belralor.com.MrzExtractionTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** MRZ extraction reads the zone of a page with text recognition and parses it. */
@RunWith(RobolectricTestRunner.class)
public class MrzExtractionTaskTest {

    private Map<?, ?> read(Bitmap page) throws Exception {
        // The one-element array lets the lambda store its result. It stays null if the callback
        // never runs.
        final Object[] result = new Object[1];
        // Only the mrzData argument is kept. The same page is passed as the first and last bitmap,
        // and null everywhere else.
        MrzExtractionTask task = new MrzExtractionTask((frame, mrzData, angle, analyzer, colorFrame) -> result[0] = mrzData,
                page, null, null, null, null, null, page);
        task.start();
        // join waits at most 60 seconds and returns even if the thread is still running.
        task.join(60000);
        // Runs the tasks queued on the main looper, in case the task delivers its result there.
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<?, ?>) result[0];
    }

    @Test
    public void passportZoneIsReadAndChecked() throws Exception {
        Bitmap page = BitmapFactory.decodeStream(getClass().getResourceAsStream("/documents/passport.png"));
        Map<?, ?> mrz = read(page);
        assertEquals("Y", mrz.get("MRZValid"));
        assertEquals("740812", mrz.get("DOB"));
        assertEquals("ERIKSSON", mrz.get("LastName"));
    }

    @Test
    public void pageWithoutZoneGivesNoFields() throws Exception {
        Bitmap blank = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.LTGRAY);
        // A page with no zone must give an empty map rather than partial fields.
        assertTrue(read(blank).isEmpty());
    }
}
