/*
 * Shows one leg of a trip in progress: a walking leg as a list of walking steps with the distance
 * still to walk, or a transit leg as a list of stops with how many stops remain and a travel time.
 * The leg is read from a RouteViewModel shared with the host activity and turned into a Stop_DTO
 * list that a TripLegAdapter draws. After that, the host pushes progress through validate,
 * updateWalkingDistance, updateTimeDistance, updateAlerts and setLegFinished, which change the
 * list entries in place and refresh the views. Scrolling to the current row waits until the
 * RecyclerView has been laid out once. The host activity must implement DetectScrollView, and
 * upward finger drags on the scroll view are reported to it.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.TripLegAdapter;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.utils.LockableNestedScrollView;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Progress lives in lastStop, isLeftStation and isFinished; indexToScroll and recyclerViewReady
 * hold a pending scroll until the rows exist.
 */
public class MovingLegFragment extends LegFragment {
    private static final String TAG = "MovingLegFragment";
    private static final String EXTRA_LAST_STOP = "LAST_STOP";
    private RecyclerView stepsRV;
    /**
     * One entry per walking step, or for transit the departure stop, each intermediate used stop
     * and the arrival stop in that order; rebuilt by the fill methods, then changed in place.
     */
    private List<belnolor.belnolor.dto.Stop_DTO> stopsList;
    /**
     * -1 means no progress yet. On walking legs it is the current step index; on transit legs
     * validate sets it to the trip state's last stop plus one, so list entry lastStop - 1 is the
     * trip state's last stop.
     */
    private int lastStop = -1;
    /**
     * Copied from the trip state on each transit validate; decides whether the stop at lastStop -
     * 1 counts as passed or as current.
     */
    private boolean isLeftStation = false;
    private TextView descTV, walkDistTV, timeTV, destinationTV;
    private RelativeLayout headerLayout;
    private LockableNestedScrollView scrollView;
    /**
     * False after each adapter rebuild until the first global layout; while false, the layout
     * listener performs the pending scroll instead of validate.
     */
    private boolean recyclerViewReady;
    private LinearLayout scrollViewMainLayout;
    /**
     * Row to scroll to once laid out; -1 means none, and it is reset to -1 after a scroll is done.
     */
    private int indexToScroll = -1;
    /**
     * Once true, validate only reapplies the finished look and does nothing else.
     */
    private boolean isFinished = false;
    /**
     * The host activity, set in onAttach; upward drags are reported to it.
     */
    DetectScrollView detectScrollView;
    private Route_DTO route;
    private ImageView destinationIV;
    /**
     * Shown only while a transit leg is selected.
     */
    private ImageView realtimeIV;
    private ImageView agencyIV;
    private static final String DEBUG_TAG = "Gestures";
    private GestureDetectorCompat mDetector;

    /**
     * The argument keys here must match the ones onCreate reads back.
     */
    public static MovingLegFragment newInstance(int fragmentIndex, int legIndex, boolean last) {
        Bundle args = new Bundle();
        args.putInt("ARG_FRAGMENT_INDEX", fragmentIndex);
        args.putInt("ARG_LEG_INDEX", legIndex);
        args.putBoolean("ARG_FINAL_LEG", last);
        MovingLegFragment fragment = new MovingLegFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the superclass state is written; progress fields such as lastStop and isFinished are
     * not saved and start from their initial values after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: VIEWSTATE RESTORED");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Fragment resumed: Fragment Index: " + fragmentIndex + " leg Index: " + legIndex);
        // Runs on every resume, so the callback can be told about the same fragment more than
        // once.
        mCallback.legFragmentCreated(fragmentIndex, legIndex);

        // y1 keeps the y of the previous move event. A move with y going from 300 to 280 gives 20
        // > 0, an upward drag, which is reported; y1 is not reset between gestures. Returning
        // false lets the scroll view still handle the event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0.0f, y1 = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        y0 = event.getY();
                        if (y1 - y0 > 0.0f) {
                            Log.i("SCROLL UP", "+");
                            detectTouchScrollView(true);
                        } else if (y1 - y0 < 0.0f) {
                            Log.d("SCROLL DOWN", "-");
                        }
                        y1 = event.getY();
                }
                return false;
            }
        });
    }

    /**
     * Only called with true, from the upward-drag branch.
     */
    private void detectTouchScrollView(boolean touchingScrollView) {
        detectScrollView.detectTouchScrollView(touchingScrollView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are only present when the fragment was built through newInstance.
        fragmentIndex = getArguments().getInt("ARG_FRAGMENT_INDEX");
        legIndex = getArguments().getInt("ARG_LEG_INDEX");
        finalLeg = getArguments().getBoolean("ARG_FINAL_LEG");

        Log.d(TAG, "onCreate: LEG: " + legIndex + " FRAGMENT INDEX: " + fragmentIndex);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Scoped to the activity, so this is the same route the host and the other leg fragments
        // see; legIndex must be a valid index into its legs.
        RouteViewModel viewModel = new ViewModelProvider(requireActivity()).get(RouteViewModel.class);
        legDTO = viewModel.route.getLegs().get(legIndex);

        View view;
        // Walking and transit legs inflate different layouts, and the branch further down looks up
        // different views for each, so the views for the other mode stay null.
        if (legDTO != null && legDTO.getMode().equals(RouteTransitDetails_DTO.TravelMode.WALKING)) {
            view = inflater.inflate(R.layout.fragment_leg_moving_walk, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_leg_moving, container, false);
        }

        Route_DTO route = viewModel.route;
        headerLayout = view.findViewById(R.id.headerLayout);
        descTV = view.findViewById(R.id.descTV);
        scrollViewMainLayout = view.findViewById(R.id.scrollViewMainLayout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        stepsRV = view.findViewById(R.id.stepsRV);
        stepsRV.setLayoutManager(linearLayoutManager);
        scrollView = view.findViewById(R.id.scrollView);
        scrollView.setListener(() -> mCallback.onExpandLegsContainer());
        // Set before any fill method attaches an adapter and its layout listener.
        recyclerViewReady = false;

        if (legDTO != null) {
            if (!legDTO.getMode().equals(RouteTransitDetails_DTO.TravelMode.WALKING)) {
                timeTV = view.findViewById(R.id.timeTV);
                realtimeIV = view.findViewById(R.id.realtimeIV);
                agencyIV = view.findViewById(R.id.agencyIV);
                RouteTransitDetails_DTO details = legDTO.getRecommendedTransitDetails();
                // Only the first agency's name is checked; when nothing matches, the layout's own
                // image stays. The fare check below runs afterwards and can override this choice.
                if (details.getLine().getAgencies().get(0).getName().equals("Fertagus")) {
                    agencyIV.setImageResource(R.mipmap.ic_fertagus_alt);
                } else if (details.getLine().getAgencies().get(0).getName().equalsIgnoreCase("Cascais Próxima E.M. S.A.")) {
                    agencyIV.setImageResource(R.drawable.ic_mobi_cascais_small_logo);
                }
                if (details.getFare() != null && details.getFare().isMobiCascais()) {
                    agencyIV.setImageResource(R.drawable.ic_mobi_cascais_small_logo);
                }
                fillAdapter();
            } else {
                destinationTV = view.findViewById(R.id.destinationTV);
                destinationIV = view.findViewById(R.id.destinationIV);
                walkDistTV = view.findViewById(R.id.walkDistTV);
                walkDistTV.setVisibility(View.VISIBLE);
                // The final leg ends at a pin for the trip's destination; other walking legs end
                // at the next leg's departure stop.
                destinationIV.setImageResource(finalLeg ? R.mipmap.pin_dark_fill : R.mipmap.stop_purple);
                if (finalLeg) {
                    if (route.getToPlace() != null) {
                        destinationTV.setText(route.getToPlace().primaryText());
                    }
                } else {
                    // Expects a following leg with transit details.
                    destinationTV.setText(route.getLegs().get(legIndex + 1).getRecommendedTransitDetails().getDepartureStop().getName());
                }
                fillWalkingAdapter();
            }
        }
        return view;
    }

    /**
     * Swaps in a new leg and clears progress, so the rebuilt walking list has no passed or current
     * step and the next layout scrolls to the top.
     */
    public void readjustLeg(RouteLeg_DTO legDTO) {
        this.legDTO = legDTO;
        recyclerViewReady = false;
        lastStop = -1;
        fillWalkingAdapter();
    }

    /**
     * Only replaces the reference; nothing is redrawn until a later fill or validate call.
     */
    public void setLeg(RouteLeg_DTO leg_DTO) {
        this.legDTO = leg_DTO;
    }

    /**
     * Each step becomes an entry with no line colour (-1), marked passed when before lastStop and
     * current when equal to it. The remaining distance is the leg distance minus the passed steps:
     * with a 500 m leg, steps of 200, 150 and 150 m and lastStop 2, 500 - 200 - 150 = 150 m. With
     * lastStop -1, nothing is subtracted.
     */
    private void fillWalkingAdapter() {
        stopsList = new ArrayList<>();
        double walkDist = legDTO.getDistance();
        for (int i = 0; i < legDTO.getSteps().size(); i++) {
            stopsList.add(new Stop_DTO(legDTO.getSteps().get(i).getInstructions(), -1, false, false,
                    i < lastStop, i == lastStop, legDTO.getSteps().get(i).getManeuver(), legDTO.getSteps().get(i).getDistance()));
            if (i < lastStop) {
                walkDist = walkDist - legDTO.getSteps().get(i).getDistance();
            }
        }
        walkDistTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(walkDist, true, true, getContext())));
        // Hidden once nothing is left to walk.
        walkDistTV.setVisibility(walkDist > 0 ? View.VISIBLE : View.GONE);

        // The transit list passes false here; walking passes true.
        TripLegAdapter adapter = new TripLegAdapter(stopsList, true);
        stepsRV.setAdapter(adapter);
        addRecyclerViewDrawCompleteObserver();
        // Scrolls to the current step, or to the top when no step is current or the leg is already
        // finished.
        indexToScroll = lastStop < 0 ? -1 : lastStop;
        if (isFinished) {
            indexToScroll = -1;
        }
    }

    /**
     * One-shot listener: it removes itself on the first layout, because scrollToIndex needs the
     * child rows to exist, and then either performs the pending scroll or returns to the top.
     */
    private void addRecyclerViewDrawCompleteObserver() {
        ViewTreeObserver vto = stepsRV.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stepsRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recyclerViewReady = true;
                if (indexToScroll != -1) {
                    scrollToIndex();
                } else {
                    // reset scroll position to the top
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Refreshes warning levels from the used stops and notifies only the rows whose level changed.
     * It assumes stopsList was built from the same used stops, so used stop i matches list entry i
     * and the last used stop matches the last entry.
     */
    @Override
    public void updateAlerts() {
        RouteTransitDetails_DTO transitDetailsDTO = legDTO.getRecommendedTransitDetails();
        if (transitDetailsDTO.getUsedStops() == null || transitDetailsDTO.getUsedStops().size() <= 0) {
            return;
        }
        List<Notification_WS_DTO> warnings = transitDetailsDTO.getUsedStops().get(0).getWarnings();
        // A stop with no warnings gets a null level, which clears any earlier marker.
        RealtimeWarning_DTO.Level level = warnings.size() > 0 ? RealtimeUtils.getStrongestLevel(warnings) : null;
        RealtimeWarning_DTO.Level firstStopLevel = stopsList.get(0).getWarningLevel();
        if (firstStopLevel != level) {
            stopsList.get(0).setWarningLevel(level);
            stepsRV.getAdapter().notifyItemChanged(0);
        }

        // Covers used stops 1 to size - 2; the first and last used stops are handled separately
        // because they map to the departure and arrival entries.
        for (int i = 1; i < transitDetailsDTO.getUsedStops().size() - 1; i++) {
            List<Notification_WS_DTO> stopWarnings = transitDetailsDTO.getUsedStops().get(i).getWarnings();
            RealtimeWarning_DTO.Level stopLevel = stopWarnings.size() > 0 ? RealtimeUtils.getStrongestLevel(stopWarnings) : null;
            RealtimeWarning_DTO.Level stopDTOLevel = stopsList.get(i).getWarningLevel();
            if (stopDTOLevel != stopLevel) {
                stopsList.get(i).setWarningLevel(stopLevel);
                stepsRV.getAdapter().notifyItemChanged(i);
            }
        }

        List<Notification_WS_DTO> lastWarnings = transitDetailsDTO.getUsedStops().get(transitDetailsDTO.getUsedStops().size() - 1).getWarnings();
        RealtimeWarning_DTO.Level lastLevel = lastWarnings.size() > 0 ? RealtimeUtils.getStrongestLevel(lastWarnings) : null;
        RealtimeWarning_DTO.Level lastDTOLevel = stopsList.get(stopsList.size() - 1).getWarningLevel();
        if (lastDTOLevel != lastLevel) {
            stopsList.get(stopsList.size() - 1).setWarningLevel(lastLevel);
            stepsRV.getAdapter().notifyItemChanged(stopsList.size() - 1);
        }
    }

    private void fillAdapter() {
        if (getContext() == null) {
            return;
        }
        RouteTransitDetails_DTO transitDetailsDTO = legDTO.getRecommendedTransitDetails();

        stopsList = new ArrayList<>();
        // Without used stops, only departure and arrival are shown: departure is current at
        // lastStop 0 and passed above it, and arrival is current at 1 and passed above 1.
        if (transitDetailsDTO.getUsedStops() == null || transitDetailsDTO.getUsedStops().size() <= 0) {
            stopsList.add(new Stop_DTO(transitDetailsDTO.getDepartureStop().getName(), transitDetailsDTO.getLine().getColor(), true, false,
                    lastStop > 0, lastStop == 0, null));
            stopsList.add(new Stop_DTO(transitDetailsDTO.getArrivalStop().getName(), transitDetailsDTO.getLine().getColor(), false, true,
                    lastStop > 1, lastStop == 1, null));
        } else {
            List<Notification_WS_DTO> warnings = transitDetailsDTO.getUsedStops().get(0).getWarnings();
            RealtimeWarning_DTO.Level level = warnings.size() > 0 ? RealtimeUtils.getStrongestLevel(warnings) : null;
            // The departure entry takes its warnings from used stop 0. It counts as passed as soon
            // as any progress exists or the vehicle has left.
            stopsList.add(new Stop_DTO(transitDetailsDTO.getDepartureStop().getName(), transitDetailsDTO.getLine().getColor(), true, false,
                    lastStop > 0 || isLeftStation, lastStop == 0 && !isLeftStation, level));
            for (int i = 1; i < transitDetailsDTO.getUsedStops().size() - 1; i++) {
                List<Notification_WS_DTO> stopWarnings = transitDetailsDTO.getUsedStops().get(i).getWarnings();
                RealtimeWarning_DTO.Level stopLevel = stopWarnings.size() > 0 ? RealtimeUtils.getStrongestLevel(stopWarnings) : null;
                // Entry i is current when i == lastStop - 1. With lastStop 3 and the vehicle still
                // at the station, entries 0 and 1 are passed and entry 2 is current; after the
                // vehicle leaves, entry 2 also counts as passed.
                stopsList.add(new Stop_DTO(transitDetailsDTO.getUsedStops().get(i).getName(), transitDetailsDTO.getLine().getColor(), false, false,
                        i < lastStop - 1 || (i == lastStop - 1 && isLeftStation),
                        i == lastStop - 1, stopLevel));
            }
            List<Notification_WS_DTO> lastWarnings = transitDetailsDTO.getUsedStops().get(transitDetailsDTO.getUsedStops().size() - 1).getWarnings();
            RealtimeWarning_DTO.Level lastLevel = lastWarnings.size() > 0 ? RealtimeUtils.getStrongestLevel(lastWarnings) : null;
            // The arrival entry is current when lastStop equals the last used stop index and the
            // vehicle has not left that stop.
            stopsList.add(new Stop_DTO(transitDetailsDTO.getArrivalStop().getName(), transitDetailsDTO.getLine().getColor(), false, true,
                    lastStop > (transitDetailsDTO.getUsedStops().size() - 1),
                    lastStop == (transitDetailsDTO.getUsedStops().size() - 1) && !isLeftStation, lastLevel));
        }

        TripLegAdapter adapter = new TripLegAdapter(stopsList, false);
        stepsRV.setAdapter(adapter);
        addRecyclerViewDrawCompleteObserver();
        if (stopsList.size() > 0) {
            int stopsToGetOff;
            // With no progress, the count is every used stop after the departure, or getNumStops
            // when there are no used stops. Otherwise it is numStops - lastStop, plus one while
            // still at the station: numStops 6 and lastStop 3 give 4 before leaving and 3 after.
            if (lastStop == 0 || lastStop == -1) {
                if (transitDetailsDTO.getUsedStops() != null && transitDetailsDTO.getUsedStops().size() > 0) {
                    stopsToGetOff = transitDetailsDTO.getUsedStops().size() - 1;
                } else {
                    stopsToGetOff = transitDetailsDTO.getNumStops();
                }
            } else {
                int leftStation = !isLeftStation ? 1 : 0;
                stopsToGetOff = transitDetailsDTO.getNumStops() - Math.max(lastStop, 0) + leftStation;
            }
            // Counts of 1 or less show the next-stop text instead of a number.
            descTV.setText(stopsToGetOff > 1 ? String.format(getString(R.string.get_off_in), stopsToGetOff, getString(R.string.stops).toLowerCase())
                    : getString(R.string.get_off_next_stop));
            // Measures time from the trip state's last stop (lastStop - 1), or from the first used
            // stop when there is no progress.
            int stopIndex = lastStop > 0 ? lastStop - 1 : 0;
            updateTimeDistance(stopIndex, null);
            // Scrolls to list entry lastStop, or to the top entry 0 when there is no progress.
            indexToScroll = Math.max(lastStop, 0);
        } else {
            descTV.setVisibility(View.GONE);
            timeTV.setVisibility(View.GONE);
        }
    }

    public void updateWalkingDistance(TripState_DTO tripState) {
        if (getContext() == null) {
            return;
        }

        // update distance left on the current step
        double currentStopDistance = tripState.getDistanceToStep();
        // Stores the distance left on the current step so its row shows it after the refresh
        // below.
        stopsList.get(tripState.getStep()).setDistance(currentStopDistance);
        // get total distance minus completed steps
        double walkDist = legDTO.getDistance() -
                (legDTO.getSteps().get(tripState.getStep()).getDistance() - tripState.getDistanceToStep());
        for (int i = 0; i < tripState.getStep(); i++) {
            // When the list has no entry for the reported step, the remaining distance is forced
            // to 0, which hides the label.
            if (stopsList.size() > tripState.getStep()) {
                walkDist = walkDist - legDTO.getSteps().get(i).getDistance();
            } else {
                walkDist = 0;
            }
        }

        // Metres are formatted directly; 1000 m and more become km with two decimals, for example
        // 1250 becomes 1.25. Locale.ENGLISH keeps the decimal point a dot.
        if (walkDist >= 1000) {
            walkDist = walkDist / 1000;
            walkDistTV.setText(String.format(Locale.ENGLISH, "%.2f %s", walkDist, getString(R.string.km_left)));
        } else {
            walkDistTV.setText(String.format(Locale.ENGLISH, "%.0f %s", walkDist, getString(R.string.m_left)));
        }
        walkDistTV.setVisibility(walkDist > 0 ? View.VISIBLE : View.GONE);
        // A full refresh, because the current step's row and possibly others changed.
        stepsRV.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows a distance already worked out by the caller, through the same formatter the fill
     * method uses.
     */
    public void updateWalkingDistance(double walkDist) {
        if (getContext() == null) {
            return;
        }
        walkDistTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(walkDist, true, true, getContext())));
        walkDistTV.setVisibility(walkDist > 0 ? View.VISIBLE : View.GONE);
        stepsRV.getAdapter().notifyDataSetChanged();
    }

    /**
     * Departure is the used stop at stopIndex and arrival is the last used stop, or the leg's
     * departure and arrival stops when there are no used stops. Times come from the stop-times map
     * keyed by stop identifier. A missing departure time falls back to now, and a missing arrival
     * time to now plus the leg duration in seconds.
     */
    public void updateTimeDistance(int stopIndex, TripState_DTO tripState) {
        if (getContext() == null) {
            return;
        }
        RouteStop_DTO stopDeparture;
        if (legDTO.getRecommendedTransitDetails().getUsedStops().size() > 0) {
            stopDeparture = legDTO.getRecommendedTransitDetails().getUsedStops().get(stopIndex);
        } else {
            stopDeparture = legDTO.getRecommendedTransitDetails().getDepartureStop();
        }
        RouteStop_DTO stopArrival;
        if (legDTO.getRecommendedTransitDetails().getUsedStops().size() > 0) {
            stopArrival = legDTO.getRecommendedTransitDetails().getUsedStops().get(legDTO.getRecommendedTransitDetails().getUsedStops().size() - 1);
        } else {
            stopArrival = legDTO.getRecommendedTransitDetails().getArrivalStop();
        }
        Calendar stopDepartureTimeCalendar = Calendar.getInstance();

        long stopDepartureTime = stopDeparture.getIdentifier() != null &&
                legDTO.getRecommendedTransitDetails().getStopsTimes().containsKey(stopDeparture.getIdentifier()) ?
                legDTO.getRecommendedTransitDetails().getStopsTimes().get(stopDeparture.getIdentifier()).getDateWithTz().getTime() :
                System.currentTimeMillis();

        stopDepartureTimeCalendar.setTimeInMillis(stopDepartureTime);
        Calendar stopArrivalTimeCalendar = Calendar.getInstance();

        long stopArrivalTime = stopArrival.getIdentifier() != null &&
                legDTO.getRecommendedTransitDetails().getStopsTimes().containsKey(stopArrival.getIdentifier()) ?
                legDTO.getRecommendedTransitDetails().getStopsTimes().get(stopArrival.getIdentifier()).getDateWithTz().getTime() :
                System.currentTimeMillis() + (int) (legDTO.getDuration() * 1000.0);
        stopArrivalTimeCalendar.setTimeInMillis(stopArrivalTime);
        // The shown value is the absolute gap in seconds when both stops have identifiers, for
        // example 10:00:00 to 10:12:30 gives 750. Otherwise the leg's own duration is shown.
        timeTV.setText(TimeUtils.getLegDurationTimeSpannableString(stopDeparture.getIdentifier() != null && stopArrival.getIdentifier() != null ?
                Math.abs(TimeUnit.SECONDS.convert(stopDepartureTimeCalendar.getTimeInMillis() - stopArrivalTimeCalendar.getTimeInMillis(), TimeUnit.MILLISECONDS))
                : legDTO.getDuration(), getContext()));
    }

    /**
     * Shows a time value given by the caller, formatted the same way as the leg duration.
     */
    public void updateTimeDistance(double leftToStation) {
        if (getContext() == null) {
            return;
        }
        timeTV.setText(TimeUtils.getLegDurationTimeSpannableString(leftToStation, getContext()));
    }

    /**
     * Main progress entry point, called with the latest trip state. It only changes this
     * fragment's entries when the trip state's leg is this leg, except on walking legs, where it
     * also resets the distance label and scroll for other legs.
     */
    public void validate(TripState_DTO tripState, double leftToStep) {
        if (legDTO == null) {
            return;
        }

        if (isFinished) {
            setLegFinished();
            return;
        }

        if (legDTO.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
            double walkDist = legDTO.getDistance();
            if (legIndex == tripState.getLeg()) {
                lastStop = tripState.getStep();
                // Without steps, only the full leg distance is used.
                if (legDTO.getSteps().size() > 0) {
                    walkDist = walkDist - (legDTO.getSteps().get(tripState.getStep()).getDistance() - tripState.getDistanceToStep());
                }
                // Earlier steps are marked passed and subtracted from the remaining distance,
                // using the same arithmetic as updateWalkingDistance.
                for (int i = 0; i < tripState.getStep(); i++) {
                    if (stopsList.size() > tripState.getStep()) {
                        stopsList.get(i).setPassedStop(true);
                        stopsList.get(i).setCurrentStop(false);
                        walkDist = walkDist - legDTO.getSteps().get(i).getDistance();
                    } else {
                        walkDist = 0;
                    }
                }
                if (stopsList.size() > tripState.getStep()) {
                    stopsList.get(tripState.getStep()).setCurrentStop(true);
                }
            }
            // A caller-supplied distance wins over the computed one. The visibility below still
            // follows the computed walkDist.
            if (leftToStep != -1D && legIndex == tripState.getLeg()) {
                updateWalkingDistance(leftToStep);
            } else {
                walkDistTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(walkDist, true, true, getContext())));
            }
            walkDistTV.setVisibility(walkDist > 0 ? View.VISIBLE : View.GONE);
            if (legIndex == tripState.getLeg()) {
                indexToScroll = lastStop;
            } else {
                // reset scroll position to the top
                scrollView.smoothScrollTo(0, 0);
            }
            // When not yet laid out, the one-shot layout listener does this scroll instead. With
            // nothing left to walk, no scroll is made.
            if (recyclerViewReady && walkDist > 0) {
                scrollToIndex();
            }
            stepsRV.getAdapter().notifyDataSetChanged();
        } else {
            isLeftStation = tripState.isLeftStation();
            // The stop list updates only when this is the current leg and either the last stop is
            // known and the vehicle has left it, or the trip state reports a last stop above 0.
            boolean update = legIndex == tripState.getLeg() && (tripState.getLastStop() >= 0 && tripState.isLeftStation() ||
                    tripState.getLastStop() > 0);

            if (update) {
                // Stored plus one so the fill rules treat list entry lastStop - 1 as the trip
                // state's last stop.
                lastStop = tripState.getLastStop() + 1;
                if (legDTO.getRecommendedTransitDetails().getUsedStops() == null || legDTO.getRecommendedTransitDetails().getUsedStops().size() <= 0) {
                    // lastStop is already updated here, so a later fillAdapter uses it even though
                    // nothing is redrawn now.
                    return;
                }
                int stopsCount = legDTO.getRecommendedTransitDetails().getUsedStops().size();
                // Each passed entry lowers the count. With 8 used stops and a trip last stop of 2,
                // entries 0 and 1 are passed (count 6) and entry 2 is current; once the vehicle
                // has left, entry 2 is passed too (count 5).
                for (int i = 0; i < lastStop; i++) {
                    if (i != tripState.getLastStop() || isLeftStation) {
                        stopsList.get(i).setCurrentStop(false);
                        stopsList.get(i).setPassedStop(true);
                        stopsCount--;
                    } else {
                        stopsList.get(i).setCurrentStop(true);
                        stopsList.get(i).setPassedStop(false);
                    }
                }

                descTV.setText(stopsCount > 1 ? String.format(getString(R.string.get_off_in), stopsCount, getString(R.string.stops).toLowerCase())
                        : getString(R.string.get_off_next_stop));

                // -1 means no time left was given, so the scheduled stop times are used
                if (leftToStep != -1D) {
                    updateTimeDistance(leftToStep);
                } else {
                    // The trip state's last stop is used as the used-stop index to measure the
                    // time from.
                    updateTimeDistance(tripState.getLastStop(), tripState);
                }

                indexToScroll = lastStop;
                // With no stops left, no scroll is made.
                if (recyclerViewReady && stopsCount > 0) {
                    scrollToIndex();
                }

                stepsRV.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted so it runs after the pending layout pass. The target is the RecyclerView's offset in
     * its parent plus the row's offset inside it. When the row does not exist yet, indexToScroll
     * is kept for a later call.
     */
    private void scrollToIndex() {
        scrollView.post(() -> {
            if (stepsRV.getChildCount() > indexToScroll && indexToScroll > -1) {
                View stepV = stepsRV.getChildAt(indexToScroll);
                float y = stepsRV.getY() + stepV.getY();
                scrollView.smoothScrollTo(0, (int) (y));
                indexToScroll = -1;
            }
        });
    }

    public void allowScrolling(boolean allow) {
        // Null until onCreateView has run, so calls made earlier are ignored.
        if (scrollView != null) {
            scrollView.setScrollingEnabled(allow);
        }
    }

    @Override
    public boolean isMovingFragment() {
        return true;
    }

    /**
     * The flag is set even when the list is empty, so a later validate or walking fill still
     * treats the leg as finished.
     */
    @Override
    public void setLegFinished() {
        isFinished = true;
        if (stopsList != null && stopsList.size() > 0) {
            // Every entry becomes passed and none current, so the whole list is greyed out.
            for (Stop_DTO stop : stopsList) {
                stop.setPassedStop(true);
                stop.setCurrentStop(false);
            }
            stepsRV.getAdapter().notifyDataSetChanged();
            // reset scroll position to the top
            scrollView.smoothScrollTo(0, 0);
            if (legDTO.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                // Walking legs show zero distance, hide the label and switch the destination icon
                // and text to grey.
                walkDistTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(0.0, true, true, getContext())));
                walkDistTV.setVisibility(View.GONE);
                destinationIV.setImageResource(finalLeg ? R.mipmap.pin_fill_grey : R.mipmap.stop_grey);
                destinationTV.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
            } else {
                // Transit legs set a zero-stops text, then hide both the text and the time.
                descTV.setText(String.format(getString(R.string.get_off_in), 0, getString(R.string.stops).toLowerCase()));
                timeTV.setVisibility(View.GONE);
                descTV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is stored even when detached; the views are only restyled while attached to a
        // context.
        this.selected = selected;
        if (getContext() != null) {
            // Selected legs get the accent header with white text; others a light grey header with
            // grey text.
            headerLayout.setBackgroundResource(selected ? R.color.colorAccent : R.color.lightGreyColor);
            descTV.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.whiteColor : R.color.grey));
            if (legDTO != null) {
                if (legDTO.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                    walkDistTV.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.whiteColor : R.color.grey));
                } else {
                    timeTV.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.whiteColor : R.color.grey));
                    // Transit legs show the realtime icon only while selected.
                    realtimeIV.setVisibility(selected ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement DetectScrollView fails here, with a message naming
            // the host, rather than later in detectTouchScrollView.
            detectScrollView = (DetectScrollView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DetectScrollView");
        }
    }
}
