package belnolor.belnolor.myCascais.controllers;

import belnolor.belnolor.myCascais.dal.dto.CustomerViverCascais_DTO;

/**
 * Result of fetching the Viver Cascais customer record of a MyCascais account.
 */
public interface GetCustomerViverCascaisListener {
    void onGetCustomerVivaCascais(CustomerViverCascais_DTO customerViverCascais);
    void onGetCustomerVivaCascaisFail(String message);
}
