/*
 * Drives one whole shared-bike ride through its screens. The rider stands at Cais do Sodré, opens
 * the first bike there and unlocks it, then confirms the start. The main screen then shows the
 * active ride sheet, where the ride is ended, and the bike is docked at Rossio. Each screen is
 * launched from the intent the previous one started, so the steps only work in this order.
 * StandIns.settle lets pending work finish before each check reads the screen.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.BikeInfoActivity;
import belnolor.belnolor.home.Micromobility.BikesActivity;
import belnolor.belnolor.home.Micromobility.MicromobilityConfirmEnd;
import belnolor.belnolor.home.Micromobility.MicromobilityConfirmStart;
import belnolor.belnolor.home.Micromobility.bottomSheets.ActiveMicromobilityBottomSheetDialog;
import belnolor.belnolor.testing.StandIns;

/** Shared bikes, from the stations map to an unlocked bike, and its return to a dock. */
@RunWith(RobolectricTestRunner.class)
public class SharedBikesJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void bikeIsUnlockedRiddenAndReturnedToADock() {
        BikeRides.riderAt(38.7059, -9.1437);
        BikeInfoActivity info = BikeRides.firstBikeAtCaisDoSodre();
        assertEquals("Bicicleta 101", ((TextView) info.findViewById(R.id.nameTv)).getText().toString());
        // A null from BikeRides.unlock means the unlock was accepted; when it is refused, the
        // refusal text comes back instead.
        assertEquals(null, BikeRides.unlock(info));
        Intent started = StandIns.nextStarted(info);
        assertEquals(MicromobilityConfirmStart.class.getName(), started.getComponent().getClassName());

        MicromobilityConfirmStart confirm = StandIns.launch(MicromobilityConfirmStart.class, started).get();
        confirm.findViewById(R.id.positiveTV).performClick();
        MainActivity main = StandIns.launch(MainActivity.class, StandIns.nextStarted(confirm)).get();
        StandIns.settle();
        ActiveMicromobilityBottomSheetDialog ride = (ActiveMicromobilityBottomSheetDialog)
                main.getSupportFragmentManager().findFragmentByTag("ActiveParking");
        assertNotNull(ride);
        // Ending the ride from the sheet is what starts the bikes map read next, so this click
        // must come before nextStarted(main).
        ride.requireView().findViewById(R.id.endBtn).performClick();

        BikesActivity back = StandIns.launch(BikesActivity.class, StandIns.nextStarted(main)).get();
        // The marker tap below needs the stations on the map, so pending work runs for 2500 ms,
        // longer than the plain settle.
        StandIns.settle(Duration.ofMillis(2500));
        BikeRides.tapMarkerAt(38.7138, -9.1392); // Rossio, empty docks
        assertEquals("Rossio", ((TextView) back.findViewById(R.id.titleTV)).getText().toString());
        BikeRides.tapFirstRow(back.findViewById(R.id.micromobilityRV));
        // The rider stands about 0.0001 degrees from the Rossio marker, so the return is made at
        // that dock.
        BikeRides.standAt(38.7137, -9.1391);
        back.findViewById(R.id.positiveTV).performClick();
        StandIns.settle();
        assertEquals(MicromobilityConfirmEnd.class.getName(), StandIns.nextStarted(back).getComponent().getClassName());
        // No ride remains active after the return, so a later unlock would not be refused as a
        // second bike.
        assertTrue(BikeRides.activeRides().isEmpty());
    }
}
