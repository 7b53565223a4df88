/*
 * Callback for a pass check, giving an order tax code, a message and the scanned pass on success.
 */
package belnolor.belnolor.home.navigation;

import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

public interface VerifyPassListener {
    void onSuccess(String orderTaxCode, String message, Pass_DTO scannedPass);
    void onError(String orderTaxCode, String message);
}
