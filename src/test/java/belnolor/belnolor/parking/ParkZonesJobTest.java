/*
 * Walks the street-parking path from the home screen's park tile to a zone's prices and its
 * booking screen. Each test creates a driver account and settles before launching a screen, then
 * follows StandIns.nextStarted from screen to screen and launches each started intent itself. The
 * first test checks that the tile opens onboarding the first time and the zone map after that. The
 * second taps a zone polygon on the last map, opens its street information and then its booking.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.park.NewParkingActivity;
import belnolor.belnolor.home.park.OnBoardParkActivity;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.park.StreetInfoActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.testing.gms.ShadowGoogleMap;

/** From the home screen's park tile to a street zone, its prices and its booking. */
@RunWith(RobolectricTestRunner.class)
public class ParkZonesJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void parkTileShowsTheOnboardingOnceThenTheZoneMap() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret123");
        StandIns.settle();
        MainActivity main = StandIns.launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StandIns.settle();

        main.findViewById(R.id.containerPark).performClick();
        Intent first = StandIns.nextStarted(main);
        // The first tap on the tile, before onboarding has been accepted, must open
        // OnBoardParkActivity.
        assertEquals(OnBoardParkActivity.class.getName(), first.getComponent().getClassName());
        OnBoardParkActivity onboard = StandIns.launch(OnBoardParkActivity.class, first).get();
        onboard.findViewById(R.id.positiveTV).performClick();
        // Accepting onboarding finishes it with RESULT_OK. The test does not hand that result back
        // to main, yet the next tap must skip onboarding.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(onboard).getResultCode());

        main.findViewById(R.id.containerPark).performClick();
        assertEquals(ParkActivity.class.getName(), StandIns.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void tappedZoneShowsItsPricesAndLeadsToTheBooking() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret123");
        StandIns.settle();
        ParkActivity park = StandIns.launch(ParkActivity.class, new Intent(app, ParkActivity.class)).get();
        StandIns.settle();

        ShadowGoogleMap map = GmsStandIn.shadowOf(GmsStandIn.lastMap());
        // The map shows two zone polygons, and tapping the first must select the Baixa red zone.
        assertEquals(2, map.getPolygons().size());
        map.clickPolygon(map.getPolygons().get(0));
        StandIns.settle();
        assertEquals("Baixa - Zona Vermelha", ((TextView) park.findViewById(R.id.placeTV)).getText().toString());

        park.findViewById(R.id.infoIV).performClick();
        StreetInfoActivity info = StandIns.launch(StreetInfoActivity.class, StandIns.nextStarted(park)).get();
        assertEquals("Segunda a sábado, 08:00-20:00", ((TextView) info.findViewById(R.id.scheduleTV)).getText().toString());
        RecyclerView prices = info.findViewById(R.id.intervalsPriceRV);
        // Measured and laid out so that the price list builds its first row.
        prices.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        prices.layout(0, 0, 1000, 1000);
        String price = ((TextView) prices.getChildAt(0).findViewById(R.id.textTV)).getText().toString();
        // Either decimal separator is accepted because the formatting follows the default locale;
        // if the check fails, the message is the text that was found.
        assertEquals(price, true, price.contains("6,00") || price.contains("6.00"));

        park.findViewById(R.id.positiveTV).performClick();
        Intent booking = StandIns.nextStarted(park);
        assertEquals(NewParkingActivity.class.getName(), booking.getComponent().getClassName());
        // The booking intent carries the zone's street id, 501; 0 is the default read back when
        // the extra is absent. The fee list must be present as well.
        assertEquals(501, booking.getIntExtra(NewParkingActivity.STREET_ID_KEY, 0));
        assertNotNull(booking.getParcelableArrayListExtra(NewParkingActivity.STREET_FEE_KEY));
    }
}
