package com.fenmevia.client;

/**
 * Fingers whose templates the four-finger capture stores; the name is the template key
 * (R/L hand, then Index, Middle, Ring, Little finger).
 */
public enum FingerType {
    RIFINGER, RMFINGER, RRFINGER, RLFINGER,
    LIFINGER, LMFINGER, LRFINGER, LLFINGER
}
