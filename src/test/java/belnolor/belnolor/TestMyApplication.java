package belnolor.belnolor;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric, which picks this class by name for MyApplication: a device starts the
 * manifest's content providers before Application.onCreate, Robolectric doesn't; this starts
 * androidx.startup's provider (WorkManager, ProcessLifecycleOwner) the same way first.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
    }
}
