/*
 * Callbacks for a card capture attempt: completion, failure, or a redirect carrying a URL and a
 * message.
 */
package belnolor.belnolor.communication;

public interface CaptureCardListener {

    void onCaptureCardComplete(String scannablePassId);

    void onCaptureCardFail(String error);

    void onRedirect(String redirectUrl, String redirectMsg, String scannablePassId);

}
