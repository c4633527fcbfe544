package com.igaworks.displayad.nativead;

/**
 * Error code of a failed native ad request: the server's ResultCode, 5000 for a timeout or 200
 * for any other failure.
 */
public class IgawNativeAdErrorCode {

    private final int errorCode;

    public IgawNativeAdErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
