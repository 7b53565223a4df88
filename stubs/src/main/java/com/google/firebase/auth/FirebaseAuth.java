// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (not served). The accounts live on
// this device, in the app's SharedPreferences, so a restart keeps them and the signed-in user. ID tokens are
// "uid:<uid>", which the back-end stand-in maps back to the user.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Keeps every account as JSON under "accounts", and the signed-in uid under "current", in a
 * private SharedPreferences file of the running Application. Nothing goes over the network and
 * every Task is already complete when returned, unlike Firebase, which asks its servers and
 * completes later. Passwords are kept as a SHA-256 hex of uid:password, and provider tokens are
 * read as a JSON profile rather than verified.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String PREFS = "com.google.firebase.auth.standin";
    private static FirebaseAuth instance;

    /** Listeners with the Application they were added under: only those of the running one are told. */
    private final List<Object[]> listeners = new ArrayList<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString("current", null);
        return uid != null && accounts().has(uid) ? new FirebaseUser(this, uid) : null;
    }

    @Nullable
    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    /** The language of Firebase's emails; no email leaves this machine. */
    public void setLanguageCode(String languageCode) {
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        synchronized (listeners) {
            listeners.add(new Object[]{app(), listener});
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        synchronized (listeners) {
            listeners.removeIf(entry -> entry[1] == listener);
        }
    }

    public void signOut() {
        setCurrent(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        checkNotEmpty(email, password);
        try {
            checkEmail(email);
            if (findByEmail(email) != null) throw emailInUse();
            checkPasswordStrength(password);
            String uid = newAccount(false);
            JSONObject account = accounts().getJSONObject(uid);
            account.put("email", email);
            account.put("password", hash(uid, password));
            account.getJSONObject("providers").put(EmailAuthProvider.PROVIDER_ID, email);
            saveAccount(uid, account);
            setCurrent(uid);
            // This result carries no user, unlike Firebase's AuthResult, whose getUser returns the
            // signed-in user; callers must read getCurrentUser instead.
            return Tasks.forResult(new AuthResult() { });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        checkNotEmpty(email, password);
        try {
            setCurrent(checkPassword(email, password));
            return Tasks.forResult(new AuthResult() { });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** A signed-in anonymous user is kept; otherwise a new anonymous account is made. */
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser current = getCurrentUser();
        if (current == null || !current.isAnonymous()) {
            try {
                setCurrent(newAccount(true));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new AuthResult() { });
    }

    /** Signs in the account that holds this credential; a Google/Facebook credential not seen before makes a new one. */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        try {
            String uid;
            if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                uid = checkPassword(credential.email, credential.secret);
            } else {
                uid = findByProvider(credential.provider, credential.secret);
                if (uid == null) {
                    uid = newAccount(false);
                    JSONObject account = accounts().getJSONObject(uid);
                    account.getJSONObject("providers").put(credential.provider, credential.secret);
                    profile(account, credential.secret);
                    saveAccount(uid, account);
                }
            }
            setCurrent(uid);
            return Tasks.forResult(new AuthResult() { });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** No mail leaves this machine: known addresses succeed, others fail as Firebase does. */
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        checkNotEmpty(email, "-");
        try {
            checkEmail(email);
            if (findByEmail(email) == null) throw noSuchUser();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The Admin SDK's call, made by the back-end stand-in when the platform deletes the account. */
    public Task<Void> deleteUser(@NonNull String uid) {
        // The client FirebaseAuth has no deleteUser. This one removes the account from local
        // storage and signs out when that account was the current one.
        return delete(uid);
    }

    // ---- used by FirebaseUser ----

    Task<AuthResult> link(String uid, AuthCredential credential) {
        try {
            JSONObject account = account(uid);
            JSONObject providers = account.getJSONObject("providers");
            if (providers.has(credential.provider))
                throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
            if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                checkNotEmpty(credential.email, credential.secret);
                checkEmail(credential.email);
                String owner = findByEmail(credential.email);
                if (owner != null && !owner.equals(uid)) throw emailInUse();
                checkPasswordStrength(credential.secret);
                account.put("email", credential.email);
                account.put("password", hash(uid, credential.secret));
                providers.put(credential.provider, credential.email);
            } else {
                String owner = findByProvider(credential.provider, credential.secret);
                if (owner != null && !owner.equals(uid))
                    throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.");
                providers.put(credential.provider, credential.secret);
                profile(account, credential.secret);
            }
            account.put("anonymous", false);
            saveAccount(uid, account);
            return Tasks.forResult(new AuthResult() { });
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    Task<Void> updateEmail(String uid, String email) {
        try {
            JSONObject account = account(uid);
            checkEmail(email);
            String owner = findByEmail(email);
            if (owner != null && !owner.equals(uid)) throw emailInUse();
            account.put("email", email);
            if (account.getJSONObject("providers").has(EmailAuthProvider.PROVIDER_ID))
                account.getJSONObject("providers").put(EmailAuthProvider.PROVIDER_ID, email);
            saveAccount(uid, account);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    Task<Void> delete(String uid) {
        try {
            account(uid);
            JSONObject all = accounts();
            all.remove(uid);
            prefs().edit().putString("accounts", all.toString()).apply();
            if (uid.equals(prefs().getString("current", null))) setCurrent(null);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A Google ID token or Facebook access token here is the account's profile ({"email", "name"}), as Google's
     * token and Facebook's Graph give it to Firebase: the account takes its email (unless it has one) and name.
     */
    private static void profile(JSONObject account, String token) throws JSONException {
        // A real Google ID token or provider access token is not JSON, so it fails here with
        // JSONException; Firebase instead sends the token to the provider to be checked.
        JSONObject profile = new JSONObject(token);
        if (!account.has("email") && profile.has("email")) account.put("email", profile.getString("email"));
        if (profile.has("name")) account.put("name", profile.getString("name"));
    }

    /** The account's data, or FirebaseAuthInvalidUserException when it was deleted. */
    JSONObject account(String uid) throws FirebaseAuthException {
        JSONObject account = accounts().optJSONObject(uid);
        if (account == null) throw noSuchUser();
        return account;
    }

    // ---- the store ----

    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseAuth needs a running application", e);
        }
    }

    private SharedPreferences prefs() {
        return app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private JSONObject accounts() {
        try {
            return new JSONObject(prefs().getString("accounts", "{}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void saveAccount(String uid, JSONObject account) throws JSONException {
        JSONObject all = accounts();
        all.put(uid, account);
        prefs().edit().putString("accounts", all.toString()).apply();
    }

    private String newAccount(boolean anonymous) throws JSONException {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        JSONObject account = new JSONObject();
        account.put("anonymous", anonymous);
        account.put("providers", new JSONObject());
        saveAccount(uid, account);
        return uid;
    }

    /** Sets the signed-in user and, when it changed, tells the listeners on the main thread. */
    private void setCurrent(@Nullable String uid) {
        String before = prefs().getString("current", null);
        prefs().edit().putString("current", uid).apply();
        if (uid == null ? before == null : uid.equals(before)) return;
        Context app = app();
        List<AuthStateListener> toTell = new ArrayList<>();
        synchronized (listeners) {
            for (Object[] entry : listeners) if (entry[0] == app) toTell.add((AuthStateListener) entry[1]);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : toTell) main.post(() -> listener.onAuthStateChanged(this));
    }

    @Nullable
    private String findByEmail(String email) {
        JSONObject all = accounts();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String uid = it.next();
            if (email.equalsIgnoreCase(all.optJSONObject(uid).optString("email"))) return uid;
        }
        return null;
    }

    @Nullable
    private String findByProvider(String provider, String key) {
        JSONObject all = accounts();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject providers = all.optJSONObject(uid).optJSONObject("providers");
            if (providers != null && key != null && key.equals(providers.optString(provider, null))) return uid;
        }
        return null;
    }

    private String checkPassword(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        String uid = findByEmail(email);
        if (uid == null) throw noSuchUser();
        JSONObject account = account(uid);
        if (!hash(uid, password).equals(account.optString("password")))
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        return uid;
    }

    private static void checkNotEmpty(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            throw new IllegalArgumentException("Given String is empty or null");
    }

    private static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static void checkPasswordStrength(String password) throws FirebaseAuthInvalidCredentialsException {
        if (password.length() < 6)
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static FirebaseAuthUserCollisionException emailInUse() {
        return new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
    }

    private static FirebaseAuthInvalidUserException noSuchUser() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
