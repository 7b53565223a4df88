// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthException (not served).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Carries an error code string beside the message.
 */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    /** e.g. "ERROR_INVALID_EMAIL", "ERROR_WRONG_PASSWORD". */
    public String getErrorCode() {
        return errorCode;
    }
}
