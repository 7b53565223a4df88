/*
 * One-method callback that passes a boolean show flag to its implementer.
 */
package belnolor.belnolor.home.trip;

public interface ShowHideFabListener {
    void showHideFab(final boolean show);
}
