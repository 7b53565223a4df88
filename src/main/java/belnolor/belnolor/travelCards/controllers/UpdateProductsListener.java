package belnolor.belnolor.travelCards.controllers;

/**
 * Listener to check process of updating stored products.
 */
public interface UpdateProductsListener {
	/**
	 * Only completion is reported; there is no failure callback.
	 */
	void updatedProducts();
}
