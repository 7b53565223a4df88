/*
 * Shows the map half of a trip's details. It reads the trip from the view model, turns every
 * option's routes into one tab per distinct route, and puts a Google or Huawei map fragment into
 * the header depending on which mobile services the device reports. The host must implement
 * ActivityRoutesListener and MaptoMain. The host calls loadMapStyle, loadDetailMapActivity,
 * clickMapActivity and changeTab as the map reports readiness, loading, clicks and polyline taps.
 * Selecting a tab sends the chosen option and route back to the host and, once the map has loaded,
 * refits the map and refreshes the duration and headway labels.
 */
package belnolor.belnolor.explore.details_trip;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.ActivityRoutesListener;
import belnolor.belnolor.explore.MaptoMain;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptions_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.dtos.OptionRoute_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class DetailsTripMapView extends Fragment  implements  TabLayout.OnTabSelectedListener{

    /**
     * Page adapter built once from the trip; the null checks in onCreate and onCreateView keep it
     * from being rebuilt, which would append duplicate entries to optionRoutes.
     */
    ViewPagerDetailsTrip viewPagerDetailsTrip;
    /**
     * Map implementation chosen in onCreateView; camera, style and route drawing calls from this
     * class all go through it.
     */
    PickMapFragment mapFragment;
    private GoogleMap mMap;
    private FrameLayout mapContainer;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CollapsingToolbarLayout collapsing_toolbar;
    private TextView timeTV;
    private TextView headwayTV;
    private AppBarLayout appBarLayout;
    private NestedScrollView scrollView;
    //interface
    private ActivityRoutesListener mCallback;
    private MaptoMain maptoMain;
    private Activity_DTO activity;
    private LatLngBounds latLngBounds;
    private List<Marker> intermediateStopMarkers;
    private final String TAG="DetailsTripMapView";//TAG to be use in Log.
    private List<belnolor.belnolor.routes.dto.Polyline> routesPolyline=new ArrayList<>();
    /**
     * Padding handed to updateMapCamera after each resize of the map container.
     */
    private int routePadding=50;
    /**
     * Set only by loadDetailMapActivity; until then tab changes notify the host but leave the map
     * and labels alone.
     */
    private boolean mapLoaded=false;
    /**
     * Runs parallel to the adapter's pages: entry k holds the option index and route index shown
     * on page k, so a tab position indexes it directly.
     */
    private List<OptionRoute_DTO> optionRoutes=new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory is given ActivityViewModel.getInstance(), and the trip is read from
        // whichever view model the provider returns for it.
        SingletonActivityViewModelFactory singletonActivityViewModelFactory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        ActivityViewModel activityViewModel=new ViewModelProvider(this,singletonActivityViewModelFactory).get(ActivityViewModel.class);

        activity =activityViewModel.getActivity();

        // Building the adapter here fills optionRoutes before onCreateView, which needs its size
        // for the page limit and tab visibility.
        if(viewPagerDetailsTrip == null){
            setViewPagerAdapter();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_details_trip_map_view, container, false);

        //Pick the map implementation available on the device.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Google Play services take precedence; the Huawei map is picked only when Play services
        // are not reported as available and Huawei Mobile Services are.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            mapFragment =PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            mapFragment =PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);

        }
        // The map goes into mapContainer through the activity's fragment manager, not this
        // fragment's child manager.
        transaction.replace(R.id.mapContainer,mapFragment);

        transaction.commit();

        viewPager=view.findViewById(R.id.view_pager);
        scrollView=view.findViewById(R.id.scrollViewId);
        tabLayout=view.findViewById(R.id.tabLayout);
        collapsing_toolbar=view.findViewById(R.id.collapsing_toolbar);

        if(viewPagerDetailsTrip == null){
            setViewPagerAdapter();
        }

        // Keeps every route page alive: with 3 distinct routes the limit is 2. A single route
        // gives 0, which ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(optionRoutes.size() - 1);
        viewPager.setAdapter(viewPagerDetailsTrip);
        tabLayout.setupWithViewPager(viewPager);
        // Added after setupWithViewPager, so this fragment hears every tab change made by swiping,
        // tapping or changeTab.
        tabLayout.addOnTabSelectedListener(this);

        // With one route there is nothing to choose, so the tab strip is hidden.
        if(optionRoutes.size() == 1){
            tabLayout.setVisibility(View.GONE);
        }
        timeTV=view.findViewById(R.id.durationTV);
        headwayTV=view.findViewById(R.id.lopp_timeTV);
        mapContainer=view.findViewById(R.id.mapContainer);
        appBarLayout=view.findViewById(R.id.appBarLayout);

        // Labels start with option 0's route 0. This is also page 0, because setViewPagerAdapter
        // adds routes in option order starting there.
        timeTV.setText(TimeUtils.getTimeSpannableString((activity.getOptions().get(0).getRoutes().get(0).getDuration()),getContext()));
        headwayTV.setText(TimeUtils.getTimeSpannableString((activity.getOptions().get(0).getRoutes().get(0).getHeadway()),getContext()));

        //desactive scroll de appbar
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // The drag callback refuses every drag, so the user cannot collapse the app bar by
        // dragging it directly.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        layoutParams.setBehavior(behavior);

        return view;

    }

    /**
     * Walks the options in order and each option's routes in order, keeping a route only the first
     * time contains finds it absent, so a route shared by options becomes one page. Each kept
     * route records its indices at the same position in optionRoutes. Example: option 0 has routes
     * A, B and option 1 has B, C; the pages are A, B, C and optionRoutes holds (0,0), (0,1),
     * (1,1). The agency name comes from option 0 only.
     */
    private void setViewPagerAdapter(){
        List<ActivityOptionsRoutes_DTO> routes=new ArrayList<>();
        for(int i=0;i<activity.getOptions().size();i++) {
            ActivityOptions_DTO activityOptionsDto = activity.getOptions().get(i);
            for(int j=0;j<activityOptionsDto.getRoutes().size();j++){
                if(!routes.contains(activityOptionsDto.getRoutes().get(j))) {
                    routes.add(activityOptionsDto.getRoutes().get(j));
                    optionRoutes.add(new OptionRoute_DTO(i,j));
                }
            }

        }
        viewPagerDetailsTrip = new ViewPagerDetailsTrip(getActivity(), routes, activity.getOptions().get(0).getAgency().getName(),null);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // The tab position equals the page position, which is also the index into optionRoutes.
        OptionRoute_DTO optionRoute_dto=optionRoutes.get(tab.getPosition());
        if(mCallback!=null) {
            mCallback.showDetails(optionRoute_dto.getOptionIndex(),optionRoute_dto.getRouteIndex());
        }
        if(mapLoaded) {
            // The map fragment receives all routes plus the selected position, so it can refit to
            // the chosen route.
            mapFragment.getLatLngBounds(optionRoutes, tabLayout.getSelectedTabPosition(),0);
            timeTV.setText(TimeUtils.getTimeSpannableString((activity.getOptions().get(optionRoute_dto.getOptionIndex()).getRoutes().get(optionRoute_dto.getRouteIndex()).getDuration()), getContext()));
            headwayTV.setText(TimeUtils.getTimeSpannableString((activity.getOptions().get(optionRoute_dto.getOptionIndex()).getRoutes().get(optionRoute_dto.getRouteIndex()).getHeadway()), getContext()));

        }
    }

    /**
     * Called by the host once the map has loaded; from here on tab changes also drive the map and
     * labels. The routes and the current tab are passed so the first drawing matches the visible
     * page.
     */
    public void loadDetailMapActivity(){
        mapLoaded=true;
        mapFragment.loadDetailMapActivity(optionRoutes,tabLayout.getSelectedTabPosition(),0);

    }
    public void loadMapStyle(){
        mapFragment.loadMapStyle();
    }
    /**
     * Moving the page also moves the linked tab, which fires onTabSelected and so notifies the
     * host and refits the map.
     */
    public void changeTab(int tab){

    viewPager.setCurrentItem(tab);
    }

    /**
     * Toggles the map between a 255dp header and the full display height. Only a height exactly
     * equal to 255dp in pixels counts as collapsed, so any other height, including one caught
     * mid-transition, is treated as expanded and shrinks back.
     */
    public void clickMapActivity() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // Expanding: state 0 lets the host hide its booking bar, the detail list is hidden, and
        // the container's bounds animate to the display height.
        if(mapContainer.getHeight() == (int)Utils.convertDpToPixel(255)){
            sendState(0);
            Utils.hideView(scrollView);
            TransitionManager.beginDelayedTransition(mapContainer, new TransitionSet().addTransition(new ChangeBounds()));
            mapContainer.setLayoutParams(new  CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            // The camera is refit one second later, giving the bounds transition time to resize
            // the map first.
            mapContainer.postDelayed(
                    () -> mapFragment.updateMapCamera(routePadding)
                    ,1000);
        }else{
            // Collapsing: state 1 lets the host show its booking bar again, and the detail list
            // returns under a 255dp map.
            sendState(1);
            Utils.showView(scrollView);
            TransitionManager.beginDelayedTransition(mapContainer, new TransitionSet().addTransition(new ChangeBounds()));
            mapContainer.setLayoutParams(new  CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)Utils.convertDpToPixel(255)));
            mapContainer.postDelayed(
             () -> {
                 mapFragment.updateMapCamera(routePadding);
             }
            ,1000);
            // The scroll flags let the toolbar scroll away with the content and re-enter
            // collapsed.
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) collapsing_toolbar.getLayoutParams();

            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            collapsing_toolbar.setLayoutParams(layoutParams);

            // The fresh LayoutParams set just above dropped the collapse mode, so parallax with
            // multiplier 1 is applied again here.
            CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mapContainer.getLayoutParams();

            params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
            params.setParallaxMultiplier(1.f);
            mapContainer.setLayoutParams(params);
        }

    }
    /**
     * Only 0 (map expanded) and 1 (map collapsed) are passed; the host acts on exactly these two
     * values.
     */
    private void sendState(int state) {
        maptoMain.sendState(state);

    }
    // Override the Fragment.onAttach() method to instantiate the ActivityRoutesListener
    @Override
    public void onAttach(Context context) {
        // Both host callbacks are taken here, before onCreate, so tab and map events can reach the
        // host for the fragment's whole attached life.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ActivityRoutesListener so we can send events to the host
            mCallback = (ActivityRoutesListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DebugDialogListener");
        }
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MaptoMain so we can send events to the host
            maptoMain = (MaptoMain) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement MaptoMain");
        }

    }
    /**
     * Only selection matters here; unselect and reselect need no action.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
