package belnolor.belnolor.utils;

/**
 * Told when the user closes an error dialog with OK (see Utils.getErrorDialog).
 */
public interface ErrorsListener {
    void onClickOk();
}
