/*
 * Holds the checks made on one camera frame as separate mutable fields, written through setters
 * and read back through getters. A new instance starts with every flag false and faceCount 0, so a
 * check that was never run reads as not found.
 */
package com.belralor.com;

/**
 * The quality flags worked out for one camera frame: where the document sits against the region
 * of interest, and the faces found in it.
 */
public class FrameResultCallback {
    /**
     * The four document flags are independent booleans: no setter clears or checks another, so
     * tooFar and tooClose can both be true if a caller sets both.
     */
    private boolean documentInside;
    private boolean documentWideEnough;
    private boolean tooFar;
    private boolean tooClose;

    public boolean isDocumentInside() {
        return documentInside;
    }

    public void setDocumentInside(boolean documentInside) {
        this.documentInside = documentInside;
    }

    public boolean isDocumentWideEnough() {
        return documentWideEnough;
    }

    public void setDocumentWideEnough(boolean documentWideEnough) {
        this.documentWideEnough = documentWideEnough;
    }

    public boolean isTooFar() {
        return tooFar;
    }

    public void setTooFar(boolean tooFar) {
        this.tooFar = tooFar;
    }

    public boolean isTooClose() {
        return tooClose;
    }

    public void setTooClose(boolean tooClose) {
        this.tooClose = tooClose;
    }

    /**
     * faceCount and noFace are stored apart and neither is derived from the other, so a caller
     * that sets faceCount must set noFace itself to keep them in agreement.
     */
    private int faceCount;
    private boolean noFace;
    private boolean insideBuffer;
    private boolean blurred;
    private boolean glare;

    public int getFaceCount() {
        return faceCount;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }

    public boolean isNoFace() {
        return noFace;
    }

    public void setNoFace(boolean noFace) {
        this.noFace = noFace;
    }

    public boolean isInsideBuffer() {
        return insideBuffer;
    }

    public void setInsideBuffer(boolean insideBuffer) {
        this.insideBuffer = insideBuffer;
    }

    public boolean isBlurred() {
        return blurred;
    }

    public void setBlurred(boolean blurred) {
        this.blurred = blurred;
    }

    public boolean isGlare() {
        return glare;
    }

    public void setGlare(boolean glare) {
        this.glare = glare;
    }
}
