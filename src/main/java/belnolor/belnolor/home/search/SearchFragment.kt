/*
 * Lets the user type an address and pick a place from autocomplete suggestions, the recent places,
 * the current location or the map, and reports the choice to the host through SearchListener.
 * onCreateView wires the views, the search bar and the two lists, then picks a provider. Google
 * Play services come first, with NewPlaceAutoCompleteAdapter bounded around the last location;
 * otherwise Huawei Mobile Services are used, with a SearchService queried after each edit.
 * Suggestion taps and the Enter key go through placeType.searchItem, whose listeners feed
 * addNewPlace. The home and work flags from the arguments send recent-list picks to
 * confirmSelected instead of onPlaceSelected.
 */
package belnolor.belnolor.home.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.site.api.SearchResultListener
import com.huawei.hms.site.api.SearchService
import com.huawei.hms.site.api.SearchServiceFactory
import com.huawei.hms.site.api.model.Coordinate
import com.huawei.hms.site.api.model.QueryAutocompleteRequest
import com.huawei.hms.site.api.model.QueryAutocompleteResponse
import com.huawei.hms.site.api.model.SearchStatus
import com.huawei.hms.site.api.model.Site

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Arrays

import belnolor.belnolor.R
import belnolor.belnolor.adapters.NewPlaceAutoCompleteAdapter
import belnolor.belnolor.adapters.NewPlaceAutoCompleteHuaweiAdapter
import belnolor.belnolor.compoundViews.SearchApp
import belnolor.belnolor.pickPlaces.PickLatLng
import belnolor.belnolor.pickPlaces.PickPlaceFragment
import belnolor.belnolor.pickPlaces.PickPlaceType
import belnolor.belnolor.pickPlaces.PickPlaceWrapper
import belnolor.belnolor.trip.MyLocation
import belnolor.belnolor.trip.Place_DTO
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem
import belnolor.belnolor.utils.PlacesUtils
import belnolor.belnolor.utils.Utils

/**
 * Lets the user search for a place and pick it from the autocomplete list,
 * the recent places, the current location or the map
 */
class SearchFragment : Fragment(), NewPlaceAutoCompleteAdapter.PlaceAutoCompleteInterface, NewPlaceAutoCompleteHuaweiAdapter.PlaceAutoCompleteInterface,
    View.OnKeyListener {

  /**
   * Host activity, cast in onAttach; every selection result leaves the fragment through it.
   */
  private lateinit var mCallback: SearchListener
  /**
   * Stays null when Play services are missing or no last location exists; the null checks on it
   * decide which provider handles typing and Enter.
   */
  private var mAutoAdapter: NewPlaceAutoCompleteAdapter? = null
  /**
   * Rebuilt from scratch on each Huawei autocomplete response, so it is null until the first
   * response arrives.
   */
  private var mAutoHuaweiAdapter: NewPlaceAutoCompleteHuaweiAdapter? = null

  private lateinit var listSearchRV: RecyclerView
  private lateinit var listSearchLayoutManager: LinearLayoutManager

  private lateinit var recentRV: RecyclerView

  /**
   * Assigned only when Huawei Mobile Services are available, like request below; on the Google
   * path they are never initialized.
   */
  private lateinit var searchService: SearchService
  private lateinit var request: QueryAutocompleteRequest
  private var searchBar: SearchApp? = null

  private lateinit var loadMoreTV: TextView
  private lateinit var searchLayout: RelativeLayout
  private lateinit var recentLayout: TextView
  private lateinit var moreOptionsTV: TextView
  private lateinit var yourLocLayout: TextView
  private lateinit var chooseMapLayout: TextView

  /**
   * True once the Huawei path is chosen; it gates the query in afterTextChanged and the adapter
   * swap in handleTextChange.
   */
  private var adapterHuawei = false

  /**
   * Assigned only in getLocation, for whichever services check succeeds first.
   */
  private lateinit var placeType: PickPlaceFragment

  /**
   * Read once in getLocation; selectCurrentLocation does nothing while it is null.
   */
  private var lastLocation: Location? = null

  /**
   * Set from the arguments in initView; because of the else-if, at most one of home and work is
   * true.
   */
  private var home = false
  private var work = false

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    val view = inflater.inflate(R.layout.fragment_search, container, false)
    // initView must run before searchBar: prefilled text fires handleTextChange, which touches
    // searchLayout, and getLocation needs listSearchRV from setupRecyclerViews.
    initView(view)
    searchBar(view)
    setupRecyclerViews(view)
    setupHuaweiSearchService()
    getLocation()
    return view
  }

  private fun getLocation() {
    // A result of 0 is the success code, so Google is preferred whenever Play services are usable.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == 0){
      placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE)
      lastLocation = Utils.getLastLocation(context, false)
      if(lastLocation != null) {
        mAutoAdapter = NewPlaceAutoCompleteAdapter(context, this, R.layout.view_placesearch,
            Utils.getBounds(object : Location("") {
              init {
                latitude = (lastLocation as MyLocation).latitude
                longitude = (lastLocation as MyLocation).longitude
              }
            }, 50000))
        listSearchRV.adapter = mAutoAdapter
      }
    } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0){
        lastLocation = Utils.getLastLocation(context, false)
        placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE)
        try {
          // The key is URL-encoded as UTF-8, a charset every Java runtime supports, so the catch
          // below is not expected to run.
          searchService = SearchServiceFactory.create(
              activity,
              URLEncoder.encode(getString(R.string.huawey_api_key), "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
          e.printStackTrace()
        }
        request = QueryAutocompleteRequest()
        adapterHuawei = true
    }
  }

  private fun initView(view: View) {
    searchBar = view.findViewById(R.id.searchBar)
    loadMoreTV = view.findViewById(R.id.loadMoreTV)
    searchLayout = view.findViewById(R.id.searchLayout)
    // Load more asks RecentSearch for the full recent list instead of the short one.
    loadMoreTV.setOnClickListener { fillAdapter(true) }
    recentLayout = view.findViewById(R.id.recentsLayout)
    moreOptionsTV = view.findViewById(R.id.moreOptionsTV)

    yourLocLayout = view.findViewById(R.id.yourLocLayout)
    yourLocLayout.setOnClickListener {
      selectCurrentLocation()
    }

    chooseMapLayout = view.findViewById(R.id.chooseMapLayout)
    chooseMapLayout.setOnClickListener {
      // The keyboard is hidden before the host switches to map picking.
      Utils.hideKeyboard(it, context)
      mCallback.searchInMap()
    }

    val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
    toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.mipmap.ic_close_dark_eva, null)
    toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

    view.setOnApplyWindowInsetsListener { _, insets ->
      val topMargin = insets.systemWindowInsetTop
      val params = view.layoutParams as ViewGroup.MarginLayoutParams
      params.topMargin = topMargin
      view.layoutParams = params
      insets
    }

    val bundle = requireArguments()
    val toolbarTitle = view.findViewById<TextView>(R.id.toolbarTitle)
    // Favorites is the default title. Only the presence of the keys matters, and EXTRA_HOME wins
    // when both are present.
    toolbarTitle.setText(R.string.favorites)
    if(bundle.containsKey(SearchActivity.EXTRA_HOME)){
      toolbarTitle.setText(R.string.set_home)
      home = true
    } else if(bundle.containsKey(SearchActivity.EXTRA_WORK)){
      toolbarTitle.setText(R.string.set_work)
      work = true
    }

    if(bundle.containsKey(SearchActivity.EXTRA_SHOW_MY_LOCATION)){
      val show = bundle.getBoolean(SearchActivity.EXTRA_SHOW_MY_LOCATION)
      // Visibility changes only when the key is present; otherwise the layout's own default stays.
      yourLocLayout.visibility = if(show) View.VISIBLE else View.GONE
    }

  }
  private fun searchBar(view: View) {
    val app = view.findViewById<SearchApp>(R.id.searchBar)
    app.setIcon(ContextCompat.getDrawable(context!!, R.drawable.ic_search), true)
    val clearIV = app.getRightIcon()
    // setLabel returns the inner EditText that all listeners below attach to.
    val text: EditText = app.setLabel(R.string.enter_address, -1)

    if(requireArguments().containsKey(SearchActivity.EXTRA_PLACE_EDIT)){
      // This runs before setupHuaweiSearchService and getLocation, so adapterHuawei is still false
      // and mAutoAdapter still null; the prefilled text shows the search layout but sends no
      // query.
      text.setText(requireArguments().getString(SearchActivity.EXTRA_PLACE_EDIT))
    }
    text.setOnKeyListener(this)
    text.addTextChangedListener(object : TextWatcher {
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        handleTextChange(s, clearIV)
      }
      override fun afterTextChanged(editable: Editable) {
        // Fires on every edit, including clearing to empty, sending one Huawei query per change.
        if(adapterHuawei) getAutocomplete(editable)
      }
      override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
    })

    // Clearing goes through the watcher, which hides the clear icon and the suggestion list.
    clearIV.setOnClickListener { v: View? -> text.setText("") }
  }

  private fun setupRecyclerViews(view: View) {
    listSearchRV = view.findViewById(R.id.list_search)
    listSearchRV.setHasFixedSize(true)
    listSearchLayoutManager = LinearLayoutManager(context)
    listSearchRV.layoutManager = listSearchLayoutManager

    recentRV = view.findViewById(R.id.recentRV)
    recentRV.setHasFixedSize(true)
    recentRV.layoutManager = LinearLayoutManager(context)
    recentRV.itemAnimator = DefaultItemAnimator()
    val ResourcesIMG: Drawable? = ContextCompat.getDrawable(context!!, R.drawable.shape_basic500_divider)
    recentRV.addItemDecoration(
        DividerItemDecorationWithoutLastItem(
            ResourcesIMG))
    // The recent list starts in its short form; loadMoreTV expands it.
    fillAdapter(false)
  }

  private fun setupHuaweiSearchService(){
    if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0) {
      try {
        searchService = SearchServiceFactory.create(
            activity,
            URLEncoder.encode(getString(R.string.huawey_api_key), "UTF-8"))
      } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
      }
      request = QueryAutocompleteRequest()
      adapterHuawei = true
    }
  }

  /**
   * Example: typing "a" gives length 1, showing the clear icon and the list; deleting back to ""
   * hides both. The Huawei check comes second, so its adapter wins, and before the first response
   * that adapter is still null.
   */
  private fun handleTextChange(s: CharSequence, clearIV: ImageView) {
    if (s.length > 0) {
      clearIV.visibility = View.VISIBLE
      if (mAutoAdapter != null) listSearchRV.adapter = mAutoAdapter
      if (adapterHuawei) listSearchRV.adapter = mAutoHuaweiAdapter

      this.searchLayout.visibility = View.VISIBLE
    } else {
      clearIV.visibility = View.GONE
      searchLayout.visibility = View.GONE
    }
    // The Google adapter is told about every change, including the empty string.
    if (mAutoAdapter != null) mAutoAdapter?.sourceTextChanged(s.toString())
  }

  private fun selectCurrentLocation(){
      // PlacesUtils.getPlace turns the coordinates into a place, which is passed straight to
      // confirmSelected.
      lastLocation?.let { PlacesUtils.getPlace(PickLatLng(it.latitude, it.longitude),
          false, context) { myPlace -> mCallback.confirmSelected(myPlace, true,"")}}
  }

  fun getAutocomplete(text: CharSequence) {
      // Reads a fresh last location rather than lastLocation; with no fix it returns silently and
      // no suggestions appear.
      val location = Utils.getLastLocation(context, false) ?: return
      request.query = text.toString()
      val site = Coordinate(location.latitude, location.longitude)
      request.location = (site)
      // The query is centred on the device position with a radius of 3000.
      request.radius = (3000)
      searchService.queryAutocomplete(request, object : SearchResultListener<QueryAutocompleteResponse> {
        override fun onSearchResult(results: QueryAutocompleteResponse) {
          // A response without sites leaves the previous suggestions on screen.
          if (results.sites == null) {
            return
          }
          val mSiteList = Arrays.asList(*results.sites)
          Log.d("SIZE SITES", results.sites.size.toString())
          // Each response gets a new adapter that replaces the list contents, so results from an
          // older query can overwrite a newer one if they arrive later.
          mAutoHuaweiAdapter = NewPlaceAutoCompleteHuaweiAdapter(context,
              this@SearchFragment, R.layout.view_placesearch, mSiteList)
          listSearchRV.adapter = mAutoHuaweiAdapter
          mAutoHuaweiAdapter!!.notifyDataSetChanged()
        }

        override fun onSearchError(status: SearchStatus) {
          // Errors are only logged; the list keeps its previous results.
          Log.e("SugError", "onSearchError is: " + status.errorCode)
        }
      })

  }

  private fun fillAdapter(loadAll: Boolean) {
    val instance = RecentSearch.getInstance()
    // RecentSearch is a shared instance that fills recentRV and toggles the given views; the
    // lambda receives the shown places and the tapped index.
    instance.fillAdapter(loadAll, recentRV, recentLayout, loadMoreTV, moreOptionsTV
    ) { places: List<Place_DTO.MyPlace?>, pos: Int ->
      if (places.isNotEmpty() && places.size > pos) {
        if (!home && !work)
          // In plain favorites mode the pick goes to onPlaceSelected, with the last flag false,
          // unlike addNewPlace.
          mCallback.onPlaceSelected(places[pos], false, false, false)
        else {
          mCallback.confirmSelected(places[pos], false, if(home) SearchActivity.EXTRA_HOME else SearchActivity.EXTRA_WORK)
        }
      }
    }
  }

  private fun addNewPlace(recentDto: Place_DTO.MyPlace?) {
    if (recentDto !=null) {
      // A new place gets the current time in milliseconds as its id before it is stored; a null
      // place is still forwarded to the callback.
      recentDto.documentID = System.currentTimeMillis().toString()
      if (context != null) {
        PlacesUtils.addPlace(recentDto, context)
      }
    }
    mCallback.onPlaceSelected(recentDto, false, false, true)
  }

  /**
   * If the user selects directly a place from the upper list
   */
  override fun onPlaceClick(mResultList: List<AutocompletePrediction>, position: Int) {
    val item = mResultList[position]
    placeType.searchItem(item, context)
    // Both listeners end in addNewPlace: a recent hit passes its stored place, and a new result is
    // first wrapped in Place_DTO.MyPlace.
    placeType.setRecentPlaceListener { recentDto -> addNewPlace(recentDto) }
    placeType.setNewPlaceListener { myPlace -> addNewPlace(Place_DTO.MyPlace(myPlace)) }
  }

  /**
   * When the user confirms the query from the keyboard, searches the first
   * autocomplete result
   */
  override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
    // && binds tighter than ||, so Enter counts only on ACTION_DOWN, while the two IME constants
    // are compared with the key code as is. A match consumes the key.
    return if (keyCode == EditorInfo.IME_ACTION_SEARCH ||
        keyCode == EditorInfo.IME_ACTION_DONE ||
        event.action == KeyEvent.ACTION_DOWN &&
        event.keyCode == KeyEvent.KEYCODE_ENTER) {
      // Perform action on key press
      Utils.hideKeyboard(v, context)
      placeType.setRecentPlaceListener { recentDto -> addNewPlace(recentDto) }
      placeType.setNewPlaceListener { myPlace -> addNewPlace(Place_DTO.MyPlace(myPlace)) }
      // The first Google suggestion wins, and the early return keeps the Huawei list from being
      // searched too; with no suggestions at all, the key is still consumed.
      if (mAutoAdapter != null && mAutoAdapter!!.itemCount > 0) {
        placeType.searchItem(mAutoAdapter!!.getItem(0), context)
        return true
      }
      if (mAutoHuaweiAdapter != null && mAutoHuaweiAdapter!!.itemCount > 0) {
        placeType.searchItem(mAutoHuaweiAdapter!!.getItem(0), context)
      }
      true
    } else false
  }

  override fun onPlaceHuaweiClick(mResultList: List<Site>, position: Int) {
    val currentSite = mResultList[position]
    // Huawei counterpart of onPlaceClick: the tapped Site is resolved through the same listeners
    // into addNewPlace.
    placeType.searchItem(currentSite, context)
    placeType.setRecentPlaceListener { recentDto -> addNewPlace(recentDto) }
    placeType.setNewPlaceListener { myPlace -> addNewPlace(Place_DTO.MyPlace(myPlace)) }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    try {
      // The host must implement SearchListener; a failed cast is rethrown with a message naming
      // the context.
      mCallback = context as SearchListener
    } catch (e: ClassCastException) {
      throw ClassCastException(context.toString() + " must implement SearchListener")
    }
  }
}
