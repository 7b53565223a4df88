/*
 * Returns a new picker per call. Any value other than GOOGLE_PLACE yields the Huawei picker, and
 * null throws NullPointerException.
 */
package belnolor.belnolor.pickPlaces;

public class PickPlaceWrapper {

    public static PickPlaceFragment getPickPlace(PickPlaceType pickPlaceType) {

        switch (pickPlaceType) {
            case GOOGLE_PLACE:
                return new PickGooglePlace();
            case HUAWEY_PLACE:
            default:
                return new PickHuaweiPlace();
        }
    }
}
