/*
 * Single-method callback contract passing an integer state to its implementer.
 */
package belnolor.belnolor.explore;

public interface MaptoMain {

    public void sendState(int state);
}
