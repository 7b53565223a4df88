/*
 * Contract through which home screen components drive their host. It covers trips, favourites,
 * stops, the bottom sheet, FAB visibility, status bar colour, pending intents, tickets and
 * invitations. Because it extends MainListener, implementers also provide the toolbar, Wi-Fi
 * status and the no-connection dialog.
 */
package belnolor.belnolor.listeners;

import android.content.Intent;

import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;
import belnolor.belnolor.trip.Place_DTO;

public interface HomeListener extends MainListener {


    void onTripWarningsClick();

    void onEditShortCuts();

    void onHomeClick();

    void startTrip(Route_DTO routeDTO);

    /**
     * This is the only member declared here that returns a value; it hands the host's Intent to
     * callers.
     */
    Intent getIntent();

    void hideBottomSheet(int scrollY);

    void setBottomSheetState(int state);

    void openStops();

    void startActivityTrip();

    void addFavorite(Place_DTO.MyPlace myFav);

    void onAddedFavorite(Place_DTO.MyPlace myFav);

    void updateSavedStop();

    void deleteFavorite(Place_DTO.MyPlace myFav);

    void setRefreshNearbyAlarmReturn();

    void showPromoCard();

    void showEventsButton(int event_type, boolean isCreditClicked);

    void closeStopTripDetails_();

    void closeStopTrips();

    void showHideFab(boolean show);

    void setStatusBarColor(int color);

    void checkForLiveTrip();

    void checkForOpenLocation();

    void hideGaveta(int state);

    /**
     * Takes a stop with a type string, whereas setStopTripsDetails below pairs a stop with a
     * VehicleByStop_DTO.
     */
    void setStop(NearbyStop_DTO stop, String type);

    void setStopTripsDetails(VehicleByStop_DTO vehicleByStop, NearbyStop_DTO stop);

    void openHalfBottomSheet(boolean touchOutside);

    void checkForScheduleNotification();

    void checkForPendingIntent();

    void setIntentAction(String intent);

    void onTicketClick(ScheduledActivity_DTO trip);

    void bottomSheetAnimationComplete();

    void declineInvitation(Invitation_DTO invDto);

    void acceptInvitation(Invitation_DTO invDto);


    void onReady();
}
