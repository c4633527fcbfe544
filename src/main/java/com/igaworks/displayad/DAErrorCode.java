package com.igaworks.displayad;

/**
 * Error code handed to the host app's ad listeners.
 */
public class DAErrorCode {

    private final int errorCode;

    public DAErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
