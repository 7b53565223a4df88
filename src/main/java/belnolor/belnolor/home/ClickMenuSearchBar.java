package belnolor.belnolor.home;

/**
 * Callback interface with a single method that receives an openMenu flag.
 */
public interface ClickMenuSearchBar {
    void clickMenuSearchBar(boolean openMenu);
}
