/*
 * Splits the promos held by the shared PromoViewModel into unread and read lists, based on their
 * saved state, and pages through them with the unread ones first. Each page is an EventFragment
 * built from its index within one of the two lists, plus a flag that says which list. Showing an
 * unread page saves it as read in the events preferences. The two lists stay as they were split on
 * open, so page positions don't shift while the screen is showing.
 */
package belnolor.belnolor.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.persistence.EventsPersistence_DAL;

/**
 * Pages through the events (promos) loaded on home: unread ones first, then the read ones. Each
 * page is an EventFragment; a page counts as read once it is shown.
 */
public class EventsActivity extends AppCompatActivity {

    private PromoViewModel promoViewModel;
    private SharedPreferences eventsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        promoViewModel = PromoViewModel.getInstance();
        eventsPrefs = getSharedPreferences(EventsPersistence_DAL.EVENTS_PREFS, Context.MODE_PRIVATE);

        // Splits the promos by their stored read state, keeping their order within each list.
        promoViewModel.unreadPromos = new ArrayList<>();
        promoViewModel.readPromos = new ArrayList<>();
        // A null promo list is treated as empty, which closes the screen further down.
        List<Promo_DTO> promos = promoViewModel.promos != null ? promoViewModel.promos : new ArrayList<>();
        // The states list matches promos by index; any state other than UNREAD sends the promo to
        // the read list.
        List<EventsPersistence_DAL.EventsState> states = EventsPersistence_DAL.getEventsState(promos, eventsPrefs);
        for (int i = 0; i < promos.size(); i++) {
            if (states.get(i) == EventsPersistence_DAL.EventsState.UNREAD)
                promoViewModel.unreadPromos.add(promos.get(i));
            else
                promoViewModel.readPromos.add(promos.get(i));
        }

        ImageView closeIV = findViewById(R.id.closeIV);
        closeIV.setOnClickListener(v -> onBackPressed());

        ViewPager eventsVP = findViewById(R.id.eventsVP);
        eventsVP.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                int unread = promoViewModel.unreadPromos.size();
                // Example: with 3 unread and 2 read promos, position 4 becomes read index 1 (4 -
                // 3), and position 2 stays unread index 2.
                return position < unread ? EventFragment.newInstance(position, false)
                        : EventFragment.newInstance(position - unread, true);
            }

            @Override
            public int getCount() {
                return promoViewModel.unreadPromos.size() + promoViewModel.readPromos.size();
            }
        });
        // ViewPager does not call onPageSelected for the page it shows first, which is why
        // markRead(0) is called below.
        eventsVP.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markRead(position);
            }
        });

        // The adapter is already set by this point, but with no promos there is nothing to show,
        // so the screen closes before anything is marked.
        if (promos.isEmpty()) {
            finish();
            return;
        }
        markRead(0);
    }

    private void markRead(int position) {
        // Positions at or past the unread count are read pages, so nothing is written for them.
        if (position < promoViewModel.unreadPromos.size())
            EventsPersistence_DAL.readEvent(promoViewModel.unreadPromos.get(position), eventsPrefs);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_none, R.anim.slide_down);
    }
}
