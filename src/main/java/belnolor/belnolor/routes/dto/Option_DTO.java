/*
 * Carries one fare option and converts it between three forms: platform JSON through
 * fromBelnolorPlatform, JSON through encode and decode, and an Android Parcel through
 * writeToParcel and the Parcel constructor. The option holds its group, prices, seat count, nested
 * change, luggage, seat and refund details, and two lists of extras. Integer fields and fareValue
 * use -1 to mean unset, and encode leaves out any field that still holds that value. decode runs
 * fromBelnolorPlatform first and then rebuilds refundDetails through RefundDetails_DTO.decode. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Option_DTO extends Belnolor_DTO {

    /**
     * -1 marks unset for this field and the other int ids, and encode omits a field while it holds
     * -1.
     */
    private int groupId = -1;
    private int variationId = -1;
    private String groupName;
    private int optionId = -1;
    private String name;
    /**
     * Starts at 0, not -1, and encode only skips this value when it is exactly -1, so an option
     * that was never given a value is written as 0.
     */
    private double optionValue = 0;
    private boolean credit = false;
    private boolean refundable = false;
    /**
     * encode treats -1 as absent, so a fareValue of -1 is never emitted.
     */
    private double fareValue = -1;
    /**
     * Stays -1 unless the platform JSON holds an integer under this key (see
     * fromBelnolorPlatform).
     */
    private int seatsLeft = -1;
    private String currency;
    private ChangesDetails_DTO changesDetails;
    private LuggageDetails_DTO luggageDetails;
    private SeatDetails_DTO seatDetails;
    private RefundDetails_DTO refundDetails;
    private int versionId = -1;
    /**
     * Both lists start empty rather than null, so encode calls size() on them without a null
     * check.
     */
    private List<Extra_DTO> availableExtras = new ArrayList<>();
    private List<Extra_DTO> extras = new ArrayList<>();

    public Option_DTO(){}

    /**
     * Reads fields in the order writeToParcel writes them. Adding, removing or reordering a field
     * in only one of the two methods shifts every later read.
     */
    protected Option_DTO(Parcel in) {

        groupId = in.readInt();
        variationId = in.readInt();
        groupName = in.readString();
        optionId = in.readInt();
        name = in.readString();
        optionValue = in.readDouble();
        credit = in.readByte() != 0;
        refundable = in.readByte() != 0;
        fareValue = in.readDouble();
        seatsLeft = in.readInt();
        currency = in.readString();
        changesDetails = in.readParcelable(ChangesDetails_DTO.class.getClassLoader());
        luggageDetails = in.readParcelable(LuggageDetails_DTO.class.getClassLoader());
        seatDetails = in.readParcelable(SeatDetails_DTO.class.getClassLoader());
        refundDetails = in.readParcelable(RefundDetails_DTO.class.getClassLoader());
        versionId = in.readInt();
        availableExtras = in.createTypedArrayList(Extra_DTO.CREATOR);
        extras = in.createTypedArrayList(Extra_DTO.CREATOR);
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {

        // One try block covers all keys, so a JSONException from any key stops parsing at that
        // point. Fields already set keep their new values, and later keys are not read. A missing
        // key leaves the current value untouched.
        try{

            if(json.has("groupId"))
                groupId = json.getInt("groupId");

            if(json.has("variationId"))
                variationId = json.getInt("variationId");

            if(json.has("groupName"))
                groupName = json.getString("groupName");

            if(json.has("optionId"))
                optionId = json.getInt("optionId");

            if(json.has("name"))
                name = json.getString("name");

            if(json.has("optionValue"))
                optionValue = json.getDouble("optionValue");

            if(json.has("credit"))
                credit = json.getBoolean("credit");

            if(json.has("refundable"))
                refundable = json.getBoolean("refundable");

            if(json.has("fareValue"))
                fareValue = json.getDouble("fareValue");

            // Only an Integer value is taken. A JSON null, a string or a fractional number leaves
            // seatsLeft at its previous value, which is -1 by default.
            if(json.has("seatsLeft") && json.get("seatsLeft") instanceof Integer)
                seatsLeft = json.getInt("seatsLeft");

            if(json.has("currency"))
                currency = json.getString("currency");

            if(json.has("changesDetails"))
                changesDetails = new ChangesDetails_DTO(){{fromBelnolorPlatform(json.getJSONObject("changesDetails"));}};

            if(json.has("luggageDetails"))
                luggageDetails = new LuggageDetails_DTO(){{fromBelnolorPlatform(json.getJSONObject("luggageDetails"));}};

            if(json.has("seatDetails"))
                seatDetails = new SeatDetails_DTO(){{fromBelnolorPlatform(json.getJSONObject("seatDetails"));}};

            if(json.has("refundDetails"))
                refundDetails = new RefundDetails_DTO(){{fromBelnolorPlatform(json.getJSONObject("refundDetails"));}};

            if(json.has("versionId") && json.get("versionId") instanceof Integer)
                versionId = json.getInt("versionId");

            if(json.has("availableExtras")  && json.get("availableExtras") instanceof JSONArray) {

                // The list is replaced rather than appended to, so calling this twice does not
                // duplicate extras. An empty array yields an empty list.
                JSONArray availableExtras = json.getJSONArray("availableExtras");
                this.availableExtras = new ArrayList<>();

                for (int i=0; i<availableExtras.length(); i++) {
                    // The loop index is copied into an effectively final local because the
                    // anonymous class initializer can only capture such variables.
                    int finalI = i;
                    this.availableExtras.add(new Extra_DTO(){{fromBelnolorPlatform(availableExtras.getJSONObject(finalI));}});
                }
            }

            // Unlike availableExtras, this key has no type check. A value that is not an array
            // makes getJSONArray throw, which ends parsing at this key and leaves extras as it
            // was.
            if(json.has("extras")) {

                JSONArray extras = json.getJSONArray("extras");
                this.extras = new ArrayList<>();

                for (int i=0; i<extras.length(); i++) {
                    int finalI = i;
                    this.extras.add(new Extra_DTO(){{fromBelnolorPlatform(extras.getJSONObject(finalI));}});
                }
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {

        // A field is emitted only when it differs from its unset marker (-1 or null), except
        // credit and refundable, which are always written.
        try {

            if(groupId != -1)
                json.put("groupId", groupId);

            if(variationId != -1)
                json.put("variationId", variationId);

            if(groupName != null)
                json.put("groupName", groupName);

            if(optionId != -1)
                json.put("optionId", optionId);

            if(name != null)
                json.put("name", name);

            if(optionValue != -1)
                json.put("optionValue", optionValue);

            json.put("credit", credit);
            json.put("refundable", refundable);

            if(fareValue != -1)
                json.put("fareValue", fareValue);

            if(seatsLeft != -1)
                json.put("seatsLeft", seatsLeft);

            // Written without a null check, but JSONObject.put with a null value removes the key
            // rather than storing JSON null, so a missing currency produces no key.
            json.put("currency", currency);

            if(changesDetails != null)
                json.put("changesDetails", changesDetails.getJSONObject());

            if(luggageDetails != null)
                json.put("luggageDetails", luggageDetails.getJSONObject());

            if(seatDetails != null)
                json.put("seatDetails", seatDetails.getJSONObject());

            if(refundDetails != null)
                json.put("refundDetails", refundDetails.getJSONObject());

            if(versionId != -1)
                json.put("versionId", versionId);

            // Empty lists are omitted entirely, so decoding this output leaves the target's extras
            // lists at whatever they already held.
            if(availableExtras.size() > 0) {

                JSONArray availableExtras = new JSONArray();
                for (Extra_DTO e: this.availableExtras) {
                    availableExtras.put(e.getJSONObject());
                }
                json.put("availableExtras", availableExtras);
            }

            if(extras.size() > 0) {

                JSONArray extras = new JSONArray();
                for (Extra_DTO e: this.extras) {
                    extras.put(e.getJSONObject());
                }
                json.put("extras", extras);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the option and group names. For example, name "Flex" and groupName "Standard" give
     * "Flex - Standard". Returns null when either name is missing.
     */
    public String getStringForTicket() {

        if(name != null && groupName != null)
            return String.format("%s - %s", name, groupName);

        return null;
    }

    @Override
    public void decode(JSONObject json) {
        // Runs first so the generic parse fills every field, and the block below then replaces
        // refundDetails.
        fromBelnolorPlatform(json);
        // The refund rules' dates are in milliseconds here, which only RefundDetails_DTO.decode
        // reads.
        try {
            // Runs after fromBelnolorPlatform, so the refundDetails built here by decode
            // overwrites the one parsed with the platform rules.
            if(json.has("refundDetails"))
                refundDetails = new RefundDetails_DTO(){{decode(json.getJSONObject("refundDetails"));}};
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(double optionValue) {
        this.optionValue = optionValue;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean credit) {
        this.credit = credit;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public double getFareValue() {
        return fareValue;
    }

    public void setFareValue(double fareValue) {
        this.fareValue = fareValue;
    }

    public int getSeatsLeft() {
        return seatsLeft;
    }

    public void setSeatsLeft(int seatsLeft) {
        this.seatsLeft = seatsLeft;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public ChangesDetails_DTO getChangesDetails() {
        return changesDetails;
    }

    public void setChangesDetails(ChangesDetails_DTO changesDetails) {
        this.changesDetails = changesDetails;
    }

    public LuggageDetails_DTO getLuggageDetails() {
        return luggageDetails;
    }

    public void setLuggageDetails(LuggageDetails_DTO luggageDetails) {
        this.luggageDetails = luggageDetails;
    }

    public SeatDetails_DTO getSeatDetails() {
        return seatDetails;
    }

    public void setSeatDetails(SeatDetails_DTO seatDetails) {
        this.seatDetails = seatDetails;
    }

    public RefundDetails_DTO getRefundDetails() {
        return refundDetails;
    }

    public void setRefundDetails(RefundDetails_DTO refundDetails) {
        this.refundDetails = refundDetails;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public List<Extra_DTO> getAvailableExtras() {
        return availableExtras;
    }

    public void setAvailableExtras(List<Extra_DTO> availableExtras) {
        this.availableExtras = availableExtras;
    }

    public List<Extra_DTO> getExtras() {
        return extras;
    }

    public void setExtras(List<Extra_DTO> extras) {
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(groupId);
        dest.writeInt(variationId);
        dest.writeString(groupName);
        dest.writeInt(optionId);
        dest.writeString(name);
        dest.writeDouble(optionValue);
        // Booleans are stored as one byte each, 1 or 0, and the constructor reads them back by
        // comparing with 0.
        dest.writeByte((byte) (credit ? 1 : 0));
        dest.writeByte((byte) (refundable ? 1 : 0));
        dest.writeDouble(fareValue);
        dest.writeInt(seatsLeft);
        dest.writeString(currency);
        // Nested details use writeParcelable here and readParcelable with their own class loaders
        // in the constructor, and a null detail is carried through as null.
        dest.writeParcelable(changesDetails, flags);
        dest.writeParcelable(luggageDetails, flags);
        dest.writeParcelable(seatDetails, flags);
        dest.writeParcelable(refundDetails, flags);
        dest.writeInt(versionId);
        // The lists go last, in the same order the constructor reads them with
        // createTypedArrayList.
        dest.writeTypedList(availableExtras);
        dest.writeTypedList(extras);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Option_DTO> CREATOR = new Parcelable.Creator<Option_DTO>() {
        @Override
        public Option_DTO createFromParcel(Parcel in) {
            return new Option_DTO(in);
        }

        @Override
        public Option_DTO[] newArray(int size) {
            return new Option_DTO[size];
        }
    };

    public int getVariationId() {
        return variationId;
    }

    public void setVariationId(int variationId) {
        this.variationId = variationId;
    }


}
