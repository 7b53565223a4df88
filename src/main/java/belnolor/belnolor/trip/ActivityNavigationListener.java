/*
 * Callback interface through which trip tracking reports route and direction detection, location
 * updates, stop info and the end of a trip.
 */
package belnolor.belnolor.trip;

public interface ActivityNavigationListener {

    void routeDetected();

    void transportDirectionDetected();

    void enableBackgroundLocationUpdates(boolean enable);


    void showStopInfo(int leg);

    void tripFinished();


    void closeTrip();

    void getOffAtNext();

    void locationUpdate(MyLocation location);

    void tripEndedNotification();

}
