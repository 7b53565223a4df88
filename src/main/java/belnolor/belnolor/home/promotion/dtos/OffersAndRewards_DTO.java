/*
 * Represents one offer or reward item and converts it to and from a Parcel and JSON. Two nested
 * value types hold its end date (Time) and its status (Status). fromBelnolorPlatform fills only
 * the keys that are present and builds each nested object by running that object's own parser. It
 * appends content entries to the description list and marks the item as new. encode writes the
 * same keys back, nesting each child's JSON. The Parcel form uses a fixed field order that the
 * Parcel constructor must read in the same order, and newTag is not part of that form.
 */
package belnolor.belnolor.home.promotion.dtos;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class OffersAndRewards_DTO extends Belnolor_DTO implements Parcelable {

    /**
     * Stays 0 when the parsed JSON has no "id" key, and encode still writes that 0.
     */
    private int id;
    private String name;
    private String shortName;
    private String agency;
    private String description;
    private String photoUrl;
    /**
     * Set to true only when fromBelnolorPlatform reaches its end without a JSONException. It is
     * not written by encode or writeToParcel, so an item rebuilt from a Parcel has newTag false.
     */
    private boolean newTag;
    /**
     * Starts empty so parsing can append to it. The second constructor or the setter can replace
     * it with null, in which case encode leaves out the "content" key.
     */
    private ArrayList<Description_DTO> descriptionContentList = new ArrayList<>();
    private Time time;
    private Status status;

    public OffersAndRewards_DTO() {

    }

    /**
     * id, shortName, time and status stay unset here, and newTag stays false.
     */
    public OffersAndRewards_DTO(String name, String agency, String description, String photoUrl, ArrayList<Description_DTO> descriptionContentList) {
        this.name = name;
        this.agency = agency;
        this.description = description;
        this.photoUrl = photoUrl;
        this.descriptionContentList = descriptionContentList;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here is a contract with the Parcel constructor; adding a field means
        // adding it to both at the same position.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(shortName);
        parcel.writeString(agency);
        parcel.writeString(description);
        parcel.writeString(photoUrl);
        // writeTypedList writes a count followed by each entry through
        // Description_DTO.writeToParcel. A null list is written as a null marker, and
        // createTypedArrayList reads it back as null.
        parcel.writeTypedList(descriptionContentList);
        // writeParcelable records the class name so that readParcelable can find the matching
        // CREATOR. A null time or status is written as null and read back as null.
        parcel.writeParcelable(time, i);
        parcel.writeParcelable(status, i);
    }

    protected OffersAndRewards_DTO(Parcel parcel) {
        // Reads the fields in exactly the order writeToParcel wrote them. newTag is not in the
        // stream, so it keeps its default of false.
        id = parcel.readInt();
        name = parcel.readString();
        shortName = parcel.readString();
        agency = parcel.readString();
        description = parcel.readString();
        photoUrl = parcel.readString();
        descriptionContentList = parcel.createTypedArrayList(Description_DTO.CREATOR);
        // The class loader lets readParcelable resolve the class name written by writeParcelable
        // to its CREATOR.
        time = parcel.readParcelable(Time.class.getClassLoader());
        status = parcel.readParcelable(Status.class.getClassLoader());
    }

    public static final Creator<OffersAndRewards_DTO> CREATOR = new Creator<OffersAndRewards_DTO>() {
        @Override
        public OffersAndRewards_DTO createFromParcel(Parcel in) {
            return new OffersAndRewards_DTO(in);
        }

        @Override
        public OffersAndRewards_DTO[] newArray(int size) {
            return new OffersAndRewards_DTO[size];
        }
    };

    public ArrayList<Description_DTO> getDescriptionContentList() {
        return descriptionContentList;
    }

    public void setDescriptionContentList(ArrayList<Description_DTO> descriptionContentList) {
        this.descriptionContentList = descriptionContentList;
    }

    /**
     * Getter for id
     *
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Setter for id
     *
     * @param id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Getter for name
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for agency
     *
     * @return
     */
    public String getAgency() {
        return agency;
    }

    /**
     * Setter for agency
     *
     * @param agency
     */
    public void setAgency(String agency) {
        this.agency = agency;
    }

    /**
     * Getter for description
     *
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter for description
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter for status
     *
     * @return
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Setter for status
     *
     * @param status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isNewTag() {
        return newTag;
    }

    public void setNewTag(boolean newTag) {
        this.newTag = newTag;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Absent keys leave fields unchanged. Any JSONException is caught once around the whole body,
     * so the first bad value ends parsing at that point. For example, if "endDate" holds a number,
     * getJSONObject throws before "name" and the later keys are read, and newTag stays false.
     * Exceptions inside the nested parsers are caught by those parsers and do not stop this one.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject data) {
        try {
            if (data.has("id")) {
                this.id = data.getInt("id");
            }
            if (data.has("endDate")) {
                // Time is built as an anonymous subclass whose instance initializer runs Time's
                // parser on the nested object during construction. helpArr must be effectively
                // final for the initializer to capture it.
                JSONObject helpArr = data.getJSONObject("endDate");
                this.time = new Time() {{
                    fromBelnolorPlatform(helpArr);
                }};
            }
            if (data.has("status")) {
                // Status is built the same way as Time. An unknown "type" string makes Status's
                // valueOf throw IllegalArgumentException, which no catch here handles, so it
                // propagates out of this method.
                JSONObject helpArr = data.getJSONObject("status");
                this.status = new Status() {{
                    fromBelnolorPlatform(helpArr);
                }};
            }
            if (data.has("name")) {
                this.name = data.getString("name");
            }
            if (data.has("shortName")) {
                this.shortName = data.getString("shortName");
            }
            if (data.has("agency")) {
                this.agency = data.getString("agency");
            }
            if (data.has("description")) {
                this.description = data.getString("description");
            }
            if (data.has("photoUrl")) {
                this.photoUrl = data.getString("photoUrl");
            }
            if (data.has("content")) {
                // Entries are appended to the existing list, not written over it. Parsing the same
                // object twice leaves each content entry in the list twice; for example, two
                // entries parsed twice give four.
                JSONArray promotionsArr = data.getJSONArray("content");
                for (int i = 0; i < promotionsArr.length(); i++) {
                    // The anonymous initializer can only capture effectively final locals, and i
                    // changes on each pass, so a fresh copy is taken per iteration. If an element
                    // is not an object, getJSONObject throws inside the initializer; the entries
                    // added before it are kept and the rest are skipped.
                    int finalI = i;
                    this.descriptionContentList.add(new Description_DTO() {{
                        fromBelnolorPlatform(promotionsArr.getJSONObject(finalI));
                    }});
                }
            }
            // Reached only when every key above parsed without a JSONException.
            this.newTag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * id is always written. Null strings drop out because put with null removes the key. content
     * is written as an empty array when the list is empty and is left out when the list is null.
     * The nested children go under "endDate" and "status", the same keys the parser reads.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("shortName", shortName);
            jsonObject.put("agency", agency);
            jsonObject.put("description", description);
            jsonObject.put("photoUrl", photoUrl);
            if (descriptionContentList != null) {
                JSONArray contentArr = new JSONArray();
                for (Description_DTO content : descriptionContentList)
                    contentArr.put(content.getJSONObject());
                jsonObject.put("content", contentArr);
            }
            if (time != null)
                jsonObject.put("endDate", time.getJSONObject());
            if (status != null)
                jsonObject.put("status", status.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject data) {
        // Same lenient parse as fromBelnolorPlatform, so missing keys are skipped rather than
        // failing.
        fromBelnolorPlatform(data);
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Nested end-date value: an int stored under the JSON key "time" and an optional timezone
     * string.
     */
    public static class Time extends Belnolor_DTO {
        private int times;
        private String timezone;

        public Time() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The order must match the Time(Parcel) constructor: int first, then the string.
            parcel.writeInt(times);
            parcel.writeString(timezone);
        }

        protected Time(Parcel parcel) {
            times = parcel.readInt();
            timezone = parcel.readString();
        }

        public static final Creator<Time> CREATOR = new Creator<Time>() {
            @Override
            public Time createFromParcel(Parcel in) {
                return new Time(in);
            }

            @Override
            public Time[] newArray(int size) {
                return new Time[size];
            }
        };

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }

        /**
         * Absent keys leave fields unchanged, so times stays 0 when "time" is missing.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject data) {
            try {
                if (data.has("time")) {
                    this.times = data.getInt("time");
                }
                if (data.has("timezone")) {
                    this.timezone = data.getString("timezone");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                // "time" is always written, as 0 if it was never set. "timezone" is written only
                // when it is non-null.
                jsonObject.put("time", times);
                if (timezone != null)
                    jsonObject.put("timezone", timezone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject data) {
            fromBelnolorPlatform(data);
        }
    }

    public static class Status extends Belnolor_DTO {

        /**
         * Parsed case-insensitively from the "type" key. It may be null when the key is absent.
         */
        private Type type;
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Status() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The enum is stored by name(), and a null type is written as a null string. The
            // Parcel constructor maps the name back with valueOf, so the two stay in step.
            parcel.writeString(type != null ? type.name() : null);
            parcel.writeString(value);
        }

        protected Status(Parcel parcel) {
            String typeName = parcel.readString();
            type = typeName != null ? Type.valueOf(typeName) : null;
            value = parcel.readString();
        }

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel in) {
                return new Status(in);
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                jsonObject.put("value", value);
                if (type != null)
                    jsonObject.put("type", type.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject data) {
            fromBelnolorPlatform(data);
        }

        @Override
        public void fromBelnolorPlatform(JSONObject data) {
            try {
                if (data.has("value")) {
                    this.value = data.getString("value");
                }
                if (data.has("type")) {
                    // The incoming string is upper-cased before valueOf, so "claimed", "Claimed"
                    // and "CLAIMED" all map to CLAIMED, and "pending_claim" maps to PENDING_CLAIM.
                    // A name not in the enum throws IllegalArgumentException, which the
                    // JSONException catch does not handle.
                    this.type = Type.valueOf(data.getString("type").toUpperCase());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public enum Type {
            TO_GIVE, TO_CLAIM, CLAIMED, PENDING_CLAIM;

            /**
             * Maps the constants to 0 through 3 in declaration order, the same numbers as
             * ordinal(). The switch has no default branch, so the compiler needs the final return
             * -1, which none of the four constants reaches.
             */
            public int getIntForOption() {
                switch (this) {
                    case TO_GIVE:
                        return 0;
                    case TO_CLAIM:
                        return 1;
                    case CLAIMED:
                        return 2;
                    case PENDING_CLAIM:
                        return 3;
                }
                return -1;
            }

            /**
             * CLAIMED gets primary_100 and every other type gets basic_100. ContextCompat.getColor
             * resolves the colour resource through the given context, so a non-null context is
             * required.
             */
            public int getBackgroundColor(Context context) {
                if (this == Type.CLAIMED)
                    return ContextCompat.getColor(context, R.color.primary_100);
                return ContextCompat.getColor(context, R.color.basic_100);
            }
        }
    }
}
