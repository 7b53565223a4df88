/*
 * Single-method callback, newProducts, that takes no arguments and returns nothing.
 */
package belnolor.belnolor.travelCards;

public interface NewProductsListener {

    void newProducts();
}
