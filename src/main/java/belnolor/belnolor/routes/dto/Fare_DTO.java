/*
 * Holds one fare or purchased ticket and moves it between four forms: platform JSON,
 * payment-confirmation JSON, the app's own JSON round trip, and an Android Parcel.
 * fromBelnolorPlatform and fromConfirmPayment fill fields from server responses, skip missing keys
 * and filter out the literal text "null". encode (through getJSONObject) pairs with decode, and
 * writeToParcel pairs with the Parcel constructor, so each pair must keep the same keys or field
 * order. getBelnolorWsJSON and getBelnolorPassWsJSON build request bodies from the current fields,
 * unless a promo ticket is set, in which case that ticket supplies the body.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.explore.dtos.TicketValidation_DTO;

/**
 * Numeric fields start at -1 to mean unset, and string and object fields use null for the same
 * purpose; encode relies on both to leave keys out. Every parser assigns a field only when its key
 * is present, so running several parsers on one instance merges their data instead of resetting
 * it.
 */
public class Fare_DTO extends Belnolor_DTO {

    /**
     * -1 marks an unset price, and encode omits the key while it holds -1. fromConfirmPayment
     * turns a JSON null price into 0 rather than leaving it at -1.
     */
    private double value = -1;
    private String currency;
    private String name;
    /**
     * Platform JSON and decode read this from "fareId", fromConfirmPayment reads it from
     * "fareTypeId", and getBelnolorWsJSON sends it as "id".
     */
    private int fareId = -1;
    private int agencyId = -1;
    private int paymentMethod = -1;
    private String fareDescription;
    private String agencyName;
    /**
     * Parsed from either a 0/1 integer or a boolean, but always written back by encode as a
     * boolean.
     */
    private boolean allowsTransfers = false;
    private int numTrips = -1;
    private int numTransfers = -1;
    private double duration = -1;
    private int type = -1;
    private String fromStop;
    private String toStop;
    private String creditTicketId;
    private boolean credit = false;
    private boolean reSchedulable = false;
    private boolean refundable = false;
    private boolean specialLuggage = false;
    /**
     * Each parser appends to this list and never replaces it, so seats from successive parses on
     * the same instance accumulate. options and ticketValidations, in contrast, are rebuilt
     * whenever their key is present.
     */
    private List<String> seats = new ArrayList<>();
    private String ticketId;
    private int vehicleType = -1;
    /**
     * Kept as a long so the value is not narrowed. -1 means unset and is left out by encode.
     */
    private long ticketBoughtTimestamp = -1;
    private String passengerName;
    private String passengerDoc;
    private String ticketNo;
    private String bookingId;
    /**
     * fromConfirmPayment sets this to "0" when its response has no "seat" key and no seat was
     * stored before.
     */
    private String seat;
    private int busNumber = -1;
    /**
     * Filled from the nested "QRCode" object by every parser, and written back through
     * QRCode.getJSONObject by encode.
     */
    private QRCode qrCode;
    private String adyenMerchant;
    private String mbwayPosId;
    private String ticketInfo;
    private String creditName;
    /**
     * Set only when the platform sends an object under "validFrom"; any other JSON type leaves it
     * as it was.
     */
    private RouteDate_DTO validFrom;
    private RouteDate_DTO validTo;
    private String evoMerchantId;
    private String availabilityWarning;
    /**
     * Parcelled as its ordinal, or as -1 when null. Reordering the constants of
     * Ticket_DTO.InspectionType therefore changes which constant a parcel decodes to.
     */
    private Ticket_DTO.InspectionType inspectionType;
    private String infoUrl;
    /**
     * promo, promoQty and promoValue are reached only through their accessors. No parser, encode
     * or writeToParcel reads or writes them.
     */
    private boolean promo;
    private int promoQty;
    private double promoValue;

    /**
     * -1 means no leg index. The parsers accept only an integer JSON value here, so a JSON null or
     * a string leaves the current index.
     */
    private int includedWithLegIndex = -1;
    /**
     * getBelnolorWsJSON sends only the first entry, while encode writes every entry.
     */
    private List<Option_DTO> options = new ArrayList<>();
    /**
     * When non-null, this replaces the whole body built by getBelnolorWsJSON and
     * getBelnolorPassWsJSON. It is set only through setPromoTicket and is neither parcelled nor
     * encoded, so a fare rebuilt from a parcel or from JSON starts without one.
     */
    private PromoTicket_DTO promoTicket;

    private boolean isMobiCascais = false;

    /**
     * Starts empty rather than null because encode calls size on it without a null check.
     */
    private List<TicketValidation_DTO> ticketValidations = new ArrayList<>();

    /**
     * Leaves every field at its declared default, ready for one of the parsers or for setters.
     */
    public Fare_DTO() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on one side only shifts every later read.
     * Each boolean comes back from one byte, and any non-zero byte counts as true.
     */
    protected Fare_DTO(Parcel in) {
        currency = in.readString();
        value = in.readDouble();
        name = in.readString();
        fareId = in.readInt();
        agencyId = in.readInt();
        paymentMethod = in.readInt();
        fareDescription = in.readString();
        agencyName = in.readString();
        allowsTransfers = in.readByte() != 0;
        numTrips = in.readInt();
        numTransfers = in.readInt();
        duration = in.readDouble();
        type = in.readInt();
        fromStop = in.readString();
        toStop = in.readString();
        creditTicketId = in.readString();
        credit = in.readByte() != 0;
        reSchedulable = in.readByte() != 0;
        refundable = in.readByte() != 0;
        specialLuggage = in.readByte() != 0;
        // A fresh list is created before readList fills it, so the result does not depend on the
        // initializer's default.
        seats = new ArrayList<>();
        in.readList(seats, Integer.class.getClassLoader());
        ticketId = in.readString();
        vehicleType = in.readInt();
        ticketBoughtTimestamp = in.readLong();
        passengerName = in.readString();
        passengerDoc = in.readString();
        ticketNo = in.readString();
        bookingId = in.readString();
        seat = in.readString();
        busNumber = in.readInt();
        qrCode = in.readParcelable(QRCode.class.getClassLoader());
        adyenMerchant = in.readString();
        mbwayPosId = in.readString();
        ticketInfo = in.readString();
        creditName = in.readString();
        validFrom = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        validTo = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        evoMerchantId = in.readString();
        availabilityWarning = in.readString();
        // -1 is the marker writeToParcel uses for a null inspection type. Any other number indexes
        // the enum constants, so 0 gives the first constant.
        int tmpInspectionType = in.readInt();
        inspectionType = tmpInspectionType != -1 ? Ticket_DTO.InspectionType.values()[tmpInspectionType] : null;
        infoUrl = in.readString();
        includedWithLegIndex = in.readInt();
        options = new ArrayList<>();
        in.readList(options, Option_DTO.class.getClassLoader());
        isMobiCascais = in.readByte() != 0;
        // Reads with the TicketValidation_DTO creator, matching the writeTypedList call in
        // writeToParcel.
        ticketValidations = in.createTypedArrayList(TicketValidation_DTO.CREATOR);
    }

    /**
     * Copies each recognised key from a platform response into its field and leaves fields whose
     * key is absent unchanged. All keys share one try block, so a JSONException, such as an object
     * where a string is expected, stops the method at that key. Fields read before it keep their
     * new values, and later keys are never read.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jObj) {
        try {
            if (jObj.has("currency")) {
                currency = jObj.getString("currency");
            }

            if (jObj.has("value")) {
                value = jObj.getDouble("value");
            }

            // Falls back to "desc", the same key under which getBelnolorWsJSON sends the name.
            if (jObj.has("name")) {
                name = jObj.getString("name");
            } else if (jObj.has("desc")) {
                name = jObj.getString("desc");
            }

            if (jObj.has("fareId")) {
                fareId = jObj.getInt("fareId");
            }

            if (jObj.has("agencyId")) {
                agencyId = jObj.getInt("agencyId");
            }

            if (jObj.has("paymentMethod")) {
                paymentMethod = jObj.getInt("paymentMethod");
            }

            if (jObj.has("description")) {
                fareDescription = jObj.getString("description");
            }

            if (jObj.has("agencyName")) {
                agencyName = jObj.getString("agencyName");
            }

            // the platform sends this flag either as 0/1 or as a boolean
            if (jObj.has("allowsTransfers")) {

                // An Integer value is read as a 0/1 flag, so 1 gives true and 0 gives false. Any
                // other type goes to getBoolean, which throws a JSONException if the value cannot
                // be read as a boolean.
                if (jObj.get("allowsTransfers") instanceof Integer) {
                    allowsTransfers = jObj.getInt("allowsTransfers") != 0;

                } else {

                    allowsTransfers = jObj.getBoolean("allowsTransfers");
                }
            }

            if (jObj.has("numTrips")) {
                numTrips = jObj.getInt("numTrips");
            }

            // The type check lets a numTransfers of JSON null or a string be skipped, keeping the
            // field's value instead of throwing and ending the parse.
            if (jObj.has("numTransfers") && (jObj.get("numTransfers") instanceof Integer)) {
                numTransfers = jObj.getInt("numTransfers");
            }

            if (jObj.has("duration")) {
                duration = jObj.getDouble("duration");
            }

            if (jObj.has("type")) {
                type = jObj.getInt("type");
            }

            if (jObj.has("fromStop")) {
                fromStop = jObj.getString("fromStop");
            }

            if (jObj.has("toStop")) {
                toStop = jObj.getString("toStop");
            }

            if (jObj.has("creditTicketId")) {
                creditTicketId = jObj.getString("creditTicketId");
            }

            if (jObj.has("credit")) {
                credit = jObj.getBoolean("credit");
            }

            if (jObj.has("reschedulable")) {
                reSchedulable = jObj.getBoolean("reschedulable");
            }

            if (jObj.has("refundable")) {
                refundable = jObj.getBoolean("refundable");
            }

            if (jObj.has("specialLuggage")) {
                specialLuggage = jObj.getBoolean("specialLuggage");
            }

            // New seats are added after any already held, so parsing a response listing "12" and
            // "13" into a fare that has "4" leaves three seats.
            if (jObj.has("seats")) {
                JSONArray seats = jObj.getJSONArray("seats");
                for (int i = 0; i < seats.length(); ++i) {
                    this.seats.add(seats.getString(i));
                }
            }

            if (jObj.has("ticketId")) {
                ticketId = jObj.getString("ticketId");
            }

            if (jObj.has("vehicleType")) {
                vehicleType = jObj.getInt("vehicleType");
            }

            if (jObj.has("ticketBoughtTimestamp")) {
                ticketBoughtTimestamp = jObj.getLong("ticketBoughtTimestamp");
            }

            if (jObj.has("passengerName")) {
                passengerName = jObj.getString("passengerName");
            }

            if (jObj.has("passengerDoc")) {

                // A passengerDoc that is not a string, such as a JSON null, is ignored so the
                // stored document survives.
                if (jObj.get("passengerDoc") instanceof String) {

                    passengerDoc = jObj.getString("passengerDoc");
                }
            }

            if (jObj.has("ticketNo")) {
                ticketNo = jObj.getString("ticketNo");
            }

            if (jObj.has("bookingId")) {
                bookingId = jObj.getString("bookingId");
            }

            if (jObj.has("seat")) {
                seat = jObj.getString("seat");
            }

            if (jObj.has("busNumber")) {

                // Only an integer is taken. Any other type leaves busNumber at its previous value,
                // -1 on a new fare.
                if (jObj.get("busNumber") instanceof Integer) {

                    busNumber = jObj.getInt("busNumber");
                }
            }

            if (jObj.has("QRCode")) {
                // The QRCode is an anonymous subclass whose initializer parses the nested object.
                // getJSONObject throws when "QRCode" is not an object, and that exception reaches
                // this method's catch, stopping the parse here.
                qrCode = new QRCode() {
                    {
                        fromBelnolorPlatform(jObj.getJSONObject("QRCode"));
                    }
                };
            }

            if (jObj.has("adyenMerchant")) {
                adyenMerchant = jObj.getString("adyenMerchant");
            }

            if (jObj.has("mbwayPosId")) {
                mbwayPosId = jObj.getString("mbwayPosId");
            }

            if (jObj.has("ticketInfo")) {
                ticketInfo = jObj.getString("ticketInfo");
            }

            if (jObj.has("creditName")) {

                // The platform can send the text "null". Comparing a trimmed, lower-cased copy
                // also catches variants such as " NULL ", and the field then keeps its earlier
                // value. When the check passes, the original untrimmed string is stored.
                String cname = jObj.getString("creditName").trim().toLowerCase();
                if (!cname.equals("null")) {

                    creditName = jObj.getString("creditName");
                }
            }

            if (jObj.has("validFrom")) {

                // A non-object value, such as a JSON null, is skipped rather than letting
                // getJSONObject throw and end the parse.
                if (jObj.get("validFrom") instanceof JSONObject) {

                    validFrom = new RouteDate_DTO() {

                        {
                            fromBelnolorPlatform(jObj.getJSONObject("validFrom"));
                        }
                    };
                }
            }

            if (jObj.has("validTo")) {

                if (jObj.get("validTo") instanceof JSONObject) {

                    validTo = new RouteDate_DTO() {

                        {
                            fromBelnolorPlatform(jObj.getJSONObject("validTo"));
                        }
                    };
                }
            }

            if (jObj.has("evoMerchantId")) {

                // Uses the same "null" text filter as creditName: "Null" is skipped, and any other
                // text is stored unchanged.
                String jObEvoMerchantId = jObj.getString("evoMerchantId").toLowerCase().trim();

                if (!jObEvoMerchantId.equals("null")) {

                    evoMerchantId = jObj.getString("evoMerchantId");
                }
            }

            if (jObj.has("availabilityWarning")) {

                // Uses the same "null" text filter, so a warning of "null" never reaches the field
                // and an earlier warning is kept.
                String jsWarning = jObj.getString("availabilityWarning").toLowerCase().trim();

                if (!jsWarning.equals("null")) {

                    availabilityWarning = jObj.getString("availabilityWarning");
                }
            }

            if (jObj.has("inspectionType")) {

                String jsInspectionType = jObj.getString("inspectionType").toLowerCase().trim();

                if (!jsInspectionType.equals("null")) {

                    // valueOf needs the exact constant name, so the raw string is passed. Only the
                    // "null" check ignores case and surrounding spaces.
                    inspectionType = Ticket_DTO.InspectionType.valueOf(jObj.getString("inspectionType"));
                }
            }

            if(jObj.has("infoUrl")) {

                // Unlike the other "null" filters, this one clears the field. For example, "NULL "
                // is stored first, then trimmed and upper-cased to "NULL", and replaced by null. A
                // non-string value leaves the previous URL.
                if (jObj.get("infoUrl") instanceof String) {

                    infoUrl = jObj.getString("infoUrl");

                    if (infoUrl.trim().toUpperCase().equals("NULL")) {

                        infoUrl = null;
                    }

                }
            }

            if (jObj.has("includedWithLegIndex")) {

                if (jObj.get("includedWithLegIndex") instanceof Integer) {

                    includedWithLegIndex = jObj.getInt("includedWithLegIndex");
                }
            }


            if (jObj.has("options")) {
                // The list is replaced, not appended to, so a response with an empty "options"
                // array clears any earlier options.
                options = new ArrayList<>();
                JSONArray options = jObj.getJSONArray("options");
                for (int i = 0; i < options.length(); ++i) {
                    // The anonymous initializer can capture only an effectively final variable, so
                    // the loop index is copied on each pass.
                    int finalI = i;
                    this.options.add(new Option_DTO() {
                        {
                            fromBelnolorPlatform(options.getJSONObject(finalI));
                        }
                    });
                }
            }

            if (jObj.has("isMobiCascais")) {
                isMobiCascais = jObj.getBoolean("isMobiCascais");
            }

            // The array check means a JSON null here leaves the existing validations instead of
            // throwing.
            if (jObj.has("ticketValidations") && (jObj.get("ticketValidations") instanceof JSONArray)) {

                ticketValidations = new ArrayList<>();
                JSONArray ticketsValidations = jObj.getJSONArray("ticketValidations");
                for (int i = 0; i < ticketsValidations.length(); ++i) {
                    int finalI = i;
                    ticketValidations.add(new TicketValidation_DTO() {
                        {
                            fromBelnolorPlatform(ticketsValidations.getJSONObject(finalI));
                        }
                    });
                }
            }

        } catch (JSONException e) {
            // The exception is only printed. The fare keeps whatever was parsed before the failing
            // key, and callers get no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Merges a payment confirmation into this fare. It uses its own key names: "fareTypeId" feeds
     * fareId, and "from" and "to" feed fromStop and toStop. Fields not handled here, such as
     * currency, agencyId and the validity dates, keep what they had. As in fromBelnolorPlatform, a
     * JSONException stops the merge at the failing key.
     */
    public void fromConfirmPayment(JSONObject jObj) {
        try {
            // Appends like the other parsers, so confirming a fare whose seats were already parsed
            // adds the confirmed seats after them.
            if (jObj.has("seats")) {
                JSONArray seats = jObj.getJSONArray("seats");
                for (int i = 0; i < seats.length(); ++i) {
                    this.seats.add(seats.getString(i));
                }
            }



            // Skips a passengerDoc that is not a string or is the literal "undefined", so an
            // earlier document number survives either case.
            if (jObj.has("passengerDoc") && jObj.get("passengerDoc") instanceof String && !jObj.get("passengerDoc").equals("undefined")){
                passengerDoc = jObj.getString("passengerDoc");
            }

            if (jObj.has("passengerName")) {
                passengerName = jObj.getString("passengerName");
            }

            if (jObj.has("ticketId")) {
                ticketId = jObj.getString("ticketId");
            }

            // Same fallback to "desc" as in fromBelnolorPlatform, so a response with only "desc"
            // still sets the name.
            if (jObj.has("name")) {
                name = jObj.getString("name");
            } else if (jObj.has("desc")) {
                name = jObj.getString("desc");
            }

            if (jObj.has("ticketNo")) {
                ticketNo = jObj.getString("ticketNo");
            }

            if (jObj.has("value")) {
                // JSONObject.NULL equals null, so a JSON null price sets value to 0 instead of
                // making getDouble throw. For example, {"value": null} gives 0, and {"value":
                // 12.5} gives 12.5.
                if(jObj.get("value").equals(null)){
                    value=0;
                } else {
                    value = jObj.getDouble("value");
                }
            }

            if (jObj.has("fareTypeId")) {
                fareId = jObj.getInt("fareTypeId");
            }

            if (jObj.has("QRCode")) {
                // Built the same way as in fromBelnolorPlatform. A non-object "QRCode" value
                // throws and ends the merge at this key.
                qrCode = new QRCode() {
                    {
                        fromBelnolorPlatform(jObj.getJSONObject("QRCode"));
                    }
                };

            }

            if (jObj.has("from")) {
                fromStop = jObj.getString("from");
            }

            if (jObj.has("to")) {
                toStop = jObj.getString("to");
            }

            // Only an integer replaces the bus number; anything else keeps the stored one.
            if (jObj.has("busNumber")) {

                if (jObj.get("busNumber") instanceof Integer) {

                    busNumber = jObj.getInt("busNumber");
                }
            }

            if (jObj.has("mbwayPosId")) {
                mbwayPosId = jObj.getString("mbwayPosId");
            }

            if (jObj.has("ticketInfo")) {
                ticketInfo = jObj.getString("ticketInfo");
            }

            if (jObj.has("seat")) {
                seat = jObj.getString("seat");
            } else if (seat == null) {
                seat = "0";
            }

            if (jObj.has("evoMerchantId")) {

                String jObEvoMerchantId = jObj.getString("evoMerchantId").toLowerCase().trim();

                if (!jObEvoMerchantId.equals("null")) {

                    evoMerchantId = jObj.getString("evoMerchantId");
                }
            }

            if (jObj.has("availabilityWarning")) {

                String jsWarning = jObj.getString("availabilityWarning").toLowerCase().trim();

                if (!jsWarning.equals("null")) {

                    availabilityWarning = jObj.getString("availabilityWarning");
                }
            }

            if (jObj.has("options")) {
                // Options are replaced as a whole, matching fromBelnolorPlatform, so the confirmed
                // list wins over any earlier one.
                options = new ArrayList<>();
                JSONArray options = jObj.getJSONArray("options");
                for (int i = 0; i < options.length(); ++i) {
                    int finalI = i;
                    this.options.add(new Option_DTO() {
                        {
                            fromBelnolorPlatform(options.getJSONObject(finalI));
                        }
                    });
                }
            }

            if (jObj.has("isMobiCascais")) {
                isMobiCascais = jObj.getBoolean("isMobiCascais");
            }

            // Rebuilt only when the key holds an array, so a JSON null keeps the validations
            // already held.
            if (jObj.has("ticketValidations") && (jObj.get("ticketValidations") instanceof JSONArray)) {

                ticketValidations = new ArrayList<>();
                JSONArray ticketsValidations = jObj.getJSONArray("ticketValidations");
                for (int i = 0; i < ticketsValidations.length(); ++i) {
                    int finalI = i;
                    ticketValidations.add(new TicketValidation_DTO() {
                        {
                            fromBelnolorPlatform(ticketsValidations.getJSONObject(finalI));
                        }
                    });
                }
            }

            // Read last. A JSONException from any earlier key skips it, leaving the previous
            // duration.
            if (jObj.has("duration")) {
                duration = jObj.getDouble("duration");
            }

        } catch (JSONException e) {
            // Printing is the only failure handling. The fare stays partly merged, and callers get
            // no signal.
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON written by encode, so its keys mirror encode's and it does fewer type checks
     * than fromBelnolorPlatform. encode always writes allowsTransfers as a boolean, so getBoolean
     * is enough here. Fields that encode omitted because they were -1 or null keep their current
     * values.
     */
    @Override
    public void decode(JSONObject jObj) {
        try {
            if (jObj.has("currency")) {
                currency = jObj.getString("currency");
            }

            if (jObj.has("value")) {
                value = jObj.getDouble("value");
            }

            if (jObj.has("name")) {
                name = jObj.getString("name");
            }

            if (jObj.has("fareId")) {
                fareId = jObj.getInt("fareId");
            }

            if (jObj.has("agencyId")) {
                agencyId = jObj.getInt("agencyId");
            }

            if (jObj.has("paymentMethod")) {
                paymentMethod = jObj.getInt("paymentMethod");
            }

            if (jObj.has("description")) {
                fareDescription = jObj.getString("description");
            }

            if (jObj.has("agencyName")) {
                agencyName = jObj.getString("agencyName");
            }

            if (jObj.has("allowsTransfers")) {
                allowsTransfers = jObj.getBoolean("allowsTransfers");
            }

            if (jObj.has("numTrips")) {
                numTrips = jObj.getInt("numTrips");
            }

            if (jObj.has("numTransfers")) {
                numTransfers = jObj.getInt("numTransfers");
            }

            if (jObj.has("duration")) {
                duration = jObj.getDouble("duration");
            }

            if (jObj.has("type")) {
                type = jObj.getInt("type");
            }

            if (jObj.has("fromStop")) {
                fromStop = jObj.getString("fromStop");
            }

            if (jObj.has("toStop")) {
                toStop = jObj.getString("toStop");
            }

            if (jObj.has("creditTicketId")) {
                creditTicketId = jObj.getString("creditTicketId");
            }

            if (jObj.has("credit")) {
                credit = jObj.getBoolean("credit");
            }

            if (jObj.has("reschedulable")) {
                reSchedulable = jObj.getBoolean("reschedulable");
            }

            if (jObj.has("refundable")) {
                refundable = jObj.getBoolean("refundable");
            }

            if (jObj.has("specialLuggage")) {
                specialLuggage = jObj.getBoolean("specialLuggage");
            }

            // decode appends as well, so decoding into a fare that already has seats leaves both
            // sets.
            if (jObj.has("seats")) {
                JSONArray seats = jObj.getJSONArray("seats");
                for (int i = 0; i < seats.length(); ++i) {
                    this.seats.add(seats.getString(i));
                }
            }

            if (jObj.has("ticketId")) {
                ticketId = jObj.getString("ticketId");
            }

            if (jObj.has("vehicleType")) {
                vehicleType = jObj.getInt("vehicleType");
            }

            if (jObj.has("ticketBoughtTimestamp")) {
                ticketBoughtTimestamp = jObj.getLong("ticketBoughtTimestamp");
            }

            if (jObj.has("passengerName")) {
                passengerName = jObj.getString("passengerName");
            }

            if (jObj.has("passengerDoc")) {
                // No type check here, because encode writes passengerDoc only when it holds a
                // string.
                passengerDoc = jObj.getString("passengerDoc");
            }

            if (jObj.has("ticketNo")) {
                ticketNo = jObj.getString("ticketNo");
            }

            if (jObj.has("bookingId")) {
                bookingId = jObj.getString("bookingId");
            }

            if (jObj.has("seat")) {
                seat = jObj.getString("seat");
            }

            if (jObj.has("busNumber")) {
                // Read with getInt directly, since encode writes busNumber only as an int other
                // than -1.
                busNumber = jObj.getInt("busNumber");
            }

            if (jObj.has("QRCode")) {
                // The nested code goes through fromBelnolorPlatform, which is also what
                // QRCode.decode calls, because encode writes it with the same keys.
                qrCode = new QRCode() {
                    {
                        fromBelnolorPlatform(jObj.getJSONObject("QRCode"));
                    }
                };
            }

            if (jObj.has("adyenMerchant")) {
                adyenMerchant = jObj.getString("adyenMerchant");
            }

            if (jObj.has("mbwayPosId")) {
                mbwayPosId = jObj.getString("mbwayPosId");
            }

            if (jObj.has("ticketInfo")) {
                ticketInfo = jObj.getString("ticketInfo");
            }

            if (jObj.has("creditName")) {
                // Stored as read with no "null" filter; encode writes creditName only when it is
                // non-null.
                creditName = jObj.getString("creditName");
            }

            if (jObj.has("validFrom")) {
                validFrom = new RouteDate_DTO() {
                    {
                        // Nested dates go through decode rather than fromBelnolorPlatform,
                        // matching what encode writes via getJSONObject. A value that is not an
                        // object throws and stops the decode.
                        decode(jObj.getJSONObject("validFrom"));
                    }
                };
            }

            if (jObj.has("validTo")) {
                validTo = new RouteDate_DTO() {
                    {
                        decode(jObj.getJSONObject("validTo"));
                    }
                };
            }

            if (jObj.has("evoMerchantId")) {

                // The "null" text filter is kept here too, so a decoded "null" never becomes a
                // merchant id.
                String jObEvoMerchantId = jObj.getString("evoMerchantId").toLowerCase().trim();

                if (!jObEvoMerchantId.equals("null")) {

                    evoMerchantId = jObj.getString("evoMerchantId");
                }
            }

            if (jObj.has("availabilityWarning")) {

                String jsWarning = jObj.getString("availabilityWarning").toLowerCase().trim();

                if (!jsWarning.equals("null")) {

                    availabilityWarning = jObj.getString("availabilityWarning");
                }
            }

            if (jObj.has("inspectionType")) {

                String jsInspectionType = jObj.getString("inspectionType").toLowerCase().trim();

                if (!jsInspectionType.equals("null")) {

                    // Reads the name written by encode's toString call. A text that is not an
                    // exact constant name cannot be converted by valueOf.
                    inspectionType = Ticket_DTO.InspectionType.valueOf(jObj.getString("inspectionType"));
                }
            }

            if(jObj.has("infoUrl")) {

                // Stored as read, with no type check and no "null" clearing, unlike
                // fromBelnolorPlatform.
                infoUrl = jObj.getString("infoUrl");
            }

            if (jObj.has("includedWithLegIndex")) {

                // The integer check is kept even though encode writes this only as an int.
                if (jObj.get("includedWithLegIndex") instanceof Integer) {

                    includedWithLegIndex = jObj.getInt("includedWithLegIndex");
                }
            }


            if (jObj.has("options")) {
                options = new ArrayList<>();
                JSONArray options = jObj.getJSONArray("options");
                for (int i = 0; i < options.length(); ++i) {
                    int finalI = i;
                    this.options.add(new Option_DTO() {
                        {
                            // encode writes each option with getJSONObject, which
                            // Option_DTO.decode reads back.
                            decode(options.getJSONObject(finalI));
                        }
                    });
                }
            }

            if (jObj.has("isMobiCascais")) {
                isMobiCascais = jObj.getBoolean("isMobiCascais");
            }

            if (jObj.has("ticketValidations") && (jObj.get("ticketValidations") instanceof JSONArray)) {

                // Replaced as a whole. Each entry is read back with TicketValidation_DTO.decode,
                // matching the getJSONObject call encode uses to write it.
                ticketValidations = new ArrayList<>();
                JSONArray ticketsValidations = jObj.getJSONArray("ticketValidations");
                for (int i = 0; i < ticketsValidations.length(); ++i) {
                    int finalI = i;
                    ticketValidations.add(new TicketValidation_DTO() {
                        {
                            decode(ticketsValidations.getJSONObject(finalI));
                        }
                    });
                }
            }

        } catch (JSONException e) {
            // As in the other parsers, a failure is only printed, and fields after the failing key
            // keep their earlier values.
            e.printStackTrace();
        }
    }

    /**
     * A non-null ticket switches both request builders to it, and null switches them back to the
     * fare's own fields.
     */
    public void setPromoTicket(PromoTicket_DTO promoTicket) {

        this.promoTicket = promoTicket;
    }

    /**
     * Builds the purchase request body from the fare fields and, when options exist, from only the
     * first option and its extras. JSONObject.put with a null value removes the key, so a fare
     * with no currency sends no "currency" key. Numeric fields go out even when they still hold
     * -1.
     */
    public JSONObject getBelnolorWsJSON() {

        if (promoTicket == null) {

            JSONObject obj = new JSONObject();
            try {

                obj.put("value", value);
                obj.put("id", fareId);
                obj.put("currency", currency);
                obj.put("desc", name);
                obj.put("agencyId", agencyId);
                obj.put("paymentMethod", paymentMethod);
                obj.put("specialLuggage", specialLuggage);
                obj.put("creditTicketId", creditTicketId);

                // Only the first option is sent. Any further options are ignored here.
                if (options != null && options.size() > 0) {

                    obj.put("optionId", options.get(0).getOptionId());
                    obj.put("groupId", options.get(0).getGroupId());
                    obj.put("variationId", options.get(0).getVariationId());
                    obj.put("versionId", options.get(0).getVersionId());
                    obj.put("optionValue", options.get(0).getOptionValue());

                    // An extra is sent flat when its own quantity is positive. Otherwise it is
                    // sent with its items, keeping only items with a positive quantity, and
                    // dropped if none remain. For example, an extra with quantity 0 and items of
                    // quantities 2 and 0 becomes an "id" plus an "items" array holding just the
                    // first item.
                    if (options.get(0).getExtras() != null && options.get(0).getExtras().size() > 0) {

                        JSONArray extras = new JSONArray();
                        for (Extra_DTO ex : options.get(0).getExtras()) {

                            JSONObject jObEx = new JSONObject();
                            if (ex.getQuantity() > 0) {

                                jObEx.put("id", ex.getId());
                                jObEx.put("quantity", ex.getQuantity());
                                jObEx.put("value", ex.getValue());
                                extras.put(jObEx);

                            } else if (ex.getItems() != null && ex.getItems().size() > 0) {

                                jObEx.put("id", ex.getId());
                                JSONArray items = new JSONArray();
                                for (Extra_DTO.Item item : ex.getItems()) {

                                    if (item.getQuantity() > 0) {

                                        JSONObject jObItem = new JSONObject();
                                        jObItem.put("id", item.getId());
                                        jObItem.put("quantity", item.getQuantity());
                                        jObItem.put("value", item.getValue());
                                        items.put(jObItem);
                                    }
                                }

                                // An item-based extra with no chosen items adds nothing to the
                                // array.
                                if (items.length() > 0) {

                                    jObEx.put("items", items);
                                    extras.put(jObEx);
                                }
                            }
                        }

                        // "extras" is left out altogether when every extra was filtered away, so
                        // the server never sees an empty array.
                        if (extras.length() > 0) {

                            obj.put("extras", extras);
                        }
                    }
                }

            } catch (JSONException e) {
                // On failure, the object built so far is still returned, missing the keys after
                // the one that failed.
                e.printStackTrace();
            }

            return obj;

        } else {

            // The promo ticket builds its own body, and none of this fare's fields are added to
            // it.
            return promoTicket.getBelnolorWsJSON();
        }
    }

    /**
     * A smaller body than getBelnolorWsJSON. The fare id goes under "fareId" rather than "id", and
     * the name under "desc". A set promo ticket again replaces the whole payload.
     */
    public JSONObject getBelnolorPassWsJSON() {

        if (promoTicket == null) {

            JSONObject obj = new JSONObject();


            try {

                obj.put("value", value);
                obj.put("fareId", fareId);
                obj.put("desc", name);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;


        } else {

            // As in getBelnolorWsJSON, the promo ticket supplies the whole body.
            return promoTicket.getBelnolorPassWsJSON();
        }


    }

    /**
     * Writes each field under the keys decode reads and leaves out -1 numbers and null references,
     * so decode leaves those fields at their defaults. The six booleans, allowsTransfers, credit,
     * reschedulable, refundable, specialLuggage and isMobiCascais, are always written.
     */
    @Override
    public void encode(JSONObject jObj) {
        try {
            if (currency != null)
                jObj.put("currency", currency);

            // A price of exactly -1 cannot be told apart from unset and is not written, while 0 is
            // written.
            if (value != -1)
                jObj.put("value", value);

            if (name != null)
                jObj.put("name", name);

            if (fareId != -1)
                jObj.put("fareId", fareId);

            if (agencyId != -1)
                jObj.put("agencyId", agencyId);

            if (fareDescription != null)
                jObj.put("description", fareDescription);

            if (paymentMethod != -1)
                jObj.put("paymentMethod", paymentMethod);

            if (agencyName != null)
                jObj.put("agencyName", agencyName);

            jObj.put("allowsTransfers", allowsTransfers);

            if (numTrips != -1)
                jObj.put("numTrips", numTrips);

            if (numTransfers != -1)
                jObj.put("numTransfers", numTransfers);

            if (duration != -1)
                jObj.put("duration", duration);

            if (type != -1)
                jObj.put("type", type);

            if (fromStop != null)
                jObj.put("fromStop", fromStop);

            if (toStop != null)
                jObj.put("toStop", toStop);

            if (creditTicketId != null)
                jObj.put("creditTicketId", creditTicketId);

            jObj.put("credit", credit);
            jObj.put("reschedulable", reSchedulable);
            jObj.put("refundable", refundable);
            jObj.put("specialLuggage", specialLuggage);

            // Seats are written only when present, so an empty list produces no "seats" key and
            // decode adds nothing.
            if (seats.size() > 0) {
                JSONArray arr = new JSONArray();
                for (String seat : seats) {
                    arr.put(seat);
                }
                jObj.put("seats", arr);
            }

            if (ticketId != null)
                jObj.put("ticketId", ticketId);

            if (vehicleType != -1)
                jObj.put("vehicleType", vehicleType);

            if (ticketBoughtTimestamp != -1)
                jObj.put("ticketBoughtTimestamp", ticketBoughtTimestamp);

            if (passengerName != null)
                jObj.put("passengerName", passengerName);

            if (passengerDoc != null)
                jObj.put("passengerDoc", passengerDoc);

            if (ticketNo != null)
                jObj.put("ticketNo", ticketNo);

            if (bookingId != null)
                jObj.put("bookingId", bookingId);

            if (seat != null)
                jObj.put("seat", seat);

            if (busNumber != -1)
                jObj.put("busNumber", busNumber);

            if (qrCode != null) {
                // Nested DTOs are written through their own getJSONObject, which calls their
                // encode.
                jObj.put("QRCode", qrCode.getJSONObject());
            }

            if (adyenMerchant != null) {
                jObj.put("adyenMerchant", adyenMerchant);
            }

            if (mbwayPosId != null) {
                jObj.put("mbwayPosId", mbwayPosId);
            }

            if (ticketInfo != null) {
                jObj.put("ticketInfo", ticketInfo);
            }

            if (creditName != null) {
                jObj.put("creditName", creditName);
            }

            if (validFrom != null) {
                jObj.put("validFrom", validFrom.getJSONObject());
            }

            if (validTo != null) {
                jObj.put("validTo", validTo.getJSONObject());
            }

            if (evoMerchantId != null) {
                jObj.put("evoMerchantId", evoMerchantId);
            }

            if (availabilityWarning != null) {
                jObj.put("availabilityWarning", availabilityWarning);
            }

            if (inspectionType != null) {
                // Written as the constant's text so decode can pass it to valueOf.
                jObj.put("inspectionType", inspectionType.toString());
            }

            if (infoUrl != null) {
                jObj.put("infoUrl", infoUrl);
            }

            if (includedWithLegIndex != -1) {
                jObj.put("includedWithLegIndex", includedWithLegIndex);
            }

            // encode null-checks options because setOptions accepts any list reference, including
            // null.
            if (options != null && options.size() > 0) {
                JSONArray options = new JSONArray();
                for (Option_DTO option : this.options) {
                    options.put(option.getJSONObject());
                }
                jObj.put("options", options);
            }

            jObj.put("isMobiCascais", isMobiCascais);

            if (ticketValidations.size() > 0) {

                JSONArray ticketsValidations = new JSONArray();
                for (TicketValidation_DTO ticketValidation_dto : ticketValidations) {

                    ticketsValidations.put(ticketValidation_dto.getJSONObject());
                }

                jObj.put("ticketValidations", ticketsValidations);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getJSONObject() {
        // Returns a new object on each call, so a caller can change the result without changing
        // the fare.
        JSONObject result = new JSONObject();
        encode(result);
        return result;
    }

    /**
     * Rebuilds a fare through the Parcel constructor. newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Fare_DTO> CREATOR = new Parcelable.Creator<Fare_DTO>() {
        @Override
        public Fare_DTO createFromParcel(Parcel in) {
            return new Fare_DTO(in);
        }

        @Override
        public Fare_DTO[] newArray(int size) {
            return new Fare_DTO[size];
        }
    };

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFareId() {
        return fareId;
    }

    public void setFareId(int fareId) {
        this.fareId = fareId;
    }

    public String getFareDescription() {
        return fareDescription;
    }

    public void setFareDescription(String fareDescription) {
        this.fareDescription = fareDescription;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public boolean isAllowsTransfers() {
        return allowsTransfers;
    }

    public void setAllowsTransfers(boolean allowsTransfers) {
        this.allowsTransfers = allowsTransfers;
    }

    public int getNumTrips() {
        return numTrips;
    }

    public void setNumTrips(int numTrips) {
        this.numTrips = numTrips;
    }

    public int getNumTransfers() {
        return numTransfers;
    }

    public void setNumTransfers(int numTransfers) {
        this.numTransfers = numTransfers;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromStop() {
        return fromStop;
    }

    public void setFromStop(String fromStop) {
        this.fromStop = fromStop;
    }

    public String getToStop() {
        return toStop;
    }

    public void setToStop(String toStop) {
        this.toStop = toStop;
    }

    public String getCreditTicketId() {
        return creditTicketId;
    }

    public void setCreditTicketId(String creditTicketId) {
        this.creditTicketId = creditTicketId;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean credit) {
        this.credit = credit;
    }

    public boolean isReSchedulable() {
        return reSchedulable;
    }

    public void setReSchedulable(boolean reSchedulable) {
        this.reSchedulable = reSchedulable;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public boolean isSpecialLuggage() {
        return specialLuggage;
    }

    public void setSpecialLuggage(boolean specialLuggage) {
        this.specialLuggage = specialLuggage;
    }

    /**
     * Returns the live list, so changes made through it show up in encode and in later parses.
     */
    public List<String> getSeats() {
        return seats;
    }

    /**
     * encode and the parsers use the list without a null check, so pass a list, which may be
     * empty.
     */
    public void setSeats(List<String> seats) {
        this.seats = seats;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    public long getTicketBoughtTimestamp() {
        return ticketBoughtTimestamp;
    }

    public void setTicketBoughtTimestamp(long ticketBoughtTimestamp) {
        this.ticketBoughtTimestamp = ticketBoughtTimestamp;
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

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public QRCode getQrCode() {
        return qrCode;
    }

    public void setQrCode(QRCode qrCode) {
        this.qrCode = qrCode;
    }

    public String getAdyenMerchant() {
        return adyenMerchant;
    }

    public void setAdyenMerchant(String adyenMerchant) {
        this.adyenMerchant = adyenMerchant;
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

    public String getCreditName() {
        return creditName;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public RouteDate_DTO getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(RouteDate_DTO validFrom) {
        this.validFrom = validFrom;
    }

    public RouteDate_DTO getValidTo() {
        return validTo;
    }

    public void setValidTo(RouteDate_DTO validTo) {
        this.validTo = validTo;
    }

    public String getEvoMerchantId() {
        return evoMerchantId;
    }

    public void setEvoMerchantId(String evoMerchantId) {
        this.evoMerchantId = evoMerchantId;
    }

    public String getAvailabilityWarning() {
        return availabilityWarning;
    }

    public void setAvailabilityWarning(String availabilityWarning) {
        this.availabilityWarning = availabilityWarning;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public Ticket_DTO.InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(Ticket_DTO.InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public int getIncludedWithLegIndex() {
        return includedWithLegIndex;
    }

    public void setIncludedWithLegIndex(int includedWithLegIndex) {
        this.includedWithLegIndex = includedWithLegIndex;
    }

    public List<Option_DTO> getOptions() {
        return options;
    }

    /**
     * encode tolerates null here, but getBelnolorWsJSON and the parsers replace the reference
     * anyway when they see "options".
     */
    public void setOptions(List<Option_DTO> options) {
        this.options = options;
    }

    public boolean isMobiCascais() {
        return isMobiCascais;
    }

    public void setMobiCascais(boolean mobiCascais) {
        isMobiCascais = mobiCascais;
    }

    public List<TicketValidation_DTO> getTicketValidations() {
        return ticketValidations;
    }

    /**
     * encode calls size on this list directly, so pass a list, which may be empty.
     */
    public void setTicketValidations(List<TicketValidation_DTO> ticketValidations) {
        this.ticketValidations = ticketValidations;
    }

    /**
     * Must write fields in the same order the Parcel constructor reads them, one call per field.
     * Each boolean becomes the byte 1 or 0, and a null inspection type becomes -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeDouble(value);
        dest.writeString(name);
        dest.writeInt(fareId);
        dest.writeInt(agencyId);
        dest.writeInt(paymentMethod);
        dest.writeString(fareDescription);
        dest.writeString(agencyName);
        dest.writeByte(allowsTransfers ? (byte) 1 : (byte) 0);
        dest.writeInt(numTrips);
        dest.writeInt(numTransfers);
        dest.writeDouble(duration);
        dest.writeInt(type);
        dest.writeString(fromStop);
        dest.writeString(toStop);
        dest.writeString(creditTicketId);
        dest.writeByte(credit ? (byte) 1 : (byte) 0);
        dest.writeByte(reSchedulable ? (byte) 1 : (byte) 0);
        dest.writeByte(refundable ? (byte) 1 : (byte) 0);
        dest.writeByte(specialLuggage ? (byte) 1 : (byte) 0);
        dest.writeList(seats);
        dest.writeString(ticketId);
        dest.writeInt(vehicleType);
        dest.writeLong(ticketBoughtTimestamp);
        dest.writeString(passengerName);
        dest.writeString(passengerDoc);
        dest.writeString(ticketNo);
        dest.writeString(bookingId);
        dest.writeString(seat);
        dest.writeInt(busNumber);
        dest.writeParcelable(qrCode, flags);
        dest.writeString(adyenMerchant);
        dest.writeString(mbwayPosId);
        dest.writeString(ticketInfo);
        dest.writeString(creditName);
        dest.writeParcelable(validFrom, flags);
        dest.writeParcelable(validTo, flags);
        dest.writeString(evoMerchantId);
        dest.writeString(availabilityWarning);
        // The ordinal, or -1 for null, is what the Parcel constructor uses to index the enum
        // constants.
        dest.writeInt(inspectionType == null ? -1 : inspectionType.ordinal());
        dest.writeString(infoUrl);
        dest.writeInt(includedWithLegIndex);
        // Written with writeList, matching the readList call that reads the options back.
        dest.writeList(options);
        dest.writeByte(isMobiCascais ? (byte) 1 : (byte) 0);
        dest.writeTypedList(ticketValidations);
    }

    /**
     * promo, promoQty and promoValue are plain settable values, and nothing else in this type
     * reads them.
     */
    public boolean isPromo() {
        return promo;
    }

    public void setPromo(boolean promo) {
        this.promo = promo;
    }

    public int getPromoQty() {
        return promoQty;
    }

    public void setPromoQty(int promoQty) {
        this.promoQty = promoQty;
    }

    public double getPromoValue() {
        return promoValue;
    }

    public void setPromoValue(double promoValue) {
        this.promoValue = promoValue;
    }

    /**
     * Returns 0 because this type writes no file descriptors into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Holds the code data attached to a ticket. A tripId of -1 and null strings mean unset.
     * Platform JSON and its own encoded JSON use the same keys, so one parser serves both.
     */
    public static class QRCode extends Belnolor_DTO {

        private String data;
        private int tripId = -1;
        private String ticketNo;
        private String format;
        private String bookingId;

        public QRCode() {

        }

        /**
         * Reads the five fields in the order writeToParcel writes them.
         */
        protected QRCode(Parcel in) {
            data = in.readString();
            tripId = in.readInt();
            ticketNo = in.readString();
            format = in.readString();
            bookingId = in.readString();
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getTripId() {
            return tripId;
        }

        public void setTripId(int tripId) {
            this.tripId = tripId;
        }

        public String getTicketNo() {
            return ticketNo;
        }

        public void setTicketNo(String ticketNo) {
            this.ticketNo = ticketNo;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getBookingId() {
            return bookingId;
        }

        public void setBookingId(String bookingId) {
            this.bookingId = bookingId;
        }


        /**
         * Sets only the keys present. It catches its own JSONException, so a bad key ends this
         * parse without reaching the fare parser that called it.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject jObj) {
            try {
                if (jObj.has("data")) {
                    data = jObj.getString("data");
                }

                if (jObj.has("tripId")) {

                    // Only an integer tripId is kept. Any other type leaves -1 or the earlier
                    // value.
                    if (jObj.get("tripId") instanceof Integer) {

                        tripId = jObj.getInt("tripId");
                    }
                }

                if (jObj.has("ticketNo")) {
                    ticketNo = jObj.getString("ticketNo");
                }

                if (jObj.has("format")) {
                    format = jObj.getString("format");
                }

                if (jObj.has("bookingId")) {
                    bookingId = jObj.getString("bookingId");
                }

            } catch (JSONException e) {
                // After a failure, the fields read before the bad key stay set and the rest keep
                // their previous values.
                e.printStackTrace();
            }
        }

        /**
         * Omits tripId when it is -1 and omits null strings, using the keys fromBelnolorPlatform
         * reads.
         */
        @Override
        public void encode(JSONObject jObj) {
            try {
                if (data != null)
                    jObj.put("data", data);

                if (tripId != -1)
                    jObj.put("tripId", tripId);

                if (ticketNo != null)
                    jObj.put("ticketNo", ticketNo);

                if (format != null)
                    jObj.put("format", format);

                if (bookingId != null)
                    jObj.put("bookingId", bookingId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Delegates to fromBelnolorPlatform, since encode writes the same keys the platform sends.
         */
        @Override
        public void decode(JSONObject jObj) {
            fromBelnolorPlatform(jObj);
        }

        public static final Parcelable.Creator<QRCode> CREATOR = new Parcelable.Creator<QRCode>() {
            @Override
            public QRCode createFromParcel(Parcel in) {
                return new QRCode(in);
            }

            @Override
            public QRCode[] newArray(int size) {
                return new QRCode[size];
            }
        };

        /**
         * Must stay in step with the Parcel constructor's read order: data, tripId, ticketNo,
         * format, bookingId.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(data);
            dest.writeInt(tripId);
            dest.writeString(ticketNo);
            dest.writeString(format);
            dest.writeString(bookingId);
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }
    }
}
