/*
 * Callbacks a trip host implements so its stop cards can report taps and lifecycle changes.
 */
package belnolor.belnolor.explore.trip;

public interface TripListener {

    void onNotify(boolean isChecked, int stopPosition);
    void onDetails(int fragPosition);
    void fragmentCreated(int fragmentIndex);
    void fragmentPaused(int fragmentIndex);
    void onStops();
}
