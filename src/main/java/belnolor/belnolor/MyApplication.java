/*
 * Sets up process-wide state when the app starts. It runs the AntiDebugUtil checks and initialises
 * Google Maps with the latest renderer when Play Services is available. It then forces day mode,
 * overrides the SERIF font, registers a process lifecycle observer and calls
 * BackgroundUtils.pruneWorks. attachBaseContext installs MultiDex before any of this runs.
 */
package belnolor.belnolor;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.utils.AntiDebugUtil;
import belnolor.belnolor.utils.AppLifecycleObserver;
import belnolor.belnolor.utils.TypeFaceUtil;

public class MyApplication extends Application implements OnMapsSdkInitializedCallback {

    @Override
    public void onCreate() {
        super.onCreate();
        AntiDebugUtil.runAllChecks(this);

        // Skips Maps initialisation entirely when Play Services reports anything but SUCCESS, so
        // onMapsSdkInitialized is not called in that case.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        }

        // Disable system night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        //Use a fonte default em todas as activities
        TypeFaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/OpenSans-Regular.ttf");

        AppLifecycleObserver observer = AppLifecycleObserver.getInstance();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);

        BackgroundUtils.pruneWorks(getApplicationContext());
    }

    @Override
    protected void attachBaseContext (Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so secondary dex files are loaded before
        // onCreate touches classes that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onMapsSdkInitialized (@NonNull MapsInitializer.Renderer renderer) {
        // The LATEST renderer is only requested, not guaranteed; this logs which renderer the SDK
        // actually chose.
        switch (renderer) {
            case LATEST:
                Log.d("MyApplication", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MyApplication", "The legacy version of the renderer is used.");
                break;
        }
    }
}
