/*
 * Hosts a map screen for picking a route point, choosing Google Play services or, failing that,
 * Huawei Mobile Services when the view is created, and wiring in the matching map fragment, place
 * helper and autocomplete source. Typed text goes to the suggestion list, and the last known
 * position comes from shared preferences. Later positions arrive through "action-new-location"
 * broadcasts, which recenter the map until the camera moves. A place is chosen from a suggestion,
 * the Enter key or a long press on the map. showSelectedLocation then fills a card from the
 * hosting RoutesSearchActivity, and the confirm button saves the place and reports it to the
 * RoutesSearchListener host.
 */
package belnolor.belnolor.home.routes.routesSearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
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
import belnolor.belnolor.home.search.SearchActivity;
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

public class RoutesSearchInMapFragment extends Fragment implements NewPlaceAutoCompleteAdapter.PlaceAutoCompleteInterface, NewPlaceAutoCompleteHuaweiAdapter.PlaceAutoCompleteInterface, View.OnKeyListener {

    private String TAG = "SearchInMapFragment";

    private RecyclerView listSearchRV;
    private EditText mAutocompleteView;
    private RelativeLayout searchLayout;
    private LinearLayoutManager listSearchLayoutManager;

    /**
     * The Google adapter is built only on the Google branch, in onCreateView or the location
     * receiver, and the Huawei one only from Huawei search results; code that uses them checks the
     * Google one first.
     */
    private NewPlaceAutoCompleteAdapter mAutoAdapter;
    private NewPlaceAutoCompleteHuaweiAdapter mAutoHuaweiAdapter;

    private PickMapFragment mapFragment;
    private PickPlaceFragment placeType;

    /**
     * Device position and its resolved place, filled from saved preferences or location
     * broadcasts; currentPlace is set later by an asynchronous lookup.
     */
    private PickLatLng currentLatLng;
    private Place_DTO.MyPlace currentPlace;
    /**
     * Set only by showSelectedLocation; the confirm button reads it without a null check, so it
     * must be filled before confirming.
     */
    private Place_DTO.MyPlace selectedPlace;

    private ImageView image;
    private SolidButton addTV;

    /**
     * Guards unregisterReceiver, which both onCameraMove and onDestroy call, so the receiver is
     * unregistered once at most.
     */
    private boolean isRegistered = false;
    /**
     * Set by onMapLoaded; until then location broadcasts update state without moving the camera.
     */
    private boolean isMapLoaded = false;

    private String lastLocation;
    private SharedPreferences locationPrefs;
    private MenuItem cancelMenuItem;
    private LinearLayout cardView;
    private ImageView poweredByGoogle;
    private TextView favNameTV;
    private TextView favDescTV;
    private RoutesSearchListener mCallback;
    private LinearLayout instructionLayout;
    private TextView instructionTV;
    /**
     * Argument key and its possible values; only SEARCH_STARTING_POINT is compared in this code,
     * and any other value gets the generic instruction text.
     */
    public static String SEARCH_TYPE_KEY = "searchTypeKey";
    public static String SEARCH_STARTING_POINT = "searchStart";
    public static String SEARCH_DESTINATION = "searchDestination";
    public static String SEARCH_FAVORITE = "searchFavorite";


    /**
     * Drives the suggestion list from the search field; removed and re-added around programmatic
     * text changes in showSelectedLocation.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() >= 0) {
                // Re-attaches whichever adapter exists, preferring the Google one, and shows the
                // list and cancel item while typing.
                if (mAutoAdapter != null) {
                    listSearchRV.setAdapter(mAutoAdapter);
                } else if (mAutoHuaweiAdapter != null) {
                    listSearchRV.setAdapter(mAutoHuaweiAdapter);
                }
                searchLayout.setVisibility(View.VISIBLE);
                cancelMenuItem.setVisible(true);
            } else {
                searchLayout.setVisibility(View.GONE);
                cancelMenuItem.setVisible(false);
            }
            // The Google adapter filters on the text itself, while the Huawei path runs a network
            // query in afterTextChanged.
            if (mAutoAdapter != null) {
                mAutoAdapter.sourceTextChanged(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // adapterHuawei is set only after the Huawei branch has created searchService and
            // request, so this runs only once both exist.
            if (adapterHuawei) {
                getAutocomplete(s);
            }
        }
    };

    private BroadcastReceiver mServiceBroadcastReceiver;
    private Toolbar toolbar;

    /**
     * True only when Huawei services were chosen in onCreateView.
     */
    private boolean adapterHuawei = false;
    private SearchService searchService;

    /**
     * Last Huawei results, kept so the location receiver can build an adapter from them.
     */
    private List<Site> sites;

    /**
     * Sends the text as a Huawei autocomplete query biased to a 5000 m radius around the last
     * location; with no known location nothing is sent and the list keeps its current contents.
     */
    public void getAutocomplete(CharSequence s) {
        // Hides the Google attribution because these results come from the Huawei service.
        poweredByGoogle.setVisibility(View.GONE);

        Location currentLocation = Utils.getLastLocation(getContext(), false);
        if (currentLocation != null) {
            // The single request object is reused, so query and location are overwritten on each
            // call.
            request.setQuery(s.toString());
            Coordinate aCoordinate = new Coordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
            request.setLocation(aCoordinate);
            request.setRadius(5000);
            searchService.queryAutocomplete(request, new SearchResultListener<QueryAutocompleteResponse>() {

                @Override
                public void onSearchResult(QueryAutocompleteResponse results) {
                    // Each response replaces the adapter with a new one over the returned sites; a
                    // response without sites leaves the previous suggestions shown.
                    if (results.getSites() != null) {
                        sites = Arrays.asList(results.getSites());
                        if (sites != null) {
                            mAutoHuaweiAdapter = new NewPlaceAutoCompleteHuaweiAdapter(getContext(), RoutesSearchInMapFragment.this, R.layout.view_placesearch, sites);
                            listSearchRV.setAdapter(mAutoHuaweiAdapter);
                            mAutoHuaweiAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onSearchError(SearchStatus status) {
                    // Errors are only logged, and the previous suggestions stay on screen.
                    Log.e("SugError", "onSearchError is: " + status.getErrorCode());
                }
            });
        }
    }

    /**
     * Created once on the Huawei branch and reused by every getAutocomplete call.
     */
    private QueryAutocompleteRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_map_fragment, container, false);
        setHasOptionsMenu(true);
        poweredByGoogle = view.findViewById(R.id.powered_by_google);
        listSearchRV = (RecyclerView) view.findViewById(R.id.list_search);
        listSearchRV.setHasFixedSize(true);
        listSearchLayoutManager = new LinearLayoutManager(this.getContext());
        listSearchRV.setLayoutManager(listSearchLayoutManager);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Google Play services are checked first, so a device with both services uses the Google
        // map, places and adapter.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            mapFragment =
                    PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeType =
                    PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);

            locationPrefs = getContext()
                    .getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE);
            // The saved location is a JSON string with "lat" and "lng" keys, and an empty string
            // means none was stored; a parse failure is only logged and leaves currentLatLng null.
            lastLocation = locationPrefs.getString(MyLocationService.LAST_LOCATION_KEY, "");
            if (!lastLocation.equals("")) {
                try {
                    JSONObject lastLocationObject = new JSONObject(lastLocation);
                    currentLatLng = new PickLatLng(lastLocationObject.getDouble("lat"), lastLocationObject.getDouble("lng"));
                    // Resolves the saved position to a place asynchronously; currentPlace is
                    // assigned when the callback runs, not before this method returns.
                    PlacesUtils.getPlace(currentLatLng, true, getContext(), place -> {
                        this.currentPlace = place;
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Without a saved location no adapter is made here; the location receiver creates it
            // on the first broadcast instead.
            if (currentLatLng != null) {
                mAutoAdapter = new NewPlaceAutoCompleteAdapter(getContext(), this, R.layout.view_placesearch, Utils.getBounds(new Location("") {{
                    setLatitude(currentLatLng.getLatitude());
                    setLongitude(currentLatLng.getLongitude());
                }}, 50000));
                listSearchRV.setAdapter(mAutoAdapter);
            }
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            // No adapter is built on this branch; getAutocomplete creates one from the first
            // search results.
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);

            locationPrefs = getContext()
                    .getSharedPreferences(MyLocationServiceHuawei.LOCATION_PREFS, Context.MODE_PRIVATE);
            lastLocation = locationPrefs.getString(MyLocationServiceHuawei.LAST_LOCATION_KEY, "");
            if (!lastLocation.equals("")) {
                try {
                    JSONObject lastLocationObject = new JSONObject(lastLocation);
                    currentLatLng = new PickLatLng(lastLocationObject.getDouble("lat"), lastLocationObject.getDouble("lng"));
                    PlacesUtils.getPlace(currentLatLng, true, getContext(), place -> {
                        this.currentPlace = place;
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The key is URL-encoded as UTF-8 before the service is created; UTF-8 is always
                // supported in Java, so the catch is not expected to run.
                searchService = SearchServiceFactory.create(getActivity(), URLEncoder.encode(getString(R.string.huawey_api_key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            request = new QueryAutocompleteRequest();
            // Set last, after searchService and request, which afterTextChanged relies on.
            adapterHuawei = true;
        }
        // Places the chosen map fragment into mainLayout through the activity's fragment manager;
        // commit applies it asynchronously.
        transaction.replace(R.id.mainLayout, mapFragment);
        transaction.commit();

        FrameLayout mainLayout = (FrameLayout) view.findViewById(R.id.mainLayout);
        mainLayout.setPadding(0, 0, 0, 0);
        addTV = view.findViewById(R.id.addTV);
        addTV.setButton(R.string.confirm, SolidButton.TextSize.MEDIUM);
        addTV.setAllCaps(false);
        addTV.setOnClickListener(v -> {
            // Gives the place a document ID from the current time in milliseconds and stores it
            // only if PlacesUtils does not already hold it.
            selectedPlace.setDocumentID(String.valueOf(System.currentTimeMillis()));
            if (!PlacesUtils.hasPlace(selectedPlace, getContext())) {
                PlacesUtils.addPlace(selectedPlace, getContext());
            }
            // Pops this screen before notifying the host; the last two flags are selectedFromMap
            // and its negation, so exactly one of them is true.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            mCallback.onPlaceSelected(selectedPlace,null, false, false,selectedFromMap, !selectedFromMap);
        });
        cardView = view.findViewById(R.id.card_view);
        cardView.setVisibility(View.GONE);
        favNameTV = view.findViewById(R.id.favNameTV);
        favDescTV = view.findViewById(R.id.favDesc);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        // Back navigation tells the host to dismiss and hides the keyboard.
        toolbar.setNavigationOnClickListener(view1 -> {
                    mCallback.onDismiss(true);
                    Utils.hideKeyboard(view1, getContext());
                }
        );

        toolbar.inflateMenu(R.menu.cancel_menu);
        cancelMenuItem = toolbar.getMenu().findItem(R.id.action_cancel);
        cancelMenuItem.setVisible(false);
        // Cancel clears the query, which fires the text watcher again; it returns false for cancel
        // and true for any other item.
        toolbar.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_cancel:
                    mAutocompleteView.setText("");
                    return false;
            }
            return true;
        });

        instructionLayout = view.findViewById(R.id.instructionLayout);
        instructionTV = view.findViewById(R.id.instructionTV);
        // A starting-point search shows the start hint and any other type the generic hint;
        // without the argument the layout's own text stays.
        if (getArguments() != null && getArguments().containsKey(SEARCH_TYPE_KEY)) {
            String searchType = getArguments().getString(SEARCH_TYPE_KEY);
            instructionTV.setText(
                    searchType.equals(SEARCH_STARTING_POINT) ? R.string.hold_start :
                            R.string.hold_location
            );
        }
        instructionLayout.setVisibility(View.VISIBLE);
        searchLayout = (RelativeLayout) view.findViewById(R.id.searchLayout);
        mAutocompleteView = (EditText) view
                .findViewById(R.id.searchET);

        mAutocompleteView.setOnKeyListener(this);
        // The watcher is added before the prefilled text below is set, so an edited place
        // immediately triggers a search.
        mAutocompleteView.addTextChangedListener(textWatcher);
        if (getArguments() != null && getArguments().containsKey(SearchActivity.EXTRA_PLACE_EDIT)) {
            String location = getArguments().getString(SearchActivity.EXTRA_PLACE_EDIT);
            mAutocompleteView.setText(location);
            cancelMenuItem.setVisible(true);
        }

        // The receiver must be built before registering, since registerReceiver passes the field
        // as it stands.
        startBroadcast();
        registerReceiver();
        return view;
    }

    /**
     * Builds the location receiver, which checks for Google services on each broadcast and for
     * Huawei services only when Google ones are missing; a missing "lat" or "lng" extra reads as
     * 0.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        double latitude = intent.getDoubleExtra("lat", 0);
                        double longitude = intent.getDoubleExtra("lng", 0);
                        Utils.checkMyLocationPlace(Utils.parseIntentLocation(intent, context), context);
                        // Creates the Google adapter on the first location if no saved location
                        // produced one, bounded around the received position.
                        if (mAutoAdapter == null) {
                            mAutoAdapter = new NewPlaceAutoCompleteAdapter(getContext(), RoutesSearchInMapFragment.this, R.layout.view_placesearch, Utils.getBounds(new Location("") {{
                                setLatitude(latitude);
                                setLongitude(longitude);
                            }}, 50000));
                            listSearchRV.setAdapter(mAutoAdapter);
                        }
                        try {
                            // Only a non-null resolved place updates the current position, and the
                            // camera moves only once the map is loaded and nothing is selected
                            // yet, so a chosen place is not panned away from.
                            PlacesUtils.getPlace(new PickLatLng(latitude, longitude), true, getContext(), place -> {
                                if (place != null) {
                                    currentLatLng = new PickLatLng(latitude, longitude);
                                    currentPlace = place;
                                    if (isMapLoaded && selectedPlace == null) {
                                        mapFragment.animateCameraSearchMap(currentLatLng.getLatitude(), currentLatLng.getLongitude());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        double latitude = intent.getDoubleExtra("lat", 0);
                        double longitude = intent.getDoubleExtra("lng", 0);
                        Utils.checkMyLocationPlace(Utils.parseIntentLocation(intent, context), context);
                        // A Huawei adapter can be built here only if a search has already returned
                        // sites.
                        if (mAutoHuaweiAdapter == null) {
                            if (sites != null) {
                                mAutoHuaweiAdapter = new NewPlaceAutoCompleteHuaweiAdapter(getContext(), RoutesSearchInMapFragment.this, R.layout.view_placesearch, sites);
                                listSearchRV.setAdapter(mAutoHuaweiAdapter);
                            }
                        }
                        try {
                            PlacesUtils.getPlace(new PickLatLng(latitude, longitude), true, getContext(), place -> {
                                if (place != null) {
                                    currentLatLng = new PickLatLng(latitude, longitude);
                                    currentPlace = place;
                                    if (isMapLoaded && selectedPlace == null) {
                                        mapFragment.animateCameraSearchMap(currentLatLng.getLatitude(), currentLatLng.getLongitude());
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
     * Sets the flag before registering so a later unregisterReceiver call has an effect.
     */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(getContext(), mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Unregisters only when registered and clears the flag, so repeated calls do nothing.
     */
    public void unregisterReceiver() {
        if (isRegistered) {
            isRegistered = false;
            getActivity().unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    private IntentFilter getServiceIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("action-new-location");
        return filter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Forwards default style, my-location layer and zoom controls to the hosted map fragment.
     */
    public void loadMapStyleDefault() {
        mapFragment.loadMapStyleDefault();
        mapFragment.setMyLocationEnabled();
        mapFragment.setZoomControlsEnabled();
    }

    /**
     * Shows the place card and hides the instructions; if the card is already visible nothing
     * changes.
     */
    public void onMarkerClick() {

        if (cardView.getVisibility() == View.GONE) {
            cardView.setVisibility(View.VISIBLE);
            instructionLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Marks the map ready and centers it on the known position, if any; positions that arrive
     * later are centered by the receiver.
     */
    public void onMapLoaded() {

        isMapLoaded = true;
        if (currentLatLng != null) {
            mapFragment.animateCameraSearchMap(currentLatLng.getLatitude(),
                    currentLatLng.getLongitude());
        }
    }

    /**
     * Stops location broadcasts once the camera moves, so later positions no longer recenter the
     * map away from where the user panned.
     */
    public void onCameraMove() {
        if (isRegistered) {
            unregisterReceiver();
        }
    }

    /**
     * The reverse of onMarkerClick: hides a visible card and shows the instructions again.
     */
    public void OnMapClick() {
        if (cardView.getVisibility() == View.VISIBLE) {
            cardView.setVisibility(View.GONE);
            instructionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True after a long press on the map and false after choosing a suggestion; the confirm button
     * passes it to the host.
     */
    private boolean selectedFromMap = false;
    /**
     * Only draws the pressed position; the place itself reaches this screen through
     * showSelectedLocation.
     */
    public void onMapLongClick() {
        selectedFromMap = true;
        mapFragment.drawSelectedPositionOnSearchMap();

    }

    /**
     * Reads the picked place from the host, which must be a RoutesSearchActivity, fills the card
     * and puts the name in the search field.
     */
    public void showSelectedLocation() {
        searchLayout.setVisibility(View.GONE);
        instructionLayout.setVisibility(View.GONE);
        if (getActivity() != null) {
            Place_DTO.MyPlace place = ((RoutesSearchActivity) getActivity()).getLocation();
            selectedPlace = place;
            cardView.setVisibility(View.VISIBLE);
            favNameTV.setText(place.primaryText());
            favDescTV.setText(place.secondaryText());
            // The watcher is removed around setText so that showing the name does not start a new
            // search or reopen the suggestion list.
            mAutocompleteView.removeTextChangedListener(textWatcher);
            mAutocompleteView.setText(place.primaryText());
            mAutocompleteView.addTextChangedListener(textWatcher);
        }
    }

    /**
     * The host must implement RoutesSearchListener, otherwise attaching fails with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (RoutesSearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SearchListener");
        }
    }

    /**
     * Forwards a missing web-service place to the host, if one is attached.
     */
    private void showPlaceNullFromWS() {
        if (mCallback != null) {
            mCallback.onPlaceNullFromWS();
        }
    }

    /**
     * Takes the prediction from the Google adapter by position, ignoring the passed list, and
     * shows the looked-up place on the map.
     */
    @Override
    public void onPlaceClick(List<AutocompletePrediction> singelData, int position) {
        AutocompletePrediction item = mAutoAdapter.getItem(position);
        placeType.searchItem(item, getContext());
        placeType.setPlaceNullFromWSListener(() -> showPlaceNullFromWS());
        placeType.searchPlaceMap(place -> {
            selectedFromMap = false;
            mapFragment.showSelectionSearchMap(place);
            // Zooms to selectedPlace only when the map is loaded and a place has already been
            // selected through showSelectedLocation.
            if (isMapLoaded && selectedPlace != null)
                mapFragment.searchMapLatLngZoom(selectedPlace.getLocation().getLatitude(), selectedPlace.getLocation().getLongitude());

        });
    }

    /**
     * Huawei counterpart of onPlaceClick, reading the site from the Huawei adapter by position.
     */
    @Override
    public void onPlaceHuaweiClick(List<Site> singleData, int position) {
        Site item = mAutoHuaweiAdapter.getItem(position);
        placeType.searchItem(item, getContext());
        placeType.setPlaceNullFromWSListener(() -> showPlaceNullFromWS());
        placeType.searchPlaceMap(place -> {
            selectedFromMap = false;
            mapFragment.showSelectionSearchMap(place);
            if (isMapLoaded && selectedPlace != null)
                mapFragment.searchMapLatLngZoom(selectedPlace.getLocation().getLatitude(), selectedPlace.getLocation().getLongitude());

        });
    }

    /**
     * Enter on key down, or a key code matching the search or done action, hides the keyboard and
     * looks up the first suggestion, Google first; with no suggestions only the keyboard is
     * hidden, and the key is consumed either way.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH ||
                keyCode == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            Utils.hideKeyboard(v, getContext());

            if (mAutoAdapter != null && mAutoAdapter.getItemCount() > 0) {
                AutocompletePrediction item = mAutoAdapter.getItem(0);
                placeType.searchItem(item, getContext());
            } else if (mAutoHuaweiAdapter != null && mAutoHuaweiAdapter.getItemCount() > 0) {
                Site item = mAutoHuaweiAdapter.getItem(0);
                placeType.searchItem(item, getContext());
            }
            return true;

        }
        return false;
    }
}
