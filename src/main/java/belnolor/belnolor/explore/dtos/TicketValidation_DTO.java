/*
 * Holds a ticket validation as a time and a stop, each a nested DTO that may be null.
 * fromBelnolorPlatform and decode read the two keys from JSON and call the reader of the same name
 * on each nested object. encode writes only the non-null ones, and writeToParcel and the Parcel
 * constructor copy both in the same order.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class TicketValidation_DTO extends Belnolor_DTO {

    private RouteDate_DTO time;
    private ActivityStop_DTO stop;

    public TicketValidation_DTO() {

    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("time"))
                time = new RouteDate_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("time"));}};

            if (jsonObject.has("stop"))
                stop = new ActivityStop_DTO() {{fromBelnolorPlatform(jsonObject.getJSONObject("stop"));}};
        } catch (JSONException exception) {
            // A bad "time" object throws before "stop" is read, which leaves stop unchanged.
            exception.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            // A null field is left out, so decoding the result leaves that field null.
            if (time != null)
                jsonObject.put("time", time.getJSONObject());

            if (stop != null)
                jsonObject.put("stop", stop.getJSONObject());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        try {
            if (jsonObject.has("time"))
                time = new RouteDate_DTO() {{decode(jsonObject.getJSONObject("time"));}};

            if (jsonObject.has("stop"))
                stop = new ActivityStop_DTO() {{decode(jsonObject.getJSONObject("stop"));}};
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    public RouteDate_DTO getTime() {
        return time;
    }

    public void setTime(RouteDate_DTO time) {
        this.time = time;
    }

    public ActivityStop_DTO getStop() {
        return stop;
    }

    public void setStop(ActivityStop_DTO stop) {
        this.stop = stop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, time then stop; a null is written and read
        // back as null.
        dest.writeParcelable(this.time, flags);
        dest.writeParcelable(this.stop, flags);
    }

    protected TicketValidation_DTO(Parcel in) {
        this.time = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.stop = in.readParcelable(ActivityStop_DTO.class.getClassLoader());
    }

    /**
     * Android rebuilds instances from a Parcel through this static field.
     */
    public static final Parcelable.Creator<TicketValidation_DTO> CREATOR = new Parcelable.Creator<TicketValidation_DTO>() {
        @Override
        public TicketValidation_DTO createFromParcel(Parcel source) {
            return new TicketValidation_DTO(source);
        }

        @Override
        public TicketValidation_DTO[] newArray(int size) {
            return new TicketValidation_DTO[size];
        }
    };
}
