package belnolor.belnolor.listeners;

/**
 * Lets leg views report expansion, and their current leg and stop indices when created and paused.
 */
public interface TripListener {

    void onExpandLegsContainer();

    void legFragmentPaused(int currentLeg, int currentStop);

    void legFragmentCreated(int currentLeg, int currentStop);
}
