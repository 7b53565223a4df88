/*
 * Checks what happens around unlocking a shared bike at Cais do Sodré. The cases are a rider who
 * walked away, a second unlock, a bike another user took meanwhile, the reminders a ride
 * schedules, the operator's how-to steps and a problem report. Each test first places the rider
 * with BikeRides.riderAt and opens the station's first bike. BikeRides.unlock returns null when
 * the unlock is accepted and the refusal text otherwise, so the tests assert on that string.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.BikeInfoActivity;
import belnolor.belnolor.home.Micromobility.MicromobilityUtils;
import belnolor.belnolor.home.Micromobility.MicromobilityHowToUse;
import belnolor.belnolor.home.Micromobility.MicromobilityReportProblem;
import belnolor.belnolor.testing.StandIns;

/** The refusals of an unlock (993 too far, 994 already riding, 995 bike gone), the how-to and a problem report. */
@RunWith(RobolectricTestRunner.class)
public class SharedBikesRulesTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void unlockIsRefusedWhenTheRiderWalkedAway() {
        BikeRides.riderAt(38.7059, -9.1437);
        BikeInfoActivity info = BikeRides.firstBikeAtCaisDoSodre();
        BikeRides.standAt(38.7345, -9.145); // Saldanha, about 3 km away
        String message = BikeRides.unlock(info);
        // The refusal must name the distance as a lone four-digit number from 3000 to 3999, such
        // as "3120"; the \b boundaries keep a longer number such as "13120" from matching.
        assertTrue(message, message.matches(".*\\b3\\d{3}\\b.*"));
    }

    @Test
    public void secondBikeIsRefusedWhileRiding() {
        BikeRides.riderAt(38.7059, -9.1437);
        assertEquals(null, BikeRides.unlock(BikeRides.firstBikeAtCaisDoSodre()));
        // The same bike is asked for again while the first ride is still active, so this unlock is
        // the refused one.
        assertEquals("Já tem uma bicicleta desbloqueada", BikeRides.unlock(BikeRides.firstBikeAtCaisDoSodre()));
    }

    @Test
    public void rideRemindersFollowTheRideLimit() {
        BikeRides.riderAt(38.7059, -9.1437);
        assertEquals(null, BikeRides.unlock(BikeRides.firstBikeAtCaisDoSodre()));
        Application app = ApplicationProvider.getApplicationContext();
        // The ride is booked with operator "7", and the reminder counts below depend on that
        // operator's ride limit.
        assertEquals("7", BikeRides.activeRides().get(0).getOperator().getId());
        // a 45-minute ride: reminders at its end, 15 and 5 minutes before
        assertEquals(3, MicromobilityUtils.getMicroNotifications(app).size());
        // Every reminder is also registered as an alarm with AlarmManager, so both counts are 3.
        assertEquals(3, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void bikeTakenMeanwhileIsRefused() {
        BikeRides.riderAt(38.7059, -9.1437);
        // The rider's intent for the bike is kept before the user switch, so the same bike can be
        // reopened later as it was first seen.
        Intent mine = BikeRides.firstBikeAtCaisDoSodre().getIntent();
        // Signing up another user makes them the current user, so the unlock below takes the bike
        // for them.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("other@example.com", "secret123");
        StandIns.settle();
        assertEquals(null, BikeRides.unlock(BikeRides.firstBikeAtCaisDoSodre()));
        FirebaseAuth.getInstance().signInWithEmailAndPassword("rider@example.com", "secret123");
        StandIns.settle();
        // The screen reopened from the saved intent still offers the bike, but the unlock must
        // fail because another user now rides it.
        BikeInfoActivity stale = StandIns.launch(BikeInfoActivity.class, mine).get();
        assertEquals(stale.getString(R.string.vehicle_no_available), BikeRides.unlock(stale));
    }

    @Test
    public void howToUseShowsTheOperatorsSteps() {
        BikeRides.riderAt(38.7059, -9.1437);
        BikeInfoActivity info = BikeRides.firstBikeAtCaisDoSodre();
        info.findViewById(R.id.howToUseIV).performClick();
        MicromobilityHowToUse howTo = StandIns.launch(MicromobilityHowToUse.class, StandIns.nextStarted(info)).get();
        StandIns.settle();
        ViewGroup steps = howTo.findViewById(R.id.constraintLayout_);
        StringBuilder text = new StringBuilder();
        // Only the layout's direct TextView children are read, one line each, so the contains
        // check sees whole steps.
        for (int i = 0; i < steps.getChildCount(); i++)
            if (steps.getChildAt(i) instanceof TextView) text.append(((TextView) steps.getChildAt(i)).getText()).append('\n');
        assertTrue(text.toString(), text.toString().contains("Desbloqueie a bicicleta na app."));
    }

    @Test
    public void reportedProblemIsSentAndTheScreenCloses() {
        BikeRides.riderAt(38.7059, -9.1437);
        BikeInfoActivity info = BikeRides.firstBikeAtCaisDoSodre();
        info.findViewById(R.id.reportIV).performClick();
        Intent open = StandIns.nextStarted(info);
        MicromobilityReportProblem report = StandIns.launch(MicromobilityReportProblem.class, open).visible().get();
        BikeRides.tap(report.findViewById(R.id.addBtn)); // no problem type chosen yet: Send is disabled
        assertFalse(report.isFinishing());
        // Opening the problem list and picking its first entry is what enables Send for the second
        // tap.
        report.findViewById(R.id.problemButtonLayout).performClick();
        StandIns.settle();
        ((ViewGroup) report.findViewById(R.id.radioLayout)).getChildAt(0).performClick(); // "Travões"
        BikeRides.firstEditText(report.findViewById(R.id.commentsLayout)).setText("Travão da frente solto");
        BikeRides.tap(report.findViewById(R.id.addBtn));
        // isFinishing turns true only once the report has gone out and the screen closes itself.
        assertTrue(report.isFinishing());
    }
}
