package belnolor.belnolor.testing.gms;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

/**
 * Stand-in for Facebook Login (facebook-login's LoginManager), whose sign-in needs the Facebook app
 * or a web login at facebook.com: logInWithReadPermissions only remembers the request, and a test
 * plays the user with {@link #loggedIn} or {@link #cancelled}, which answer the registered callback
 * as the SDK would. Its access token is the user's Graph "me" answer ({"id", "name", "email"}), which
 * Firebase's stand-in reads as Firebase reads the profile from Facebook; the Graph "me" request of
 * that token is answered by ShadowGraphRequest.
 */
@Implements(value = LoginManager.class, isInAndroidSdk = false)
public class ShadowLoginManager {
    private static Object owner;
    private static LoginManager instance;
    private static FacebookCallback<LoginResult> callback;
    private static Collection<String> requested;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected static synchronized LoginManager getInstance() {
        if (instance == null || owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            instance = ReflectionHelpers.callConstructor(LoginManager.class);
            callback = null;
            requested = null;
        }
        return instance;
    }

    @Implementation
    protected void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> facebookCallback) {
        callback = facebookCallback;
    }

    @Implementation
    protected void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requested = permissions;
    }

    @Implementation
    protected void logOut() {
        requested = null;
    }

    /** The permissions of the login the app asked for, or null when none is pending. */
    public static Collection<String> requestedPermissions() {
        getInstance();
        return requested;
    }

    /** The user logged in to Facebook as this user: the app's callback hears onSuccess. */
    public static void loggedIn(String userId, String name, String email) {
        getInstance();
        ShadowGraphRequest.me(userId, name, email);
        AccessToken token = new AccessToken(ShadowGraphRequest.me.toString(), "local-facebook-app", userId,
                new HashSet<>(requested), Collections.emptySet(), Collections.emptySet(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(Long.MAX_VALUE), new Date(), new Date(Long.MAX_VALUE));
        requested = null;
        callback.onSuccess(new LoginResult(token, token.getPermissions(), Collections.emptySet()));
    }

    /** The user closed the Facebook login. */
    public static void cancelled() {
        getInstance();
        requested = null;
        callback.onCancel();
    }
}
