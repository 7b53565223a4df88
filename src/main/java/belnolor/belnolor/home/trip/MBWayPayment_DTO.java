package belnolor.belnolor.home.trip;

/**
 * Holds the fields of an MB WAY payment request, as listed below.
 */
public class MBWayPayment_DTO {
    /**
     *
     amount	required	number	Amount
     description	required	string	Payment reference
     merchantName	required	string	Merchant name
     aliasName	required on first authorization	string	Alias name of first authorization = required;  not required after first authorization
     newAliasName	optional with first authorization	string	(shorter than 7 characters). Alias name of first authorization
     posID	required	string	unique number to identify this payment	Used for error handling
     currency	required	number	currency of payment	 Default 9782
     */

    private int amount;
    private String description;
    private String merchantName;
    private String posID;
    private String aliasName;
    private String newAliasName;
    /**
     * Not set by the constructor; only setCurrency changes it.
     */
    private int currency = 9782;

    /**
     * Nothing is validated here, including the alias length rule above.
     */
    public MBWayPayment_DTO(int amount, String description, String merchantName, String aliasName, String newAliasName, String posID) {
        this.amount = amount;
        this.description = description;
        this.merchantName = merchantName;
        this.aliasName = aliasName;
        this.newAliasName = newAliasName;
        this.posID = posID;
    }

    // Getters and Setters

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getPosID() {
        return posID;
    }

    public void setPosID(String posID) {
        this.posID = posID;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getNewAliasName() {
        return newAliasName;
    }

    public void setNewAliasName(String newAliasName) {
        this.newAliasName = newAliasName;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }
}
