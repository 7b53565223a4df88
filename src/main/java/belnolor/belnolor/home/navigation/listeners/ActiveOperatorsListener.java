/*
 * Callback pair for an operators request, giving either the list of active operators or an error
 * with no details.
 */
package belnolor.belnolor.home.navigation.listeners;

import java.util.ArrayList;

import belnolor.belnolor.profile.dtos.Operator_DTO;

public interface ActiveOperatorsListener {
    void onGetActiveOperators(ArrayList<Operator_DTO> operators);
    void onError();
}
