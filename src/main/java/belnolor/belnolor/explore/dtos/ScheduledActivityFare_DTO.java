/*
 * Keeps one fare record as mutable fields and converts it to and from JSON and an Android Parcel.
 * fromBelnolorPlatform and decode fill the fields key by key and skip keys that are absent or of
 * the wrong type. encode writes only the fields that are set, under the keys decode reads, so
 * decode takes back what encode wrote. writeToParcel and the protected Parcel constructor must
 * handle the same fields in the same order, and CREATOR links them to Android's Parcelable
 * machinery. The getters hand out the live lists, and both JSON readers add to seats rather than
 * replacing it.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Fare entry for a scheduled activity, carried in three forms: the platform JSON read by
 * fromBelnolorPlatform, the local JSON written by encode and read back by decode, and an Android
 * Parcel.
 */
public class ScheduledActivityFare_DTO extends Belnolor_DTO {

    // Numeric fields use -1 to mark an unset value; encode() skips them
    private String currency;
    /**
     * Both JSON readers append to this list without clearing it, so reading twice into the same
     * object doubles every seat. The Parcel constructor replaces the list with a fresh one
     * instead.
     */
    private List<Integer> seats = new ArrayList<>();
    private String passengerName;
    /**
     * Stays null when the incoming value is not a string or is the exact text "undefined". encode
     * writes it only when it is non-null.
     */
    private String passengerDoc;
    private double duration = -1;
    private String passengerType;
    private String workingHours;
    private String ticketId;
    private String doc;
    private String name;
    private RouteDate_DTO departureTime;
    private String desc;
    /**
     * Read only when the JSON holds it as an Integer, so a quoted "12" or a fraction such as 12.5
     * is skipped and -1 remains.
     */
    private int ticketNo = -1;
    private String rneTicketId;
    /**
     * A real fare of -1 can't be told apart from unset. encode drops it and a later decode leaves
     * -1, so the round trip still agrees.
     */
    private double value = -1;
    private int fareTypeId = -1;
    private Fare_DTO.QRCode qrCode;
    private int busNumber = -1;
    private String mbwayPosId;
    private String ticketInfo;
    private String singularPassengerType;
    /**
     * Unlike seats, each JSON read that finds an array here replaces this list with a new one, so
     * repeated reads don't pile up entries.
     */
    private List<TicketValidation_DTO> ticketValidations = new ArrayList<>();
    private String evoMerchantId;
    private RouteDate_DTO validTo;

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        // One try covers every key. A JSONException from any getter stops parsing there: fields
        // read earlier keep their new values, later ones keep what they held, and the error is
        // only printed, so the caller gets no signal.
        try {
            if(json.has("currency")){
                this.currency = json.getString("currency");
            }
            // getJSONArray throws if seats is present but not an array, and getInt throws on an
            // element that is neither a number nor numeric text. Either one ends the whole parse.
            if(json.has("seats")){
                final JSONArray seats = json.getJSONArray("seats");
                for(int i = 0 ; i < seats.length(); i++){
                    this.seats.add(seats.getInt(i));
                }
            }
            // JSONObject.NULL is not a String, so an explicit JSON null is skipped here along with
            // "undefined". The equals check is case-sensitive, so "Undefined" is kept.
            if(json.has("passengerDoc") && json.get("passengerDoc") instanceof String && !json.get("passengerDoc").equals("undefined")){
                this.passengerDoc = json.getString("passengerDoc");
            }
            if(json.has("passengerName")){
                this.passengerName = json.getString("passengerName");
            }
            if(json.has("ticketId") && json.get("ticketId") instanceof String){
                this.ticketId = json.getString("ticketId");
            }
            if(json.has("name")){
                this.name = json.getString("name");
            }
            if(json.has("desc")){
                this.desc = json.getString("desc");
            }
            if(json.has("ticketNo") && json.get("ticketNo") instanceof Integer){
                this.ticketNo = json.getInt("ticketNo");
            }
            // getDouble accepts numbers and numeric strings, so "4.50" gives 4.5. Any other value
            // throws and stops the parse.
            if(json.has("value")){
                this.value = json.getDouble("value");
            }
            // There is no type guard here. getInt truncates a number such as 2.9 to 2, and a
            // non-numeric value throws, which skips every later key, QRCode included.
            if(json.has("fareTypeId")){
                this.fareTypeId = json.getInt("fareTypeId");
            }
            if(json.has("QRCode")){
                // The double-brace form builds an anonymous subclass of Fare_DTO.QRCode whose
                // initializer parses the nested object while it is constructed. If QRCode is not
                // an object, getJSONObject throws into the outer catch and parsing ends.
                this.qrCode = new Fare_DTO.QRCode() {{fromBelnolorPlatform(json.getJSONObject("QRCode"));}};
            }
            if(json.has("busNumber") && json.get("busNumber") instanceof Integer){
                this.busNumber = json.getInt("busNumber");
            }
            if(json.has("mbwayPosId")){
                this.mbwayPosId = json.getString("mbwayPosId");
            }
            if(json.has("ticketInfo")){
                this.ticketInfo = json.getString("ticketInfo");
            }
            // The instanceof check skips a JSON null or a plain string, so departureTime keeps its
            // old value instead of throwing.
            if(json.has("departureTime") && json.get("departureTime") instanceof JSONObject) {
                this.departureTime = new RouteDate_DTO() {{fromBelnolorPlatform((json.getJSONObject("departureTime")));}};
            }
            // On Android's org.json, getString turns a JSON null into the text "null". The
            // case-insensitive compare therefore drops both an explicit null and strings such as
            // "NULL". A number such as 9 is kept as "9".
            if (json.has("workingHours") && !json.getString("workingHours").toLowerCase().equals("null")) {
                this.workingHours = json.getString("workingHours");
            }
            if (json.has("passengerType") && !json.getString("passengerType").toLowerCase().equals("null")) {
                this.passengerType = json.getString("passengerType");
            }
            if (json.has("singularPassengerType") && !json.getString("singularPassengerType").toLowerCase().equals("null")) {
                this.singularPassengerType = json.getString("singularPassengerType");
            }
            if (json.has("doc") && !json.getString("doc").toLowerCase().equals("null")) {
                this.doc = json.getString("doc");
            }
            if(json.has("rneTicketId") && json.get("rneTicketId") instanceof String){
                this.rneTicketId = json.getString("rneTicketId");
            }
            if(json.has("ticketValidations") && json.get("ticketValidations") instanceof JSONArray){
                this.ticketValidations = new ArrayList<>();
                final JSONArray ticketsArray = json.getJSONArray("ticketValidations");
                for(int i = 0 ; i < ticketsArray.length() ; i++){
                    // The index is copied to a final local because the anonymous class initializer
                    // below can only capture effectively final variables.
                    final int finalI = i;
                    this.ticketValidations.add(new TicketValidation_DTO() {{fromBelnolorPlatform(ticketsArray.getJSONObject(finalI));}});
                }
            }
            // As with value, getDouble takes 90 or "90" alike and throws on anything else.
            if(json.has("duration")){
                this.duration = json.getDouble("duration");
            }
            if(json.has("evoMerchantId")){
                this.evoMerchantId = json.getString("evoMerchantId");
            }
            // Parsed the same way as departureTime. Because it is the last key read, any earlier
            // exception leaves it unset.
            if(json.has("validTo") && json.get("validTo") instanceof JSONObject) {
                this.validTo = new RouteDate_DTO() {{fromBelnolorPlatform((json.getJSONObject("validTo")));}};
            }
        } catch (JSONException e) {
            // The exception is swallowed, so a half-filled object is indistinguishable from a
            // complete one to the caller.
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            // currency is written without a check. Android's JSONObject.put with a null value
            // removes the key, so an unset currency leaves no entry rather than a JSON null.
            json.put("currency", this.currency);
            // Each -1 check mirrors a field default. For example, value 12.5 is written as
            // "value":12.5, while -1 is omitted. put rejects NaN or infinite doubles with a
            // JSONException, which ends encoding at that key.
            if(this.value != -1){
                json.put("value", this.value);
            }
            if(this.name != null){
                json.put("name", this.name);
            }
            if(this.duration != -1){
                json.put("duration", this.duration);
            }
            // An empty list writes no key. decode then adds nothing, so the empty state survives
            // the round trip.
            if(this.seats.size() > 0){
                final JSONArray seats = new JSONArray();
                for(Integer seat : this.seats){
                    seats.put(seat.intValue());
                }
                json.put("seats", seats);
            }
            if(this.desc != null){
                json.put("desc", this.desc);
            }
            if(this.ticketId != null){
                json.put("ticketId", this.ticketId);
            }
            if(this.passengerName != null){
                json.put("passengerName", this.passengerName);
            }
            if(this.passengerDoc != null){
                json.put("passengerDoc", this.passengerDoc);
            }
            if(this.passengerType != null){
                json.put("passengerType", this.passengerType);
            }
            if(this.workingHours != null){
                json.put("workingHours", this.workingHours);
            }
            if(this.doc != null){
                json.put("doc", this.doc);
            }
            if(this.ticketNo != -1){
                json.put("ticketNo", this.ticketNo);
            }
            if(this.rneTicketId != null){
                json.put("rneTicketId", this.rneTicketId);
            }
            if(this.busNumber != -1){
                json.put("busNumber", this.busNumber);
            }
            // Nested objects are written through their own getJSONObject, and decode later hands
            // each one back to the matching nested decode.
            if(this.qrCode != null){
                json.put("QRCode", this.qrCode.getJSONObject());
            }
            if(this.mbwayPosId != null){
                json.put("mbwayPosId", this.mbwayPosId);
            }
            if(this.ticketInfo != null){
                json.put("ticketInfo", this.ticketInfo);
            }
            if(this.departureTime != null){
                json.put("departureTime", this.departureTime.getJSONObject());
            }
            if(this.fareTypeId != -1){
                json.put("fareTypeId", this.fareTypeId);
            }
            if(this.singularPassengerType != null){
                json.put("singularPassengerType", this.singularPassengerType);
            }
            // Same rule as seats: with no validations the key is left out, and decode keeps the
            // default empty list.
            if(this.ticketValidations.size() > 0){
                final JSONArray ticketsValidations = new JSONArray();
                for(TicketValidation_DTO ticketValidation : this.ticketValidations){
                    ticketsValidations.put(ticketValidation.getJSONObject());
                }
                json.put("ticketValidations", ticketsValidations);
            }
            if(this.evoMerchantId != null){
                json.put("evoMerchantId", this.evoMerchantId);
            }
            if(this.validTo != null){
                json.put("validTo", this.validTo.getJSONObject());
            }
        } catch (JSONException e) {
            // Keys put before the failure stay in json, so the caller may receive a partly filled
            // object.
            e.printStackTrace();
        }
    }

    /**
     * Reads the form produced by encode, using the same keys and filters as fromBelnolorPlatform
     * but calling decode on the nested objects. A JSONException ends reading at the failing key,
     * as in fromBelnolorPlatform.
     */
    @Override
    public void decode(JSONObject json) {
        try {
            if(json.has("currency")){
                this.currency = json.getString("currency");
            }
            if(json.has("seats")){
                final JSONArray seats = json.getJSONArray("seats");
                for(int i = 0 ; i < seats.length(); i++){
                    this.seats.add(seats.getInt(i));
                }
            }
            if(json.has("passengerDoc") && json.get("passengerDoc") instanceof String && !json.get("passengerDoc").equals("undefined")){
                this.passengerDoc = json.getString("passengerDoc");
            }
            if(json.has("passengerName")){
                this.passengerName = json.getString("passengerName");
            }
            if(json.has("ticketId") && json.get("ticketId") instanceof String){
                this.ticketId = json.getString("ticketId");
            }
            if(json.has("name")){
                this.name = json.getString("name");
            }
            if(json.has("desc")){
                this.desc = json.getString("desc");
            }
            if(json.has("ticketNo") && json.get("ticketNo") instanceof Integer){
                this.ticketNo = json.getInt("ticketNo");
            }
            if(json.has("value")){
                this.value = json.getDouble("value");
            }
            if(json.has("fareTypeId")){
                this.fareTypeId = json.getInt("fareTypeId");
            }
            if(json.has("QRCode")){
                // Nested objects are built by decode, not fromBelnolorPlatform, matching what
                // encode wrote for them.
                this.qrCode = new Fare_DTO.QRCode() {{decode(json.getJSONObject("QRCode"));}};
            }
            if(json.has("busNumber") && json.get("busNumber") instanceof Integer){
                this.busNumber = json.getInt("busNumber");
            }
            if(json.has("mbwayPosId")){
                this.mbwayPosId = json.getString("mbwayPosId");
            }
            if(json.has("ticketInfo")){
                this.ticketInfo = json.getString("ticketInfo");
            }
            if(json.has("departureTime") && json.get("departureTime") instanceof JSONObject) {
                this.departureTime = new RouteDate_DTO() {{decode((json.getJSONObject("departureTime")));}};
            }
            if (json.has("workingHours") && !json.getString("workingHours").toLowerCase().equals("null")) {
                this.workingHours = json.getString("workingHours");
            }
            if (json.has("passengerType") && !json.getString("passengerType").toLowerCase().equals("null")) {
                this.passengerType = json.getString("passengerType");
            }
            // doc, rneTicketId and singularPassengerType are read in a different order here than
            // in fromBelnolorPlatform. The order only matters for which fields are already set
            // when an exception stops reading.
            if (json.has("doc") && !json.getString("doc").toLowerCase().equals("null")) {
                this.doc = json.getString("doc");
            }
            if(json.has("rneTicketId") && json.get("rneTicketId") instanceof String){
                this.rneTicketId = json.getString("rneTicketId");
            }
            if (json.has("singularPassengerType") && !json.getString("singularPassengerType").toLowerCase().equals("null")) {
                this.singularPassengerType = json.getString("singularPassengerType");
            }
            if(json.has("ticketValidations") && json.get("ticketValidations") instanceof JSONArray){
                this.ticketValidations = new ArrayList<>();
                final JSONArray ticketsArray = json.getJSONArray("ticketValidations");
                for(int i = 0 ; i < ticketsArray.length() ; i++){
                    final int finalI = i;
                    // Each element is built by decode, which matches the form
                    // ticketValidation.getJSONObject produced during encode.
                    this.ticketValidations.add(new TicketValidation_DTO() {{decode(ticketsArray.getJSONObject(finalI));}});
                }
            }
            if(json.has("duration")){
                this.duration = json.getDouble("duration");
            }
            if(json.has("evoMerchantId")){
                this.evoMerchantId = json.getString("evoMerchantId");
            }
            if(json.has("validTo") && json.get("validTo") instanceof JSONObject) {
                this.validTo = new RouteDate_DTO() {{decode((json.getJSONObject("validTo")));}};
            }
        } catch (JSONException e) {
            // As in the other readers, fields parsed before the failure keep their values.
            e.printStackTrace();
        }
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the list itself, so a caller's changes show up in later encode and writeToParcel
     * calls.
     */
    public List<Integer> getSeats() {
        return seats;
    }

    /**
     * Stores the given reference without copying it, so this object and the caller share one list.
     */
    public void setSeats(List<Integer> seats) {
        this.seats = seats;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getPassengerDoc() {
        return passengerDoc;
    }

    public void setPassengerDoc(String passengerDoc) {
        this.passengerDoc = passengerDoc;
    }

    /**
     * Returns -1 when no duration was read or set.
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getPassengerType() {
        return passengerType;
    }

    public void setPassengerType(String passengerType) {
        this.passengerType = passengerType;
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * -1 means no ticket number, which is also why encode omits it.
     */
    public int getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(int ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getRneTicketId() {
        return rneTicketId;
    }

    public void setRneTicketId(String rneTicketId) {
        this.rneTicketId = rneTicketId;
    }

    /**
     * -1 means unset. This is the same value encode checks before writing.
     */
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getFareTypeId() {
        return fareTypeId;
    }

    public void setFareTypeId(int fareTypeId) {
        this.fareTypeId = fareTypeId;
    }

    public Fare_DTO.QRCode getQrCode() {
        return qrCode;
    }

    public void setQrCode(Fare_DTO.QRCode qrCode) {
        this.qrCode = qrCode;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public String getMbwayPosId() {
        return mbwayPosId;
    }

    public void setMbwayPosId(String mbwayPosId) {
        this.mbwayPosId = mbwayPosId;
    }

    public String getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(String ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public String getSingularPassengerType() {
        return singularPassengerType;
    }

    public void setSingularPassengerType(String singularPassengerType) {
        this.singularPassengerType = singularPassengerType;
    }

    /**
     * Returns the live list, shared with the caller as in getSeats.
     */
    public List<TicketValidation_DTO> getTicketValidations() {
        return ticketValidations;
    }

    /**
     * The reference is kept as given. writeToParcel passes a null list through, and it comes back
     * null from the Parcel.
     */
    public void setTicketValidations(List<TicketValidation_DTO> ticketValidations) {
        this.ticketValidations = ticketValidations;
    }

    public String getEvoMerchantId() {
        return evoMerchantId;
    }

    public void setEvoMerchantId(String evoMerchantId) {
        this.evoMerchantId = evoMerchantId;
    }

    public RouteDate_DTO getValidTo() {
        return validTo;
    }

    public void setValidTo(RouteDate_DTO validTo) {
        this.validTo = validTo;
    }

    /**
     * Used before fromBelnolorPlatform or decode. All numeric fields start at -1 and both lists
     * start empty.
     */
    public ScheduledActivityFare_DTO() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or moving
     * a field on one side only shifts every later read and corrupts the rest of the object.
     */
    protected ScheduledActivityFare_DTO(Parcel in) {
        this.currency = in.readString();
        this.seats = new ArrayList<>();
        // readList fills the new list and uses Integer's class loader to rebuild each element.
        in.readList(this.seats, Integer.class.getClassLoader());
        this.passengerName = in.readString();
        this.passengerDoc = in.readString();
        this.duration = in.readDouble();
        this.passengerType = in.readString();
        this.workingHours = in.readString();
        this.ticketId = in.readString();
        this.doc = in.readString();
        this.name = in.readString();
        // readParcelable returns null when null was written, so unset nested objects stay null
        // after the trip.
        this.departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.desc = in.readString();
        this.ticketNo = in.readInt();
        this.rneTicketId = in.readString();
        this.value = in.readDouble();
        this.fareTypeId = in.readInt();
        this.qrCode = in.readParcelable(Fare_DTO.QRCode.class.getClassLoader());
        this.busNumber = in.readInt();
        this.mbwayPosId = in.readString();
        this.ticketInfo = in.readString();
        this.singularPassengerType = in.readString();
        // createTypedArrayList rebuilds each element through TicketValidation_DTO.CREATOR. A list
        // written as null comes back as null, not empty.
        this.ticketValidations = in.createTypedArrayList(TicketValidation_DTO.CREATOR);
        this.evoMerchantId = in.readString();
        this.validTo = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike encode, sentinels are written unchanged, so -1 numbers and null strings arrive
        // exactly as they left.
        dest.writeString(this.currency);
        dest.writeList(this.seats);
        dest.writeString(this.passengerName);
        dest.writeString(this.passengerDoc);
        dest.writeDouble(this.duration);
        dest.writeString(this.passengerType);
        dest.writeString(this.workingHours);
        dest.writeString(this.ticketId);
        dest.writeString(this.doc);
        dest.writeString(this.name);
        // flags are passed on to each nested Parcelable so it can apply the same write options.
        dest.writeParcelable(this.departureTime, flags);
        dest.writeString(this.desc);
        dest.writeInt(this.ticketNo);
        dest.writeString(this.rneTicketId);
        dest.writeDouble(this.value);
        dest.writeInt(this.fareTypeId);
        dest.writeParcelable(this.qrCode, flags);
        dest.writeInt(this.busNumber);
        dest.writeString(this.mbwayPosId);
        dest.writeString(this.ticketInfo);
        dest.writeString(this.singularPassengerType);
        dest.writeTypedList(this.ticketValidations);
        dest.writeString(this.evoMerchantId);
        dest.writeParcelable(this.validTo, flags);
    }

    @Override
    public int describeContents() {
        // The object writes no file descriptors, so it reports no special content.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild the object from a Parcel. createFromParcel
     * delegates to the protected constructor.
     */
    public static final Parcelable.Creator<ScheduledActivityFare_DTO> CREATOR = new Parcelable.Creator<ScheduledActivityFare_DTO>() {
        @Override
        public ScheduledActivityFare_DTO createFromParcel(Parcel source) {
            return new ScheduledActivityFare_DTO(source);
        }

        @Override
        public ScheduledActivityFare_DTO[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel uses when reading
            // arrays of this type.
            return new ScheduledActivityFare_DTO[size];
        }
    };
}
