// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult (not served): the result type of a sign-in Task.
package com.google.firebase.auth;

public interface AuthResult {
}
