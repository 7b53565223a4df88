// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthCredential (not served): what a provider
// hands over to sign in or link (email + password, or a Google/Facebook token).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;
    final String secret;

    AuthCredential(String provider, String email, String secret) {
        this.provider = provider;
        this.email = email;
        this.secret = secret;
    }
}
