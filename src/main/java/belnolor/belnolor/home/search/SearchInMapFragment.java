/*
 * Lets the user choose a place either by typing into a search box that shows autocomplete
 * suggestions or by long-pressing the map, then confirms the choice and hands it to the host
 * activity. When the view is created, the fragment picks Google Play services or Huawei Mobile
 * Services and sets up the matching map fragment, place picker and suggestion source. Typed text
 * goes through a TextWatcher, either into the Google adapter or into a Huawei site query whose
 * results replace the list adapter. Location broadcasts seed the adapter bounds and the current
 * place until the first camera move unregisters the receiver. showSelectedLocation fills the card
 * from SearchActivity, and the confirm button stores the place and pops the back stack.
 */
package belnolor.belnolor.home.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.site.api.SearchResultListener;
import com.huawei.hms.site.api.SearchService;
import com.huawei.hms.site.api.SearchServiceFactory;
import com.huawei.hms.site.api.model.Coordinate;
import com.huawei.hms.site.api.model.QueryAutocompleteRequest;
import com.huawei.hms.site.api.model.QueryAutocompleteResponse;
import com.huawei.hms.site.api.model.SearchStatus;
import com.huawei.hms.site.api.model.Site;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.NewPlaceAutoCompleteAdapter;
import belnolor.belnolor.adapters.NewPlaceAutoCompleteHuaweiAdapter;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Receives suggestion taps from both autocomplete adapters and Enter presses from the search
 * field. The attached context must implement SearchListener, which onAttach checks.
 */
public class SearchInMapFragment extends Fragment implements NewPlaceAutoCompleteAdapter.PlaceAutoCompleteInterface, NewPlaceAutoCompleteHuaweiAdapter.PlaceAutoCompleteInterface, View.OnKeyListener {

    /**
     * Argument keys and values: if SEARCH_TYPE_KEY equals SEARCH_STARTING_POINT the hold_start
     * instruction is shown, and any other value shows hold_location.
     */
    public static String SEARCH_TYPE_KEY = "searchTypeKey";
    public static String SEARCH_DESTINATION = "searchDestination";
    public static String SEARCH_STARTING_POINT = "searchStart";
    public static String SEARCH_FAVORITE = "searchFavorite";
    private SearchListener mCallback;
    private String TAG = "SearchInMapFragment";
    private RecyclerView listSearchRV;
    private NewPlaceAutoCompleteAdapter mAutoAdapter;
    private LinearLayoutManager listSearchLayoutManager;
    private Toolbar toolbar;
    private MenuItem cancelMenuItem;
    private EditText mAutocompleteView;
    private ConstraintLayout containerMain;
    /**
     * Filled by showSelectedLocation and read by the confirm button and the suggestion-click
     * callbacks.
     */
    private Place_DTO.MyPlace selectedPlace;
    private Place_DTO.MyPlace currentPlace;
    private PickMapFragment mapFragment;
    private LinearLayout instructionLayout;
    private TextView instructionTV;
    private RelativeLayout searchLayout;
    private SolidButton addTV;
    private LinearLayout cardView;
    private TextView favNameTV, favDescTV;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Guards unregisterReceiver so the receiver is unregistered at most once per registration,
     * even though both onCameraMove and onDestroy call it.
     */
    private boolean isRegistered = false;
    /**
     * Set by onMapLoaded, and recomputed on each location broadcast as "no place selected yet".
     */
    private boolean isMapLoaded = false;
    private PickLatLng currentLatLng;
    PickPlaceFragment placeType;
    private ImageView poweredByGoogle, image;
    private BroadcastReceiver mServiceBroadcastReceiver;
    private SearchService searchService;
    private QueryAutocompleteRequest request;
    private NewPlaceAutoCompleteHuaweiAdapter mAutoHuaweiAdapter;
    private List<Site> sites;
    /**
     * True only when the Huawei branch was taken in onCreateView; it routes typed text to
     * getAutocomplete.
     */
    private boolean adapterHuawei = false;
    /**
     * True after a long-press and false after a suggestion is picked; the confirm button passes
     * it, and its negation, to onPlaceSelected.
     */
    private boolean selectedFromMap = false;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Non-empty text shows the suggestion list and the cancel item, and empty text hides
            // both.
            if (sequence.length() > 0) {
                if (mAutoAdapter != null) {
                    listSearchRV.setAdapter(mAutoAdapter);
                }
                // The Huawei adapter is installed after the Google one, so when adapterHuawei is
                // set it is the adapter the list shows.
                if (adapterHuawei) {
                    listSearchRV.setAdapter(mAutoHuaweiAdapter);
                }
                searchLayout.setVisibility(View.VISIBLE);
                cancelMenuItem.setVisible(true);
            } else {
                searchLayout.setVisibility(View.GONE);
                cancelMenuItem.setVisible(false);
            }
            // The Google adapter is given the full text on every change and fetches its own
            // suggestions.
            if (mAutoAdapter != null) {
                mAutoAdapter.sourceTextChanged(sequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Huawei queries are sent from afterTextChanged, so each edit triggers one site query.
            boolean b = adapterHuawei;
            if (b) {
                getAutocomplete(editable);
            }
        }
    };

    /**
     * Asks the Huawei site service for suggestions near the last known location, using a radius of
     * 3000 around it. If no location is known, no query is sent and the list keeps whatever it
     * showed before. Every successful response builds a new adapter from the returned sites.
     */
    public void getAutocomplete(CharSequence editable) {
        // Suggestions here come from Huawei, so the Google attribution is hidden.
        poweredByGoogle.setVisibility(View.GONE);
        Location mylocation = Utils.getLastLocation(getContext(), false);
        if (mylocation != null) {
            // The single request object from onCreateView is reused, and its query and location
            // are overwritten on each call.
            request.setQuery(editable.toString());
            Coordinate location = new Coordinate(mylocation.getLatitude(), mylocation.getLongitude());
            request.setLocation(location);
            request.setRadius(3000);
            searchService.queryAutocomplete(request, new SearchResultListener<QueryAutocompleteResponse>() {

                // Return search results upon a successful search.
                @Override
                public void onSearchResult(QueryAutocompleteResponse results) {
                    // A response with no sites leaves the current adapter and list unchanged.
                    if (results.getSites() != null) {
                        Log.d("RESULTADOS PLACES", String.valueOf(results.getSites()));
                        sites = Arrays.asList(results.getSites());
                        if (sites != null) {
                            mAutoHuaweiAdapter = new NewPlaceAutoCompleteHuaweiAdapter(getContext(),
                                    SearchInMapFragment.this, R.layout.view_placesearch,
                                    sites);
                            listSearchRV.setAdapter(mAutoHuaweiAdapter);
                            mAutoHuaweiAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Return the result code and description upon a search exception.
                @Override
                public void onSearchError(SearchStatus status) {
                    // Errors are only logged, so the previous suggestions stay on screen.
                    Log.e("SugError", "onSearchError is: " + status.getErrorCode());
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_map_fragment, container, false);
        this.setHasOptionsMenu(true);

        // Sets the root's top margin to the status-bar inset, so the toolbar is drawn below the
        // system bar instead of under it.
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int topInset = insets.getSystemWindowInsetTop();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = topInset;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        listSearchRV = v.findViewById(R.id.list_search);
        listSearchRV.setHasFixedSize(true);
        listSearchLayoutManager = new LinearLayoutManager(getContext());
        listSearchRV.setLayoutManager(listSearchLayoutManager);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Google is checked first, so on a device that has both services the Google map, places
        // and autocomplete are used.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            // The last location is stored as JSON with "lat" and "lng" keys. An empty default
            // means nothing has been saved yet, and a parse failure is only logged. In both cases
            // currentLatLng stays null.
            String lastLocationPrefs = getContext().getSharedPreferences(MyLocationService.LOCATION_PREFS, 0).getString(MyLocationService.LAST_LOCATION_KEY, "");
            if (!lastLocationPrefs.equals("")) {
                try {
                    JSONObject jsonLoc = new JSONObject(lastLocationPrefs);
                    currentLatLng = new PickLatLng(jsonLoc.getDouble("lat"), jsonLoc.getDouble("lng"));
                    // The callback stores the resolved place as currentPlace whenever it arrives.
                    PlacesUtils.getPlace(currentLatLng, true, getContext(), place -> {
                        currentPlace = place;
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With a saved location, the adapter is limited to bounds of 50000 around it.
            // Otherwise the adapter is created by the first location broadcast.
            if (currentLatLng != null) {
                mAutoAdapter = new NewPlaceAutoCompleteAdapter(getContext(), this,
                        R.layout.view_placesearch, Utils.getBounds(new Location("") {
                    {
                        setLatitude(currentLatLng.getLatitude());
                        setLongitude(currentLatLng.getLongitude());
                    }
                }, 50000));
                listSearchRV.setAdapter(mAutoAdapter);
            }
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            poweredByGoogle = v.findViewById(R.id.powered_by_google);
            // Same saved-location lookup as the Google branch, but read from the Huawei location
            // service's preferences.
            String lastLocationPrefs = getContext().getSharedPreferences(MyLocationServiceHuawei.LOCATION_PREFS, 0).getString(MyLocationServiceHuawei.LAST_LOCATION_KEY, "");
            if (!lastLocationPrefs.equals("")) {
                try {
                    JSONObject jsonLoc = new JSONObject(lastLocationPrefs);
                    currentLatLng = new PickLatLng(jsonLoc.getDouble("lat"), jsonLoc.getDouble("lng"));
                    PlacesUtils.getPlace(currentLatLng, true, getContext(), place -> {
                         currentPlace = place;
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            // The API key is URL-encoded as UTF-8 before the search service is created. UTF-8 is a
            // charset every Java platform must support.
            try {
                searchService = SearchServiceFactory.create(getActivity(),
                        URLEncoder.encode(getString(R.string.huawey_api_key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            // Created once and reused by every getAutocomplete call.
            request = new QueryAutocompleteRequest();
            adapterHuawei = true;
        }

        // Puts whichever map fragment was chosen above into mainLayout.
        transaction.replace(R.id.mainLayout, mapFragment);
        transaction.commit();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        addTV = v.findViewById(R.id.addTV);
        addTV.setButton(R.string.confirm, SolidButton.TextSize.MEDIUM);
        addTV.setAllCaps(false);
        // Confirm gives the place a documentID taken from the current time in milliseconds, saves
        // it only if PlacesUtils does not already have it, reports it to the host, then pops this
        // fragment off the back stack.
        addTV.setOnClickListener(v2 -> {
            selectedPlace.setDocumentID(String.valueOf(System.currentTimeMillis()));
            if (!PlacesUtils.hasPlace(selectedPlace, getContext())) {
                PlacesUtils.addPlace(selectedPlace, getContext());
            }
            mCallback.onPlaceSelected(selectedPlace, false, selectedFromMap, !selectedFromMap);
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        });

        containerMain = v.findViewById(R.id.container);
        cardView = v.findViewById(R.id.card_view);
        cardView.setVisibility(View.GONE);
        favNameTV = v.findViewById(R.id.favNameTV);
        favDescTV = v.findViewById(R.id.favDesc);

        // inflate search top
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        // The back arrow tells the host to dismiss this screen and hides the keyboard.
        toolbar.setNavigationOnClickListener(view -> {
            mCallback.onDismiss();
            Utils.hideKeyboard(view, getContext());
        });
        toolbar.inflateMenu(R.menu.cancel_menu);
        Menu menu = toolbar.getMenu();
        cancelMenuItem = menu.findItem(R.id.action_cancel);
        cancelMenuItem.setVisible(false);
        // Cancel clears the text, and through the watcher that hides the list and the cancel item.
        // It returns false for cancel and true for any other item.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_cancel:
                    mAutocompleteView.setText("");
                    break;
                default:
                    return true;
            }
            return false;
        });

        instructionLayout = v.findViewById(R.id.instructionLayout);
        instructionTV = v.findViewById(R.id.instructionTV);
        // Only a search type equal to SEARCH_STARTING_POINT picks hold_start. A missing key leaves
        // the layout's default text.
        if (getArguments() != null && getArguments().containsKey(SEARCH_TYPE_KEY)) {
            instructionTV.setText(getArguments().getString(SEARCH_TYPE_KEY).equals(SEARCH_STARTING_POINT) ? R.string.hold_start : R.string.hold_location);
        }
        instructionLayout.setVisibility(View.VISIBLE);

        searchLayout = v.findViewById(R.id.searchLayout);
        listSearchRV = v.findViewById(R.id.list_search);
        listSearchRV.setHasFixedSize(true);
        listSearchLayoutManager = new LinearLayoutManager(getContext());
        listSearchRV.setLayoutManager(listSearchLayoutManager);
        // The watcher is registered before any text is prefilled, so a prefilled value below also
        // starts a suggestion search.
        mAutocompleteView = (EditText) v.findViewById(R.id.searchET);
        mAutocompleteView.setOnKeyListener(this);
        mAutocompleteView.addTextChangedListener(textWatcher);
        // When editing an existing place, its text is put in the box and the cancel item is shown
        // so the user can clear it.
        if (getArguments() != null && getArguments().containsKey(SearchActivity.EXTRA_PLACE_EDIT)) {
            mAutocompleteView.setText(getArguments().getString(SearchActivity.EXTRA_PLACE_EDIT));
            cancelMenuItem.setVisible(true);
        }

        // The receiver must be built before registerReceiver, because registration passes the
        // mServiceBroadcastReceiver field.
        startBroadcast();
        registerReceiver();
        return v;
    }

    /**
     * Builds the receiver for "action-new-location" broadcasts, using the same service choice as
     * onCreateView: Google first, then Huawei.
     */
    private void startBroadcast() {
        this.mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        // Missing extras fall back to 0 for latitude and longitude.
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lng = intent.getDoubleExtra("lng", 0);
                        Location mylocation = Utils.parseIntentLocation(intent, context);
                        Utils.checkMyLocationPlace(mylocation, context);
                        // The Google adapter is created only once, on the first fix, when no saved
                        // location gave it bounds in onCreateView.
                        if (mAutoAdapter == null) { // init on location
                            mAutoAdapter = new NewPlaceAutoCompleteAdapter(getContext(),
                                    SearchInMapFragment.this, R.layout.view_placesearch,
                                    Utils.getBounds(new Location("") {
                                        {
                                            setLatitude(lat);
                                            setLongitude(lng);
                                        }
                                    }, 50000));
                            listSearchRV.setAdapter(mAutoAdapter);
                        }
                        try { //get current place and update ui
                            PlacesUtils.getPlace(new PickLatLng(lat, lng), true, getContext(), place -> {
                                if (place != null) {
                                    currentLatLng = new PickLatLng(lat, lng);
                                    currentPlace = place;
                                    // The camera follows the new location only while no place is
                                    // selected, so an update does not move the map away from a
                                    // selection.
                                    isMapLoaded = selectedPlace == null;
                                    if (isMapLoaded) {
                                        mapFragment.animateCameraSearchMap(currentPlace.getLocation().getLatitude(),
                                                currentPlace.getLocation().getLongitude());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lng = intent.getDoubleExtra("lng", 0);
                        Location mylocation = Utils.parseIntentLocation(intent, context);
                        Utils.checkMyLocationPlace(mylocation, context);
                        // The Huawei adapter is built here only once and only if getAutocomplete
                        // has already fetched sites. Otherwise the text watcher's queries create
                        // it.
                        if (mAutoHuaweiAdapter == null && sites!= null) { // init on location
                            mAutoHuaweiAdapter = new NewPlaceAutoCompleteHuaweiAdapter(getContext(),
                                    SearchInMapFragment.this, R.layout.view_placesearch,
                                    sites);
                            listSearchRV.setAdapter(mAutoHuaweiAdapter);
                        }
                        try { //get current place and update ui
                            PlacesUtils.getPlace(new PickLatLng(lat, lng), true, getContext(), place -> {
                                if (place != null) {
                                    currentLatLng = new PickLatLng(lat, lng);
                                    currentPlace = place;
                                    // Same rule as the Google branch: the camera recenters only
                                    // while selectedPlace is null.
                                    isMapLoaded = selectedPlace == null;
                                    if (isMapLoaded) {
                                        mapFragment.animateCameraSearchMap(currentPlace.getLocation().getLatitude(),
                                                currentPlace.getLocation().getLongitude());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        };
    }

    /**
     * Marks the receiver as registered, then registers it through the Utils helper with the
     * single-action filter below.
     */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(getContext(), this.mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Unregisters from the activity only if still registered, and clears the flag first so a
     * repeated call does nothing.
     */
    public void unregisterReceiver() {
        if (isRegistered) {
            isRegistered = false;
            getActivity().unregisterReceiver(this.mServiceBroadcastReceiver);
        }
    }

    /**
     * The filter matches only the "action-new-location" action that the receiver handles.
     */
    private IntentFilter getServiceIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action-new-location");
        return intentFilter;
    }

    /**
     * Unregisters here in case no camera move has already done it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Applies the default style and turns on the my-location layer and zoom controls on the
     * current map fragment.
     */
    public void loadMapStyleDefault() {
        mapFragment.loadMapStyleDefault();
        mapFragment.setMyLocationEnabled();
        mapFragment.setZoomControlsEnabled();
    }

    /**
     * Once the map is ready it is centered on currentLatLng, if one is known yet.
     */
    public void onMapLoaded() {
        isMapLoaded = true;
        if (currentLatLng != null) {
            mapFragment.animateCameraSearchMap(currentLatLng.getLatitude(), currentLatLng.getLongitude());
        }
    }

    /**
     * A marker tap shows the place card in place of the instructions.
     */
    public void onMarkerClick() {
        if (cardView.getVisibility() == View.GONE) {
            cardView.setVisibility(View.VISIBLE);
            instructionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The first camera move stops location updates, so later fixes no longer recenter a map the
     * user is moving.
     */
    public void onCameraMove() {
        if (isRegistered) {
            unregisterReceiver();
        }
    }

    /**
     * A map tap swaps the card back for the instructions.
     */
    public void OnMapClick() {
        if (cardView.getVisibility() == View.VISIBLE) {
            cardView.setVisibility(View.GONE);
            instructionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A long-press marks the selection as coming from the map and asks the map fragment to draw
     * the pressed position.
     */
    public void onMapLongClick() {
        selectedFromMap = true;
        mapFragment.drawSelectedPositionOnSearchMap();
    }

    /**
     * Reads the selected place from the SearchActivity host and shows its texts in the card. The
     * watcher is removed while the box text is set, so that setText neither reopens the list nor
     * sends a new query.
     */
    public void  showSelectedLocation() {
        instructionLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        if (getActivity() != null) {
            selectedPlace = ((SearchActivity)getActivity()).getLocation();
            cardView.setVisibility(View.VISIBLE);
            favNameTV.setText(selectedPlace.primaryText());
            favDescTV.setText(selectedPlace.secondaryText());
            mAutocompleteView.removeTextChangedListener(textWatcher);
            mAutocompleteView.setText(selectedPlace.primaryText());
            mAutocompleteView.addTextChangedListener(textWatcher);
        }
    }

    private Place_DTO.MyPlace getPlace_DTO(Place place) {
        return new Place_DTO.MyPlace(place);
    }

    /**
     * Fails fast with a ClassCastException naming the context if the host does not implement
     * SearchListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (SearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SearchListener");
        }
    }

    /**
     * Resolves the tapped Google prediction through placeType and shows the result on the map. The
     * zoom uses selectedPlace, not the callback's place, and only happens once the map is loaded
     * and a place has been selected.
     */
    @Override
    public void onPlaceClick(List<AutocompletePrediction> mResultList,
                             int position) {
        AutocompletePrediction autocomplete = mAutoAdapter.getItem(position);

        placeType.searchItem(autocomplete,getContext());
        placeType.searchPlaceMap(place -> {
            selectedFromMap = false;
            mapFragment.showSelectionSearchMap(place);
            if (isMapLoaded && selectedPlace != null) {
                mapFragment.searchMapLatLngZoom(selectedPlace.getLocation().getLatitude(),
                        selectedPlace.getLocation().getLongitude());
            }
        });
    }

    /**
     * Enter on key-down, or a key code equal to the search or done IME action, searches the first
     * suggestion. Google suggestions are checked before Huawei ones, and with no suggestions only
     * the keyboard is hidden. These keys are always reported as handled.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH) ||
                (keyCode == EditorInfo.IME_ACTION_DONE) ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            Utils.hideKeyboard(v, getContext());

            if (mAutoAdapter != null && mAutoAdapter.getItemCount() > 0) {
                AutocompletePrediction autocomplete = mAutoAdapter.getItem(0);

                placeType.searchItem(autocomplete, getContext());
            } else if (mAutoHuaweiAdapter != null && mAutoHuaweiAdapter.getItemCount() > 0){
                Site site = mAutoHuaweiAdapter.getItem(0);
                placeType.searchItem(site, getContext());
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Huawei counterpart of onPlaceClick: the tapped site is resolved through placeType, and the
     * map zooms under the same isMapLoaded and selectedPlace conditions.
     */
    @Override
    public void onPlaceHuaweiClick(List<Site> mResultList, int position) {
        Site autocomplete = mAutoHuaweiAdapter.getItem(position);

        placeType.searchItem(autocomplete,getContext());
        placeType.searchPlaceMap(place -> {
            selectedFromMap = false;
            mapFragment.showSelectionSearchMap(place);
            if (isMapLoaded && selectedPlace != null) {
                mapFragment.searchMapLatLngZoom(selectedPlace.getLocation().getLatitude(),
                        selectedPlace.getLocation().getLongitude());
            }
        });
    }
}
