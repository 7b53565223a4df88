/*
 * Holds one leg of a route, meaning its times, path, travel mode, endpoints, transit departures,
 * steps, extras and places, and moves it between three forms. fromBelnolorPlatform reads platform
 * JSON. encode writes JSON that decode reads back, and the Parcel constructor reads what
 * writeToParcel writes. Both JSON readers parse mode before transitDetails because the line colour
 * is chosen from the mode and the first transit entry. The departure helpers treat the first
 * transitDetailsList entry as the recommended trip, the later entries as next alternatives, and
 * previousTransitDetailsList as earlier ones. They then drop anything that left over a minute ago
 * and sort the rest by time.
 */
package belnolor.belnolor.routes.dto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.Place_DTO.MyPlace;

/**
 * One leg of a route. It is built from platform JSON (fromBelnolorPlatform) or from the JSON that
 * encode writes (decode), and it is also passed through a Parcel.
 */
public class RouteLeg_DTO extends Belnolor_DTO{

    /**
     * Left null when the JSON has no departureTime key; getNextDepartures then returns a list
     * holding this null when there are no transit entries.
     */
    private RouteDate_DTO departureTime;
    private RouteDate_DTO arrivalTime;
    private Polyline polyline;
    /**
     * Defaults to WALKING, so a leg without a mode key gets the walking colour when it has transit
     * entries.
     */
    private RouteTransitDetails_DTO.TravelMode mode = RouteTransitDetails_DTO.TravelMode.WALKING;
    private PickLatLng from;
    private PickLatLng to;
    /**
     * -1 marks an unknown value, and encode leaves the key out while the value is still -1;
     * distance below uses the same marker.
     */
    private double duration = -1;
    private double distance = -1;
    private String instructions;

    /**
     * Index 0 is the recommended trip and the rest are later alternatives; the lookup and
     * departure helpers depend on this order.
     */
    private List<RouteTransitDetails_DTO> transitDetailsList = new ArrayList<>();
    private List<RouteTransitDetails_DTO> previousTransitDetailsList = new ArrayList<>();

    private String shortDescription = "";
    private List<RouteStep_DTO> steps = new ArrayList<>();
    /**
     * Stays BLACK unless a transitDetails array with at least one entry is parsed, or setColor is
     * called.
     */
    private int color = Color.BLACK;

    private List<Extra_DTO> availableExtras = new ArrayList<>();

    private MyPlace originPlace;
    private MyPlace destinationPlace;

    public RouteLeg_DTO() {}

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            // The anonymous subclass runs the parse in its initializer, so a JSONException thrown
            // there reaches the catch below and stops every later key from being read.
            if(json.has("departureTime"))
                departureTime = new RouteDate_DTO(){
                    {
                        fromBelnolorPlatform(json.getJSONObject("departureTime"));
                    }
                };

            if(json.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO(){
                    {
                        fromBelnolorPlatform(json.getJSONObject("arrivalTime"));
                    }
                };

            if(json.has("polyline")) {
                JSONObject polylineInJson = json.getJSONObject("polyline");
                // Only the encoded points string is kept; encode writes it back under the same
                // polyline/points shape.
                polyline = new Polyline(polylineInJson.getString("points"));
            }

            // valueOf needs the exact enum constant name; an unknown name throws
            // IllegalArgumentException, which is not a JSONException and so leaves this method.
            if(json.has("mode"))
                mode = RouteTransitDetails_DTO.TravelMode.valueOf(json.getString("mode"));

            if(json.has("from")){
                JSONObject fromInJson = json.getJSONObject("from");
                from = new PickLatLng(fromInJson.getDouble("lat"), fromInJson.getDouble("lng"));
            }

            if(json.has("to")){
                JSONObject toInJson = json.getJSONObject("to");
                to = new PickLatLng(toInJson.getDouble("lat"), toInJson.getDouble("lng"));
            }

            if(json.has("duration"))
                duration = json.getDouble("duration");

            if(json.has("distance"))
                distance = json.getDouble("distance");

            if(json.has("instructions"))
                instructions = json.getString("instructions");

            if(json.has("shortDescription"))
                shortDescription = json.getString("shortDescription");

            // Entries are appended to the existing list, not a new one, so parsing twice into the
            // same object keeps the earlier entries too.
            if(json.has("transitDetails")){
                JSONArray transitObj = json.getJSONArray("transitDetails");
                for(int i=0; i<transitObj.length(); i++) {
                    int index = i;
                    RouteTransitDetails_DTO detailsDto = new RouteTransitDetails_DTO(){
                        {
                            fromBelnolorPlatform(transitObj.getJSONObject(index));
                        }
                    };

                    // Only entries with a departure date are kept, because the departure helpers
                    // below read each entry's departure calendar.
                    if(detailsDto.getDepartureTime() != null && detailsDto.getDepartureTime().getDateWithTz() != null)
                        transitDetailsList.add(detailsDto);

                    // The colour comes from the first array entry even when that entry was
                    // filtered out above. For example, with mode BUS, the line colour is used when
                    // the line is present and RED is used when it is not; a WALKING leg gets the
                    // fixed purple.
                    if(i == 0){
                        if(mode != RouteTransitDetails_DTO.TravelMode.WALKING && detailsDto.getLine() != null)
                            color = detailsDto.getLine().getColor();
                        else if(mode != RouteTransitDetails_DTO.TravelMode.WALKING)
                            color = Color.RED;
                        else
                            color = Color.parseColor("#6B5B9F");
                    }
                }
            }

            if(json.has("previousTransitDetails")){
                JSONArray previousTransitArray = json.getJSONArray("previousTransitDetails");
                for(int i=0; i<previousTransitArray.length(); i++) {
                    int index = i;
                    // Unlike transitDetails, previous entries are kept without a departure-time
                    // check.
                    previousTransitDetailsList.add(new RouteTransitDetails_DTO(){
                        {
                            fromBelnolorPlatform(previousTransitArray.getJSONObject(index));
                        }
                    });
                }
            }

            if(json.has("steps")){
                // Steps, and the extras below, replace the list, so a second parse does not add to
                // the earlier items.
                steps = new ArrayList<>();
                JSONArray stepsJson = json.getJSONArray("steps");
                for (int i = 0; i < stepsJson.length(); i++) {
                    RouteStep_DTO stepDTO = new RouteStep_DTO();
                    stepDTO.fromBelnolorPlatform(stepsJson.getJSONObject(i));
                    steps.add(stepDTO);
                }
            }

            if(json.has("availableExtras")) {
                JSONArray extras = json.getJSONArray("availableExtras");
                availableExtras = new ArrayList<>();
                for(int i=0; i<extras.length(); i++){
                    Extra_DTO extra = new Extra_DTO();
                    extra.fromBelnolorPlatform(extras.getJSONObject(i));
                    availableExtras.add(extra);
                }
            }

            // A place given as anything other than an object, such as a string, is ignored here;
            // decode also accepts a string.
            if(json.has("originPlace") && json.get("originPlace") instanceof JSONObject)
                originPlace = new MyPlace().fromBelnolorWS(json.getJSONObject("originPlace"));

            if(json.has("destinationPlace") && json.get("destinationPlace") instanceof JSONObject)
                destinationPlace = new MyPlace().fromBelnolorWS(json.getJSONObject("destinationPlace"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void decode(JSONObject json) {
        try {

            if(json.has("departureTime"))
                departureTime = new RouteDate_DTO(){
                    {
                        decode(json.getJSONObject("departureTime"));
                    }
                };

            if(json.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO(){
                    {
                        decode(json.getJSONObject("arrivalTime"));
                    }
                };

            if(json.has("polyline")) {
                JSONObject polylineInJson = json.getJSONObject("polyline");
                polyline = new Polyline(polylineInJson.getString("points"));
            }

            if(json.has("mode"))
                mode = RouteTransitDetails_DTO.TravelMode.valueOf(json.getString("mode"));

            if(json.has("from")){
                JSONObject fromInJson = json.getJSONObject("from");
                from = new PickLatLng(fromInJson.getDouble("lat"), fromInJson.getDouble("lng"));
            }

            if(json.has("to")){
                JSONObject toInJson = json.getJSONObject("to");
                to = new PickLatLng(toInJson.getDouble("lat"), toInJson.getDouble("lng"));
            }

            if(json.has("duration"))
                duration = json.getDouble("duration");

            if(json.has("distance"))
                distance = json.getDouble("distance");

            if(json.has("instructions"))
                instructions = json.getString("instructions");

            if(json.has("shortDescription"))
                shortDescription = json.getString("shortDescription");

            if(json.has("transitDetails")){
                JSONArray transitObj = json.getJSONArray("transitDetails");
                for(int i=0; i<transitObj.length(); i++) {
                    int index = i;
                    RouteTransitDetails_DTO detailsDto = new RouteTransitDetails_DTO(){
                        {
                            decode(transitObj.getJSONObject(index));
                        }
                    };
                    // No departure-time filter here, so every encoded entry comes back;
                    // fromBelnolorPlatform filters the same input.
                    transitDetailsList.add(detailsDto);

                    if(i == 0){
                        if(mode != RouteTransitDetails_DTO.TravelMode.WALKING && detailsDto.getLine() != null)
                            color = detailsDto.getLine().getColor();
                        else if(mode != RouteTransitDetails_DTO.TravelMode.WALKING)
                            color = Color.RED;
                        else
                            color = Color.parseColor("#6B5B9F");
                    }
                }
            }

            if(json.has("previousTransitDetails")){
                JSONArray previousTransitArray = json.getJSONArray("previousTransitDetails");
                for(int i=0; i<previousTransitArray.length(); i++) {
                    int index = i;
                    previousTransitDetailsList.add(new RouteTransitDetails_DTO(){
                        {
                            decode(previousTransitArray.getJSONObject(index));
                        }
                    });
                }
            }

            if(json.has("steps")){
                steps = new ArrayList<>();
                JSONArray stepsJson = json.getJSONArray("steps");
                for (int i = 0; i < stepsJson.length(); i++) {
                    RouteStep_DTO stepDTO = new RouteStep_DTO();
                    stepDTO.decode(stepsJson.getJSONObject(i));
                    steps.add(stepDTO);
                }
            }

            if(json.has("availableExtras")) {
                JSONArray extras = json.getJSONArray("availableExtras");
                availableExtras = new ArrayList<>();
                for(int i=0; i<extras.length(); i++){
                    Extra_DTO extra = new Extra_DTO();
                    extra.decode(extras.getJSONObject(i));
                    availableExtras.add(extra);
                }
            }

            // A string value is handed to the MyPlace string constructor, which is the same form
            // the Parcel path uses for places.
            if(json.has("originPlace") && json.get("originPlace") instanceof JSONObject)
                originPlace = new MyPlace().fromBelnolorWS(json.getJSONObject("originPlace"));
            else if(json.has("originPlace") && json.get("originPlace") instanceof String)
                originPlace = new MyPlace(json.getString("originPlace"));

            if(json.has("destinationPlace") && json.get("destinationPlace") instanceof JSONObject)
                destinationPlace = new MyPlace().fromBelnolorWS(json.getJSONObject("destinationPlace"));
            else if(json.has("destinationPlace") && json.get("destinationPlace") instanceof String)
                destinationPlace = new MyPlace(json.getString("destinationPlace"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {

            if(departureTime != null)
                json.put("departureTime", departureTime.getJSONObject());

            if(arrivalTime != null)
                json.put("arrivalTime", arrivalTime.getJSONObject());

            if(polyline != null){
                json.put("polyline", new JSONObject(){
                    {
                        put("points", polyline.getEncodedText());
                    }
                });
            }

            // Written as the enum constant name, which is the form valueOf in decode expects.
            if(mode != null)
                json.put("mode", mode.toString());

            if(from != null){
                json.put("from", new JSONObject(){
                    {
                        put("lat", from.getLatitude());
                        put("lng", from.getLongitude());
                    }
                });
            }

            if(to != null){
                json.put("to", new JSONObject(){
                    {
                        put("lat", to.getLatitude());
                        put("lng", to.getLongitude());
                    }
                });
            }

            // A real value of exactly -1 cannot be told apart from the marker and is left out.
            if(duration != -1)
                json.put("duration", duration);

            if(distance != -1)
                json.put("distance", distance);

            if(instructions != null)
                json.put("instructions", instructions);

            // An empty description is treated as absent and not written.
            if(!shortDescription.equals(""))
                json.put("shortDescription", shortDescription);

            if (transitDetailsList.size()>0){
                JSONArray jsonArrayDetailsList = new JSONArray();
                for (RouteTransitDetails_DTO detailsDto: transitDetailsList)
                    jsonArrayDetailsList.put(detailsDto.getJSONObject());

                json.put("transitDetails", jsonArrayDetailsList);
            }

            if (previousTransitDetailsList.size()>0){
                JSONArray jsonArrayDetailsList = new JSONArray();
                for (RouteTransitDetails_DTO detailsDto: previousTransitDetailsList)
                    jsonArrayDetailsList.put(detailsDto.getJSONObject());

                json.put("previousTransitDetails", jsonArrayDetailsList);
            }


            // Steps are written even when the list is empty, so decode then gets an empty array
            // and a fresh empty list.
            if(steps != null){
                JSONArray stepsInJson = new JSONArray();
                for(RouteStep_DTO step: steps) {
                    stepsInJson.put(step.getJSONObject());
                }
                json.put("steps", stepsInJson);
            }

            // An empty extras list is not written, so after decode the leg keeps whatever extras
            // list it already had.
            if(availableExtras != null && availableExtras.size() > 0){
                JSONArray jsonArrayDetailsList = new JSONArray();
                for (Extra_DTO e: availableExtras)
                    jsonArrayDetailsList.put(e.getJSONObject());

                json.put("availableExtras", jsonArrayDetailsList);
            }

            if(originPlace != null)
                json.put("originPlace", originPlace.getJSON());

            if(destinationPlace != null)
                json.put("destinationPlace", destinationPlace.getJSON());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public RouteDate_DTO getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(RouteDate_DTO arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public RouteTransitDetails_DTO.TravelMode getMode() {
        return mode;
    }

    public void setMode(RouteTransitDetails_DTO.TravelMode mode) {
        this.mode = mode;
    }

    public PickLatLng getFrom() {
        return from;
    }

    public void setFrom(PickLatLng from) {
        this.from = from;
    }

    public PickLatLng getTo() {
        return to;
    }

    public void setTo(PickLatLng to) {
        this.to = to;
    }


    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public List<RouteTransitDetails_DTO> getTransitDetailsList() {
        return transitDetailsList;
    }

    public void setTransitDetailsList(List<RouteTransitDetails_DTO> transitDetailsList) {
        this.transitDetailsList = transitDetailsList;
    }

    public List<RouteTransitDetails_DTO> getPreviousTransitDetailsList() {
        return previousTransitDetailsList;
    }

    public void setPreviousTransitDetailsList(List<RouteTransitDetails_DTO> previousTransitDetailsList) {
        this.previousTransitDetailsList = previousTransitDetailsList;
    }

    /**
     * Returns a new list of every entry after the first one, so adding to it never changes
     * transitDetailsList. For example, 3 entries give 2 alternatives and 1 entry gives an empty
     * list. It returns null, not an empty list, when there are no entries.
     */
    public List<RouteTransitDetails_DTO> getNextAlternativeTrips(){
        if(transitDetailsList.size() > 0) {
            List<RouteTransitDetails_DTO> alternatives = new ArrayList<>();
            alternatives.addAll(transitDetailsList.subList(1, transitDetailsList.size()));
            return alternatives;
        }
        else
            return null;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public List<RouteStep_DTO> getSteps() {
        return steps;
    }

    public void setSteps(List<RouteStep_DTO> steps) {
        this.steps = steps;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<Extra_DTO> getAvailableExtras() {
        return availableExtras;
    }

    public void setAvailableExtras(List<Extra_DTO> availableExtras) {
        this.availableExtras = availableExtras;
    }

    public MyPlace getOriginPlace() {
        return originPlace;
    }

    public void setOriginPlace(MyPlace originPlace) {
        this.originPlace = originPlace;
    }

    public MyPlace getDestinationPlace() {
        return destinationPlace;
    }

    public void setToPlace(MyPlace destinationPlace) {
        this.destinationPlace = destinationPlace;
    }

    /**
     * Returns the first entry, or null when the list is empty.
     */
    public RouteTransitDetails_DTO getRecommendedTransitDetails(){
        if(transitDetailsList.size() > 0){
            return transitDetailsList.get(0);
        }
        return null;
    }

    /**
     * Keeps only the entry with this schedule id, falling back to the first entry when the id is
     * empty or not found. The result is a modifiable list; an empty list is left as it is.
     */
    public void removeOtherTransitDetails(String transitDetailsId){
        // This is null only when the list is empty, because the lookup otherwise falls back to the
        // first entry.
        RouteTransitDetails_DTO selectedDetails = getTransitDetailsForId(transitDetailsId);
        if(selectedDetails != null)
            transitDetailsList = new ArrayList<>(Arrays.asList(selectedDetails));
    }

    /**
     * Matches on the schedule id and skips entries without a schedule. For example, with entries
     * whose ids are A and B, "B" returns the second entry, while "C", null or "" return the first
     * one.
     */
    public RouteTransitDetails_DTO getTransitDetailsForId(String id){
        if(transitDetailsList.size() > 0){
            if (id == null || id.equals("")) {
                return getRecommendedTransitDetails();
            } else {
                for (int i = 0; i < transitDetailsList.size(); i++) {
                    RouteTransitDetails_DTO details = transitDetailsList.get(i);
                    if (details.getSchedule() != null && details.getSchedule().getId().equals(id)) {
                        return details;
                    }
                }
                return getRecommendedTransitDetails();
            }
        }
        else
            return null;
    }

    /**
     * Returns the last previous entry, while getNextDepartures uses the first one.
     */
    public RouteTransitDetails_DTO getPreviousTransitDetails(){
        if(previousTransitDetailsList.size() > 0){
            return previousTransitDetailsList.get(previousTransitDetailsList.size()-1);
        }
        return null;
    }

    /**
     * Collects departure times from the alternatives, the recommended trip and the first previous
     * entry, then drops past ones and sorts the rest in ascending order.
     */
    public List<RouteDate_DTO> getNextDepartures(){

        // With no transit entries, the leg's own departure time is returned unfiltered and
        // unsorted, even when it is null.
        if(getRecommendedTransitDetails() == null){
            return new ArrayList<RouteDate_DTO>(){
                {
                    add(departureTime);
                }
            };
        }


        List<RouteDate_DTO> departureDates;

        departureDates = new ArrayList<>();
        // getNextAlternativeTrips builds a fresh list on every call, and it is not null here
        // because the check above proved the list is non-empty.
        for(int i=0; i<getNextAlternativeTrips().size(); i++){
            departureDates.add(getNextAlternativeTrips().get(i).getDepartureTime());
        }
        departureDates.add(getRecommendedTransitDetails().getDepartureTime());
        if(previousTransitDetailsList != null && previousTransitDetailsList.size() > 0)
            departureDates.add(previousTransitDetailsList.get(0).getDepartureTime());

        // drop departures that left more than a minute ago
        for (RouteDate_DTO date: new ArrayList<>(departureDates)) {
            // The loop runs over a copy so the original can be changed while iterating. The cutoff
            // is one minute (60000 ms) before now: at 10:00:00, a 09:58:30 departure is dropped
            // and a 09:59:30 one is kept. Null dates are dropped too, so the sort below sees only
            // real calendars.
            if(date == null || date.getDate() == null || date.getCalendar().getTimeInMillis() < (System.currentTimeMillis() - 60000))
                departureDates.remove(date);
        }

        // The comparator subtracts milliseconds and casts the result to int, which gives an
        // ascending order for the dates kept above.
        Collections.sort(departureDates, (date1, date2) -> (int) (date1.getCalendar().getTimeInMillis() - date2.getCalendar().getTimeInMillis()));

        return departureDates;
    }

    /**
     * Does the same as getNextDepartures but returns whole transit entries and includes every
     * previous entry, not just the first. It returns null when there is no recommended trip.
     */
    public List<RouteTransitDetails_DTO> getNextDeparturesDetails(){
        if(getRecommendedTransitDetails() == null)
            return null;

        List<RouteTransitDetails_DTO> departureDetails;

        if(getNextAlternativeTrips() != null)
            departureDetails = getNextAlternativeTrips();
        else
            departureDetails = new ArrayList<>();

        // This adds to the fresh copy returned by getNextAlternativeTrips, so transitDetailsList
        // stays unchanged.
        departureDetails.add(getRecommendedTransitDetails());
        if(previousTransitDetailsList != null && getPreviousTransitDetailsList().size() > 0)
                departureDetails.addAll(previousTransitDetailsList);


        // Filtering works on a second list so the loop can keep iterating departureDetails. Each
        // entry must have a departure time, which fromBelnolorPlatform ensures for current entries
        // but not for previous ones.
        List<RouteTransitDetails_DTO> departureFilteredDetails = new ArrayList<>(departureDetails);
        for (RouteTransitDetails_DTO details: departureDetails) {
            if(details.getDepartureTime().getDate() == null || details.getDepartureTime().getCalendar().getTimeInMillis() < System.currentTimeMillis() - 60000)
                departureFilteredDetails.remove(details);
        }

        Collections.sort(departureFilteredDetails, (details1, details2) -> (int) (details1.getDepartureTime().getCalendar().getTimeInMillis() - details2.getDepartureTime().getCalendar().getTimeInMillis()));

        return departureFilteredDetails;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(departureTime, i);
        parcel.writeParcelable(arrivalTime, i);
        parcel.writeParcelable(polyline, i);
        // The mode is stored as its ordinal, with -1 for null, so reordering the TravelMode
        // constants changes how parcels written earlier are read.
        parcel.writeInt(mode == null ? -1 : mode.ordinal());
        parcel.writeParcelable(from, i);
        parcel.writeParcelable(to, i);
        parcel.writeDouble(duration);
        parcel.writeDouble(distance);
        parcel.writeString(instructions);
        parcel.writeList(transitDetailsList);
        parcel.writeList(previousTransitDetailsList);
        parcel.writeString(shortDescription);
        parcel.writeList(steps);
        parcel.writeInt(color);
        // An absent extras list is written as empty, and the reader turns an empty list back into
        // null.
        parcel.writeList(availableExtras == null ? Collections.emptyList() : availableExtras);

        // places are always written (null when absent) so the reader stays aligned
        parcel.writeString(originPlace != null ? originPlace.getJSON() : null);
        // Places go through their JSON string form, which the reader passes to the MyPlace string
        // constructor.
        parcel.writeString(destinationPlace != null ? destinationPlace.getJSON() : null);
    }

    /**
     * Rebuilds the leg in the exact order writeToParcel used; a mismatch would shift every later
     * read.
     */
    protected RouteLeg_DTO(Parcel in) {
        departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        arrivalTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        polyline = in.readParcelable(Polyline.class.getClassLoader());
        int tmpMode = in.readInt();
        // -1 restores a null mode instead of the WALKING default.
        mode = tmpMode == -1 ? null : RouteTransitDetails_DTO.TravelMode.values()[tmpMode];
        from = in.readParcelable(PickLatLng.class.getClassLoader());
        to = in.readParcelable(PickLatLng.class.getClassLoader());
        duration = in.readDouble();
        distance = in.readDouble();
        instructions = in.readString();
        transitDetailsList = new ArrayList<>();
        in.readList(transitDetailsList, RouteTransitDetails_DTO.class.getClassLoader());
        previousTransitDetailsList = new ArrayList<>();
        in.readList(previousTransitDetailsList, RouteTransitDetails_DTO.class.getClassLoader());
        shortDescription = in.readString();
        steps = new ArrayList<>();
        in.readList(steps, RouteStep_DTO.class.getClassLoader());
        color = in.readInt();
        List<Extra_DTO> col = new ArrayList<>();
        in.readList(col, Extra_DTO.class.getClassLoader());
        // An empty extras list comes back as null, unlike the empty default of a new object, so
        // callers of getAvailableExtras must handle null.
        availableExtras = col.isEmpty() ? null : col;

        String originPlaceString = in.readString(); //origin place
        // A null or empty string leaves the place null, which matches the null that writeToParcel
        // writes for an absent place.
        if(originPlaceString != null && !originPlaceString.equals(""))
            originPlace = new MyPlace(originPlaceString);

        String destinationPlaceString = in.readString(); //destination place
        if(destinationPlaceString != null && !destinationPlaceString.equals(""))
            destinationPlace = new MyPlace(destinationPlaceString);
    }

    /**
     * The platform uses this to rebuild legs from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<RouteLeg_DTO> CREATOR = new Parcelable.Creator<RouteLeg_DTO>() {
        @Override
        public RouteLeg_DTO createFromParcel(Parcel in) {
            return new RouteLeg_DTO(in);
        }

        @Override
        public RouteLeg_DTO[] newArray(int size) {
            return new RouteLeg_DTO[size];
        }
    };
}
