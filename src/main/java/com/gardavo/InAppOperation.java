/*
 * Holds the fields of one payment request. GardaVo.checkInputData validates an instance, and
 * handlePayment copies each field into an intent extra for the launched app. The no-argument
 * constructor with setters and the full constructor are two ways to build the same state.
 */
package com.gardavo;

import java.io.Serializable;

public class InAppOperation implements Serializable {

    private static final long serialVersionUID = -4020608781360717945L;
    //date accepted format : yyyy-MM-dd'T'HH:mm:ss-09:00
    private String date;
    /**
     * Passes validation only when exactly 128 characters long.
     */
    private String userToken;
    /**
     * Must be greater than zero to pass validation.
     */
    private int amount;
    /**
     * This code and the alias and operation type codes below are sent as they are, with no
     * validation.
     */
    private int currencyCode;
    private int aliasTypeCode;
    private int operationTypeCode;
    /**
     * Validation allows at most 10 characters, and null is rejected.
     */
    private String posId;
    /**
     * At most 256 characters; null is rejected.
     */
    private String operationDescription;
    /**
     * At most 50 characters; null is rejected.
     */
    private String merchantName;
    /**
     * At most 20 characters; null is rejected.
     */
    private String merchantOperationId;

    /**
     * Leaves the strings null and the ints 0, so the object fails checkInputData until date,
     * token, a positive amount and the four length-limited strings are set; with date left null,
     * checkInputData throws instead of returning a code.
     */
    public InAppOperation() {
    }

    /**
     * Constructor for purchase operations
     *
     * @param date                   MANDATORY  accepted format : yyyy-MM-dd'T'HH:mm:ss-09:00
     * @param userToken              MANDATORY
     * @param amount                 MANDATORY
     * @param currencyCode           MANDATORY  accepted code currency : 157
     * @param aliasTypeCode          MANDATORY
     * @param operationTypeCode      MANDATORY
     * @param posId                  MANDATORY
     * @param operationDescription   MANDATORY
     * @param merchantName           MANDATORY
     * @param merchantOperationId    MANDATORY
     */
    public InAppOperation(String date, String userToken, int amount, int currencyCode, int aliasTypeCode, int operationTypeCode, String posId, String operationDescription, String merchantName, String merchantOperationId) {
        // Values are stored as given; no check runs until GardaVo.checkInputData.
        this.date = date;
        this.userToken = userToken;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.aliasTypeCode = aliasTypeCode;
        this.operationTypeCode = operationTypeCode;
        this.posId = posId;
        this.operationDescription = operationDescription;
        this.merchantName = merchantName;
        this.merchantOperationId = merchantOperationId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(int currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getAliasTypeCode() {
        return aliasTypeCode;
    }

    public void setAliasTypeCode(int aliasTypeCode) {
        this.aliasTypeCode = aliasTypeCode;
    }

    public int getOperationTypeCode() {
        return operationTypeCode;
    }

    public void setOperationTypeCode(int operationTypeCode) {
        this.operationTypeCode = operationTypeCode;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getOperationDescription() {
        return operationDescription;
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantOperationId() {
        return merchantOperationId;
    }

    public void setMerchantOperationId(String merchantOperationId) {
        this.merchantOperationId = merchantOperationId;
    }

}
