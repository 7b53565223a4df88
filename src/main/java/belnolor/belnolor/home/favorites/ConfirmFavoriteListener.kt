/*
 * Callback through which the host receives the confirmed place and how it was chosen.
 */
package belnolor.belnolor.home.favorites

import belnolor.belnolor.trip.Place_DTO

interface ConfirmFavoriteListener {
    fun onPlaceSelected(place_Dto: Place_DTO.MyPlace?, currentLocation: Boolean, selectFromMap: Boolean, selectBySearch: Boolean)
}
