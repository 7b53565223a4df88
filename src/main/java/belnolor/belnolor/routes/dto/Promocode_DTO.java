/*
 * Holds one promocode's title, usage count, total discount, expiry and id; it is read from and
 * written to platform JSON and passed between Android components as a Parcel. Equality and hashing
 * use the title alone, so hash-based collections treat two codes with the same title as one.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Promocode_DTO extends Belnolor_DTO implements Parcelable {
    private String title;
    private boolean used = false;
    /**
     * timesUsed and totalDiscount use -1 for unset, which encode omits. expiryTimestamp and id
     * start at 0 instead, so encode, which only skips -1, writes them even when they were never
     * set.
     */
    private int timesUsed = -1;
    private double totalDiscount = -1;
    private long expiryTimestamp;
    private int id;

    public Promocode_DTO(){}

    /**
     * Must read fields in the order writeToParcel writes them; any change to one side needs the
     * same change to the other.
     */
    protected Promocode_DTO(Parcel in) {
        title = in.readString();
        used = in.readByte() != 0;
        timesUsed = in.readInt();
        totalDiscount = in.readDouble();
        expiryTimestamp = in.readLong();
        id = in.readInt();
    }

    /**
     * Only keys present in the object are applied. A JSONException stops the parse at the bad key,
     * keeps the fields already read, and is only printed.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if(jsonObject.has("title"))
                title = jsonObject.getString("title");
            if(jsonObject.has("used"))
                used = jsonObject.getBoolean("used");
            if(jsonObject.has("timesUsed"))
                timesUsed = jsonObject.getInt("timesUsed");
            if(jsonObject.has("totalDiscount"))
                totalDiscount = jsonObject.getDouble("totalDiscount");
            if(jsonObject.has("expiryTimestamp"))
                expiryTimestamp = jsonObject.getLong("expiryTimestamp");
            if(jsonObject.has("id"))
                id = jsonObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            if(title != null)
                jsonObject.put("title", title);
            jsonObject.put("used", used);
            if(timesUsed != -1)
                jsonObject.put("timesUsed", timesUsed);
            if(totalDiscount != -1)
                jsonObject.put("totalDiscount",totalDiscount);
            if(expiryTimestamp != -1)
                jsonObject.put("expiryTimestamp", expiryTimestamp);
            if(id != -1)
                jsonObject.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares titles only, using Objects.equals, so two null titles count as equal and id, usage
     * and expiry are ignored. hashCode hashes the same title, so equal objects share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Promocode_DTO)) return false;
        Promocode_DTO that = (Promocode_DTO) o;
        return Objects.equals(getTitle(), that.getTitle());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTitle());
    }

    /**
     * Same as fromBelnolorPlatform, so decode merges into existing fields rather than clearing
     * them.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public int getTimesUsed() {
        return timesUsed;
    }

    public void setTimesUsed(int timesUsed) {
        this.timesUsed = timesUsed;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static final Creator<Promocode_DTO> CREATOR = new Creator<Promocode_DTO>() {
        @Override
        public Promocode_DTO createFromParcel(Parcel in) {
            return new Promocode_DTO(in);
        }

        @Override
        public Promocode_DTO[] newArray(int size) {
            return new Promocode_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeByte((byte) (used ? 1 : 0));
        dest.writeInt(timesUsed);
        dest.writeDouble(totalDiscount);
        dest.writeLong(expiryTimestamp);
        dest.writeInt(id);
    }
}
