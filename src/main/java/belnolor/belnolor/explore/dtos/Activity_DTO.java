/*
 * Holds one activity, with its id, active flag, name, image, location, wheelchair access, nested
 * fare options, options and details, and several string lists, and moves it between JSON and
 * Android Parcels. fromBelnolorPlatform, also reached through decode, appends nested children by
 * letting each new child parse its own array element, and replaces string lists through Utils
 * conversions. encode does the reverse, skipping -1 numbers, null strings and empty lists, but it
 * always writes wheelchairAccessible. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;
import belnolor.belnolor.utils.Utils;

public class Activity_DTO extends Belnolor_DTO implements Parcelable {
    /**
     * -1 means unset for both id and isActive; encode omits either key while it holds -1.
     */
    private int id = -1;
    private String name;
    private String image;
    private String location;
    /**
     * Lists start empty rather than null because encode calls size() on each one; a setter given
     * null makes encode throw NullPointerException.
     */
    private List<ActivityFareOptions_DTO> fareOptions = new ArrayList<>();
    private List<String> durationString = new ArrayList<>();
    private List<String> frequency = new ArrayList<>();
    private boolean wheelchairAccessible = false;
    private List<String> circuit = new ArrayList<>();
    private List<ActivityOptions_DTO> options = new ArrayList<>();
    private List<ActivityDetails_DTO> details = new ArrayList<>();
    private List<String> audioGuides = new ArrayList<>();
    private String imageUriString;
    private List<String> experience = new ArrayList<>();
    private int isActive = -1;


    public Activity_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject JSON) {
        try {
            // Only an Integer is accepted, so a string id or one large enough to parse as a Long
            // leaves -1.
            if (JSON.has("id") && JSON.get("id") instanceof Integer)
                id = JSON.getInt("id");
            if (JSON.has("isActive") && JSON.get("isActive") instanceof Integer)
                isActive = JSON.getInt("isActive");

            // The comparison with "null" is case-sensitive here and for image and location.
            if (JSON.has("name") && !JSON.getString("name").equals("null"))
                name = JSON.getString("name");

            if (JSON.has("image") && !JSON.getString("image").equals("null"))
                image = JSON.getString("image");

            if (JSON.has("location") && !JSON.getString("location").equals("null"))
                location = JSON.getString("location");

            // Fare options, options and details are appended to the current lists, while string
            // lists are replaced: parsing two fare options into an object that already holds two
            // gives four, but frequency holds only the new values.
            if (JSON.has("fareOptions") && JSON.get("fareOptions") instanceof JSONArray) {
                final JSONArray fareOptionsArray = JSON.getJSONArray("fareOptions");
                for (int i = 0; i < fareOptionsArray.length(); ++i) {
                    // The loop index is copied into a final local so the anonymous subclass
                    // initializer can capture it.
                    final int position = i;
                    // Each entry is an anonymous subclass whose instance initializer parses the
                    // element; if the element is not a JSONObject, getJSONObject throws and
                    // parsing ends at the catch below.
                    fareOptions.add(new ActivityFareOptions_DTO() {{
                        fromBelnolorPlatform(fareOptionsArray.getJSONObject(position));
                    }});
                }
            }

            if (JSON.has("durationString") && JSON.get("durationString") instanceof JSONArray)
                durationString = Utils.parseJSONArrayToStringList(JSON.getJSONArray("durationString"));

            if (JSON.has("frequency") && JSON.get("frequency") instanceof JSONArray)
                frequency = Utils.parseJSONArrayToStringList(JSON.getJSONArray("frequency"));

            // optBoolean yields false for a missing or unconvertible value, and encode always
            // writes the key, so an absent flag becomes an explicit false after a round trip.
            wheelchairAccessible = JSON.optBoolean("wheelchairAccessible");

            if (JSON.has("circuit") && JSON.get("circuit") instanceof JSONArray)
                circuit = Utils.parseJSONArrayToStringList(JSON.getJSONArray("circuit"));

            if (JSON.has("options") && JSON.get("options") instanceof JSONArray) {
                final JSONArray optionsArray = JSON.getJSONArray("options");
                for (int i = 0; i < optionsArray.length(); ++i) {
                    final int position = i;
                    options.add(new ActivityOptions_DTO() {{
                        fromBelnolorPlatform(optionsArray.getJSONObject(position));
                    }});
                }
            }
            if (JSON.has("details") && JSON.get("details") instanceof JSONArray) {
                final JSONArray detailsArray = JSON.getJSONArray("details");
                for (int i = 0; i < detailsArray.length(); ++i) {
                    final int position = i;
                    details.add(new ActivityDetails_DTO() {{
                        fromBelnolorPlatform(detailsArray.getJSONObject(position));
                    }});
                }
            }
            if (JSON.has("audioGuides") && JSON.get("audioGuides") instanceof JSONArray)
                audioGuides = Utils.parseJSONArrayToStringList(JSON.getJSONArray("audioGuides"));
            // imageUriString is taken with no "null" check, unlike the other strings.
            if (JSON.has("imageUriString"))
                imageUriString = JSON.getString("imageUriString");

            if (JSON.has("experience") && JSON.get("experience") instanceof JSONArray)
                experience = Utils.parseJSONArrayToStringList(JSON.getJSONArray("experience"));

        } catch (JSONException e) {
            // A JSONException ends parsing at the failing field; earlier fields and any children
            // already appended are kept.
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject JSON) {
        try {
            if (id != -1)
                JSON.put("id", id);
            if (isActive != -1)
                JSON.put("isActive", isActive);
            if (name != null)
                JSON.put("name", name);
            if (image != null)
                JSON.put("image", image);
            if (location != null)
                JSON.put("location", location);
            if (fareOptions.size() > 0) {
                JSONArray fareOptionsArray = new JSONArray();
                for (ActivityFareOptions_DTO activityFareOption : fareOptions)
                    fareOptionsArray.put(activityFareOption.getJSONObject());
                JSON.put("fareOptions", fareOptionsArray);
            }
            if (durationString.size() > 0)
                JSON.put("durationString", Utils.parseStringListToJSONArray(durationString));
            if (frequency.size() > 0)
                JSON.put("frequency", Utils.parseStringListToJSONArray(frequency));
            // Written even when false, unlike every other field.
            JSON.put("wheelchairAccessible", wheelchairAccessible);
            if (circuit.size() > 0)
                JSON.put("circuit", Utils.parseStringListToJSONArray(circuit));
            if (options.size() > 0) {
                JSONArray optionsArray = new JSONArray();
                for (ActivityOptions_DTO option : options)
                    optionsArray.put(option.getJSONObject());
                JSON.put("options", optionsArray);
            }
            if (details.size() > 0) {
                JSONArray detailArray = new JSONArray();
                for (ActivityDetails_DTO detail : details) {
                    detailArray.put(detail.getJSONObject());
                }
                JSON.put("details", detailArray);
            }
            if (audioGuides.size() > 0)
                JSON.put("audioGuides", Utils.parseStringListToJSONArray(audioGuides));
            if (imageUriString != null)
                JSON.put("imageUriString", imageUriString);
            if (experience.size() > 0)
                JSON.put("experience", Utils.parseStringListToJSONArray(experience));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject JSON) {
        fromBelnolorPlatform(JSON);
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Reads mirror writeToParcel exactly; imageUriString sits between image and location in both.
     */
    protected Activity_DTO(Parcel in) {
        id = in.readInt();
        isActive = in.readInt();
        name = in.readString();
        image = in.readString();
        imageUriString = in.readString();
        location = in.readString();
        // Each typed list is rebuilt through the child class's CREATOR, so every child type must
        // be Parcelable with a matching CREATOR.
        fareOptions = in.createTypedArrayList(ActivityFareOptions_DTO.CREATOR);
        durationString = in.createStringArrayList();
        frequency = in.createStringArrayList();
        // Stored as one byte, 1 for true and 0 for false; any nonzero byte reads back as true.
        wheelchairAccessible = in.readByte() != 0;
        circuit = in.createStringArrayList();
        options = in.createTypedArrayList(ActivityOptions_DTO.CREATOR);
        details = in.createTypedArrayList(ActivityDetails_DTO.CREATOR);
        audioGuides = in.createStringArrayList();
        experience = in.createStringArrayList();
    }

    public static final Creator<Activity_DTO> CREATOR = new Creator<Activity_DTO>() {
        @Override
        public Activity_DTO createFromParcel(Parcel in) {
            return new Activity_DTO(in);
        }

        @Override
        public Activity_DTO[] newArray(int size) {
            return new Activity_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field.
        dest.writeInt(id);
        dest.writeInt(isActive);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(imageUriString);
        dest.writeString(location);
        // writeTypedList writes the size and then each element; a null list is written as -1 and
        // comes back as null from createTypedArrayList.
        dest.writeTypedList(fareOptions);
        dest.writeStringList(durationString);
        dest.writeStringList(frequency);
        dest.writeByte((byte) (wheelchairAccessible ? 1 : 0));
        dest.writeStringList(circuit);
        dest.writeTypedList(options);
        dest.writeTypedList(details);
        dest.writeStringList(audioGuides);
        dest.writeStringList(experience);
    }

    /**
     * Returns the internal list itself, so a caller adding or removing entries changes this
     * activity and what encode writes.
     */
    public List<ActivityFareOptions_DTO> getFareOptions() {
        return fareOptions;
    }

    public void setFareOptions(List<ActivityFareOptions_DTO> fareOptions) {
        this.fareOptions = fareOptions;
    }

    /**
     * Returns the live list; edits by the caller show up in encode and in writeToParcel.
     */
    public List<String> getDurationString() {
        return durationString;
    }

    public void setDurationString(List<String> durationString) {
        this.durationString = durationString;
    }

    public List<String> getFrequency() {
        return frequency;
    }

    public void setFrequency(List<String> frequency) {
        this.frequency = frequency;
    }

    public boolean isWheelchairAccessible() {
        return wheelchairAccessible;
    }

    public void setWheelchairAccessible(boolean wheelchairAccessible) {
        this.wheelchairAccessible = wheelchairAccessible;
    }

    public List<String> getCircuit() {
        return circuit;
    }

    public void setCircuit(List<String> circuit) {
        this.circuit = circuit;
    }

    public List<ActivityOptions_DTO> getOptions() {
        return options;
    }

    public void setOptions(List<ActivityOptions_DTO> options) {
        this.options = options;
    }

    public List<ActivityDetails_DTO> getDetails() {
        return details;
    }

    public void setDetails(List<ActivityDetails_DTO> details) {
        this.details = details;
    }

    public List<String> getAudioGuides() {
        return audioGuides;
    }

    public void setAudioGuides(List<String> audioGuides) {
        this.audioGuides = audioGuides;
    }

    public String getImageUriString() {
        return imageUriString;
    }

    public void setImageUriString(String imageUriString) {
        this.imageUriString = imageUriString;
    }

    public List<String> getExperience() {
        return experience;
    }

    public void setExperience(List<String> experience) {
        this.experience = experience;
    }
}
