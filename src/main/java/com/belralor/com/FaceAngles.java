package com.belralor.com;

/**
 * The head angles of the face last drawn by FaceContourGraphic, as text: headX is the turn to the
 * left (negative) or right (positive), headY the tilt up (positive) or down (negative). paused
 * holds the turn test back while set.
 */
public class FaceAngles {
    public static String headX = "0";
    public static String headY = "0";
    public static boolean paused = false;
}
