/*
 * Callback pair for street fees: the StreetFee_DTO list, or a failure detail string.
 */
package belnolor.belnolor.home.park.controllers;

import java.util.List;

import belnolor.belnolor.home.park.dto.StreetFee_DTO;

public interface GetStreetFeesListener {
    void onGetStreetFees(List<StreetFee_DTO> feeList);
    void onGetStreetFeesFail(String errorDetail);
}
