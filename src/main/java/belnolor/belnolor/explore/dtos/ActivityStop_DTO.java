/*
 * Holds one stop's name, coordinates, sequence, image references, id and description, and moves
 * them between JSON and Android Parcels. decode just calls fromBelnolorPlatform, so both JSON
 * entry points follow the same rules: most string fields whose value reads as the text "null" are
 * skipped, and sequence keeps -1 unless the JSON gives an Integer. encode leaves out null fields
 * and a sequence of -1, so a JSON round trip keeps absent values absent. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * A stop within an activity, read from and written to JSON through the Belnolor_DTO methods, and
 * passed between components as a Parcelable.
 */
public class ActivityStop_DTO extends Belnolor_DTO implements Parcelable {
    private String name;
    private PickLatLng coordinates;
    /**
     * -1 marks "no sequence"; encode omits the key for it, so a stop cannot carry a real sequence
     * of -1 through JSON.
     */
    private int sequence = -1;
    private String image;
    private String imageUriString;
    private String id;
    private String description;

    public ActivityStop_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject JSON) {
        try {
            // name and image are compared with "null" case-sensitively, while id and description
            // are lower-cased first, so "NULL" is skipped only for those two.
            if (JSON.has("name") && !JSON.getString("name").equals("null"))
                name = JSON.getString("name");

            // Only an Integer value is accepted; a sequence given as a string like "3", a double
            // like 3.0 or a value too large for an int leaves -1.
            if (JSON.has("sequence") && JSON.get("sequence") instanceof Integer)
                sequence = JSON.getInt("sequence");

            // Both lat and lng must be present: getDouble throws JSONException for a missing key,
            // the catch below ends parsing, and image, imageUriString, id and description are then
            // never read.
            if (JSON.has("coordinates") && JSON.get("coordinates") instanceof JSONObject)
                coordinates = new PickLatLng(JSON.getJSONObject("coordinates").getDouble("lat"),
                        JSON.getJSONObject("coordinates").getDouble("lng"));

            if (JSON.has("image") && !JSON.getString("image").equals("null"))
                image = JSON.getString("image");

            // Unlike the other strings, imageUriString is taken with no "null" check.
            if (JSON.has("imageUriString"))
                imageUriString = JSON.getString("imageUriString");

            if (JSON.has("id") && !JSON.getString("id").toLowerCase().equals("null"))
                id = JSON.getString("id");

            if (JSON.has("description") && !JSON.getString("description").toLowerCase().equals("null"))
                description = JSON.getString("description");

        } catch (JSONException e) {
            // Any JSONException stops parsing at the failing field; fields already assigned keep
            // their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject JSON) {
        try {
            if (name != null)
                JSON.put("name", name);
            if (sequence != -1)
                JSON.put("sequence", sequence);
            if (coordinates != null)
                JSON.put("coordinates", new JSONObject() {{
                    put("lat", coordinates.getLatitude());
                    put("lng", coordinates.getLongitude());
                }});
            if (image != null)
                JSON.put("image", image);
            if (imageUriString != null)
                JSON.put("imageUriString", imageUriString);
            if (id != null)
                JSON.put("id", id);
            if (description != null)
                JSON.put("description", description);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject JSON) {
        fromBelnolorPlatform(JSON);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PickLatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(PickLatLng coordinates) {
        this.coordinates = coordinates;
    }


    /**
     * Reads must mirror writeToParcel field for field; swapping two reads would shift every later
     * value.
     */
    protected ActivityStop_DTO(Parcel in) {
        name = in.readString();
        // PickLatLng's class loader is passed so the nested Parcelable can be rebuilt.
        coordinates = in.readParcelable(PickLatLng.class.getClassLoader());
        sequence = in.readInt();
        image = in.readString();
        imageUriString = in.readString();
        id = in.readString();
        description = in.readString();
    }

    public static final Creator<ActivityStop_DTO> CREATOR = new Creator<ActivityStop_DTO>() {
        @Override
        public ActivityStop_DTO createFromParcel(Parcel in) {
            return new ActivityStop_DTO(in);
        }

        @Override
        public ActivityStop_DTO[] newArray(int size) {
            return new ActivityStop_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(coordinates, flags);
        // sequence is written as a plain int, so -1 survives a Parcel round trip unchanged.
        dest.writeInt(sequence);
        dest.writeString(image);
        dest.writeString(imageUriString);
        dest.writeString(id);
        dest.writeString(description);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageUriString() {
        return imageUriString;
    }

    public void setImageUriString(String imageUriString) {
        this.imageUriString = imageUriString;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
