package belnolor.belnolor.testing.gms;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Facebook Graph API (graph.facebook.com, not reachable here) as far as the
 * Facebook Login stand-in needs it: the "me" request of the user that ShadowLoginManager logged in
 * answers with that user's id, name and email on the main thread.
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {
    static JSONObject me;
    private GraphRequest.GraphJSONObjectCallback meCallback;

    static void me(String id, String name, String email) {
        try {
            me = new JSONObject().put("id", id).put("name", name);
            if (email != null) me.put("email", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void __constructor__(AccessToken accessToken, String graphPath, android.os.Bundle parameters,
                                   com.facebook.HttpMethod httpMethod, GraphRequest.Callback callback, String version) {
    }

    @Implementation
    protected static GraphRequest newMeRequest(AccessToken accessToken, GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest request = ReflectionHelpers.callConstructor(GraphRequest.class);
        ShadowGraphRequest shadow = Shadow.extract(request);
        shadow.meCallback = callback;
        return request;
    }

    @Implementation
    protected void setParameters(android.os.Bundle parameters) {
    }

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(() -> meCallback.onCompleted(answer, null));
        return null;
    }
}
