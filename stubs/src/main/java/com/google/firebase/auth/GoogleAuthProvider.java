// Stand-in for Firebase Authentication's com.google.firebase.auth.GoogleAuthProvider (not served).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /** The ID token of the Google account stands for that account. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, idToken != null ? idToken : accessToken);
    }
}
