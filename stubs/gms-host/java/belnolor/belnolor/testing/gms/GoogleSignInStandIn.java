package belnolor.belnolor.testing.gms;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Stand-in for the Google account picker of the Play services app (SignInHubActivity), which a
 * Robolectric "device" lacks: the result Intent it hands back to the activity that started
 * GoogleSignInClient.getSignInIntent(), read by Auth.GoogleSignInApi.getSignInResultFromIntent
 * and GoogleSignIn.getSignedInAccountFromIntent.
 */
public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {}

    /** The user picked this Google account: its ID token is the account's claims, {"sub", "email", "name"}. */
    public static Intent accountChosen(String id, String email, String displayName) {
        String idToken;
        try {
            idToken = new JSONObject().put("sub", "google:" + id).put("email", email).put("name", displayName).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, displayName,
                null, null, null, Long.MAX_VALUE / 1000, email, Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** The user closed the picker: the status Play services reports for a cancelled sign-in. */
    public static Intent cancelled() {
        return new Intent().putExtra("googleSignInStatus", new Status(12501, "Sign in cancelled"));
    }
}
