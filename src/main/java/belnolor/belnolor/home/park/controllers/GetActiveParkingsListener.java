/*
 * Callback pair for loading active parkings: the list of ActiveParking_DTO, or a failure detail
 * string.
 */
package belnolor.belnolor.home.park.controllers;

import java.util.List;

import belnolor.belnolor.home.park.dto.ActiveParking_DTO;

public interface GetActiveParkingsListener {
    void onGetActiveParkings(List<ActiveParking_DTO> activesList);
    void onGetActiveParkingsError(String errorDetail);
}
