package belnolor.belnolor.explore;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.testing.StandIns;
import belnolor.locationservice.MyLocationService;

/** What the explore tests share: a traveller as onboarding and the payment screens leave one, standing in Chiado. */
final class ExploreTestSupport {
    private ExploreTestSupport() {
    }

    /** A signed-in adult with a profile, the terms accepted, a stored card and tax number, and a location fix. */
    static String traveller() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("traveller" + System.nanoTime() + "@example.com", "Secret123!");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        Map<String, Object> user = new HashMap<>();
        user.put("id", uid);
        user.put("email", "ana@example.com");
        user.put("firstName", "Ana");
        user.put("lastName", "Silva");
        user.put("birthDate", born.getTimeInMillis() / 1000);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        StandIns.termsAccepted(uid);
        StandIns.cardStored(uid);
        Firebase_DAL.getInstance().addTaxNumber(uid, "nif1", new TaxNumber("Ana Silva", "123456789", true), v -> { });
        at(38.7108, -9.1425);
        online();
        StandIns.settle();
        return uid;
    }

    /** The network's state broadcast as the device keeps it (sticky): screens that listen learn they are online. */
    static void online() {
        ApplicationProvider.getApplicationContext().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The fix the location service last saved. */
    static void at(double lat, double lng) {
        ApplicationProvider.getApplicationContext().getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"acc\":10}").commit();
    }

    /** A row of a list, laid out on a tall screen first. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 4000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
