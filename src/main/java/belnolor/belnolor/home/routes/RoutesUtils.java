/*
 * Provides the default route filters and the sort orders for route lists and scheduled items, as
 * static helpers with no shared state. resetFilters wipes the routes preferences, writes the
 * default filter values and returns an Intent carrying the same defaults so a caller can re-run a
 * search with them. The comparators order Route_DTO, RoutesResponse_DTO and Scheduled_DTO values
 * by time, then duration, then transfers, then price. In every price step, a price of -1 means no
 * computed price and pushes that item toward the end. getTicketsComparator ranks routes with a
 * fare on each non-walking leg first, then hands off to the comparator chosen by a SortOptions
 * value.
 */
package belnolor.belnolor.home.routes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Comparator;

import belnolor.belnolor.dto.PreferencesTransport_DTO;
import belnolor.belnolor.dto.PublicTransportPreferences_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.home.routes.adapters.RoutesAdapter;
import belnolor.belnolor.home.routes.dtos.RoutesResponse_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.dto.Scheduled_DTO;

public class RoutesUtils {

    /**
     * Builds the defaults on a PreferencesTransport_DTO and then writes them twice, once to
     * SharedPreferences and once as Intent extras, so the saved filters and the returned Intent
     * agree. It uses the same keys in both places, TRANSFERS as the sort order and every public
     * transport mode switched on.
     */
    public static Intent resetFilters(Context context){

        PreferencesTransport_DTO preferencesTransport_dto = new PreferencesTransport_DTO();

        //default values
        preferencesTransport_dto.setWalkingDistance(4000);
        preferencesTransport_dto.setWheelchair(false);
        preferencesTransport_dto.setCar(false);
        preferencesTransport_dto.setPublicTransport(true);
        preferencesTransport_dto.setCarShare(false);
        preferencesTransport_dto.setBycicle(false);
        preferencesTransport_dto.setPublicTransportPreferences(new PublicTransportPreferences_DTO(true, true,
                true, true, true, true, true));
        preferencesTransport_dto.setHighways(true);
        preferencesTransport_dto.setTolls(true);
        preferencesTransport_dto.setParkingLots(true);

        // MODE_PRIVATE keeps the file readable only by this app; the file name is shared with
        // RoutesActivity, which reads the same keys.
        SharedPreferences preferences =
                context.getSharedPreferences(RoutesActivity.ROUTES_PREFERENCES, Context.MODE_PRIVATE);
        // clear() is queued before the puts in the same editor. When the edit is applied, the
        // clear runs first, so keys not written below are removed rather than left with older
        // values.
        SharedPreferences.Editor editor = preferences.edit();

        //cleans shared preferences
        editor.clear();

        //default values
        editor.putBoolean(RoutesActivity.CAR_KEY, false);

        editor.putBoolean(RoutesActivity.PUBLIC_TRANSPORT_KEY, true);
        editor.putBoolean(RoutesActivity.TRAIN_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.TRAM_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.SUBWAY_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.FERRY_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.FUNICULAR_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.BUS_SHARE_KEY, true);
        editor.putBoolean(RoutesActivity.CABLECAR_SHARE_KEY, true);

        editor.putBoolean(RoutesActivity.CAR_SHARE_KEY, false);
        editor.putBoolean("highwaysKey", true);
        editor.putBoolean("tollsKey", true);
        editor.putBoolean("parkingKey", true);
        editor.putBoolean("bycicleKey", false);


        editor.putBoolean("wheelchairKey", false);
        editor.putString(RoutesActivity.SORT_KEY, RoutesAdapter.SortOptions.TRANSFERS.toString());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a reader in the same process sees the defaults as soon as this returns.
        editor.apply();
        //saves update intent to apply filters to new routes

        Intent data = new Intent();
        data.putExtra(RoutesActivity.CAR_KEY, preferencesTransport_dto.isCar());

        data.putExtra(RoutesActivity.PUBLIC_TRANSPORT_KEY, preferencesTransport_dto.isPublicTransport());
        data.putExtra(RoutesActivity.TRAIN_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isTrain());
        data.putExtra(RoutesActivity.TRAM_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isTram());
        data.putExtra(RoutesActivity.SUBWAY_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isSubway());
        data.putExtra(RoutesActivity.FERRY_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isFerry());
        data.putExtra(RoutesActivity.FUNICULAR_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isFunicular());
        data.putExtra(RoutesActivity.BUS_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isBus());
        data.putExtra(RoutesActivity.CABLECAR_SHARE_KEY, preferencesTransport_dto.getPublicTransportPreferences().isCableCar());

        data.putExtra(RoutesActivity.CAR_SHARE_KEY, preferencesTransport_dto.isCarShare());
        data.putExtra("highwaysKey", preferencesTransport_dto.isHighways());
        data.putExtra("tollsKey", preferencesTransport_dto.isTolls());
        data.putExtra("parkingKey", preferencesTransport_dto.isParkingLots());
        data.putExtra("walkingKey", preferencesTransport_dto.isWalking());
        data.putExtra("bycicleKey", preferencesTransport_dto.isBycicle());
        data.putExtra(RoutesActivity.SORT_KEY, RoutesAdapter.SortOptions.TRANSFERS.toString());
        data.putExtra("wheelchairKey", preferencesTransport_dto.isWheelchair());
        return data;
    }

    /**
     * Returns the epoch millisecond time used to order a scheduled item. For a trip, it uses the
     * departure of the first transit leg when that leg has a fare with a seat, and otherwise the
     * departure of the first leg of any kind. For an activity, it returns the sentinel -1 for a
     * past activity whose first fare has no ticket validations. It needs a trip route with at
     * least one leg and an activity with at least one fare.
     */
    private static long getScheduledTime(Scheduled_DTO dto){
        if(dto.getType() == Scheduled_DTO.Type.TRIP){
            Route_DTO route = dto.getRouteDto();

            Fare_DTO fare = null;

            // The nested checks skip trips with no transit legs or no recommended details; fare
            // then stays null and the code falls back to legs().get(0).
            if(route.getTransitLegs().size() > 0)
                if(route.getTransitLegs().get(0).getRecommendedTransitDetails() != null)
                    fare = route.getTransitLegs().get(0).getRecommendedTransitDetails().getFare();
            if(fare != null && fare.getSeat() != null)
                return route.getTransitLegs().get(0).getRecommendedTransitDetails().getDepartureTime().getDateWithTz().getTime();
            return route.getLegs().get(0).getDepartureTime().getDateWithTz().getTime();
        }else{
            ScheduledActivity_DTO activity = dto.getActivityDto();

            //past activities without validations go last
            if(System.currentTimeMillis() > activity.getArrivalTime().getDateWithTz().getTime() && activity.getFares().get(0).getTicketValidations().size() == 0)
                return -1;
            return activity.getDepartureTime().getDateWithTz().getTime();
        }
    }

    /**
     * Trips use the route duration; activities use the duration of their first fare, so the
     * activity must have at least one fare.
     */
    private static double getScheduledDuration(Scheduled_DTO dto){
        if(dto.getType() == Scheduled_DTO.Type.TRIP){
            return dto.getRouteDto().getDuration();
        }else{
            return dto.getActivityDto().getFares().get(0).getDuration();
        }
    }

    /**
     * Activities have no transfers, so they count as 0 and tie with any trip that has none.
     */
    private static int getScheduledTransfers(Scheduled_DTO dto){
        if(dto.getType() == Scheduled_DTO.Type.TRIP){
            return dto.getRouteDto().getTransfers();
        }else{
            return 0;
        }
    }

    private static double getScheduledPrice(Scheduled_DTO dto){
        if(dto.getType() == Scheduled_DTO.Type.TRIP){
            return dto.getRouteDto().getPrice();
        }else{
            return dto.getActivityDto().getFinalPrice();
        }
    }

    /**
     * For activities the plain price and the final price are the same value, getFinalPrice, so the
     * -1 price checks in the comparator treat both in the same way for them.
     */
    private static double getScheduledFinalPrice(Scheduled_DTO dto){
        if(dto.getType() == Scheduled_DTO.Type.TRIP){
            return dto.getRouteDto().getFinalPrice();
        }else return dto.getActivityDto().getFinalPrice();
    }

    /**
     * Orders trips and activities together. It compares departure time first, and the -1 time of a
     * past activity with no validations sorts after any real time. Ties are broken by duration,
     * then transfers, then final price, and an item whose final price is -1 goes last.
     */
    public static Comparator<Scheduled_DTO> getScheduledDepartureTimeComparator(){
        return (o1, o2) -> {
            long time1 = getScheduledTime(o1);
            long time2 = getScheduledTime(o2);

            // Example: time1 = -1 and time2 = 1000 gives 1, so o1 goes after o2. When both times
            // are -1 they are equal, and the duration step decides.
            if(time1 != time2){
                if(time1 == -1)
                    return 1;
                if(time2 == -1)
                    return -1;
                return (time1 < time2 ? -1 : 1);
            }

            double duration1 = getScheduledDuration(o1);
            double duration2 = getScheduledDuration(o2);

            if(duration1 != duration2){
                return (int) (duration1 - duration2);
            }

            int transfers1 = getScheduledTransfers(o1);
            int transfers2 = getScheduledTransfers(o2);

            if(transfers1 != transfers2){
                return transfers1 - transfers2;
            }

            double price1 = getScheduledPrice(o1);
            double price2 = getScheduledPrice(o2);

            double finalPrice1 = getScheduledFinalPrice(o1);
            double finalPrice2 = getScheduledFinalPrice(o2);

            // This check only runs when either plain price is -1. If only one final price is also
            // -1, that item goes last. If neither is, the normal final price comparison below
            // runs.
            if(price1 == -1 || price2 == -1){
                if(finalPrice1 == -1 && finalPrice2 == -1)
                    return transfers1 - transfers2;
                if(finalPrice1 == -1)
                    return 1;
                if(finalPrice2 == -1)
                    return -1;
            }

            if(finalPrice1 != finalPrice2)
                return (int) (finalPrice1 - finalPrice2);

            return 0;
        };
    }

    /**
     * Orders Route_DTO values by departure time in the same way as getScheduledTime, then by
     * duration, transfers and final price. A route whose final price is -1 goes after one with a
     * known final price.
     */
    public static Comparator<Route_DTO> getDepartureTimeComparator(){
        return (o1, o2) -> {
            Fare_DTO fare1 = null;
            Fare_DTO fare2 = null;

            if(o1.getTransitLegs().size() > 0)
                if(o1.getTransitLegs().get(0).getRecommendedTransitDetails() != null)
                    fare1 = o1.getTransitLegs().get(0).getRecommendedTransitDetails().getFare();
            // A fare without a seat counts as no fare, so the route is timed from its first leg,
            // which may be a walk, and not from its first transit leg.
            if(fare1 != null && fare1.getSeat() == null)
                fare1 = null;

            if(o2.getTransitLegs().size() > 0)
                if(o2.getTransitLegs().get(0).getRecommendedTransitDetails() != null)
                    fare2 = o2.getTransitLegs().get(0).getRecommendedTransitDetails().getFare();
            if(fare2 != null && fare2.getSeat() == null)
                fare2 = null;

            long time1 = fare1 != null ? o1.getTransitLegs().get(0).getRecommendedTransitDetails().getDepartureTime().getDateWithTz().getTime() :
                    o1.getLegs().get(0).getDepartureTime().getDateWithTz().getTime();
            long time2 = fare2 != null ? o2.getTransitLegs().get(0).getRecommendedTransitDetails().getDepartureTime().getDateWithTz().getTime() :
                    o2.getLegs().get(0).getDepartureTime().getDateWithTz().getTime();

            //Comparing time
            if(time1 != time2)
                return (int) (time1 - time2);
            //if time equals, comparing duration
            if(o1.getDuration() != o2.getDuration())
                return (int) (o1.getDuration() - o2.getDuration());
            //if duration equals, comparing transfers
            if(o1.getTransfers() != o2.getTransfers())
                return o1.getTransfers() - o2.getTransfers();

            //if transfers equals, comparing prices
            if(o1.getPrice() == -1 || o2.getPrice() == -1){
                if(o1.getFinalPrice() == -1 && o2.getFinalPrice() == -1){
                    return o1.getTransfers() - o2.getTransfers();
                }
                if(o1.getFinalPrice() == -1)
                    return 1;
                if(o2.getFinalPrice() == -1)
                    return -1;
            }

            if(o1.getFinalPrice() != o2.getFinalPrice())
                return (int) (o1.getFinalPrice() - o2.getFinalPrice());
            else return 0;
        };
    }

    /**
     * Compares the arrival of the last leg of each outgoing route, then duration, transfers and
     * final price. Each outgoing route needs at least one leg, or get(size-1) throws.
     */
    public static Comparator<RoutesResponse_DTO> getArrivalTimeComparator(){
        return (o1, o2) -> {

            //Comparing time
            long time1 = o1.getOutgoingRoute().getLegs().get(o1.getOutgoingRoute()
                    .getLegs().size()-1).getArrivalTime().getDateWithTz().getTime();
            long time2 = o2.getOutgoingRoute().getLegs().get(o2.getOutgoingRoute()
                    .getLegs().size()-1).getArrivalTime().getDateWithTz().getTime();

            if(time1 != time2)
                return (int) (time1 - time2);
            //if time equals, comparing duration
            if(o1.getOutgoingRoute().getDuration() != o2.getOutgoingRoute().getDuration())
                return (int) (o1.getOutgoingRoute().getDuration() - o2.getOutgoingRoute().getDuration());
            //if duration equals, comparing transfers
            if(o1.getOutgoingRoute().getTransfers() != o2.getOutgoingRoute().getTransfers())
                return o1.getOutgoingRoute().getTransfers() - o2.getOutgoingRoute().getTransfers();

            //if transfers equals, comparing prices
            if(o1.getOutgoingRoute().getPrice() == -1 || o2.getOutgoingRoute().getPrice() == -1){
                if(o1.getOutgoingRoute().getFinalPrice() == -1 && o2.getOutgoingRoute().getFinalPrice() == -1){
                    return o1.getOutgoingRoute().getTransfers() - o2.getOutgoingRoute().getTransfers();
                }
                if(o1.getOutgoingRoute().getFinalPrice() == -1)
                    return 1;
                if(o2.getOutgoingRoute().getFinalPrice() == -1)
                    return -1;
            }

            if(o1.getOutgoingRoute().getFinalPrice() != o2.getOutgoingRoute().getFinalPrice())
                return (int) (o1.getOutgoingRoute().getFinalPrice() - o2.getOutgoingRoute().getFinalPrice());
            else return 0;
        };
    }

    /**
     * Ranks responses by ticket coverage first, then by the chosen sort. A route is full-ticket
     * when each of its non-walking legs has a fare; walking legs are ignored. Each non-walking leg
     * must have recommended transit details, or the fare lookup throws.
     */
    public static Comparator<RoutesResponse_DTO> getTicketsComparator(RoutesAdapter.SortOptions type) {
        return (o1, o2) -> {
            //Routes with full ticket in trips have higher preference
            boolean o1FullTicket = true;
            //comparing o1
            for (int k = 0; o1FullTicket && k < o1.getOutgoingRoute().getLegs().size(); k++)
                if (o1.getOutgoingRoute().getLegs().get(k).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    if ((o1.getOutgoingRoute().getLegs().get(k).getRecommendedTransitDetails().getFare() != null))
                        o1FullTicket = true;
                    else
                        o1FullTicket = false;
                }

            boolean o2FullTicket = true;
            //comparing o2
            for (int k = 0; o2FullTicket && k < o2.getOutgoingRoute().getLegs().size(); k++)
                if (o2.getOutgoingRoute().getLegs().get(k).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    if ((o2.getOutgoingRoute().getLegs().get(k).getRecommendedTransitDetails().getFare() != null))
                        o2FullTicket = true;
                    else
                        o2FullTicket = false;
                }


            //If one has full ticket in its trips and the other has no,
            // one with full ticket goes higher in the RV
            if (o1FullTicket != o2FullTicket){
                if(o1FullTicket)
                    return -1;
                return 1;
            }
            else{
                //If both has full ticket in its trips or both has no,
                // query sorting applies

                //if one of routes has no computed price, higher preference to the other one
                if (o1.getOutgoingRoute().getPrice() != o2.getOutgoingRoute().getPrice()) {
                    // Only used when exactly one price is -1. Example: price1 = -1 and price2 =
                    // 3.5 gives (int)(3.5 - -1) = 4, which is positive, so the route with a price
                    // comes first.
                    if (o1.getOutgoingRoute().getPrice() == -1 || o2.getOutgoingRoute().getPrice() == -1)
                        return (int) (o2.getOutgoingRoute().getPrice() - o1.getOutgoingRoute().getPrice());
                }
                //if both have prices, query sorting applies

                switch (type) {
                    case TIME:
                        return RoutesUtils.getTimeComparator().compare(o1, o2);
                    case TRANSFERS:
                        return RoutesUtils.getTransfersComparator().compare(o1, o2);
                    case PRICE:
                        return RoutesUtils.getPriceComparator().compare(o1, o2);
                    case ARRIVAL_TIME:
                        return RoutesUtils.getArrivalTimeComparator().compare(o1, o2);
                    default:
                        return 0;
                }
            }
        };
    }

    //Time comparator
    public static Comparator<RoutesResponse_DTO> getTimeComparator(){
        // Shorter duration first; equal durations fall back to the arrival time chain.
        return (o1, o2) -> {


            if(o1.getOutgoingRoute().getDuration() != o2.getOutgoingRoute().getDuration()){
                return (int) (o1.getOutgoingRoute().getDuration() - o2.getOutgoingRoute().getDuration());
            }
            return (RoutesUtils.getArrivalTimeComparator().compare(o1, o2));
        };
    }

    //Transfers comparator
    public static Comparator<RoutesResponse_DTO> getTransfersComparator(){
        // Fewer transfers first; equal counts fall back to the arrival time chain.
        return (o1, o2) -> {

            if(o1.getOutgoingRoute().getTransfers() != o2.getOutgoingRoute().getTransfers()){
                return o1.getOutgoingRoute().getTransfers() - o2.getOutgoingRoute().getTransfers();
            }
            return (RoutesUtils.getArrivalTimeComparator().compare(o1, o2));
        };
    }

    //Price comparator
    public static Comparator<RoutesResponse_DTO> getPriceComparator(){
        // Missing prices are handled as in the other comparators. Known final prices are compared
        // with Double.compare, so a difference below 1 still orders the routes. Equal final prices
        // fall back to the arrival time chain.
        return (o1, o2) -> {

            if(o1.getOutgoingRoute().getPrice() == -1 || o2.getOutgoingRoute().getPrice() == -1){
                if(o1.getOutgoingRoute().getFinalPrice() == -1 && o2.getOutgoingRoute().getFinalPrice() == -1){
                    return o1.getOutgoingRoute().getTransfers() - o2.getOutgoingRoute().getTransfers();
                }
                if(o1.getOutgoingRoute().getFinalPrice() == -1)
                    return 1;
                if(o2.getOutgoingRoute().getFinalPrice() == -1)
                    return -1;
            }

            if(o1.getOutgoingRoute().getFinalPrice() != o2.getOutgoingRoute().getFinalPrice())
                return Double.compare(o1.getOutgoingRoute().getFinalPrice(), o2.getOutgoingRoute().getFinalPrice());
            else
            return (RoutesUtils.getArrivalTimeComparator().compare(o1, o2));
        };
    }
}
