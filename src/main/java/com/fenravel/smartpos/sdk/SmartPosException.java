package com.fenravel.smartpos.sdk;

/**
 * Thrown by the SDK's calls with an error code: the SCR_ERR_* value of the call that failed, or the
 * reader's own code, unchanged.
 */
public class SmartPosException extends Exception {
    private final int errorCode;

    public SmartPosException(int errorCode) {
        // The message holds only the code; callers should branch on getErrorCode().
        super("error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
