/*
 * Hosts a trip's details as two tabs, a details page and a map page, above a price and booking
 * bar. It reads the trip from the view model and shows the first fare. It enables booking only for
 * active trips and sends anonymous users through registration or sign-in first. It serves as
 * listener for both pages and the map: route tab changes go to the details page, map readiness,
 * loading, clicks and polyline taps go to the map page, and expand or collapse states hide or show
 * the booking bar. Each tab switch is logged to analytics.
 */
package belnolor.belnolor.explore.details_trip;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.util.Date;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.explore.ActivityRoutesListener;
import belnolor.belnolor.explore.BookingOptionsActivity;
import belnolor.belnolor.explore.MaptoMain;
import belnolor.belnolor.explore.dtos.ActivityFareOptions_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

public class MainDetailsTrip extends PickActivity implements ActivityRoutesListener, MaptoMain, PickMapListener {

    private Toolbar toolbar;
    private MainPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Activity_DTO activity;
    private TextView priceTV;
    private Date date;
    private ConstraintLayout bookContainer;
    private TextView bookTV;
    private FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_details_trip);

        toolbar=(Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);}
        });

        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        bookContainer=findViewById(R.id.bookContainer);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Falls back to the current time when no date was passed; the date is handed on unchanged
        // to BookingOptionsActivity.
        long dateLong = getIntent().getLongExtra(BookingOptionsActivity.EXTRA_DATE,System.currentTimeMillis());
        date = new Date(dateLong);
        SingletonActivityViewModelFactory singletonActivityViewModelFactory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        ActivityViewModel activityViewModel=new ViewModelProvider(this,singletonActivityViewModelFactory).get(ActivityViewModel.class);

        activity=activityViewModel.getActivity();

        priceTV=findViewById(R.id.priceTV);
        // Currency and price come from the first fare option only; the shown amount is that price
        // divided by 100.
        NumberFormat format = CurrencyUtils.setCurrency(activity.getFareOptions().get(0).getCurrency());
        priceTV.setText(format.format(activity.getFareOptions().get(0).getPrice()/100));


        bookTV=findViewById(R.id.bookTV);
        // An isActive of 0 greys out the button and leaves it without a click listener; any other
        // value makes it book.
        if(activity.getIsActive()==0) {
            bookTV.setTextColor(ContextCompat.getColor(this,R.color.text_color_disabled_opacity_50));
            bookTV.setBackgroundColor(ContextCompat.getColor(this,R.color.color_opacity_button_background));
            bookTV.setClickable(false);
        }else {
            bookTV.setOnClickListener(v -> {
                // Anonymous users must register first; the outcome returns through
                // onActivityResult with request code 150.
                if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    Intent registerAnonymous=new Intent(this, RegisterActivity.class);
                    registerAnonymous.putExtra("assignAnonymous", true);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivityForResult(registerAnonymous, 150);
                }else{
                    Intent intent=new Intent(this, BookingOptionsActivity.class);
                    intent.putExtra(BookingOptionsActivity.EXTRA_DATE,date.getTime());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }
            });
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        setupViewPager();

        tabLayout.setupWithViewPager(viewPager);
        // Labels are set only when both pages exist; page 0 is details and page 1 the map, the
        // order setupViewPager adds them.
        if(tabLayout.getTabCount()>1) {
            tabLayout.getTabAt(0).setText(R.string.details);
            tabLayout.getTabAt(1).setText(R.string.map);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected position, not the tab argument, picks the logged mode; other
                // positions log nothing.
                Bundle bundle=new Bundle();
                if(tabLayout.getSelectedTabPosition() == 0){
                    bundle.putString("mode","Details");
                    firebaseAnalytics.logEvent("exploreModeTripDetails",bundle);
                }else if(tabLayout.getSelectedTabPosition() == 1){
                    bundle.putString("mode","Map");
                    firebaseAnalytics.logEvent("exploreModeTripDetails",bundle);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Selecting the map tab after the listener is attached opens the screen on the map and
        // logs that first view as Map.
        if(tabLayout.getTabCount()>1) {
            tabLayout.getTabAt(1).select();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Page order is fixed: index 0 is details and index 1 is the map, and every getItem cast below
     * depends on it. An offscreen limit of 1 keeps both pages alive while either is shown.
     */
    private void setupViewPager() {

        adapter = new MainPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new DetailsTripDetailsView());
        adapter.addFrag(new DetailsTripMapView());
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

    }

    @Override
    public void getPlace(Place_DTO.MyPlace place) {
    }

    @Override
    public void openStops() {
    }

    /**
     * Called by the map page when a route tab is selected; forwards the option and route indexes
     * so the details page shows the same route.
     */
    @Override
    public void showDetails(int optionIndex, int routeIndex) {

        ((DetailsTripDetailsView) adapter.getItem(0)).assignToRoute(optionIndex,routeIndex);
    }

    @Override
    public Street_DTO getStreet(int idStreet) {
        return null;
    }

    /**
     * State 0 means the map went full screen, so the booking bar is hidden; 1 means it shrank
     * back, so the bar returns. Other values change nothing.
     */
    @Override
    public void sendState(int state) {
        Log.d("NUMBER RECEIVED",String.valueOf(state));
        if(state==0){
            Utils.hideView(bookContainer);
        }else if(state==1){
            Utils.showView(bookContainer);
        }
    }

    @Override
    public void onCameraMove(boolean isZoomed) {
    }

    @Override
    public void onCameraIdle() {
    }
    @Override
    public void onMarkerClick() {
    }

    /**
     * The map is ready, so the map page can apply its style.
     */
    @Override
    public void onMapReady() {
        if (adapter.getItem(1) != null) {
            ((DetailsTripMapView) adapter.getItem(1)).loadMapStyle();
        }
    }

    /**
     * Drawing the routes here also flags the map page as loaded, enabling its tab-driven refits.
     */
    @Override
    public void onMapLoaded() {
        if (adapter.getItem(1) != null) {
            ((DetailsTripMapView) adapter.getItem(1)).loadDetailMapActivity();
        }
    }

    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility) {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {

    }

    @Override
    public void onShow() {
    }

    @Override
    public void showStopTrips(NearbyStop_DTO nearbyStop, boolean inMap) {
    }

    @Override
    public void onMapLongClick() {

    }

    /**
     * Each map tap toggles the map page between header and full screen.
     */
    @Override
    public void onMapClick() {

       if (adapter.getItem(1) != null) {
            ((DetailsTripMapView) adapter.getItem(1)).clickMapActivity();
        }
    }

    @Override
    public void updateCompass(float bearing) {

    }

    @Override
    public void onInfoWindowClick(int idStop) {

    }

    /**
     * A route index of -1 is ignored; any other value becomes a page index on the map page, which
     * also selects that tab.
     */
    @Override
    public void onClickPolyline(int routeIndex) {
        if (adapter.getItem(1) != null) {
            if(routeIndex != -1) {
                ((DetailsTripMapView) adapter.getItem(1)).changeTab(routeIndex);
            }

        }
    }

    /**
     * Registration and sign-in can hand off to each other: the action changeToSign opens sign-in
     * and changeToCreate opens registration, both still flagged to assign the anonymous account.
     * Any other OK result repeats the book click, which now runs against the updated user, and
     * marks the user as changed for the profile code. Results that are not OK do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 150: create account, 151: sign in
        if(requestCode == 150 || requestCode == 151){
            if(resultCode== RESULT_OK){
                if(data!=null && data.getAction()!=null && data.getAction().equals("changeToSign")){
                    Intent signIn = new Intent(this, SignInActivity.class);
                    signIn.putExtra("assignAnonymous", true);
                    startActivityForResult(signIn, 151,ActivityOptions.makeCustomAnimation(this,R.anim.slide_up_faster, R.anim.fade_none).toBundle());

                    }
                else if(data!=null && data.getAction()!=null && data.getAction().equals("changeToCreate")){
                    Intent createUserIntent = new Intent(this, RegisterActivity.class);
                    createUserIntent.putExtra("assignAnonymous", true);

                        startActivityForResult(createUserIntent, 150,ActivityOptions.makeCustomAnimation(this,R.anim.slide_up_faster, R.anim.fade_none).toBundle());

                } else{

                    bookTV.performClick();
                    ProfileUtils.userChanged= true;
                }

            }
        }
    }
}
