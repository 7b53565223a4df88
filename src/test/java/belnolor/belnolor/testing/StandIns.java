package belnolor.belnolor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchInMapFragment;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.testing.backend.BackendServer;
import belnolor.belnolor.utils.Utils;

/**
 * The stand-ins a run of the app needs: the back-end stand-in on 127.0.0.1:18080 (the port that the
 * app's settings name; builds running side by side on this machine take turns through a file lock),
 * and the ways to drive the app on Robolectric's looper.
 */
public class StandIns extends ExternalResource {
    public BackendServer backend;
    private RandomAccessFile lockFile;
    private FileLock lock;

    @Override
    protected void before() throws Throwable {
        lockFile = new RandomAccessFile("/tmp/belnolor-backend-18080.lock", "rw");
        lock = lockFile.getChannel().lock();
        backend = new BackendServer();
        backend.start(BackendServer.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        try {
            backend.stop();
            lock.release();
            lockFile.close();
        } catch (Exception ignored) {
        }
    }

    /** Restarts the back-end stand-in on a copy of its data file with each match of a pattern replaced. */
    public void useBackendWith(String pattern, String replacement) throws Exception {
        Path data = Files.createTempFile("backend", ".json");
        data.toFile().deleteOnExit();
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        Files.write(data, json.replaceAll(pattern, replacement).getBytes(StandardCharsets.UTF_8));
        backend.stop();
        backend = new BackendServer(data);
        backend.start(BackendServer.DEFAULT_PORT);
    }

    /**
     * Starts an activity up to onResume. It is not made visible: Robolectric draws frames unpaced, so
     * SplashScreen's keep-on-screen condition would redraw without end.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.create().start().postCreate(null).resume();
        return controller;
    }

    /** Lets the stand-ins answer: replies reach the main looper from Volley's and the server's threads. */
    public static void settle() {
        settle(Duration.ofMillis(1500));
    }

    public static void settle(Duration wall) {
        long end = System.currentTimeMillis() + wall.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The home sheet's "where to": the destination search from the last known place, with its first answers in. */
    public static RoutesSearchActivity whereTo() {
        Context app = ApplicationProvider.getApplicationContext();
        Intent whereTo = new Intent(app, RoutesSearchActivity.class)
                .putExtra(RoutesSearchActivity.EXTRA_FROM_PLACE, Utils.getLastLocationPlace(app).getJSON())
                .putExtra(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED, false)
                .putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO, false)
                .putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM, true)
                .putExtra(RoutesSearchInMapFragment.SEARCH_TYPE_KEY, RoutesSearchInMapFragment.SEARCH_DESTINATION);
        RoutesSearchActivity search = launch(RoutesSearchActivity.class, whereTo).get();
        settle();
        return search;
    }

    /** The user agrees to the current terms, as a checkout asks before it takes a payment. */
    public static void termsAccepted(String uid) {
        String version = ApplicationProvider.getApplicationContext().getString(R.string.terms_version);
        Firebase_DAL.getInstance().createTermsAgreement(uid, version,
                new TermsAgreement_DTO(version, new RouteDate_DTO(new Date(), "Europe/Lisbon"), null), v -> { });
    }

    /** A VISA card (acquirer token card-1) stored as the user's payment method. */
    public static void cardStored(String uid) {
        HashMap<String, HashMap<String, String>> acquirers = new HashMap<>();
        HashMap<String, String> acquirer = new HashMap<>();
        acquirer.put("cardToken", "card-1");
        acquirer.put("cardType", "VISA");
        acquirers.put("2", acquirer);
        Firebase_DAL.getInstance().addNewPaymentMethod(uid, "card1", new Payment_Method_Firebase(acquirers, "**** 4242", 1), v -> { });
    }
}
