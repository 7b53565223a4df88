/*
 * Derives realtime information for routes from their departure times. getRealtimeStatus classifies
 * a single RouteDate_DTO against the clock and its schedule, and getRouteRealtimeStatus applies it
 * leg by leg. hasRealtime checks whether any transit leg has a realtime departure, and the two
 * getArrivalRealtime overloads shift the last leg's scheduled arrival by the summed departure
 * deviations. getStrongestLevel reduces a list of alerts to one level, and every leg-based method
 * skips walking legs and legs without recommended transit details.
 */
package belnolor.belnolor.realtime;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;

public class RealtimeUtils {

    /**
     * A realtime in the past gives DEPARTED_ON_TIME only when it equals the schedule exactly, else
     * DEPARTED_DELAYED_AHEAD. A future one is ON_TIME when equal, and AHEAD or DELAYED when more
     * than 60000 ms off. A smaller gap reaches the final SCHEDULED: with 10:00:00 scheduled,
     * 10:00:30 gives SCHEDULED and 10:01:30 gives DELAYED.
     */
    public static RealtimeStatus getRealtimeStatus(RouteDate_DTO date){
        if (date.getRealtime()!=null){
            if(date.getRealtime().getTime() < System.currentTimeMillis()) {
                if(date.getRealtime().equals(date.getDate()))
                    return RealtimeStatus.DEPARTED_ON_TIME;
                else
                    return RealtimeStatus.DEPARTED_DELAYED_AHEAD;
            }
            else if (date.getRealtime().equals(date.getDate()))
				return RealtimeStatus.ON_TIME;
            // More than one minute off the schedule
            else if (date.getRealtime().getTime() < date.getDate().getTime() - 60000L)
                return RealtimeStatus.AHEAD;
            else if (date.getRealtime().getTime() > date.getDate().getTime() + 60000L)
                return RealtimeStatus.DELAYED;
        }
        else{
            // Without realtime, a past scheduled date gives DEPARTED_SCHEDULED, and a future or
            // null date gives SCHEDULED.
            if (date.getDate()!=null && date.getDate().getTime()<System.currentTimeMillis())
                return RealtimeStatus.DEPARTED_SCHEDULED;
            else
                return RealtimeStatus.SCHEDULED;
        }
        return RealtimeStatus.SCHEDULED;
    }

    /**
     * Returns true at the first non-walking leg whose recommended details carry a realtime
     * departure; a route with no legs gives false.
     */
    public static boolean hasRealtime(Route_DTO route){
    	for (int i=0; i<route.getLegs().size(); i++) {
			if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
					route.getLegs().get(i).getRecommendedTransitDetails() != null &&
					route.getLegs().get(i).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null) {
				return true;
			}
		}
		return false;
	}

    public static RealtimeStatus getRouteRealtimeStatus(Route_DTO route){
    	// Starting at ON_TIME means a route without matching legs counts as on time. In each
    	// transit leg, only the first option with a realtime departure still in the future is
    	// classified. Any status other than ON_TIME, including SCHEDULED for a deviation under a
    	// minute, is returned at once, while ON_TIME moves on to the next leg.
    	RealtimeStatus res = RealtimeStatus.ON_TIME;
    	for (int i=0; i<route.getLegs().size(); i++)
    		if (route.getLegs().get(i).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails()!=null){
    			for(int j=0; j<route.getLegs().get(i).getTransitDetailsList().size(); j++){
    				RouteTransitDetails_DTO transitDetails = route.getLegs().get(i).getTransitDetailsList().get(j);
    				//First option with a real-time departure still in the future
					if (transitDetails.getDepartureTime().getRealtime()!=null && transitDetails.getDepartureTime().getRealtimeCalendar().getTimeInMillis() > System.currentTimeMillis()) {
						res = RealtimeUtils.getRealtimeStatus(transitDetails.getDepartureTime());
						if (res!=RealtimeStatus.ON_TIME)
							return res;
						break;
					}
				}

			}
    	return res;
    }

    /**
     * Returns the arrival date real-time taking into account the real-time of each leg before
     */
    public static Date getArrivalRealtime(Route_DTO route){
        // Each transit leg adds the realtime departure of its first option that has one, minus the
        // scheduled departure of the leg's recommended details. Deviations of +120000 ms and
        // -60000 ms move the final arrival one minute later.
        int totalTime = 0;
        for(int i=0; i<route.getLegs().size(); i++)
            if (route.getLegs().get(i).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails()!=null){//transit leg
                for(int j=0; j<route.getLegs().get(i).getTransitDetailsList().size(); j++){
                    RouteTransitDetails_DTO transitDetails = route.getLegs().get(i).getTransitDetailsList().get(j);
                    if (transitDetails.getDepartureTime().getRealtime()!=null){
                        totalTime+=transitDetails.getDepartureTime().getRealtime().getTime() - route.getLegs().get(i).getRecommendedTransitDetails().getDepartureTime().getDate().getTime();
                        break; //only the first option with real-time counts
                    }
                }
            }
        // The sum is added to the last leg's scheduled arrival, so the route needs at least one
        // leg or this index is out of range.
        Calendar res = route.getLegs().get(route.getLegs().size()-1).getArrivalTime().getCalendar();
        res.add(Calendar.MILLISECOND, totalTime);
        return res.getTime();
    }

    /**
     * Returns the arrival date real-time taking into account the real-time of each leg before,
     * using the transit details with the given id
     */
    public static Date getArrivalRealtime(Route_DTO route, String id){
        // Unlike the other overload, each transit leg uses the details matching id, and the
        // deviation is measured against that option's own scheduled departure; legs whose realtime
        // equals the schedule add nothing.
        int totalTime = 0;
        for(int i=0; i<route.getLegs().size(); i++)
            if (route.getLegs().get(i).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails()!=null){//transit leg
                RouteTransitDetails_DTO transitDetails = route.getLegs().get(i).getTransitDetailsForId(id);
                if (transitDetails.getDepartureTime().getRealtime()!=null && !transitDetails.getDepartureTime().getDate().equals(transitDetails.getDepartureTime().getRealtime()))
                    totalTime+=transitDetails.getDepartureTime().getRealtime().getTime() - transitDetails.getDepartureTime().getDate().getTime();
            }
        Calendar res = route.getLegs().get(route.getLegs().size()-1).getArrivalTime().getCalendar();
        res.add(Calendar.MILLISECOND, totalTime);
        return res.getTime();
    }

    /**
     * Given a list of alerts, it returns the strongest level
     * If receive an empty list, it will return information level
     * @return the strongest level (INFORMATION, YELLOW, RED)
     */
    public static RealtimeWarning_DTO.Level getStrongestLevel(List<Notification_WS_DTO> notifications){
    	// RED ends the scan at once, YELLOW is kept unless a later RED appears, and INFORMATION
    	// changes nothing. INFORMATION, YELLOW, INFORMATION gives YELLOW, and other level values
    	// pass the switch unchanged.
    	RealtimeWarning_DTO.Level res = RealtimeWarning_DTO.Level.INFORMATION;
    	for (RealtimeWarning_DTO alert : notifications){
    		switch (alert.getLevel().getLevel()){
				case INFORMATION:
					break;
				case YELLOW:
					res = RealtimeWarning_DTO.Level.YELLOW;
					break;
				case RED:
					return RealtimeWarning_DTO.Level.RED;
			}
		}
    	return res;
	}
}
