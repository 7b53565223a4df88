/*
 * Adds a read flag to RealtimeWarning_DTO and carries it through each way the parent loads and
 * saves itself: notification intents, platform JSON, its own JSON encode/decode, and Parcel. Each
 * override lets the parent handle its fields first and then deals with "read". A value replaces
 * the flag only when it is a real boolean, so a missing or mistyped value keeps the current one.
 */
package belnolor.belnolor.home.navigation.dtos;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;

public class Notification_WS_DTO extends RealtimeWarning_DTO {
    /**
     * Starts false, so a source with no boolean "read" value leaves the notification unread.
     */
    private boolean read = false;

    public Notification_WS_DTO() {
        super();
    }

    protected Notification_WS_DTO(Parcel in) {
        super(in);
        // Read after super(in) has taken the parent's fields, matching writeToParcel, which writes
        // this byte last; any nonzero byte means read.
        read = in.readByte() != 0;
    }

    @Override
    public void fromNotificationIntent(Intent data) {
        super.fromNotificationIntent(data);
        // The type check keeps the current flag when the extra holds a non-boolean value, instead
        // of letting getBooleanExtra fall back to false.
        if(data.hasExtra("read") && data.getExtras().get("read") instanceof Boolean){
            read = data.getBooleanExtra("read", false);
        }
    }

    @Override
    public void fromBelnolorPlatform(JSONObject data) {
        super.fromBelnolorPlatform(data);

        try {
            // A string such as "true" or a number is ignored here, so the flag keeps its value.
            if(data.has("read") && data.get("read") instanceof Boolean)
                read = data.getBoolean("read");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject obj) {
        super.encode(obj);

        try {
            // Uses the same key that decode reads back, so an encode then decode keeps the flag.
            obj.put("read", read);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject obj) {
        super.decode(obj);

        try {
            // Same rule as fromBelnolorPlatform: only a JSON boolean replaces the current value.
            if(obj.has("read") && obj.get("read") instanceof Boolean)
                read = obj.getBoolean("read");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stored as one byte, 1 or 0, after the parent's data; the Parcel constructor reads it in
        // that order.
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public static final Parcelable.Creator<Notification_WS_DTO> CREATOR = new Parcelable.Creator<Notification_WS_DTO>() {
        @Override
        public Notification_WS_DTO createFromParcel(Parcel in) {
            return new Notification_WS_DTO(in);
        }

        @Override
        public Notification_WS_DTO[] newArray(int size) {
            return new Notification_WS_DTO[size];
        }
    };
}
