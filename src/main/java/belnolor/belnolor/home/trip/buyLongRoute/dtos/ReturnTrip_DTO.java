/*
 * Display model for one return-trip choice. It holds the styled main text, the secondary text, an
 * already formatted price, a selection flag, and two positions that point back to the route and
 * its transit details. The constructor sets all six fields and the setters overwrite them. There
 * is no logic.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import android.text.SpannableString;

public class ReturnTrip_DTO {
    /**
     * A SpannableString, so the main text can carry the styling spans attached by whoever builds
     * it.
     */
    private SpannableString mainText;
    private String secText;
    /**
     * The price is kept only as display text. Numeric comparisons or totals have to come from the
     * source route data, not from this field.
     */
    private String priceTV;
    private boolean selected;
    /**
     * routePosition and transitDetailsPosition are positions into other lists, and this class does
     * not check them against any list.
     */
    private int routePosition;
    private int transitDetailsPosition;

    public ReturnTrip_DTO(SpannableString mainText,
                          String secText,
                          String priceTV,
                          boolean selected,
                          int routePosition,
                          int transitDetailsPosition) {
        this.mainText = mainText;
        this.secText = secText;
        this.priceTV = priceTV;
        this.selected = selected;
        this.routePosition = routePosition;
        this.transitDetailsPosition = transitDetailsPosition;
    }

    public SpannableString getMainText() {
        return mainText;
    }

    public void setMainText(SpannableString mainText) {
        this.mainText = mainText;
    }

    public String getSecText() {
        return secText;
    }

    public void setSecText(String secText) {
        this.secText = secText;
    }

    public String getPriceTV() {
        return priceTV;
    }

    public void setPriceTV(String priceTV) {
        this.priceTV = priceTV;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets only this item's flag and does not clear the others. A caller that needs a single
     * selection must unset the rest itself.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRoutePosition() {
        return routePosition;
    }

    public void setRoutePosition(int routePosition) {
        this.routePosition = routePosition;
    }

    public int getTransitDetailsPosition() {
        return transitDetailsPosition;
    }

    public void setTransitDetailsPosition(int transitDetailsPosition) {
        this.transitDetailsPosition = transitDetailsPosition;
    }
}
