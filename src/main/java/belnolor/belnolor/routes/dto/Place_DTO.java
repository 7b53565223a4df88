/*
 * Describes a named place with a nickname, an optional Google place id and coordinates, built
 * either from a Places autocomplete result or from given values. decode and fromBelnolorPlatform
 * read the same JSON shape that encode writes, with location nested as an object with lat and lng.
 * placeTypes is set only through the five-argument constructor and is neither encoded nor
 * parceled, so it is null after decoding or unparceling.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.PlaceType;

public class Place_DTO extends Belnolor_DTO {

    /**
     * name and nickname default to empty strings, so their getters return "" rather than null
     * until they are set.
     */
    private String name = "";
    private String nickname = "";
    private String googlePlaceId;
    private PickLatLng location;
    private List<PlaceType> placeTypes;

    /**
     * Reads in the order writeToParcel writes: name, nickname, googlePlaceId, then location.
     */
    protected Place_DTO(Parcel in) {

        name = in.readString();
        nickname = in.readString();
        googlePlaceId = in.readString();
        location = in.readParcelable(PickLatLng.class.getClassLoader());
    }

    public static final Parcelable.Creator<Place_DTO> CREATOR = new Parcelable.Creator<Place_DTO>() {
        @Override
        public Place_DTO createFromParcel(Parcel in) {
            return new Place_DTO(in);
        }

        @Override
        public Place_DTO[] newArray(int size) {
            return new Place_DTO[size];
        }
    };

    public Place_DTO(Place autocompleteResult, String nickname) {
        // Copies the autocomplete coordinates into a PickLatLng and keeps the Places id as
        // googlePlaceId.
        location = new PickLatLng(autocompleteResult.getLatLng().latitude, autocompleteResult.getLatLng().longitude);
        this.nickname = nickname;
        this.name = autocompleteResult.getName().toString();
        this.googlePlaceId = autocompleteResult.getId();
    }

    public Place_DTO(String name, String nickname, PickLatLng mPickCoordinates) {
        this.location = mPickCoordinates;
        this.name = name;
        this.nickname = nickname;
    }

    public Place_DTO(String name, String nickname, PickLatLng mPickCoordinates, String placeId, List<PlaceType> placeIconUrls) {
        this.name = name;
        this.nickname = nickname;
        this.googlePlaceId = placeId;
        this.location = mPickCoordinates;
        this.placeTypes = placeIconUrls;
    }

    @Override
    public void decode(JSONObject json) {

        try {

            // name and nickname are required. If either is missing, getString throws, the catch
            // ends parsing, and location and googlePlaceId are not read.
            name = json.getString("name");
            nickname = json.getString("nickname");

            if (json.has("location")) {
                JSONObject location = json.getJSONObject("location");
                // Expects location as an object with numeric lat and lng keys, which is the shape
                // encode writes.
                this.location = new PickLatLng(location.getDouble("lat"), location.getDouble("lng"));
            }

            if (json.has("googlePlaceId")) {
                googlePlaceId = json.getString("googlePlaceId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        // Platform JSON has the same shape, so parsing is shared with decode.
        decode(json);
    }

    @Override
    public void encode(JSONObject json) {
        try {

            // name and nickname are written unconditionally, and a null value removes the key
            // instead of writing JSON null.
            json.put("name", name);
            json.put("nickname", nickname);

            if (location != null) {

                // Place_DTO.this is needed because the local variable named location is already in
                // scope inside its own initializer. A JSONException from put propagates out of the
                // anonymous class creation into the catch below.
                JSONObject location = new JSONObject() {{
                    put("lat", Place_DTO.this.location.getLatitude());
                    put("lng", Place_DTO.this.location.getLongitude());
                }};

                json.put("location", location);
            }

            if (googlePlaceId != null) {
                json.put("googlePlaceId", googlePlaceId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    public PickLatLng getLocation() {
        return location;
    }

    public void setLocation(PickLatLng location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(name);
        dest.writeString(nickname);
        dest.writeString(googlePlaceId);
        dest.writeParcelable(location, flags);
    }
}
