/*
 * Callbacks a trip details screen makes into its host: route selection and per-leg details,
 * connectivity checks and the no-connection dialog, host views and arguments, following the trip,
 * assigning a schedule to a leg, and refreshing the title with realtime data.
 */
package belnolor.belnolor.home.routes.listeners;

import android.os.Bundle;
import android.view.View;

public interface TripDetailsListener {

    void onRouteSelected(boolean selected);
    void seeMore(boolean selected, int legIndex);
    boolean isConnected();
    void showNoConnectionDialog();
    View getOptionsLayout();
    Bundle getArguments();
    void followTrip();
    boolean onlyDirections();
    void addToGooglePay();
    void assignRoute(String scheduleId, int legIndex, boolean isReturn);
    void refreshTitleWithRealtime(String scheduleId);
}
