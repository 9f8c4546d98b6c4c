package com.fenmevia.example;

import org.robolectric.annotation.GraphicsMode;

/**
 * StartExample with Robolectric's NATIVE graphics, for the jobs whose screens draw with Canvas
 * (the card screens: text on the card, the frame drawn into the detector's input):
 * <pre>mvn -B -q test -Dtest=StartExampleNative -Djob=CardDetectionModelActivity</pre>
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExampleNative extends StartExample {
}
