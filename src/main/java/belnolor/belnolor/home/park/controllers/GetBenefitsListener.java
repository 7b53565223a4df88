/*
 * Callback pair for a benefits query: the list, preset minutes and a limit, or a failure title,
 * detail and service-closed flag.
 */
package belnolor.belnolor.home.park.controllers;

import java.util.List;

import belnolor.belnolor.home.park.dto.Benefit_DTO;

public interface GetBenefitsListener {
    void onGetBenefits(List<Benefit_DTO> benefitList,Benefit_DTO.PresetMinutes_DTO presets, long limit);
    void onGetBenefitsFail(String errTitle,String errDetail, Boolean bServiceClosed);
}
