package belnolor.belnolor.home.trip;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.trip.Direction;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.NavigationNotification;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TripViewPager;
import belnolor.belnolor.utils.Utils;

/**
 * Screen for a trip in progress. It shows one or more tabs per leg, a map of the legs, and dialogs
 * or notifications for navigation events.
 */
public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener, EndTripDialogFragment.EndTripListener,
        DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView,
        PickMapListener, LocationPermissionDialog.LocationDialogListener  {

    private static String TAG = "TripActivity";

    // Dialog Tags
    private static int DIALOG_GET_OFF = -101;
    private static int DIALOG_WRONG_TRANSPORT = -102;
    private static int DIALOG_READJUSTING = -104;

    protected enum TrackUserState {
        FOLLOW,
        FIXEDNORTH,
        NOTFOLLOWING
    }

    public enum PolylineCirclesType {
        CONNECTION,
        COMPLETED,
        TO_COMPLETE,
        TRANSIT_BORDER,
        TRANSIT
    }

    private TripViewPager viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter adapter;

    /**
     * tabsLegMap maps a tab to its leg, and legTabsMap maps a leg to its tabs in display order.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();
    /**
     * Keyed by tab position, it records whether that tab's fragment has been created.
     */
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();

    private Route_DTO route;

    private boolean mIsStateAlreadySaved = false;
    private boolean mPendingShowDialog = false;
    private boolean isConnected = true;

    private Direction directionTemp = null;

    private DefaultDialogFragment defaultDialogFragment;
    private boolean timeout = false;
    private boolean mPendingReadjusted = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    private TripNavigation_DAL navigationDal;
    private MyLocation currentLegClosest;
    private MyLocation from;
    private MyLocation to;
    private MyLocation lastLocation;
    /**
     * -1 means no coordinate of the current leg has been matched as closest.
     */
    private int currentLegClosestCoordinateIndex = -1;
    private Date tripStarted;

    PickMapFragment mapFragment;

    // GUI Attributes
    private TextView openGateTV;

    // Track User Attributes
    private boolean isMapLoaded = false;
    private boolean noSensors = false;
    private int currentLeg = 0;
    private List<Integer> disabledFragments = new ArrayList<>();
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    /**
     * Per leg, the map polylines drawn for each segment type. They are removed before a leg is
     * redrawn.
     */
    private Map<Integer, Map<PolylineCirclesType, com.google.android.gms.maps.model.Polyline>> legsPolyline = new HashMap<>();
    private boolean readjusting = false;
    private boolean ignoreReadjust = false;

    private void scrollToCurrentStep() {
        // Only moving fragments are revalidated against the live trip state.
        if (adapter.getItem(tabLayout.getSelectedTabPosition()) instanceof MovingLegFragment) {
            if (navigationDal != null
                    && navigationDal.getTripStateDto() != null) {
                RouteLeg_DTO leg;
                if (navigationDal.getCurrentLeg() != null) {
                    leg = navigationDal.getCurrentLeg();
                } else {
                    // With no current leg the trip is past its last leg, so the final leg is used.
                    leg = route.getLegs().get(route.getLegs().size() - 1);
                }
                ((MovingLegFragment) adapter.getItem(tabLayout.getSelectedTabPosition())).validate(navigationDal.getTripStateDto(), leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING ? navigationDal.remainingDistanceCurrentLeg() : navigationDal.remainingDurationCurrentLeg());
            }
        }
    }

    private interface IsFragmentCreatedListener {
        void onComplete(boolean isCreated, int index);
    }

    // Looks for a created fragment of the given leg whose moving state matches the current trip state
    private void checkIfFragmentIsCreated(IsFragmentCreatedListener listener, int position) {
        TripState_DTO tripStateDto = navigationDal.getTripStateDto();
        int index = 0;
        boolean isCreated = false;
        while (!isCreated && index < adapter.getCount()) {
            // Every index below adapter.getCount() needs an entry in legFragmentsCreated, because
            // a missing Boolean fails on unboxing.
            if (legFragmentsCreated.get(index)) {
                LegFragment fragment = (LegFragment) adapter.getItem(index);

                RouteLeg_DTO leg;
                if (navigationDal.getCurrentLeg() != null) {
                    leg = navigationDal.getCurrentLeg();
                } else {
                    leg = route.getLegs().get(route.getLegs().size() - 1);
                }
                // A fragment matches when it belongs to the given leg and its moving flag equals
                // the trip's moving state. A walking leg always counts as moving, and a transit
                // leg counts as moving once a stop is passed or the station is left.
                if (fragment.getLegIndex() == position && ((leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && (tripStateDto.getLastStop() > 0 || tripStateDto.isLeftStation())) || (leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) == fragment.isMovingFragment()) {
                    isCreated = true;
                } else {
                    index++;
                }
            } else {
                index++;
            }
        }
        // The listener runs synchronously. When nothing matches, index equals adapter.getCount(),
        // so callers must check isCreated before using it.
        listener.onComplete(isCreated, index);
    }

    private void changeViewPagerToDefault(final int legIndex, final int tabIndex) {


        // legTabsMap lists the tab positions of each leg in order, and tabIndex selects one of
        // them.
        int selectedTab = legTabsMap.get(legIndex).get(tabIndex);

        viewPager.setCurrentItem(selectedTab);
        ((LegFragment) adapter.getItem(selectedTab)).setSelected(true);
        if (adapter.getItem(selectedTab) instanceof MovingLegFragment) {
            RouteLeg_DTO leg;
            if (navigationDal.getCurrentLeg() != null) {
                leg = navigationDal.getCurrentLeg();
            } else {
                leg = route.getLegs().get(route.getLegs().size() - 1);
            }
            ((MovingLegFragment) adapter.getItem(selectedTab)).validate(navigationDal.getTripStateDto(), leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING ? navigationDal.remainingDistanceCurrentLeg() : navigationDal.remainingDurationCurrentLeg());
        }
        // The map follows the user only while walking on a trip already under way. Otherwise it
        // stays north-up.
        if (isMapLoaded) {
            if (legs.get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING &&
                    (navigationDal.getTripStateDto().isLeftStation() || navigationDal.getTripStateDto().getLastStop()>0)) {
                setTrackUser(TrackUserState.FOLLOW);
            } else {
                setTrackUser(TrackUserState.FIXEDNORTH);
            }
        }

        setCurrentViewingMode();
    }

    @Override
    public void instructionUpdate(final int fromLeg, final int legIndexFrom) {
        validatePosition();
        Log.d(TAG, "Instruction update from:" + fromLeg + " previousLeg:" + legIndexFrom);

        if (navigationDal.getTripStateDto() != null) {
            checkIfFragmentIsCreated(new IsFragmentCreatedListener() {
                @Override
                public void onComplete(boolean isCreated, int index) {
                    // Only a real leg change resets the per-leg state. Repeated updates for the
                    // same leg just revalidate the position.
                    if (fromLeg != legIndexFrom) {
                        cleanNotifications();
                        if (!disabledFragments.contains(legIndexFrom)) {
                            disabledFragments.add(legIndexFrom);
                        }
                        // The closest-point cache belonged to the finished leg. An index of -1
                        // means no coordinate has been matched yet.
                        currentLegClosest = null;
                        currentLeg = fromLeg;
                        currentLegClosestCoordinateIndex = -1;
                        // The finished leg's last tab is marked finished and deselected only when
                        // a matching fragment actually exists.
                        if (isCreated && legFragmentsCreated.get(index)) {
                            ((MovingLegFragment) adapter.getItem(legTabsMap.get(legIndexFrom).get(legTabsMap.get(legIndexFrom).size() - 1))).setLegFinished();
                            ((LegFragment) adapter.getItem(legTabsMap.get(legIndexFrom).get(legTabsMap.get(legIndexFrom).size() - 1))).setSelected(false);
                        }

                        if (legs.get(legIndexFrom).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                            if (legsPolyline.containsKey(legIndexFrom) && legsPolyline.get(legIndexFrom) != null) {
                                for (Map.Entry<PolylineCirclesType, com.google.android.gms.maps.model.Polyline> leg : legsPolyline.get(legIndexFrom).entrySet()) {
                                    leg.getValue().remove();
                                }
                                legsPolyline.get(legIndexFrom).clear();
                            }
                            MyLocation previousLegTo;
                            // A finished walking leg is redrawn between the previous leg's end and
                            // the next leg's start. The first and last legs fall back to the trip
                            // origin and destination.
                            if (legIndexFrom > 0) {
                                previousLegTo = Utils.parseLatLngToLocation(legs.get(legIndexFrom - 1).getTo());
                            } else {
                                previousLegTo = from;
                            }
                            MyLocation nextLegFrom;
                            if (legIndexFrom < legs.size() - 1) {
                                nextLegFrom = Utils.parseLatLngToLocation(legs.get(legIndexFrom + 1).getFrom());
                            } else {
                                nextLegFrom = to;
                            }
                            if (isMapLoaded) {
                                mapFragment.addPastWalkingLeg(legs.get(legIndexFrom).getPolyline(), false, previousLegTo, nextLegFrom, legIndexFrom, currentLeg);
                            }
                        } else {
                            // For transit, both the finished leg and the new leg are redrawn, and
                            // each only if it already had polylines.
                            if (legsPolyline.containsKey(legIndexFrom) && legsPolyline.get(legIndexFrom) != null) {
                                for (Map.Entry<PolylineCirclesType, com.google.android.gms.maps.model.Polyline> leg : legsPolyline.get(legIndexFrom).entrySet()) {
                                    leg.getValue().remove();
                                }
                                legsPolyline.get(legIndexFrom).clear();
                                if (isMapLoaded) {
                                    mapFragment.drawTransitLeg(legIndexFrom, currentLeg);
                                }
                            }
                            if (legsPolyline.containsKey(fromLeg) && legsPolyline.get(fromLeg) != null) {
                                for (Map.Entry<PolylineCirclesType, com.google.android.gms.maps.model.Polyline> leg : legsPolyline.get(fromLeg).entrySet()) {
                                    leg.getValue().remove();
                                }
                                legsPolyline.get(fromLeg).clear();
                                if (isMapLoaded) {
                                    mapFragment.drawTransitLeg(fromLeg, currentLeg);
                                }
                            }
                        }
                        // The pager always moves to the first tab of the leg now in progress.
                        changeViewPagerToDefault(fromLeg, 0);
                    }
                }
            }, legIndexFrom);
        }
    }

    private void showTripDialog(DefaultDialogFragment defaultDialogFragment, boolean readjust) {
        readjusting = readjust;
        // Showing a DialogFragment after onSaveInstanceState throws IllegalStateException, so the
        // dialog is only flagged as pending. The readjusting flag is still recorded above.
        if (mIsStateAlreadySaved) {
            // The state is already saved, so the dialog is only marked as pending
            mPendingShowDialog = true;
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Flushes pending transactions so that a dialog shown just before can be found by its tag
        // and dismissed. This keeps at most one "defaultDialogFragment" on screen.
        fm.executePendingTransactions();

        Fragment prev = fm.findFragmentByTag("defaultDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        defaultDialogFragment.show(fm, "defaultDialogFragment");
        Utils.vibrate(this);
    }

    private void hideDefaultDialog(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("defaultDialogFragment");
        if (prev != null) {
            transaction.remove(prev);
            ((DialogFragment) prev).dismiss();
        }
        transaction.addToBackStack(null);
    }

    @Override
    public void readjustingWalkingLeg() {
        // Readjust messages in the first 10 s (10000 ms) after the trip starts get no dialog.
        // ignoreReadjust then makes the next readjusted callback skip hiding a dialog that was
        // never shown.
        if (tripStarted != null && ((tripStarted.getTime() + 10000) < System.currentTimeMillis())) {
            if(isConnected){
                NavigationNotification notNotification = NavigationNotification.READJUSTING_ROUTE;
                defaultDialogFragment = DefaultDialogFragment.newInstance(false, "", "",
                        notNotification.image(), notNotification.localizedTitle(getApplicationContext()), notNotification.localizedMessage(null, getApplicationContext()), DIALOG_READJUSTING);
                defaultDialogFragment.setCancelable(false);
                showTripDialog(defaultDialogFragment, true);
                // With state already saved the dialog is only pending, so a notification tells the
                // user instead.
                if (mIsStateAlreadySaved) {
                    showNotification(notNotification.localizedNotificationContent(null, this.getApplicationContext()), NavigationNotification.READJUSTING_ROUTE.getNotificationId());
                }
            }
        }else{
            ignoreReadjust = true;
            Log.d(TAG, "readjustingWalkingLeg: Ignore Readjust message");
        }
    }

    @Override
    public void readjustedWalkingLeg(RouteLeg_DTO routeLeg, int firstLeg){
        try {
            if(mPendingShowDialog){
                mPendingShowDialog = false;
                readjusting = false;
            }
            // A readjusted first leg also moves the trip origin used when drawing past walking
            // legs.
            if(firstLeg == 0){
                from = Utils.parseLatLngToLocation(routeLeg.getFrom());
            }
            if (routeLeg != null) {
                currentLegClosest = null;
                currentLegClosestCoordinateIndex = -1;
                // The leg list and the route's own legs are kept identical, because later lookups
                // read from either one.
                legs.set(firstLeg, routeLeg);
                route.getLegs().set(firstLeg, routeLeg);
                // A leg's last tab holds its moving fragment, which is the one that takes the new
                // leg.
                int selectedTab = legTabsMap.get(firstLeg).get(legTabsMap.get(firstLeg).size() - 1);
                if (adapter.getItem(selectedTab) instanceof MovingLegFragment) {
                    ((MovingLegFragment) adapter.getItem(selectedTab)).readjustLeg(routeLeg);
                }

                mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);

                mapFragment.reDrawReadjustedLeg(currentLeg, legs);
                reDrawCurrentWalkingLeg();
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            // Runs even when the redraw throws. An ignored readjust consumes its flag exactly once
            // instead of hiding the dialog.
            if(!ignoreReadjust){
                if(!mIsStateAlreadySaved) {
                    hideDefaultDialog();
                } else {
                    // The dialog cannot be removed while state is saved, so hiding it waits for
                    // the flag to be handled later.
                    mPendingReadjusted = true;
                }
            } else{
                ignoreReadjust = false;
                Log.d(TAG, "readjustedWalkingLeg: READJUSTED");
            }
        }
    }

    @Override
    public void noReadjustmentForLeg(){
        // With a null leg and index -1, neither the origin update nor the redraw runs. Only the
        // dialog cleanup in finally takes effect.
        readjustedWalkingLeg(null, -1);
    }

    @Override
    public void wrongTransport() {
        NavigationNotification wrongNotification = NavigationNotification.WRONG_TRANSPORT;
        defaultDialogFragment = DefaultDialogFragment.newInstance(false, getString(R.string.end_trip), getString(R.string.ignore),
                wrongNotification.image(), wrongNotification.localizedTitle(getApplicationContext()), wrongNotification.localizedMessage(null, getApplicationContext()), DIALOG_WRONG_TRANSPORT);
        defaultDialogFragment.setCancelable(false);
        showTripDialog(defaultDialogFragment, false);
        if (mIsStateAlreadySaved) {
            showNotification(wrongNotification.localizedNotificationContent(null, this.getApplicationContext()), NavigationNotification.WRONG_TRANSPORT.getNotificationId());
        }
    }

    @Override
    public void getOffAtNext() {
        Log.d(TAG, "GET OFF AT NEXT");
        NavigationNotification getOffNotification = NavigationNotification.GET_OFF_AT_NEXT_STOP;
        defaultDialogFragment = DefaultDialogFragment.newInstance(true, getString(R.string.got_it), "", getOffNotification.image(),
                getOffNotification.localizedTitle(getApplicationContext()), getOffNotification.localizedMessage(null, getApplicationContext()), DIALOG_GET_OFF);
        defaultDialogFragment.setCancelable(true);
        showTripDialog(defaultDialogFragment, false);
        // The open-gate label is considered only while the selected tab belongs to the current leg
        // and the route has tickets. In every other case it is hidden.
        if (navigationDal != null
                && currentLeg == tabsLegMap.get(tabLayout.getSelectedTabPosition())
                && route.getTickets() != null) {
            hideShowViewX(openGateTV, !navigationDal.currentStateForNeedsToOpenGate());
        }else{
            openGateTV.setVisibility(View.GONE);
        }
        if (mIsStateAlreadySaved) {
            showNotification(getOffNotification.localizedNotificationContent(null, this.getApplicationContext()), NavigationNotification.GET_OFF_AT_NEXT_STOP.getNotificationId());
        }
        Utils.vibrate(getApplicationContext());
    }

    @Override
    public void tripTerminatedByTimeout() {
        timeout = true;
        Log.d(TAG, "Trip Terminated by timeout");
        mFirebaseAnalytics.logEvent("trip_succeeded", new Bundle());
        List<Ticket_DTO> newTickets = null;

        // If GPS is not ok
        if(!hasGpsOk()){
            newTickets = new ArrayList<>();
            //When ending trip without GPS availability, validates all not validated tickets.
            if(navigationDal.getTripRoute() != null){
                for(int i = 0; i<navigationDal.getTripRoute().getLegs().size(); i++){
                    RouteLeg_DTO leg = navigationDal.getTripRoute().getLegs().get(i);
                    if(route.getLegsTickets() != null && route.getLegsTickets().containsKey(i)){
                        List<String> legsTickets = navigationDal.getTripRoute().getLegsTickets().get(i);
                        if(legsTickets != null && legsTickets.size() > 0){
                            for(String ticketId : legsTickets){
                                Ticket_DTO ticket_dto = route.getTickets().get(ticketId);
                                if(ticket_dto != null && ticket_dto.getValidations().isEmpty()){
                                    RouteStop_DTO validatedAt = ticket_dto.getFrom();
                                    ticket_dto.getValidations().add(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
                                    ticket_dto.getValidationStops().add(ticket_dto.getFrom());
                                    Agency_DTO agency = new Agency_DTO();
                                    agency.setName("Example Agency");
                                    agency.setId(-1);
                                    // The agency of the leg's line is preferred, then the ticket's
                                    // first agency, and otherwise a placeholder with id -1.
                                    if(leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().getLine().getAgencies() != null && leg.getRecommendedTransitDetails().getLine().getAgencies().size()>0) {
                                        agency = leg.getRecommendedTransitDetails().getLine().getAgencies().get(0);
                                    } else if (ticket_dto.getAgencies() != null &&  ticket_dto.getAgencies().size()>0){
                                        agency = ticket_dto.getAgencies().get(0);
                                    }
                                    navigationDal.validateTicket(ticket_dto, validatedAt, agency, true);
                                    // Only tickets validated here are collected. The list stays
                                    // null when GPS is fine.
                                    newTickets.add(ticket_dto);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The first argument marks the trip as ended by timeout rather than by arrival.
        showTripEndedDialog(true, null, newTickets);
    }

    @Override
    public void arrivedAtDestination(Direction directionTemp) {
        Log.d(TAG, "Arrived at destination");
        mFirebaseAnalytics.logEvent("trip_succeeded", new Bundle());
        // The direction is kept on the activity after the dialog is shown.
        TripActivity.this.directionTemp = directionTemp;
        showTripEndedDialog(false, directionTemp, null);
    }
}
