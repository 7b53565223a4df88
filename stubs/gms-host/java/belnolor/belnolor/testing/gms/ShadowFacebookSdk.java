package belnolor.belnolor.testing.gms;

import android.content.Context;

import com.facebook.FacebookSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Facebook SDK's start (facebook-core's FacebookSdk), a sign-in and app-events service
 * that reaches Facebook's servers: the SDK counts as started on the running application, and starting it
 * fetches nothing.
 */
@Implements(value = FacebookSdk.class, isInAndroidSdk = false)
public class ShadowFacebookSdk {

    @Implementation
    protected static void sdkInitialize(Context context) {
    }

    @Implementation
    protected static boolean isInitialized() {
        return true;
    }

    @Implementation
    protected static Context getApplicationContext() {
        return RuntimeEnvironment.getApplication();
    }
}
