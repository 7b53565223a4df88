/*
 * Callback pair for loading active micromobility rides: a list on success, or a bare error signal.
 */
package belnolor.belnolor.home.Micromobility;

import java.util.List;

import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;

public interface GetActiveMicromolityListener {
    void onGetActiveMicromobility(List<ActiveMicromobility_DTO> activeMicromobility_dto);
    void onGetActiveMicromobilityError();
}
