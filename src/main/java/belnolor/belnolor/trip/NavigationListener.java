/*
 * Declares the callbacks through which trip navigation reports to its consumer: location and
 * instruction updates, walking-leg readjustment start, result or absence, transit stop and get-off
 * prompts, arrival with the destination's relative Direction, wrong or late transport, timeout,
 * and credit lists on finish or cancellation.
 */
package belnolor.belnolor.trip;

import java.util.List;

import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;

public interface NavigationListener {

    //Trip general functions
    void enableBackgroundLocationUpdates(boolean enable);
    void tripFinished(List<Credit_DTO> creditsIfCompleted);

    //Location informative functions
    void locationUpdate(MyLocation location);

    void creditsIfCancelled(List<Credit_DTO> futureCredits, List<Credit_DTO> pastCredits);

    void readjustingWalkingLeg();

    void readjustedWalkingLeg(RouteLeg_DTO newWalkingLeg, int modedStepIndex);

    void noReadjustmentForLeg();

    void instructionUpdate(int stepIndex, int distanceToNextStop);

    void getOffAtNext();

    void transitStopUpdate(boolean arrivedAtStop);

    void arrivedAtDestination(Direction relativeDirection);

    void wrongTransport();

    void transportNotOnTime();

    void caughtPreviousTrip();

    void tripTerminatedByTimeout();
}
