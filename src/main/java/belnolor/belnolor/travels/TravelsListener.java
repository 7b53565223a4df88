/*
 * Callbacks through which the travels screens pass user actions and loaded data (clicked
 * activities, routes, tickets and saved trips, activities nearing expiry, trip warnings, tab
 * visibility) to whatever implements them.
 */
package belnolor.belnolor.travels;

import java.util.List;

import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;

public interface TravelsListener {

    public void onTravelsClick();

    public void onScheduledActivityClick(ScheduledActivity_DTO item);

    public void onNextActivitiesToExpire(List<ScheduledActivity_DTO> activities);

    public void onScheduledRouteClick(Route_DTO mRoute);

    public void onTripWarnings(List<Notification_WS_DTO> list);

    public void onArchivedRouteClick(SavedRoute_DTO tripClicked);

    public void showTabLayout(boolean show);

    /**
     * A ticket click carries the route, a position, the transit details and a source string
     * together.
     */
    public void onTicketClick(Route_DTO mRoute, int position, RouteTransitDetails_DTO mTransit, String source);

    public void onScheduledTicketsClick(Route_DTO mRoute);

    public void onPlanTripClick();

    public void onInfo();
}
