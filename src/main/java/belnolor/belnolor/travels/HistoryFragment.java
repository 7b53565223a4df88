/*
 * Builds its list in three steps: onAttach takes the host as the TravelsListener, onCreateView
 * sets up an empty vertical RecyclerView, and onResume reads the archived trips from shared
 * preferences and sorts them. The same load runs again from onResumeFragment when the tab is
 * shown. Clicks, and the one-time "showLast" jump, go back to the host through callBack.
 */
package belnolor.belnolor.travels;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.travels.adapters.HistoryAdapter;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.FragmentLifecycle;

/**
 * Lists the trips made on this device (archived when each trip ended), newest first. Tapping a
 * trip asks the host to show it; with the "showLast" argument the newest trip is shown at once.
 */
public class HistoryFragment extends Fragment implements FragmentLifecycle {

    private RecyclerView historyRV;
    private TextView emptyTV;
    private TravelsListener callBack;
    /**
     * Replaced on every load; the click lambda reads this field when tapped, so a position always
     * maps into the latest sorted list.
     */
    private List<SavedRoute_DTO> trips = new ArrayList<>();
    private boolean showLast = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and removed, so coming back to the tab does not reopen the trip.
        if (getArguments() != null && getArguments().containsKey("showLast")) {
            showLast = getArguments().getBoolean("showLast", false);
            getArguments().remove("showLast");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        historyRV = view.findViewById(R.id.historyRV);
        emptyTV = view.findViewById(R.id.emptyTV);
        historyRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        historyRV.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTrips();
        // Runs after loadTrips, so trips.get(0) is the newest trip. The flag is cleared before the
        // call, so the trip opens only once; if there are no trips the flag stays set and a later
        // resume with trips opens it then.
        if (showLast && !trips.isEmpty()) {
            showLast = false;
            callBack.onArchivedRouteClick(trips.get(0));
        }
    }

    private void loadTrips() {
        // onResumeFragment can arrive before onCreateView or after detach; then the previous list
        // is kept.
        if (getContext() == null || historyRV == null) {
            return;
        }
        trips = TripPersistence_DAL.getArchivedTrips(getContext().getSharedPreferences(TripPersistence_DAL.ARCHIVED_TRIP_PREFS, Context.MODE_PRIVATE));
        // Dated trips first, newest first; trips without a date keep their order at the end.
        Collections.sort(trips, (a, b) -> {
            boolean aDated = a.getDepartureTime() != null && a.getDepartureTime().getDate() != null;
            boolean bDated = b.getDepartureTime() != null && b.getDepartureTime().getDate() != null;
            if (aDated != bDated) {
                // A dated trip sorts before an undated one, whatever their times.
                return aDated ? -1 : 1;
            }
            if (!aDated) {
                return 0;
            }
            // Arguments are swapped for descending order: with a at 100 and b at 200,
            // Long.compare(200, 100) is 1, so b, the later trip, comes first.
            return Long.compare(b.getDepartureTime().getDateWithTz().getTime(), a.getDepartureTime().getDateWithTz().getTime());
        });

        // A new adapter is set on each load rather than refreshing the old one.
        historyRV.setAdapter(new HistoryAdapter(trips, position -> callBack.onArchivedRouteClick(trips.get(position)), null));
        // Exactly one of the list and the empty message is visible.
        historyRV.setVisibility(trips.isEmpty() ? View.GONE : View.VISIBLE);
        emptyTV.setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Without a TravelsListener host, the fragment fails at attach time rather than on the
            // first click.
            callBack = (TravelsListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + "must implement TravelsListener");
        }
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onResumeFragment() {
        loadTrips();
    }
}
