/*
 * Holds a route time as an instant plus a timezone ID, with an optional realtime instant, and
 * converts it between several external forms. Platform JSON, the web-service JSON and the Firebase
 * map carry times in seconds, while encode, decode and Parcels use milliseconds. Each reader must
 * therefore be paired with its own writer: decode with encode, and decodeFromFirebase with
 * getFirebaseObj. The timezone never shifts the stored instant; getCalendar, getRealtimeCalendar
 * and getDateWithTz attach it to a Calendar. equals and hashCode both use all three fields.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteDate_DTO extends Belnolor_DTO implements Parcelable {
    /**
     * The scheduled instant; whenever fromBelnolorPlatform sets it, it also sets timezone.
     */
    private Date date;
    /**
     * A TimeZone ID string, used only to choose a calendar's zone and never to shift an instant.
     */
    private String timezone;
    private Date realtime;

    public RouteDate_DTO() {
    }

    public RouteDate_DTO(Date date, String timezone) {
        this.date = date;
        this.timezone = timezone;
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            if (json.has("time") && json.get("time") instanceof Integer) {
                // Platform times are in seconds, so 60 becomes 60000 ms. Only values that org.json
                // holds as Integer are accepted.
                date = new Date(json.getLong("time") * 1000);
            } else if (json.has("timestamp") && json.get("timestamp") instanceof Integer) {
                date = new Date(json.getLong("timestamp") * 1000);
            } else {
                // With neither key, date is cleared and the timezone branch below is skipped, so
                // timezone keeps any earlier value.
                date = null;
            }

            if (date != null) {
                if (json.has("timezone")) {
                    timezone = json.getString("timezone");
                } else {
                    // Without a timezone key, the device's default zone ID is stored.
                    timezone = TimeZone.getDefault().getID();
                }
            }

            // When the key is absent, realtime is left unchanged, whereas date is cleared.
            if (json.has("realtime") && json.get("realtime") instanceof Integer)
                realtime = new Date(json.getLong("realtime") * 1000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        try {
            // Expects milliseconds, as encode writes them. A time key also needs a timezone key;
            // otherwise getString throws, the catch runs and realtime is not read.
            if (json.has("time")) {
                date = new Date(json.getLong("time"));
                timezone = json.getString("timezone");
            }
            if (json.has("realtime"))
                realtime = new Date(json.getLong("realtime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            if (date != null) {
                json.put("time", date.getTime());
                // timezone is written only together with the date; a null timezone removes the
                // key, as JSONObject.put does for null values.
                json.put("timezone", timezone);
            }
            if (realtime != null) {
                json.put("realtime", realtime.getTime());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getBelnolorWsJSON() {
        JSONObject json = new JSONObject();
        try {
            // The Calendar round trip yields the same value as date.getTime(). Dividing by 1000L
            // truncates, so 1500 ms becomes 1 s and sub-second precision is lost.
            Calendar calendarUTC = Calendar.getInstance();
            if (date != null) {
                calendarUTC.setTime(date);
                json.put("time", (calendarUTC.getTimeInMillis() / 1000L));
            }
            // Unlike encode, this writes timezone even when date is null.
            if (timezone != null) {
                json.put("timezone", timezone);
            }
            if (realtime != null) {
                calendarUTC = Calendar.getInstance();
                calendarUTC.setTime(realtime);
                json.put("realtime", (calendarUTC.getTimeInMillis() / 1000L));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same seconds layout as getBelnolorWsJSON, but as a map of Long values that
     * decodeFromFirebase reads back.
     */
    public HashMap<String, Object> getFirebaseObj() {
        HashMap<String, Object> timeObj = new HashMap<>();
        Calendar calendarUTC = Calendar.getInstance();
        if (date != null) {
            calendarUTC.setTime(date);
            timeObj.put("time", (calendarUTC.getTimeInMillis() / 1000L));
        }
        if (timezone != null) {
            timeObj.put("timezone", timezone);
        }
        if (realtime != null) {
            calendarUTC = Calendar.getInstance();
            calendarUTC.setTime(realtime);
            timeObj.put("realtime", (calendarUTC.getTimeInMillis() / 1000L));
        }
        return timeObj;
    }

    public void decodeFromFirebase(HashMap<String, Object> map) {
        if (map.containsKey("time")) {
            // The cast expects a Long; an Integer or Double here throws ClassCastException.
            // Multiplying by 1000 restores milliseconds, without the sub-second part truncated on
            // the way out.
            date = new Date(((long) map.get("time")) * 1000);
            timezone = (String) map.get("timezone");
        }
        // stored in seconds by getFirebaseObj
        if (map.containsKey("realtime"))
            realtime = new Date(((long) map.get("realtime")) * 1000);
    }

    /**
     * Setting the zone after setTime keeps the instant, so the returned Date equals date; the zone
     * changes only the Calendar's field values. TimeZone.getTimeZone maps an unknown ID to GMT.
     */
    public Date getDateWithTz() {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            return null;
        }
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        return calendar.getTime();
    }

    /**
     * Returns a Calendar whose hour and day fields are in the route's timezone, or null when no
     * date is set.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            return null;
        }
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        return calendar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RouteDate_DTO)) return false;
        RouteDate_DTO that = (RouteDate_DTO) o;
        return Objects.equals(getDate(), that.getDate()) &&
                Objects.equals(getTimezone(), that.getTimezone()) &&
                Objects.equals(getRealtime(), that.getRealtime());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDate(), getTimezone(), getRealtime());
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Date getRealtime() {
        return realtime;
    }

    /**
     * Uses the route's timezone; realtime has no zone of its own.
     */
    public Calendar getRealtimeCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (realtime == null) {
            return null;
        }
        calendar.setTime(realtime);
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        return calendar;
    }

    public void setRealtime(Date realtime) {
        this.realtime = realtime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for null, so an instant exactly -1 ms from the epoch reads back as null. The
        // constructor below reads the fields in this same order.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeString(this.timezone);
        dest.writeLong(this.realtime != null ? this.realtime.getTime() : -1);
    }

    protected RouteDate_DTO(Parcel in) {
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.timezone = in.readString();
        long tmpRealtime = in.readLong();
        this.realtime = tmpRealtime == -1 ? null : new Date(tmpRealtime);
    }

    public static final Parcelable.Creator<RouteDate_DTO> CREATOR = new Parcelable.Creator<RouteDate_DTO>() {
        @Override
        public RouteDate_DTO createFromParcel(Parcel source) {
            return new RouteDate_DTO(source);
        }

        @Override
        public RouteDate_DTO[] newArray(int size) {
            return new RouteDate_DTO[size];
        }
    };
}
