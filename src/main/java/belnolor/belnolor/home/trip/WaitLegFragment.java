/*
 * Shows one waiting leg of a live trip: the line's name and colours, vehicle icon, headsign, fare
 * and agency markers, service alerts and a horizontal strip of up to three departure times.
 * onCreate takes the route from the activity-scoped RouteViewModel. onCreateView builds the views
 * and, unless the leg is finished, registers a broadcast receiver and calls checkNextDepartures.
 * That method picks the first departure not yet passed, fills the strip and sets an AlarmManager
 * alarm one minute after that departure. When the broadcast arrives, the strip is rebuilt at once
 * if the fragment is visible, or later in onResume through needToRefresh; finishing or destroying
 * the leg cancels the alarm.
 */
package belnolor.belnolor.home.trip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.trip.adapters.NextTripsAdapter;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.realtime.ServiceAlertsActivity;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class WaitLegFragment extends LegFragment {
    /**
     * Reports the flag that setLegFinished or setFinished last set; it starts false.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Only stores the flag; unlike setLegFinished it does not touch the views, the strip focus or
     * the alarm.
     */
    public void setFinished(boolean finished){
        this.finished = finished;
    }

    /**
     * Once true, the receiver stops refreshing, the first strip item loses focus, and a view
     * created afterwards registers no receiver and builds no strip.
     */
    private boolean finished = false;
    private static String IS_FINISHED = "isFinished";
    private static final String TAG = "WaitLegFragment";

    /**
     * Set in onAttach from the host context; ACTION_UP touches on the scroll view are forwarded to
     * it.
     */
    DetectScrollView detectScrollView;
    private NestedScrollView scrollView;

    private TextView descTV;
    private TextView timeTV;
    private ImageView vehicleIV;
    private TextView lineNameTV;
    private TextView lineHeadwayTV;
    private ImageView noTicketIV;
    private TextView nextDepTV;
    private RecyclerView nextDepRV;
    private RelativeLayout headerLayout;
    private ConstraintLayout mainLayout;

    /**
     * Set by every alarm broadcast and cleared at the end of checkNextDepartures, so a refresh
     * missed while hidden runs in onResume.
     */
    boolean needToRefresh = false;

    private TextView agencyTV;
    private Route_DTO route;

    private NextTripsAdapter adapter;
    /**
     * Items of the departure strip: departure entries alternating with ", " separator entries,
     * with index 0 always the first departure shown.
     */
    private List<NextTripsAdapter.NextTripsAdapterDTO> mList = new ArrayList<>();

    /**
     * Replaced on each updateAlerts call with the recommended departure's warnings; the alert
     * click handler reads it.
     */
    private List<Notification_WS_DTO> warnings = new ArrayList<>();

    /**
     * Static, so it is shared by every WaitLegFragment instance and holds the state of whichever
     * instance was resumed or paused last.
     */
    private static boolean visible;

    private ConstraintLayout alertLayout;
    private TextView warnTitleTV;
    private TextView warnMsgTV;

    /**
     * Each registered instance has its own receiver, so a single departure-time broadcast marks
     * every registered wait leg for refresh.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the checks so that, if the strip is not rebuilt now, onResume rebuilds
            // it.
            needToRefresh = true;
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH ROUTES");
            // A missing context means the fragment is detached and has no views to update; a
            // finished leg keeps its last strip.
            if(getContext() != null && !finished && isFragmentVisible())
                checkNextDepartures();
        }
    };
    /**
     * Holds the PendingIntent of the last alarm set; cancelAlarm builds its own matching intent
     * instead of reading this field.
     */
    private PendingIntent alarmDepartureTimeIntent;
    /**
     * Guards onDestroy so the receiver is unregistered only if onCreateView registered it.
     */
    private boolean alarmRegistered = false;

    public static boolean isFragmentVisible(){
        return visible;
    }

    /**
     * Packs the indexes and the final-leg flag into the arguments bundle, under the same keys that
     * onCreate reads back; the fragment's other state comes from the shared view model.
     */
    public static WaitLegFragment newInstance(int fragmentIndex, int legIndex, boolean finalLeg) {
        Bundle arguments = new Bundle();
        arguments.putInt("ARG_FRAGMENT_INDEX", fragmentIndex);
        arguments.putInt("ARG_LEG_INDEX", legIndex);
        arguments.putBoolean("ARG_FINAL_LEG", finalLeg);
        WaitLegFragment fragment = new WaitLegFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is expected to be non-null here, which holds only when the fragment was
        // created through newInstance.
        fragmentIndex = getArguments().getInt("ARG_FRAGMENT_INDEX");
        legIndex = getArguments().getInt("ARG_LEG_INDEX");
        finalLeg = getArguments().getBoolean("ARG_FINAL_LEG");
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        // Scoped to the activity, so every leg fragment of the trip reads the same Route_DTO.
        RouteViewModel model = new ViewModelProvider(getActivity(), factory).get(RouteViewModel.class);
        route = model.getRoute();
        // legIndex must be a valid index into the route's legs, or get throws.
        legDTO = route.getLegs().get(legIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_leg_wait, container, false);

        headerLayout = view.findViewById(R.id.headerLayout);
        mainLayout = view.findViewById(R.id.mainLayout);
        descTV = view.findViewById(R.id.descTV);
        timeTV = view.findViewById(R.id.timeTV);
        vehicleIV = view.findViewById(R.id.vehicleIV);
        lineNameTV = view.findViewById(R.id.lineNameTV);
        lineHeadwayTV = view.findViewById(R.id.lineHeadwayTV);
        noTicketIV = view.findViewById(R.id.noTicketIV);

        nextDepTV = view.findViewById(R.id.nextDepTV);
        nextDepRV = view.findViewById(R.id.nextDepRV);
        // A horizontal list, so the departure entries and separators read as one line of text.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        nextDepRV.setLayoutManager(layoutManager);
        nextDepRV.setHasFixedSize(true);

        agencyTV = view.findViewById(R.id.agencyTV);

        scrollView = view.findViewById(R.id.scrollView);

        descTV.setText(getString(R.string.wait_for));
        RouteTransitDetails_DTO departure = legDTO.getRecommendedTransitDetails();

        String shortName = departure.getLine().getShortName();
        // A missing short name may arrive either as null or as the literal text "null"; in both
        // cases the full line name is shown instead.
        lineNameTV.setText(shortName != null && !shortName.equals("null") ? shortName : departure.getLine().getName());
        // A colour of -1 means no line colour is set: Utils.assignLineColor handles the background
        // and the text is forced to black.
        if(departure.getLine().getColor() == -1){
            Utils.assignLineColor(-1, lineNameTV, getContext());
            lineNameTV.setTextColor(Color.BLACK);
        } else {
            lineNameTV.setTextColor(departure.getLine().getTextColor());
            lineNameTV.setBackgroundColor(departure.getLine().getColor());
        }
        lineHeadwayTV.setText(departure.getHeadsign());
        // Vehicle types with no case here keep whatever image the layout defines.
        switch (departure.getLine().getVehicle().getType()){
            case TRAIN:
                vehicleIV.setImageResource(R.mipmap.train_purple);
                break;
            case BUS:
                vehicleIV.setImageResource(R.mipmap.bus_purple);
                break;
            case CAR:
                vehicleIV.setImageResource(R.mipmap.car_purple);
                break;
            case TRAM:
                vehicleIV.setImageResource(R.mipmap.tram_purple);
                break;
            case FERRY:
                vehicleIV.setImageResource(R.mipmap.ferry_purple);
                break;
            case SUBWAY:
                vehicleIV.setImageResource(R.mipmap.metro_purple);
                break;
            case FUNICULAR:
                vehicleIV.setImageResource(R.mipmap.funicular_purple);
                break;
        }

        // A departure with no fare shows the no-ticket icon; otherwise the icon is removed from
        // the layout.
        if (departure.getFare() == null) {
            noTicketIV.setVisibility(View.VISIBLE);
            noTicketIV.setImageResource(R.mipmap.ic_no_ticket_purple);
        }
        else {
            noTicketIV.setVisibility(View.GONE);
        }

        // The receiver must be registered before the first checkNextDepartures, because that call
        // may set an alarm whose broadcast it will receive.
        if (!finished) {
            Utils.compatRegisterReceiver(getContext(), alarmReceiver, new IntentFilter() {{   // AlarmManager final receiver
                addAction(AlarmDepartureTimeReceiver.DEPARTURE_TIME_ACTION);
            }}, false);
            alarmRegistered = true;
            checkNextDepartures();
        }

        // Show the agency logo on the left for known agencies, otherwise the agency name
        if(departure.getLine().getAgencies().get(0).getName().equals("Fertagus")){
            agencyTV.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_fertagus_alt, 0, 0, 0);
        } else if(departure.getLine().getAgencies().get(0).getName().equalsIgnoreCase("Cascais Próxima E.M. S.A.")){
            agencyTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mobi_cascais_small_logo, 0, 0, 0);
        } else {
            agencyTV.setText(departure.getLine().getAgencies().get(0).getName());
        }
        // Applied after the agency branch, so a fare flagged for MobiCascais shows that logo
        // whatever the agency's name; when the name was also set as text, both show.
        if(departure.getFare() != null && departure.getFare().isMobiCascais()) {
            agencyTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mobi_cascais_small_logo, 0, 0, 0);
        }

        alertLayout = view.findViewById(R.id.alertLayout);
        warnTitleTV = view.findViewById(R.id.warnTitleTV);
        warnMsgTV = view.findViewById(R.id.warnMsgTV);
        updateAlerts();
        // The layout is GONE whenever warnings is empty, so this runs only with at least one
        // warning; Android does not deliver clicks to views that are gone.
        alertLayout.setOnClickListener(l -> {
            Intent intent;
            // With two or more warnings the list screen opens for this leg; with exactly one, that
            // warning is marked read and handed over as JSON.
            if(warnings.size() > 1){
                intent = new Intent(getContext(), ServiceAlertsActivity.class);
                intent.putExtra(ServiceAlertsActivity.EXTRA_LEG_INDEX, legIndex);
                intent.putExtra(ServiceAlertsActivity.FROM_LIVE_TRIP, true);
            } else {
                warnings.get(0).setRead(true);
                intent = new Intent(getContext(), ServiceAlertActivity.class);
                intent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warnings.get(0).getJSONObject().toString());
            }
            // Started through the activity, so request code 842 and its result are handled by the
            // activity, not by this fragment.
            getActivity().startActivityForResult(intent, 842);
            if(getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        checkHeadwayWidth();

        // Tells the host the fragment's views exist; onResume repeats the call each time the
        // fragment comes back.
        mCallback.legFragmentCreated(fragmentIndex, legIndex);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered only if it was registered, since unregistering a receiver that was never
        // registered throws an IllegalArgumentException.
        if(alarmRegistered) {
            getContext().unregisterReceiver(alarmReceiver);
            alarmRegistered = false;
        }
        // Cancels any pending refresh alarm for this leg, so no broadcast arrives after the
        // fragment is gone.
        cancelAlarm();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the static flag; a broadcast received now only sets needToRefresh.
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallback.legFragmentCreated(fragmentIndex, legIndex);
        visible = true;
        // Picks up any alarm that fired while the fragment was paused.
        if(needToRefresh)
            checkNextDepartures();

        // Set again on every resume. Returning true consumes every touch event, and only ACTION_UP
        // is forwarded to the host.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        detectTouchScrollView(true);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public boolean isMovingFragment(){
        return false;
    }

    private void detectTouchScrollView(boolean touchScroll) {
        detectScrollView.detectTouchScrollView(touchScroll);
    }

    /**
     * Rebuilds the strip and schedules the next refresh. The now-minus-one-minute clock keeps a
     * departure counted as upcoming until a minute after it leaves. A previous departure shown
     * first outranks the list, as long as its scheduled time is still ahead.
     */
    void checkNextDepartures(){
        RouteTransitDetails_DTO departure = legDTO.getRecommendedTransitDetails();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        long currentTime = System.currentTimeMillis() - 60*1000; // delay one minute

        // Only the previous departure's scheduled time is compared here, never its realtime.
        boolean previousDeparture = legDTO.getPreviousTransitDetails() != null && currentTime < legDTO.getPreviousTransitDetails().getDepartureTime().getDateWithTz().getTime();
        int nextLegToCheck = 0;
        boolean needsAlarmToRefreshNextDepartures = previousDeparture;
        // If the recommended departure's scheduled time has passed, the scan below starts at index
        // 1. Each entry is compared using its realtime when present, else its scheduled time. If
        // every entry has passed, nextLegToCheck ends equal to the list size and no alarm is set.
        if(!previousDeparture){
            if(currentTime > departure.getDepartureTime().getDateWithTz().getTime()) {
                // Find the first departure that is still in the future
                nextLegToCheck = 1;
                while(!needsAlarmToRefreshNextDepartures && nextLegToCheck < legDTO.getTransitDetailsList().size()) {
                    if(currentTime < (legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getRealtime() != null ? legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getRealtime() : legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getDateWithTz()).getTime())
                        needsAlarmToRefreshNextDepartures = true;
                    else
                        nextLegToCheck++;
                }
            } else {
                // The recommended departure is still ahead, so nextLegToCheck stays 0 and an alarm
                // is needed.
                needsAlarmToRefreshNextDepartures = true;
            }
        }

        // A fresh layout manager and list on each call, so a rebuild replaces the old strip
        // instead of appending to it.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        nextDepRV.setLayoutManager(layoutManager);
        mList = new ArrayList<>();
        // The first item carries the focus flag, true only when the leg is neither selected nor
        // finished. Its time text is built from the shown departure's realtime calendar when
        // present, relative to list entry 0's scheduled calendar.
        if(previousDeparture){
            mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeUtils.getRealtimeStatus(legDTO.getPreviousTransitDetails().getDepartureTime()),
                    TimeUtils.getTimeStringForWaitLegDetails(legDTO.getPreviousTransitDetails().getDepartureTime().getRealtime() != null ? legDTO.getPreviousTransitDetails().getDepartureTime().getRealtimeCalendar() : legDTO.getPreviousTransitDetails().getDepartureTime().getCalendar(), legDTO.getTransitDetailsList().get(0).getDepartureTime().getCalendar(), getContext()), !selected && !finished,
                    legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
        } else {
            if (legDTO.getTransitDetailsList().size() > nextLegToCheck) {
                mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeUtils.getRealtimeStatus(legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime()),
                        TimeUtils.getTimeStringForWaitLegDetails(legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getRealtime() != null ? legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getRealtimeCalendar() : legDTO.getTransitDetailsList().get(nextLegToCheck).getDepartureTime().getCalendar(), legDTO.getTransitDetailsList().get(0).getDepartureTime().getCalendar(), getContext()), !selected && !finished,
                        legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
            } else {
                // Every departure has passed, so the last one in the list is shown.
                int lasIndex = legDTO.getTransitDetailsList().size() - 1;
                mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeUtils.getRealtimeStatus(legDTO.getTransitDetailsList().get(lasIndex).getDepartureTime()),
                        TimeUtils.getTimeStringForWaitLegDetails(legDTO.getTransitDetailsList().get(lasIndex).getDepartureTime().getRealtime() != null ? legDTO.getTransitDetailsList().get(lasIndex).getDepartureTime().getRealtimeCalendar() : legDTO.getTransitDetailsList().get(lasIndex).getDepartureTime().getCalendar(), legDTO.getTransitDetailsList().get(0).getDepartureTime().getCalendar(), getContext()), !selected && !finished,
                        legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
            }
        }


        // The second departure follows a ", " separator. With a previous departure it is list
        // entry 0, otherwise entry nextLegToCheck+1. Example: size 5 and nextLegToCheck 2 shows
        // entries 2, 3 and 4; nextLegToCheck 4 shows only entry 4.
        if(legDTO.getTransitDetailsList().size() > (previousDeparture ? 0 : nextLegToCheck + 1)) {
            // In every item the last argument checks the entry at nextLegToCheck, true when that
            // entry has a vehicle position, whichever departure the item shows.
            mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeStatus.SCHEDULED, ", ", false,
                    legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
            mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeUtils.getRealtimeStatus(legDTO.getTransitDetailsList().get(previousDeparture ? nextLegToCheck : nextLegToCheck + 1).getDepartureTime()),
                    TimeUtils.getTimeStringForWaitLegDetails(legDTO.getTransitDetailsList().get(previousDeparture ? nextLegToCheck : nextLegToCheck + 1).getDepartureTime().getRealtime() != null ? legDTO.getTransitDetailsList().get(previousDeparture ? nextLegToCheck : nextLegToCheck + 1).getDepartureTime().getRealtimeCalendar() : legDTO.getTransitDetailsList().get(previousDeparture ? nextLegToCheck : nextLegToCheck + 1).getDepartureTime().getCalendar(), legDTO.getTransitDetailsList().get(0).getDepartureTime().getCalendar(), getContext()), false,
                    legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
        }

        // The third departure is list entry 1 after a previous departure, otherwise
        // nextLegToCheck+2. Example: size 3 with nextLegToCheck 1 gives 3 > 3, false, so only two
        // departures show.
        if(legDTO.getTransitDetailsList().size() > (previousDeparture ? 1 : 2) + nextLegToCheck) {
            mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeStatus.SCHEDULED, ", ", false,
                    legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
            mList.add(new NextTripsAdapter.NextTripsAdapterDTO(RealtimeUtils.getRealtimeStatus(legDTO.getTransitDetailsList().get((previousDeparture ? 1 : 2) + nextLegToCheck).getDepartureTime()),
                    TimeUtils.getTimeStringForWaitLegDetails(legDTO.getTransitDetailsList().get((previousDeparture ? 1 : 2) + nextLegToCheck).getDepartureTime().getRealtime() != null ? legDTO.getTransitDetailsList().get((previousDeparture ? 1 : 2) + nextLegToCheck).getDepartureTime().getRealtimeCalendar() : legDTO.getTransitDetailsList().get((previousDeparture ? 1 : 2) + nextLegToCheck).getDepartureTime().getCalendar(), legDTO.getTransitDetailsList().get(0).getDepartureTime().getCalendar(), getContext()), false,
                    legDTO != null && legDTO.getTransitDetailsList() != null && legDTO.getTransitDetailsList().size() > nextLegToCheck && legDTO.getTransitDetailsList().get(nextLegToCheck) != null && legDTO.getTransitDetailsList().get(nextLegToCheck).getVehiclePosition() != null));
        }

        // A new adapter is made for each rebuilt list; setSelected and setLegFinished later change
        // item 0 of this list through it.
        adapter = new NextTripsAdapter(mList);
        nextDepRV.setAdapter(adapter);
        nextDepRV.setHasFixedSize(true);

        if(needsAlarmToRefreshNextDepartures) {
            RouteTransitDetails_DTO futureDeparture = previousDeparture ? legDTO.getPreviousTransitDetails() : legDTO.getTransitDetailsList().get(nextLegToCheck);
            // The alarm is set one minute after the later of the scheduled and realtime times,
            // when the departure stops counting as upcoming.
            long futureDepartureTime = futureDeparture.getDepartureTime().getDateWithTz().getTime();
            // Example: scheduled 10:00:00 with realtime 10:02:00 sets the alarm for 10:03:00. At
            // that moment currentTime is 10:02:00, which is not below 10:02:00, so the next run
            // moves past this departure.
            if(futureDeparture.getDepartureTime().getRealtime() != null)
                futureDepartureTime = Math.max(futureDepartureTime, futureDeparture.getDepartureTime().getRealtime().getTime());
            setRefreshDeparturesAlarm(futureDepartureTime + 60*1000);
        }
        // Cleared even when no alarm was set, so a fully passed leg stops refreshing until another
        // broadcast arrives.
        needToRefresh = false;
    }

    @Override
    public void updateAlerts() {
        warnings = legDTO.getRecommendedTransitDetails().getAllWarnings();
        if(warnings.size() > 0) {
            alertLayout.setVisibility(View.VISIBLE);
            if (warnings.size() == 1) {
                // Shown again here because the multi-warning branch hides it, and the same views
                // are reused on later calls.
                warnMsgTV.setVisibility(View.VISIBLE);
                warnTitleTV.setText(warnings.get(0).getTitle());
                warnMsgTV.setText(warnings.get(0).getMessage());

                if (warnings.get(0).getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW) {
                    warnTitleTV.setTextColor(ContextCompat.getColor(getContext(), R.color.warning_500_default));
                    warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.mipmap.ic_alert_triangle_realtime), null, null, null);
                } else if (warnings.get(0).getLevel().getLevel() == RealtimeWarning_DTO.Level.RED) {
                    warnTitleTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_500_default));
                    warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.mipmap.ic_alert_triangle_red_realtime), null, null, null);
                } else {
                    warnTitleTV.setTextColor(ContextCompat.getColor(getContext(), R.color.info_500_default));
                    warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.mipmap.ic_info_realtime), null, null, null);
                }
            } else {
                // RealtimeUtils chooses the level that colours the title and picks its icon when
                // several warnings are present.
                RealtimeWarning_DTO.Level strongestLevel = RealtimeUtils.getStrongestLevel(warnings);
                // The title is set only in the single-warning branch; with several warnings the
                // title text keeps whatever it already shows.
                warnMsgTV.setVisibility(View.GONE);
                warnTitleTV.setTextColor(ContextCompat.getColor(getContext(),
                            strongestLevel == RealtimeWarning_DTO.Level.YELLOW ? R.color.warning_500_default :
                                    strongestLevel == RealtimeWarning_DTO.Level.RED ? R.color.danger_500_default :
                                            R.color.info_500_default));
                warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getContext(),
                                    strongestLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime :
                                    strongestLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime :
                                    R.mipmap.ic_info_realtime),
                            null, null, null);
            }
        } else{
            alertLayout.setVisibility(View.GONE);
        }
    }

    private void setRefreshDeparturesAlarm(long alarmTime){
        // Skipped while detached, since both the alarm service and the intent need a context.
        if(getContext() != null) {
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getContext(), AlarmDepartureTimeReceiver.class);
            // Same target class and request code (the leg index) as in cancelAlarm, so the two
            // PendingIntents match. A later set call replaces this leg's earlier alarm, and only
            // this leg's cancelAlarm cancels it.
            alarmDepartureTimeIntent = Utils.createPendingIntentGetBroadCast(getContext(), legIndex, intent, 0);
            // RTC_WAKEUP uses wall-clock milliseconds, matching the currentTimeMillis-based times
            // computed in checkNextDepartures, and may wake the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmDepartureTimeIntent);
        }
    }

    /**
     * Rebuilds the same PendingIntent that setRefreshDeparturesAlarm uses and cancels it. Called
     * on finish and on destroy; does nothing while detached.
     */
    public void cancelAlarm(){
        if(getContext() != null) {
            Intent intent = new Intent(getContext(), AlarmDepartureTimeReceiver.class);
            PendingIntent alarmPendingIntent = Utils.createPendingIntentGetBroadCast(getContext(), legIndex, intent, 0);
            // Depending on the flags Utils passes, the system may return null when no matching
            // intent exists; the check covers that case.
            if (alarmPendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(alarmPendingIntent);
                Log.d(TAG, "cancelAlarm: Cancelled Alarm");
            }
        }
    }

    public void checkHeadwayWidth(){
        // Posted so it runs after the TextView has been laid out; before that getLayout returns
        // null and there is nothing to measure.
        lineHeadwayTV.post(() -> {
            Layout layout = lineHeadwayTV.getLayout();
            if(layout != null){
                int lines = layout.getLineCount();
                if(lines > 0)
                    if (layout.getEllipsisCount(lines-1) > 0) {
                        ConstraintSet set = new ConstraintSet();
                        set.clone(mainLayout);
                        set.clear(lineHeadwayTV.getId(), ConstraintSet.TOP);
                        set.clear(lineHeadwayTV.getId(), ConstraintSet.START);
                        set.connect(lineHeadwayTV.getId(), ConstraintSet.TOP, lineNameTV.getId(), ConstraintSet.BOTTOM, (int) Utils.convertDpToPixel(5));
                        set.connect(lineHeadwayTV.getId(), ConstraintSet.START, lineNameTV.getId(), ConstraintSet.START);
                        // Started before applyTo so the constraint change is animated instead of
                        // jumping.
                        TransitionManager.beginDelayedTransition(mainLayout);
                        set.applyTo(mainLayout);
                        mainLayout.requestLayout();
                    }
            }
        });
    }

    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
        if(getContext() != null) {
            headerLayout.setBackgroundResource(selected ? R.color.colorAccent : R.color.lightGreyColor);
            descTV.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.whiteColor : R.color.grey));
        }
        // mList is non-empty only after checkNextDepartures, which also creates the adapter, so
        // adapter is set whenever this branch runs.
        if(mList.size() > 0) {
            // Only item 0 carries focus, and only while the leg is neither selected nor finished.
            mList.get(0).setFocus(!selected && !finished);
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void setLegFinished() {
        finished = true;
        timeTV.setVisibility(View.GONE);
        if(mList.size() > 0) {
            mList.get(0).setFocus(!selected && !finished);
            adapter.notifyItemChanged(0);
        }
        cancelAlarm();
    }

    /**
     * Lets the owner force a rebuild on the next onResume, or drop one.
     */
    public void setNeedToRefresh(boolean bool){
        needToRefresh = bool;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement DetectScrollView, since ACTION_UP touches are forwarded
        // to it; otherwise attaching fails with a message naming the context.
        try {
            detectScrollView = (DetectScrollView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DetectScrollView");
        }
    }
}
