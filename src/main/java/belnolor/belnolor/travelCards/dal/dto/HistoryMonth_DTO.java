/*
 * Holds one month of pass-fare history: the month's date, its list of fares, each tagged with a
 * kind, and a visibility flag. HistoryYear_DTO groups these months under a year. All fields are
 * plain mutable holders with no checks, and the list is stored and returned as given, not copied.
 */
package belnolor.belnolor.travelCards.dal.dto;

import java.util.List;

import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class HistoryMonth_DTO {
    private RouteDate_DTO monthDate;
    private List<HistoryMonthFare_DTO> passFares;
    /**
     * Settable at any time through setVisible; nothing in this class reads it.
     */
    private boolean visible;

    public HistoryMonth_DTO(RouteDate_DTO monthDate, List<HistoryMonthFare_DTO> passFares, boolean visible) {
        this.monthDate = monthDate;
        this.passFares = passFares;
        this.visible = visible;
    }

    public RouteDate_DTO getMonthDate() {
        return monthDate;
    }

    public void setMonthDate(RouteDate_DTO monthDate) {
        this.monthDate = monthDate;
    }

    public List<HistoryMonthFare_DTO> getPassFares() {
        return passFares;
    }

    public void setPassFares(List<HistoryMonthFare_DTO> passFares) {
        this.passFares = passFares;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Pairs one PassFare_DTO with a Type that marks how that entry is classified in the history.
     */
    public static class HistoryMonthFare_DTO{
        private Type type;
        private PassFare_DTO passFare;

        public HistoryMonthFare_DTO(Type type, PassFare_DTO passFare) {
            this.type = type;
            this.passFare = passFare;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public PassFare_DTO getPassFare() {
            return passFare;
        }

        public void setPassFare(PassFare_DTO passFare) {
            this.passFare = passFare;
        }

        /**
         * NONE is a value of its own alongside the two action kinds, so a fare may carry no action
         * tag.
         */
        public enum Type{
            SAVE_TO_CARD, CANCEL_REFUND, NONE
        }
    }
}
