/*
 * getInstance builds a FirebaseCrashlytics on a null core rather than needing a FirebaseApp, and
 * each shadowed reporting call does nothing instead of recording data for upload.
 */
package belnolor.belnolor.testing.gms;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in for Crashlytics (it needs an initialised FirebaseApp and its servers): reports go nowhere. */
@Implements(value = FirebaseCrashlytics.class, isInAndroidSdk = false)
public class ShadowFirebaseCrashlytics {
    @Implementation
    protected static FirebaseCrashlytics getInstance() {
        return ReflectionHelpers.callConstructor(FirebaseCrashlytics.class, ClassParameter.from(CrashlyticsCore.class, null));
    }

    @Implementation
    protected void setUserId(String id) {}

    @Implementation
    protected void log(String message) {}

    @Implementation
    protected void recordException(Throwable throwable) {}

    @Implementation
    protected void setCustomKey(String key, String value) {}

    @Implementation
    protected void setCustomKey(String key, int value) {}

    @Implementation
    protected void setCustomKey(String key, long value) {}

    @Implementation
    protected void setCustomKey(String key, boolean value) {}
}
