/*
 * Holds one pass fare (product, price, zones, nested details, type and the periods it is valid
 * for) and converts it between platform JSON, local JSON and an Android Parcel, with a nested
 * billing-details type that follows the same pattern. Each JSON reader copies only the keys that
 * are present, so absent keys keep the constructor defaults. Each JSON writer skips fields still
 * at their unset marker (-1 or null). Nested objects are read by their own fromBelnolorPlatform or
 * decode and written through their getJSONObject or writeToParcel. getProductValidFor turns the
 * validFor timestamps into readable month-and-year text.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Pass fare model with three forms: the platform JSON (fromBelnolorPlatform), the local JSON
 * (encode and decode) and a Parcel. The field order in writeToParcel and the Parcel constructor
 * must stay the same.
 */
public class PassFare_DTO extends Belnolor_DTO {
    /**
     * The Parcel form stores a Type by its ordinal, so reordering or removing constants changes
     * what earlier parcels decode to. Both JSON forms store the constant's name, so renaming a
     * constant breaks stored JSON instead.
     */
    public enum Type {
        PURCHASE, RECHARGE, UPGRADE, CANCELLATION
    }

    /**
     * -1 marks an unset id; encode leaves the key out while the field holds that value.
     */
    private int id = -1;
    private String productId;
    private String productName;
    /**
     * -1.00 marks an unset price, so encode writes a fare whose price is exactly -1 without a
     * price key.
     */
    private double price = -1.00;
    private String currency;
    private String infoUrl;
    private String tcUrl;
    private Fare_DTO fare;
    private String description;
    private ArrayList<Zone_DTO> zones;
    /**
     * -1.00 marks an unset balance limit, and encode omits the key while the field holds that
     * value.
     */
    private double maxAllowedBalance = -1.00;
    private Pass_DTO.RechargeDetails_DTO rechargeDetails;
    private RouteDate_DTO purchaseDate;
    private RouteDate_DTO cancellationDate;
    private Type type;
    private BillingDetails_DTO billingDetails;
    private Pass_DTO.PendingLoad_DTO pendingLoad;
    private Pass_DTO.CancelDetails_DTO cancelDetails;
    private String cardLoadId;
    private boolean isCancelled = false;
    /**
     * Holds seconds since the epoch; getProductValidFor multiplies each entry by 1000. Both
     * constructors create the list, and encode and getProductValidFor call size() on it without a
     * null check.
     */
    private ArrayList<Long> validFor;
    private String pickTransactionId;


    /**
     * Defaults type to PURCHASE so that writeToParcel's type.ordinal() has a value even when no
     * JSON supplied a type.
     */
    public PassFare_DTO()
    {
        type = Type.PURCHASE;
        validFor = new ArrayList<Long>();
    }

    /**
     * Sets type and validFor first, as the public constructor does. The ordinal read later
     * overwrites type, but validFor must already exist because readList fills a given list rather
     * than creating one.
     */
    protected PassFare_DTO(Parcel in) {
        type = Type.PURCHASE;
        validFor = new ArrayList<Long>();

        id = in.readInt();
        productId = in.readString();
        productName = in.readString();
        price = in.readDouble();
        currency = in.readString();
        infoUrl = in.readString();
        tcUrl = in.readString();
        description = in.readString();
        fare = in.readParcelable(Fare_DTO.class.getClassLoader());
        // zones is always created fresh here, so after unparceling it is non-null even if the
        // sender's zones was null.
        zones = new ArrayList<Zone_DTO>();
        in.readList(zones, Zone_DTO.class.getClassLoader());
        maxAllowedBalance = in.readDouble();
        rechargeDetails = in.readParcelable(Pass_DTO.RechargeDetails_DTO.class.getClassLoader());
        purchaseDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        cancellationDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        billingDetails = in.readParcelable(BillingDetails_DTO.class.getClassLoader());
        // Indexes values() by the stored ordinal; an ordinal at or beyond the current number of
        // constants throws ArrayIndexOutOfBoundsException.
        type = Type.values()[in.readInt()];
        pendingLoad = in.readParcelable(Pass_DTO.PendingLoad_DTO.class.getClassLoader());
        cancelDetails = in.readParcelable(Pass_DTO.CancelDetails_DTO.class.getClassLoader());
        cardLoadId = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads as true.
        isCancelled = (in.readByte() == 0) ? false : true;
        in.readList(validFor, Long.class.getClassLoader());
        pickTransactionId = in.readString();
    }

    /**
     * Copies each key that is present and leaves the other fields untouched, so calling it on a
     * partly filled object merges rather than resets. One try block covers everything: a
     * JSONException, such as a key holding the wrong JSON type, is printed and stops reading at
     * that key, and fields assigned before it keep their new values. Type.valueOf throws
     * IllegalArgumentException for an unknown name, and that exception is not caught here.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try{
            if (object.has("id")) {
                id = object.getInt("id");
            }
            if (object.has("productId")) {
                productId = object.getString("productId");
            }
            if (object.has("productName")) {
                productName = object.getString("productName");
            }
            if (object.has("price")) {
                price = object.getDouble("price");
            }
            if (object.has("currency")) {
                currency = object.getString("currency");
            }
            if (object.has("fare")) {
                // The anonymous subclass's instance initializer runs the nested
                // fromBelnolorPlatform during construction, so fare is filled before it is
                // assigned. If the key is present but does not hold an object, getJSONObject
                // throws, and the JSONException reaches the outer catch.
                fare = new Fare_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("fare"));
                }};
            }
            if (object.has("infoUrl")) {
                infoUrl = object.getString("infoUrl");
            }
            if (object.has("tcUrl")) {
                tcUrl = object.getString("tcUrl");
            }

            if (object.has("description")) {
                description = object.getString("description");
            }

            if(object.has("zones")){
                JSONArray zonesArr = object.getJSONArray("zones");
                // zones is replaced with a new list on each read, unlike validFor, which is
                // appended to.
                zones = new ArrayList<Zone_DTO>();
                for(int i = 0; i < zonesArr.length(); i++){
                    // A final copy of i for this iteration, because the anonymous Zone_DTO
                    // initializer can capture only effectively final locals.
                    final int zoneIndex = i;
                    zones.add(new Zone_DTO(){{fromBelnolorPlatform(zonesArr.getJSONObject(zoneIndex));}});
                }
            }

            if(object.has("maxAllowedBalance")){
                maxAllowedBalance = object.getDouble("maxAllowedBalance");
            }

            if (object.has("rechargeDetails")) {
                rechargeDetails = new Pass_DTO.RechargeDetails_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("rechargeDetails"));
                }};
            }

            if(object.has("purchaseDate")){
                purchaseDate = new RouteDate_DTO(){{fromBelnolorPlatform(object.getJSONObject("purchaseDate"));}};
            }

            if(object.has("cancellationDate")){
                cancellationDate = new RouteDate_DTO(){{fromBelnolorPlatform(object.getJSONObject("cancellationDate"));}};
            }

            if (object.has("billingDetails")) {
                billingDetails = new BillingDetails_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("billingDetails"));
                }};
            }

            if (object.has("type")) {
                // Expects the exact constant name. "RECHARGE" works, but "recharge" makes valueOf
                // throw.
                type = Type.valueOf(object.getString("type"));
            }

            if (object.has("pendingLoad")) {
                pendingLoad = new Pass_DTO.PendingLoad_DTO(){{fromBelnolorPlatform(object.getJSONObject("pendingLoad"));}};
            }

            if (object.has("cancelDetails")) {
                cancelDetails = new Pass_DTO.CancelDetails_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("cancelDetails"));
                }};
            }

            if (object.has("cardLoadId")) {
                cardLoadId = object.getString("cardLoadId");
            }

            if (object.has("isCancelled")) {
                isCancelled = object.getBoolean("isCancelled");
            }

            if (object.has("validFor")) {
                JSONArray validForArr = object.getJSONArray("validFor");
                // Appends to the existing list without clearing it. Reading an object with
                // validFor [a, b] into one that already holds [c] leaves [c, a, b].
                for(int i =0; i < validForArr.length(); i++){
                    validFor.add(validForArr.getLong(i));
                }
            }

            if (object.has("pickTransactionId")) {
                pickTransactionId = object.getString("pickTransactionId");
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes only the fields that differ from their unset marker, so decode can read the output
     * back and restore the same defaults for missing keys. A JSONException is printed and ends
     * writing at that point, and the keys already put stay in object.
     */
    @Override
    public void encode(JSONObject object) {
        try{
            if(id != -1){
                object.put("id", id);
            }
            if (productId != null) {
                object.put("productId", productId);
            }
            if (productName != null) {
                object.put("productName", productName);
            }
            if (price != -1.0) {
                object.put("price", price);
            }
            if (currency != null) {
                object.put("currency", currency);
            }
            if (infoUrl != null) {
                object.put("infoUrl", infoUrl);
            }
            if (tcUrl != null) {
                object.put("tcUrl", tcUrl);
            }
            if (description != null) {
                object.put("description", description);
            }
            if (fare != null) {
                object.put("fare", fare.getJSONObject());
            }
            // An empty zones list is omitted just like a null one. After decoding into a fresh
            // object, zones is therefore null rather than empty.
            if(zones != null && zones.size() > 0){
                JSONArray zonesArr = new JSONArray();
                for(Zone_DTO zone: zones){
                    zonesArr.put(zone.getJSONObject());
                }
                object.put("zones", zonesArr);
            }
            if(maxAllowedBalance != -1){
                object.put("maxAllowedBalance", maxAllowedBalance);
            }
            if (rechargeDetails != null) {
                object.put("rechargeDetails", rechargeDetails.getJSONObject());
            }
            if(purchaseDate != null){
                object.put("purchaseDate", purchaseDate.getJSONObject());
            }
            if(cancellationDate != null){
                object.put("cancellationDate", cancellationDate.getJSONObject());
            }
            if(billingDetails != null){
                object.put("billingDetails", billingDetails.getJSONObject());
            }
            // Written by constant name, which is the form Type.valueOf in decode and
            // fromBelnolorPlatform expects.
            if(type != null){
                object.put("type", type.toString());
            }
            if(pendingLoad != null){
                object.put("pendingLoad", pendingLoad.getJSONObject());
            }
            if(cancelDetails != null){
                object.put("cancelDetails", cancelDetails.getJSONObject());
            }
            if(cardLoadId != null){
                object.put("cardLoadId", cardLoadId);
            }
            // isCancelled has no unset state, so it is always written, including false.
            object.put("isCancelled", isCancelled);

            // validFor is never null here because both constructors create it, so only emptiness
            // is checked.
            if(validFor.size() > 0){
                JSONArray validForArr = new JSONArray();
                for(Long validLong: validFor){
                    validForArr.put(validLong);
                }
                object.put("validFor", validForArr);
            }

            if(pickTransactionId != null){
                object.put("pickTransactionId", pickTransactionId);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the same keys as fromBelnolorPlatform. Nested objects use their own decode, so their
     * local format may differ from the platform one.
     */
    @Override
    public void decode(JSONObject object) {
        try{
            if (object.has("id")) {
                id = object.getInt("id");
            }
            if (object.has("productId")) {
                productId = object.getString("productId");
            }
            if (object.has("productName")) {
                productName = object.getString("productName");
            }
            if (object.has("price")) {
                price = object.getDouble("price");
            }
            if (object.has("currency")) {
                currency = object.getString("currency");
            }
            if (object.has("fare")) {
                // Mirrors fromBelnolorPlatform but calls each nested object's decode, so nested
                // types read their own local format.
                fare = new Fare_DTO() {{
                decode(object.getJSONObject("fare"));
                }};
            }
            if (object.has("infoUrl")) {
                infoUrl = object.getString("infoUrl");
            }
            if (object.has("tcUrl")) {
                tcUrl = object.getString("tcUrl");
            }

            if (object.has("description")) {
                description = object.getString("description");
            }

            if(object.has("zones")){
                JSONArray zonesArr = object.getJSONArray("zones");
                zones = new ArrayList<Zone_DTO>();
                for(int i = 0; i < zonesArr.length(); i++){
                    final int zoneIndex = i;
                    zones.add(new Zone_DTO(){{decode(zonesArr.getJSONObject(zoneIndex));}});
                }
            }

            if(object.has("maxAllowedBalance")){
                maxAllowedBalance = object.getDouble("maxAllowedBalance");
            }

            if (object.has("rechargeDetails")) {
                rechargeDetails = new Pass_DTO.RechargeDetails_DTO() {{
                decode(object.getJSONObject("rechargeDetails"));
                }};
            }

            if(object.has("purchaseDate")){
                purchaseDate = new RouteDate_DTO(){{decode(object.getJSONObject("purchaseDate"));}};
            }

            if(object.has("cancellationDate")){
                cancellationDate = new RouteDate_DTO(){{decode(object.getJSONObject("cancellationDate"));}};
            }

            if (object.has("billingDetails")) {
                billingDetails = new BillingDetails_DTO() {{
                decode(object.getJSONObject("billingDetails"));
                }};
            }

            if (object.has("type")) {
                type = Type.valueOf(object.getString("type"));
            }

            if (object.has("pendingLoad")) {
                pendingLoad = new Pass_DTO.PendingLoad_DTO(){{decode(object.getJSONObject("pendingLoad"));}};
            }

            if (object.has("cancelDetails")) {
                cancelDetails = new Pass_DTO.CancelDetails_DTO() {{
                decode(object.getJSONObject("cancelDetails"));
                }};
            }

            if (object.has("cardLoadId")) {
                cardLoadId = object.getString("cardLoadId");
            }

            if (object.has("isCancelled")) {
                isCancelled = object.getBoolean("isCancelled");
            }

            // As in fromBelnolorPlatform, values are added to the current list, so decoding into
            // an object that already has validFor entries keeps those entries.
            if (object.has("validFor")) {
                JSONArray validForArr = object.getJSONArray("validFor");
                for(int i =0; i < validForArr.length(); i++){
                    validFor.add(validForArr.getLong(i));
                }
            }

            if (object.has("pickTransactionId")) {
                pickTransactionId = object.getString("pickTransactionId");
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getTcUrl() {
        return tcUrl;
    }

    public Fare_DTO getFare() {
        return fare;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list, so a caller's changes alter this fare. The value is null until a
     * zones key is read or the object is unparceled.
     */
    public ArrayList<Zone_DTO> getZones() {
        return zones;
    }

    public double getMaxAllowedBalance() {
        return maxAllowedBalance;
    }

    public Pass_DTO.RechargeDetails_DTO getRechargeDetails() {
        return rechargeDetails;
    }

    public RouteDate_DTO getPurchaseDate() {
        return purchaseDate;
    }

    public RouteDate_DTO getCancellationDate() {
        return cancellationDate;
    }

    public Type getType() {
        return type;
    }

    public BillingDetails_DTO getBillingDetails() {
        return billingDetails;
    }

    public Pass_DTO.PendingLoad_DTO getPendingLoad() {
        return pendingLoad;
    }

    public Pass_DTO.CancelDetails_DTO getCancelDetails() {
        return cancelDetails;
    }

    public String getCardLoadId() {
        return cardLoadId;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Returns the live list held by this object, not a copy.
     */
    public ArrayList<Long> getValidFor() {
        return validFor;
    }

    /**
     * Formats each validFor entry as the full month name and four-digit year in the device's
     * default locale and joins them in list order with " - ". Two entries give "<month> <year> -
     * <month> <year>". Returns null, not an empty string, when validFor is empty.
     */
    public String getProductValidFor(){
        if(validFor.size() > 0){
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            StringBuilder validForDateList = new StringBuilder();
            for(Long validForDate: validFor){
                // Puts the separator before every entry except the first; the first is recognised
                // by the builder still being empty.
                if(!validForDateList.toString().equals("")){
                    validForDateList.append(" - ");
                }
                // The entries are seconds and Date takes milliseconds, so 60 becomes 60000. The
                // Long is unboxed to long, so the product is computed in 64 bits.
                validForDateList.append(sdf.format(new Date(validForDate * 1000)));
            }

            return validForDateList.toString();
        }

        return null;
    }

    public String getPickTransactionId() {
        return pickTransactionId;
    }

    /**
     * Stores a tax number, an invoice request ID and a payment method. Its local JSON format
     * equals the platform one because decode delegates to fromBelnolorPlatform.
     */
    public static class BillingDetails_DTO extends Belnolor_DTO {
        private String taxNumber;
        private String requestInvoiceID;
        private String paymentMethod;

        public BillingDetails_DTO() {

        }

        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                if (object.has("taxNumber")) {
                    taxNumber = object.getString("taxNumber");
                }
                if (object.has("paymentMethod")) {
                    paymentMethod = object.getString("paymentMethod");
                }
                // Skips a requestInvoiceID whose text is "null" in any letter case, ignoring
                // surrounding spaces; org.json's getString returns that text for a JSON null. The
                // field then keeps its previous value instead of holding the literal text.
                if (object.has("requestInvoiceID") && !object.getString("requestInvoiceID").trim().equalsIgnoreCase("null")) {
                    requestInvoiceID = object.getString("requestInvoiceID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject object) {
            try {
                if (taxNumber != null) {
                    object.put("taxNumber", taxNumber);
                }
                if (paymentMethod != null) {
                    object.put("paymentMethod", paymentMethod);
                }
                if (requestInvoiceID != null) {
                    object.put("requestInvoiceID", requestInvoiceID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject object) {
            fromBelnolorPlatform(object);
        }

        public String getTaxNumber() {
            return taxNumber;
        }

        public void setTaxNumber(String taxNumber) {
            this.taxNumber = taxNumber;
        }

        public String getRequestInvoiceID() {
            return requestInvoiceID;
        }

        public void setRequestInvoiceID(String requestInvoiceID) {
            this.requestInvoiceID = requestInvoiceID;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public void setPaymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        /**
         * The order taxNumber, requestInvoiceID, paymentMethod must match the reads in the Parcel
         * constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taxNumber);
            dest.writeString(requestInvoiceID);
            dest.writeString(paymentMethod);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<BillingDetails_DTO> CREATOR = new Parcelable.Creator<BillingDetails_DTO>() {
            @Override
            public BillingDetails_DTO createFromParcel(Parcel in) {
                return new BillingDetails_DTO(in);
            }

            @Override
            public BillingDetails_DTO[] newArray(int size) {
                return new BillingDetails_DTO[size];
            }
        };

        protected BillingDetails_DTO(Parcel in) {

            taxNumber = in.readString();
            requestInvoiceID = in.readString();
            paymentMethod = in.readString();
        }
    }

    /**
     * Android looks up this static CREATOR by name to rebuild a PassFare_DTO from a parcel, as
     * readParcelable does for the nested types.
     */
    public static final Parcelable.Creator<PassFare_DTO> CREATOR = new Parcelable.Creator<PassFare_DTO>() {
        @Override
        public PassFare_DTO createFromParcel(Parcel in) {
            return new PassFare_DTO(in);
        }

        @Override
        public PassFare_DTO[] newArray(int size) {
            return new PassFare_DTO[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeString(infoUrl);
        dest.writeString(tcUrl);
        dest.writeString(description);
        // writeParcelable records the object's class before its data, and the matching
        // readParcelable in the constructor resolves that class with the given class loader. A
        // null nested object is written as a null marker and read back as null.
        dest.writeParcelable(fare, flags);
        dest.writeList(zones);
        dest.writeDouble(maxAllowedBalance);
        dest.writeParcelable(rechargeDetails, flags);
        dest.writeParcelable(purchaseDate, flags);
        dest.writeParcelable(cancellationDate, flags);
        dest.writeParcelable(billingDetails, flags);
        // Paired with Type.values()[in.readInt()] in the Parcel constructor.
        dest.writeInt(type.ordinal());
        dest.writeParcelable(pendingLoad, flags);
        dest.writeParcelable(cancelDetails, flags);
        dest.writeString(cardLoadId);
        dest.writeByte((byte) (isCancelled ? 1 : 0));
        dest.writeList(validFor);
        dest.writeString(pickTransactionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
