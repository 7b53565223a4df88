/*
 * Drives the app's start from the launcher icon through SplashActivity and checks where it sends
 * the user. started() launches splash with the package's launch intent and settles it, so the
 * version check and the user look-up have answered. signedIn() can first create an account, with
 * or without a Firestore profile under users/<uid>. The next started intent decides each case:
 * onboarding when there is no account or no profile, home for a full profile, and nothing at all
 * while a required update blocks. The back-end is rewritten, stopped or replaced by a local HTTP
 * server to test how the version check handles each answer.
 */
package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.backend.BackendServer;

/** The app's start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    private static Intent launcher() {
        // The intent the launcher would send, resolved from the package's own manifest instead of
        // naming SplashActivity directly.
        return ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
    }

    /** Splash from the launcher, once the version check and the user look-up have answered. */
    private static SplashActivity started() {
        SplashActivity splash = StandIns.launch(SplashActivity.class, launcher()).get();
        StandIns.settle();
        return splash;
    }

    /**
     * Package-private so PushMessageJobTest can reuse it; returns the new account's uid.
     */
    static String signedIn(boolean withProfile) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("home@example.com", "secret123");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Without the profile document the account exists in auth only, and splash then sends it
        // back to onboarding.
        if (withProfile) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", uid);
            user.put("email", "home@example.com");
            user.put("name", "Rita Lopes");
            FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        }
        // Settled so the sign-up and the profile write have both landed before any activity
        // starts.
        StandIns.settle();
        return uid;
    }

    @Test
    public void newUserIsTakenFromSplashToOnboarding() {
        SplashActivity splash = started();
        Intent next = StandIns.nextStarted(splash);
        assertNotNull(next);
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserIsTakenToHome() {
        signedIn(true);
        SplashActivity splash = started();
        Intent next = StandIns.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Splash finishes itself, so going back from home does not return to it.
        assertTrue(splash.isFinishing());
        MainActivity main = StandIns.launch(MainActivity.class, next).get();
        StandIns.settle();
        // Once settled, home's container must hold HomeRootFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof HomeRootFragment);
    }

    @Test
    public void signedInAccountWithoutProfileGoesBackToOnboarding() {
        signedIn(false);
        Intent next = StandIns.nextStarted(started());
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void requiredUpdateKeepsTheUserOnSplash() throws Exception {
        signedIn(true);
        // Rewrites the back-end's minimumVersion field, matched by a regex, to 9.0.0 so that the
        // installed build falls below it.
        standIns.useBackendWith("\"minimumVersion\": \"[^\"]*\"", "\"minimumVersion\": \"9.0.0\"");

        SplashActivity splash = started();
        // A required update starts nothing: the user stays on splash behind a dialog that cannot
        // be cancelled.
        assertNull(StandIns.nextStarted(splash));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(splash.getString(R.string.pick_update_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void recommendedUpdateLetsTheUserInAndIsRemembered() throws Exception {
        signedIn(true);
        // Only the recommended version is raised and the minimum stays as served, so the user is
        // still let through.
        standIns.useBackendWith("\"version\": \"[^\"]*\"", "\"version\": \"5.30.0\"");
        SplashActivity splash = started();
        assertEquals(MainActivity.class.getName(), StandIns.nextStarted(splash).getComponent().getClassName());
        // The recommendation is remembered in the Update preferences under update_recommended.
        assertTrue(splash.getSharedPreferences("Update", android.content.Context.MODE_PRIVATE).getBoolean("update_recommended", false));
    }

    @Test
    public void unreachableBackEndDoesNotStopTheStart() {
        // No user is signed in, so even with the back-end gone the start must reach onboarding
        // instead of stopping.
        standIns.backend.stop();
        Intent next = StandIns.nextStarted(started());
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void versionReplyWithAnotherCodeDoesNotStopTheStart() throws Exception {
        // The default back-end is stopped first so that this server can bind the same loopback
        // port, DEFAULT_PORT.
        standIns.backend.stop();
        HttpServer versionService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.DEFAULT_PORT), 0);
        versionService.createContext("/", exchange -> {
            // The HTTP status is 200 but the body's code field is 500: the version check must
            // treat the reply as unusable and let the start carry on.
            byte[] reply = "{\"code\":\"500\",\"message\":\"maintenance\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        versionService.start();
        try {
            Intent next = StandIns.nextStarted(started());
            assertNotNull(next);
            assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Stopped in finally so the port is free for the next test even when an assertion
            // fails.
            versionService.stop(0);
        }
    }
}
