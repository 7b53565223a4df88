/*
 * One-method callback that passes a boolean state to its implementer.
 */
package belnolor.belnolor.home.trip;

public interface SwitchListener {
    void stateSwitch(final boolean state);
}
