package com.fenmevia.example;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's microphone level, which Robolectric's recorder lacks (its getMaxAmplitude is 0):
 * a recorder reports the loudest level the microphone heard, set by a test (0 to 32767).
 * Everything else is Robolectric's ShadowMediaRecorder. (Set in robolectric.properties.)
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    public static volatile int level;

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }

    @Resetter
    public static void clearLevel() {
        level = 0;
    }
}
