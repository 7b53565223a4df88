/*
 * Pairs an option index and a route index with a map Polyline, which stays null until setPolyline
 * attaches one. The class has no JSON or Parcel support, so its instances exist only in memory and
 * cannot travel between components.
 */
package belnolor.belnolor.explore.dtos;

import com.google.android.gms.maps.model.Polyline;

public class OptionRoute_DTO {
    private int optionIndex;
    private int routeIndex;
    private Polyline polyline;

    public OptionRoute_DTO(int optionIndex, int routeIndex) {
        this.optionIndex = optionIndex;
        this.routeIndex = routeIndex;
    }

    public int getOptionIndex() {
        return optionIndex;
    }

    public void setOptionIndex(int optionIndex) {
        this.optionIndex = optionIndex;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public void setRouteIndex(int routeIndex) {
        this.routeIndex = routeIndex;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
