// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException (not served): malformed email,
// wrong or weak password.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
