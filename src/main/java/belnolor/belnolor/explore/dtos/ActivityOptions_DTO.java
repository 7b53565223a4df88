/*
 * Holds one bookable option of an activity: working hours, name, description, its routes, agency
 * and fares, a schedule id, and which passengers must give a name and a document.
 * fromBelnolorPlatform fills it from JSON, building each route, fare and the agency through their
 * own parsers, and encode writes the same keys back so decode can reuse the parser.
 * getAgeFareIndex picks a fare by passenger age. writeToParcel and the Parcel constructor must
 * keep the same field order, and the two RequiredType fields travel in a Parcel as ordinals.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ActivityOptions_DTO extends Belnolor_DTO {

    private String workingHours;
    private String name;
    private String description;
    private List<ActivityOptionsRoutes_DTO> routes = new ArrayList<>();
    /**
     * -1 marks no option id, and encode leaves the key out while it holds.
     */
    private int optionId = -1;
    private Agency_DTO agency;
    private List<ActivityFare_DTO> fares = new ArrayList<>();
    private String scheduleId;

    /**
     * Parcels carry these by ordinal, so reordering or inserting constants changes what previously
     * written parcels decode to; JSON carries the constant names.
     */
    public enum RequiredType {
        NONE,
        FIRSTPASSENGER,
        ALLPASSENGERS
    }
    /**
     * null when the JSON lacks the key or holds a name that matches no constant.
     */
    private RequiredType requiredName;
    private RequiredType requiredDocument;

    public ActivityOptions_DTO() {

    }

    /**
     * Reads only keys present with the expected type. A JSONException, for example from a route
     * element that is not an object, is printed and ends the parse, and later fields stay
     * unchanged.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("workingHours") && !jsonObject.getString("workingHours").equals("null"))
                workingHours = jsonObject.getString("workingHours");

            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name = jsonObject.getString("name");

            if (jsonObject.has("description") && !jsonObject.getString("description").equals("null"))
                description = jsonObject.getString("description");

            // Routes are added to the current list rather than replacing it, so a second parse
            // adds to routes already held; each route is parsed without building its line.
            if (jsonObject.has("routes") && (jsonObject.get("routes") instanceof JSONArray)) {
                final JSONArray routes = jsonObject.getJSONArray("routes");
                for (int i = 0; i < routes.length(); i++) {
                    final int finalI = i;
                    this.routes.add(new ActivityOptionsRoutes_DTO() {{ fromBelnolorPlatform(routes.getJSONObject(finalI)); }});
                }
            }

            if (jsonObject.has("optionId") && (jsonObject.get("optionId") instanceof Integer))
                optionId = jsonObject.getInt("optionId");

            if (jsonObject.has("agency") && (jsonObject.get("agency") instanceof JSONObject)) {
                final JSONObject agencyObject = jsonObject.getJSONObject("agency");
                // The agency parses itself through an anonymous subclass initializer, and a
                // JSONException there ends this parse too.
                agency = new Agency_DTO() {{ fromBelnolorPlatform(agencyObject); }};
            }

            if (jsonObject.has("fares") && (jsonObject.get("fares") instanceof JSONArray)) {
                final JSONArray fares = jsonObject.getJSONArray("fares");
                for (int i = 0; i < fares.length(); i++) {
                    final int finalI = i;
                    this.fares.add(new ActivityFare_DTO() {{ fromBelnolorPlatform(fares.getJSONObject(finalI)); }});
                }
            }

            // Unlike the other text checks, this one ignores case, so "NULL" also leaves
            // scheduleId unset.
            if (jsonObject.has("scheduleId") && !jsonObject.getString("scheduleId").toLowerCase().equals("null"))
                scheduleId = jsonObject.getString("scheduleId");

            // The value must equal a RequiredType name ignoring case, for example "firstPassenger"
            // becomes FIRSTPASSENGER. Other text, including a JSON null, leaves the field null.
            if (jsonObject.has("requiredName"))
                requiredName = parseRequiredType(jsonObject.getString("requiredName"));

            if (jsonObject.has("requiredDocument"))
                requiredDocument = parseRequiredType(jsonObject.getString("requiredDocument"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases the text before matching, and an unknown name returns null instead of throwing,
     * so one bad value does not end the parse.
     */
    private static RequiredType parseRequiredType(String value) {
        try {
            return RequiredType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Writes each field only when set. Routes and fares go through their own getJSONObject. The
     * RequiredType fields are written by constant name, which parseRequiredType reads back.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            if (workingHours != null)
                jsonObject.put("workingHours", workingHours);
            if (name != null)
                jsonObject.put("name", name);
            if (description != null)
                jsonObject.put("description", description);
            if (routes.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (ActivityOptionsRoutes_DTO route : routes) {
                    jsonArray.put(route.getJSONObject());
                }
                jsonObject.put("routes", jsonArray);
            }
            if (optionId != -1)
                jsonObject.put("optionId", optionId);
            if (agency != null)
                jsonObject.put("agency", agency.getJSONObject());
            if (fares.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (ActivityFare_DTO fare : fares) {
                    jsonArray.put(fare.getJSONObject());
                }
                jsonObject.put("fares", jsonArray);
            }
            if (scheduleId != null)
                jsonObject.put("scheduleId", scheduleId);
            if (requiredName != null)
                jsonObject.put("requiredName", requiredName.toString());
            if (requiredDocument != null)
                jsonObject.put("requiredDocument", requiredDocument.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first fare whose range holds the age, or -1 when none does or there
     * are no fares. A range runs from minAge inclusive to maxAge exclusive, and a maxAge of -1
     * means no upper bound. With fares [0,12) and [12,-1], age 11 gives 0; age 12 fails the first
     * because 12 < 12 is false and gives 1. Where ranges overlap, the earlier fare wins.
     */
    public int getAgeFareIndex(int age) {
        for (int i = 0; i < fares.size(); i++) {
            if (age >= fares.get(i).getMinAge() && (age < fares.get(i).getMaxAge() || fares.get(i).getMaxAge() == -1))
                return i;
        }

        return -1;
    }

    /**
     * Reuses the parser, so decoding into an object that already has routes or fares adds to them.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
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

    public List<ActivityOptionsRoutes_DTO> getRoutes() {
        return routes;
    }

    public void setRoutes(List<ActivityOptionsRoutes_DTO> routes) {
        this.routes = routes;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public Agency_DTO getAgency() {
        return agency;
    }

    public void setAgency(Agency_DTO agency) {
        this.agency = agency;
    }

    public List<ActivityFare_DTO> getFares() {
        return fares;
    }

    public void setFares(List<ActivityFare_DTO> fares) {
        this.fares = fares;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public RequiredType getRequiredName() {
        return requiredName;
    }

    public void setRequiredName(RequiredType requiredName) {
        this.requiredName = requiredName;
    }

    public RequiredType getRequiredDocument() {
        return requiredDocument;
    }

    public void setRequiredDocument(RequiredType requiredDocument) {
        this.requiredDocument = requiredDocument;
    }

    /**
     * Reads in the order writeToParcel writes, with scheduleId before fares; both methods must
     * change together.
     */
    protected ActivityOptions_DTO(Parcel in) {
        workingHours = in.readString();
        name = in.readString();
        description = in.readString();
        routes = in.createTypedArrayList(ActivityOptionsRoutes_DTO.CREATOR);
        optionId = in.readInt();
        agency = in.readParcelable(Agency_DTO.class.getClassLoader());
        scheduleId = in.readString();
        fares = in.createTypedArrayList(ActivityFare_DTO.CREATOR);
        int tmpRequiredName = in.readInt();
        // -1 restores null, and any other int is taken as an index into RequiredType.values().
        requiredName = tmpRequiredName == -1 ? null : RequiredType.values()[tmpRequiredName];
        int tmpRequiredDocument = in.readInt();
        requiredDocument = tmpRequiredDocument == -1 ? null : RequiredType.values()[tmpRequiredDocument];
    }

    public static final Parcelable.Creator<ActivityOptions_DTO> CREATOR = new Parcelable.Creator<ActivityOptions_DTO>() {
        @Override
        public ActivityOptions_DTO createFromParcel(Parcel in) {
            return new ActivityOptions_DTO(in);
        }

        @Override
        public ActivityOptions_DTO[] newArray(int size) {
            return new ActivityOptions_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workingHours);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeTypedList(routes);
        dest.writeInt(optionId);
        dest.writeParcelable(agency, flags);
        dest.writeString(scheduleId);
        dest.writeTypedList(fares);
        // null is written as -1, which no ordinal can be, so the reader can tell it apart from a
        // constant.
        dest.writeInt(requiredName == null ? -1 : requiredName.ordinal());
        dest.writeInt(requiredDocument == null ? -1 : requiredDocument.ordinal());
    }

}
