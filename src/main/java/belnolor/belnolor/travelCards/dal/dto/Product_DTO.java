/*
 * Holds a product at three levels: the product, its Variations_DTO and that object's list of
 * Parameter_DTO entries. Each level reads platform JSON in fromBelnolorPlatform, writes the same
 * keys back in encode and treats decode as another name for reading. Reading touches only the keys
 * that are present, so decoding into a filled object merges the two rather than replacing one with
 * the other. getBelnolorWsJSON is a separate outbound form with its own key names; it adds
 * scannablePassId and purchaseDate and leaves out desc, variations and the payment ids. Each level
 * writes and reads a fixed sequence of fields through a Parcel, and that order must match on both
 * sides.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * A product sold or loaded onto a travel card. fromBelnolorPlatform and encode read and write it
 * as JSON, getBelnolorWsJSON sends it with different key names, and it travels between components
 * as a Parcelable.
 */
public class Product_DTO extends Belnolor_DTO {

    /**
     * Android calls createFromParcel to rebuild a Product_DTO from the sequence writeToParcel
     * produced; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Product_DTO> CREATOR = new Parcelable.Creator<Product_DTO>() {
        @Override
        public Product_DTO createFromParcel(Parcel source) {
            return new Product_DTO(source);
        }

        @Override
        public Product_DTO[] newArray(int size) {
            return new Product_DTO[size];
        }
    };
    private String productId;
    private String productName;
    private String desc;
    /**
     * -1 means no price. encode leaves out defaultPrice when price is exactly -1, while
     * getBelnolorWsJSON still sends -1.
     */
    private double price = -1;
    /**
     * Null when no variations key was read; encode then leaves the key out and the Parcel carries
     * a null Parcelable.
     */
    private Variations_DTO variations;
    private String mbwayPosId;
    private String evoMerchantId;
    private String paymentMethod;
    private String taxNumber;
    private String taxName;
    /**
     * -1 means not set, here and in scannablePassId. getBelnolorWsJSON sends both values as they
     * are.
     */
    private long purchaseDate = -1;
    private int scannablePassId = -1;
    /**
     * transaction and pickTransactionId travel through no JSON or Parcel path here; they hold only
     * what their setters put in.
     */
    private Pass_DTO.Transaction_DTO transaction;
    private String pickTransactionId;
    private String cardSerialNumber;
    /**
     * Both JSON forms read or write it, but it is not in the Parcel sequence, so an unparceled
     * copy starts with null here.
     */
    private String currency;
    /**
     * canPurchaseName, canPurchaseLabel, canPurchasePrice and agenciesName are in no JSON form;
     * they move only through setters, the constructors and the Parcel.
     */
    private String canPurchaseName = "";
    private String canPurchaseLabel = "";
    private String agenciesName;
    private String canPurchasePrice = "";
    private Checkout_DTO.PreviousProduct_DTO previousProduct;
    private ProdSettings_DTO prodSettings;

    /**
     * Leaves every field at its initializer, so price, purchaseDate and scannablePassId are -1
     * until fromBelnolorPlatform, decode or a setter fills them.
     */
    public Product_DTO() {

    }

    /**
     * Sets only the pass id and agency name; price stays -1, so encode would leave out
     * defaultPrice while getBelnolorWsJSON still sends price -1.
     */
    public Product_DTO(int scannablePassId, String agenciesName) {
        this.scannablePassId = scannablePassId;
        this.agenciesName = agenciesName;
    }

    /**
     * Reads the fifteen values in exactly the order writeToParcel writes them; fields outside that
     * sequence, such as currency, purchaseDate and scannablePassId, keep their initializers.
     */
    protected Product_DTO(Parcel in) {
        productId = in.readString();
        productName = in.readString();
        desc = in.readString();
        price = in.readDouble();
        variations = in.readParcelable(Variations_DTO.class.getClassLoader());
        mbwayPosId = in.readString();
        evoMerchantId = in.readString();
        paymentMethod = in.readString();
        taxNumber = in.readString();
        taxName = in.readString();
        cardSerialNumber = in.readString();
        canPurchaseName = in.readString();
        canPurchasePrice = in.readString();
        canPurchaseLabel = in.readString();
        agenciesName = in.readString();
    }

    /**
     * Passing -1 as price keeps the no-price meaning that encode checks for.
     */
    public Product_DTO(String productId, String productName, String desc, double price, Variations_DTO variations) {
        this.productId = productId;
        this.productName = productName;
        this.desc = desc;
        this.price = price;
        this.variations = variations;
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jo) {
        // A JSONException at any key ends the whole read: fields set before it keep their new
        // values and later ones keep their old ones. For example, a defaultPrice of "abc" makes
        // getDouble throw, so currency, variations and the payment and tax fields are not read.
        try {
            if (jo.has("id")) {
                productId = jo.getString("id");
            }

            if (jo.has("cardSerialNumber")) {
                cardSerialNumber = jo.getString("cardSerialNumber");
            }

            if (jo.has("name")) {
                productName = jo.getString("name");
            }

            if (jo.has("desc")) {
                desc = jo.getString("desc");
            }

            // getDouble also accepts a numeric string, so "2.5" and 2.5 both give 2.5.
            if (jo.has("defaultPrice")) {
                price = jo.getDouble("defaultPrice");
            }

            if (jo.has("currency")) {
                currency = jo.getString("currency");
            }

            if (jo.has("variations")) {
                // The double-brace form builds an anonymous Variations_DTO subclass whose
                // initializer fills it from the nested object; if variations is not an object,
                // getJSONObject throws out of that initializer into the catch below and the field
                // is not replaced.
                variations = new Variations_DTO() {{
                    fromBelnolorPlatform(jo.getJSONObject("variations"));
                }};
            }

            if (jo.has("mbwayPosId")) {
                mbwayPosId = jo.getString("mbwayPosId");
            }

            if (jo.has("evoMerchantId")) {
                evoMerchantId = jo.getString("evoMerchantId");
            }

            if (jo.has("paymentMethod")) {
                paymentMethod = jo.getString("paymentMethod");
            }

            if (jo.has("taxNumber")) {
                taxNumber = jo.getString("taxNumber");
            }

            if (jo.has("taxName")) {
                taxName = jo.getString("taxName");
            }

            // scannablePassId is not read here even though getBelnolorWsJSON sends it; it comes
            // only from the two-argument constructor or its setter.
            if (jo.has("purchaseDate")) {
                purchaseDate = jo.getLong("purchaseDate");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the outbound form from scratch on each call, under keys that differ from encode:
     * productId, productName and price instead of id, name and defaultPrice.
     */
    public JSONObject getBelnolorWsJSON() {
        JSONObject jo = new JSONObject();
        try {
            // Putting a null value removes the key in org.json, so a null productId, productName,
            // currency, paymentMethod or cardSerialNumber is simply absent from the result.
            jo.put("productId", productId);
            jo.put("scannablePassId", scannablePassId);
            jo.put("productName", productName);
            // price is sent even when it is -1; a NaN or infinite price makes put throw, which
            // skips every key after this one.
            jo.put("price", price);
            jo.put("currency", currency);
            jo.put("purchaseDate", purchaseDate);
            jo.put("paymentMethod", paymentMethod);
            jo.put("cardSerialNumber", cardSerialNumber);
            // prodSettings is nested as its own JSON object only when set.
            if(prodSettings!= null){
                jo.put("prodSettings", prodSettings.getJSONObject());
            }

            if (taxNumber != null) {
                jo.put("taxNumber", taxNumber);
            }

            // A blank name is dropped here: a taxName of "  " trims to empty and is not sent.
            if (taxName != null && !taxName.trim().equals("")) {
                jo.put("taxName", taxName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Writes the keys fromBelnolorPlatform reads, so decode restores every field written here.
     * Null fields and a -1 price are left out, so on decode those fields keep the target's current
     * values.
     */
    @Override
    public void encode(JSONObject jo) {
        try {
            if (productId != null) {
                jo.put("id", productId);
            }

            if (cardSerialNumber != null) {
                jo.put("cardSerialNumber", cardSerialNumber);
            }

            if (productName != null) {
                jo.put("name", productName);
            }

            if (desc != null) {
                jo.put("desc", desc);
            }

            // The comparison is exact: a price of 0 is written as defaultPrice 0, while -1.0 is
            // left out.
            if (price != -1) {
                jo.put("defaultPrice", price);
            }

            if (currency != null) {
                jo.put("currency", currency);
            }

            if (variations != null) {
                // Nested as a JSON object, which fromBelnolorPlatform reads back through
                // getJSONObject.
                jo.put("variations", variations.getJSONObject());
            }

            if (mbwayPosId != null) {
                jo.put("mbwayPosId", mbwayPosId);
            }

            if (evoMerchantId != null) {
                jo.put("evoMerchantId", evoMerchantId);
            }

            if (paymentMethod != null) {
                jo.put("paymentMethod", paymentMethod);
            }

            if (taxNumber != null) {
                jo.put("taxNumber", taxNumber);
            }

            // Unlike getBelnolorWsJSON, an empty or blank taxName is written here.
            if (taxName != null) {
                jo.put("taxName", taxName);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jo) {
        // Decoding is the same as reading platform JSON, so absent keys leave the current values
        // in place rather than clearing them.
        fromBelnolorPlatform(jo);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setPrice(String currency) {
        this.currency = currency;
    }

    public Variations_DTO getVariations() {
        return variations;
    }

    public void setVariations(Variations_DTO variations) {
        this.variations = variations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(desc);
        dest.writeDouble(price);
        // writeParcelable records the object's class before its contents, and a null variations is
        // written as null and read back as null.
        dest.writeParcelable(variations, flags);
        dest.writeString(mbwayPosId);
        dest.writeString(evoMerchantId);
        dest.writeString(paymentMethod);
        dest.writeString(taxNumber);
        dest.writeString(taxName);
        dest.writeString(cardSerialNumber);
        dest.writeString(canPurchaseName);
        dest.writeString(canPurchasePrice);
        dest.writeString(canPurchaseLabel);
        dest.writeString(agenciesName);
    }

    public String getMbwayPosId() {
        return mbwayPosId;
    }

    public void setMbwayPosId(String mbwayPosId) {
        this.mbwayPosId = mbwayPosId;
    }

    public String getEvoMerchantId() {
        return evoMerchantId;
    }

    public void setEvoMerchantId(String evoMerchantId) {
        this.evoMerchantId = evoMerchantId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public int getScannablePassId() {
        return scannablePassId;
    }

    public void setScannablePassId(int scannablePassId) {
        this.scannablePassId = scannablePassId;
    }

    public Pass_DTO.Transaction_DTO getTransaction() {
        return transaction;
    }

    public void setTransaction(Pass_DTO.Transaction_DTO transaction) {
        this.transaction = transaction;
    }

    public String getPickTransactionId() {
        return pickTransactionId;
    }

    public void setPickTransactionId(String pickTransactionId) {
        this.pickTransactionId = pickTransactionId;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public String getCanPurchasePrice() {
        return canPurchasePrice;
    }

    public void setCanPurchasePrice(String canPurchasePrice) {
        this.canPurchasePrice = canPurchasePrice;
    }

    public String getCanPurchaseName() {
        return canPurchaseName;
    }

    public void setCanPurchaseName(String canPurchaseName) {
        this.canPurchaseName = canPurchaseName;
    }

    public String getCanPurchaseLabel() {
        return canPurchaseLabel;
    }

    public void setCanPurchaseLabel(String canPurchaseLabel) {
        this.canPurchaseLabel = canPurchaseLabel;
    }

    public String getAgenciesName() {
        return agenciesName;
    }

    public void setAgenciesName(String agenciesName) {
        this.agenciesName = agenciesName;
    }

    /**
     * Holds a variation id and its list of parameters; fromBelnolorPlatform, encode and decode
     * follow the same present-keys-only pattern as the outer product.
     */
    public static class Variations_DTO extends Belnolor_DTO {

        private String id;
        private ArrayList<Parameter_DTO> parameters;

        public Variations_DTO() {

        }

        public Variations_DTO(String id, ArrayList<Parameter_DTO> parameters) {
            this.id = id;
            this.parameters = parameters;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jo) {
            try {
                if (jo.has("id")) {
                    id = jo.getString("id");
                }

                // A present parameters key always replaces the list with a new one, even when the
                // array is empty; an absent key leaves the old list as it was.
                if (jo.has("parameters")) {
                    JSONArray parArr = jo.getJSONArray("parameters");
                    parameters = new ArrayList<>();
                    for (int i = 0; i < parArr.length(); i++) {
                        // The loop counter changes on each pass, so it is copied into a variable
                        // that never changes, which the anonymous subclass below is allowed to
                        // capture.
                        int index = i;
                        parameters.add(new Parameter_DTO() {{
                            // If an element is not an object, the exception leaves the loop and
                            // the list keeps only the entries added before it: with three elements
                            // where the second is a string, parameters ends with one entry.
                            fromBelnolorPlatform(parArr.getJSONObject(index));
                        }});
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jo) {
            try {
                if (id != null) {
                    jo.put("id", id);
                }

                // A null list leaves the key out; an empty list is written as an empty array,
                // which reads back as an empty list.
                if (parameters != null) {
                    JSONArray parArr = new JSONArray();
                    for (Parameter_DTO par : parameters) {
                        parArr.put(par.getJSONObject());
                    }
                    jo.put("parameters", parArr);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jo) {
            fromBelnolorPlatform(jo);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public ArrayList<Parameter_DTO> getParameters() {
            return parameters;
        }

        public void setParameters(ArrayList<Parameter_DTO> parameters) {
            this.parameters = parameters;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            // writeTypedList writes a null list as a marker that createTypedArrayList turns back
            // into null, so null and empty lists stay distinct across the Parcel.
            dest.writeTypedList(this.parameters);
        }

        protected Variations_DTO(Parcel in) {
            this.id = in.readString();
            // Relies on Parameter_DTO.CREATOR to rebuild each element in the order writeTypedList
            // wrote them.
            this.parameters = in.createTypedArrayList(Parameter_DTO.CREATOR);
        }

        public static final Parcelable.Creator<Variations_DTO> CREATOR = new Parcelable.Creator<Variations_DTO>() {
            @Override
            public Variations_DTO createFromParcel(Parcel source) {
                return new Variations_DTO(source);
            }

            @Override
            public Variations_DTO[] newArray(int size) {
                return new Variations_DTO[size];
            }
        };

        /**
         * One selectable value of a variation, with its price kept as text rather than as a
         * number.
         */
        public static class Parameter_DTO extends Belnolor_DTO {

            public static final Parcelable.Creator<Parameter_DTO> CREATOR = new Parcelable.Creator<Parameter_DTO>() {
                @Override
                public Parameter_DTO createFromParcel(Parcel source) {
                    return new Parameter_DTO(source);
                }

                @Override
                public Parameter_DTO[] newArray(int size) {
                    return new Parameter_DTO[size];
                }
            };
            private String name;
            private String valueID;
            private String defaultPrice;
            /**
             * Starts as EUR and stays so unless the JSON has a currency key; the Parcel
             * constructor replaces it with whatever was written, including null.
             */
            private String currency = "EUR";

            public String getDefaultPrice() {
                return defaultPrice;
            }

            public String getCurrency() {
                return currency;
            }

            public void setDefaultPrice(String defaultPrice) {
                this.defaultPrice = defaultPrice;
            }

            public Parameter_DTO() {

            }

            /**
             * Reads the four strings in the order writeToParcel writes them.
             */
            protected Parameter_DTO(Parcel in) {
                name = in.readString();
                valueID = in.readString();
                defaultPrice = in.readString();
                currency = in.readString();
            }

            public Parameter_DTO(String name, String valueID) {
                this.name = name;
                this.valueID = valueID;
            }


            @Override
            public void fromBelnolorPlatform(JSONObject jo) {
                try {
                    if (jo.has("name")) {
                        name = jo.getString("name");
                    }
                    if (jo.has("valueID")) {
                        valueID = jo.getString("valueID");
                    }
                    if (jo.has("defaultPrice")) {
                        // getString turns a numeric value into its text, so a defaultPrice of 1.5
                        // is stored as "1.5".
                        defaultPrice = jo.getString("defaultPrice");
                    }
                    if (jo.has("currency")) {
                        currency = jo.getString("currency");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void encode(JSONObject jo) {
                try {
                    if (name != null) {
                        jo.put("name", name);
                    }
                    if (valueID != null) {
                        jo.put("valueID", valueID);
                    }
                    if (defaultPrice != null) {
                        jo.put("defaultPrice", defaultPrice);
                    }
                    if (currency != null) {
                        jo.put("currency", currency);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void decode(JSONObject jo) {
                fromBelnolorPlatform(jo);
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValueID() {
                return valueID;
            }

            public void setValueID(String valueID) {
                this.valueID = valueID;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.name);
                dest.writeString(this.valueID);
                dest.writeString(this.defaultPrice);
                dest.writeString(this.currency);
            }
        }
    }
}
