package belnolor.belnolor.myCascais.controllers;

/**
 * Result of requesting the municipal token that signs MobiCascais ticket QR codes.
 */
public interface GetMasaiTokenListener {
    void onToken(String token);
    void onFailure(String error);
}
