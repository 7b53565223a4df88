package belnolor.belnolor.routes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.Utils;
import belnolor.locationservice.MyLocationService;

/** The user of the route jobs: signed in, standing at Cais do Sodré (the last known location and its place). */
final class RoutesTestSupport {
    static final Place_DTO.MyPlace CAIS_DO_SODRE = new Place_DTO.MyPlace("Estação do Cais do Sodré", "Praça Duque da Terceira",
            "Lisboa", 38.7057, -9.1455, "place-cais-sodre", Arrays.asList("train_station", "transit_station"));
    static final Place_DTO.MyPlace MARQUES = new Place_DTO.MyPlace("Marquês de Pombal", "Praça Marquês de Pombal",
            "Lisboa", 38.7253, -9.15, "place-marques", Arrays.asList("subway_station", "transit_station"));

    private RoutesTestSupport() {
    }

    static Context app() {
        return ApplicationProvider.getApplicationContext();
    }

    static void signedInAtCaisDoSodre() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret123");
        StandIns.settle();
        app().getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7057,\"lng\":-9.1455,\"acc\":10,\"time\":"
                        + System.currentTimeMillis() + ",\"provider\":\"fused\"}").commit();
        Utils.saveLastLocationPlace(app(), CAIS_DO_SODRE);
    }

    /** RoutesActivity as the home map's search button opens it for a picked destination, with its first search done. */
    static RoutesActivity routesTo(Place_DTO.MyPlace destination) {
        RoutesActivity routes = StandIns.launch(RoutesActivity.class,
                new Intent(app(), RoutesActivity.class).putExtra(RoutesActivity.TO_KEY, destination.getJSON())).get();
        StandIns.settle();
        return routes;
    }

    /** Lays a whole screen out (pagers make their pages when laid out), then lets what that posted run. */
    static void laidOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        StandIns.settle();
    }

    /** Lays a list out (the screens are not drawn here) so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The texts of the given views in each row of a list, " | " between them; "?" for a view the row lacks. */
    static List<String> rows(RecyclerView list, int... ids) {
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                TextView view = list.getChildAt(i).findViewById(id);
                row.append(row.length() == 0 ? "" : " | ").append(view == null ? "?" : view.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Minutes of the day of "HH:mm" at the start of the text. */
    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
    }
}
