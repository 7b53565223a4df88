/*
 * Holds the micromobility screen's state as LiveData and polls Micromobility_WS on a repeating
 * timer. The UI first supplies inputs (map bounds, nearby location, chosen item, active ride)
 * through the setters. Each request method then creates a fresh LiveData, usually starts a
 * UIUpdater that repeats a web-service call, and returns that LiveData. The service reports back
 * through the on… callbacks, which write into whichever LiveData the latest request created.
 * initializeViewModel must run before any request. Each callback must follow its matching request
 * method, because until then its target field is unassigned.
 */
package belnolor.belnolor.home.Micromobility;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import belnolor.belnolor.Errors;
import belnolor.belnolor.SingleLiveEvent;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ChosenMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityItem;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;

public class MicromobilityViewModel extends AndroidViewModel {

    /**
     * Assigned only by initializeViewModel, and dereferenced by every request method and poll
     * task.
     */
    private Micromobility_WS micromobility_ws;

    /**
     * Read on every tick by loadUsers, so a setBounds call between ticks moves the next request's
     * area without restarting the updater.
     */
    private MutableLiveData<PickLatLngBounds> bounds = new MutableLiveData<>();

    private MutableLiveData<MicromobilityItem.Options> micromobilityItemChosen = new MutableLiveData<>(); //FROM UI
    private MutableLiveData<Micromobility_DTO> nearbyMicromobility = new MutableLiveData<>();  //FROM UI
    /**
     * Read on each tick of both end-ride pollers and by endMicromobilityRide, so
     * setActiveMicromobility must be called before those.
     */
    private MutableLiveData<ActiveMicromobility_DTO> activeMicromobility = new MutableLiveData<>();

    //WS RESPONSE VARIABLES
    private MutableLiveData<ArrayList<Micromobility_DTO>> bikes;   //WS RESPONSE
    /**
     * Replaced on each request call, so observers still holding an earlier returned instance
     * receive no further callback values.
     */
    private MutableLiveData<MicromobilityItem> micromobilityItem; //WS RESPONSE
    private MutableLiveData<ChosenMicromobility_DTO> chosenMicromobility; //WS RESPONSE
    private MutableLiveData<EndRideInfo_DTO> endRideInfo; //WS RESPONSE
    private MutableLiveData<EndRideInfo_DTO.Location> endRideChosen; //WS RESPONSE
    private MutableLiveData<Boolean> endTrip; //WS RESPONSE

    /**
     * Slot shared by the location-list poll and the end-ride-info poll; starting either stops
     * whatever this slot held.
     */
    private UIUpdater mUIUpdater;
    /**
     * Slot shared by the location-items poll and the end-location-details poll, with the same
     * replacement rule as slot 0.
     */
    private UIUpdater mUIUpdater2;

    /**
     * Single-shot events filled by onError according to the error type.
     */
    public SingleLiveEvent<Errors> specificMessageError = new SingleLiveEvent<>();
    public SingleLiveEvent<Errors> bannerError = new SingleLiveEvent<>();
    public SingleLiveEvent<Errors> somethingWentWrongException = new SingleLiveEvent<>();

    public static final int INTERVAL = 15000; // Interval in milliseconds (15 seconds)

    public MicromobilityViewModel(Application application) {
        super(application);
    }

    public void initializeViewModel(Micromobility_WS _ws) {
        micromobility_ws = _ws;
    }

    //Called to load locations with vehicles
    public MutableLiveData<ArrayList<Micromobility_DTO>> getMicromobility(Errors errors) {

        bikes = new MutableLiveData<>();
        // Stops the previous slot-0 updater first, so the replaced updater stops instead of
        // polling alongside the new one.
        stopUpdater(0);
        mUIUpdater = new UIUpdater(
                new Runnable() {
                    @Override
                    public void run() {
                        loadUsers(errors);
                    }
                }, INTERVAL
        );

        // Start updates
        mUIUpdater.startUpdates();

        return bikes;
    }

    public MutableLiveData<MicromobilityItem> getMicromobilityInfo(Errors errors) {

        micromobilityItem = new MutableLiveData<>();
        stopUpdater(1);
        mUIUpdater2 = new UIUpdater(
                new Runnable() {
                    @Override
                    public void run() {
                        // nearbyMicromobility is read at each tick rather than captured, so a
                        // newer UI selection is used from the next request on.
                        micromobility_ws.getLocationItems(nearbyMicromobility.getValue(), errors);
                    }
                }, INTERVAL
        );

        // Start updates
        mUIUpdater2.startUpdates();

        return micromobilityItem;
    }

    //Called when a vehicle has been chosen to get info about the vehicle
    public MutableLiveData<ChosenMicromobility_DTO> getChosenMicromobilityInfo(Errors errors) {

        chosenMicromobility = new MutableLiveData<>();
        // A single request with no updater, so no refresh happens. It requires
        // setMicromobilityItemChosen to have been called first.
        micromobility_ws.getItemsInfo(micromobilityItemChosen.getValue().getOperator().getId(),
                micromobilityItemChosen.getValue().getId(), errors);

        return chosenMicromobility;
    }

    public MutableLiveData<EndRideInfo_DTO> getMicromobilityEnd(Errors errors) {

        endRideInfo = new MutableLiveData<>();
        // Reuses slot 0, so starting end-ride polling stops the available-locations poll.
        stopUpdater(0);
        mUIUpdater = new UIUpdater(
                new Runnable() {
                    @Override
                    public void run() {
                        micromobility_ws.endRideInfo(activeMicromobility.getValue().getRideId(),
                                "", activeMicromobility.getValue().getOperator().getId(), errors);
                    }
                }, INTERVAL
        );

        // Start updates
        mUIUpdater.startUpdates();

        return endRideInfo;
    }

    public MutableLiveData<EndRideInfo_DTO.Location> getMicromobilityEndInfo(Errors errors, EndRideInfo_DTO.Location endRideInfoSelected) {

        endRideChosen = new MutableLiveData<>();
        stopUpdater(1);
        mUIUpdater2 = new UIUpdater(
                new Runnable() {
                    @Override
                    public void run() {
                        // The selected location is captured once per call, while the operator id
                        // is re-read from activeMicromobility on every tick.
                        micromobility_ws.endRideInfoDetails(endRideInfoSelected, activeMicromobility.getValue().getOperator().id, errors);
                    }
                }, INTERVAL
        );

        // Start updates
        mUIUpdater2.startUpdates();

        return endRideChosen;
    }

    public MutableLiveData<Boolean> endMicromobilityRide(Errors errors, int position) {

        endTrip = new MutableLiveData<>();
        // position indexes the docks of the last location delivered to endRideChosen. That
        // requires getMicromobilityEndInfo to have run and its callback to have arrived, with
        // position inside that dock list.
        micromobility_ws.endMicromobilityRide(activeMicromobility.getValue().getRideId(),
        endRideChosen.getValue().getDocks().get(position).getId(), endRideChosen.getValue().getId(),
        errors);

        return endTrip;
    }

    /**
     * A null slot is simply skipped. For example, stopUpdater(0) before getMicromobility does
     * nothing. Only 0, 1 and 3 have any effect.
     */
    public void stopUpdater(int whichStop) {
        //0-> stop just mUIUpdater
        //1-> stop just mUIUpdater2
        //3-> stop all

        if(whichStop == 0) {
            if (mUIUpdater != null) {
                mUIUpdater.stopUpdates();
                return;
            }
        }
        if(whichStop == 1) {
            if (mUIUpdater2 != null) {
                mUIUpdater2.stopUpdates();
                return;
            }
        }
        if(whichStop == 3) {
            if (mUIUpdater != null) {
                mUIUpdater.stopUpdates();
            }
            if (mUIUpdater2 != null) {
                mUIUpdater2.stopUpdates();
            }
        }
    }

    /**
     * Restarts the existing updater objects instead of building new ones, so they keep the errors
     * object and arguments captured when they were created.
     */
    public void startUpdates() {

        if (mUIUpdater != null) {
            mUIUpdater.startUpdates();
        }

        if (mUIUpdater2 != null) {
            mUIUpdater2.startUpdates();
        }
    }


    private void loadUsers(Errors errors) {

        // Passes the current bounds, which may still be null if setBounds was never called.
        micromobility_ws.getAvailableLocations(bounds.getValue(), errors);
    }

    public void onMicromobilityLocations(ArrayList<Micromobility_DTO> mmList) {

        // Like the other LiveData writes here, setValue must run on the main thread, and bikes
        // only exists after getMicromobility has run.
        bikes.setValue(mmList);
    }

    //getting info from WS
    public void onMicromobilityLocationsItems(MicromobilityItem item) {

        micromobilityItem.setValue(item);
    }

    //getting info from WS
    public void onMicromobilityInfo(ChosenMicromobility_DTO mmInfo) {

        chosenMicromobility.setValue(mmInfo);
    }

    //getting info from WS
    public void onEndMicromobilityInfo(EndRideInfo_DTO mmInfo) {

        endRideInfo.setValue(mmInfo);
    }

    //getting info from WS
    public void onEndMicromobilityInfo(EndRideInfo_DTO.Location locationInfo) {
        endRideChosen.setValue(locationInfo);
    }

    //getting info from WS
    public void onEndRide() {
        endTrip.setValue(true);
    }

    //getting info from UI
    public void setNearbyMicromobility(Micromobility_DTO nearMM) {

        nearbyMicromobility.setValue(nearMM);
    }

    //getting info from UI
    public void setBounds(PickLatLngBounds bounds) {

        this.bounds.setValue(bounds);
    }

    //getting info from UI
    public void setMicromobilityItemChosen(MicromobilityItem.Options itemOptions) {

        micromobilityItemChosen.setValue(itemOptions);
    }

    public void setActiveMicromobility(ActiveMicromobility_DTO active) {

        activeMicromobility.setValue(active);
    }

    public Micromobility_DTO getNearbyMicromobility() {
        return nearbyMicromobility.getValue();
    }

    public ArrayList<Micromobility_DTO> getBikes() {

        // Returns null until the first locations response arrives.
        return bikes.getValue();
    }

    public MicromobilityItem getMicromobilityItem() {

        return micromobilityItem.getValue();
    }

    public MutableLiveData<MicromobilityItem> getMicromobilityItemLiveData() {

        // Returns the instance created by the most recent getMicromobilityInfo call, which changes
        // on every such call.
        return micromobilityItem;
    }

    public MutableLiveData<EndRideInfo_DTO.Location> getEndRideChosenLiveData() {

        return endRideChosen;
    }

    public MicromobilityItem.Options getMicromobilityItemChosen() {

        return micromobilityItemChosen.getValue();
    }

    public ActiveMicromobility_DTO getActiveMicromobility() {
        return activeMicromobility.getValue();
    }

    public void onError(Errors error) {

        // Error types other than these three are dropped without any event.
        if (error.getErrorType() == Errors.ErrorType.SpecificMessageError) {
            specificMessageError.setValue(error);
        } else if(error.getErrorType() == Errors.ErrorType.BannerError){
            bannerError.setValue(error);
        } else if (error.getErrorType() == Errors.ErrorType.SomethingWentWrongException){
            somethingWentWrongException.setValue(error);
        }
    }

    public void reset() {
        // Stops both slots but keeps the updater objects, so a later startUpdates can resume them.
        stopUpdater(3);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops both pollers so no web-service calls continue after the ViewModel is destroyed.
        stopUpdater(3);
    }
}
