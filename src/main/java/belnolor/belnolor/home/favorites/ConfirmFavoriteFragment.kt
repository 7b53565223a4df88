/*
 * Shows a chosen place so the user can confirm it as home or work. onCreateView rebuilds the place
 * from the arguments, loads a map fragment for the available mobile services into mainLayout,
 * labels the button and fills the name and description. A tap reports the place to the host
 * through ConfirmFavoriteListener, which onAttach obtains by casting the host context. onMapLoaded
 * is called from outside once the map is ready; it needs onCreateView to have run first, since
 * both favPlaceDto and mapFragment are set there.
 */
package belnolor.belnolor.home.favorites

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import belnolor.belnolor.R
import belnolor.belnolor.compoundViews.SolidButton
import belnolor.belnolor.home.search.SearchActivity
import belnolor.belnolor.pickMaps.PickMapFragment
import belnolor.belnolor.pickMaps.PickMapType
import belnolor.belnolor.pickMaps.PickMapWrapper
import belnolor.belnolor.trip.Place_DTO

class ConfirmFavoriteFragment : Fragment() {
    private lateinit var favPlaceDto: Place_DTO.MyPlace
    private var mCallback: ConfirmFavoriteListener? = null
    private var mapFragment: PickMapFragment? = null
    private var isMapLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.confirm_favorite_layout, container, false)

        // The place is rebuilt from the string stored under PLACE_KEY; requireArguments throws if
        // the fragment has no arguments bundle.
        favPlaceDto = Place_DTO.MyPlace(requireArguments().getString(SearchActivity.PLACE_KEY))

        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        // Google Play services are preferred, and Huawei services are checked only when Google's
        // are not available, with 0 taken as the available result. If neither is available,
        // mapFragment stays null and the !! below throws.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP)
        }
        else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(requireContext()) == 0){
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP)
        }
        // The transaction uses the activity's fragment manager, so mainLayout is looked up in the
        // activity's view hierarchy rather than in this fragment's layout.
        transaction.replace(R.id.mainLayout,mapFragment!!)
        transaction.commit()


        val btn = v.findViewById<SolidButton>(R.id.addTV)
        // A true EXTRA_HOME gives the home icon with set_home; otherwise the work icon with
        // set_work.
        if(requireArguments().getBoolean(SearchActivity.EXTRA_HOME)) {
            var iconHome = ContextCompat.getDrawable(requireContext(), R.drawable.ic_home_eva)!!
            // SRC_IN paints the icon's shape in the white colour and keeps its transparency.
            iconHome.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(), R.color.whiteColor),
                PorterDuff.Mode.SRC_IN
            )
            btn.setButton(
                R.string.set_home,
                SolidButton.TextSize.MEDIUM,
                SolidButton.Type.PRIMARY,
                iconHome,
                null
            )
        }
        else{
            var iconHome = ContextCompat.getDrawable(requireContext(), R.drawable.ic_work_eva)!!
            iconHome.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(), R.color.whiteColor),
                PorterDuff.Mode.SRC_IN
            )
            btn.setButton(
                R.string.set_work,
                SolidButton.TextSize.MEDIUM,
                SolidButton.Type.PRIMARY,
                iconHome,
                null
            )
        }
        btn.setAllCaps(false)
        val closeIV = v.findViewById<ImageView>(R.id.closeIV)
        val favNameTV = v.findViewById<TextView>(R.id.favNameTV)
        val favDescTV = v.findViewById<TextView>(R.id.favDesc)
        favNameTV.text = favPlaceDto.primaryText()
        favDescTV.text = favPlaceDto.secondaryText()
        closeIV.setOnClickListener {
            requireActivity().onBackPressed()
        }


        btn.setOnClickListener {
            // Reports currentLocation and selectFromMap as false and takes selectBySearch from the
            // NEW_PLACE argument; when mCallback is null the tap does nothing.
            mCallback?.onPlaceSelected(favPlaceDto,false,false, requireArguments().getBoolean(SearchActivity.NEW_PLACE))
        }

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement ConfirmFavoriteListener makes the cast fail, and the
            // exception is thrown again with the context in its message.
            mCallback = context as ConfirmFavoriteListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement SearchListener")
        }

    }

    /**
     * Centres the camera on the place's coordinates, then shows it as the selection on the map.
     */
    fun onMapLoaded() {
        isMapLoaded = true
        mapFragment!!.animateCameraSearchMap(favPlaceDto.latitude, favPlaceDto.longitude)
        mapFragment!!.showSelectionSearchMap(favPlaceDto)
    }
}
