/*
 * Holds one booked, scheduled activity and moves it between JSON, Android Parcels and the app's
 * own objects. Four readers fill the fields from a JSONObject: fromBelnolorPlatform and
 * fromBelnolor read nested objects mostly with their platform readers, and decode and decodeNew
 * read them mostly with decode. encode writes the JSON that decode reads back. fromConfirmPayment
 * builds the object from an Activity_DTO and its chosen fares and option, and derives both times
 * from the first fare. id and tripId use -1 to mean unset, and encode leaves out every field that
 * is still unset or empty.
 */
package belnolor.belnolor.explore.dtos;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Overrides the Belnolor_DTO readers and encode, and is Parcelable through writeToParcel, the
 * protected Parcel constructor and CREATOR.
 */
public class ScheduledActivity_DTO extends Belnolor_DTO {

    /**
     * -1 marks an id that was never read or set; encode writes id only when it differs from -1.
     */
    private int id = -1;
    private String name;
    private String image;
    private String imageUriString;
    private String location;
    private ScheduledActivityOption_DTO option;
    /**
     * Starts as an empty list rather than null, so encode and getFinalPrice can iterate it before
     * any reader runs; every reader that finds "fares" replaces it with a new list.
     */
    private List<ScheduledActivityFare_DTO> fares = new ArrayList<>();
    private RouteDate_DTO arrivalTime;
    private RouteDate_DTO departureTime;
    private String bookingId;
    /**
     * Same -1 sentinel as id; encode omits tripId while it is -1.
     */
    private int tripId = -1;


    public ScheduledActivity_DTO() {

    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            // Only a JSON integer is accepted: a string such as "42" or a decimal such as 4.2
            // leaves id at its previous value.
            if (jsonObject.has("id") && jsonObject.get("id") instanceof Integer)
                id= jsonObject.getInt("id");

            // getString turns a JSON null into the text "null", so this check keeps name unchanged
            // when the server sends null; a missing key also keeps it.
            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name= jsonObject.getString("name");

            if (jsonObject.has("image") && !jsonObject.getString("image").equals("null"))
                image= jsonObject.getString("image");

            if (jsonObject.has("location") && !jsonObject.getString("location").equals("null"))
                location= jsonObject.getString("location");

            // Unlike the three fields above, there is no "null" check, so a JSON null arrives here
            // as the four-letter string "null".
            if (jsonObject.has("imageUriString"))
                imageUriString = jsonObject.getString("imageUriString");

            // Double-brace initialisation: an anonymous subclass whose initializer runs the new
            // option's own fromBelnolorPlatform on the nested object, not this method.
            if (jsonObject.has("option"))
                option= new ScheduledActivityOption_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("option"));}};

            if (jsonObject.has("fares")) {
                // A fresh list replaces any earlier fares, so reading the same object twice does
                // not append duplicates.
                fares = new ArrayList<>();
                final JSONArray faresArray = jsonObject.getJSONArray("fares");
                for (int i = 0; i < faresArray.length(); i++) {
                    // Anonymous classes may capture only effectively final locals, so the changing
                    // loop index is copied on each pass.
                    final int finalI = i;
                    fares.add(new ScheduledActivityFare_DTO() {{fromBelnolorPlatform(faresArray.getJSONObject(finalI));}});
                }
            }

            if (jsonObject.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("arrivalTime")); }};

            if (jsonObject.has("departureTime"))
                departureTime = new RouteDate_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("departureTime")); }};

            if (jsonObject.has("bookingId"))
                bookingId= jsonObject.getString("bookingId");

            // getInt also coerces a numeric string or a decimal here (for example "7" gives 7 and
            // 7.9 gives 7), unlike the instanceof check used for id; a non-numeric value throws
            // and lands in the catch.
            if (jsonObject.has("tripId"))
                tripId = jsonObject.getInt("tripId");

        } catch (JSONException exception) {
            // A JSONException ends the read at the failing key: fields set earlier keep their new
            // values, later fields keep their old ones, and the caller is not told.
            exception.printStackTrace();
        }
    }

    /**
     * Same as fromBelnolorPlatform except that the option is read with fromBelnolor and the
     * context. tripId is taken only when it is an Integer.
     */
    public void fromBelnolor(JSONObject jsonObject, Context context) {
        // Key rules and the stop at the first JSONException match fromBelnolorPlatform.
        try {
            if (jsonObject.has("id") && jsonObject.get("id") instanceof Integer)
                id= jsonObject.getInt("id");

            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name= jsonObject.getString("name");

            if (jsonObject.has("image") && !jsonObject.getString("image").equals("null"))
                image= jsonObject.getString("image");

            if (jsonObject.has("location") && !jsonObject.getString("location").equals("null"))
                location= jsonObject.getString("location");

            if (jsonObject.has("imageUriString"))
                imageUriString = jsonObject.getString("imageUriString");

            if (jsonObject.has("option"))
                option= new ScheduledActivityOption_DTO() {{fromBelnolor(jsonObject.getJSONObject("option"), context);}};

            if (jsonObject.has("fares")) {
                fares = new ArrayList<>();
                final JSONArray faresArray = jsonObject.getJSONArray("fares");
                for (int i = 0; i < faresArray.length(); i++) {
                    final int finalI = i;
                    fares.add(new ScheduledActivityFare_DTO() {{fromBelnolorPlatform(faresArray.getJSONObject(finalI));}});
                }
            }

            if (jsonObject.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("arrivalTime")); }};

            if (jsonObject.has("departureTime"))
                departureTime = new RouteDate_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("departureTime")); }};

            if (jsonObject.has("bookingId"))
                bookingId= jsonObject.getString("bookingId");

            if (jsonObject.has("tripId") && jsonObject.get("tripId") instanceof Integer)
                tripId = jsonObject.getInt("tripId");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes only fields that are set. Ids of -1, null strings and objects, and an empty fares
     * list are left out, so decoding the result into a new object keeps that object's defaults for
     * them.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            if (id != -1)
                jsonObject.put( "id", id);

            if (name != null)
                jsonObject.put( "name", name);

            if (image != null)
                jsonObject.put( "image", image);

            if (location != null)
                jsonObject.put( "location", location);

            if (imageUriString != null)
                jsonObject.put( "imageUriString", imageUriString);

            // The nested option, each fare and both times are serialised through their own
            // getJSONObject.
            if (option != null)
                jsonObject.put( "option", option.getJSONObject());

            if (fares.size() > 0) {
                JSONArray faresArray = new JSONArray();

                for (ScheduledActivityFare_DTO fare: fares) {
                    faresArray.put(fare.getJSONObject());
                }

                jsonObject.put("fares", faresArray);
            }

            if (departureTime != null)
                jsonObject.put( "departureTime", departureTime.getJSONObject());

            if (arrivalTime != null)
                jsonObject.put( "arrivalTime", arrivalTime.getJSONObject());

            if (bookingId != null)
                jsonObject.put( "bookingId", bookingId);

            if (tripId != -1)
                jsonObject.put("tripId", tripId);

        }catch(JSONException exception){
            exception.printStackTrace();
        }
    }

    /**
     * Reads the JSON written by encode with the same key rules as fromBelnolorPlatform, but calls
     * decode on every nested object.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && jsonObject.get("id") instanceof Integer)
                id= jsonObject.getInt("id");

            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name= jsonObject.getString("name");

            if (jsonObject.has("image") && !jsonObject.getString("image").equals("null"))
                image= jsonObject.getString("image");

            if (jsonObject.has("location") && !jsonObject.getString("location").equals("null"))
                location= jsonObject.getString("location");

            if (jsonObject.has("imageUriString"))
                imageUriString = jsonObject.getString("imageUriString");

            if (jsonObject.has("option"))
                option = new ScheduledActivityOption_DTO() {{decode(jsonObject.getJSONObject("option"));}};

            if (jsonObject.has("fares")) {
                fares = new ArrayList<>();
                final JSONArray faresArray = jsonObject.getJSONArray("fares");
                for (int i = 0; i < faresArray.length(); i++) {
                    final int finalI = i;
                    fares.add(new ScheduledActivityFare_DTO() {{decode(faresArray.getJSONObject(finalI));}});
                }
            }

            if (jsonObject.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO() {{decode(jsonObject.getJSONObject("arrivalTime")); }};

            if (jsonObject.has("departureTime"))
                departureTime = new RouteDate_DTO() {{decode(jsonObject.getJSONObject("departureTime")); }};

            if (jsonObject.has("bookingId"))
                bookingId= jsonObject.getString("bookingId");

            // As in fromBelnolorPlatform, getInt coerces numeric strings and decimals, and a
            // non-numeric value throws.
            if (jsonObject.has("tripId"))
                tripId = jsonObject.getInt("tripId");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Like decode, but the option is read with fromBelnolor and the context. Fares and times still
     * use decode.
     */
    public void decodeNew(JSONObject jsonObject, Context context) {
        try {
            if (jsonObject.has("id") && jsonObject.get("id") instanceof Integer)
                id= jsonObject.getInt("id");

            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name= jsonObject.getString("name");

            if (jsonObject.has("image") && !jsonObject.getString("image").equals("null"))
                image= jsonObject.getString("image");

            if (jsonObject.has("location") && !jsonObject.getString("location").equals("null"))
                location= jsonObject.getString("location");

            if (jsonObject.has("imageUriString"))
                imageUriString = jsonObject.getString("imageUriString");

            if (jsonObject.has("option"))
                option= new ScheduledActivityOption_DTO() {{fromBelnolor(jsonObject.getJSONObject("option"), context);}};

            if (jsonObject.has("fares")) {
                fares = new ArrayList<>();
                final JSONArray faresArray = jsonObject.getJSONArray("fares");
                for (int i = 0; i < faresArray.length(); i++) {
                    final int finalI = i;
                    fares.add(new ScheduledActivityFare_DTO() {{decode(faresArray.getJSONObject(finalI));}});
                }
            }

            if (jsonObject.has("arrivalTime"))
                arrivalTime = new RouteDate_DTO() {{decode(jsonObject.getJSONObject("arrivalTime")); }};

            if (jsonObject.has("departureTime"))
                departureTime = new RouteDate_DTO() {{decode(jsonObject.getJSONObject("departureTime")); }};

            if (jsonObject.has("bookingId"))
                bookingId= jsonObject.getString("bookingId");

            if (jsonObject.has("tripId"))
                tripId = jsonObject.getInt("tripId");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fills every field from an activity and a confirmed booking. fares must hold at least one
     * fare, since both times come from fares.get(0); an empty list throws
     * IndexOutOfBoundsException. The list and the option are stored as given, not copied, so later
     * changes the caller makes to the list show here.
     */
    public void fromConfirmPayment(final Activity_DTO activity, final List<ScheduledActivityFare_DTO> fares, final ScheduledActivityOption_DTO option, final String bookingId, final int tripId) {
        this.id = activity.getId();
        this.name = activity.getName();
        this.image = activity.getImage();
        this.imageUriString = activity.getImageUriString();
        this.location = activity.getLocation();
        this.bookingId = bookingId;
        this.fares = fares;
        this.option = option;
        // departureTime must be assigned before arrivalTime, because the arrival initializer reads
        // it through ScheduledActivity_DTO.this.
        this.departureTime = fares.get(0).getDepartureTime();
        this.arrivalTime = new RouteDate_DTO() {{
            // The duration is in seconds and becomes milliseconds: a departure at 10:00 with
            // duration 5400 gives 10:00 plus 5,400,000 ms, which is 11:30. The cast to long drops
            // any fraction of a millisecond.
            setDate(new Date(ScheduledActivity_DTO.this.departureTime.getDateWithTz().getTime() + (long) (fares.get(0).getDuration() * 1000.0)));
            // The arrival reuses the departure's timezone, so both times carry the same zone.
            setTimezone(ScheduledActivity_DTO.this.departureTime.getTimezone());
        }};
        this.tripId = tripId;
    }

    /**
     * Sums getValue over every fare; an empty list gives 0, and fares of 12.5 and 7.5 give 20.0.
     */
    public double getFinalPrice() {
        double price = 0;

        for (ScheduledActivityFare_DTO fare: fares) {
            price += fare.getValue();
        }

        return price;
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

    public String getImageUriString() {
        return imageUriString;
    }

    public void setImageUriString(String imageUriString) {
        this.imageUriString = imageUriString;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ScheduledActivityOption_DTO getOption() {
        return option;
    }

    public void setOption(ScheduledActivityOption_DTO option) {
        this.option = option;
    }

    public List<ScheduledActivityFare_DTO> getFares() {
        return fares;
    }

    public void setFares(List<ScheduledActivityFare_DTO> fares) {
        this.fares = fares;
    }

    public RouteDate_DTO getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(RouteDate_DTO arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    /**
     * 0 means no file descriptors are flagged in the parcel contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one for one;
     * adding or moving a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.imageUriString);
        dest.writeString(this.location);
        dest.writeParcelable(this.option, flags);
        // Pairs with createTypedArrayList in the constructor, which rebuilds each fare through
        // ScheduledActivityFare_DTO.CREATOR.
        dest.writeTypedList(this.fares);
        dest.writeParcelable(this.arrivalTime, flags);
        dest.writeParcelable(this.departureTime, flags);
        dest.writeString(this.bookingId);
        dest.writeInt(this.tripId);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; a mismatch would shift every later value.
     */
    protected ScheduledActivity_DTO(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.image = in.readString();
        this.imageUriString = in.readString();
        this.location = in.readString();
        // The class loader lets readParcelable find the concrete class recorded in the parcel.
        this.option = in.readParcelable(ScheduledActivityOption_DTO.class.getClassLoader());
        this.fares = in.createTypedArrayList(ScheduledActivityFare_DTO.CREATOR);
        this.arrivalTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.bookingId = in.readString();
        this.tripId = in.readInt();
    }

    /**
     * Android rebuilds instances from a Parcel through this static CREATOR field; newArray only
     * allocates the array.
     */
    public static final Parcelable.Creator<ScheduledActivity_DTO> CREATOR = new Parcelable.Creator<ScheduledActivity_DTO>() {
        @Override
        public ScheduledActivity_DTO createFromParcel(Parcel source) {
            return new ScheduledActivity_DTO(source);
        }

        @Override
        public ScheduledActivity_DTO[] newArray(int size) {
            return new ScheduledActivity_DTO[size];
        }
    };
}
