/*
 * Holds the home screen's navigation state: a LiveData of the current MainState, which starts at
 * HOME, plus the state it replaced, saved map states for HOME and STOP_TRIPS, the last nearby
 * stop, and a rejected-terms flag. Screens read and write these through the getters. Map states
 * are stored under the state each MapState reports about itself.
 */
package belnolor.belnolor;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import belnolor.belnolor.dto.MainMapStates;
import belnolor.belnolor.home.HomeMainFragment;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;

public class MainViewModel extends ViewModel {

    private HomeMainFragment.MainState previousState;
    private MutableLiveData<HomeMainFragment.MainState> currentStateLiveData = new MutableLiveData<>();
    private MainMapStates mainMapStates = new MainMapStates();
    private NearbyStop_DTO stopDto;
    private MutableLiveData<Boolean> rejectedTerms = new MutableLiveData<>(false);


    public MainViewModel() {
        currentStateLiveData.setValue(HomeMainFragment.MainState.HOME);
    }

    public MutableLiveData<HomeMainFragment.MainState> getCurrentStateLiveData() {
        return currentStateLiveData;
    }

    public MainMapStates getMainMapStates() {
        return mainMapStates;
    }

    public void setMainMapStates(MainMapStates mainMapStates) {
        this.mainMapStates = mainMapStates;
    }

    /**
     * Returns null for any state other than HOME and STOP_TRIPS, and also when mainMapStates has
     * been set to null, because the resulting NullPointerException is swallowed.
     */
    public MainMapStates.MapState getMainMapStateForState(HomeMainFragment.MainState mainFragmentType) {
        try {
            if (mainFragmentType == HomeMainFragment.MainState.HOME) {
                return mainMapStates.getHomeState();
            } else if (mainFragmentType == HomeMainFragment.MainState.STOP_TRIPS) {
                return mainMapStates.getStopTripsState();
            }
        } catch (NullPointerException ignore) {
        }
        return null;
    }

    /**
     * Stores the map state under the state it reports; a map state for any state other than HOME
     * or STOP_TRIPS is dropped.
     */
    public void setMainMapStateForState(MainMapStates.MapState mapState) {
        if (mapState.getState() == HomeMainFragment.MainState.HOME) {
            mainMapStates.setHomeState(mapState);
        } else if (mapState.getState() == HomeMainFragment.MainState.STOP_TRIPS) {
            mainMapStates.setStopTripsState(mapState);
        }
    }

    public void setLastStop(NearbyStop_DTO stopDto) {
        this.stopDto = stopDto;
    }

    public NearbyStop_DTO getLastStop() {
        return this.stopDto;
    }

    public void setCurrentState(HomeMainFragment.MainState mainFragmentType) {
        // Captures the old value before setValue replaces it, so switching from HOME to STOP_TRIPS
        // leaves previousState at HOME. setValue must be called on the main thread.
        previousState = currentStateLiveData.getValue();
        currentStateLiveData.setValue(mainFragmentType);
    }

    public HomeMainFragment.MainState getCurrentState() {
        return currentStateLiveData.getValue();
    }

    public HomeMainFragment.MainState getPreviousState() {
        return previousState;
    }

    public MutableLiveData<Boolean> getRejectedTerms() {
        return rejectedTerms;
    }
}
