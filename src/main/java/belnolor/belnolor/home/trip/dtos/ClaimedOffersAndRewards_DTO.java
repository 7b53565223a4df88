/*
 * Holds one claimed offer or reward for a trip and moves it between three forms: platform JSON
 * read by fromBelnolorPlatform, a local JSON form written by encode and read back by decode, and
 * an Android Parcel written by writeToParcel and read by the Parcel constructor. decode runs
 * fromBelnolorPlatform first and then reads the campaignOfferIid key that encode writes, because
 * the platform key is spelled campaignOfferId. Reading platform JSON always marks the item
 * CLAIMED, assumed in use and not limited to possible promotions. The nested Time type uses the
 * same read, encode and decode pattern for a time value and a timezone.
 */
package belnolor.belnolor.home.trip.dtos;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ClaimedOffersAndRewards_DTO extends Belnolor_DTO implements Parcelable {
    private String name;
    private String agency;
    private Status status;
    private double totalDiscount;
    private int giftId;
    private int campaignOfferIid;
    private boolean assumeUse;
    private boolean removable;
    /**
     * time_ holds the raw "endDate" string from the platform, and encode writes it under that key.
     * The Time object below is set only through setTime and is neither encoded nor parcelled.
     */
    private String time_;
    private Time time;
    private boolean possiblePromotions;
    private boolean onlyPossiblePromotions = false;
    private JSONArray discountedTickets;
    private int endDate;
    private boolean sameVoucher = false;

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public boolean getPossiblePromotions() {
        return possiblePromotions;
    }

    public void setPossiblePromotions(boolean posibbilePromotions) {
        this.possiblePromotions = posibbilePromotions;
    }

    public String getTime_() {
        return time_;
    }

    public void setTime_(String time_) {
        this.time_ = time_;
    }

    public boolean isOnlyPossiblePromotions() {
        return onlyPossiblePromotions;
    }

    public void setOnlyPossiblePromotions(boolean onlyPossiblePromotions) {
        this.onlyPossiblePromotions = onlyPossiblePromotions;
    }

    public boolean isSameVoucher() {
        return sameVoucher;
    }

    public void setSameVoucher(boolean sameVoucher) {
        this.sameVoucher = sameVoucher;
    }


    /**
     * -1 is the default for both ids. fromBelnolorPlatform keeps it when the JSON lacks the key.
     */
    public ClaimedOffersAndRewards_DTO() {
        this.giftId = -1;
        this.campaignOfferIid = -1;

    }


    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException;
     * the same holds for the two-argument form below.
     */
    public ClaimedOffersAndRewards_DTO(Boolean posibbilePromotions){
        this.possiblePromotions=posibbilePromotions;
        this.onlyPossiblePromotions = false;
        this.giftId = -1;
        this.campaignOfferIid = -1;

    }

    public ClaimedOffersAndRewards_DTO(Boolean posibbilePromotions, boolean onlyPossible){
        this.possiblePromotions=posibbilePromotions;
        this.onlyPossiblePromotions = onlyPossible;
        this.giftId = -1;
        this.campaignOfferIid = -1;

    }

    public JSONArray getDiscountedTickets() {
        return discountedTickets;
    }

    public void setDiscountedTickets(JSONArray discountedTickets) {
        this.discountedTickets = discountedTickets;
    }

    /**
     * Sets the tickets and the only-possible flag together; fromBelnolorPlatform resets that flag
     * to false, so calling it after this undoes the flag.
     */
    public void setDiscountedTickets(JSONArray discountedTickets, boolean onlyPossiblePromotions) {
        this.discountedTickets = discountedTickets;
        this.onlyPossiblePromotions = onlyPossiblePromotions;
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonRep) {
        // Keys are read in order inside one try, so a JSONException stops at the failing key: if
        // giftId holds "abc", getInt throws and campaignOfferIid, assumeUse, status, removable and
        // discountedTickets keep their previous values. An absent key leaves its field untouched,
        // so the ids stay at -1 from the constructor.
        try {

                if (jsonRep.has("name"))
                        this.name=jsonRep.getString("name");
                if (jsonRep.has("endDate"))
                        this.time_=jsonRep.getString("endDate");
                if (jsonRep.has("agency"))
                    this.agency=jsonRep.getString("agency");
                if (jsonRep.has("totalDiscount"))
                    this.totalDiscount=jsonRep.getDouble("totalDiscount");
                if (jsonRep.has("giftId"))
                    this.giftId=jsonRep.getInt("giftId");
                if (jsonRep.has("campaignOfferId"))
                    this.campaignOfferIid=jsonRep.getInt("campaignOfferId");

                // Set whatever the JSON holds, so every object filled this way, including through
                // decode, ends up CLAIMED, assumed in use and not only-possible, unless an earlier
                // key threw.
                this.assumeUse=true;
                this.onlyPossiblePromotions=false;
                this.status= ClaimedOffersAndRewards_DTO.Status.CLAIMED;


                if (jsonRep.has("removable"))
                    this.removable=jsonRep.getBoolean("removable");

                if (jsonRep.has("discountedTickets"))
                    this.discountedTickets = jsonRep.getJSONArray("discountedTickets");




        } catch (JSONException e){
            e.printStackTrace();

        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        // Android's JSONObject.put removes the key when the value is null, so a null name, agency,
        // time_ or discountedTickets leaves that key out instead of writing a JSON null.
        try {

            jsonObject.put("name", this.name);
            jsonObject.put("agency", this.agency);
            // put(double) throws JSONException for NaN or infinite values, which ends the try here
            // and drops every key after this one.
            jsonObject.put("totalDiscount", this.totalDiscount);
            jsonObject.put("giftId", this.giftId);
            // Written as campaignOfferIid, not the platform's campaignOfferId; decode reads this
            // key back after fromBelnolorPlatform has run.
            jsonObject.put("campaignOfferIid", this.campaignOfferIid);
            jsonObject.put("assumeUse", this.assumeUse);
            jsonObject.put("removable", this.removable);
            // sameVoucher and possiblePromotions are written, but neither fromBelnolorPlatform nor
            // decode reads them, so a decoded object keeps its constructor values for both.
            jsonObject.put("sameVoucher", this.sameVoucher);
            jsonObject.put("possiblePromotions", this.possiblePromotions);
            jsonObject.put("endDate", this.time_);

            // Written by name; decode does not read it back, and fromBelnolorPlatform assigns
            // CLAIMED in its place.
            if (this.status != null)
                jsonObject.put("status", this.status.toString());

            jsonObject.put("discountedTickets", this.discountedTickets);



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        // Runs first so that the campaignOfferIid read below overrides any campaignOfferId value;
        // when both keys exist, campaignOfferIid wins.
        fromBelnolorPlatform(jsonObject);
        try {
            if (jsonObject.has("campaignOfferIid"))
                this.campaignOfferIid = jsonObject.getInt("campaignOfferIid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public enum Status {
        CLAIMED;

        public int getBackgroundColor(Context context) {
            int color;
            switch (this) {

                default:
                // default shares the CLAIMED branch, so color is assigned on every path and any
                // constant gets primary_100.
                case CLAIMED:
                    color = ContextCompat.getColor(context, R.color.primary_100);
                    break;

            }
            return color;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.agency);
        dest.writeDouble(this.totalDiscount);
        dest.writeInt(this.giftId);
        dest.writeInt(this.campaignOfferIid);
        // Booleans travel as int 1 or 0 and are read back as non-zero tests.
        dest.writeInt(this.assumeUse ? 1 : 0);
        dest.writeInt(this.removable ? 1 : 0);
        dest.writeInt(this.sameVoucher ? 1 : 0);
        dest.writeInt(this.possiblePromotions ? 1 : 0);
        dest.writeString(this.time_);
        // Status is stored as its ordinal, with -1 for null; CLAIMED is ordinal 0, so inserting a
        // constant before it changes what a stored number maps to.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());

        // Always written so the reader stays aligned; null is read back as null
        dest.writeString(this.discountedTickets != null ? this.discountedTickets.toString() : null);
    }

    protected ClaimedOffersAndRewards_DTO(Parcel in) {
        name = in.readString();
        agency = in.readString();
        totalDiscount = in.readDouble();
        this.giftId = in.readInt();
        this.campaignOfferIid = in.readInt();
        this.assumeUse = in.readInt() != 0;
        this.removable = in.readInt() != 0;
        this.sameVoucher = in.readInt() != 0;
        this.possiblePromotions = in.readInt() !=0;
        this.time_=in.readString();
        // -1 leaves status null; any other value indexes Status.values(), so 0 gives CLAIMED.
        int tmpStatus = in.readInt();
        if (tmpStatus != -1)
            this.status = Status.values()[tmpStatus];

        try {
            String s = in.readString();
            if (s != null)
                this.discountedTickets = new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static final Creator<ClaimedOffersAndRewards_DTO> CREATOR = new Creator<ClaimedOffersAndRewards_DTO>() {
        @Override
        public ClaimedOffersAndRewards_DTO createFromParcel(Parcel in) {
            return new ClaimedOffersAndRewards_DTO(in);
        }

        @Override
        public ClaimedOffersAndRewards_DTO[] newArray(int size) {
            return new ClaimedOffersAndRewards_DTO[size];
        }
    };

    public int getGiftId() {
        return giftId;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public int getCampaignOfferIid() {
        return campaignOfferIid;
    }

    public void setCampaignOfferIid(int campaignOfferIid) {
        this.campaignOfferIid = campaignOfferIid;
    }

    public boolean isAssumeUse() {
        return assumeUse;
    }

    public void setAssumeUse(boolean assumeUse) {
        this.assumeUse = assumeUse;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * Reads "time" and "timezone" from platform JSON, but encode writes the timezone under "type";
     * decode therefore reads "type" after fromBelnolorPlatform so the encoded form reads back.
     */
    public static class Time extends Belnolor_DTO {
        private String timezone;
        private int times;

        public Time () {

        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonRep) {

            try {

                // A missing key leaves its field unchanged, so times stays 0 on a new object; a
                // non-integer time throws and skips the timezone read.
                if (jsonRep.has("time"))
                    times = jsonRep.getInt(("time"));
                if (jsonRep.has("timezone"))
                    this.timezone = jsonRep.getString(("timezone"));

            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                jsonObject.put("time", times);
                if (this.timezone != null)
                    jsonObject.put("type", this.timezone);

            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            fromBelnolorPlatform(jsonObject);
            if (jsonObject.has("type"))
                this.timezone = jsonObject.optString("type");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Same order as the Time Parcel constructor reads: the int first, then the string.
            parcel.writeInt(this.times);
            parcel.writeString(this.timezone);
        }

        protected Time(Parcel in) {
            this.times = in.readInt();
            this.timezone = in.readString();
        }

        public static final Parcelable.Creator<Time> CREATOR = new Parcelable.Creator<Time>() {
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

    }

}
