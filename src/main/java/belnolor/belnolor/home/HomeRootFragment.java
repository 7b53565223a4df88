/*
 * Hosts the home tab's child fragments in the root_frame container and passes the activity's calls
 * on to the current HomeFragment_v2. onCreateView either adds a home fragment or adopts the one
 * the child fragment manager already holds. startInitialTransaction swaps a fresh home fragment
 * into the frame. editShortCutsTransaction swaps in a SearchFragment on the back stack. Each of
 * these sets isOnInitialState to match. Nearly all other public methods forward to homeFragment
 * and do nothing when it is null.
 */
package belnolor.belnolor.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.search.SearchFragment;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.BaseFragment;

public class HomeRootFragment extends BaseFragment {

    /**
     * Set only by onCreateView and startInitialTransaction. It stays null on a new instance whose
     * root_frame holds some other fragment type, and then every forwarding method below is a
     * no-op.
     */
    HomeFragment_v2 homeFragment;
    /**
     * Assigned only by editShortCutsTransaction, each time to a new SearchFragment.
     */
    SearchFragment searchFragment;
    /**
     * Starts true, is set true by startInitialTransaction and false by editShortCutsTransaction.
     * setOnInitialState can override it without any fragment change.
     */
    private boolean isOnInitialState = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Adds a new HomeFragment_v2 only when root_frame holds no fragment, else reuses the one there.
        View v = inflater.inflate(R.layout.root_fragment, container, false);

        // After a configuration change the child fragment manager restores its fragments by
        // itself, so checking first keeps a second HomeFragment_v2 from being stacked on the
        // restored one.
        Fragment current = getChildFragmentManager().findFragmentById(R.id.root_frame);
        if (current == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            homeFragment = new HomeFragment_v2();
            transaction.add(R.id.root_frame,homeFragment);
            transaction.commit();
        } else if (current instanceof HomeFragment_v2) {
            homeFragment = (HomeFragment_v2) current;
        }

        return v;
    }

    /**
     * Uses replace rather than add, so whatever fragment occupies root_frame is removed and a new
     * HomeFragment_v2 starts with none of the old instance's state. It is not put on the back
     * stack, so back cannot return to the replaced fragment.
     */
    public void startInitialTransaction() {

        // Skips the transaction entirely while the fragment is not attached to an activity.
        if(getActivity() != null && getChildFragmentManager() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            homeFragment = new HomeFragment_v2();
            transaction.replace(R.id.root_frame, homeFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            isOnInitialState = true;
        }
    }
    /**
     * This and the forwarding methods after it pass their arguments straight through. Calls made
     * while homeFragment is null are dropped silently.
     */
    public void checkForChanges(boolean isPreload) {
        if (homeFragment != null) {
            homeFragment.checkForChanges(isPreload);
        }
    }
    public void setNextActivitiesToExpire(){
        if(homeFragment!=null){
            homeFragment.setNextActivitiesToExpire();
        }
    }
    public void checkForUpcomingTrips(){
        if(homeFragment!=null){
            homeFragment.checkForUpcomingTrips();
        }
    }
    public void checkTravelCards(){
        if(homeFragment!=null){
            homeFragment.checkTravelCards();
        }
    }
    public void hideGaveta(int i) {
        if (homeFragment != null){
            homeFragment.hideGaveta(i);
        }
    }
    public void setRefreshNearbyAlarmReturn() {

    }
    /**
     * addToBackStack(null) lets a back press pop the SearchFragment and restore the previous
     * fragment in root_frame. homeFragment is not cleared here, so forwarding calls still reach
     * the previous home instance.
     */
    public void editShortCutsTransaction() {
        if(getActivity() != null && getChildFragmentManager() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            searchFragment = new SearchFragment();
            transaction.replace(R.id.root_frame, searchFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
            isOnInitialState = false;
        }
    }

    public boolean isOnInitialState() {
        return isOnInitialState;
    }

    /**
     * Changes only the flag; the fragment shown in root_frame stays as it is.
     */
    public void setOnInitialState(boolean onInitialState) {
        isOnInitialState = onInitialState;
    }

    public void hideBottomSheet(int waitTime) {
        if(homeFragment!=null){
            homeFragment.hideBottomSheet(waitTime);
        }
    }

    public void addFavorite(Place_DTO.MyPlace myPlace) {
        if (homeFragment != null)
            homeFragment.addFavorite(myPlace);
    }

    public void setBottomSheetState(int state) {
        if (homeFragment!=null)
            homeFragment.setBottomSheetState(state);
    }

    public void showEventsButton(int visibility, boolean isPermanentEventsAvailable) {
        if (homeFragment!=null)
            homeFragment.showEventsButton(visibility, isPermanentEventsAvailable);
    }

    public void drawMyLocation() {
        if (homeFragment!=null)
            homeFragment.drawMyLocation();
    }

    public void loadMapStyleHome() {
        if (homeFragment!=null)
            homeFragment.loadMapStyleHome();
    }

    public void getCenterIV() {
        if (homeFragment!=null)
            homeFragment.getCenterIV();
    }

    public void showSelectedLocation() {
        if (homeFragment!=null)
            homeFragment.showSelectedLocation();
    }

    public void drawSelectedPositionOnMap() {
        if (homeFragment!=null)
            homeFragment.drawSelectedPositionOnMap();
    }

    public void requestLocationPermission() {
        if (homeFragment!=null)
            homeFragment.requestLocationPermission();
    }

    public void dismissDialog(AlertDialog dialog) {
        if (homeFragment!=null)
            homeFragment.dismissDialog(dialog);
    }

    public void onMapLoaded() {
        if (homeFragment!=null)
            homeFragment.onMapLoaded();
    }

    public void checkActiveParkings() {
        if (homeFragment!=null)
            homeFragment.checkActiveParkings();
    }

    public void checkActiveMicromobility() {
        if (homeFragment!=null)
            homeFragment.checkActiveMicromobility();;
    }

    public void openActiveMicromobility(ActiveMicromobility_DTO activeMicromobility) {
        if (homeFragment!=null)
            homeFragment.openActiveMicromobility(activeMicromobility);
    }

    public void openActivePark(ActiveParking_DTO activePark) {
        if (homeFragment!=null)
            homeFragment.openActivePark(activePark);
    }

    public void bottomSheetAnimationComplete() {
        if (homeFragment!=null)
            homeFragment.bottomSheetAnimationComplete();
    }

    public void setStop(NearbyStop_DTO nearbyStop_dto, List<VehicleByStop_DTO> arrivalTimes, String errorOrigin) {
        if (homeFragment!=null)
            homeFragment.setStop(nearbyStop_dto, arrivalTimes, errorOrigin);
    }

    public void setStopTripsDetails(NearbyStop_DTO nearbyStop, VehicleByStop_DTO arrivalTime) {
        if (homeFragment!=null)
            homeFragment.setStopTripsDetails(nearbyStop, arrivalTime);
    }

    /**
     * Returns null whenever no home fragment is set, as well as whenever the home fragment itself
     * returns null.
     */
    @Nullable
    public NearbyStop_DTO getNearbyStop() {
        if (homeFragment != null) {
            return homeFragment.getNearbyStop();
        }

        return null;
    }

    public void hideStopTrips() {
        if (homeFragment != null)
            homeFragment.hideStopTrips();
    }

    public void openStops() {
        if (homeFragment != null)
            homeFragment.openStops();
    }

    public void closeStopTripDetails_() {
        if (homeFragment != null)
            homeFragment.closeStopTripDetails_();
    }

    public void showStopTrip(VehicleByStop_DTO vehicleByStop, VehicleByRoute_DTO vehicleByRoute, boolean hasNotifications, List<VehicleByRoute_DTO> arrivalTimesByTrip, NearbyStop_DTO nearbyStop_dto) {
        if (homeFragment != null)
            homeFragment.showStopTrip(vehicleByStop, vehicleByRoute, hasNotifications, arrivalTimesByTrip, nearbyStop_dto);
    }

    public void showStopTripsLoading() {
        if (homeFragment != null)
            homeFragment.showStopTripsLoading();
    }

    public void onErrorTrips() {
        if (homeFragment != null)
            homeFragment.onErrorTrips();
    }

    /**
     * When a home fragment exists, its answer is returned as is and the base class handling is
     * skipped. The base class handles back only when homeFragment is null.
     */
    @Override
    public boolean onBackPressed(){

        if (homeFragment!=null)
            return homeFragment.onBackPressed();

        return super.onBackPressed();
    }

    public void checkNearbyStopsVisibility() {
        if (homeFragment!=null)
            homeFragment.checkNearbyStopsVisibility();
    }

    public void closeStopTripsSheet() {
        if (homeFragment != null)
            homeFragment.closeStopTripsSheet();
    }

    public void updateSavedStop() {
        if (homeFragment != null)
            homeFragment.updateSavedStop();
    }

    public void openHalfBottomSheet(boolean isTripPlanning) {
        if (homeFragment != null)
            homeFragment.openHalfBottomSheet(isTripPlanning);
    }

    public void drawThisLocation(Polyline myLocation) {
        if (homeFragment!=null)
            homeFragment.drawThisLocation(myLocation);
    }
}
