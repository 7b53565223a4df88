// Stand-in for Firebase Authentication's com.google.firebase.auth.UserInfo (not served): one sign-in provider of a user.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
