package belnolor.belnolor.home.trip;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.adapters.TripOptionsAdapter;
import belnolor.belnolor.home.trip.dtos.TripOption_DTO;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.trip.firebase.LiveTrip_DTO;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TripViewPager;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Trip navigation screen. It shows the map, one tab per leg, gate and ticket validation buttons,
 * trip options and periodic realtime refreshes for the route held in the shared RouteViewModel.
 */
public class TripActivity extends PickActivity
        implements TabLayout.OnTabSelectedListener, TripListener,
                   NavigationListener,
                   EndTripDialogFragment.EndTripListener,
                   DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener {

    private static String TAG = "TripActivity";

    public static String TRIP_EXTRA = "tripExtra";
    public static String TRIP_BOUGHT = "bought";
    public static String TRIP_STATE_EXTRA = "tripStateExtra";
    public static String TRIP_STATE_FROM_NOTIFICATION = "fromNotification";
    /**
     * Request code for the gate scan started from openGateLayout. The ticket validation scan uses
     * 300, so the two results can be told apart.
     */
    private static int OPENGATE = 299;

    private MyLocation from, to;
    private Route_DTO route;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView compassIV;
    private RouteViewModel viewModel;
    PickMapFragment mapFragment;
    private PickPlaceFragment placeType;
    private TextView loadingMessageTV;
    private LinearLayout loadingLayout;

    private Intent myLocationService;
    private boolean expanded = false;
    private String tripStateExtra = "";

    private MyLocationService mService;
    private MyLocationServiceHuawei mServiceHuawei;
    private boolean mBound = false;
    private boolean mBoundHuawei = false;

    private int sizeStatusBar = 0;

    private LinearLayout containerGate;
    private FrameLayout openGateLayout;
    private TextView openGateTV;

    private ConstraintLayout successLayout;
    private ConstraintLayout errorLayout;
    private TextView okTV, tryAgainTV;
    private ImageView closeIV;

    private TextView realTimeTV;
    private LinearLayout realTimeLayout;

    private boolean stateReceived = false;

    //bottom navigation
    private View expandableView;
    private TripViewPager viewPager;
    private FrameLayout container;
    private TabLayout tabLayout;
    private RelativeLayout tablayoutContainer;

    /**
     * Maps a tab position to its leg index. Both the gate and QR click handlers unbox the lookup,
     * so every selectable tab position needs an entry or the click throws.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();


    //map navigation stuff
    private ConstraintLayout compassLayout;

    private ConstraintLayout container_noInternet;
    private ConstraintLayout container_noGPS;
    private ImageView realTimeTransportIV;
    private boolean openGateState = false;

    protected enum TrackUserState {
        FOLLOW, FIXEDNORTH, NOTFOLLOWING;
    }

    private Map<TrackUserState, TrackUserSettings> settingsForButtonState = new HashMap<>();

    //bottom button
    private ConstraintLayout mapBtnsLayout;
    private FrameLayout mapContainer;
    private ImageView targetIV;

    private NotificationCompat.Builder serviceBuilder;

    private ConstraintLayout closeWindowOptions;
    private ConstraintLayout mainTripLayout;
    private OutlineButton endTripTV;

    /**
     * While this is set, the end-trip button only records the request in mPendingEndTripDialog
     * instead of committing a dialog transaction.
     */
    private boolean mIsStateAlreadySaved = false;
    private boolean mPendingEndTripDialog = false;

    private TextView destinationTripTV;
    private TextView durationTripTV;
    private Date departureTime;

    private MyLocation lastLocation;
    private boolean needToRefresh = true;

    private TripNavigation_DAL navigationDal;
    private Date tripStarted;

    private FrameLayout validateQRLayout;
    private ImageView validateQRIV;
    private TextView validateQRTV;
    private FrameLayout validateLayout;
    private ImageView validateIV;

    private TextView validateTV;
    private int currentLeg = 0;
    /**
     * -1 means no closest coordinate is known yet. It is only replaced when a live trip is
     * restored from Firebase.
     */
    private int currentLegClosestCoordinateIndex = -1;
    private MyLocation currentLegClosest;

    private AnimationListener mAnimListener;
    private List<RouteLeg_DTO> legs = new ArrayList<>();

    private ImageView main_button_trip;

    private boolean arrived = false;
    private ImageView endIV;

    private boolean isMobi = true;

    private Dialog validateDialog;
    private Notifications notifications;

    private List<TripOption_DTO> tripOptions;

    private UIUpdater mUIUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // An intent carrying EXIT=true asks this screen to close itself.
        if(getIntent().getBooleanExtra("EXIT", false)){
            finish();
        }
        setContentView(R.layout.activity_trip);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout, true);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Google Play services take precedence. The Huawei map, place picker and location service
        // are chosen only when Google's check fails.
        int resultCodeGoogle = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCodeGoogle == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(this, MyLocationService.class);
        } else {
            int resultCodeHuawei = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this);
            if (resultCodeHuawei == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
                placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
                myLocationService = new Intent(this, MyLocationServiceHuawei.class);
            }
        }
        fragmentTransaction.replace(R.id.mapContainer, mapFragment);
        fragmentTransaction.commit();
        compassIV = findViewById(R.id.compassIV);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        realTimeLayout = findViewById(R.id.realTimeLayout);
        realTimeLayout.setOnClickListener((v) -> showLegWithRealTime());

        findViewById(R.id.endRealtimeIV).setOnClickListener(view -> showLegWithRealTime());

        realTimeTV = findViewById(R.id.realTimeTV);
        startMyLocationService();

        startBroadcast();
        registerFinishReceiver();

        sizeStatusBar = getStatusBarHeight();

        containerGate = findViewById(R.id.containerGate);

        compassLayout = findViewById(R.id.linear);

        // Only FOLLOW and FIXEDNORTH get settings. A lookup for NOTFOLLOWING returns null.
        settingsForButtonState.put(TrackUserState.FOLLOW, TrackUserSettings.walkingWithHeading());
        settingsForButtonState.put(TrackUserState.FIXEDNORTH, TrackUserSettings.walkingWithoutHeading());

        lastLocation = Utils.getLastLocation(this, false);

        realTimeTransportIV = findViewById(R.id.realTimeTransportIV);

        validateTV = findViewById(R.id.validateTV);
        validateQRTV = findViewById(R.id.validateQRTV);

        endIV = findViewById(R.id.endIV);
        endIV.setOnClickListener(v -> {
            // The end icon does nothing until the user has arrived.
            if (arrived)
                closeTrip();
        });

        container_noGPS = findViewById(R.id.container_noGPS);
        container_noInternet = findViewById(R.id.container_noInternet);

        errorLayout = findViewById(R.id.errorLayout);
        successLayout = findViewById(R.id.successLayout);

        okTV = findViewById(R.id.okTV);
        okTV.setOnClickListener(v -> {
            successLayout.setVisibility(View.GONE);
            showDefaultStatusBar();
        });

        tryAgainTV = findViewById(R.id.tryAgainTV);
        tryAgainTV.setOnClickListener(v -> {
            // Retrying simulates a tap on the gate button, so it repeats exactly the same leg
            // selection and scan.
            openGateLayout.performClick();
            errorLayout.setVisibility(View.GONE);
            showDefaultStatusBar();
        });

        closeIV = findViewById(R.id.closeIV);
        closeIV.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            showDefaultStatusBar();
        });

        //bottom sheet behaviour
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOnSwipeListener(() -> mFirebaseAnalytics.logEvent("legCard_swiped", new Bundle()));

        tablayoutContainer = findViewById(R.id.tabLayoutContainer);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(this);

        expandableView = findViewById(R.id.expandView);

        mAnimListener = () -> {
            scrollToCurrentStep();
        };

        expandableView.setOnClickListener(view -> {
            // Collapsing also clears stateReceived. openGateState simply tracks whether the legs
            // container is expanded.
            if(expanded){
                collapseLegsContainer();
                stateReceived = false;
                openGateState = false;
            }else{
                expandLegsContainer();
                openGateState = true;
            }
        });
        container = findViewById(R.id.container);

        Bundle bundle = getIntent().getExtras();
        // Without this extra, tripStateExtra stays "" and a fresh trip state is built below.
        if (bundle.containsKey(TRIP_STATE_EXTRA))
            tripStateExtra = bundle.getString(TRIP_STATE_EXTRA);
        // Bundle.getLong returns 0 when the key is absent, which gives the 1970 epoch as the
        // departure time.
        departureTime = new Date(bundle.getLong(TripDetailsActivity.EXTRA_DEP_TIME));

        ViewModelProvider.Factory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        // The route comes from the singleton factory, so it survives across screens that share
        // RouteViewModel.getInstance().
        this.route = viewModel.getRoute();

        // Nothing can be navigated without a route. The screen clears notifications, stops
        // whichever foreground location service is bound, and returns to MainActivity.
        // finishAffinity closes the whole task, and the return skips all setup below.
        if (route == null) {
            cleanNotifications();
            if (mBound) {
                mService.stopServiceForeground();
                unbindService(mConnection);
                mBound = false;
            }
            if (mBoundHuawei) {
                mServiceHuawei.stopServiceForeground();
                unbindService(mConnection);
                mBoundHuawei = false;
            }

            Intent i = new Intent(TripActivity.this, MainActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);

            finishAffinity();
            return;
        }

        if (getIntent().getAction() != null && getIntent().getAction().equals(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION)) {
            Bundle extras = getIntent().getExtras();
            boolean isAlert = extras.getBoolean("fromGeneralTopic", false);
            super.showToastRealtimeAlertNotification(extras.getString("data"), false, isAlert, false, -1);
            // The action is overwritten because a recreated activity receives the same intent, and
            // the alert would otherwise show again.
            getIntent().setAction("null");
        }

        if (getIntent().getAction() != null && getIntent().getAction().equals(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION)) {
            try {
                JSONObject object = new JSONObject(getIntent().getStringExtra("data"));

                SharedPreferences prefs = getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE);

                // The invitation is shown only if it is still stored in the invitations
                // preferences. Malformed JSON is only logged.
                if (InvitationsPersistence_DAL.hasInvitationWithId(object.getString("inviteId"), prefs))
                    super.showTravelCardInvitation(getIntent().getStringExtra("title"), getIntent().getStringExtra("body"), object.getString("company"), object.getString("inviteId"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            getIntent().setAction("null");
        }

        legs = route.getLegs();

        // The route must have at least one leg. from is the first leg's start and to is the last
        // leg's end.
        from = Utils.parseLatLngToLocation(legs.get(0).getFrom());
        to = Utils.parseLatLngToLocation(legs.get(legs.size() - 1).getTo());

        // The store already holds the RouteViewModel created above, so this get returns that same
        // instance.
        new ViewModelProvider(this).get(RouteViewModel.class).route = route;
        setupViewPager();
        setupTabIcons();


        mainTripLayout = findViewById(R.id.mainTripLayout);
        RecyclerView optionsRV = findViewById(R.id.optionsRV);

        // The list order is the grid order. ALERTS, SHARE_ARRIVAL, LOST_FOUND and PARKING are
        // always present. TICKETS needs a bought trip with tickets, and COMMUNITY needs at least
        // one transit leg.
        tripOptions = new ArrayList<>();
        tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.ALERTS, 0));

        if (bundle.containsKey(TRIP_EXTRA) && bundle.getString(TRIP_EXTRA).equals(TRIP_BOUGHT) && route.getTickets() != null) {
            tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.TICKETS, 0));
        }

        if (route.getTransitLegs().size() > 0)
            tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.COMMUNITY, 0));

        tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.SHARE_ARRIVAL, 0));
        tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.LOST_FOUND, 0));
        tripOptions.add(new TripOption_DTO(TripOption_DTO.TripOption.PARKING, 0));

        TripOptionsAdapter adapter = new TripOptionsAdapter(tripOptions, (pos) -> {
            // The switch reads the option at the clicked position rather than the position itself,
            // so the conditional entries do not shift the actions.
            switch (tripOptions.get(pos).getOption()) {
                case ALERTS: {
                    alertsClick();
                    break;
                }
                case TICKETS: {
                    ticketsClick();
                    break;
                }
                case COMMUNITY: {
                    communityClick();
                    break;
                }
                case SHARE_ARRIVAL: {
                    shareClick();
                    break;
                }
                case LOST_FOUND: {
                    lostAndFoundClick();
                    break;
                }
                case PARKING: {
                    showActiveParking();
                    break;
                }
            }
        });

        // Three columns: six options fill two rows, four options fill one row plus one item.
        optionsRV.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        optionsRV.setHasFixedSize(true);
        optionsRV.setAdapter(adapter);

        main_button_trip = findViewById(R.id.main_button_trip);
        durationTripTV = findViewById(R.id.durationTripTV);
        destinationTripTV = findViewById(R.id.destinationTripTV);
        endTripTV = findViewById(R.id.endTripTV);
        endTripTV.setLabel(R.string.end_trip, SolidButton.TextSize.TINY, SolidButton.Type.DANGER);


        closeWindowOptions = findViewById(R.id.closeWindowOptions);

        main_button_trip.setOnClickListener(v -> {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String lowerTextData1 = sdf.format(new Long(route.getLegs().get(0).getDepartureTime().getDate().getTime()));
            // Estimated arrival is now plus the remaining duration in seconds. For example, 900 s
            // remaining at 10:00 shows 10:15.
            String lowerTextData2 = sdf.format(new Date().getTime() + navigationDal.remainingDuration() * 1000.0);

            serviceBuilder = NotificationsUtils.createServiceNotification(getString(R.string.pick_back_channel),
                    getString(R.string.not_trip_place), String.format(getString(R.string.arrival_at_), lowerTextData2), 3, 0, this);
            serviceBuilder.setOnlyAlertOnce(true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // A fixed id of 64 means repeated taps replace the same notification, and
                // setOnlyAlertOnce keeps those updates silent.
                mNotificationManager.notify(64, serviceBuilder.build());
            }

            durationTripTV.setText(String.format(Locale.getDefault(), "%s - %s", lowerTextData1,
                    lowerTextData2));
            mainTripLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_trip_button);
            mainTripLayout.startAnimation(animation);
        });

        endTripTV.setOnClickListener(v -> {
            // Before arrival, ending asks for confirmation. Any earlier "endTripDialog" is removed
            // so only one is ever shown. After arrival, the trip closes directly.
            if (mIsStateAlreadySaved)
                mPendingEndTripDialog = true;
            else{
                if(!arrived) {
                    FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("endTripDialog");
                    EndTripDialogFragment endTripDialogFragment = EndTripDialogFragment.newInstance(TRIP_BOUGHT.equals(getIntent().getExtras().getString(TRIP_EXTRA)), route, false, false, false);

                    if (prev != null) {
                        fragmentTransaction2.remove(prev);
                    }
                    fragmentTransaction2.addToBackStack(null);

                    endTripDialogFragment.show(fragmentTransaction2, "endTripDialog");
                }else{
                    closeTrip();
                }
            }
        });

        closeWindowOptions.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_trip_button);
            mainTripLayout.startAnimation(animation);
            mainTripLayout.setVisibility(View.GONE);
        });

        mainTripLayout.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_trip_button);
            mainTripLayout.startAnimation(animation);
            mainTripLayout.setVisibility(View.GONE);
        });


        // These are planned times: the first leg's departure and the last leg's arrival. HH:mm
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String lowerTextData1 = sdf.format(new Long(route.getLegs().get(0).getDepartureTime().getDate().getTime()));
        String lowerTextData2 = sdf.format(new Long(route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getDate().getTime()));
        durationTripTV.setText(String.format(Locale.getDefault(), "%s - %s", lowerTextData1,
                lowerTextData2));

        // A walking last leg shows the route's destination, and a transit last leg shows its
        // arrival stop. Any other mode leaves the label as laid out.
        if ( route.getLegs().get(route.getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING){
            destinationTripTV.setText(route.getDestination());
        }else if (route.getLegs().get(route.getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT){
            destinationTripTV.setText(route.getLegs().get(route.getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName());
        }

        mapContainer = findViewById(R.id.mapContainer);
        // Bottom padding equal to the minimum leg card height keeps map content clear of the card.
        mapContainer.setPadding(0, 0, 0, ((int) getResources().getDimension(R.dimen.trip_leg_min_height)));

        mapBtnsLayout = findViewById(R.id.mapBtnsLayout);
        targetIV = findViewById(R.id.targetIV);


        openGateTV = findViewById(R.id.openGateTV);
        openGateLayout = findViewById(R.id.openGateLayout);

        openGateLayout.setOnClickListener(v -> {

            int leg;

            // The leg comes from the selected tab, whether or not it is the leg currently being
            // travelled.
            if(currentLeg == tabsLegMap.get(tabLayout.getSelectedTabPosition()))
                leg = currentLeg;
            else
                leg = tabsLegMap.get(tabLayout.getSelectedTabPosition());

            RouteLeg_DTO currentLegDTO = route.getLegs().get(leg);

            // A walking leg opens the gate of the following transit leg
            if(currentLegDTO.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                // On the last leg, or when the next leg is also walking, the walking leg itself is
                // sent.
                if (route.getLegs().size() > (leg + 1) && route.getLegs().get(leg + 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING){
                    leg += 1;
                }
            }

            Intent intent = new Intent(TripActivity.this, BarCodeScannerActivity.class);
            intent.putExtra("forLeg", leg);
            // multiplePassengers is only put when passenger ages exist. Otherwise the scanner sees
            // no such extra.
            if(route.getPassengersAge() != null)
                intent.putExtra("multiplePassengers", route.getPassengersAge().size() > 1);
            intent.putExtra("isOpenGate", true);

            FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
            startActivityForResult(intent, OPENGATE);
            fragmentTransaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction2.commit();

        });

        ImageView openGateIV = findViewById(R.id.openGateIV);


        // Order matters. The button is first hidden unless leg 0 has tickets, a gate and a gate at
        // its departure stop. It is then shown if leg 1 meets the same tests, which covers a
        // walking first leg.
        if( !hasGateForLeg(0) || route.getTickets()==null || !hasGateOnDepartureStop(0)) {
            openGateLayout.setVisibility(View.GONE);
        }

        if( route.getTickets()!=null && legs.size() > 1 && hasGateForLeg(1)  && hasGateOnDepartureStop(1)) {
            openGateLayout.setVisibility(View.VISIBLE);
        }

        validateLayout = findViewById(R.id.validateLayout);
        validateIV = findViewById(R.id.validateIV);

        validateLayout.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();

            Intent intent = new Intent(TripActivity.this, BarCodeScannerActivity.class);
            intent.putExtra("title", getResources().getString(R.string.validate_ticket));
            intent.putExtra("body", getResources().getString(R.string.scan_qrcode_validate));

            startActivityForResult(intent, 300);
            fragmentTransaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction2.commit();
        });

        // The validate icon needs both tickets and an inspection on leg 0.
        if( !hasInspectionForLeg(0) || route.getTickets()==null) {
            validateIV.setVisibility(View.GONE);
        }

        validateQRLayout = findViewById(R.id.validateQRLayout);
        validateQRIV = findViewById(R.id.validateQRIV);

        // Any value other than "true", in any letter case, sets isMobi to false and drops the QR
        // button tints.
        if(!getString(R.string.isCascais).equalsIgnoreCase("true")){
            isMobi = false;
            validateQRIV.setBackgroundTintList(null);
            validateQRTV.setBackgroundTintList(null);
        }

        validateQRLayout.setOnClickListener(v -> {
            int leg;

            if(currentLeg == tabsLegMap.get(tabLayout.getSelectedTabPosition()))
                leg = currentLeg;
            else
                leg = tabsLegMap.get(tabLayout.getSelectedTabPosition());

            RouteLeg_DTO currentLegDTO = route.getLegs().get(leg);

            if(currentLegDTO.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING){
                if(route.getLegs().size() > (leg+1) && route.getLegs().get(leg+1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    leg += 1;
                }
            }

            TripsHelper helper = new TripsHelper(this);

            // An earlier QR dialog is cancelled so only one is ever open.
            if(validateDialog != null){
                validateDialog.cancel();
            }

            // Fares are looked up with the first agency of the leg's recommended line.
            validateDialog = helper.createQRCodeForPassengersDialog(helper.getAllPassengersFares(route, route.getLegs().get(leg).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName()), isMobi, this);
            validateDialog.show();
        });

        if( !hasValidateQRForLeg(0) || route.getTickets()==null) {
            validateQRIV.setVisibility(View.GONE);
        }

        // A fresh trip state is built unless the screen was opened from the trip notification.
        if (tripStateExtra.equals("") || !tripStateExtra.equals(TRIP_STATE_FROM_NOTIFICATION)) {
            navigationDal = TripNavigation_DAL.getInstance(route, new TripState_DTO(), new LiveTrip_DTO(this),  this, this);
            tripStarted = navigationDal.getTripStateDto().getTripStarted();

            updateStepDistance();
        } else {

            // The notification path restores the live trip asynchronously. Until the callback
            // runs, navigationDal stays null and currentLeg stays 0.
            TripPersistence_DAL.getLiveTripFromFirebase(this, navigationDal1 -> {
                navigationDal = navigationDal1;
                if (navigationDal != null) {
                    currentLeg = navigationDal.getTripStateDto().getLeg();

                    // A stored leg index past the end is clamped to the last leg. For example, 5
                    // with 4 legs becomes 3.
                    if (currentLeg >= route.getLegs().size())
                        currentLeg = route.getLegs().size() - 1;

                    currentLegClosest = navigationDal.getTripStateDto().getClosestLocationOnLegLine();
                    currentLegClosestCoordinateIndex = navigationDal.getTripStateDto().getClosestLegCoordinateIndex();

                } else {
                    navigationDal = TripNavigation_DAL.getInstance(route, new TripState_DTO(), new LiveTrip_DTO(this),  this, this);
                    tripStarted = navigationDal.getTripStateDto().getTripStarted();
                }
                updateStepDistance();
                checkForOpenGateLayout();

            });
        }

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingMessageTV = findViewById(R.id.loadingMessageTV);
        loadingMessageTV.setText(getString(R.string.processing));
        loadingMessageTV.setVisibility(View.VISIBLE);

        // A current signed-in user is assumed here.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), (snapshot) -> {
            // When no notification settings exist, a default is saved so later reads find a
            // document. Both flags are on, with one entry of 10 * 60 = 600.
            if ((notifications = snapshot.toObject(Notifications.class)) == null) {
                notifications = new Notifications(true, true, Arrays.asList(new Long(10 * 60)));
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, v -> {
                });
            }
        });

        // Runs every 30000 ms. needToRefresh is always set, but realtime is fetched only while
        // state is not saved, and at most once per tick. A fetch happens when some transit leg's
        // first transit detail has a realtime line.
        mUIUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH REALTIME");
                needToRefresh = true;
                if(getApplicationContext() != null) {
                    if(!mIsStateAlreadySaved) {
                        for (int i = 0; i < route.getTransitLegs().size(); i++) {
                            if (route.getTransitLegs().get(i).getTransitDetailsList().get(0).getLine().isRealtime()) {
                                updateRealtime();
                                break;
                            }
                        }
                    }
                }
            }
        }, 30000);

        mUIUpdater.startUpdates();

        // Leg whose realtime vehicle is shown on the map, or -1 for none
        int realtimeIndex=-1;
        // A non-walking current leg is used when its departure has realtime data. A walking leg
        // defers to the next leg if that leg is transit with realtime departure data.
        if (!(route.getLegs().get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) {
            if (route.getLegs().get(currentLeg).getRecommendedTransitDetails() != null) {
                if (route.getLegs().get(currentLeg).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null) {
                    realtimeIndex = currentLeg;
                }
            }
        } else {
            if (route.getLegs().get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                if (route.getLegs().size() > currentLeg + 1) {
                    if (route.getLegs().get(currentLeg + 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT) {
                        if (route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails() != null) {
                            if (route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null) {
                                realtimeIndex = currentLeg + 1;
                            }
                        }
                    }
                }
            }
        }

        iconRealtimeMap(realtimeIndex);

    }

}
