/*
 * An Activity that declares only fields with starting values and no methods, so nothing in this
 * class reads or changes them. Only useFrontCamera and showPreview are package-private; every
 * other field is private.
 */
package com.fenmevia.facedetection;

import android.app.Activity;

import java.util.Vector;

public class FaceDetectionOpenCVFotoapparat extends Activity {

    private String lastMessage = "";
    /**
     * A raw Vector with no element type, created empty for each instance.
     */
    private Vector results = new Vector();
    private boolean running = false;
    private double lastScore = 0;
    private int minFaceWidth = 60;
    private int minFaceHeight = 20;
    private int minNeighbors = 15;
    boolean useFrontCamera=true;
    boolean showPreview=true;
    private boolean flipped = false;
    private double scaleFactor = 1.5;
    private double maxScale=2.0;
    private double minScale=1.5;
    private int previewWidth=1280;
    private int previewHeight=720;
    private double threshold=0.4;
    private boolean detectFaces=true;
    private int frameCount=0;
    private int frameSkip=5;
    private int lastFaceX=0;
    private int faceSpacing=10;
    private int lastFaceY=0;
    private int faceStride=10;
    private int lastFaceWidth = 0;
    private int faceHeightLimit=10;
    private int lastFaceHeight = 0;
    private double rectLeft = 0;
    private double rectTop = 0;
    private double rectRight = 0;
    private double rectBottom = 0;
    private double lastCenterX = 0;
    private double lastCenterY = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int faceCount = 0;
    private boolean initialized = false;
    /**
     * Final, so this limit stays 2 for the life of each instance.
     */
    private final int maxFaces = 2;
}
