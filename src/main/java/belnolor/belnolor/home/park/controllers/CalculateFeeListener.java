/*
 * Callback pair for a fee calculation: the resulting Fee_DTO, or a failure detail.
 */
package belnolor.belnolor.home.park.controllers;

import belnolor.belnolor.home.park.dto.Fee_DTO;

public interface CalculateFeeListener {
    void onFee(Fee_DTO feeDto);
    void onFeeFail(String errorDetail);
}
