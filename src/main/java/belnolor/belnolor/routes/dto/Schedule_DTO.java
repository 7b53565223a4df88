/*
 * Holds one timetable option (id, departure and arrival times, transfer count and duration) and
 * converts it between platform JSON, the app's own JSON and an Android Parcel. The platform reader
 * can derive a missing arrival time from the departure and the duration. encode then writes that
 * derived arrival, so decode reads it back directly. Parcel reading mirrors writeToParcel field by
 * field.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule_DTO extends Belnolor_DTO {
    private String id;
    private RouteDate_DTO departureTime;
    private RouteDate_DTO arrivalTime;
    /**
     * transfers and duration start at 0 and stay there when the JSON omits them.
     */
    private int transfers = 0;
    private double duration = 0;

    public Schedule_DTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getTransfers() {
        return transfers;
    }

    public void setTransfers(int transfers) {
        this.transfers = transfers;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * duration is read before the times because the arrival derivation below needs it. The else
     * branch runs only after departureTime was parsed, so departureTime is non-null there.
     */
    @Override
    public void fromBelnolorPlatform(final JSONObject schedule) {
        try {
            if (schedule.has("id"))
                id = schedule.getString("id");
            if (schedule.has("transfers"))
                transfers = schedule.getInt("transfers");
            if (schedule.has("duration"))
                duration = schedule.getDouble("duration");
            if (schedule.has("departureTime")) {
                departureTime = new RouteDate_DTO() {{
                    fromBelnolorPlatform(schedule.getJSONObject("departureTime"));
                }};
            }
            if (schedule.has("arrivalTime")) {
                arrivalTime = new RouteDate_DTO() {{
                    fromBelnolorPlatform(schedule.getJSONObject("arrivalTime"));
                }};
            } else if (schedule.has("departureTime")) {
                // No arrival given: derive it from the departure time (seconds) plus the duration
                arrivalTime = new RouteDate_DTO();
                arrivalTime.setTimezone(departureTime.getTimezone());
                // The "time" value is taken as seconds, the duration is cut to whole seconds, and
                // the sum is scaled to milliseconds: time 1000 and duration 90.7 give (1000 + 90)
                // * 1000 = 1090000 ms. If "time" is missing, getLong throws and arrivalTime is
                // left with only its timezone set.
                arrivalTime.setDate(new Date((schedule.getJSONObject("departureTime").getLong("time") + (int) duration) * 1000));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject object) {
        try {
            // id, duration and transfers are written every time; when id is null, org.json's put
            // removes the key instead of storing a null.
            object.put("id", id);
            object.put("duration", duration);
            object.put("transfers", transfers);
            if (arrivalTime != null) {
                object.put("arrivalTime", arrivalTime.getJSONObject());
            }
            if (departureTime != null) {
                object.put("departureTime", departureTime.getJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike fromBelnolorPlatform, this derives no arrival time when it is missing, so arrivalTime
     * stays as it was.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            if (object.has("id"))
                id = object.getString("id");

            if (object.has("transfers"))
                transfers = object.getInt("transfers");

            if (object.has("duration"))
                duration = object.getDouble("duration");

            if (object.has("departureTime")) {
                departureTime = new RouteDate_DTO() {{
                    decode(object.getJSONObject("departureTime"));
                }};
            }

            if (object.has("arrivalTime")) {
                arrivalTime = new RouteDate_DTO() {{
                    decode(object.getJSONObject("arrivalTime"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     */
    protected Schedule_DTO(Parcel in) {
        id = in.readString();
        departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        arrivalTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        transfers = in.readInt();
        duration = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(departureTime, flags);
        dest.writeParcelable(arrivalTime, flags);
        dest.writeInt(transfers);
        dest.writeDouble(duration);
    }

    /**
     * Factory Android uses to rebuild schedules through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Schedule_DTO> CREATOR = new Parcelable.Creator<Schedule_DTO>() {
        @Override
        public Schedule_DTO createFromParcel(Parcel in) {
            return new Schedule_DTO(in);
        }

        @Override
        public Schedule_DTO[] newArray(int size) {
            return new Schedule_DTO[size];
        }
    };
}
