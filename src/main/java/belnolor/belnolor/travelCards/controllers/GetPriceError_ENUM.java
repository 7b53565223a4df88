/*
 * Maps result-code strings returned by a price request to outcome values.
 */
package belnolor.belnolor.travelCards.controllers;

public enum GetPriceError_ENUM {
	NO_SLOT,
	NOT_AVAILABLE,
	ALREADY_IN_CARD,
	TOO_MUCH,
	OK;

	public static GetPriceError_ENUM getError(String error) {

		// Null input throws NullPointerException here; any unrecognised code falls to the default
		// branch and counts as OK.
		switch (error.toUpperCase(java.util.Locale.ROOT)) {  // Case-insensitive match.
			case "RESULT_ERROR_LOAD_NO_SLOT":
				return NO_SLOT;
			case "RESULT_ERROR_CARD_LOAD_TOO_MUCH":
				return TOO_MUCH;
			case "RESULT_ERROR_CARD_LOAD_ADVANCE":
				return ALREADY_IN_CARD;
			case "RESULT_ERROR_PRODUCT_NOT_AVAILABLE":
				return NOT_AVAILABLE;
			default:
				return OK;
		}
	}
}
