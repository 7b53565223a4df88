package belnolor.belnolor.listeners;

/**
 * Host callbacks for tax number entry: getTaxID delivers the ID, name, address and default flag,
 * and the others report adding, deleting, closing or opting out.
 */
public interface TaxNumberListener extends MainListener {

    void getTaxID(String taxID, String name, String address, boolean isDefault);

    void onTaxNumberAdded();

    void onTaxNumberDeleted();

    void onAddTaxNumberClose();

    void noUseTaxID(boolean noTaxID);
}
