package belnolor.belnolor.home.trip;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.home.trip.crowdSourcing.FeedbackChooseLegActivity;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.CO2_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.MyDividerItemDecoration;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

/**
 * Trip screen that drives map, location and end-of-trip flows. Leg state is kept in legs and
 * currentLeg, and the finish flow in arrived, stateFeedback and feedbackIcon.
 */
public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener,
        NavigationListener, EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener,
        MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener,
        LocationPermissionDialog.LocationDialogListener {

    private Dialog bottomDialog;
    private boolean expanded = false;
    private FrameLayout container;
    private boolean mLocationPermGranted = false;
    /**
     * Smiley rating from the end-of-trip dialog: -1 means nothing was picked, 1 to 5 run from
     * terrible to awesome. The finish button takes a different path when it is still -1.
     */
    private int feedbackIcon=-1;
    private OutlineButton endTripTV;
    /**
     * Set true once the finish button is pressed, on either path.
     */
    private boolean stateFeedback = false;
    private ImageView endIV ;
    private boolean noSensors = false;
    private FrameLayout mapContainer;
    private ImageView main_button_trip;
    private ConstraintLayout mapBtnsLayout;
    PickMapFragment mapFragment;
    private MyLocation lastLocation,from;
    private boolean arrived=false;
    private LinearLayout realTimeLayout;
    /**
     * Index into legs. It is passed to drawArrow when the map is reset at the end of the trip.
     */
    private int currentLeg=0;
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private AlertDialog gpsDialog;

    /**
     * The three leg checks return false for walking legs without reading transit details. The
     * index must be valid for legs, or get() throws.
     */
    private boolean hasValidateQRForLeg(int index){
        return (legs.get(index).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) && ((legs.get(index).getRecommendedTransitDetails().isHasValidation()));
    }

    private boolean hasInspectionForLeg(int index){
        return (legs.get(index).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) && (legs.get(index).getRecommendedTransitDetails().isHasInspection());
    }

    private boolean hasGateForLeg(int index){
        return (legs.get(index).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) && (legs.get(index).getRecommendedTransitDetails().isHasGate());
    }

    /**
     * Builds the end-of-trip bottom sheet with CO2 savings, leftover tickets and a 1 to 5 rating.
     * navigationEnded is forwarded to the feedback screen as "hasArrived".
     */
    private void finishTripBottomDialog(List<Ticket_DTO> lastTickets, String coroutineBody, String coroutineTitle, CO2_DTO savings, boolean navigationEnded) {
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater
                .from(this)
                .inflate(R.layout.fragment_finish_trip_dialog, null);
        bottomDialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Stretches the sheet to the full screen width. The layout params are read after
        // setContentView, which gives the inflated view its params.
        layoutParams.width = this.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        // Back and outside taps cannot close the sheet, so the finish button is the only way out
        // and its end-of-trip steps always run.
        bottomDialog.setCancelable(false);

        CardView CO2Layout = view.findViewById(R.id.CO2Layout);
        TextView CO2TV = view.findViewById(R.id.CO2TV);
        TextView kmTV = view.findViewById(R.id.kmTV);
        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        ImageView smile1 = view.findViewById(R.id.terribleIV);
        ImageView smile2 = view.findViewById(R.id.badIV);
        ImageView smile3 = view.findViewById(R.id.betterIV);
        ImageView smile4 = view.findViewById(R.id.goodIV);
        ImageView smile5 = view.findViewById(R.id.awesomeIV);
        TextView choose_smile = view.findViewById(R.id.chooseSmileTV);
        TextView response = view.findViewById(R.id.responseTV);
        TextView smile1TV = view.findViewById(R.id.terribleTV);
        TextView smile5TV = view.findViewById(R.id.awesomeTV);
        TextView messageTV = view.findViewById(R.id.messageTV);
        TextView titleTV = view.findViewById(R.id.titleTV);
        ConstraintLayout tellMoreLayout = view.findViewById(R.id.containerTellMore);
        SolidButton finishBtn = view.findViewById(R.id.buttonFinishTrip);
        finishBtn.setButton(R.string.finish, SolidButton.TextSize.MEDIUM);

        RecyclerView rvCredits = view.findViewById(R.id.ticketsNoCreditRV);
        rvCredits.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvCredits.setHasFixedSize(true);
        rvCredits.setItemAnimator(new DefaultItemAnimator());

        MyDividerItemDecoration decorator = new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        Drawable drawable = this.getResources().getDrawable(R.drawable.shape_rv_divider);
        decorator.setDrawable(drawable);
        rvCredits.addItemDecoration(decorator);

        if (savings != null) {
            CO2Layout.setVisibility(View.VISIBLE);
            // Up to two decimals, trailing zeros dropped, unit appended with no space: 3.14159
            // gives "3.14", 2.50 gives "2.5".
            CO2TV.setText(String.format("%s%s", new DecimalFormat("##.##").format(savings.getAvoided()), savings.getUnit()));
            kmTV.setText(Utils.checkDistanceMeasure(savings.getMeters().doubleValue(), true, false, this));
        } else {
            CO2Layout.setVisibility(View.GONE);
        }
        messageTV.setText(coroutineBody);
        titleTV.setText(coroutineTitle);
        // With leftover tickets, the generic message is hidden and the tickets are listed. With a
        // null or empty list, the message shows and the ticket block is hidden.
        if (lastTickets != null && lastTickets.size() > 0) {
            messageTV.setVisibility(View.GONE);
            // Each ticket becomes a Credit_DTO for CreditsAdapter. Only the first agency's name is
            // kept, so every ticket needs at least one agency or get(0) throws.
            final List<Credit_DTO> lostTickets = new ArrayList<>();
            for (final Ticket_DTO t : lastTickets) {
                lostTickets.add(new Credit_DTO() {{
                    setPrice(t.getFare().getValue());
                    setCurrency(t.getFare().getCurrency());
                    setName(t.getFare().getName());
                    setAgencies(new ArrayList<String>() {{
                        add(t.getAgencies().get(0).getName());
                    }});
                }});
            }
            // Here lostTickets has one entry per ticket and lastTickets is non-empty, so this
            // branch always makes the layout visible.
            view.findViewById(R.id.noCreditsLayout)
                    .setVisibility(lostTickets.size() > 0 ? View.VISIBLE : View.GONE);
            rvCredits.setAdapter(new EndTripDialogFragment.CreditsAdapter(lostTickets));

        } else {
            messageTV.setVisibility(View.VISIBLE);
            view.findViewById(R.id.noCreditsLayout).setVisibility(View.GONE);
        }
        // Each smiley highlights itself, makes the other four transparent and stores its score in
        // feedbackIcon. Picking again overwrites the earlier score.
        smile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_smile.setVisibility(View.VISIBLE);
                choose_smile.setText(R.string.terrible);
                response.setVisibility(View.VISIBLE);
                tellMoreLayout.setVisibility(View.VISIBLE);
                smile1TV.setVisibility(View.INVISIBLE);
                smile5TV.setVisibility(View.INVISIBLE);
                smile1.setImageResource(R.mipmap.ic_terrible_eva);
                smile2.setImageResource(R.mipmap.ic_bad_eva_transparent);
                smile3.setImageResource(R.mipmap.ic_better_eva_transparent);
                smile4.setImageResource(R.mipmap.ic_good_eva_transparent);
                smile5.setImageResource(R.mipmap.ic_awesome_eva_transparent);
                feedbackIcon=1;
            }
        });
        smile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_smile.setVisibility(View.VISIBLE);
                choose_smile.setText(R.string.bad);
                response.setVisibility(View.VISIBLE);
                tellMoreLayout.setVisibility(View.VISIBLE);
                smile1TV.setVisibility(View.INVISIBLE);
                smile5TV.setVisibility(View.INVISIBLE);
                smile2.setImageResource(R.mipmap.ic_bad_eva);
                smile1.setImageResource(R.mipmap.ic_terrible_eva_transparent);
                smile3.setImageResource(R.mipmap.ic_better_eva_transparent);
                smile4.setImageResource(R.mipmap.ic_good_eva_transparent);
                smile5.setImageResource(R.mipmap.ic_awesome_eva_transparent);
                feedbackIcon=2;
            }
        });
        smile3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_smile.setVisibility(View.VISIBLE);
                choose_smile.setText(R.string.could_be_better);
                response.setVisibility(View.VISIBLE);
                tellMoreLayout.setVisibility(View.VISIBLE);
                smile1TV.setVisibility(View.INVISIBLE);
                smile5TV.setVisibility(View.INVISIBLE);
                smile1.setImageResource(R.mipmap.ic_terrible_eva_transparent);
                smile2.setImageResource(R.mipmap.ic_bad_eva_transparent);
                smile3.setImageResource(R.mipmap.ic_better_eva);
                smile4.setImageResource(R.mipmap.ic_good_eva_transparent);
                smile5.setImageResource(R.mipmap.ic_awesome_eva_transparent);
                feedbackIcon=3;
            }
        });
        // Unlike the others, this handler leaves the terrible and awesome captions as they are. It
        // hides the response text but keeps "tell more" visible.
        smile4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_smile.setVisibility(View.VISIBLE);
                choose_smile.setText(R.string.good);
                response.setVisibility(View.INVISIBLE);
                tellMoreLayout.setVisibility(View.VISIBLE);
                smile1.setImageResource(R.mipmap.ic_terrible_eva_transparent);
                smile2.setImageResource(R.mipmap.ic_bad_eva_transparent);
                smile3.setImageResource(R.mipmap.ic_better_eva_transparent);
                smile4.setImageResource(R.mipmap.ic_good_eva);
                smile5.setImageResource(R.mipmap.ic_awesome_eva_transparent);
                feedbackIcon=4;

            }
        });
        // The top score hides both the response text and the "tell more" entry.
        smile5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_smile.setVisibility(View.VISIBLE);
                choose_smile.setText(R.string.awesome);
                response.setVisibility(View.INVISIBLE);
                tellMoreLayout.setVisibility(View.INVISIBLE);
                smile1TV.setVisibility(View.INVISIBLE);
                smile5TV.setVisibility(View.INVISIBLE);
                smile1.setImageResource(R.mipmap.ic_terrible_eva_transparent);
                smile2.setImageResource(R.mipmap.ic_bad_eva_transparent);
                smile3.setImageResource(R.mipmap.ic_better_eva_transparent);
                smile4.setImageResource(R.mipmap.ic_good_eva_transparent);
                smile5.setImageResource(R.mipmap.ic_awesome_eva);
                feedbackIcon=5;
            }
        });
        tellMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens per-leg feedback with request code 265. It carries the current score,
                // which is -1 if no smiley was picked.
                Intent tellMoreFeedback = new Intent(TripActivity.this, FeedbackChooseLegActivity.class);
                tellMoreFeedback.putExtra("feedbackIcon", feedbackIcon);
                tellMoreFeedback.putExtra("feedbackTrip", "route.getJSONObject().toString()");
                tellMoreFeedback.putExtra("hasArrived", navigationEnded);
                startActivityForResult(tellMoreFeedback, 265);
            }
        });
        // Both paths move the map to its arrived state and dismiss the sheet, then end the trip
        // through endTripTV. With a score, feedback is saved first and the click comes later, from
        // the thanks dialog's dismiss.
        finishBtn.setOnClickListener((v) -> {
            if(feedbackIcon!=-1){
                saveFeedBackEndTrip();
                realTimeLayout.setVisibility(View.GONE);
                // This icon is hidden only on the path with feedback.
                findViewById(R.id.endRealtimeIV).setVisibility(View.GONE);
                arrived=true;
                mapFragment.clearMap();
                mapFragment.addMarker();
                mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);
                hideShowView(container,true);
                // Keeps the map height matching the current expanded state while the leg list is
                // shown.
                expandMinimizeMap(mapContainer,mapBtnsLayout,expanded?(int) getResources().getDimension(R.dimen.trip_leg_max_height):(int) getResources().getDimension(R.dimen.trip_leg_min_height),0,false);
                endIV.setVisibility(View.VISIBLE);
                endIV.setImageResource(R.mipmap.ic_end_grey);
                main_button_trip.setVisibility(View.GONE);
                stateFeedback=true;
                // The sheet is dismissed before the thanks dialog opens, so the two never stack.
                bottomDialog.dismiss();
                SubmitFeedbackDialog();
            }else {
                realTimeLayout.setVisibility(View.GONE);
                arrived=true;
                mapFragment.clearMap();
                mapFragment.addMarker();
                mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);
                hideShowView(container,true);
                expandMinimizeMap(mapContainer,mapBtnsLayout,expanded?(int) getResources().getDimension(R.dimen.trip_leg_max_height):(int) getResources().getDimension(R.dimen.trip_leg_min_height),0,false);
                endIV.setVisibility(View.VISIBLE);
                endIV.setImageResource(R.mipmap.ic_end_grey);
                main_button_trip.setVisibility(View.GONE);
                stateFeedback=true;
                bottomDialog.dismiss();
                endTripTV.performClick();
            }
        });
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
        bottomDialog.show();
    }

    /**
     * Shows a thanks dialog that closes itself after 2000 ms. Closing it clicks endTripTV, so the
     * end-trip flow resumes only after the dialog goes away.
     */
    private void SubmitFeedbackDialog(){
        Dialog DialogFinishTrip = new Dialog(this, R.style.BottomDialog);
        View viewDialogFinishTrip = LayoutInflater.from(this).inflate(R.layout.thanks_feedback_trip_dialog, null);
        DialogFinishTrip.setContentView(viewDialogFinishTrip);
        DialogFinishTrip.show();
        final Timer t = new Timer();
        // One-shot task: it cancels its own Timer after running, so the timer thread stops.
        t.schedule(new TimerTask() {
            public void run() {
                DialogFinishTrip.dismiss();
                t.cancel();
            }
        }, 2000);
        // The listener is attached right after show(). The timer fires 2 s later, so the listener
        // is in place well before the dismiss it waits for.
        DialogFinishTrip.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                endTripTV.performClick();
            }
        });
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks for it with
     * request code 2 and returns false. mLocationPermGranted is only ever set true here, never
     * cleared.
     */
    private boolean checkAndRequestPermissionsGPS() {
        int permissionLocationFineGPS = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionLocationFineGPS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        } else if (permissionLocationFineGPS == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), 2);
            return false;
        }
        return true;
    }

    /**
     * Checks that device location settings meet the requested accuracy and interval, then starts
     * the location service. Google Play services is tried first. Huawei Mobile Services is used
     * only when Play services is unavailable. With neither, nothing happens.
     */
    private void checkLocationConfiguration() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Intervals are in milliseconds and are stored as strings, with defaults of 10000 and
        // 5000. A stored value that is not an integer throws NumberFormatException.
        int intervalMapsFilter = Integer.parseInt(preferences.getString(getString(R.string.interval_filter), "10000"));
        int fastestIntervalMapsFilter = Integer.parseInt(preferences.getString(getString(R.string.fast_interval_filter), "5000"));
        // The priority is also kept as a string, defaulting to the numeric value of
        // PRIORITY_HIGH_ACCURACY, and is parsed back to an int below.
        String priorityMapsFilter = preferences.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(intervalMapsFilter);
            mLocationRequest.setFastestInterval(fastestIntervalMapsFilter);

            mLocationRequest.setPriority(Integer.parseInt(priorityMapsFilter));
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            com.google.android.gms.location.SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // Settings are fine now, so any GPS prompt still on screen is removed before
                    // location updates start.
                    if (gpsDialog != null && gpsDialog.isShowing()) {
                        gpsDialog.dismiss();
                    }
                    startMyLocationService();
                }
            });
            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The failure is cast to ApiException, so the task is expected to fail only
                    // with that type. Only RESOLUTION_REQUIRED is acted on; other codes are
                    // ignored.
                    if (((ApiException) e).getStatusCode() ==
                            CommonStatusCodes.RESOLUTION_REQUIRED) {
                        e.printStackTrace();
                        ResolvableApiException rae = (ResolvableApiException) e;
                        try {
                            // Launches the system prompt to turn on location. The answer comes
                            // back under request code 111.
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                    }
                }
            });

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {

            com.huawei.hms.location.LocationRequest mLocationRequestHuawei = com.huawei.hms.location.LocationRequest.create();
            mLocationRequestHuawei.setInterval(intervalMapsFilter);
            mLocationRequestHuawei.setFastestInterval(fastestIntervalMapsFilter);
            mLocationRequestHuawei.setPriority(Integer.parseInt(priorityMapsFilter));


            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequestHuawei);
            com.huawei.hms.location.SettingsClient settingsClient = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext());

            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            task.addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<com.huawei.hms.location.LocationSettingsResponse>() {
                @Override
                public void onSuccess(com.huawei.hms.location.LocationSettingsResponse locationSettingsResponse) {
                    // Location starts only while an application context is available.
                    if (getApplicationContext() != null) {
                        if (gpsDialog != null && gpsDialog.isShowing()) {
                            gpsDialog.dismiss();
                        }
                        startMyLocationService();
                    }
                }
            });
            task.addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // 6: resolution required
                    if (((com.huawei.hms.common.ApiException) e).getStatusCode() == 6) {
                        e.printStackTrace();
                        com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException) e;
                        try {
                            // Uses the same request code 111 as the Play services branch, so one
                            // result handler covers both providers.
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                    }
                }
            });
        }
    }

}
