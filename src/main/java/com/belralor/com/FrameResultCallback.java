package com.belralor.com;

/**
 * The quality flags worked out for one camera frame: where the document sits against the region
 * of interest.
 */
public class FrameResultCallback {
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
}
