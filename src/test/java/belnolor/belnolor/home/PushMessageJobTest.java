/*
 * Replays what the notification tray hands the launcher activity when a push message is tapped,
 * then follows the intents that splash and home start. Each test builds the tray intent with
 * tapped(), launches SplashActivity on it, and reads the next started intent. In the banner and
 * dialog cases the test then launches MainActivity on that intent and presses the confirm button
 * of the latest dialog. The appDisplay JSON chooses the path: a component with a mainAction leads
 * through the home dialog, while a url extra goes straight to the web view screen. The two dialog
 * tests first sign a user in with a profile through StartJobTest.signedIn.
 */
package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.WebViewNotificationActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.StandIns;

/** A push message tapped in the tray opens the app on the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** What the tray hands the launcher activity for a data message (FCM adds its own keys). */
    private static Intent tapped(String appDisplay) {
        // appDisplay carries the JSON the app reads; the message id and sender keys only mirror
        // what the tray adds and nothing asserts on them.
        return new Intent(ApplicationProvider.getApplicationContext(), SplashActivity.class)
                .putExtra("appDisplay", appDisplay)
                .putExtra("google.message_id", "0:1")
                .putExtra("from", "/topics/pick_general_android_pt");
    }

    @Test
    public void bannerPushOpensTheSectionItNames() {
        // Signed in with a profile, so splash goes on to home instead of onboarding.
        StartJobTest.signedIn(true);
        SplashActivity splash = StandIns.launch(SplashActivity.class, tapped("{\"component\":\"banner\","
                + "\"mainAction\":{\"title\":\"Ver carteira\",\"actionType\":\"app_section\",\"action\":\"wallet\"}}")
                .putExtra("title", "Novo saldo").putExtra("message", "Carregue a sua carteira")).get();
        Intent main = StandIns.nextStarted(splash);
        // Splash does not open the wallet itself: it passes the push on to home with the
        // OPEN_BANNER action.
        assertEquals(MainActivity.OPEN_BANNER, main.getAction());

        MainActivity home = StandIns.launch(MainActivity.class, main).get();
        // Settled before the dialog is read, since home shows it from the forwarded intent.
        StandIns.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Novo saldo", ((TextView) dialog.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("Carregue a sua carteira", ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString());
        // The mainAction has actionType app_section and action wallet, so confirming must start
        // WalletActivity from home.
        dialog.findViewById(R.id.confirmTV).performClick();
        Intent opened = StandIns.nextStarted(home);
        assertEquals(WalletActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void dialogPushWithUrlActionOpensTheLink() {
        StartJobTest.signedIn(true);
        SplashActivity splash = StandIns.launch(SplashActivity.class, tapped("{\"component\":\"dialog\","
                + "\"mainAction\":{\"title\":\"Saber mais\",\"actionType\":\"open_url\",\"action\":\"https://example.org/obras\"}}")
                .putExtra("title", "Obras").putExtra("message", "Linha 28 desviada")).get();
        MainActivity home = StandIns.launch(MainActivity.class, StandIns.nextStarted(splash)).get();
        StandIns.settle();
        // With actionType open_url, confirming must start an ACTION_VIEW intent whose data is the
        // action string exactly as given.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        Intent opened = StandIns.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/obras", opened.getDataString());
    }

    @Test
    public void urlPushOpensTheWebPage() {
        // No sign-in here: splash alone routes a push with a url extra to the web view screen and
        // passes the url on under the same key.
        SplashActivity splash = StandIns.launch(SplashActivity.class,
                tapped("{\"component\":\"service_alert\",\"topic\":\"pick_general_pt\"}")
                        .putExtra("url", "http://127.0.0.1:18080/news/1")).get();
        Intent web = StandIns.nextStarted(splash);
        assertEquals(WebViewNotificationActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/news/1", web.getStringExtra("url"));
    }
}
