/*
 * Carries a status code, its message and a purchase token. GardaVo builds one in handlePayment or
 * handleResponse and callers query it with the two boolean checks.
 */
package com.gardavo;

import java.io.Serializable;

public class MBWAYPurchaseResponse implements Serializable {

    private static final long serialVersionUID = -3503816131162539946L;
    private String status;
    private String message;
    private String purchaseToken;

    public MBWAYPurchaseResponse() {

    }

    public MBWAYPurchaseResponse(String status, String message, String purchaseToken) {
        this.status = status;
        this.message = message;
        this.purchaseToken = purchaseToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Needs status "000" and a non-empty token; handlePayment always sets the token to null, so
     * only a handleResponse result can pass. A null status, as when the result intent had no
     * status extra, makes this and isSuccess throw NullPointerException.
     */
    public boolean isValidPayment() {
        return status.equals("000") && purchaseToken != null && purchaseToken.length() > 0;
    }

    public boolean isSuccess() {
        return status.equals("000");
    }

}
