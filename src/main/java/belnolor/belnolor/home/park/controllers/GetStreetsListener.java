/*
 * Callbacks for a streets query: the Street_DTO list, or one of two separate failure paths, Error
 * and Fail.
 */
package belnolor.belnolor.home.park.controllers;

import java.util.List;

import belnolor.belnolor.home.park.dto.Street_DTO;

public interface GetStreetsListener {
    void onGetStreets(List<Street_DTO> streetsList);
    void onGetStreetsError(String errorDetail);
    void onGetStreetsFail(String errorDetail);
}
