/*
 * Runs a search screen with two fields, origin (fromET) and destination (toET). Typed text goes to
 * a place autocomplete source. A chosen place can come from suggestions, recent searches,
 * favourite broadcasts, the map or the device location, and validatePlaceSelected writes it into
 * fromPlace or toPlace. When both are set, the host, cast to RoutesSearchListener in onAttach,
 * gets them through onPlaceSelected. onCreateView uses Google Play services if present, otherwise
 * Huawei Mobile Services. The TextWatchers null a field's place on any edit, so code that sets
 * text detaches them first.
 */
package belnolor.belnolor.home.routes.routesSearch;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.NewPlaceAutoCompleteAdapter;
import belnolor.belnolor.adapters.NewPlaceAutoCompleteHuaweiAdapter;
import belnolor.belnolor.home.HomeFavouritesFragment;
import belnolor.belnolor.home.Shortcut;
import belnolor.belnolor.home.favorites.Favorite_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.search.RecentSearch;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

/**
 * The two adapter interfaces let taps from either provider's suggestion list arrive here. The key
 * listener handles both fields, and the activity listener is registered in onCreateView.
 */
public class RoutesSearchFragment extends Fragment implements NewPlaceAutoCompleteAdapter.PlaceAutoCompleteInterface,
        NewPlaceAutoCompleteHuaweiAdapter.PlaceAutoCompleteInterface, View.OnKeyListener,
        RoutesSearchActivity.ListenFromActivity {


    private static String TAG = "RoutesSearchFragment";
    private RoutesSearchListener mCallback;
    /**
     * True while the origin field holds the device location. It is shown as green text, cleared by
     * fromTextWatcher on any edit, and exchanged with isCurrentLocationTo by swapPlacesOrder.
     */
    private boolean isCurrentLocationFrom = false;
    /**
     * Destination counterpart of isCurrentLocationFrom. toTextWatcher resets it and sets the text
     * back to white.
     */
    private boolean isCurrentLocationTo = false;
    /**
     * Last value passed to showNoInternet. While it is true, showing or hiding the suggestion area
     * also shows or hides emptyRoutesLayout.
     */
    private boolean internetOff = false;
    private LocalBroadcastManager bManager;
    /**
     * Set by checkAndRequestPermissions or onRequestPermissionsResult. Nothing in this class sets
     * it back to false.
     */
    private boolean mLocationPermGranted = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Intent for the location service class of whichever provider onCreateView detected. It is
     * stopped in onDestroy.
     */
    private Intent myLocationService;
    /**
     * Provider helper from PickPlaceWrapper. It is used for searchItem on clicked suggestions,
     * enableLocation with setOnEventListener for the device place, and startLocationService. It
     * stays null when neither provider is available.
     */
    PickPlaceFragment placeType;
    /**
     * Copy of originClicked, taken just before a selection is applied. validatePlaceSelected fills
     * the origin when it is true and the destination otherwise.
     */
    private boolean focusState = false;
    /**
     * True only when onCreateView chose Huawei services. Text changes then go to getAutocomplete
     * instead of mAutoAdapter.
     */
    private boolean adapterHuawei = false;
    /**
     * Which field last gained focus: true for fromET, false for toET. It starts from the
     * EXTRA_ROUTE_ORIGIN_CLICKED argument, and the focus listener keeps it current.
     */
    private boolean originClicked = false;


    private List<Favorite_DTO> favorites = new ArrayList<>();
    private List<Shortcut> homeList = new ArrayList<>();
    private List<Shortcut> workList = new ArrayList<>();

    /**
     * Prompt shown instead of yourLocLayout when the permission is missing or GPS is off. Its
     * click handler is replaced depending on which case applies: the permission dialog or the
     * location-settings check.
     */
    private TextView container_noGPS;
    /**
     * Action of the broadcast handled by bReceiver. Its "place" extra carries a MyPlace as JSON.
     */
    public static final String FAVORITE_CLICKED = "favoriteClicked";
    /**
     * Google suggestion adapter. It is created only when a last known location exists, so it can
     * be null even with Play services present. Typed text then produces no suggestions.
     */
    private NewPlaceAutoCompleteAdapter mAutoAdapter;
    /**
     * Replaced by a new instance on every successful Huawei autocomplete response, and null until
     * the first one arrives.
     */
    private NewPlaceAutoCompleteHuaweiAdapter mAutoHuaweiAdapter;
    private ImageView toCancelIV;
    private LinearLayout addFavoriteLayout;
    private EditText toET;
    private EditText fromET;
    private RelativeLayout searchLayout;
    private TextView loadMoreTV;
    private RecyclerView listSearchRV;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout emptyRoutesLayout;
    private LinearLayout swapLayout;
    private LinearLayout closeSearch;
    private ImageView fromCancelIV;
    private TextView recentsLayout;
    /**
     * Confirmed origin, or null when the field holds only free text. It is copied out by
     * validatePlaceSelected callers and swapped by swapPlacesOrder.
     */
    private Place_DTO.MyPlace fromPlace;
    /**
     * Confirmed destination, with the same rules as fromPlace.
     */
    private Place_DTO.MyPlace toPlace;
    private LinearLayoutManager listSearchLayoutManager;
    private TextView chooseMapLayout;
    private TextView moreOptionsTV;
    private HomeFavouritesFragment homeFavouritesFragment;
    private TextView yourLocLayout;
    private TextView emptyTVmsg;
    private RecyclerView recentRV;
    private ImageView emptyTV;
    private ImageView poweredByGoogle;
    /**
     * Set in onCreateView and read again by gpsReceiver when permission is missing.
     */
    private LocationManager manager;

    /**
     * Huawei site search client, created only on the Huawei path in onCreateView.
     */
    private SearchService searchService;
    /**
     * One request object reused for every Huawei query. getAutocomplete overwrites its query,
     * location and radius before each call.
     */
    private QueryAutocompleteRequest request;

    /**
     * Created lazily on first use in logAnalyticsEvent.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Reads launch arguments into fields before any view exists. getArguments() is dereferenced on
     * every path, so the fragment must be created with a Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags are copied only when their key is present, so missing keys leave the false
        // defaults.
        if (getArguments().containsKey(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO))
            isCurrentLocationTo = getArguments().getBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO);
        if (getArguments().containsKey(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM))
            isCurrentLocationFrom = getArguments().getBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM);

        // An empty string means no destination. Any other value goes to the same MyPlace(String)
        // constructor that swapPlacesOrder feeds with getJSON() output.
        if (getArguments().containsKey(RoutesSearchActivity.EXTRA_TO_PLACE)) {
            String arg = getArguments().getString(RoutesSearchActivity.EXTRA_TO_PLACE);
            if (!arg.equals(""))
                toPlace = new Place_DTO.MyPlace(getArguments().getString(RoutesSearchActivity.EXTRA_TO_PLACE));
        }

        if (getArguments().containsKey(RoutesSearchActivity.EXTRA_FROM_PLACE)) {
            String fromPlaceParam = getArguments().getString(RoutesSearchActivity.EXTRA_FROM_PLACE);
            if (!fromPlaceParam.equals(""))
                fromPlace = new Place_DTO.MyPlace(fromPlaceParam);
        }

        // getLastPlace asks for the origin to be filled from the last known location.
        // PlacesUtils.getPlace answers through a callback, and the callback checks below do not
        // assume onCreateView has already run.
        if (getArguments().containsKey("getLastPlace") && getArguments().getBoolean("getLastPlace", false)) {
            Location lastLocation = Utils.getLastLocation(getContext(), false);
            if (lastLocation != null) {
                PlacesUtils.getPlace(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), false, getContext(), place -> {
                    if (place != null) {
                        // Refresh the FROM field IMMEDIATELY.
                        fromPlace = place;
                        // If the view is not built yet, onCreateView later copies fromPlace into
                        // fromET itself. The watcher is detached around setText because its
                        // beforeTextChanged would otherwise null fromPlace again.
                        if (fromET != null && getContext() != null) {
                            fromET.removeTextChangedListener(fromTextWatcher);
                            fromET.setTextColor(isCurrentLocationFrom ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
                            fromET.setText(fromPlace.primaryText());
                            fromET.addTextChangedListener(fromTextWatcher);
                        }
                    }
                });
            }
        }

        // Decides which field the first selection fills until the user moves focus.
        originClicked = getArguments().containsKey(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED) && getArguments().getBoolean(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED);
        // The retained instance keeps the chosen places and flags across activity recreation, so
        // onCreate and its argument parsing run only once.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_routes_search, container, false);

        listSearchRV = root.findViewById(R.id.list_search);
        // Marks the suggestion list as having a fixed size, so RecyclerView skips re-measuring the
        // list when its items change.
        listSearchRV.setHasFixedSize(true);
        listSearchLayoutManager = new LinearLayoutManager(getContext());
        listSearchRV.setLayoutManager(listSearchLayoutManager);
        loadMoreTV = root.findViewById(R.id.loadMoreTV);
        // Play services take priority. Huawei is tried only when Play services report anything
        // other than SUCCESS. With neither, placeType, myLocationService and both autocomplete
        // sources stay unset.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result == ConnectionResult.SUCCESS) {
            // google place have result, you can use google place
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(getContext(), MyLocationService.class);
            Location lastLocation = Utils.getLastLocation(getContext(), false);
            // Suggestions are biased to bounds that Utils.getBounds builds around the last known
            // location with a 50000 argument. Without a known location, no Google adapter is
            // created.
            if (lastLocation != null) {
                mAutoAdapter = new NewPlaceAutoCompleteAdapter(getContext(), this, R.layout.view_placesearch,
                        Utils.getBounds(new Location("") {
                            {
                                setLatitude(lastLocation.getLatitude());
                                setLongitude(lastLocation.getLongitude());
                            }
                        }, 50000));
                listSearchRV.setAdapter(mAutoAdapter);
            }

        } else {
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == 0) {
                placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
                myLocationService = new Intent(getContext(), MyLocationServiceHuawei.class);
                try {
                    // The API key string is URL-encoded as UTF-8 before the client is created.
                    // UTF-8 is a charset every Java runtime supports.
                    searchService = SearchServiceFactory.create(getActivity(),
                            URLEncoder.encode(getString(R.string.huawey_api_key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                request = new QueryAutocompleteRequest();
                adapterHuawei = true;
            }
        }

        closeSearch = root.findViewById(R.id.closeSearch);
        poweredByGoogle = root.findViewById(R.id.powered_by_google);

        ((RoutesSearchActivity) getActivity()).setActivityListener(this);
        closeSearch.setOnClickListener(v -> {
            Utils.hideKeyboard(v, getContext());
            mCallback.onDismiss(false);
        });

        emptyTV = root.findViewById(R.id.emptyIV);
        emptyTVmsg = root.findViewById(R.id.emptyTVmsg);

        fromET = root.findViewById(R.id.fromET);
        fromET.setOnKeyListener(this);
        fromCancelIV = root.findViewById(R.id.fromCancelIV);
        // Clearing the text already runs fromTextWatcher, which nulls fromPlace. The explicit null
        // keeps this independent of the watcher, and the focus request makes the origin the next
        // target.
        fromCancelIV.setOnClickListener(v -> {
            fromET.setText("");
            fromET.requestFocus();
            fromPlace = null;
        });
        toET = root.findViewById(R.id.toET);
        toET.setOnKeyListener(this);
        toCancelIV = root.findViewById(R.id.toCancelIV);
        // Destination version of the clear button. It nulls toPlace and focuses toET so the next
        // pick fills it.
        toCancelIV.setOnClickListener(v -> {
            toET.setText("");
            toET.requestFocus();
            toPlace = null;
        });

        chooseMapLayout = root.findViewById(R.id.chooseMapLayout);
        // focusState is captured when the map opens. setPlaceFromMap, called later with the picked
        // point, then fills the field that had focus at this moment.
        chooseMapLayout.setOnClickListener(v -> {
            focusState = originClicked;
            Utils.hideKeyboard(v, getContext());
            mCallback.searchInMap(false);
        });

        yourLocLayout = root.findViewById(R.id.yourLocLayout);
        // The location manager is kept in a field so gpsReceiver can query GPS later.
        manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        container_noGPS = root.findViewById(R.id.container_noGPS);
        moreOptionsTV = root.findViewById(R.id.moreOptionsTV);
        recentsLayout = root.findViewById(R.id.recentsLayout);
        homeFavouritesFragment = (HomeFavouritesFragment) getChildFragmentManager().findFragmentById(R.id.favFrag);
        // Three states. Granted with GPS off shows the prompt, wired to the settings check.
        // Granted with GPS on shows the location row. Not granted shows the prompt, wired to the
        // permission dialog.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                container_noGPS.setVisibility(View.VISIBLE);
                yourLocLayout.setVisibility(View.GONE);
                container_noGPS.setOnClickListener(v -> {
                    checkLocationConfiguration();
                });
            } else {
                container_noGPS.setVisibility(View.GONE);
                yourLocLayout.setVisibility(View.VISIBLE);
                // Each tap asks placeType for the device place and registers a fresh listener.
                // When the place arrives, the field that has focus is filled and marked as current
                // location.
                yourLocLayout.setOnClickListener(v -> {
                    placeType.enableLocation(getContext());
                    placeType.setOnEventListener(place -> {
                        // Both flags are reset from focus. validatePlaceSelected then sets true on
                        // the side it writes. So a destination earlier marked as current location
                        // loses the mark when the origin is picked this way.
                        isCurrentLocationFrom = fromET.isFocused();
                        isCurrentLocationTo = toET.isFocused();
                        focusState = originClicked;
                        if (validatePlaceSelected(place, true)) {
                            if (getContext() != null)
                                Utils.hideKeyboard(v, getContext());
                            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                        }
                    });
                });
            }
        } else {
            yourLocLayout.setVisibility(View.GONE);
            container_noGPS.setVisibility(View.VISIBLE);
            container_noGPS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationPermissionDialog noGPS = new LocationPermissionDialog();
                    noGPS.show(getActivity().getSupportFragmentManager(), "LocationDialog");
                }
            });
        }

        // Recent-search list setup. It uses its own layout manager, item animator and a divider
        // that skips the last item.
        emptyRoutesLayout = root.findViewById(R.id.emptyRoutesLayout);
        NestedScrollView scrollView = root.findViewById(R.id.scrollView);
        mLayoutManager = new LinearLayoutManager(getContext());
        recentRV = root.findViewById(R.id.recentRV);
        recentRV.setHasFixedSize(true);
        recentRV.setLayoutManager(mLayoutManager);
        recentRV.setItemAnimator(new DefaultItemAnimator());
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_rv_divider);
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(dividerDrawable);
        recentRV.addItemDecoration(dividerItemDecoration);

        // Loads the short recent list first; the loadMoreTV click below calls the same method with
        // true to load everything.
        fillAdapter(false);

        loadMoreTV.setOnClickListener(v -> {
            fillAdapter(true);
        });

        searchLayout = root.findViewById(R.id.searchLayout);

        swapLayout = root.findViewById(R.id.swapLayout);
        swapLayout.setOnClickListener(v -> {
            swapPlacesOrder();
        });
        // Restores places passed in arguments. The watchers are attached only further down, so
        // this setText does not null the places.
        if (toPlace != null) {
            toET.setText(toPlace.primaryText());
            toET.setTextColor(isCurrentLocationTo ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
        }
        if (fromPlace != null) {
            fromET.setTextColor(isCurrentLocationFrom ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
            fromET.setText(fromPlace.primaryText());
        }
        Utils.showKeyboard(getContext());
        // Runs on both focus gain and loss; the early return limits work to the field gaining
        // focus. It records the active side, shows only that field's clear button and refreshes
        // suggestions for its current text.
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (!v.isFocused())
                return;
            if (v.getId() == fromET.getId()) {
                originClicked = true;
                fromCancelIV.setVisibility(View.VISIBLE);
                toCancelIV.setVisibility(View.GONE);
            } else if (v.getId() == toET.getId()) {
                originClicked = false;
                toCancelIV.setVisibility(View.VISIBLE);
                fromCancelIV.setVisibility(View.GONE);
            }
            EditText changeET = (EditText) v;
            // Non-empty text re-queries and shows the suggestion area. Empty text clears the
            // Google suggestions and hides the area.
            if (changeET.getText().length() > 0) {
                if (mAutoAdapter != null) {
                    mAutoAdapter.sourceTextChanged(changeET.getText().toString());
                } else {
                    if(adapterHuawei)
                        getAutocomplete(changeET.getText().toString());
                }
                searchLayout.setVisibility(View.VISIBLE);
                if (internetOff)
                    emptyRoutesLayout.setVisibility(View.VISIBLE);
            } else {
                if (mAutoAdapter != null) {
                    mAutoAdapter.sourceTextChanged("");
                } else {
                    if(adapterHuawei)
                        getAutocomplete("");
                }
                searchLayout.setVisibility(View.GONE);
                if (internetOff)
                    emptyRoutesLayout.setVisibility(View.GONE);
            }
        };
        fromET.setOnFocusChangeListener(focusChangeListener);
        toET.setOnFocusChangeListener(focusChangeListener);

        // Attached after the initial text is restored, so from here on any edit clears the
        // matching place.
        fromET.addTextChangedListener(fromTextWatcher);
        toET.addTextChangedListener(toTextWatcher);

        // Dragging either scroll area hides the keyboard. Returning false leaves the event to the
        // view's own scrolling.
        View.OnTouchListener touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (getContext() != null)
                    Utils.hideKeyboard(v, getContext());
            }
            return false;
        };

        scrollView.setOnTouchListener(touchListener);
        listSearchRV.setOnTouchListener(touchListener);
        // bReceiver stays registered with the local broadcast manager from here until
        // onDestroyView. onResume also registers it with the context.
        bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FAVORITE_CLICKED);
        bManager.registerReceiver(bReceiver, intentFilter);

        return root;
    }

    /**
     * Returns true and records the grant when fine location is already allowed. Otherwise it
     * requests the permission with REQUEST_ID_MULTIPLE_PERMISSIONS and returns false; the answer
     * arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int loc = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (loc != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        else if (loc == PackageManager.PERMISSION_GRANTED)
            mLocationPermGranted = true;

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);

            return false;
        }

        return true;
    }

    /**
     * Builds a location request from stored preferences and asks the active provider's settings
     * client whether device settings satisfy it. On success the location service starts and the
     * prompt hides. On a resolvable failure the system dialog opens with request code 111, which
     * onActivityResult handles.
     */
    private void checkLocationConfiguration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Intervals are stored as strings and parsed, with defaults of 10000 and 5000
        // milliseconds. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        int updateInterval = Integer.parseInt(sharedPreferences.getString(getString(R.string.interval_filter), "10000"));
        int fastestInterval =
                Integer.parseInt(sharedPreferences.getString(getString(R.string.fast_interval_filter), "5000"));
        // The default priority is the high-accuracy constant saved as text. The same parsed number
        // is given to the Huawei request below.
        String priority = sharedPreferences.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result == ConnectionResult.SUCCESS) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(updateInterval);
            mLocationRequest.setFastestInterval(fastestInterval);
            mLocationRequest.setPriority(Integer.parseInt(priority));

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            SettingsClient client = LocationServices.getSettingsClient(getContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(locationSettingsResponse -> {
                // The task can complete after the fragment detaches. Without a context, both the
                // service start and the view update are skipped.
                if (getContext() != null) {
                    startMyLocationService();
                    container_noGPS.setVisibility(View.GONE);
                }
            });
            task.addOnFailureListener(e -> {
                ApiException apiException = (ApiException) e;
                if (apiException.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    // Location settings are not satisfied, but this can be fixed by showing the user
                    // a dialog
                    e.printStackTrace();
                    // Rebuilding a ResolvableApiException from the status gives access to the
                    // resolution PendingIntent behind the system dialog.
                    ResolvableApiException resolvable = new ResolvableApiException(apiException.getStatus());
                    try {
                        // Show the dialog through its intent sender, and check the result
                        // in onActivityResult().
                        this.startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });
        } else {
            // Mirrors the Google branch with HMS classes. When neither provider is available, the
            // method does nothing.
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == 0) {
                com.huawei.hms.location.LocationRequest mLocationRequest = com.huawei.hms.location.LocationRequest.create();
                mLocationRequest.setInterval(updateInterval);
                mLocationRequest.setFastestInterval(fastestInterval);
                mLocationRequest.setPriority(Integer.parseInt(priority));

                com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);

                com.huawei.hms.location.SettingsClient client = com.huawei.hms.location.LocationServices.getSettingsClient(getContext());
                com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                task.addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<com.huawei.hms.location.LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(com.huawei.hms.location.LocationSettingsResponse locationSettingsResponse) {
                        if (getContext() != null) {
                            startMyLocationService();
                            container_noGPS.setVisibility(View.GONE);
                        }
                    }
                });
                task.addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // 6: resolution required
                        if (((com.huawei.hms.common.ApiException) e).getStatusCode() == 6) {
                            // Location settings are not satisfied, but this can be fixed by showing the user
                            // a dialog
                            e.printStackTrace();
                            // The Huawei failure is cast straight to its resolvable type to reach
                            // the resolution intent.
                            com.huawei.hms.common.ResolvableApiException resolvable = (com.huawei.hms.common.ResolvableApiException) e;
                            try {
                                // Show the dialog through its intent sender, and check the result
                                // in onActivityResult().
                                startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the service with fixed interval strings "10000" and "5000", not the stored
     * preferences read by checkLocationConfiguration.
     */
    private void startMyLocationService() {
        placeType.startLocationService(myLocationService, null,
                getContext(), "10000", "5000", false);
    }

    /**
     * With an empty results array, for example an interrupted request, mLocationPermGranted keeps
     * its previous value.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Log.d(TAG, "Permission callback called-------");
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Pre-filling with GRANTED means the lookup below never returns null. The real result
            // overwrites it when the permission appears in the callback arrays.
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with the location permission
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check the location permission
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermGranted = true;
                    Log.d(TAG, "Location service permission granted");

                }
            }
        }

        // Runs for any request code. When granted, it goes straight to the settings check. When
        // denied and the system will no longer show a rationale, "locked" is saved synchronously,
        // and requestLocationPermission then opens the settings screen instead of asking again.
        if (mLocationPermGranted) {
            checkLocationConfiguration();
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                sharedPreferences.edit().putBoolean("locked", true).commit();
            }
        }
    }

    /**
     * Code 111 is the settings dialog started by checkLocationConfiguration. Cancel keeps the
     * prompt, and tapping it retries. OK shows the location row, starts the service and wires the
     * same device-location tap handler as onCreateView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            Log.d(TAG, "request location result");
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                container_noGPS.setVisibility(View.VISIBLE);
                yourLocLayout.setVisibility(View.GONE);
                container_noGPS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkLocationConfiguration();
                    }
                });
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                container_noGPS.setVisibility(View.GONE);
                yourLocLayout.setVisibility(View.VISIBLE);

                startMyLocationService();
                yourLocLayout.setOnClickListener(v -> {
                    placeType.enableLocation(getContext());
                    placeType.setOnEventListener(place -> {
                        isCurrentLocationFrom = fromET.isFocused();
                        isCurrentLocationTo = toET.isFocused();
                        focusState = originClicked;
                        if (validatePlaceSelected(place, true)) {
                            Utils.hideKeyboard(v, getContext());
                            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                        }
                    });
                });
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Receivers are registered on every resume, paired with onPause. With permission and GPS on,
     * the settings check runs again and starts the location service when it succeeds.
     * yourLocLayout is left as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.compatRegisterReceiver(getContext(), bReceiver, new IntentFilter(FAVORITE_CLICKED), false);
        Utils.compatRegisterReceiver(getContext(), gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), false);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                container_noGPS.setVisibility(View.VISIBLE);
                container_noGPS.setOnClickListener(v -> {
                    checkLocationConfiguration();
                });
            } else {
                container_noGPS.setVisibility(View.GONE);
                checkLocationConfiguration();
            }
        }
    }

    /**
     * Undoes the two context registrations made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(gpsReceiver);
        getActivity().unregisterReceiver(bReceiver);
    }

    /**
     * Pairs with the LocalBroadcastManager registration made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bManager.unregisterReceiver(bReceiver);
    }

    /**
     * Stops the location service started by startMyLocationService, whichever provider class the
     * intent names.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().stopService(myLocationService);
    }

    /**
     * Each place is rebuilt from its JSON, so both fields end up with their own instances. The
     * watchers are detached around setText so the swap does not null the places it just set. If
     * both places exist afterwards, the route is requested at once.
     */
    private void swapPlacesOrder() {
        Place_DTO.MyPlace swapToPlace = toPlace != null ? new Place_DTO.MyPlace(toPlace.getJSON()) : null;
        Place_DTO.MyPlace swapFromPlace = fromPlace != null ? new Place_DTO.MyPlace(fromPlace.getJSON()) : null;

        fromPlace = swapToPlace;
        toPlace = swapFromPlace;

        // The flags are exchanged only when exactly one is true; when both or neither are true
        // they already match after the swap. Example: origin is current location (true) and
        // destination is not (false); after swapping, origin is false and destination is true.
        if (isCurrentLocationTo || isCurrentLocationFrom) {
            if (isCurrentLocationTo != isCurrentLocationFrom) {
                isCurrentLocationTo = !isCurrentLocationTo;
                isCurrentLocationFrom = !isCurrentLocationFrom;
            }
        }

        fromET.removeTextChangedListener(fromTextWatcher);
        fromET.setText(fromPlace != null ? fromPlace.primaryText() : "");
        fromET.setTextColor(isCurrentLocationFrom ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
        fromET.addTextChangedListener(fromTextWatcher);

        toET.removeTextChangedListener(toTextWatcher);
        toET.setText(toPlace != null ? toPlace.primaryText() : "");
        toET.setTextColor(isCurrentLocationTo ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
        toET.addTextChangedListener(toTextWatcher);

        if (fromPlace != null && toPlace != null) {
            Utils.hideKeyboard(swapLayout, getContext());
            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
        }
    }

    /**
     * Uses the focusState captured when chooseMapLayout was tapped, and never marks the result as
     * current location.
     */
    public void setPlaceFromMap(Place_DTO.MyPlace place) {
        if (validatePlaceSelected(place, false)) {
            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
        }
    }

    /**
     * RecentSearch fills the list and views. Its callback applies the picked entry to the side
     * given by originClicked at tap time.
     */
    private void fillAdapter(boolean loadAll) {
        RecentSearch.getInstance().fillAdapter(loadAll, recentRV,
                recentsLayout, loadMoreTV, moreOptionsTV, new RecentSearch.UnifiedCallback() {
                    @Override
                    public void onPlaceSelected(ArrayList<Place_DTO.MyPlace> places, int position) {
                        if (mCallback != null) {
                            focusState = originClicked;

                            // Skips a position that no longer exists in the list instead of
                            // throwing.
                            if (!places.isEmpty() && places.size() > position) {
                                if (validatePlaceSelected(places.get(position), false)) {
                                    if (getContext() != null)
                                        Utils.hideKeyboard(recentRV, getContext());
                                    mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Writes place into the origin when focusState is true, otherwise into the destination. Text,
     * colour and clear button are updated with the watcher detached. Focus then moves to the other
     * field, whose focus listener flips originClicked so the next pick fills that side. Returns
     * true only when both places are set. If detached, nothing is written. A null place empties
     * the chosen field.
     */
    private boolean validatePlaceSelected(Place_DTO.MyPlace place, boolean isCurrentLocationSelected) {
        if (getContext() != null) {
            if (fromET != null && focusState) {
                this.fromPlace = place;
                this.isCurrentLocationFrom = isCurrentLocationSelected;
                fromET.removeTextChangedListener(fromTextWatcher);
                // Example: the destination is set and the user taps a recent place with fromET
                // focused. originClicked and focusState are true, fromPlace is filled, toET gains
                // focus and true is returned.
                fromET.setText(this.fromPlace != null ? this.fromPlace.primaryText() : "");
                fromCancelIV.setVisibility(View.VISIBLE);
                fromET.setTextColor(isCurrentLocationFrom ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
                fromET.addTextChangedListener(fromTextWatcher);
                toET.requestFocus();
            } else {
                this.toPlace = place;
                this.isCurrentLocationTo = isCurrentLocationSelected;
                toET.removeTextChangedListener(toTextWatcher);
                toET.setText(this.toPlace != null ? this.toPlace.primaryText() : "");
                toCancelIV.setVisibility(View.VISIBLE);
                toET.setTextColor(isCurrentLocationTo ? ContextCompat.getColor(getContext(), R.color.informationGreen) : Color.WHITE);
                toET.addTextChangedListener(toTextWatcher);
                fromET.requestFocus();
            }
        }
        return fromPlace != null && toPlace != null;
    }

    /**
     * Converts a Places SDK Place, stamps a document ID from the current milliseconds, saves it
     * with PlacesUtils and selects it. It passes true as the last onPlaceSelected argument, as the
     * setPlaceListener callback in onPlaceClick does; the recent, favourite, map, swap, key and
     * device-location paths pass false.
     */
    private void addNewPlace(Place place) {
        Place_DTO.MyPlace newPlace = new Place_DTO.MyPlace(place);
        newPlace.setDocumentID(String.valueOf(System.currentTimeMillis()));
        if (getContext() != null)
            PlacesUtils.addPlace(newPlace, getContext());
        focusState = originClicked;
        if (validatePlaceSelected(newPlace, false)) {
            if (getContext() != null)
                Utils.hideKeyboard(listSearchRV, getContext());
            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, true);
        }
    }

    /**
     * A null place skips saving but still goes through validatePlaceSelected, which empties the
     * active field.
     */
    private void addNewPlace(Place_DTO.MyPlace newPlace) {
        if (newPlace != null) {
            newPlace.setDocumentID(String.valueOf(System.currentTimeMillis()));
            if (getContext() != null)
                PlacesUtils.addPlace(newPlace, getContext());
        }
        focusState = originClicked;
        if (validatePlaceSelected(newPlace, false)) {
            if (getContext() != null)
                Utils.hideKeyboard(listSearchRV, getContext());
            mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, true);
        }
    }

    /**
     * The host activity must implement RoutesSearchListener. Otherwise attaching fails with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (RoutesSearchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SearchListener");
        }
    }

    /**
     * Only the prediction at position is used. The listeners set after searchItem decide where the
     * result goes. The recent and new-place results are saved through addNewPlace. A place from
     * setPlaceListener gets a timestamp ID and is applied without saving. Each reads originClicked
     * at the moment it fires.
     */
    @Override
    public void onPlaceClick(List<AutocompletePrediction> mResultList, int position) {
        AutocompletePrediction clickPlace = mResultList.get(position);
        placeType.searchItem(clickPlace, getContext());

        placeType.setRecentPlaceListener(place -> {
            addNewPlace(place);
        });

        placeType.setPlaceNullFromWSListener(this::showPlaceNullFromWS);

        placeType.setNewPlaceListener(place -> {
            addNewPlace(place);
        });

        placeType.setPlaceListener(place -> {
            place.setDocumentID(String.valueOf(System.currentTimeMillis()));
            focusState = originClicked;

            if (validatePlaceSelected(place, false)) {
                Utils.hideKeyboard(listSearchRV, getContext());
                mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, true);
            }
        });
    }

    /**
     * For Enter and the listed action values: pick the first suggestion if the list is showing.
     * Otherwise, when both places are set, open routes. Otherwise move focus: to the other field
     * when this one is filled, or keep it here when empty.
     */
    @Override
    public boolean onKey(View v, int actionID, KeyEvent keyEvent) {
        if (actionID == EditorInfo.IME_ACTION_SEARCH
                || actionID == EditorInfo.IME_ACTION_DONE
                || actionID == EditorInfo.IME_ACTION_NEXT
                || actionID == EditorInfo.IME_ACTION_GO
                || (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Treats Enter as a tap on the top Google suggestion. If the other field still has no
            // place, its IME action becomes search.
            if (mAutoAdapter != null && mAutoAdapter.getItemCount() > 0 && searchLayout.getVisibility() == View.VISIBLE) {
                // search if adapter value exists.
                Utils.hideKeyboard(v, getContext());
                onPlaceClick(Arrays.asList(mAutoAdapter.getItem(0)), 0);
                if (v.getId() == fromET.getId() && toPlace == null) {
                    toET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                } else if (v.getId() == toET.getId() && fromPlace == null)
                    fromET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                return true;
            } else if (mAutoHuaweiAdapter != null && mAutoHuaweiAdapter.getItemCount() > 0 && searchLayout.getVisibility() == View.VISIBLE) {
                // search if adapter value exists.
                Utils.hideKeyboard(v, getContext());
                // onPlaceHuaweiClick reads the item from mAutoHuaweiAdapter by position, so a null
                // list is enough here.
                onPlaceHuaweiClick(null, 0);
                if (v.getId() == fromET.getId() && toPlace == null) {
                    toET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                } else if (v.getId() == toET.getId() && fromPlace == null)
                    fromET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                return true;
            } else if (fromPlace != null && toPlace != null) {
                // if both places are selected on keyboard click, we direct the user to the next screen.
                // in this option, the user has not actively selected an autocomplete option.
                Utils.hideKeyboard(v, getContext());
                mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                return true;
            } else if (v.getId() == fromET.getId() && fromPlace != null)
                toET.requestFocus();
            else if (v.getId() == toET.getId() && toPlace != null)
                fromET.requestFocus();
            else if (v.getId() == fromET.getId() && fromPlace == null)
                fromET.requestFocus();
            else if (v.getId() == toET.getId() && toPlace == null)
                toET.requestFocus();
            return true;
        }
        // Other keys return false and pass through. Enter's ACTION_UP is consumed so it does not
        // reach the field after its ACTION_DOWN was handled above.
        return keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Called with false when the connection returns; it re-queries the focused field's text with
     * the active provider. Called with true, it clears Google suggestions and shows
     * emptyRoutesLayout if the suggestion area is visible.
     */
    public void showNoInternet(boolean noInternet) {
        internetOff = noInternet;
        if (!noInternet) {
            if(mAutoHuaweiAdapter != null) {
                // Uses toET's text when it has focus and fromET's text otherwise, even when
                // neither field is focused.
                getAutocomplete(toET.isFocused() ? toET.getText() : fromET.getText());
                if ((toET.isFocused() && toET.getText().length() > 0) || (fromET.isFocused() && fromET.getText().length() > 0)) {
                    getAutocomplete(toET.isFocused() ? toET.getText() : fromET.getText());
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        emptyRoutesLayout.setVisibility(View.GONE);
                    }
                }
            }else{
                if (mAutoAdapter != null && (toET.isFocused() || fromET.isFocused())) {
                    mAutoAdapter.sourceTextChanged(toET.isFocused() ? toET.getText().toString() : fromET.getText().toString());
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        emptyRoutesLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (getContext() != null) {
                if (toET.isFocused() || fromET.isFocused()) {
                    if (mAutoAdapter != null) {
                        mAutoAdapter.sourceTextChanged("");
                    }
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        emptyRoutesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Clears whichever field originClicked points to when the lookup returned no place. The clear
     * goes through that field's watcher, which also nulls its place.
     */
    void showPlaceNullFromWS() {
        if (getContext() != null) {
            if (originClicked) {
                fromET.setText("");
            } else {
                toET.setText("");
            }
        }

    }

    /**
     * Closes the loading dialog the activity passes in.
     */
    @Override
    public void dismissDialog(AlertDialog loadingDialog) {
        loadingDialog.dismiss();
    }

    /**
     * Re-evaluates the location UI whenever providers change. With permission and GPS on, it
     * reruns the settings check and shows the location row with the same tap handler as
     * onCreateView. With GPS off it shows the prompt, wired to the settings check or the
     * permission dialog depending on the permission.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        container_noGPS.setVisibility(View.VISIBLE);
                        yourLocLayout.setVisibility(View.GONE);
                        container_noGPS.setOnClickListener(v -> {
                            checkLocationConfiguration();
                        });
                    } else {
                        checkLocationConfiguration();
                        container_noGPS.setVisibility(View.GONE);
                        yourLocLayout.setVisibility(View.VISIBLE);
                        yourLocLayout.setOnClickListener(v -> {
                            placeType.enableLocation(getContext());
                            placeType.setOnEventListener(place -> {
                                isCurrentLocationFrom = fromET.isFocused();
                                isCurrentLocationTo = toET.isFocused();
                                focusState = originClicked;

                                if (validatePlaceSelected(place, true)) {
                                    Utils.hideKeyboard(v, getContext());
                                    mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                                }
                            });
                        });
                    }
                } else {
                    // Uses the manager field set in onCreateView, not a fresh lookup as the
                    // granted branch does.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        container_noGPS.setVisibility(View.VISIBLE);
                        yourLocLayout.setVisibility(View.GONE);
                        container_noGPS.setOnClickListener(v -> {
                            LocationPermissionDialog noGPS = new LocationPermissionDialog();
                            noGPS.show(getActivity().getSupportFragmentManager(), "LocationDialog");
                        });
                    }
                }
            }
        }
    };

    /**
     * Applies a favourite sent as JSON in the "place" extra to the side given by originClicked. It
     * returns early when the fragment has no activity or the action differs. The name is set to
     * null before the place is applied.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null)
                return;
            if (!intent.getAction().equals(FAVORITE_CLICKED))
                return;
            String place = intent.getStringExtra("place");
            Place_DTO.MyPlace favouritePlace = new Gson().fromJson(place, Place_DTO.MyPlace.class);
            favouritePlace.setName(null);
            if (mCallback != null) {
                focusState = originClicked;
                if (validatePlaceSelected(favouritePlace, false)) {
                    mCallback.onPlaceSelected(fromPlace, toPlace, isCurrentLocationFrom, isCurrentLocationTo, false, false);
                }
            }
        }
    };

    /**
     * The item comes from mAutoHuaweiAdapter by position, and mResultList is not read. Unlike
     * onPlaceClick, no setPlaceListener is registered, so results arrive only through the recent
     * or new-place listeners, both of which save the place.
     */
    @Override
    public void onPlaceHuaweiClick(List<Site> mResultList, int position) {
        Site clickPlace = mAutoHuaweiAdapter.getItem(position);
        placeType.searchItem(clickPlace, getContext());
        placeType.setRecentPlaceListener(place -> {
            addNewPlace(place);
        });

        placeType.setPlaceNullFromWSListener(this::showPlaceNullFromWS);

        placeType.setNewPlaceListener(place -> {
            addNewPlace(place);
        });
    }

    /**
     * Once "locked" is saved and the system offers no rationale, this opens the location settings
     * screen. Otherwise it requests the permission again.
     */
    @Override
    public void requestLocationPermission() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPreferences.getBoolean("locked", false) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.openLocationMenu(getContext());
        } else {
            checkAndRequestPermissions();
        }
    }

    /**
     * beforeTextChanged runs for every change, including setText from code, so all code writing
     * text detaches this watcher first. requireContext throws if the fragment is detached while
     * the text changes.
     */
    private final TextWatcher toTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            toPlace = null;
            if (isCurrentLocationTo) {
                isCurrentLocationTo = false;
                toET.setTextColor(ContextCompat.getColor(requireContext(), R.color.whiteColor));
            }
        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            // Each non-empty change logs "destination_changed".
            handleTextChanged(text, "destination_changed");
        }

        @Override
        public void afterTextChanged(Editable editable) {
            handleAfterTextChanged(editable);
        }
    };

    /**
     * Origin counterpart of toTextWatcher; it logs "origin_changed".
     */
    private final TextWatcher fromTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
            fromPlace = null;
            if (isCurrentLocationFrom) {
                isCurrentLocationFrom = false;
                fromET.setTextColor(ContextCompat.getColor(requireContext(), R.color.whiteColor));
            }
        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            handleTextChanged(text, "origin_changed");
        }

        @Override
        public void afterTextChanged(Editable editable) {
            handleAfterTextChanged(editable);
        }
    };

    /**
     * Called on every non-empty text change, so one event is logged per keystroke in either field.
     */
    private void logAnalyticsEvent(String eventName) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }
        firebaseAnalytics.logEvent(eventName, new Bundle());
    }

    /**
     * Shared by the text-change path; the empty-routes message appears only while offline.
     */
    private void showSearchAndEmptyRoutes() {
        searchLayout.setVisibility(View.VISIBLE);
        if (internetOff) {
            emptyRoutesLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearchAndEmptyRoutes() {
        searchLayout.setVisibility(View.GONE);
        if (internetOff) {
            emptyRoutesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the full text to the active source. On the Huawei path, every change sends a new
     * query.
     */
    private void handleAfterTextChanged(Editable editable) {
        if (mAutoAdapter != null) {
            mAutoAdapter.sourceTextChanged(editable.toString());
        } else {
            if(adapterHuawei)
                getAutocomplete(editable);
        }
    }

    /**
     * Puts the provider's adapter back on the list, because Huawei responses replace it. Before
     * the first Huawei response, mAutoHuaweiAdapter is null and the list is left empty.
     */
    private void handleTextChanged(CharSequence text, String analyticsEvent) {
        if (text.length() > 0) {
            if(mAutoAdapter != null) {
                listSearchRV.setAdapter(mAutoAdapter);
            }
            if(adapterHuawei){
                listSearchRV.setAdapter(mAutoHuaweiAdapter);
            }
            logAnalyticsEvent(analyticsEvent);
            showSearchAndEmptyRoutes();
        } else {
            hideSearchAndEmptyRoutes();
        }
    }

    /**
     * Hides the Google attribution, since these results come from Huawei. Without a last known
     * location no query is sent and the current list stays as it is.
     */
    public void getAutocomplete(CharSequence input) {
        poweredByGoogle.setVisibility(View.GONE);
        Location location = Utils.getLastLocation(getContext(), false);
        if (location != null) {
            request.setQuery(input.toString());
            Coordinate coordinate = new Coordinate(location.getLatitude(), location.getLongitude());
            request.setLocation(coordinate);
            // Limits results to a radius of 3000 around the last known location.
            request.setRadius(3000);

            searchService.queryAutocomplete(request, new SearchResultListener<QueryAutocompleteResponse>() {

                // Return search results upon a successful search.
                @Override
                public void onSearchResult(QueryAutocompleteResponse results) {
                    // Check the result object.
                    if (results.getSites() == null) {
                        return;
                    }
                    Log.d("RESULTADOS PLACES", String.valueOf(results.getSites()));
                    List<Site> mResultList = Arrays.asList(results.getSites());
                    if(mResultList != null){
                        // Each response builds a new adapter over its sites and replaces the list
                        // adapter, so the most recent response to arrive is the one shown.
                        mAutoHuaweiAdapter = new NewPlaceAutoCompleteHuaweiAdapter(getContext(),
                                RoutesSearchFragment.this, R.layout.view_placesearch, mResultList);
                        listSearchRV.setAdapter(mAutoHuaweiAdapter);
                        mAutoHuaweiAdapter.notifyDataSetChanged();

                    }
                }

                // Return the result code and description upon a search exception.
                @Override
                public void onSearchError(SearchStatus status) {
                    // Search errors are only logged; the list keeps its previous contents.
                    Log.e("SugError", "onSearchError is: " + status.getErrorCode());
                }
            });
        }
    }

}
