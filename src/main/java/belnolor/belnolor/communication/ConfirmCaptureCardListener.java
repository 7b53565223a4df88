/*
 * Callbacks reporting whether a card capture confirmation succeeded or failed.
 */
package belnolor.belnolor.communication;

public interface ConfirmCaptureCardListener {

    void onConfirmOk(String scannablePassId);

    void onConfirmFail(String error);
}
