package belnolor.belnolor.home.trip;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import belnolor.belnolor.R;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripAudit_WS;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.trip.firebase.LiveTripOpenGateRequests_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TripViewPager;

public class TripActivity extends PickActivity implements
        TabLayout.OnTabSelectedListener, TripListener, NavigationListener, EndTripDialogFragment.EndTripListener,
        DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView,
        PickMapListener, LocationPermissionDialog.LocationDialogListener {

    protected enum TrackUserState { FOLLOW, FIXEDNORTH, NOTFOLLOWING }

    /**
     * Request code for the gate QR scan. 300 is the ticket validation scan.
     */
    private static int OPENGATE = 299;

    private static String TAG = "TripActivity";
    
    private Route_DTO route;

    PickMapFragment mapFragment;

    private TripNavigation_DAL navigationDal;

    private boolean expanded = false;
    private Dialog bottomDialog;

    /**
     * Maps a tab position to the route leg index it shows. Tab positions and leg indexes need not
     * match.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    /**
     * Set to false once the user resolves the GPS settings prompt.
     */
    private boolean changeColorGPS = false;
    private boolean mLocationPermGranted = false;

    private boolean stateFeedback=false;
    private boolean noSensors = false;

    private TabLayout tabLayout;
    private TripViewPager viewPager;

    private LinearLayout realTimeLayout;
    private ImageView main_button_trip, endIV, validateIV;

    private FrameLayout container;
    private FrameLayout mapContainer;

    private LinearLayout loadingLayout;
    private ConstraintLayout mapBtnsLayout, errorLayout, successLayout;
    private FirebaseAnalytics mFirebaseAnalytics;

    private TextView tryAgainTV;

    private int currentLeg = 0;
    /**
     * Set once the user confirms arrival from the feedback screen. The map then shows only the
     * final arrow.
     */
    private boolean arrived = false;
    private MyLocation lastLocation;

    private BroadcastReceiver mServiceBroadcastReceiver;
    private BroadcastReceiver mFinishBroadcastReceiver;
    private boolean isRegistered = false;
    private boolean isFinishRegistered = false;

    /**
     * The flag makes this idempotent. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, so the flag is cleared and checked before the call.
     */
    public void unregisterReceiver(){
        if (isRegistered){
            isRegistered = false;
            unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    private IntentFilter getServiceIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action-new-location");
        return filter;
    }

    /**
     * Same guard as unregisterReceiver(), for the finish and parking-update receiver.
     */
    public void unregisterFinishReceiver(){
        if (isFinishRegistered){
            isFinishRegistered = false;
            unregisterReceiver(mFinishBroadcastReceiver);
        }
    }

    /**
     * One receiver handles the trip-finish notification and both outcomes of the active parkings
     * update.
     */
    private IntentFilter getFinishIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.finish_notification_action));
        filter.addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK);
        filter.addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_FAILED);
        return filter;
    }

    /**
     * The translucent flag must be cleared and system-bar backgrounds enabled, or
     * setStatusBarColor has no visible effect.
     */
    private void showErrorStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.informationRed));
    }

    private void showSuccessStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * Restores the transparent status bar used when no overlay is shown.
     */
    private void showDefaultStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for 299 and 300 are handled only on OK with data. The request codes below are
        // checked regardless of that.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == OPENGATE) {
                // The scanner returns the code under "value". A result without it is ignored and
                // no loading is shown.
                if (data.getExtras().containsKey("value")) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    String ticketData = data.getExtras().getString("value");

                    // The leg defaults to the one mapped to the selected tab; both branches of the
                    // ternary give that value. Every selectable tab position needs an entry in
                    // tabsLegMap, because a missing one unboxes null and throws.
                    int forLeg = data.getIntExtra("forLeg", currentLeg == tabsLegMap.get(tabLayout.getSelectedTabPosition()) ? currentLeg : tabsLegMap.get(tabLayout.getSelectedTabPosition()));

                    Calendar dateUtils = Calendar.getInstance();

                    LiveTripOpenGateRequests_DTO readCodeRequest = new LiveTripOpenGateRequests_DTO(new RouteDate_DTO(dateUtils.getTime(), TimeZone.getDefault().getID()), LiveTripOpenGateRequests_DTO.Type.QR_CODE_READ.getString(), ticketData, forLeg);
                    // Each step is stored under the signed-in user's uid and the trip id, keyed by
                    // epoch millis. A user must be signed in here.
                    Firebase_DAL.getInstance().addOrUpdateOpenGateRequest(FirebaseAuth.getInstance().getCurrentUser().getUid(), String.valueOf(route.getUserTripId()), String.valueOf(dateUtils.getTimeInMillis()), readCodeRequest);

                    // Taken again so the sent record gets its own timestamp, which is also its
                    // key, after the QR-read record.
                    dateUtils = Calendar.getInstance();

                    LiveTripOpenGateRequests_DTO requestSent = new LiveTripOpenGateRequests_DTO(new RouteDate_DTO(dateUtils.getTime(), TimeZone.getDefault().getID()), LiveTripOpenGateRequests_DTO.Type.REQUEST_SENT.getString(), ticketData, forLeg);
                    Firebase_DAL.getInstance().addOrUpdateOpenGateRequest(FirebaseAuth.getInstance().getCurrentUser().getUid(), String.valueOf(route.getUserTripId()), String.valueOf(dateUtils.getTimeInMillis()), requestSent);

                        TripAudit_WS openGate = new TripAudit_WS();
                    // An empty ticket list for this leg still calls the gate. Only the error
                    // wording changes, through hasTickets.
                    List<String> ticketsIds = route.getLegsTickets().get(forLeg);

                        openGate.openGate(ticketsIds, ticketData, String.valueOf(route.getUserTripId()), forLeg, this, new TripAudit_WS.OpenGateListener() {
                            @Override
                            public void gateOpened(boolean success) {
                                loadingLayout.setVisibility(View.GONE);
                                if (!success) {
                                    // errorLayout and its retry text are shared by gate opening
                                    // and validation. The listener is rebound on every failure so
                                    // retry repeats the action that failed.
                                    tryAgainTV.setOnClickListener(openGateTryAgainListener);
                                    showOpenGateErrorDialog(OpenGateError.DEFAULT, ticketsIds.size() > 0, forLeg);
                                } else {
                                    if (mFirebaseAnalytics != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("status", "success");
                                        bundle.putInt("tripID", route.getUserTripId());
                                        mFirebaseAnalytics.logEvent("openGate", bundle);
                                    }
                                    showSuccessStatusBar();
                                    successLayout.setVisibility(View.VISIBLE);

                                    // Only a successful open is reported to navigation for this
                                    // leg. Failures leave the leg state as it was.
                                    TripActivity.this.navigationDal.userOpenedGate(forLeg);
                                }
                            }

                            @Override
                            public void onError(OpenGateError error) {
                                showOpenGateErrorDialog(error, ticketsIds.size() > 0, forLeg);
                            }

                            @Override
                            public void onWSError(String message) {
                                showOpenGateWSErrorDialog();
                            }
                        });

                }
            } else if (requestCode == 300) {
                if (data.getExtras().containsKey("value")) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    String ticketData = data.getExtras().getString("value");

                    // Validation takes the leg from the pager page, while gate opening takes it
                    // from the selected tab. Both are translated through tabsLegMap.
                    List<String> ticketsIds = route.getLegsTickets().get(tabsLegMap.get(viewPager.getCurrentItem()));

                    TripAudit_WS perform = new TripAudit_WS();

                    perform.ticketValidation(ticketData, ticketsIds, this, new TripAudit_WS.InspectionListener() {
                        @Override
                        public void inspectionResult(ResultType result) {
                            loadingLayout.setVisibility(View.GONE);
                            if (result != ResultType.VALID) {
                                showDefaultErrorDialog();
                                tryAgainTV.setOnClickListener(validateTryAgainListener);
                            } else {
                                successLayout.setVisibility(View.VISIBLE);
                                showSuccessStatusBar();
                            }
                        }

                        @Override
                        public void onError() {
                            loadingLayout.setVisibility(View.GONE);
                            showDefaultErrorDialog();
                            tryAgainTV.setOnClickListener(validateTryAgainListener);
                        }
                    });
                }
            }
        }

        // This runs for any result code, so the live trip is saved even when the launched screen
        // was cancelled.
        if (requestCode == 842) {
            TripPersistence_DAL.saveLiveTrip(route, getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));
        }

        // A cancel asks again only when fine-location permission is granted but the GPS provider
        // is still off. Without permission nothing is re-prompted here.
        if (requestCode == 111) { //GPS change settings
            Log.d(TAG, "request location result");
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                    changeColorGPS = false;
                    startMyLocationService();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                    if (ContextCompat.checkSelfPermission(TripActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (!((LocationManager) TripActivity.this.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            enableLocationDialog(mLocationPermGranted);
                        }
                    }
                    break;
            }
        }


        if (requestCode == 265) {
            if (resultCode == Activity.RESULT_OK) {
                boolean change = data.getBooleanExtra("feedback", false);
                boolean isChecked = data.getBooleanExtra("hasArrived",false);
                // "feedback" true means the user is to be taken on to submit feedback. The
                // arrived-state update is the same in both branches, but only this one dismisses
                // bottomDialog and opens the feedback dialog.
                if(change){
                    if(isChecked){
                        realTimeLayout.setVisibility(View.GONE);
                        arrived = true;
                        mapFragment.clearMap();
                        mapFragment.addMarker();
                        mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);

                        hideShowView(container, true);
                        // The map keeps its current size class: the max leg height when expanded,
                        // otherwise the min.
                        expandMinimizeMap(mapContainer, mapBtnsLayout, (int) (expanded ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0, true);

                        endIV.setVisibility(View.VISIBLE);
                        main_button_trip.setVisibility(View.GONE);
                        endIV.setImageResource(R.mipmap.ic_end_grey);
                        // Marks the end button as being in the feedback state after arrival.
                        stateFeedback=true;
                        bottomDialog.dismiss();
                        SubmitFeedbackDialog();
                    }
                }else{
                    if(isChecked){
                        realTimeLayout.setVisibility(View.GONE);
                        arrived = true;
                        mapFragment.clearMap();
                        mapFragment.addMarker();
                        mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);
                        hideShowView(container, true);
                        expandMinimizeMap(mapContainer, mapBtnsLayout, (int) (expanded ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0, true);
                        endIV.setVisibility(View.VISIBLE);
                        main_button_trip.setVisibility(View.GONE);
                        endIV.setImageResource(R.mipmap.ic_end_grey);
                        stateFeedback=true;
                    }
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("Feedback","canceled");
            }
        }

        // ParkActivity is opened only after this request returns OK. Its result comes back under
        // 754.
        if (requestCode == 753) {
            if (resultCode == Activity.RESULT_OK) {
                Intent mIntent = new Intent(this, ParkActivity.class);
                startActivityForResult(mIntent, 754);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);

            }
        }
    }

    /**
     * Retry replays the gate button's click. It then hides the error overlay and returns the
     * status bar to transparent.
     */
    private View.OnClickListener openGateTryAgainListener = view -> {
        openGateLayout.performClick();
        errorLayout.setVisibility(View.GONE);
        showDefaultStatusBar();
    };

    /**
     * Same as the gate retry, but replays the validation button.
     */
    private View.OnClickListener validateTryAgainListener = view -> {
        validateLayout.performClick();
        errorLayout.setVisibility(View.GONE);
        showDefaultStatusBar();
    };

    /**
     * Fills the shared error overlay with generic text. Callers must set the retry listener
     * themselves.
     */
    private void showDefaultErrorDialog() {
        TextView titleTV = findViewById(R.id.errorTitleTV);
        TextView bodyTV = findViewById(R.id.errorMsgTV);

        String errorBody = getString(R.string.something_went_wrong);
        String errorTitle = getString(R.string.oh_no);

        bodyTV.setText(errorBody);
        titleTV.setText(errorTitle);

        showErrorStatusBar();
        errorLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Logs a failed open, hides loading and shows the overlay with a message chosen by error type
     * and whether the leg has tickets.
     */
    private void showOpenGateErrorDialog(TripAudit_WS.OpenGateListener.OpenGateError error, boolean hasTickets, int forLeg) {
        loadingLayout.setVisibility(View.GONE);
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("status", "not success");
            bundle.putInt("tripID", route.getUserTripId());
            mFirebaseAnalytics.logEvent("openGate", bundle);
        }

        TextView titleTV = findViewById(R.id.errorTitleTV);
        TextView bodyTV = findViewById(R.id.errorMsgTV);

        // forLeg must index route.getLegs(), and that leg must have recommended transit details
        // with both stops. The stop names fill the message.
        String errorBody = error.getMessage(hasTickets, route.getLegs().get(forLeg).getRecommendedTransitDetails().getDepartureStop().getName(), route.getLegs().get(forLeg).getRecommendedTransitDetails().getArrivalStop().getName(), this);
        String errorTitle = error.getTitle(hasTickets, this);

        bodyTV.setText(errorBody);
        titleTV.setText(errorTitle);

        showErrorStatusBar();
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showOpenGateWSErrorDialog() {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("status", "not success");
            bundle.putInt("tripID", route.getUserTripId());
            mFirebaseAnalytics.logEvent("openGate", bundle);
        }

        String[] options = {getString(R.string.settings), getString(R.string.cancel)};

        // Not cancellable, so the user must choose a button, and each button clears the loading
        // overlay.
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.open_gate_conn_error_title));
        dialog.setMessage(getString(R.string.open_gate_conn_error_msg));
        dialog.setPositiveButton(options[0], (dialog1, which) -> {
            Intent it = new Intent(Settings.ACTION_SETTINGS);
            // Settings is started as a new task, separate from this trip screen.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            loadingLayout.setVisibility(View.GONE);
        });
        dialog.setNegativeButton(options[1], (dialog12, which) -> loadingLayout.setVisibility(View.GONE));

        dialog.create().show();
    }

    /**
     * Retry re-triggers validation through the validate button. Cancel only closes the dialog.
     */
    private void showInspectionErrorDialog() {
        String[] options = {getString(R.string.retry), getString(R.string.cancel)};

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.error_ocurred_title));
        dialog.setMessage(getString(R.string.inspection_failed));
        dialog.setPositiveButton(options[0], (dialog1, which) -> validateIV.performClick());
        dialog.setNegativeButton(options[1], (dialog12, which) -> {});

        dialog.create().show();
    }

    /**
     * These are callbacks required by the implemented interfaces that this screen does not react
     * to.
     */
    @Override
    public void creditsIfCancelled(List<Credit_DTO> credits, List<Credit_DTO> cancelledCredits) {}

    @Override
    public void getPlace(Place_DTO.MyPlace place) {}

    @Override
    public Street_DTO getStreet(int position) {
        return null;
    }

    @Override
    public void onCameraIdle() {}

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {}

    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility) {}

    @Override
    public void onClickPolyline(int position) {}

    @Override
    public void onCompassStarted() {}

    @Override
    public void onCompassStopped() {}

    @Override
    public void onInfoWindowClick(int position) {}

    @Override
    public void onMapLongClick() {}

    @Override
    public void onMarkerClick() {}

    @Override
    public void onNegativeClick(int id) {}

    @Override
    public void onNewDegreesToNorth(float degrees) {}

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    @Override
    public void openStops() {}

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean show) {}

    @Override
    public void transportNotOnTime() {}

    public enum PolylineCirclesType {
        CONNECTION,
        COMPLETED,
        TO_COMPLETE,
        TRANSIT_BORDER,
        TRANSIT
    }

    interface MyAnimation {
        Animation animate(View view);
    }

    private interface IsFragmentCreatedListener {
        void onComplete(boolean created, int position);
    }

    private interface AnimationListener {
        void onComplete();
    }

}
