package belnolor.belnolor.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Follows the whole app (registered on ProcessLifecycleOwner by MyApplication) going to the
 * foreground and the background, so reminders can tell whether the user is looking at the app.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    public static final String TAG = "AppLifecycleObserver";

    private static AppLifecycleObserver instance;

    private volatile boolean onForeground = false;

    public static synchronized AppLifecycleObserver getInstance() {
        if (instance == null) {
            instance = new AppLifecycleObserver();
        }
        return instance;
    }

    private AppLifecycleObserver() {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        onForeground = true;
        Log.d(TAG, "app in foreground");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        onForeground = false;
        Log.d(TAG, "app in background");
    }

    public boolean isOnForeground() {
        return onForeground;
    }
}
