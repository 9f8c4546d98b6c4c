package com.belralor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.fenmevia.client.ImageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void modelKeysSavedByTheDownloadTasksAreReadUnderTheScreensNames() {
        // IdModelDownloadTask keeps the key of a model that opened; a later process has only the preference.
        SessionStore.setIdPreviousUniqueKey(context, "UNIQUE_KEY_ID_1");
        SessionStore.idPreviousUniqueKey = null;
        assertEquals("UNIQUE_KEY_ID_1", SessionStore.getIdModelKeyId(context));

        // DataDownloadTask stores a bundled model's key by model type; the screens read it by that type.
        SessionStore.savePreferenceByKey(context, "PUBLIC_KEY_2", ModelIds.ID_FOCUS_MODEL);
        assertEquals("PUBLIC_KEY_2", SessionStore.loadPreferenceByKey(context, ModelIds.ID_FOCUS_MODEL));
        assertEquals("", SessionStore.loadPreferenceByKey(context, ModelIds.FP_DETECTION_MODEL));
    }

    @Test
    public void capturedImagesAreKeptEncryptedAndReadBackPlain() {
        SessionStore.setFrontImage("front-base64");
        assertNotEquals("front-base64", FormKeyManager.idImageCache.get(ImageType.FRONT.toString()).data);
        assertEquals("front-base64", SessionStore.getFrontImage());

        SessionStore.setProofOfAddressImage("poa-base64");
        assertEquals("poa-base64", SessionStore.getProofOfAddressImage());

        // A blank image is kept as "" and reads back as "".
        SessionStore.setBackImage("  ");
        assertEquals("", SessionStore.getBackImage());
    }
}
