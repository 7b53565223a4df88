/*
 * Holds one scheduled activity option (name, description, id, agency, working hours and a list of
 * routes) and converts it between JSON, an Android Parcel and Route_DTO objects for maps. Two JSON
 * readers fill the fields: fromBelnolorPlatform, which decode also uses, and fromBelnolor, which
 * passes the parsed agency and a Context down to each route, so it reads the agency before the
 * routes. encode writes back only the fields that are set. Both toRoute methods build transit legs
 * from the routes' stops and polylines and read the agency's id and name, so agency must be set
 * before they are called.
 */
package belnolor.belnolor.explore.dtos;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ScheduledActivityOption_DTO extends Belnolor_DTO {

    private String name;
    private String description;
    /**
     * -1 marks an unset id. encode leaves it out, and the readers replace it only when the JSON
     * value is an Integer.
     */
    private int id = -1;
    private Agency_DTO agency;
    /**
     * Starts empty and the readers append to it, so reading JSON twice into the same instance
     * accumulates routes.
     */
    private List<ActivityOptionsRoutes_DTO> routes = new ArrayList<>();
    private String workingHours;

    public ScheduledActivityOption_DTO() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one order needs
     * the same change to the other.
     */
    protected ScheduledActivityOption_DTO(Parcel in) {
        name = in.readString();
        description = in.readString();
        id = in.readInt();
        agency = in.readParcelable(Agency_DTO.class.getClassLoader());
        routes = in.createTypedArrayList(ActivityOptionsRoutes_DTO.CREATOR);
        workingHours = in.readString();
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<ScheduledActivityOption_DTO> CREATOR = new Parcelable.Creator<ScheduledActivityOption_DTO>() {
        @Override
        public ScheduledActivityOption_DTO createFromParcel(Parcel in) {
            return new ScheduledActivityOption_DTO(in);
        }

        @Override
        public ScheduledActivityOption_DTO[] newArray(int size) {
            return new ScheduledActivityOption_DTO[size];
        }
    };

    /**
     * A field is set only when its key exists and its text is not "null", so missing keys keep
     * current values. A JSONException stops parsing where it occurs; fields read before it keep
     * their new values because the exception is caught and printed.
     */
    @Override
    public void fromBelnolorPlatform(final JSONObject object) {
            try {

                if (object.has("workingHours")) {
                    // Android's org.json returns a JSON null from getString as the text "null", so
                    // this test skips nulls.
                    if (!object.getString("workingHours").equals("null")) {
                        workingHours = object.getString("workingHours");
                    }
                }

                if (object.has("name")) {
                    if (!object.getString("name").equals("null")) {
                        name = object.getString("name");
                    }
                }

                if (object.has("description")) {
                    if (!object.getString("description").equals("null")) {
                        description = object.getString("description");
                    }
                }

                if (object.has("routes") && object.get("routes") instanceof JSONArray) {
                    JSONArray routesArray = object.getJSONArray("routes");
                    for (int r = 0; r < routesArray.length(); r++) {
                        final int routeIndex = r;
                        // The anonymous subclass's instance initializer parses the route while it
                        // is constructed. routesArray and routeIndex are effectively final, which
                        // lets the initializer capture them.
                        routes.add(new ActivityOptionsRoutes_DTO() {
                            {
                                fromBelnolorPlatform(routesArray.getJSONObject(routeIndex));
                            }
                        });
                    }
                }

                // An id stored as a string, or as a number org.json did not parse to Integer, is
                // skipped and id keeps its previous value.
                if (object.has("id") && object.get("id") instanceof Integer) {
                    id = object.getInt("id");
                }

                if (object.has("agency") && object.get("agency") instanceof JSONObject) {
                    agency = new Agency_DTO() {{
                        fromBelnolorPlatform(object.getJSONObject("agency"));
                    }};
                }

                // Repeats the workingHours rule, but here the "null" test ignores case.
                if (object.has("workingHours")) {
                    if (!object.getString("workingHours").toLowerCase().equals("null")) {
                        workingHours = object.getString("workingHours");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Unlike fromBelnolorPlatform, each route here also gets this option's agency and the context.
     */
    public void fromBelnolor(final JSONObject object, final Context context) {

            try {

                if (object.has("workingHours")) {
                    if (!object.getString("workingHours").equals("null")) {
                        workingHours = object.getString("workingHours");
                    }
                }

                if (object.has("name")) {
                    if (!object.getString("name").equals("null")) {
                        name = object.getString("name");
                    }
                }

                if (object.has("description")) {
                    if (!object.getString("description").equals("null")) {
                        description = object.getString("description");
                    }
                }

                // The agency is parsed before the routes so that each route below receives this
                // call's agency. Without an agency key, routes receive whatever agency the option
                // already had, which is null on a new object.
                if (object.has("agency") && object.get("agency") instanceof JSONObject) {
                    agency = new Agency_DTO() {{
                        fromBelnolorPlatform(object.getJSONObject("agency"));
                    }};
                }

                if (object.has("routes") && object.get("routes") instanceof JSONArray) {
                    JSONArray routesArray = object.getJSONArray("routes");
                    for (int r = 0; r < routesArray.length(); r++) {
                        final int routeIndex = r;
                        routes.add(new ActivityOptionsRoutes_DTO() {
                            {
                                // The qualified this picks the option's agency rather than any
                                // member of the anonymous route object.
                                fromBelnolor(routesArray.getJSONObject(routeIndex), ScheduledActivityOption_DTO.this.agency, context);
                            }
                        });
                    }
                }

                if (object.has("id") && object.get("id") instanceof Integer) {
                    id = object.getInt("id");
                }

                if (object.has("workingHours")) {
                    if (!object.getString("workingHours").toLowerCase().equals("null")) {
                        workingHours = object.getString("workingHours");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    /**
     * Writes each field only when it is set: null strings, an empty route list and the -1 id are
     * omitted. Routes and the agency are written as their own JSON objects.
     */
    @Override
    public void encode(final JSONObject object) {

        try {
            if (workingHours != null) {
                object.put("workingHours", workingHours);
            }
            if (name != null) {
                object.put("name", name);
            }
            if (description != null) {
                object.put("description", description);
            }
            if (routes.size() > 0) {
                JSONArray routesArray = new JSONArray();
                for (ActivityOptionsRoutes_DTO route : routes) {
                    routesArray.put(route.getJSONObject());
                }
                object.put("routes", routesArray);
            }
            if (id != -1) {
                object.put("id", id);
            }
            if (agency != null) {
                object.put("agency", agency.getJSONObject());
            }
            // put replaces an existing key, so this second write still leaves a single
            // workingHours entry.
            if (workingHours != null) {
                object.put("workingHours", workingHours);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a one-leg route from the route at index. Stops without coordinates are dropped, and
     * reverse flips both the stop order and the polyline. It needs a valid index, at least one
     * stop with coordinates, a non-empty polyline and a non-null agency; otherwise a get or a call
     * throws. Example: stops A, B (no coordinates), C with reverse gives [C, A], departing C and
     * arriving at A.
     */
    public Route_DTO toRoute(int index, boolean reverse) {
        Route_DTO route = new Route_DTO();
        List<RouteLeg_DTO> legs = new ArrayList<>();
        ActivityOptionsRoutes_DTO activityOptionsRoutes_dto = this.routes.get(index);
        List<ActivityStop_DTO> loadStops = new ArrayList<>();
        for(int i = 0; i < activityOptionsRoutes_dto.getUsedStops().size();i++){
            if(activityOptionsRoutes_dto.getUsedStops().get(i).getCoordinates()!= null) {
                loadStops.add(activityOptionsRoutes_dto.getUsedStops().get(i));
            }
        }
        // Reversing here, before the RouteStop_DTO list is built, makes both the departure/arrival
        // picks and the leg endpoints follow the reversed order.
        if (reverse) {Collections.reverse(loadStops);}
        List<RouteStop_DTO> stops = new ArrayList<>();
        for (ActivityStop_DTO loadStop : loadStops) {
            RouteStop_DTO stop = new RouteStop_DTO(
                    loadStop.getId(),
                    loadStop.getName(),
                    loadStop.getCoordinates(),
                    -1,
                    agency.getId(),
                    false,
                    new ArrayList<>()
            );
            stops.add(stop);
        }
        RouteLeg_DTO leg = new RouteLeg_DTO();
        leg.setTransitDetailsList(new ArrayList<RouteTransitDetails_DTO>());
        RouteTransitDetails_DTO transitDetails = new RouteTransitDetails_DTO();
        transitDetails.setLine(activityOptionsRoutes_dto.getLine());

        transitDetails.setUsedStops(stops);
        // The last kept stop is the arrival and the first is the departure, after any reversal.
        transitDetails.setArrivalStop(stops.get(stops.size() - 1));

        transitDetails.setDepartureStop(stops.get(0));

        transitDetails.setHeadsign(agency.getName());
        // Both times are the moment of the call in the device's default time zone, not times taken
        // from a schedule.
        transitDetails.setDepartureTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
        transitDetails.setArrivalTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));

        leg.getTransitDetailsList().add(transitDetails);

        List<PickLatLng> polyline = activityOptionsRoutes_dto.getPolyline().getDecodedPolyline();
        // Flipped together with the stops so the drawn line starts at the departure stop.
        if (reverse) {Collections.reverse(polyline);}

        leg.setPolyline(new Polyline(polyline));
        leg.setMode(RouteTransitDetails_DTO.TravelMode.TRANSIT);
        // The leg's endpoints come from stop coordinates, while the route's endpoints below come
        // from polyline ends, so the two pairs can differ.
        leg.setFrom(loadStops.get(0).getCoordinates());
        leg.setTo(loadStops.get(loadStops.size() - 1).getCoordinates());

        List<PickLatLng> points = new ArrayList<>();
        // The route polyline is built from a new list holding the leg's points.
        points.addAll(leg.getPolyline().getDecodedPolyline());
        legs.add(leg);

        route.setPolyline(new Polyline(points));
        route.setFrom(points.get(0));
        route.setTo(points.get(points.size() - 1));
        route.setLegs(legs);
        route.setDepartureTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
        // Only this overload sets a duration; it comes from the selected route.
        route.setDuration(this.routes.get(index).getDuration());
        return route;
    }
    /**
     * Builds one leg per route, in list order, and joins all leg polylines into the route
     * polyline. Unlike the indexed overload, it keeps every stop, never reverses and sets no
     * duration. It needs at least one route, a polyline point, and stops in every route.
     */
    public Route_DTO toRoute() {
        Route_DTO route = new Route_DTO();
        List<RouteLeg_DTO> legs = new ArrayList<>();
        List<PickLatLng> points = new ArrayList<>();
        for (ActivityOptionsRoutes_DTO activityOptionsRoutes_dto : this.routes) {
            List<RouteStop_DTO> stops = new ArrayList<>();
            for (ActivityStop_DTO loadStop : activityOptionsRoutes_dto.getUsedStops()) {
                RouteStop_DTO stop = new RouteStop_DTO(
                        loadStop.getId(),
                        loadStop.getName(),
                        loadStop.getCoordinates(),
                        -1,
                        agency.getId(),
                        false,
                        new ArrayList<>()
                );
                stops.add(stop);
            }
            RouteLeg_DTO leg = new RouteLeg_DTO();
            leg.setTransitDetailsList(new ArrayList<RouteTransitDetails_DTO>());
            RouteTransitDetails_DTO transitDetails = new RouteTransitDetails_DTO();
            transitDetails.setLine(activityOptionsRoutes_dto.getLine());
            transitDetails.setUsedStops(stops);
            transitDetails.setArrivalStop(stops.get(stops.size() - 1));
            transitDetails.setDepartureStop(stops.get(0));
            transitDetails.setHeadsign(agency.getName());
            transitDetails.setDepartureTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
            transitDetails.setArrivalTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
            leg.getTransitDetailsList().add(transitDetails);
            leg.setPolyline(new Polyline(activityOptionsRoutes_dto.getPolyline().getDecodedPolyline()));
            leg.setMode(RouteTransitDetails_DTO.TravelMode.TRANSIT);
            // Uses the unfiltered stop list, so an end stop without coordinates gives the leg a
            // null endpoint.
            leg.setFrom(activityOptionsRoutes_dto.getUsedStops().get(0).getCoordinates());
            leg.setTo(activityOptionsRoutes_dto.getUsedStops().get(activityOptionsRoutes_dto.getUsedStops().size() - 1).getCoordinates());
            // Example: routes whose polylines have 3 and 4 points give a 7-point route line, from
            // the first route's first point to the last route's last point.
            points.addAll(leg.getPolyline().getDecodedPolyline());
            legs.add(leg);
        }
        route.setPolyline(new Polyline(points));
        route.setFrom(points.get(0));
        route.setTo(points.get(points.size() - 1));
        route.setLegs(legs);
        route.setDepartureTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()));
        return route;
    }

    /**
     * Delegates to fromBelnolorPlatform, so routes decoded here receive neither the agency nor a
     * Context.
     */
    @Override
    public void decode(final JSONObject jsonObject) {

        fromBelnolorPlatform(jsonObject);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Agency_DTO getAgency() {
        return agency;
    }

    public void setAgency(Agency_DTO agency) {
        this.agency = agency;
    }

    /**
     * Returns the live list; changes through it change this option and what encode writes.
     */
    public List<ActivityOptionsRoutes_DTO> getRoutes() {
        return routes;
    }

    public void setRoutes(List<ActivityOptionsRoutes_DTO> routes) {
        this.routes = routes;
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; routes go out as a typed
     * list, read back with ActivityOptionsRoutes_DTO.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(id);
        dest.writeParcelable(agency, flags);
        dest.writeTypedList(routes);
        dest.writeString(workingHours);
    }

}
