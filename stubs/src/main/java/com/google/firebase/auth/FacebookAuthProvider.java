// Stand-in for Firebase Authentication's com.google.firebase.auth.FacebookAuthProvider (not served).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /** The Facebook access token stands for the Facebook account. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, accessToken);
    }
}
