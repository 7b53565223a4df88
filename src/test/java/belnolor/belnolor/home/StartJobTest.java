package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.testing.StandIns;

/** Job 1: the app's start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void newUserIsTakenFromSplashToOnboarding() {
        Intent launcher = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        SplashActivity splash = StandIns.launch(SplashActivity.class, launcher).get();
        StandIns.settle();
        Intent next = StandIns.nextStarted(splash);
        assertNotNull(next);
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
    }
}
