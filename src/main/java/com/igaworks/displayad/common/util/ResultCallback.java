package com.igaworks.displayad.common.util;

/**
 * Completion callback. Both methods do nothing by default; callers override the one they use.
 */
public abstract class ResultCallback {

    public void onComplete() {
    }

    public void onResult(Object obj) {
    }
}
