/*
 * Carries the payment details of a purchase, a list of payment operations plus identifier, type,
 * nif, nifName and a card brand code, and turns them into JSON for sending and into Android
 * Parcels. Each nested Operation_DTO is filled by fromMBWay, fromEvo or fromVivaWallet; fromMBWay
 * sets the isMBWay flag and the other two clear it, and that flag alone decides which fields the
 * operation's getJSONObject emits. The outer getJSONObject calls each operation's getJSONObject
 * and adds the card brand named by payment_method. Parcelling writes the fields of both types in a
 * fixed order that the Parcel constructors and readFromParcel methods read back in that same
 * order.
 */
package belnolor.belnolor.home.trip.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetails_DTO implements Parcelable {

    private String paymentIdentifier;
    private String paymentType;
    private String nif;
    private String nifName;
    /**
     * Holds the result of one payment operation. Its fields form an MBWay set (name, aliasName,
     * operID, posID, timestamp, purchaseToken, initialTimestamp, user) and a set filled by fromEvo
     * and fromVivaWallet, with amount shared. All of them are parcelled, but getJSONObject sends
     * the MBWay set when isMBWay is true and only transactionId and amount otherwise.
     */
    public static class Operation_DTO implements Parcelable{
        private String authorisationCode;
        private String errorCode;
        private String paymentCode;
        private int amount;
        private String signature;
        private String paymentOperation;
        private String merchantID;
        private String bankCode;
        private String name;
        private String aliasName;
        private String operID;
        private String timestamp;
        private String purchaseToken;
        private String initialTimestamp;
        /**
         * Picks the JSON branch in getJSONObject; it becomes true only through fromMBWay, setMBWay
         * or a parcel read.
         */
        private boolean isMBWay = false;
        private String user;
        private String posID;
        private String transactionId;

        public void setMBWay(boolean MBWay) {
            isMBWay = MBWay;
        }

        public String getPosID() {
            return posID;
        }

        public void setPosID(String posID) {
            this.posID = posID;
        }

        public Operation_DTO(){

        }

        /**
         * Must mirror writeToParcel and readFromParcel field for field.
         */
        protected Operation_DTO(Parcel in) {
            isMBWay = false;
            authorisationCode = in.readString();
            errorCode = in.readString();
            paymentCode = in.readString();
            amount = in.readInt();
            signature = in.readString();
            paymentOperation = in.readString();
            merchantID = in.readString();
            bankCode = in.readString();
            name = in.readString();
            aliasName = in.readString();
            operID = in.readString();
            timestamp = in.readString();
            purchaseToken = in.readString();
            initialTimestamp = in.readString();
            user = in.readString();
            posID = in.readString();
            isMBWay = in.readByte() != 0;
            transactionId = in.readString();
        }

        /**
         * Fills only the MBWay set and marks the operation as MBWay; values left by an earlier
         * fromEvo or fromVivaWallet call stay in place and are still parcelled, but getJSONObject
         * no longer sends transactionId.
         */
        public void fromMBWay(String name, String aliasName, int amount, String operID,
                              String posID, String timestamp, String purchaseToken, String initialTimestamp,
                              String user) {
            this.name = name;
            this.aliasName = aliasName;
            this.amount = amount;
            this.operID = operID;
            this.posID = posID;
            this.timestamp = timestamp;
            this.purchaseToken = purchaseToken;
            this.initialTimestamp = initialTimestamp;
            this.user = user;
            this.isMBWay = true;
        }

        /**
         * getString throws JSONException when a key is missing, so the first missing key ends the
         * try: if "signature" is absent, the codes before it are set, but amount and merchantID
         * keep their old values, while isMBWay is already false.
         */
        public void fromEvo(JSONObject Evo_DTO, int amount, String merchantID){
            this.isMBWay = false;

            try {
                this.authorisationCode = Evo_DTO.getString("authorisationCode");
                this.bankCode = Evo_DTO.getString("bankCode");
                this.errorCode = Evo_DTO.getString("errorCode");
                this.paymentCode = Evo_DTO.getString("paymentCode");
                this.paymentOperation = Evo_DTO.getString("paymentOperation");
                this.signature = Evo_DTO.getString("signature");


                this.amount = amount;
                this.merchantID = merchantID;


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * If "transactionId" is missing, getString throws before amount is assigned, so amount
         * keeps its previous value; isMBWay is cleared either way.
         */
        public void fromVivaWallet(JSONObject object, int amount) {
            this.isMBWay = false;
            try {
                this.transactionId = object.getString("transactionId");
                this.amount = amount;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a new object on each call. Android's JSONObject.put drops a key whose value is
         * null, so a non-MBWay operation with no transactionId sends only amount.
         */
        public JSONObject getJSONObject () {
            JSONObject object = new JSONObject();

            try {
                // The fields that fromEvo sets are kept for getters and parcelling but are not
                // written in this branch.
                if (!this.isMBWay) {
                    object.put("transactionId", this.transactionId);
                    object.put("amount", this.amount);

                } else {
                    //MBWay operation: send its MBWay details
                    object.put("name", this.name);
                    object.put("aliasName", this.aliasName);
                    object.put("amount", this.amount);

                    object.put("operID", this.operID);
                    object.put("posID", this.posID);
                    object.put("timestamp", this.timestamp);
                    object.put("purchaseToken", this.purchaseToken);
                    object.put("initialTimestamp", this.initialTimestamp);
                    object.put("user", this.user);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }


        public String getAuthorisationCode() {
            return authorisationCode;
        }

        public void setAuthorisationCode(String authorisationCode) {
            this.authorisationCode = authorisationCode;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getPaymentCode() {
            return paymentCode;
        }

        public void setPaymentCode(String paymentCode) {
            this.paymentCode = paymentCode;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getPaymentOperation() {
            return paymentOperation;
        }

        public void setPaymentOperation(String paymentOperation) {
            this.paymentOperation = paymentOperation;
        }

        public String getMerchantID() {
            return merchantID;
        }

        public void setMerchantID(String merchantID) {
            this.merchantID = merchantID;
        }

        public String getBankCode() {
            return bankCode;
        }

        public void setBankCode(String bankCode) {
            this.bankCode = bankCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAliasName() {
            return aliasName;
        }

        public void setAliasName(String aliasName) {
            this.aliasName = aliasName;
        }

        public String getOperID() {
            return operID;
        }

        public void setOperID(String operID) {
            this.operID = operID;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        public String getInitialTimestamp() {
            return initialTimestamp;
        }

        public void setInitialTimestamp(String initialTimestamp) {
            this.initialTimestamp = initialTimestamp;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public boolean isMBWay() {
            return isMBWay;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.authorisationCode);
            dest.writeString(this.errorCode);
            dest.writeString(this.paymentCode);
            dest.writeInt(this.amount);
            dest.writeString(this.signature);
            dest.writeString(this.paymentOperation);
            dest.writeString(this.merchantID);
            dest.writeString(this.bankCode);
            dest.writeString(this.name);
            dest.writeString(this.aliasName);
            dest.writeString(this.operID);
            dest.writeString(this.timestamp);
            dest.writeString(this.purchaseToken);
            dest.writeString(this.initialTimestamp);
            dest.writeString(this.user);
            dest.writeString(this.posID);
            dest.writeByte((byte)(this.isMBWay ? 1 : 0));
            dest.writeString(this.transactionId);
        }

        /**
         * Refills this existing instance from a parcel, whereas CREATOR builds a new one; both
         * follow the writeToParcel order.
         */
        public void readFromParcel(Parcel source) {
            this.authorisationCode = source.readString();
            this.errorCode = source.readString();
            this.paymentCode = source.readString();
            this.amount = source.readInt();
            this.signature = source.readString();
            this.paymentOperation = source.readString();
            this.merchantID = source.readString();
            this.bankCode = source.readString();
            this.name = source.readString();
            this.aliasName = source.readString();
            this.operID = source.readString();
            this.timestamp = source.readString();
            this.purchaseToken = source.readString();
            this.initialTimestamp = source.readString();
            this.user = source.readString();
            this.posID = source.readString();
            this.isMBWay = source.readByte() != 0;
            this.transactionId = source.readString();
        }

        public static final Creator<Operation_DTO> CREATOR = new Creator<Operation_DTO>() {
            @Override
            public Operation_DTO createFromParcel(Parcel in) {
                return new Operation_DTO(in);
            }

            @Override
            public Operation_DTO[] newArray(int size) {
                return new Operation_DTO[size];
            }
        };
    }

    private List<Operation_DTO> operations;
    /**
     * Int code mapped to a card brand in getJSONObject; -1 means no cardType key is sent.
     */
    private int payment_method;

    public int getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(int payment_method) {
        this.payment_method = payment_method;
    }

    /**
     * payment_method stays 0 here, so getJSONObject sends cardType "visa" unless setPayment_method
     * changes it, for example to -1.
     */
    public PaymentDetails_DTO(){
        this.operations=new ArrayList<>();
    }

    /**
     * The list passed in is stored itself, replacing the empty list made first, so the caller's
     * later changes to it show up here and a null argument leaves operations null. payment_method
     * stays 0, which getJSONObject turns into "visa".
     */
    public PaymentDetails_DTO(String paymentIdentifier, String paymentType, String nif, String nifName,
                              List<Operation_DTO> operations) {
        this.operations=new ArrayList<>();

        this.paymentIdentifier=paymentIdentifier;
        this.paymentType=paymentType;
        this.nif=nif;
        this.nifName=nifName;
        this.operations = operations;
    }

    public PaymentDetails_DTO(String paymentIdentifier, String paymentType, String nif, String nifName,
                              List<Operation_DTO> operations, int payment_method) {
        this.operations=new ArrayList<>();

        this.paymentIdentifier=paymentIdentifier;
        this.paymentType=paymentType;
        this.nif=nif;
        this.nifName=nifName;
        this.operations = operations;
        this.payment_method = payment_method;
    }

    /**
     * paymentIdentifier and paymentType appear only when set, nif and nifName always appear with
     * "" in place of null, and "operations" appears only when the list has at least one entry.
     * Example: with no operations, null nif and payment_method 2, the result holds nif "", nifName
     * "" and cardType "amex".
     */
    public JSONObject getJSONObject(){
        JSONObject jsonObject= new JSONObject();

        try {
            if (this.paymentIdentifier!=null){
                jsonObject.put("paymentIdentifier",this.paymentIdentifier);
            }

            if (this.paymentType!=null)
                jsonObject.put("paymentType", this.paymentType);

            jsonObject.put("nif", this.nif == null ? "" : this.nif);

            jsonObject.put("nifName", this.nifName == null ? "" : this.nifName);

            if (this.operations!=null && this.operations.size()>0){
                JSONArray operations_DTO = new JSONArray();

                for (Operation_DTO operation_dto: this.operations){
                    operations_DTO.put(operation_dto.getJSONObject());
                }

                jsonObject.put("operations" , operations_DTO);
            }

            if (this.payment_method != -1) {
                //0 -> visa
                //1 -> Mastercard
                //2 -> Amex
                //3 -> Discover
                //4 -> Union Pay

                String brand;

                // Code 5 also maps to "mastercard", and any code outside 0 to 5 other than -1,
                // such as 7, gives "other"; "Discover" and "UnionPay" are sent capitalised while
                // the other brands are lower case.
                switch (this.payment_method){
                    case 0:
                        brand = "visa";
                        break;
                    case 1:
                        brand = "mastercard";
                        break;
                    case 2:
                        brand = "amex";
                        break;
                    case 3:
                        brand = "Discover";
                        break;
                    case 4:
                        brand = "UnionPay";
                        break;
                    case 5:
                        brand = "mastercard";
                        break;
                    default:
                        brand = "other";
                }



                jsonObject.put("cardType", brand);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getPaymentIdentifier() {
        return paymentIdentifier;
    }

    public void setPaymentIdentifier(String paymentIdentifier) {
        this.paymentIdentifier = paymentIdentifier;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getNifName() {
        return nifName;
    }

    public void setNifName(String nifName) {
        this.nifName = nifName;
    }

    public List<Operation_DTO> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation_DTO> operations) {
        this.operations = operations;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.paymentIdentifier);
        dest.writeString(this.paymentType);
        dest.writeString(this.nif);
        dest.writeString(this.nifName);
        dest.writeInt(this.payment_method);
        dest.writeTypedList(this.operations);
    }

    /**
     * Refills this instance in place in the writeToParcel order, rebuilding each operation through
     * Operation_DTO.CREATOR.
     */
    public void readFromParcel(Parcel source) {
        this.paymentIdentifier = source.readString();
        this.paymentType = source.readString();
        this.nif = source.readString();
        this.nifName = source.readString();
        this.payment_method = source.readInt();
        this.operations = source.createTypedArrayList(Operation_DTO.CREATOR);
    }

    /**
     * Mirrors writeToParcel; the empty list assigned first is replaced by the list read from the
     * parcel, which is null if a null list was written.
     */
    protected PaymentDetails_DTO(Parcel in) {
        this.operations=new ArrayList<>();

        this.paymentIdentifier = in.readString();
        this.paymentType = in.readString();
        this.nif = in.readString();
        this.nifName = in.readString();
        this.payment_method = in.readInt();
        this.operations = in.createTypedArrayList(Operation_DTO.CREATOR);
    }

    public static final Creator<PaymentDetails_DTO> CREATOR = new Creator<PaymentDetails_DTO>() {
        @Override
        public PaymentDetails_DTO createFromParcel(Parcel source) {
            return new PaymentDetails_DTO(source);
        }

        @Override
        public PaymentDetails_DTO[] newArray(int size) {
            return new PaymentDetails_DTO[size];
        }
    };
}
