package com.gte.engine;

/**
 * Told when a background download has run; finished carries the task's own completion flag.
 */
public interface ResultCallBack {
    void onResultCallBack(boolean finished);
}
