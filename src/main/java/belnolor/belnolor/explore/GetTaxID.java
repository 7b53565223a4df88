/*
 * Callback contract delivering either a boolean flag or tax details.
 */
package belnolor.belnolor.explore;

public interface GetTaxID {
    public void noUseTaxID(boolean response);
    public void getTaxID(String name, String number, String address, boolean use);
}
