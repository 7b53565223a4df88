/*
 * One-method callback that passes a boolean luggage flag to its implementer.
 */
package belnolor.belnolor.home.trip;

public interface ShowHideLuggage {
    void stateLuggageView(boolean luggage);
}
