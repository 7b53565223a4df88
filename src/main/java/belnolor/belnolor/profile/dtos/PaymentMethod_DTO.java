/*
 * Pairs a stored payment method record with display state: an icon value and a preferred flag. The
 * no-argument constructor sets icon to -1 and preferred to false, and leaves firebaseObject null
 * until setFirebaseObject is called.
 */
package belnolor.belnolor.profile.dtos;

/**
 * Data transfer object that represents the data of a Payment Method.
 */
public class PaymentMethod_DTO {
    private Payment_Method_Firebase firebaseObject;
    private boolean preferred;
    private int icon;

    public PaymentMethod_DTO() {
        preferred = false;
        icon = -1;
    }

    public PaymentMethod_DTO(Payment_Method_Firebase firebaseObject, int icon, boolean preferred) {
        this.firebaseObject = firebaseObject;
        this.icon = icon;
        this.preferred = preferred;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Payment_Method_Firebase getFirebaseObject() {
        return firebaseObject;
    }

    public void setFirebaseObject(Payment_Method_Firebase firebaseObject) {
        this.firebaseObject = firebaseObject;
    }
}
