package belnolor.belnolor.profile;

/**
 * Receives the outcome of a Tax ID check. Failures are split by cause: Tax ID, postal code, both,
 * titled error, or generic.
 */
public interface NIFListener {

    /**
     * Callback method called when a success response is received.
     *
     * @param taxID valid Tax ID.
     */
    void onSuccess(String taxID);


    /**
     * Callback method called when an error occurs.
     * @param title title of the error.
     * @param message error message.
     */
    void onError(String title, String message);

    /**
     * Callback method called when a postal code error occurs.
     * @param taxID Tax ID.
     * @param message error message.
     */
    void onErrorPostal(String taxID, String message);

    /**
     * Callback method called when a Tax ID and postal code error occurs.
     *
     * @param taxID Tax ID.
     * @param message error message.
     */
    void onErrorNifPostal(String taxID, String message);

    /**
     * Callback method called when a generic error occurs.
     */
    void onGenericError();
}
