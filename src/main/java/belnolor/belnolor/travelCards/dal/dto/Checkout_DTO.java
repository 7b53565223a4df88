/*
 * Holds one card checkout (a purchase, recharge or upgrade of a travel product), carries it
 * between Android components as a Parcelable, and turns it into the JSON body for the web service.
 * Each of the three public constructors fills a different subset of fields and sets the numeric
 * fields it does not receive to -1, which reads as "not set". The rest, such as payment method,
 * tax data, transaction and validity dates, are filled by setters before getBelnolorWsJSON() is
 * called. writeToParcel and the Parcel constructor must read and write the same fields in the same
 * order, including the nested PreviousProduct_DTO.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkout_DTO implements Parcelable {
    private String cardName;
    private int scannablePassId;
    private String profileName;
    private String holderName;
    private String productID;
    private String productName;
    private String productDescription;
    private double price;
    private String currency;
    private String cardSerialNumber;
    private Type type;
    private long purchaseDate;
    /**
     * Payment and tax details are not set by any constructor and stay null until their setters
     * run; getBelnolorWsJSON only sends taxNumber when non-null and taxName when non-blank.
     */
    private String paymentMethod, taxNumber, taxName;
    private String cardLoadId;
    private Pass_DTO.Transaction_DTO transaction;
    private ProdSettings_DTO prodSettings;
    /**
     * -1 unless built by the upgrade constructor, which receives it directly.
     */
    private double productUpgradingPrice;
    private PreviousProduct_DTO previousProduct;

    /**
     * Both flags start as true and false in every constructor and are only changed through
     * setCharge and setExpired.
     */
    private boolean isCharge;
    private boolean isExpired;

    private String evoMerchantId;
    private String mbwayPosId;
    private String pickTransactionId;

    /**
     * validFrom, validUntil and renewDay are -1 from every constructor and get real values only
     * through their setters.
     */
    private long validFrom;
    private long validUntil;
    private int renewDay;

    private String canPurchaseName;
    private String canPurchasePrice;
    private String canPurchaseLabel;
    private String agencyName;

    /**
     * Builds a checkout keyed by scannablePassId with merchant and display labels; cardName,
     * profileName, holderName, productDescription, prodSettings and previousProduct stay null, so
     * getBelnolorWsJSON omits prodSettings and previousProduct.
     */
    public Checkout_DTO(int scannablePassId, String evoMerchantId, String productID, String productName, double price,
                        String cardSerialNumber, Type type, String canPurchaseName, String canPurchasePrice, String canPurchaseLabel, String agencyName, String currency){
        purchaseDate = -1;
        productUpgradingPrice = -1;
        validFrom = -1;
        validUntil = -1;
        renewDay = -1;

        isCharge = true;
        isExpired = false;

        this.scannablePassId = scannablePassId;
        this.evoMerchantId = evoMerchantId;
        this.productID = productID;
        this.productName = productName;
        this.price = price;
        this.currency = currency;
        this.cardSerialNumber = cardSerialNumber;
        this.type = type;
        this.canPurchaseName = canPurchaseName;
        this.canPurchasePrice = canPurchasePrice;
        this.canPurchaseLabel = canPurchaseLabel;
        this.agencyName = agencyName;
    }

    /**
     * Builds a checkout for an existing pass with product settings; previousProduct stays null and
     * productUpgradingPrice is -1.
     */
    public Checkout_DTO(String cardName, int scannablePassId, String profileName, String holderName, String productID,
                        String productName, String productDescription, double price, ProdSettings_DTO prodSettings,
                        String cardSerialNumber, Type type, String currency){
        purchaseDate = -1;

        productUpgradingPrice = -1;

        validFrom = -1;
        validUntil = -1;
        renewDay = -1;

        isCharge = true;
        isExpired = false;

        this.cardName = cardName;
        this.scannablePassId = scannablePassId;
        this.profileName = profileName;
        this.holderName = holderName;
        this.productID = productID;
        this.productName = productName;
        this.productDescription = productDescription;
        this.price = price;
        this.currency = currency;
        this.cardSerialNumber = cardSerialNumber;
        this.type = type;
        this.prodSettings = prodSettings;
    }

    /**
     * Upgrade form: there is no scannable pass, so scannablePassId is -1 and that value is still
     * sent as "scannablePassId" in the JSON, while previousProduct and the upgrade price are sent
     * as given.
     */
    public Checkout_DTO(String cardName, String profileName, String holderName, String productID, String productName,
                        String productDescription, double price, ProdSettings_DTO prodSettings,
                        String cardSerialNumber, Type type, PreviousProduct_DTO previousProduct, double productUpgradingPrice, String currency){
        scannablePassId = -1;

        purchaseDate = -1;

        validFrom = -1;
        validUntil = -1;
        renewDay = -1;

        isCharge = true;
        isExpired = false;

        this.cardName = cardName;
        this.profileName = profileName;
        this.holderName = holderName;
        this.productID = productID;
        this.productName = productName;
        this.productDescription = productDescription;
        this.price = price;
        this.currency = currency;
        this.cardSerialNumber = cardSerialNumber;
        this.type = type;
        this.prodSettings = prodSettings;
        this.previousProduct = previousProduct;
        this.productUpgradingPrice = productUpgradingPrice;
    }

    /**
     * Rebuilds the object in exactly the field order used by writeToParcel; adding, removing or
     * reordering a read without the matching write shifts every later value onto the wrong field.
     */
    protected Checkout_DTO(Parcel in) {
        scannablePassId = -1;
        purchaseDate = -1;

        productUpgradingPrice = -1;

        validFrom = -1;
        validUntil = -1;
        renewDay = -1;

        isCharge = true;
        isExpired = false;

        cardName = in.readString();
        scannablePassId = in.readInt();
        profileName = in.readString();
        holderName = in.readString();
        productID = in.readString();
        productName = in.readString();
        productDescription = in.readString();
        price = in.readDouble();
        currency = in.readString();
        cardSerialNumber = in.readString();
        // The type travels as its ordinal, so the value must be a valid index into Type.values();
        // for example 2 maps back to UPGRADE.
        type = Type.values()[in.readInt()];
        purchaseDate = in.readLong();
        paymentMethod = in.readString();
        taxNumber = in.readString();
        taxName = in.readString();
        // Nested Parcelables need their own class loader to be recreated; a null written on the
        // other side comes back as null.
        transaction = in.readParcelable(Pass_DTO.Transaction_DTO.class.getClassLoader());
        cardLoadId = in.readString();
        prodSettings = in.readParcelable(ProdSettings_DTO.class.getClassLoader());
        productUpgradingPrice = in.readDouble();
        previousProduct = in.readParcelable(PreviousProduct_DTO.class.getClassLoader());
        // Booleans travel as one byte, with 1 for true and 0 for false, and any non-zero byte
        // reads as true.
        isCharge = in.readByte() != 0;
        isExpired = in.readByte() != 0;
        mbwayPosId = in.readString();
        evoMerchantId = in.readString();
        validFrom = in.readLong();
        validUntil = in.readLong();
        renewDay = in.readInt();
        pickTransactionId = in.readString();
        agencyName = in.readString();
        canPurchaseLabel = in.readString();
        canPurchaseName = in.readString();
        canPurchasePrice = in.readString();
    }

    public void setProdSettings(ProdSettings_DTO prodSettings) {
        this.prodSettings = prodSettings;
    }

    public int getScannablePassId() {
        return scannablePassId;
    }

    public void setScannablePassId(int scannablePassId) {
        this.scannablePassId = scannablePassId;
    }

    public String getCanPurchaseName() {
        return canPurchaseName;
    }

    public void setCanPurchaseName(String canPurchaseName) {
        this.canPurchaseName = canPurchaseName;
    }

    public String getCanPurchasePrice() {
        return canPurchasePrice;
    }

    public void setCanPurchasePrice(String canPurchasePrice) {
        this.canPurchasePrice = canPurchasePrice;
    }

    public String getCanPurchaseLabel() {
        return canPurchaseLabel;
    }

    public void setCanPurchaseLabel(String canPurchaseLabel) {
        this.canPurchaseLabel = canPurchaseLabel;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    /**
     * Builds the service request body and always returns an object; if a put throws JSONException,
     * such as for a NaN or infinite price, the trace is printed and the keys added up to that
     * point are returned without the rest.
     */
    public JSONObject getBelnolorWsJSON(){
        JSONObject json=new JSONObject();
        try{
            json.put("price", price);
            json.put("currency", currency);
            json.put("scannablePassId", scannablePassId);
            // Sends the enum name in lower case, so Type.RECHARGE becomes "recharge"; type must be
            // non-null here.
            json.put("type", type.toString().toLowerCase());
            json.put("productId", productID);
            if(prodSettings != null)
                json.put("prodSettings", prodSettings.getJSONObject());

            if(pickTransactionId != null){
                json.put("transaction", transaction.getJSONObject());
            }
            json.put("productName", productName);
            json.put("cardSerialNumber", cardSerialNumber);
            // Sent as -1 when setPurchaseDate was never called.
            json.put("purchaseDate", purchaseDate);
            // With org.json, putting a null value removes the key, so a null paymentMethod,
            // currency, productName or cardSerialNumber leaves that key out.
            json.put("paymentMethod", paymentMethod);
            if(taxNumber !=null)
                json.put("taxNumber", taxNumber);
            // A blank tax name such as "  " is left out, while taxNumber is sent whenever it is
            // non-null, even if empty.
            if(taxName != null && !taxName.trim().equals(""))
                json.put("taxName", taxName);
            // The fare object repeats productName and price under "desc" and "value"; for example
            // a price of 2.5 gives {"desc": productName, "value": 2.5}.
            JSONObject fare = new JSONObject();
            fare.put("desc", productName);
            fare.put("value", price);
            json.put("fare", fare);

            // Nested under "previousProduct" with only its non-null fields, which happens only for
            // objects built by the upgrade constructor.
            if(previousProduct != null) json.put("previousProduct", previousProduct.getBelnolorWsJSON());
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }

    public String getCardName() {
        return cardName;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency(){
        return currency;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public int getRenewDay() {
        return renewDay;
    }

    public void setRenewDay(int renewDay) {
        this.renewDay = renewDay;
    }

    public Type getType() {
        return type;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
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

    public String getCardLoadId() {
        return cardLoadId;
    }

    public void setCardLoadId(String cardLoadId) {
        this.cardLoadId = cardLoadId;
    }

    public Pass_DTO.Transaction_DTO getTransaction() {
        return transaction;
    }

    public void setTransaction(Pass_DTO.Transaction_DTO transaction) {
        this.transaction = transaction;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public ProdSettings_DTO getProdSettings() {
        return prodSettings;
    }

    public double getProductUpgradingPrice() {
        return productUpgradingPrice;
    }

    public PreviousProduct_DTO getPreviousProduct() {
        return previousProduct;
    }

    public boolean isCharge() {
        return isCharge;
    }

    public void setCharge(boolean charge) {
        isCharge = charge;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public String getEvoMerchantId() {
        return evoMerchantId;
    }

    public void setEvoMerchantId(String evoMerchantId) {
        this.evoMerchantId = evoMerchantId;
    }

    public String getMbwayPosId() {
        return mbwayPosId;
    }

    public void setMbwayPosId(String mbwayPosId) {
        this.mbwayPosId = mbwayPosId;
    }

    public String getPickTransactionId() {
        return pickTransactionId;
    }

    public void setPickTransactionId(String pickTransactionId) {
        this.pickTransactionId = pickTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(cardName);
        parcel.writeInt(scannablePassId);
        parcel.writeString(profileName);
        parcel.writeString(holderName);
        parcel.writeString(productID);
        parcel.writeString(productName);
        parcel.writeString(productDescription);
        parcel.writeDouble(price);
        parcel.writeString(currency);
        parcel.writeString(cardSerialNumber);
        parcel.writeInt(type.ordinal());
        parcel.writeLong(purchaseDate);
        parcel.writeString(paymentMethod);
        parcel.writeString(taxNumber);
        parcel.writeString(taxName);
        parcel.writeParcelable(transaction, i);
        parcel.writeString(cardLoadId);
        parcel.writeParcelable(prodSettings, i);
        parcel.writeDouble(productUpgradingPrice);
        parcel.writeParcelable(previousProduct, i);
        parcel.writeByte((byte) (isCharge ? 1 : 0));
        parcel.writeByte((byte) (isExpired ? 1 : 0));
        parcel.writeString(mbwayPosId);
        parcel.writeString(evoMerchantId);
        parcel.writeLong(validFrom);
        parcel.writeLong(validUntil);
        parcel.writeInt(renewDay);
        parcel.writeString(pickTransactionId);
        parcel.writeString(agencyName);
        parcel.writeString(canPurchaseLabel);
        parcel.writeString(canPurchaseName);
        parcel.writeString(canPurchasePrice);
    }

    /**
     * Android uses this factory to recreate Checkout_DTO instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Checkout_DTO> CREATOR = new Parcelable.Creator<Checkout_DTO>() {
        @Override
        public Checkout_DTO createFromParcel(Parcel in) {
            return new Checkout_DTO(in);
        }

        @Override
        public Checkout_DTO[] newArray(int size) {
            return new Checkout_DTO[size];
        }
    };

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Both the parcel encoding, through the ordinal, and the JSON value, through the lower-cased
     * name, come from these constants.
     */
    public enum Type {
        PURCHASE, RECHARGE, UPGRADE
    }

    /**
     * Describes the product being replaced in an upgrade, with its load id, product id, name and
     * settings.
     */
    public static class PreviousProduct_DTO implements Parcelable {
        private String cardLoadId;
        private String productId;
        private String productName;
        private ProdSettings_DTO prodSettings;

        public PreviousProduct_DTO(String cardLoadId, String productId, String productName, ProdSettings_DTO prodSettings) {
            this.cardLoadId = cardLoadId;
            this.productId = productId;
            this.productName = productName;
            this.prodSettings = prodSettings;
        }

        /**
         * Adds each field only when it is non-null, so an object with all fields null produces {};
         * a JSONException is printed and the partly filled object is returned.
         */
        public JSONObject getBelnolorWsJSON(){
            JSONObject json=new JSONObject();
            try{
                if(cardLoadId != null)
                    json.put("cardLoadId", cardLoadId);
                if(productId != null)
                    json.put("productId", productId);
                if(productName != null)
                    json.put("productName", productName);
                if(prodSettings != null)
                    json.put("prodSettings", prodSettings.getJSONObject());
            }catch (JSONException e){
                e.printStackTrace();
            }
            return json;
        }

        public String getCardLoadId() {
            return cardLoadId;
        }

        public void setCardLoadId(String cardLoadId) {
            this.cardLoadId = cardLoadId;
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

        public ProdSettings_DTO getProdSettings() {
            return prodSettings;
        }

        public void setProdSettings(ProdSettings_DTO prodSettings) {
            this.prodSettings = prodSettings;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(cardLoadId);
            parcel.writeString(productId);
            parcel.writeString(productName);
            parcel.writeParcelable(prodSettings, i);
        }

        /**
         * Reads the fields back in the order writeToParcel wrote them; prodSettings needs its own
         * class loader.
         */
        protected PreviousProduct_DTO(Parcel in) {
            cardLoadId = in.readString();
            productId = in.readString();
            productName = in.readString();
            prodSettings = in.readParcelable(ProdSettings_DTO.class.getClassLoader());
        }

        /**
         * Android uses this factory to recreate PreviousProduct_DTO from a Parcel, and
         * Checkout_DTO's readParcelable relies on it.
         */
        public static final Parcelable.Creator<PreviousProduct_DTO> CREATOR = new Parcelable.Creator<PreviousProduct_DTO>() {
            @Override
            public PreviousProduct_DTO createFromParcel(Parcel in) {
                return new PreviousProduct_DTO(in);
            }

            @Override
            public PreviousProduct_DTO[] newArray(int size) {
                return new PreviousProduct_DTO[size];
            }
        };
    }
}
