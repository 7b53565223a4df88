/*
 * Robolectric tests that follow a pushed service alert from arrival to display. Two tests start
 * SplashActivity with the push extras, follow the intent it starts into MainActivity and read the
 * alert bottom sheet tagged "RealtimeAlert". Those two first create a signed-in user with a
 * Firestore profile through signedIn(). The third test hands a notification message to
 * PickFirebaseMessagingService while the process looks cached. It checks that the posted
 * notification opens RealtimeAlertActivity, which then starts the open-alert action.
 */
package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.RealtimeAlertActivity;
import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.firebase.PickFirebaseMessagingService;
import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;
import belnolor.belnolor.testing.StandIns;

/** A pushed service alert opens the app on the alert sheet. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAlertJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void pushedServiceAlertIsShownOnMainScreen() {
        signedIn();
        // The alert payload travels in appDisplay as a JSON string, while title and message are
        // separate extras. All of them must reach the sheet through Splash and MainActivity.
        Intent push = new Intent(Intent.ACTION_VIEW)
                .putExtra("appDisplay", "{\"component\":\"service_alert\",\"topic\":\"live_trip_7\","
                        + "\"level\":\"WARNING\",\"effect\":\"SIGNIFICANT_DELAYS\"}")
                .putExtra("title", "Strike on line 2")
                .putExtra("message", "Trains every 20 minutes");
        SplashActivity splash = StandIns.launch(SplashActivity.class, push).get();
        // Splash does not show the alert itself. It must forward to MainActivity, which is checked
        // by component class name.
        Intent main = StandIns.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = StandIns.launch(MainActivity.class, main).get();
        // Lets the sheet's fragment transaction complete before the lookup by tag.
        StandIns.settle();
        RealtimeAlertBottomSheetDialog sheet = (RealtimeAlertBottomSheetDialog)
                activity.getSupportFragmentManager().findFragmentByTag("RealtimeAlert");
        assertNotNull(sheet);
        View view = sheet.requireView();
        assertEquals("Strike on line 2", ((TextView) view.findViewById(R.id.alertCauseTV)).getText().toString());
        assertEquals("Trains every 20 minutes", ((TextView) view.findViewById(R.id.alertMsgTV)).getText().toString());
        // The sheet's title comes from the effect SIGNIFICANT_DELAYS as a string resource. The
        // pushed title goes to the cause field instead.
        assertEquals(activity.getString(R.string.significant_delays),
                ((TextView) view.findViewById(R.id.titleTV)).getText().toString());
    }

    /** An affected service of a type added on the platform after this app (7) still shows the alert. */
    @Test
    public void pushedAlertWithANewServiceTypeIsShown() {
        signedIn();
        // No message extra is sent here, so only the cause text is checked.
        Intent push = new Intent(Intent.ACTION_VIEW)
                .putExtra("appDisplay", "{\"component\":\"service_alert\",\"topic\":\"live_trip_7\",\"level\":\"WARNING\","
                        + "\"affectedServices\":[{\"type\":7,\"name\":\"Linha Verde\",\"shortName\":\"2\"}]}")
                .putExtra("title", "Strike on line 2");
        Intent main = StandIns.nextStarted(StandIns.launch(SplashActivity.class, push).get());
        MainActivity activity = StandIns.launch(MainActivity.class, main).get();
        StandIns.settle();
        RealtimeAlertBottomSheetDialog sheet = (RealtimeAlertBottomSheetDialog)
                activity.getSupportFragmentManager().findFragmentByTag("RealtimeAlert");
        assertEquals("Strike on line 2", ((TextView) sheet.requireView().findViewById(R.id.alertCauseTV)).getText().toString());
    }

    @Test
    public void serviceAlertPushedWhileAwayIsPostedAndOpensTheAlert() {
        Application app = ApplicationProvider.getApplicationContext();
        // A process entry for this package with IMPORTANCE_CACHED makes the app look backgrounded
        // to the messaging service.
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));
        Bundle message = new Bundle();
        // The gcm.n.* keys mark this bundle as a notification message with a title and body in the
        // Firebase messaging format. "from" carries the topic.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Strike on line 2");
        message.putString("gcm.n.body", "Trains every 20 minutes");
        message.putString("from", "/topics/live_trip_7");
        message.putString("appDisplay", "{\"component\":\"service_alert\",\"topic\":\"live_trip_7\",\"level\":\"WARNING\"}");
        // Calls onMessageReceived directly on a created service, without any delivery through
        // Firebase.
        Robolectric.buildService(PickFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Strike on line 2", posted.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is what a tap on the notification would launch. Launching it must lead
        // on to an intent with the open-alert action.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(RealtimeAlertActivity.class.getName(), tapped.getComponent().getClassName());
        Intent main = StandIns.nextStarted(StandIns.launch(RealtimeAlertActivity.class, tapped).get());
        assertEquals(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION, main.getAction());
    }

    /** A signed-in user with a profile, who gets the alerts. */
    private static void signedIn() {
        // Creates the user, then writes a users/{uid} document with id, email and name. The settle
        // lets both writes finish before the screens read them.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("alerts@example.com", "secret123");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("id", uid);
        user.put("email", "alerts@example.com");
        user.put("name", "Rita Lopes");
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        StandIns.settle();
    }
}
