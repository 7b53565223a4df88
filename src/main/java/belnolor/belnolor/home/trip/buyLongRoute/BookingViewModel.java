/*
 * Holds the state of one long-route booking in progress: the outbound and return routes, the
 * per-passenger details and the option-availability maps for each direction, and the two schedule
 * ids. getInstance keeps one process-wide instance, so every screen that takes its model from
 * getInstance reads and writes the same data instead of getting a fresh ViewModel for itself.
 * Fields are public, and each setter only stores the reference it is given, so callers that mutate
 * a list they passed in change the booking state directly.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Map;

import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionAvailability_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;

public class BookingViewModel extends ViewModel {

    /**
     * Static, so it outlives any Activity or ViewModelStore; nothing in this class resets it, so
     * values stay until a setter overwrites them.
     */
    private static BookingViewModel instance;

    /**
     * Public, so code that constructs the class directly gets a separate instance that does not
     * share data with getInstance.
     */
    public BookingViewModel() {

    }

    /**
     * Synchronized so that two threads calling at first use cannot each create an instance; the
     * object is built lazily on the first call.
     */
    public synchronized static BookingViewModel getInstance() {
        if (instance == null) {
            instance = new BookingViewModel();
        }
        return instance;
    }

    public Route_DTO route;

    public Route_DTO returnRoute;

    public List<PassengerLegDetails_DTO> goPassengerDetailsList;

    public List<PassengerLegDetails_DTO> returnPassengerDetailsList;

    /**
     * Each direction keeps a list of maps keyed by Integer; the return-direction counterpart is
     * the next field, and the two are never kept in step by this class.
     */
    public List<Map<Integer, OptionAvailability_DTO>> goLegsOptionsAvailability;
    public List<Map<Integer, OptionAvailability_DTO>> returnLegsOptionsAvailability;

    /**
     * Schedule id for the outbound trip; returnScheduleId below holds the one for the return trip.
     */
    public String scheduleId;

    public String returnScheduleId;



    public Route_DTO getRoute() {
        return route;
    }

    public void setRoute(Route_DTO route) {
        this.route = route;
    }

    public Route_DTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(Route_DTO returnRoute) {
        this.returnRoute = returnRoute;
    }

    public List<PassengerLegDetails_DTO> getGoPassengerDetailsList() {
        return goPassengerDetailsList;
    }

    public void setGoPassengerDetailsList(List<PassengerLegDetails_DTO> goPassengerDetailsList) {
        this.goPassengerDetailsList = goPassengerDetailsList;
    }

    public List<PassengerLegDetails_DTO> getReturnPassengerDetailsList() {
        return returnPassengerDetailsList;
    }

    public void setReturnPassengerDetailsList(List<PassengerLegDetails_DTO> returnPassengerDetailsList) {
        this.returnPassengerDetailsList = returnPassengerDetailsList;
    }

    public List<Map<Integer, OptionAvailability_DTO>> getGoLegsOptionsAvailability() {
        return goLegsOptionsAvailability;
    }

    public void setGoLegsOptionsAvailability(List<Map<Integer, OptionAvailability_DTO>> goLegsOptionsAvailability) {
        this.goLegsOptionsAvailability = goLegsOptionsAvailability;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getReturnScheduleId() {
        return returnScheduleId;
    }

    public void setReturnScheduleId(String returnScheduleId) {
        this.returnScheduleId = returnScheduleId;
    }

    public List<Map<Integer, OptionAvailability_DTO>> getReturnLegsOptionsAvailability() {
        return returnLegsOptionsAvailability;
    }

    public void setReturnLegsOptionsAvailability(List<Map<Integer, OptionAvailability_DTO>> returnLegsOptionsAvailability) {
        this.returnLegsOptionsAvailability = returnLegsOptionsAvailability;
    }
}
