/*
 * Hosts the place-search flow in one root frame, swapping among SearchFragment,
 * SearchInMapFragment and ConfirmFavoriteFragment. The launching intent's action decides what
 * happens to a chosen place. It is either returned to the caller as a result or opened in
 * RoutesActivity as the destination, and in both cases it is first saved as a Firebase recent. Map
 * events from PickActivity go to whichever map fragment is current. That fragment is tracked by
 * mapFragment and confirmMapFragment, and each swap clears the other reference.
 */
package belnolor.belnolor.home.search;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.favorites.ConfirmFavoriteFragment;
import belnolor.belnolor.home.favorites.ConfirmFavoriteListener;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PickActivity;

public class SearchActivity extends PickActivity implements SearchListener, PickMapListener, ConfirmFavoriteListener {
    /**
     * Bundle keys for the place JSON and the new-place flag passed to ConfirmFavoriteFragment.
     * PLACE_KEY also names the JSON extra in the returned result.
     */
    public static String NEW_PLACE = "newPlace";
    public static String PLACE_KEY = "place";

    public static String RECENT_KEY = "recentKey";
    public static String EXTRA_PLACE_EDIT = "placeEdit";
    public static String EXTRA_HOME = "home";
    public static String EXTRA_WORK = "work";
    public static String EXTRA_SHOW_MY_LOCATION ="showMyLocation";

    private static final String TAG = "SearchActivity";
    public static int REQUEST_NEW_PLACE_FROM = 101;
    public static int REQUEST_NEW_PLACE_TO = 102;
    public static int REQUEST_ADD_FAVORITE = 103;
    public static int REQUEST_SET_HOME = 104;
    public static int REQUEST_SET_WORK = 105;
    public static String ACTION_GET_NEW_PLACE = "getNewPlace";

    /**
     * Last place delivered through getPlace, exposed through getLocation. Null until the map
     * reports a place.
     */
    Place_DTO.MyPlace myPlace;
    /**
     * True when the caller asked for a place back. A chosen place is then returned with setResult
     * instead of opening RoutesActivity.
     */
    private boolean isGetNewPlace = false;
    private boolean mIsPlaceSelected = false;
    private SearchInMapFragment mapFragment;
    private ConfirmFavoriteFragment confirmMapFragment;
    private FirebaseAnalytics mFireBaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_fragment);
        // Lays the content out under a transparent status bar that uses dark icons.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        // With no action, the normal search screen opens. The map action jumps straight to the map
        // and returns before analytics is set up, so the analytics null checks below skip logging
        // in that path.
        if(getIntent().getAction()!=null) {
            isGetNewPlace = getIntent().getAction().equals(SearchActivity.ACTION_GET_NEW_PLACE) || getIntent().getAction().equals(RoutesActivity.ACTION_GET_NEW_PLACE_MAP);
            if (getIntent().getAction().equals(RoutesActivity.ACTION_GET_NEW_PLACE_MAP)) {
                searchInMap();
                return;
            }
        }
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);
        searchByContext();
    }

    /**
     * Copies only the four known extras into the fragment's arguments. Without any extras, the
     * fragment gets no arguments at all.
     */
    private void searchByContext() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SearchFragment searchFragment = new SearchFragment();
        if (getIntent().getExtras() != null) {
            Bundle bundle = new Bundle();
            if (getIntent().getExtras().containsKey(EXTRA_PLACE_EDIT)) {
                String type = getIntent().getStringExtra(EXTRA_PLACE_EDIT);
                bundle.putString(EXTRA_PLACE_EDIT, type);
            }
            if (getIntent().getExtras().containsKey(EXTRA_HOME)) {
                String homeWork = getIntent().getStringExtra(EXTRA_HOME);
                bundle.putString(EXTRA_HOME, homeWork);
            }
            if (getIntent().getExtras().containsKey(EXTRA_WORK)) {
                String homeWork = getIntent().getStringExtra(EXTRA_WORK);
                bundle.putString(EXTRA_WORK, homeWork);
            }
            if (getIntent().getExtras().containsKey(EXTRA_SHOW_MY_LOCATION)) {
                boolean showMyLoc = getIntent().getBooleanExtra(EXTRA_SHOW_MY_LOCATION,true);
                bundle.putBoolean(EXTRA_SHOW_MY_LOCATION,showMyLoc);
            }
            searchFragment.setArguments(bundle);
        }
        // The tag lets removeFragment find this fragment later.
        ft.replace(R.id.root_frame, searchFragment, "SearchFragment");
        ft.commit();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void searchInMap() {
        if (mFireBaseAnalytics != null) {
            mFireBaseAnalytics.logEvent("chooseOnMap_tap", new Bundle());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        confirmMapFragment = null;
        mapFragment = new SearchInMapFragment();
        Bundle bundle = new Bundle();
        // The search type is forwarded from the intent unchanged and may be null.
        bundle.putString(SearchInMapFragment.SEARCH_TYPE_KEY,getIntent().getStringExtra(SearchInMapFragment.SEARCH_TYPE_KEY));
        mapFragment.setArguments(bundle);
        ft.replace(R.id.root_frame,mapFragment, "MapFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Pushes to the back stack only when a fragment is already showing, so Back returns to the
        // search list. When the map is the first screen, there is nothing behind it.
        if (getSupportFragmentManager().findFragmentById(R.id.root_frame) != null) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void confirmSelected(Place_DTO.MyPlace myPlace,boolean isNew,String key) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        confirmMapFragment = new ConfirmFavoriteFragment();
        mapFragment = null;
        Bundle bundle = new Bundle();
        bundle.putString(PLACE_KEY,myPlace.getJSON());
        bundle.putBoolean(NEW_PLACE,isNew);
        bundle.putBoolean(key,true);
        confirmMapFragment.setArguments(bundle);
        ft.replace(R.id.root_frame,confirmMapFragment, "MapFragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Removes a fragment by tag and does nothing when no fragment has that tag.
     */
    public void removeFragment(String tag){
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }
    }
    @Override
    public void onPlaceSelected(Place_DTO.MyPlace myPlace, boolean isFrom,boolean  isViaMap, boolean  isViaSearchBar) {
        if (myPlace != null) {
            addRecentLocation(myPlace);
            mIsPlaceSelected = true;
        }
        Intent intent =new Intent(this, RoutesActivity.class);
        if(myPlace!=null){
            if(isGetNewPlace){
                intent.putExtra(PLACE_KEY,myPlace.getJSON());
                setResult(RESULT_OK,intent);
            }else {
                intent.putExtra(RoutesActivity.TO_KEY, myPlace.getJSON());
                startActivity(intent);
            }
           if(isViaMap||isViaSearchBar){
               if (mFireBaseAnalytics != null) {
                   mFireBaseAnalytics.logEvent(isViaMap ? "chooseDestinationOnmap_chosen" : "chooseDestinationOnSearchBar_chosen", new Bundle());
               }
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            showInternetError();
        }
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a closing window. The
     * dialog cannot be cancelled, so the user must pick Settings or Cancel.
     */
    private void showInternetError() {
        if (!isFinishing()) {
            final String[] buttons = {getString(R.string.settings),getString(R.string.cancel)};
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.open_gate_conn_error_title));
            mBuilder.setMessage(getString(R.string.open_gate_conn_error_msg));
            mBuilder.setPositiveButton(buttons[0], (dialogInterface, i) -> {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // NEW_TASK opens system settings in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            });

            mBuilder.setNegativeButton(buttons[1], (dialogInterface, i) -> {

            });

            mBuilder.create().show();
        }

    }

    /**
     * Needs a signed-in user. When the place already exists among the recents, every matching
     * entry is deleted and the place gets a new document id from the current time. It is then
     * always added. The work is asynchronous and may finish after this activity has closed.
     */
    public void addRecentLocation(Place_DTO.MyPlace place) {
        Firebase_DAL.getInstance().existsRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place, (exist, myPlaceRecents) -> {
            if (exist) {
                for (String recentId : myPlaceRecents) {
                    Firebase_DAL.getInstance().deleteRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), recentId);
                }
                //refresh doc_id
                place.setDocumentID(String.valueOf(System.currentTimeMillis()));
            }
            Firebase_DAL.getInstance().addRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place.getDocumentID(), place, aVoid -> Log.d(TAG, "onSuccess: RecentLocation ADDED WITH ID: " + place.getDocumentID()));
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShow() {

    }

    /**
     * Dismissing the confirm screen closes the whole activity, with the same slide animation as
     * the other exits.
     */
    @Override
    public void onDismiss() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public Street_DTO getStreet(int value) {
        return null;
    }

    @Override
    public void onMapLoaded() {
        if (mapFragment != null) {
            mapFragment.loadMapStyleDefault();
            mapFragment.onMapLoaded();
        }
        if (confirmMapFragment!=null){
            confirmMapFragment.onMapLoaded();
        }
    }

    @Override
    public void updateCompass(float bearing) {

    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onInfoWindowClick(int index) {

    }

    @Override
    public void onMapLongClick() {
        if(mapFragment!=null)
            mapFragment.onMapLongClick();
    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void getPlace(Place_DTO.MyPlace place) {
        myPlace = place;
        if(mapFragment!=null)
            mapFragment.showSelectedLocation();
    }

    @Override
    public void onMarkerClick() {
        if(mapFragment!=null)
            mapFragment.onMarkerClick();
    }

    @Override
    public void onCameraMove(boolean isProgramatically) {
        if(mapFragment!=null)
            mapFragment.onCameraMove();
    }

    @Override
    public void onMapClick() {
        if(mapFragment!=null)
            mapFragment.OnMapClick();
    }

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean isKeepOriginalLocation) {

    }

    @Override
    public void openStops() {

    }

    public Place_DTO.MyPlace getLocation() {
        return myPlace;
    }


    @Override
    public void onClickMicromobility(Micromobility_DTO micro) {
    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location loc) {
    }


    @Override
    public void onClickPolyline(int index) {

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
