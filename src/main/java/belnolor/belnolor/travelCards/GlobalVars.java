/*
 * Holds a fixed application identifier as a byte array and as the string form that
 * Utils.toHexString produces from it.
 */
package belnolor.belnolor.travelCards;

import belnolor.belnolor.travelCards.controllers.Utils;

public class GlobalVars {
    public static final byte[] AID = new byte[] {'1', 'T', 'I', 'C', '.', 'I', 'C', 'A'};
    public static final String AID_Str = Utils.toHexString(AID);
}
