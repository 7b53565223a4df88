package belnolor.belnolor.home.trip;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.api.HuaweiApiAvailability;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.trip.Direction;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.NavigationNotification;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

public class TripActivity extends PickActivity
        implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener, EndTripDialogFragment.EndTripListener,
        DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener,
        LocationPermissionDialog.LocationDialogListener{


    private static String TAG = "TripActivity";

    private TripNavigation_DAL navigationDal;
    private MyLocationService mService;
    private MyLocationServiceHuawei mServiceHuawei;

    private MainPagerAdapter adapter;
    PickMapFragment mapFragment;

    private MyLocation lastLocation;
    private MyLocation from;
    private MyLocation to;
    private MyLocation currentLegClosest;

    private int currentLeg = 0;
    private int currentLegClosestCoordinateIndex = -1;
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private Map<Integer, Map<PolylineCirclesType, Polyline>> legsPolyline = new HashMap<>();

    private boolean arrived = false;
    private boolean openGateState = false;
    private boolean isMapLoaded = false;
    private boolean noSensors = false;

    private String lastApplyPromoCall = "";

    private Route_DTO route;


    protected enum TrackUserState {
            FOLLOW,
            FIXEDNORTH,
            NOTFOLLOWING;
    }
    /**
     * Tracking starts in FOLLOW mode.
     */
    private TrackUserState buttonState = TrackUserState.FOLLOW;
    private Map<TrackUserState, TrackUserSettings> settingsForButtonState = new HashMap<>();


    private static int DIALOG_ARRIVED_DESTINATION = -100;

    private DefaultDialogFragment defaultDialogFragment;
    private int feedbackIcon = -1;

    private FirebaseAnalytics mFirebaseAnalytics;

    private void showTripEndedDialog(boolean forced, Direction end, List<Ticket_DTO> ticketsValidated) {

        mFirebaseAnalytics.logEvent("trip_succeeded", new Bundle());


        NavigationNotification notif = NavigationNotification.ARRIVED;
        // A forced end reports the trip as terminated instead of arrived.
        if(forced) {
            notif = NavigationNotification.TRIP_TERMINATED;
        }
        int nWalking = 0;
        for(int i = 0; i < this.route.getLegs().size(); i ++) {
            if(((RouteLeg_DTO) route.getLegs().get(i)).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                nWalking++;
            }
        }
        // A route made only of walking legs, or one with no legs at all (0 == 0), gets the simple
        // thank-you dialog. Any other route gets the bottom dialog with validated tickets and CO2.
        if(nWalking == this.route.getLegs().size()) {

            defaultDialogFragment = DefaultDialogFragment.newInstance(false, getString(R.string.thank_you), "",
                    notif.image(), notif.localizedTitle(getApplicationContext()),
                    notif.localizedMessage(end, getApplicationContext()), DIALOG_ARRIVED_DESTINATION);
            // The dialog cannot be dismissed by back or by tapping outside, so the user has to
            // answer it. DIALOG_ARRIVED_DESTINATION identifies it in the dialog listener
            // callbacks.
            defaultDialogFragment.setCancelable(false);
            showTripDialog(defaultDialogFragment,false);


        }else{
            finishTripBottomDialog(ticketsValidated,
                    notif.localizedMessage(end, getApplicationContext()),
                    notif.localizedTitle(this),
                    this.route.getCo2(), true);

        }

        updateServiceNotification(notif.localizedTitle(getApplicationContext()), notif.localizedNotificationContent(end, getApplicationContext()));
        cleanNotifications();

        //Set Map in walking mode again to show track user button
        TrackUserSettings walkingSettings = TrackUserSettings.walkingWithoutHeading();
        TrackUserSettings headingSettings = TrackUserSettings.walkingWithHeading();
        setTrackUserSettings(walkingSettings, headingSettings);
        setTrackUser(TrackUserState.FOLLOW);

        registerReceiver();

    }




    private void saveFeedBackEndTrip() {
        JSONObject data = new JSONObject();
        JSONArray legs = new JSONArray();
        try{

            data.put("tripId", this.route.getUserTripId());
            // feedbackIcon is -1 until the user picks a rating, and -1 is sent as is.
            data.put("rating", feedbackIcon);
            // The legs array is always sent empty.
            data.put("legs", legs);

            String url = WSConstants.getInstance().getBelnolorUrl(this) + "/trips/feedback";
            // The call tag includes the current time, so each feedback request gets its own tag.
            lastApplyPromoCall = "call_" + System.currentTimeMillis();
            CommunicationUtils.makePostCallFeedBackEndTrip(this, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "FeedBackendTrip: Response RECEIVED");

                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String call, VolleyError exception, String params, Exception customException) {

                }

            }, data, url, 5000, 1, lastApplyPromoCall);

        } catch(JSONException jsonException) {

        }

    }

    @Override
    public void enableBackgroundLocationUpdates(boolean enable) {
        if(enable) {
            // Google Play services are checked first. The Huawei service is used only when Play
            // services are unavailable.
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                // The service is started only when it is not already bound, so repeated enables do
                // not start it twice.
                if(!mBound) {
                    startMyLocationService();
                }
            } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
                if(!mBoundHuawei) {
                    startMyLocationService();
                }
            }
        } else {
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                if(mBound) {
                    // The foreground state is stopped before unbinding. The flag is then cleared
                    // so a later enable starts the service again.
                    mService.stopServiceForeground();
                    unbindService(mConnection);
                    mBound = false;
                }
            } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS){
                if(mBoundHuawei) {
                    mServiceHuawei.stopServiceForeground();
                    unbindService(mConnection);
                    mBoundHuawei = false;
                }
            }
        }
    }



    @Override
    public void locationUpdate(MyLocation location) {
        if(location == null) {
            return;
        }
        // This must be stored before the updates below, because reDrawCurrentWalkingLeg falls back
        // to lastLocation.
        this.lastLocation = location;
        locationMapUpdate(location);
        locationMainUpdate();

    }


    private void locationMapUpdate(MyLocation location) {
        long now = System.currentTimeMillis();
        long then = location.getTime();
        long diff = now - then;
        // The age is truncated to whole seconds, so a fix 15,999 ms old still counts as 15 s and
        // passes. A timestamp ahead of the device clock gives a negative age and also passes.
        if(isMapLoaded && TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS) <= 15) {
            // The locally stored position is not too old => Update map

            if(buttonState.equals(TrackUserState.FOLLOW)) {
                // NOTFOLLOWING passes no state, so the map keeps whatever the user last set.
                mapFragment.updateState(0);
            } else if(buttonState.equals(TrackUserState.FIXEDNORTH)) {
                mapFragment.updateState(1);
            }
            mapFragment.drawArrow(location, noSensors, currentLeg, 0, null);

            // The vehicle marker is animated only on non-walking legs and only before arrival.
            if (((RouteLeg_DTO) route.getLegs().get(currentLeg)).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && !arrived) {
                mapFragment.animateMarkerTrip(location, currentLeg, 0, null);
            }
            if (this.buttonState != TrackUserState.NOTFOLLOWING) {
                TrackUserSettings settings = this.settingsForButtonState.get(this.buttonState);
                // Only USER_LOCATION_ZOOM moves the camera. Any other focus type leaves it where
                // it is.
                switch (settings.focus.getType()) {
                    case USER_LOCATION_ZOOM:
                        mapFragment.locationMapUpdate(settings, location);
                        break;
                    default:
                        break;
                }


            }
        }

    }


    private void locationMainUpdate() {
        if(currentLeg < legs.size() && (legs.get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING || arrived)) {
            if(!navigationDal.isIgnoreSamples()) {
                // A sample computed for a different leg than the one on screen is dropped, so one
                // leg's closest point is never drawn on another leg.
                if(navigationDal != null && navigationDal.getTripStateDto().getLeg() != currentLeg) {
                    // Ignore the current location because it is not in the same leg that we want to know the information
                    return;
                }
                MyLocation closetPoint = navigationDal.getTripStateDto().getClosestLocationOnLegLine();

                // The walking leg is redrawn only when the closest point actually moves. Repeated
                // samples that snap to the same coordinate cost nothing.
                if(closetPoint != null && (this.currentLegClosest == null || closetPoint.getLatitude() != this.currentLegClosest.getLatitude() ||
                        closetPoint.getLongitude() != this.currentLegClosest.getLongitude())
                    ) {
                        this.currentLegClosest = closetPoint;
                        // With an empty decoded polyline the stored index keeps its old value and
                        // no redraw happens, although the closest point is still recorded.
                        if(!this.legs.get(this.currentLeg).getPolyline().getDecodedPolyline().isEmpty()) {
                            this.currentLegClosestCoordinateIndex = navigationDal.getTripStateDto().getClosestLegCoordinateIndex();

                            if (isMapLoaded && legs.get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                reDrawCurrentWalkingLeg();
                            }
                        }
                    }
            }
        }

    }

    private void reDrawCurrentWalkingLeg() {
        if(this.legsPolyline.containsKey(this.currentLeg) && this.legsPolyline.get(this.currentLeg) != null) {

            MyLocation finalLegPosition = null;
            MyLocation initialLegPosition = null;

            // A leg starts where the previous leg ends, or at the trip origin for the first leg.
            // It ends where the next leg starts, or at the destination for the last leg.
            if(this.currentLeg > 0) {
                initialLegPosition = Utils.parseLatLngToLocation(this.legs.get(this.currentLeg - 1).getTo());
            } else {
                initialLegPosition = this.from;
            }
            if(this.currentLeg < this.legs.size() - 1) {
                finalLegPosition = Utils.parseLatLngToLocation(this.legs.get(this.currentLeg + 1).getFrom());
            } else {
                finalLegPosition = this.to;
            }

            // Replace actual user location with the location in the current leg line
            MyLocation actualLocation = this.currentLegClosest;
            // The drawn position falls back from the point snapped to the leg line, to the last
            // raw fix, to the trip origin.
            if(actualLocation == null) {
                actualLocation = this.lastLocation;
                if(actualLocation == null) {
                    actualLocation = this.from;
                }
            }

            int closestLegCoordinateIndex = this.currentLegClosestCoordinateIndex;
            // -1 means no closest coordinate has been computed yet, so drawing starts from the
            // first polyline coordinate.
            if(closestLegCoordinateIndex == -1) {
                closestLegCoordinateIndex = 0;
            }

            belnolor.belnolor.routes.dto.Polyline legPolyline = this.legs.get(this.currentLeg).getPolyline();

            this.mapFragment.addCurrentWalkingLeg(legPolyline, false, actualLocation, closestLegCoordinateIndex, initialLegPosition, finalLegPosition,
                    this.currentLeg);


        }

    }


    /**
     * The runnable reposts itself every 5000 ms and stops only when getApplicationContext()
     * returns null. Each call starts another loop, so calling this twice doubles the updates. The
     * Handler binds to the calling thread's looper.
     */
    private void updateStepDistance() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                if(getApplicationContext()!= null) {
                    if(navigationDal != null && navigationDal.getTripStateDto() != null) {
                        final TripState_DTO tripStateDto = navigationDal.getTripStateDto();
                        checkIfFragmentIsCreated((created, fragmentIndex) -> {
                            if(created && legFragmentsCreated.get(fragmentIndex)) {
                                // Walking legs show the remaining distance. Every other mode shows
                                // the remaining duration.
                                if(((RouteLeg_DTO) route.getLegs().get(tripStateDto.getLeg())).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                    // A fragment that is not a moving fragment is the leg's
                                    // pre-leg, and the moving fragment follows it at the next
                                    // index. That index must be checked as created again before
                                    // casting.
                                    if(!((LegFragment) adapter.getItem(fragmentIndex)).isMovingFragment()) {
                                        // If there is a PreLeg
                                        fragmentIndex++;
                                    }
                                    if(legFragmentsCreated.get(fragmentIndex)) {
                                        ((MovingLegFragment)adapter.getItem(fragmentIndex)).updateWalkingDistance(navigationDal.remainingDistanceCurrentLeg());
                                    }
                                } else {
                                    if(!((LegFragment) adapter.getItem(fragmentIndex)).isMovingFragment()) {
                                        // If there is a PreLeg
                                        fragmentIndex++;
                                    }
                                    if(legFragmentsCreated.get(fragmentIndex)) {
                                        ((MovingLegFragment)adapter.getItem(fragmentIndex)).updateTimeDistance(navigationDal.remainingDurationCurrentLeg());
                                    }
                                }




                            }
                        }, tripStateDto.getLeg());


                    }
                    handler.postDelayed(this, 5000);
                }

            }
        });
    }

    @Override
    public void tripFinished(List<Credit_DTO> creditsList) {
        // A null list is logged as 0 credits.
        Log.d(TAG, "TRIP FINISHED WITH "+(creditsList!=null?creditsList.size():"0")+" CREDITS");

    }


    @Override
    public void caughtPreviousTrip() {
        Log.d(TAG, "CAUGHT PREVIOUS TRIP");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        builder.setMessage(R.string.earlier_transport_msg)
                .setTitle(R.string.earlier_transport)
                .setPositiveButton(R.string.ok, (dialog, id) -> {

                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Keys are pager fragment indexes, not leg indexes. A value is true between a fragment's
     * creation and its pause.
     */
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();
    private int legToValidate = -1;

    @Override
    public void legFragmentCreated(int fragmentLeg, int leg) {
        legFragmentsCreated.put(fragmentLeg, true);
        // Position validation waits for a leg whose fragment was not yet created, and runs once
        // that fragment appears.
        if(legToValidate == leg) {
            validatePosition();
        }

        if(navigationDal != null && navigationDal.getTripStateDto() != null) {
            // A fragment recreated for a leg the trip has already passed is shown as finished.
            if(navigationDal.getTripStateDto().getLeg() > leg) {
                //We went through this leg and now fragment is visible again, let's set texts as finished
                if(adapter.getItem(fragmentLeg) instanceof MovingLegFragment) {
                    ((MovingLegFragment)adapter.getItem(fragmentLeg)).setLegFinished();
                }
            }
        }
    }


    @Override
    public void legFragmentPaused(int fragmentLeg, int leg) {
        legFragmentsCreated.put(fragmentLeg, false);
    }


    private boolean expanded = false;

    @Override
    public void onExpandLegsContainer() {
        // Expansion runs only while the container is collapsed, and it puts the gate state into
        // open.
        if(!expanded) {
            expandLegsContainer();
            this.openGateState = true;
        }

    }

    private boolean mBound = false;
    private boolean mBoundHuawei = false;




}
