/*
 * Stores seven int values plus a TripActivity.TrackUserState; the constructor sets them all, and
 * getters and setters read or replace them one by one. Nothing here checks or derives a value, so
 * the meaning of the ints is set by the code that builds and reads this snapshot. The class is
 * package-private, so only code in this package can use it.
 */
package belnolor.belnolor.home.trip;

class TripLayoutState {
    private int validateQRLayout;
    private int validateLayout;
    private int openGateLayout;
    private int linear;
    private int main_button_trip;
    private int realTimeLayout;
    private int alertBadgeIV;
    /**
     * Stored as given; the code here accepts null.
     */
    private TripActivity.TrackUserState buttonState;

    /**
     * Parameters follow the field order; all seven ints share one type, so two of them passed in
     * the wrong order still compile and swap their values.
     */
    public TripLayoutState(int validateQRLayout, int validateLayout, int openGateLayout, int linear, int main_button_trip, int realTimeLayout, int alertBadgeIV, TripActivity.TrackUserState buttonState) {
        this.validateQRLayout = validateQRLayout;
        this.validateLayout = validateLayout;
        this.openGateLayout = openGateLayout;
        this.linear = linear;
        this.main_button_trip = main_button_trip;
        this.realTimeLayout = realTimeLayout;
        this.alertBadgeIV = alertBadgeIV;
        this.buttonState = buttonState;
    }

    public int getValidateQRLayout() {
        return validateQRLayout;
    }

    public void setValidateQRLayout(int validateQRLayout) {
        this.validateQRLayout = validateQRLayout;
    }

    public int getValidateLayout() {
        return validateLayout;
    }

    public void setValidateLayout(int validateLayout) {
        this.validateLayout = validateLayout;
    }

    public int getOpenGateLayout() {
        return openGateLayout;
    }

    public void setOpenGateLayout(int openGateLayout) {
        this.openGateLayout = openGateLayout;
    }

    public int getLinear() {
        return linear;
    }

    public void setLinear(int linear) {
        this.linear = linear;
    }

    public int getMain_button_trip() {
        return main_button_trip;
    }

    public void setMain_button_trip(int main_button_trip) {
        this.main_button_trip = main_button_trip;
    }

    public int getRealTimeLayout() {
        return realTimeLayout;
    }

    public void setRealTimeLayout(int realTimeLayout) {
        this.realTimeLayout = realTimeLayout;
    }

    public int getAlertBadgeIV() {
        return alertBadgeIV;
    }

    public void setAlertBadgeIV(int alertBadgeIV) {
        this.alertBadgeIV = alertBadgeIV;
    }

    public TripActivity.TrackUserState getButtonState() {
        return buttonState;
    }

    public void setButtonState(TripActivity.TrackUserState buttonState) {
        this.buttonState = buttonState;
    }
}
