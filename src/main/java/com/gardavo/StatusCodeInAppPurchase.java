/*
 * Lists the non-success status codes, since success "000" has no constant. getStatusCode scans
 * values() for an equal code and returns UNKNOWN for null or unmatched input.
 */
package com.gardavo;

public enum StatusCodeInAppPurchase {


    OPERATION_REJECTED("001"),
    APP_MB_NOT_INSTALLED("002"),
    OPERATION_REJECTED_RECOVERABLE("003"),
    ERROR_VALIDATING_FIELDS("102"),
    UNKNOWN("EMPTY");

    private final String code;

    StatusCodeInAppPurchase(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static StatusCodeInAppPurchase getStatusCode(String code){
        if(code != null) {
            for (StatusCodeInAppPurchase e: values()){
                if(e.code.equals(code))
                    return e;
            }
        }
        return UNKNOWN;
    }

}
