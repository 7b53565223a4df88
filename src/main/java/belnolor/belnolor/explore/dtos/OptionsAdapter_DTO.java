/*
 * Bundles one activity option with its list of fares. The constructor and setFare keep the
 * caller's list itself, not a copy, so later changes to that list show through getFares.
 */
package belnolor.belnolor.explore.dtos;

import java.util.List;

public class OptionsAdapter_DTO {
    private ActivityOptions_DTO option;
    private List<ActivityFare_DTO> fares;

    public OptionsAdapter_DTO(ActivityOptions_DTO option, List<ActivityFare_DTO> fares) {
        this.option = option;
        this.fares = fares;
    }

    public ActivityOptions_DTO getOption() {
        return option;
    }

    public void setOption(ActivityOptions_DTO option) {
        this.option = option;
    }

    public List<ActivityFare_DTO> getFares() {
        return fares;
    }

    public void setFare(List<ActivityFare_DTO> fares) {
        this.fares = fares;
    }
}
