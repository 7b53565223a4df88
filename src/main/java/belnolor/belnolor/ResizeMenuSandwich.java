/*
 * Declares one callback that receives an int visibility value.
 */
package belnolor.belnolor;

public interface ResizeMenuSandwich {
    void resizeMenuButton(int visibility);
}
