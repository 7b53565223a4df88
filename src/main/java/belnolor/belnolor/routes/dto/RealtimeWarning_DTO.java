/*
 * Holds one realtime service warning: a severity level, a cause and an effect, a message and
 * title, creation, start and end times, a URL, the affected services and an integer id. It can be
 * filled from a push Intent whose "appDisplay" extra is a JSON string (fromNotificationIntent), or
 * from platform JSON that names enum constants as text (fromBelnolorPlatform). It can be written
 * to and read back from local JSON that stores enums as ordinals (encode/decode), or sent as an
 * Android Parcel. The decode and Parcel paths index the enum values() arrays by stored ordinals,
 * so reordering or inserting enum constants changes how existing encoded data and parcels are
 * read.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class RealtimeWarning_DTO extends Belnolor_DTO {

    public enum Level {
        YELLOW, RED, INFORMATION, CRITICAL, WARNING;

        /**
         * Collapses the five constants into three display levels: CRITICAL and RED give RED,
         * WARNING and YELLOW give YELLOW, and INFORMATION gives INFORMATION. The default branch
         * shares the INFORMATION result, so any constant added later without a case also maps to
         * INFORMATION.
         */
        public Level getLevel() {
            switch (this) {
                case CRITICAL:
                case RED:
                    return RED;
                case WARNING:
                case YELLOW:
                    return YELLOW;
                case INFORMATION:
                default:
                    return INFORMATION;
            }
        }
    }

    public enum Cause {
        UNKNOWN_CAUSE, OTHER_CAUSE, TECHNICAL_PROBLEM, STRIKE, DEMONSTRATION, ACCIDENT,
        HOLIDAY, WEATHER, MAINTENANCE, CONSTRUCTION, POLICE_ACTIVITY, MEDICAL_EMERGENCY
    }

    public enum Effect {
        NO_SERVICE, REDUCED_SERVICE, SIGNIFICANT_DELAYS, DETOUR, ADDITIONAL_SERVICE,
        MODIFIED_SERVICE, STOP_MOVED, OTHER_EFFECT, CANCELED_TRIP, UNKNOWN_EFFECT, CHANGED_TRIP;

        /**
         * Maps each effect to a localized label through the given Context. OTHER_EFFECT and
         * UNKNOWN_EFFECT share the same "other" label. Every current constant returns inside the
         * switch.
         */
        public String getString(Context context) {
            switch (this) {
                case NO_SERVICE:
        		    return context.getString(R.string.no_service);
                case REDUCED_SERVICE:
        		    return context.getString(R.string.reduced_service);
                case SIGNIFICANT_DELAYS:
        		    return context.getString(R.string.significant_delays);
                case DETOUR:
        		    return context.getString(R.string.detour);
                case ADDITIONAL_SERVICE:
        		    return context.getString(R.string.additional_service);
                case MODIFIED_SERVICE:
        		    return context.getString(R.string.modified_service);
                case STOP_MOVED:
        		    return context.getString(R.string.stop_moved);
                case OTHER_EFFECT:
                case UNKNOWN_EFFECT:
                    return context.getString(R.string.other);
                case CANCELED_TRIP:
                    return context.getString(R.string.trip_canceled);
                case CHANGED_TRIP:
                    return context.getString(R.string.changed_trip);
            }
            // The compiler requires this return because a switch over an enum is not treated as
            // exhaustive. It is reached only by a constant that has no case above.
            return "";
        }
    }

    /**
     * Stays null until one of the parsing paths or the setter assigns it. A null level is written
     * to a Parcel as -1 and is skipped by encode.
     */
    protected Level level;
    protected Cause cause;
    protected Effect effect;
    protected String message;
    protected String title;
    protected RouteDate_DTO creationTime;
    protected RouteDate_DTO startTime;
    protected RouteDate_DTO endTime;
    protected String url;
    /**
     * Starts as an empty list, so a fresh object never returns null here. The parsing paths
     * replace this list only when their input has the key. The setter stores the caller's list
     * itself, and the getter returns this same live list.
     */
    protected List<AffectedService_DTO> affectedServices = new ArrayList<AffectedService_DTO>();
    /**
     * Encode omits the id when it is -1, so decode leaves a decoded copy at -1 as well. The Parcel
     * path writes -1 unchanged.
     */
    protected int id = -1; //missing id is identify by -1

    public RealtimeWarning_DTO() {
    }

    /**
     * Does nothing unless the Intent carries an "appDisplay" extra. That extra is parsed as a JSON
     * object string, while title and message are read from separate extras. Any JSONException
     * stops parsing at that point, and fields assigned before it keep their new values.
     */
    public void fromNotificationIntent(final Intent intent) {
        try {
            if (intent.hasExtra("appDisplay")) {
                final JSONObject appDisplay = new JSONObject(intent.getStringExtra("appDisplay"));
                if (appDisplay.has("level")) {
                    try {
                        // Trimming and upper-casing let input such as " warning" resolve to
                        // WARNING. A value that matches no constant makes valueOf throw
                        // IllegalArgumentException, which sets INFORMATION.
                        level = Level.valueOf(appDisplay.getString("level").trim().toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                        level = Level.INFORMATION;
                    }
                } else {
                    level = Level.INFORMATION;
                }

                // An unknown cause string becomes OTHER_CAUSE. If the key is absent, the current
                // cause value is left as it is.
                if (appDisplay.has("cause")) {
                    try {
                        cause = Cause.valueOf(appDisplay.getString("cause").trim().toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        cause = Cause.OTHER_CAUSE;
                    }
                }

                if (appDisplay.has("effect")) {
                    try {
                        effect = Effect.valueOf(appDisplay.getString("effect").trim().toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        effect = Effect.OTHER_EFFECT;
                    }
                } else {
                    effect = Effect.OTHER_EFFECT;
                }

                // The instanceof check on the raw extra keeps a non-String extra stored under the
                // same key from being read as the message.
                if(intent.hasExtra("message") && (intent.getExtras().get("message") instanceof String)) {
                    message = intent.getStringExtra("message");
                }

                if(intent.hasExtra("title") && (intent.getExtras().get("title") instanceof String)) {
                    title = intent.getStringExtra("title");
                }

                // A URL that is empty or only whitespace is ignored, so url keeps its previous
                // value. A non-empty value is stored untrimmed.
                if(appDisplay.has("url") && !appDisplay.getString("url").trim().equals("")) {
                    url = appDisplay.getString("url");
                }

                if(appDisplay.has("creationTime")) {
                    // The anonymous subclass runs fromBelnolorPlatform in its instance
                    // initializer. getString turns a nested object back into text, which is then
                    // re-parsed, so a nested object and a JSON string both work. A JSONException
                    // thrown inside the initializer propagates to the outer catch.
                    creationTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(appDisplay.getString("creationTime")));
                    }};
                }

                if(appDisplay.has("startTime")) {
                    startTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(appDisplay.getString("startTime")));
                    }};
                }

                if(appDisplay.has("endTime")) {
                    endTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(appDisplay.getString("endTime")));
                    }};
                }

                // Parsing a non-empty array replaces the whole list, so earlier entries are
                // dropped and not merged. Each element must be a JSON object, or getJSONObject
                // throws and parsing stops.
                if(appDisplay.has("affectedServices")) {
                    final JSONArray affectedArray = new JSONArray(appDisplay.getString("affectedServices"));
                    affectedServices = new ArrayList<>();
                    for(int i = 0; i < affectedArray.length(); i++) {
                        final int finalI = i;
                        affectedServices.add(new AffectedService_DTO() {{
                            fromBelnolorPlatform(affectedArray.getJSONObject(finalI));
                        }});
                    }
                }

                if(appDisplay.has("id")) {
                    // getInt also accepts a numeric string such as "42", because org.json coerces
                    // it. A non-numeric value throws JSONException and ends parsing.
                    id = appDisplay.getInt("id");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses platform JSON that names enum constants as text. A missing or unknown level defaults
     * to INFORMATION, cause to OTHER_CAUSE and effect to OTHER_EFFECT. Time fields and
     * affectedServices may come either as nested JSON or as a JSON string that is parsed again.
     * Any JSONException aborts the remaining fields.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            if (object.has("level")) {
                try {
                    level = Level.valueOf(object.getString("level").trim().toUpperCase());
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    level = Level.INFORMATION;
                }
            } else {
                level = Level.INFORMATION;
            }

            if (object.has("cause")) {
                try {
                    cause = Cause.valueOf(object.getString("cause").trim().toUpperCase());
                } catch (IllegalArgumentException ex) {
                    cause = Cause.OTHER_CAUSE;
                }
            } else {
                cause = Cause.OTHER_CAUSE;
            }

            if (object.has("effect")) {
                try {
                    effect = Effect.valueOf(object.getString("effect").trim().toUpperCase());
                } catch (IllegalArgumentException ex) {
                    effect = Effect.OTHER_EFFECT;
                }
            } else {
                effect = Effect.OTHER_EFFECT;
            }

            // Only a real String value is taken, so a number or nested object under "message"
            // leaves message unchanged.
            if(object.has("message") && (object.get("message") instanceof String)) {
                message = object.getString("message");
            }

            if(object.has("title") && (object.get("title") instanceof String)) {
                title = object.getString("title");
            }

            // The URL must be a String whose trimmed form is not empty. Otherwise the previous url
            // is kept.
            if(object.has("url") && (object.get("url") instanceof String) && !object.getString("url").trim().equals("")) {
                url = object.getString("url");
            }


            // A nested object is parsed directly, and a String value is first parsed into a
            // JSONObject. Any other type, such as a number or JSON null, leaves creationTime
            // unchanged.
            if(object.has("creationTime")) {
                if(object.get("creationTime") instanceof JSONObject) {
                    creationTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(object.getJSONObject("creationTime"));
                    }};
                } else if(object.get("creationTime") instanceof String) {
                    creationTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(object.getString("creationTime")));
                    }};
                }
            }

            if(object.has("startTime")) {
                if(object.get("startTime") instanceof JSONObject) {
                    startTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(object.getJSONObject("startTime"));
                    }};
                } else if(object.get("startTime") instanceof String) {
                    startTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(object.getString("startTime")));
                    }};
                }
            }

            if(object.has("endTime")) {
                if(object.get("endTime") instanceof JSONObject) {
                    endTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(object.getJSONObject("endTime"));
                    }};
                } else if(object.get("endTime") instanceof String) {
                    endTime = new RouteDate_DTO() {{
                        fromBelnolorPlatform(new JSONObject(object.getString("endTime")));
                    }};
                }
            }

            // Both branches build a new list from objects in the array. A value that is neither an
            // array nor a String leaves the existing list in place.
            if(object.has("affectedServices")) {
                if(object.get("affectedServices") instanceof JSONArray) {
                    final JSONArray affectedObj = object.getJSONArray("affectedServices");
                    affectedServices = new ArrayList<>();
                    for(int i = 0; i < affectedObj.length(); i++) {
                        final int finalI = i;
                        affectedServices.add(new AffectedService_DTO() {{
                            fromBelnolorPlatform(affectedObj.getJSONObject(finalI));
                        }});
                    }
                } else if(object.get("affectedServices") instanceof String) {
                    final JSONArray affectedArray = new JSONArray(object.getString("affectedServices"));
                    affectedServices = new ArrayList<>();
                    for(int i = 0; i < affectedArray.length(); i++) {
                        final int finalI = i;
                        affectedServices.add(new AffectedService_DTO() {{
                            fromBelnolorPlatform(affectedArray.getJSONObject(finalI));
                        }});
                    }
                }
            }

            // A String id such as "17" is parsed with Integer.parseInt. A non-numeric string
            // throws NumberFormatException, which is unchecked and is not handled by the
            // JSONException catch, so it reaches the caller. Other types, such as a Long or Double
            // id, leave id unchanged.
            if(object.has("id")) {
                if(object.get("id") instanceof Integer) {
                    id = object.getInt("id");
                } else if (object.get("id") instanceof String) {
                    id = Integer.parseInt(object.getString("id"));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the non-null fields into the given object, storing level, cause and effect as
     * ordinals for decode to read back. For example WARNING is written as 4 and CHANGED_TRIP as
     * 10. Null fields, an empty service list and id -1 are omitted rather than written as
     * defaults.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if(level != null) {
                object.put("level", level.ordinal());
            }

            if(cause != null) {
                object.put("cause", cause.ordinal());
            }

            if(effect != null) {
                object.put("effect", effect.ordinal());
            }

            if(message != null) {
                object.put("message", message);
            }

            if(title != null) {
                object.put("title", title);
            }

            if(url != null) {
                object.put("url", url);
            }

            if(creationTime != null) {
                // Nested times are stored as JSON objects, so decode normally takes its instanceof
                // JSONObject branch.
                object.put("creationTime", creationTime.getJSONObject());
            }

            if(startTime != null) {
                object.put("startTime", startTime.getJSONObject());
            }

            if(endTime != null) {
                object.put("endTime", endTime.getJSONObject());
            }

            if(affectedServices != null && affectedServices.size() > 0) {
                final JSONArray array = new JSONArray();
                for(final AffectedService_DTO dto : affectedServices) {
                    array.put(dto.getJSONObject());
                }
                object.put("affectedServices", array);
            }

            if(id != -1) {
                object.put("id", id);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reverses encode. Enum fields are rebuilt by indexing values() with the stored ordinal, so a
     * level of 1 becomes RED. An ordinal outside the array throws ArrayIndexOutOfBoundsException,
     * which the JSONException catch does not handle. A missing key leaves that field unchanged.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            if(object.has("level")) {
                level = Level.values()[object.getInt("level")];
            }

            if(object.has("cause")) {
                cause = Cause.values()[object.getInt("cause")];
            }

            if(object.has("effect")) {
                effect = Effect.values()[object.getInt("effect")];
            }

            if(object.has("message")) {
                // Unlike the platform path, there is no type check here. getString converts any
                // non-null value to text, so a stored number becomes its string form.
                message = object.getString("message");
            }

            if(object.has("title")) {
                title = object.getString("title");
            }

            if(object.has("url") && (object.get("url") instanceof String) && !object.getString("url").trim().equals("")) {
                url = object.getString("url");
            }

            if(object.has("creationTime")) {
                if(object.get("creationTime") instanceof JSONObject) {
                    creationTime = new RouteDate_DTO() {{
                        // decode is called inside the anonymous RouteDate_DTO initializer, so
                        // nested times are read in the same local format that encode wrote through
                        // getJSONObject.
                        decode(object.getJSONObject("creationTime"));
                    }};
                } else if(object.get("creationTime") instanceof String) {
                    creationTime = new RouteDate_DTO() {{
                        decode(new JSONObject(object.getString("creationTime")));
                    }};
                }
            }

            if(object.has("startTime")) {
                if(object.get("startTime") instanceof JSONObject) {
                    startTime = new RouteDate_DTO() {{
                        decode(object.getJSONObject("startTime"));
                    }};
                } else if(object.get("startTime") instanceof String) {
                    startTime = new RouteDate_DTO() {{
                        decode(new JSONObject(object.getString("startTime")));
                    }};
                }
            }

            if(object.has("endTime")) {
                if(object.get("endTime") instanceof JSONObject) {
                    endTime = new RouteDate_DTO() {{
                        decode(object.getJSONObject("endTime"));
                    }};
                } else if(object.get("endTime") instanceof String) {
                    endTime = new RouteDate_DTO() {{
                        decode(new JSONObject(object.getString("endTime")));
                    }};
                }
            }

            // Accepts the array encode writes, or the same array serialized as a string. Each
            // element is read with AffectedService_DTO.decode.
            if(object.has("affectedServices")) {
                if(object.get("affectedServices") instanceof JSONArray) {
                    final JSONArray affectedObj = object.getJSONArray("affectedServices");
                    affectedServices = new ArrayList<>();
                    for(int i = 0; i < affectedObj.length(); i++) {
                        final int finalI = i;
                        affectedServices.add(new AffectedService_DTO() {{
                            decode(affectedObj.getJSONObject(finalI));
                        }});
                    }
                } else if(object.get("affectedServices") instanceof String) {
                    final JSONArray affectedArray = new JSONArray(object.getString("affectedServices"));
                    affectedServices = new ArrayList<>();
                    for(int i = 0; i < affectedArray.length(); i++) {
                        final int finalI = i;
                        affectedServices.add(new AffectedService_DTO() {{
                            decode(affectedArray.getJSONObject(finalI));
                        }});
                    }
                }
            }

            if(object.has("id")) {
                if(object.get("id") instanceof Integer) {
                    id = object.getInt("id");
                } else if (object.get("id") instanceof String) {
                    id = Integer.parseInt(object.getString("id"));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares all eleven values through the getters: enums by identity and the other fields
     * through Objects.equals. The service lists are equal only when they have the same length and
     * equal elements in the same order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RealtimeWarning_DTO)) return false;
        RealtimeWarning_DTO that = (RealtimeWarning_DTO) o;
        return getLevel() == that.getLevel() &&
                getCause() == that.getCause() &&
                getEffect() == that.getEffect() &&
                Objects.equals(getMessage(), that.getMessage()) &&
                Objects.equals(getTitle(), that.getTitle()) &&
                Objects.equals(getCreationTime(), that.getCreationTime()) &&
                Objects.equals(getStartTime(), that.getStartTime()) &&
                Objects.equals(getEndTime(), that.getEndTime()) &&
                Objects.equals(getUrl(), that.getUrl()) &&
                Objects.equals(getAffectedServices(), that.getAffectedServices()) &&
                getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Uses exactly the values that equals compares, so objects that are equal always produce
        // the same hash.
        return Objects.hash(getLevel(), getCause(), getEffect(), getMessage(), getTitle(), getCreationTime(), getStartTime(), getEndTime(), getUrl(), getAffectedServices(), getId());
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Cause getCause() {
        return cause;
    }

    public void setCause(Cause cause) {
        this.cause = cause;
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RouteDate_DTO getStartTime() {
        return startTime;
    }

    public void setStartTime(RouteDate_DTO startTime) {
        this.startTime = startTime;
    }

    public RouteDate_DTO getEndTime() {
        return endTime;
    }

    public void setEndTime(RouteDate_DTO endTime) {
        this.endTime = endTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<AffectedService_DTO> getAffectedServices() {
        return affectedServices;
    }

    public void setAffectedServices(final List<AffectedService_DTO> affectedServices) {
        this.affectedServices = affectedServices;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RouteDate_DTO getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(RouteDate_DTO creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read. An enum ordinal of -1
     * restores null.
     */
    protected RealtimeWarning_DTO(Parcel in) {
        final int levelId = in.readInt();
        level = levelId == -1 ? null : Level.values()[levelId];
        final int causeId = in.readInt();
        cause = causeId == -1 ? null : Cause.values()[causeId];
        final int effectId = in.readInt();
        effect = effectId == -1 ? null : Effect.values()[effectId];
        message = in.readString();
        title = in.readString();
        // Using RouteDate_DTO's class loader lets the nested parcelable class be found when
        // unparcelling. The same read order covers the start and end times that follow.
        creationTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        startTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        endTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        url = in.readString();
        // If the list was null when written, writeTypedList marks it as null and this read returns
        // null. In that case the field loses its default empty list.
        affectedServices = in.createTypedArrayList(AffectedService_DTO.CREATOR);
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written as ordinals, and null is written as -1 so the reading constructor can
        // tell it apart from constant 0.
        dest.writeInt(level == null ? -1 : level.ordinal());
        dest.writeInt(cause == null ? -1 : cause.ordinal());
        dest.writeInt(effect == null ? -1 : effect.ordinal());
        dest.writeString(message);
        dest.writeString(title);
        dest.writeParcelable(creationTime, flags);
        dest.writeParcelable(startTime, flags);
        dest.writeParcelable(endTime, flags);
        dest.writeString(url);
        dest.writeTypedList(affectedServices);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel through the protected
     * constructor, and to allocate typed arrays.
     */
    public static final Parcelable.Creator<RealtimeWarning_DTO> CREATOR = new Parcelable.Creator<RealtimeWarning_DTO>() {
        @Override
        public RealtimeWarning_DTO createFromParcel(Parcel in) {
            return new RealtimeWarning_DTO(in);
        }

        @Override
        public RealtimeWarning_DTO[] newArray(int size) {
            return new RealtimeWarning_DTO[size];
        }
    };
}
