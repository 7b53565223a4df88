package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import belnolor.belnolor.R;
import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.FirstActivityMobiCascais;
import belnolor.belnolor.onBoarding.PermissionActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.ShadowLoginManager;

/**
 * Signing in through the municipal account. The account's web login is opened; its hand-over back into
 * the app carries a token that only the app's hidden key decrypts, which this build lacks: the app's own failure
 * path then runs (the start goes on as for a user not signed in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoginManager.class)
public class MyCascaisSignInTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void signInOpensTheMunicipalLoginAndAnUndecryptableHandOverIsIgnored() {
        FirstActivityMobiCascais first = StandIns.launch(FirstActivityMobiCascais.class,
                new Intent(ApplicationProvider.getApplicationContext(), FirstActivityMobiCascais.class)).get();
        first.findViewById(R.id.signInBtn).performClick();
        Intent next = StandIns.nextStarted(first);
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());

        PermissionActivity permission = StandIns.launch(PermissionActivity.class, next).get();
        permission.findViewById(R.id.switchLayout).performClick();
        permission.findViewById(R.id.agreeLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirmTV).performClick();
        Intent login = StandIns.nextStarted(permission);
        assertEquals(Intent.ACTION_VIEW, login.getAction());
        assertTrue(login.getDataString(), login.getDataString().contains("/Account/Login?appid="));

        Intent handOver = new Intent(Intent.ACTION_VIEW, Uri.parse("belnolor://login?tid=ENCRYPTED-TOKEN"));
        handOver.setClass(ApplicationProvider.getApplicationContext(), SplashActivity.class);
        SplashActivity splash = StandIns.launch(SplashActivity.class, handOver).get();
        StandIns.settle();
        assertEquals(FirstActivity.class.getName(), StandIns.nextStarted(splash).getComponent().getClassName());
    }
}
