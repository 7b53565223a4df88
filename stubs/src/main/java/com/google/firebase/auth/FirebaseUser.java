// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser (not served): a view of one account
// kept by the FirebaseAuth stand-in. Its ID token is "uid:<uid>".
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @NonNull
    @Override
    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        JSONObject account = data();
        return account != null && account.optBoolean("anonymous");
    }

    @Nullable
    public String getEmail() {
        JSONObject account = data();
        return account != null && account.has("email") ? account.optString("email") : null;
    }

    /** The name of the Google or Facebook profile the account signed in or linked with. */
    @Nullable
    public String getDisplayName() {
        JSONObject account = data();
        return account != null && account.has("name") ? account.optString("name") : null;
    }

    /** No sign-in method here takes a phone number. */
    @Nullable
    public String getPhoneNumber() {
        return null;
    }

    /** "firebase" first, then one entry per linked provider ("password", "google.com", "facebook.com"). */
    @NonNull
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(this);
        JSONObject account = data();
        if (account != null) {
            for (Iterator<String> it = account.optJSONObject("providers").keys(); it.hasNext(); ) {
                String provider = it.next();
                list.add(() -> provider);
            }
        }
        return list;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            auth.account(uid);
            return Tasks.forResult(new GetTokenResult("uid:" + uid));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        return auth.link(uid, credential);
    }

    public Task<Void> updateEmail(@NonNull String email) {
        return auth.updateEmail(uid, email);
    }

    /** Deletes the account; when it is the signed-in one, nobody is signed in afterwards. */
    public Task<Void> delete() {
        return auth.delete(uid);
    }

    @Nullable
    private JSONObject data() {
        try {
            return auth.account(uid);
        } catch (FirebaseAuthException e) {
            return null;
        }
    }
}
