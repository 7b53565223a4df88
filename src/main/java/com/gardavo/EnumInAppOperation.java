/*
 * Maps each field of a payment request or result to the string key used for intent extras; GardaVo
 * reads and writes every extra through getString.
 */
package com.gardavo;

public enum EnumInAppOperation {

    AMOUNT("amount"),
    CURRENCY_CODE("currencyCode"),
    DATE("date"),
    OPERATION_DESCRIPTION("operationDescription"),
    POS_ID("posId"),
    MERCHANT_NAME("merchantName"),
    MERCHANT_OPERATION_ID("merchantOperationId"),
    USER_TOKEN("userToken"),
    ALIAS_TYPE_CODE("aliasTypeCode"),
    OPERATION_TYPE_CODE("operationTypeCode"),
    PACKAGE_NAME("androidKeyPackageName"),

    //RESPONSE
    RESP_STATUS("status"),
    RESP_PURCHASE_TOKEN("purchaseToken"),

    //DEFAULTS
    CURRENCY_EURO("157");

    /**
     * The key string itself; getString returns this same value.
     */
    public final String parameter;

    EnumInAppOperation(String parameter) {
        this.parameter = parameter;
    }

    public String getString() {
        return parameter;
    }
}
