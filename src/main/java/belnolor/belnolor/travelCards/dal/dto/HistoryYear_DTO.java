/*
 * Groups a year's HistoryMonth_DTO entries under that year's date, forming the top level of the
 * year, month and fare history. The month list is stored and returned as given, with no copying or
 * checks.
 */
package belnolor.belnolor.travelCards.dal.dto;

import java.util.List;

import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class HistoryYear_DTO {
    private RouteDate_DTO yearDate;
    private List<HistoryMonth_DTO> yearMonths;

    public HistoryYear_DTO(RouteDate_DTO yearDate, List<HistoryMonth_DTO> yearMonths) {
        this.yearDate = yearDate;
        this.yearMonths = yearMonths;
    }

    public RouteDate_DTO getYearDate() {
        return yearDate;
    }

    public void setYearDate(RouteDate_DTO yearDate) {
        this.yearDate = yearDate;
    }

    public List<HistoryMonth_DTO> getYearMonths() {
        return yearMonths;
    }

    public void setYearMonths(List<HistoryMonth_DTO> yearMonths) {
        this.yearMonths = yearMonths;
    }
}
