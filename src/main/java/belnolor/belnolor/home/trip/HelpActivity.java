/*
 * Shows a help screen with a map, a contact card and, when one exists, the most recent archived
 * trip drawn on that map. onCreate picks the map implementation from the mobile services that are
 * available. It then reads archived trips from private preferences, sorts them newest first and
 * keeps the first as lastRoute. Because the map loads asynchronously, the route is drawn either in
 * onCreate, when mapLoaded is already set, or in onMapLoaded, whichever runs once both are ready.
 * The screen closes with RESULT_OK, with a showLast extra when the last-trip card is tapped and no
 * data for the trip-help text.
 */
package belnolor.belnolor.home.trip;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class HelpActivity extends PickActivity implements OnMapReadyCallback, PickMapListener {

    private GoogleMap mMap;
    private TextView helpTripTV;
    private CardView reportCard, lastTripCardView;
    private ConstraintLayout previousTripContainer;
    private PickMapFragment mapFragment;
    /**
     * Set in onMapLoaded; it lets onCreate and onMapLoaded agree on which of them draws lastRoute.
     */
    private boolean mapLoaded = false;
    /**
     * The newest archived trip, kept only when it has at least one leg; while it is null nothing
     * is drawn.
     */
    private SavedRoute_DTO lastRoute;
    /**
     * Request code sent with the CALL_PHONE permission request in makeCall.
     */
    private static final int REQUEST = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        View rootView = this.getWindow().getDecorView().findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int googleApiInt = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Google Play services take priority when present; Huawei Mobile Services are checked only
        // when Play services do not report SUCCESS.
        if (googleApiInt == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
        } else {
            int huaweiApiAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this);

            if (huaweiApiAvailable == ConnectionResult.SUCCESS) {
                mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            }
        }

        // The chosen map fragment fills mapContainer, and its readiness comes back through
        // onMapReady and onMapLoaded below.
        ft.replace(R.id.mapContainer, mapFragment);
        ft.commit();

        helpTripTV = findViewById(R.id.helpTripTV);
        helpTripTV.setOnClickListener(view -> {
            // Closes with RESULT_OK and no extras; the caller can tell this apart from the
            // last-trip result by the absent showLast flag.
            setResult(RESULT_OK);
            finish();
        });

        reportCard = findViewById(R.id.reportCard);
        reportCard.setVisibility(View.VISIBLE);
        reportCard.setOnClickListener(view -> {
            // A string resource acting as a flag picks the contact route. When it reads "true",
            // ignoring case, the card places a phone call; otherwise it opens an email draft.
            if (getString(R.string.isCascais).equalsIgnoreCase("true")) {

                makeCall(getString(R.string.cascais_tel));

            } else {

                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                // ACTION_SENDTO with a mailto: URI is offered only to apps that handle mailto
                // links, so the draft opens in an email client addressed to help_mail.
                intent.setData(Uri.parse("mailto:" + getString(R.string.help_mail)));
                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
                }
            }

        });

        previousTripContainer = findViewById(R.id.previousTripContainer);

        SharedPreferences tripPersistPrefs = getSharedPreferences(TripPersistence_DAL.ARCHIVED_TRIP_PREFS, Context.MODE_PRIVATE);
        List<SavedRoute_DTO> persistedTrips = TripPersistence_DAL.getArchivedTrips(tripPersistPrefs);
        if (persistedTrips.size() > 0) {
            // Sorts newest first. Trips with a date come before trips without one, two undated
            // trips tie, and dated trips compare by their zoned time. For A at 10:00 and B at
            // 12:00, comparing (A, B) gives diff = 2 h > 0, returns 1, and A lands after B.
            Collections.sort(persistedTrips, (savedRoute_dto, s1) -> {
                if (savedRoute_dto.getDepartureTime().getDate() != null && s1.getDepartureTime().getDate() == null)
                    return -1;
                else if (savedRoute_dto.getDepartureTime().getDate() == null && s1.getDepartureTime().getDate() != null)
                    return 1;
                else if (savedRoute_dto.getDepartureTime().getDate() == null && s1.getDepartureTime().getDate() == null)
                    return 0;

                long diff = s1.getDepartureTime().getDateWithTz().getTime() - savedRoute_dto.getDepartureTime().getDateWithTz().getTime();

                if (diff > 0) {
                    return 1;
                } else {
                    if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            // Only the newest trip is considered; if it has no legs the card is hidden even when
            // older trips have legs.
            if (persistedTrips.get(0).getLegs().size() > 0) {

                previousTripContainer.setVisibility(View.VISIBLE);
                lastRoute = persistedTrips.get(0);

                TextView dateTV = findViewById(R.id.dateTV);
                // Pattern gives the day, short month name, year and 24-hour time, shown in the
                // trip's own time zone set on the next line rather than the device's.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(lastRoute.getDepartureTime().getTimezone()));

                dateTV.setText(sdf.format(lastRoute.getDepartureTime().getDateWithTz()));

                TextView departureTV = findViewById(R.id.departureTV);
                departureTV.setText(getRoutesCardDepartureArrivalSpannableString(lastRoute.getTripFrom(), lastRoute.getTripTo()));

                // Covers the case where the map finished loading before this point; otherwise
                // onMapLoaded draws the route.
                if (mapLoaded && lastRoute != null)
                    mapFragment.drawPreviousTripRoute(lastRoute);
            } else {
                previousTripContainer.setVisibility(View.GONE);
            }
        } else {
            previousTripContainer.setVisibility(View.GONE);
        }

        lastTripCardView = findViewById(R.id.lastTripCardView);
        // The last-trip card returns RESULT_OK with showLast set to true.
        lastTripCardView.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("showLast", true);
            setResult(RESULT_OK, intent);
            finish();
        });

    }

    /**
     * Returns false as soon as one listed permission is not granted. A null context, a null array
     * or an empty array all yield true, because the loop never runs.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;

            }
        }
        return true;
    }


    /**
     * Asks for CALL_PHONE when it is missing and returns without calling; the call is placed at
     * once only when the permission is already held.
     */
    public void makeCall(String phoneNumber) {
        String[] PERMISSIONS = {
                Manifest.permission.CALL_PHONE
        };

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
        } else {
            call(phoneNumber);
        }

    }

    /**
     * Re-checks the permission before ACTION_CALL, so without it the method does nothing instead
     * of hitting the SecurityException that ACTION_CALL raises.
     */
    private void call(String tel) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + tel));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            startActivity(intent);
    }

    /**
     * Formats "departure → arrival" and styles only the departure: both spans run from index 0 to
     * departure.length(). With "Home" and "Work" the text is "Home → Work", indices 0 to 4 cover
     * just "Home", and the arrow and arrival keep the TextView's default look.
     */
    public SpannableString getRoutesCardDepartureArrivalSpannableString(String departure, String arrival) {

        String template = "%s \u2192 %s";
        SpannableString spannable = new SpannableString(String.format(template, departure, arrival));

        TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, R.style.text_font_p2_paragraph);
        spannable.setSpan(
                textAppearanceSpan,
                0,
                departure.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.basic_800)),
                0,
                departure.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        );

        return spannable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button, shown with a close icon, finishes the activity; the event is still passed
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty; this screen reacts to the PickMapListener callbacks further down instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    /**
     * Empty PickMapListener callbacks with no role on this screen; getStreet answers null for any
     * code.
     */
    @Override
    public void getPlace(Place_DTO.MyPlace place) {

    }

    @Override
    public Street_DTO getStreet(int streetCode) {
        return null;
    }

    @Override
    public void onCameraMove(boolean show) {

    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onClickPolyline(int leg_index) {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location position) {

    }

    @Override
    public void onClickMicromobility(Micromobility_DTO selMicro) {

    }

    @Override
    public void onInfoWindowClick(int parkingType) {

    }

    @Override
    public void onMapReady() {
        // The map style is applied as soon as the map reports ready, before loading finishes.
        mapFragment.loadMapStyle();
    }

    @Override
    public void onMapLoaded() {

        // Sets the flag that onCreate checks, then draws lastRoute if onCreate already picked one.
        // When no trip qualified, lastRoute stays null and the map shows no route.
        mapLoaded = true;

        if (lastRoute != null)
            mapFragment.drawPreviousTripRoute(lastRoute);
    }

    @Override
    public void updateCompass(float degrees) {

    }

    @Override
    public void showStopTrips(NearbyStop_DTO route, boolean localesMessage) {

    }

    @Override
    public void onMapLongClick() {

    }

    @Override
    public void onMapClick() {

    }

    @Override
    public void onMarkerClick() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void openStops() {

    }
}
