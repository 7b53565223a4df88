package belnolor.belnolor.travelCards.controllers;

import java.util.ArrayList;

import belnolor.belnolor.Errors;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;

/**
 * Listener to catch the result of fetching the products.
 */
public interface GetProductsListener {
	void onGetProductsOk(ArrayList<Product_DTO> products);
	/**
	 * This overload reports failure without details, while the one below carries an Errors object.
	 */
	void onGetProductsFail();
	void onGetProductsFail(Errors errors);
}
