package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Cloud Messaging (the FCM service of Play services, absent on a Robolectric
 * "device"; no FirebaseApp is set up there): one instance a test, topic subscriptions kept in memory,
 * a fixed registration token. In FirebaseMessaging's package only to name its constructor's types.
 * Pushes themselves are tested by handing the app's launcher or messaging service the intent FCM would.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    public static final String TOKEN = "local-fcm-token";

    private static Object owner;
    private static FirebaseMessaging instance;
    private final Set<String> topics = new LinkedHashSet<>();

    @Implementation
    protected void __constructor__(com.google.firebase.FirebaseApp app,
                                   com.google.firebase.iid.internal.FirebaseInstanceIdInternal iid,
                                   com.google.firebase.inject.Provider<?> transport,
                                   com.google.firebase.events.Subscriber subscriber,
                                   Metadata metadata, GmsRpc rpc,
                                   Executor a, Executor b, Executor c) {
    }

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null || owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            instance = ReflectionHelpers.callConstructor(FirebaseMessaging.class,
                    ClassParameter.from(com.google.firebase.FirebaseApp.class, null),
                    ClassParameter.from(com.google.firebase.iid.internal.FirebaseInstanceIdInternal.class, null),
                    ClassParameter.from(com.google.firebase.inject.Provider.class, null),
                    ClassParameter.from(com.google.firebase.events.Subscriber.class, null),
                    ClassParameter.from(Metadata.class, null),
                    ClassParameter.from(GmsRpc.class, null),
                    ClassParameter.from(Executor.class, null),
                    ClassParameter.from(Executor.class, null),
                    ClassParameter.from(Executor.class, null));
        }
        return instance;
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    /** The topics the app is subscribed to in this test. */
    public static Set<String> topics() {
        return new LinkedHashSet<>(((ShadowFirebaseMessaging) Shadow.extract(getInstance())).topics);
    }
}
