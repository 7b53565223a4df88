/*
 * Books or extends street parking for a chosen vehicle and duration. onCreate reads the street
 * fees and an optional active parking from the intent. A new parking loads the user's vehicles,
 * picks one, then fetches benefits. An extension fetches the street fees first and locks the
 * vehicle to the parked one. While the seek bar moves, simulateCalculate shows a local estimate
 * from the interval presets; when the drag ends or a preset radio button is checked, calculate
 * asks ParkWS_DAL for the real fee, and onFee stores it. The start button then chains
 * startBooking, onSuccess, ConfirmationActivity, onActivityResult, and finally startParking or
 * renewParking. A card redirect goes through a web view with request code 502. Fields such as
 * vehicle, benefits, minimumMinutes, streetFeePresets and the fee ids are shared by these
 * callbacks, so their order matters.
 */
package belnolor.belnolor.home.park;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AddEditVehicleActivity;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.navigation.VehiclesActivity;
import belnolor.belnolor.home.park.controllers.CalculateFeeListener;
import belnolor.belnolor.home.park.controllers.GetBenefitsListener;
import belnolor.belnolor.home.park.controllers.GetStreetFeesListener;
import belnolor.belnolor.home.park.controllers.ParkingListener;
import belnolor.belnolor.home.park.controllers.StopParkingListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.Benefit_DTO;
import belnolor.belnolor.home.park.dto.Fee_DTO;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.park.dto.Parking_DTO;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.dal.dto.Zone_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.OnSingleClickListener;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Also the listener for every ParkWS_DAL callback it starts (benefits, fee, booking, start/renew
 * and stop parking), plus the active-parking bottom sheet's extend, end and dismiss actions.
 */
public class NewParkingActivity extends PickActivity implements GetBenefitsListener, ParkingListener, StartBookingListener, StopParkingListener, CalculateFeeListener, ActiveParkingBottomSheetDialog.ActiveParkingListener {

    /**
     * Preset overrides for the next fee request: calculate sends each as null while it is empty,
     * and they are cleared whenever the user drags the seek bar so the server prices a plain
     * duration.
     */
    private String calculateFeeTypeID = "";
    private String calculateParkingMethodID = "";
    /**
     * Name of the checked preset; assignPrice shows it instead of a duration when the fee duration
     * is 0, and it goes into the checkout summary.
     */
    private String calculateName = "";

    /**
     * Filled by getVehicles; vehicleCV's click checks whether it is empty to choose between
     * picking an existing vehicle and adding a new one.
     */
    private List<Vehicle> vehicles = new ArrayList<>();

    private RadioGroup optionsGroup;
    /**
     * Holds one price TextView per preset, built in onGetBenefits alongside the matching radio
     * buttons in optionsGroup.
     */
    private LinearLayout pricesTV;

    private TextView vehicleTV;
    private CardView vehicleCV;
    private TextView licensePlateTV;
    private TextView carDescriptionTV;
    private ImageButton infoBtn;

    /**
     * Non-null means extend mode: fee calculation starts from its end date, the vehicle card is
     * locked, and back navigation returns it to MainActivity.
     */
    private ActiveParking_DTO activeParking;

    private ArrayList<StreetFee_DTO> streetFee;
    /**
     * First entry of streetFee; its intervals set the seek bar's maximum (the last interval's
     * "to") and drive the local price estimate.
     */
    private StreetFee_DTO streetFeePresets;
    private TextView spinnerValueTV;
    /**
     * Seek bar progress is rounded down to a multiple of snapToMinutes; 5 unless the street
     * presets give another value.
     */
    private int streetId, snapToMinutes = 5;
    private String providerId, parkingId, streetName;

    private TextView validDateTV, validDayTV, presetPeriodsTV;
    private TextView arrowTV;

    private LinearLayout loadingLayout;

    /**
     * Lowest duration in minutes; seek bar progress 0 stands for this value, so every duration is
     * minimumMinutes + progress. onGetBenefits replaces the default 15 with the server's minimum.
     */
    private long minimumMinutes = 15;

    private CardView benefitCV, dailyBenefitCV;
    private TextView badgeTV, benefitLeftTV, dailyBenefTitleTV, dailyBenefMsgTV, dailyBenefitLeftTV;
    /**
     * Null until benefits arrive; onResume uses null to know it still has to fetch them, and the
     * list is passed to both the fee and the booking requests.
     */
    private List<Benefit_DTO> benefits;

    private String TAG = "NewParkingActivity";

    private LinearLayout optionsLayout;
    private SolidButton startBtn;

    /**
     * Start date and duration from the last onFee, sent with startBooking.
     */
    private RouteDate_DTO startingTime;
    /**
     * activeParkTime holds the minutes left on an active parking, set in onGetBenefits.
     */
    private long startingBookTime, activeParkTime = 0;

    private ConstraintLayout allAvailableLayout;
    private TextView maxTimeTV, minTimeTV;
    private SeekBar timeSeek;
    /**
     * ACTIVE_PARK and OPEN_BOTTOMSHEET go on the intent that onBackPressed sends to MainActivity;
     * STREET_FEE_KEY, STREET_ID_KEY, PROVIDER_ID, STREET_NAME_KEY and ACTIVE_PARK_KEY are read in
     * onCreate.
     */
    public static String ACTIVE_PARK = "active_park",
            OPEN_BOTTOMSHEET = "open",
            ACTIVE_PARK_KEY = "activePark",
            PROVIDER_ID = "providerId",
            STREET_NAME_KEY = "streetName",
            STREET_ID_KEY = "streetId",
            STREET_FEE_KEY = "streetFee",
            ZONE_ID_KEY = "zoneId";// Activity Intent keys


    /**
     * Request codes told apart in onActivityResult; the web-view authorization uses the literal
     * 502 instead.
     */
    private final int SELECT_VEHICLE_CODE = 299,
            SELECT_VEHICLE_CODE2 = 297,
            BUY_PARKING_CODE = 298;

    /**
     * amount, selectedFee, feeTypeID and parkingMethodID come from the last successful onFee and
     * are what gets booked and paid; onFeeFail sets selectedFee to null, which makes onSuccess
     * skip the checkout.
     */
    private double amount;
    private Fee_DTO selectedFee;
    private String feeTypeID, parkingMethodID;
    /**
     * Vehicle used for every request: built from the picked Vehicle in assignVehicle, or taken
     * from activeParking when extending.
     */
    private ActiveParking_DTO.Vehicle_DTO vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_parking);

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        allAvailableLayout = findViewById(R.id.allAvailableLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, allAvailableLayout);
        // Stays hidden until there is something to show: a vehicle list that is not empty, an
        // active parking, or any returned activity result.
        allAvailableLayout.setVisibility(View.INVISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        // Extras come either from the street picker (fees, street, provider) or with an active
        // parking to extend; in the second case the street fields are replaced below from
        // activeParking.
        if(getIntent().getExtras()!=null) {
            streetFee = getIntent().getParcelableArrayListExtra(STREET_FEE_KEY);
            streetId = getIntent().getIntExtra(STREET_ID_KEY, 0);
            providerId = getIntent().getStringExtra(PROVIDER_ID);
            streetName = getIntent().getStringExtra(STREET_NAME_KEY);
            activeParking = getIntent().getParcelableExtra(ACTIVE_PARK_KEY);
        }
        if (streetFee != null && !streetFee.isEmpty() && streetFee.get(0) != null) {
            streetFeePresets = streetFee.get(0);
        }

        // Overrides the default snap step when the presets give one, e.g. "15" makes the seek bar
        // move in 15-minute steps.
        if (streetFee != null && streetFeePresets.getSnapToMinutes() != null){
            snapToMinutes = Integer.parseInt(streetFeePresets.getSnapToMinutes());
        }

        vehicleCV = findViewById(R.id.vehicleCV);
        vehicleTV = findViewById(R.id.vehicleTV);
        arrowTV = findViewById(R.id.arrowTV);
        licensePlateTV = findViewById(R.id.licensePlateTV);
        carDescriptionTV = findViewById(R.id.carDescriptionTV);
        presetPeriodsTV = findViewById(R.id.presetPeriodsTV);

        infoBtn = findViewById(R.id.infoBtn);
        // Opens the street's fee details only when fees were received; otherwise an error dialog
        // is shown.
        infoBtn.setOnClickListener(v -> {
            if(streetFee!=null) {
                Intent intent = new Intent(this, StreetInfoActivity.class);
                intent.putExtra(StreetInfoActivity.STREET_NAME_KEY, streetName);
                intent.putParcelableArrayListExtra(StreetInfoActivity.STREET_FEE_KEY, streetFee);
                startActivity(intent, ActivityOptions.makeCustomAnimation(NewParkingActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
            } else{
                Log.d("dialog error", "dialog1");
                DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
            }
        });

        benefitCV = findViewById(R.id.benefitCV);
        badgeTV = findViewById(R.id.badgeTV);
        benefitLeftTV = findViewById(R.id.benefitLeftTV);
        dailyBenefitCV = findViewById(R.id.dailyBenefitCV);
        dailyBenefTitleTV = findViewById(R.id.dailyBenefTitleTV);
        dailyBenefMsgTV = findViewById(R.id.dailyBenefMsgTV);
        dailyBenefitLeftTV = findViewById(R.id.dailyBenefitLeftTV);

        spinnerValueTV = findViewById(R.id.spinnerValueTV);

        timeSeek = findViewById(R.id.timeSeek);
        minTimeTV = findViewById(R.id.minTimeTV);
        maxTimeTV = findViewById(R.id.maxTimeTV);

        validDateTV = findViewById(R.id.validDateTV);
        validDayTV = findViewById(R.id.validDayTV);

        optionsLayout = findViewById(R.id.optionsLayout);
        startBtn = findViewById(R.id.startBtn);
        startBtn.setButton(R.string.continue_, SolidButton.TextSize.MEDIUM);
        startBtn.setEnable(false);

        pricesTV = findViewById(R.id.pricesTV);
        optionsGroup = findViewById(R.id.optionsGroup);

        //region Listeners
        vehicleCV.setOnClickListener(v -> {
            Intent intent;
            if (vehicles.size() > 0) {
                intent = new Intent(this, VehiclesActivity.class);
            } else {
                intent = new Intent(this, AddEditVehicleActivity.class);
            }
            intent.setAction(VehiclesActivity.SELECT_VEHICLE_ACTION);
            startActivityForResult(intent, SELECT_VEHICLE_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        timeSeek.setEnabled(false); // enabled after retrieving benefits and choosing a vehicle

        timeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Local estimate only; no network request is made until the drag ends.
                if (streetFee != null) {
                    simulateCalculate(minimumMinutes + progress);
                }
                // Snaps the thumb down to the step, e.g. progress 47 with snapToMinutes 5 becomes
                // 45. The setProgress call raises this callback again with the snapped value.
                seekBar.setProgress((seekBar.getProgress()/snapToMinutes)*snapToMinutes);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag replaces any preset, so the preset ids and name are cleared before the
                // real fee request.
                calculateParkingMethodID = "";
                calculateFeeTypeID = "";
                calculateName = "";
                calculate(minimumMinutes + seekBar.getProgress());
                // If the current duration came from a preset, clicked is set to 1 before
                // clearCheck; the radio listener reads this flag on its next checked change.
                if (firstTime) clicked = 1;
                if (optionsGroup.getCheckedRadioButtonId() != -1) {
                    optionsGroup.clearCheck();
                }
            }
        });

        NestedScrollView scrollLayout = findViewById(R.id.scrollView);
        addBottomOptionsLayoutListeners(scrollLayout, optionsLayout, true);
        // endregion

        startBtn.setOnClickListener(new OnSingleClickListener() { // the single click prevents from clicking more times
            @Override
            public void onSingleClick(View v) {
                // startingTime is set only by onFee, which the button waits for because calculate
                // disables it until the fee arrives.
                ParkWS_DAL.startBooking(NewParkingActivity.this, streetId, parkingId,
                        vehicle != null && vehicle.getName()!= null? vehicle.getName(): "",
                        vehicle != null ? vehicle.getLicensePlate(): "",
                        streetName, providerId, startingTime.getDate().getTime(),
                        startingBookTime, amount,
                        benefits, feeTypeID, parkingMethodID, NewParkingActivity.this);
            }
        });

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // Raised above the other views so the overlay covers them while a request runs.
        loadingLayout.setElevation(Utils.convertDpToPixel(25));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true); // makes the child views unclickable

        // Extend mode: the street data comes from the active parking, and getStreetFee loads fresh
        // fees before laying out the seek bar and fetching benefits.
        if (activeParking != null) {
            allAvailableLayout.setVisibility(View.VISIBLE);
            vehicle = activeParking.getVehicle();
            TextView title = findViewById(R.id.toolbarTitle);
            title.setText(getString(R.string.extend_parking));
            startBtn.setText(R.string.extend);
            streetId = activeParking.getStreetId();
            providerId = activeParking.getProviderID();
            parkingId = activeParking.getParkingId();
            streetName = activeParking.getZone().getName();
            getStreetFee();
        } else {
            // New parking: the seek bar stays disabled until assignVehicle or a fee result enables
            // it.
            timeSeek.setEnabled(false);
            getVehicles();
            assignLayout();
        }
    }

    /*
     ** Set the timeSeek's limits and the simulated price for the selected street
     */
    private void assignLayout() {
        // Seek bar range is shifted by minimumMinutes, e.g. last interval ending at 120 with
        // minimum 15 gives max 105, and progress 45 means 60 minutes.
        minTimeTV.setText(TimeUtils.getTimeForParkIntervals(minimumMinutes));
        maxTimeTV.setText(TimeUtils.getTimeForParkIntervals(
                streetFeePresets.getIntervals().get(streetFeePresets.getIntervals().size()-1).getTo()));

        int maxValue = (int)streetFeePresets.getIntervals().get(
                streetFeePresets.getIntervals().size()-1).getTo(); // last ends in maximum value
        timeSeek.setMax(maxValue - (int) minimumMinutes);

        // Shows an estimate for the current position right away, before any server fee.
        simulateCalculate(timeSeek.getProgress() + minimumMinutes);
    }

    /**
     * Used in extend mode: shows the loading overlay, replaces streetFee and streetFeePresets with
     * the server's list, then lays out the seek bar, shows the locked vehicle and requests
     * benefits.
     */
    private void getStreetFee() {
        loadingLayout.setVisibility(View.VISIBLE);
        ParkWS_DAL.getLocationInfo(new GetStreetFeesListener() {
            @Override
            public void onGetStreetFees(List<StreetFee_DTO> streetFee) {
                loadingLayout.setVisibility(View.GONE);
                NewParkingActivity.this.streetFee = new ArrayList<>(streetFee);

                if (!NewParkingActivity.this.streetFee.isEmpty() && NewParkingActivity.this.streetFee.get(0) != null){
                    streetFeePresets = NewParkingActivity.this.streetFee.get(0);
                }

                assignLayout();
                // Passing null keeps the vehicle taken from activeParking and locks the vehicle
                // card.
                assignVehicle(null, false);
                if (activeParking != null) getBenefits();
            }

            @Override
            public void onGetStreetFeesFail(String message) {
                loadingLayout.setVisibility(View.GONE);
                Log.d("dialog error", "dialog2");
                DialogUtils.showDefaultErrorDialog(NewParkingActivity.this, getLayoutInflater());
            }

        }, streetId, providerId, parkingId,this);
    }

    /**
     * Loads the signed-in user's vehicles from Firestore and selects one: the first marked
     * default, else the first in the list. With none, NewParkingNoCarActivity opens and its result
     * arrives as SELECT_VEHICLE_CODE.
     */
    private void getVehicles() {
        // One-element array so the Firestore callback lambda can change the flag.
        final boolean[] areVehiclesCached = {false};
        vehicles = new ArrayList<>();
        Firebase_DAL.getInstance().getAllVehicles(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, document.getId() + " => " + document.getData());
                    Vehicle vehicle = document.toObject(Vehicle.class); //GO TO VEHICLE CLASS TO SEE VARIABLES
                    // The document id is copied into the vehicle so later edits can refer to it.
                    vehicle.setId(document.getId());
                    vehicles.add(vehicle);
                }
                if (vehicles.size() != 0) allAvailableLayout.setVisibility(View.VISIBLE);
                for (Vehicle v: vehicles) {
                    if (v.getIsDefault()) {
                        areVehiclesCached[0] = true;
                        assignVehicle(v, true);
                        // Returning here skips the fallback and the no-car screen once a default
                        // vehicle is picked.
                        return;
                    }
                }

                if (!vehicles.isEmpty() && !areVehiclesCached[0]) {
                    assignVehicle(vehicles.get(0), true);
                }
                Intent intent = new Intent(this, NewParkingNoCarActivity.class);
                if(vehicles.size()==0){
                    startActivityForResult(intent, SELECT_VEHICLE_CODE);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                }
            } else {
                // On a failed query nothing is selected and the layout stays hidden.
                Log.w(TAG, "Error getting documents.", task.getException());
            }
        });
    }

    /**
     * Duration in minutes sent with the last fee request; -1 until the first request.
     */
    private long selectedTime = -1;

    /**
     * Requests the real fee for the given duration. The duration is raised to minimumMinutes if
     * lower. The start is now for a new parking, or the current end of the active parking when
     * extending. The start button stays disabled until onFee or onFeeFail answers.
     */
    private void calculate(long seekBarProgress) {
        selectedTime = Math.max(seekBarProgress, minimumMinutes);
        loadingLayout.setVisibility(View.VISIBLE);
        startBtn.setEnable(false);
        ParkWS_DAL.calculateFee(this,
                NewParkingActivity.this.streetId,
                vehicle != null ? vehicle.getLicensePlate() : "",
                NewParkingActivity.this.providerId,
                parkingId,
                NewParkingActivity.this.activeParking == null ? System.currentTimeMillis() : activeParking.getEndDate().getCalendar().getTimeInMillis(),
                selectedTime,
                NewParkingActivity.this.benefits,
                !calculateFeeTypeID.isEmpty()
                ? calculateFeeTypeID : null,
                !calculateParkingMethodID.isEmpty()
                ? calculateParkingMethodID : null,
                this);
    }

    /*
    ** Get the benefits for the current vehicle and street
     */
    private void getBenefits() {
        // Shows the loading overlay; onGetBenefits or onGetBenefitsFail answers, with the
        // vehicle's plate or an empty plate.
        loadingLayout.setVisibility(View.VISIBLE);
        ParkWS_DAL.getBenefits(this, streetId, vehicle != null ? vehicle.getLicensePlate() : "", providerId, parkingId, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches the case where a vehicle was chosen but the benefits were never loaded, e.g.
        // returning from another screen; extensions fetch them through their own path.
        if (benefits == null && vehicle != null && activeParking == null)
            getBenefits();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing with the toolbar X returns RESULT_CANCELED instead of going through
            // onBackPressed's extend-mode redirect.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * clicked and firstTime decide whether a preset check triggers a recalculation; see the seek
     * bar's onStopTrackingTouch and the radio listener in onGetBenefits.
     */
    private int clicked = -1;
    private boolean firstTime = false;

    /*
    ** Result of the fee calculation
     */
    @Override
    public void onFee(Fee_DTO fee) {
        // Stores the server fee as what will be booked, then shows the server's duration, price
        // and end date in place of the local estimate.
        startBtn.setEnable(true);
        timeSeek.setEnabled(true);
        selectedFee = fee;
        amount = fee.getPrice();
        parkingMethodID = selectedFee.getParkingMethodID();
        feeTypeID = selectedFee.getFeeTypeID();
        startingTime = fee.getStartDate();
        startingBookTime = fee.getDuration();

        loadingLayout.setVisibility(View.GONE);

        // In extend mode the shown period starts at the original start of the parking, not at the
        // fee's start date.
        assignPrice(fee.getDuration(), fee.getPrice(),
                activeParking == null
                ? fee.getStartDate()
                : activeParking.getStartDate(),
                fee.getEndDate(), true);
    }

    /**
     * Writes the "duration - price" label and, when changeButtonPrice is true, also the
     * valid-until time, the day text and the button price. Prices are in cents and formatted as
     * euros, e.g. 250 becomes 2.50 in the EUR format; a price of 0 shows the free label.
     */
    private void assignPrice(long minutes, double price, RouteDate_DTO startDate, RouteDate_DTO endDate, boolean changeButtonPrice) {
        NumberFormat format = CurrencyUtils.setCurrency("EUR");
        // A fee duration of 0 with a preset name, e.g. a preset with a non-numeric minutes value,
        // is labelled by the preset's name instead of "0 minutes".
        if (minutes == 0 && !calculateName.isEmpty()) {
            spinnerValueTV.setText(String.format("%s - %s", calculateName, price == 0 ? this.getString(R.string.free) : format.format(price / 100)));
        } else {
            spinnerValueTV.setText(String.format("%s - %s", TimeUtils.getTimeForParkIntervals(minutes), price == 0 ? this.getString(R.string.free) : format.format(price / 100)));
        }

        if (changeButtonPrice) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
            // No end date means a local estimate: the day is computed from now plus the minutes
            // between now and the start plus the chosen minutes. Example: a start 30 minutes ago
            // and 60 minutes gives 30 minutes from now.
            if (endDate == null) {
                String validDays = TimeUtils.getDayForParkingTime(new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()), TimeUnit.MINUTES.convert(startDate.getCalendar().getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS) + minutes, NewParkingActivity.this);
                this.validDayTV.setText(String.format("%s %s %s", this.getString(R.string.valid_until_park), validDays, this.getString(R.string.valid_until_park2)));

                // An end on the next day is shown in the danger color as a warning.
                if (validDays.equalsIgnoreCase(getString(R.string.tomorrow))) {
                    validDayTV.setTextColor(ContextCompat.getColor(this, R.color.danger_500_default));
                } else {
                    validDayTV.setTextColor(ContextCompat.getColor(this, R.color.basic_700));
                }

                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                // for some reason the android calendar takes the "current" location timezone, so we must change here the hour if the selected timezone is diferent from the users's current one
                cal.setTimeZone(startDate.getCalendar().getTimeZone());
                cal.setTime(startDate.getCalendar().getTime());
                cal.add(Calendar.MINUTE, (int) (minutes));

                // The time is formatted with dateFormat, which uses the device's default time
                // zone.
                validDateTV.setText(dateFormat.format(cal.getTime()));
            } else {
                // Server end dates are shown in their own time zone.
                dateFormat.setTimeZone(endDate.getCalendar().getTimeZone());
                validDateTV.setText(dateFormat.format(endDate.getCalendar().getTime()));

                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

                String validDays;
                // Only the day of the month is compared. Example: now 22:00 and end 01:00 the next
                // day gives 3 hours, so it shows "tomorrow"; a gap over 24 hours shows the date as
                // dd/MM/yyyy.
                if (calendar.get(Calendar.DAY_OF_MONTH) != endDate.getCalendar().get(Calendar.DAY_OF_MONTH)) {
                    if (TimeUnit.HOURS.convert(Math.abs(calendar.getTimeInMillis() - endDate.getCalendar().getTimeInMillis()), TimeUnit.MILLISECONDS) > 24) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        sdf.setTimeZone(TimeZone.getTimeZone(startDate.getTimezone()));
                        validDays = sdf.format(endDate.getCalendar().getTime());
                    } else {
                        validDays = String.format("%s", this.getString(R.string.tomorrow));
                    }

                    if (validDays.equalsIgnoreCase(getString(R.string.tomorrow))) {
                        validDayTV.setTextColor(ContextCompat.getColor(this, R.color.danger_500_default));
                    } else {
                        validDayTV.setTextColor(ContextCompat.getColor(this, R.color.basic_700));
                    }
                } else {
                    validDays = String.format("%s", getString(R.string.today));
                    validDayTV.setTextColor(ContextCompat.getColor(this, R.color.basic_700));
                }

                this.validDayTV.setText(String.format("%s %s %s", this.getString(R.string.valid_until_park), validDays, this.getString(R.string.valid_until_park2)));
            }

            // The prefix depends on whether the button currently reads exactly the extend label;
            // otherwise it gets the book label.
            if (startBtn.getText().equals(getString(R.string.extend))) {
                startBtn.setText(String.format("%s (%s)", getString(R.string.extend), format.format(price / 100)));
            } else {
                startBtn.setText(String.format("%s (%s)", getString(R.string.book_it), format.format(price / 100)));
            }
        }
    }

    /**
     * Local price estimate from the street's interval presets. It finds the first interval
     * containing the minutes and scales its amount by minutes/to. Example: 30 minutes in an
     * interval from 0 to 60 with amount 200 gives 30*200/60 = 100 cents. An amount of -1, or no
     * matching interval, leaves 0, shown as free.
     */
    private void simulateCalculate(long progress) {
        double calculatedValue = 0.0;
        for (StreetFee_DTO.Interval_DTO interval : streetFeePresets.getIntervals()) {
            if (progress >= interval.getFrom() && progress <= interval.getTo()) {
                if (interval.getAmount() != -1) {
                    calculatedValue = progress * interval.getAmount() / interval.getTo();
                }
                break;
            }
        }
        // changeButtonPrice is false, so the estimate never touches the valid-until texts or the
        // button price.
        assignPrice(progress, calculatedValue, activeParking == null ? new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()) : activeParking.getStartDate(), null, false);
    }

    @Override
    public void onFeeFail(String errorDescription) {
        loadingLayout.setVisibility(View.GONE);
        // Clearing the fee stops onSuccess from opening the checkout; confirming the dialog leaves
        // the screen.
        selectedFee = null;
        Log.d("dialog error", "dialog3");
        DialogUtils.showDefaultErrorDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
                NewParkingActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onGetBenefits(List<Benefit_DTO> benefits, Benefit_DTO.PresetMinutes_DTO presetMinutesDTO, long minTime) {
        this.benefits = benefits;
        this.startBtn.setEnable(true);
        this.timeSeek.setEnabled(true);
        this.startBtn.setClickable(true);

        if (activeParking != null) {
            long currentTime = System.currentTimeMillis();

            // Minutes left until the active parking ends, e.g. an end 90 minutes from now gives
            // 90.
            long objectReceivedTime = ((activeParking.getEndDate().getDateWithTz().getTime()) - currentTime);
            activeParkTime = TimeUnit.MINUTES.convert(objectReceivedTime, TimeUnit.MILLISECONDS);
        }

        int maxTime = (int) streetFeePresets.getIntervals().get(
                streetFeePresets.getIntervals().size()-1).getTo();

        // From here on, progress 0 means minTime minutes, so the max is recomputed with the same
        // offset.
        minimumMinutes = minTime;

        timeSeek.setMax((int) (maxTime - minimumMinutes));
        minTimeTV.setText(TimeUtils.getTimeForParkIntervals(minimumMinutes));

        // ------------- Has benefit for this parking method -------------
        if (this.benefits.size() > 0) {
            if (this.benefits.get(0).getId() == 2) { //Daily ID
                benefitCV.setVisibility(View.GONE);
                if (this.benefits.get(0).getDuration() > 0) {
                    dailyBenefitCV.setVisibility(View.VISIBLE);
                    dailyBenefitLeftTV.setText(TimeUtils.getTimeForParkIntervals(this.benefits.get(0).getDuration()));
                } else {
                    dailyBenefitCV.setVisibility(View.GONE);
                }
            } else {
                if (this.benefits.get(0).getDuration() > 0) {
                    benefitCV.setVisibility(View.VISIBLE);
                    benefitLeftTV.setText(TimeUtils.getTimeForParkIntervals(this.benefits.get(0).getDuration()));
                } else {
                    benefitCV.setVisibility(View.GONE);
                }
                dailyBenefitCV.setVisibility(View.GONE);
            }
        } else {
            benefitCV.setVisibility(View.GONE);
            dailyBenefitCV.setVisibility(View.GONE);
        }
        // ---------------------------------------------------------------

        // first time assigning presets on the bottom layout
        if (this.benefits.size() > 0) {

            // Drops the presets of a previously chosen vehicle so rows don't pile up when benefits
            // are loaded again.
            resetValues(); //< Reset values after choose 2 different vehicles

            this.presetPeriodsTV.setText(R.string.park_preset_periods);
            // Assumed non-null whenever the benefit list has entries; the failure fallback passes
            // null together with an empty list, so it never reaches this block.
            List<Benefit_DTO.MinutePreset> presetMinutes = presetMinutesDTO.getPresetsSortedByOrder();

            if (presetMinutes != null) {
                if (!presetMinutes.isEmpty()) {
                    this.presetPeriodsTV.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < presetMinutes.size(); i++) {
                    TextView priceTV = new TextView(this);
                    // Amounts are in cents, e.g. 250 gives "2.50€".
                    priceTV.setText(String.format("%4.2f€", (presetMinutes.get(i).getAmount().doubleValue() / 100.0d)));
                    // Price rows and radio buttons both use the preset index as id, so a checked
                    // id can be used directly as an index into presetMinutes.
                    priceTV.setId(i);
                    priceTV.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            61, getResources().getDisplayMetrics()));
                    priceTV.setTextAppearance(this, R.style.text_font_s1_subtitle);
                    priceTV.setTextColor(getResources().getColor(R.color.basic_600));
                    pricesTV.addView(priceTV);
                }
            }

            if (presetMinutes != null) {
                for (int i = 0; i < presetMinutes.size(); i++) {
                    // Numeric minutes give a duration label; a string value marks a named preset
                    // labelled by its name.
                    Object time = Utils.parseIntOrString(presetMinutes.get(i).getMinutes());

                    RadioButton rb = new RadioButton(this);
                    if (time instanceof Integer) {
                        // Values under 60 read as minutes, others as hours plus the remainder
                        // above 60. Example: 90 gives "1 hour 30", 150 gives "2 hours 30", 45
                        // gives "45 minutes".
                        rb.setText(String.format("%s %s %s", (int) time < 60 ? (int) time : (int) time / 60, (int) time < 60 ? this.getString(R.string.minutes) : ((int) time < 120 ? this.getString(R.string.hour) : this.getString(R.string.hours)), (int) time > 60 ? (int) time % 60 : ""));
                    } else if (time instanceof String) {
                        if (presetMinutes.get(i).getName() != null) {
                            rb.setText(String.format("%s", presetMinutes.get(i).getName()));
                        }
                    }
                    rb.setId(i);
                    rb.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), 0, 0, 0);
                    rb.setPadding(20, 0, 0, 0);
                    rb.setTextAppearance(this, R.style.text_font_s1_subtitle);
                    rb.setTextColor(getResources().getColor(R.color.basic_800));
                    optionsGroup.addView(rb, params);

                    // A divider goes between buttons, so none is placed after the last one.
                    if (i < presetMinutes.size() - 1) {
                        View line = new View(this);
                        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())));
                        line.setBackgroundColor(getResources().getColor(R.color.basic_200));
                        optionsGroup.addView(line);
                    }
                }
            }

            optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck raises -1, which is ignored here.
                    if (checkedId != -1) {
                        if (clicked == -1) {
                            // A numeric preset moves the seek bar to its minutes, e.g. 60 with
                            // minimum 15 gives progress 45; a named preset jumps to the maximum.
                            // setProgress in code does not fire onStopTrackingTouch, so the fee is
                            // requested explicitly below with the preset's ids.
                            Object time = Utils.parseIntOrString(presetMinutes.get(checkedId).getMinutes());
                            if (time instanceof Integer) {
                                timeSeek.setProgress((int) ((int) time - minimumMinutes));
                            } else if (time instanceof String) {
                                timeSeek.setProgress(timeSeek.getMax());
                            }
                            firstTime = true;
                            calculateFeeTypeID = presetMinutes.get(checkedId).getFeeTypeID();
                            calculateParkingMethodID = presetMinutes.get(checkedId).getParkingMethodID();
                            calculateName = presetMinutes.get(checkedId).getName();
                            calculate(timeSeek.getProgress() + minimumMinutes);
                        } else {
                            clicked = -1;
                            firstTime = false;
                        }
                    }
                }
            });
        }
        // Also runs when there are no benefits, so the screen always gets a server fee for the
        // current duration after benefits load.
        calculate(timeSeek.getProgress() + minimumMinutes);
    }

    /**
     * Clears the chosen preset and its ids, moves the seek bar back to the minimum, and removes
     * the generated radio buttons and price rows.
     */
    private void resetValues() {
        optionsGroup.clearCheck();
        calculateParkingMethodID = "";
        calculateFeeTypeID = "";
        calculateName = "";
        timeSeek.setProgress(0); // the progress also goes to the onOptionsChange, so we force it be 0 here
        optionsGroup.removeAllViews();
        pricesTV.removeAllViews();
    }

    @Override
    public void onGetBenefitsFail(String title, String message, Boolean finishActivity) {
        // In extend mode the dialog either closes the screen or disables booking, depending on
        // finishActivity.
        if (activeParking != null) {
            Log.d("dialog error", "dialog5");
            DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message, new DialogUtils.PositiveDialogListener() {
                @Override
                public void onPositiveClick() {
                    if (finishActivity) {
                        finish();
                    } else {
                        startBtn.setEnable(false);
                        startBtn.setClickable(false);
                        timeSeek.setEnabled(false);
                    }
                }
            });
        } else {
            if (finishActivity) {
                // For a new parking, finishActivity falls back to no benefits with a 5-minute
                // minimum. This re-sets the seek bar range and requests a fee for the current
                // duration instead of closing.
                this.onGetBenefits(new ArrayList<>(), null, 5);
            } else {
                Log.d("dialog error", "dialog4");
                DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message, new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        startBtn.setEnable(false);
                        startBtn.setClickable(false);
                        timeSeek.setEnabled(false);

                        // Other failures leave the screen open but disable booking and remove the
                        // preset list.
                        presetPeriodsTV.setVisibility(View.GONE);
                        optionsGroup.clearCheck();
                        optionsGroup.removeAllViews();
                        pricesTV.removeAllViews();

                    }
                });
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartParking(Parking_DTO parking) {
        loadingLayout.setVisibility(View.GONE);
        // The vehicle, provider, street id and street name come from this screen, and the ids,
        // price, dates and limit from the server's parking.
        activeParking = new ActiveParking_DTO(parking.getParkingId(), providerId, streetId, vehicle, new Zone_DTO(streetName), parking.getPrice(), 1, parking.getStartDate(), parking.getEndDate(), parking.getLimit());
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Once a parking exists, back navigation reopens MainActivity with the parking and the
        // open flag; CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity instead of
        // stacking a new one.
        if (activeParking != null) {
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra(OPEN_BOTTOMSHEET, true);
            if (activeParking != null) {
                resultIntent.putExtra(ACTIVE_PARK, activeParking);
            }
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(resultIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStartParkingFail(String title, String message) {
        loadingLayout.setVisibility(View.GONE);
        Log.d("dialog error", "dialog6");
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message);
    }

    @Override
    public void onRenewParking(Parking_DTO parking) {
        parking.setPrice(parking.getPrice());
        this.onStartParking(parking);
    }

    @Override
    public void onRenewParkingFail(String title, String message) {
        Log.d("dialog error", "dialog7");
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message, new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
                finishActivity();
            }
        });
    }

    @Override
    public void onRedirect(String url, String transactionTokenString, String redirectURL, String cardToken, TaxDetails_DTO taxDetails) {
        Intent intent = new Intent(this, AuthorizationWebViewActivity.class) {{
            putExtra(AuthorizationWebViewActivity.REDIRECT_KEY, url);
            putExtra(AuthorizationWebViewActivity.REDIRECT_URL_KEY, redirectURL);
            putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, transactionTokenString);
            putExtra(AuthorizationWebViewActivity.CARD_TOKEN_KEY, cardToken);
            putExtra(AuthorizationWebViewActivity.TAX_DETAILS, taxDetails);
        }};
        startActivityForResult(intent, 502);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onStopParking(String title, String message) {
        // Finishes this activity and the ones below it in the task.
        finishAffinity();
    }

    @Override
    public void onStopParkingFail(String title, String message) {
        Log.d("dialog error", "dialog8");
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message, new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
                finishAffinity();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        allAvailableLayout.setVisibility(View.VISIBLE);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VEHICLE_CODE) { // adicionar ou editar veículo
                Vehicle vehicle = (Vehicle) data.getParcelableExtra(AddEditVehicleActivity.VEHICLE_EXTRA);
                // The returned vehicle is added only to an empty list, so the next tap on the
                // vehicle card opens the picker instead of the add screen.
                if (vehicles.size() == 0) vehicles.add(vehicle);
                assignVehicle(vehicle, true);
            }else if(requestCode == BUY_PARKING_CODE){
                ParkCheckout_DTO parkCheckoutDTO = data.getParcelableExtra("parkCheckout");
                // activeParking decides between a new parking and a renewal. Without a checkout
                // extra both calls get null tokens and tax details.
                if(activeParking==null){
                    startParking(parkCheckoutDTO != null ? parkCheckoutDTO.getCardToken() : null, null, parkCheckoutDTO != null ? parkCheckoutDTO.getTaxDetails() : null);
                }else{
                    renewParking(parkCheckoutDTO != null ? parkCheckoutDTO.getCardToken() : null, null, parkCheckoutDTO != null ? parkCheckoutDTO.getTaxDetails() : null);
                }
            } else if (requestCode == 502) {
                String transactionToken = data != null ? data.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY) : null;
                String cardToken = data != null ? data.getStringExtra(AuthorizationWebViewActivity.CARD_TOKEN_KEY) : null;
                TaxDetails_DTO taxDetails = data != null ? (TaxDetails_DTO) data.getParcelableExtra(AuthorizationWebViewActivity.TAX_DETAILS) : null;
                if(activeParking==null){
                    startParking(cardToken, transactionToken, taxDetails);
                }else{
                    renewParking(cardToken, transactionToken, taxDetails);
                }
            }
        } else {
            // A cancelled authorization is reported through the matching failure handler with
            // empty texts; a cancelled checkout requests the fee again so the shown price is
            // current.
            if (requestCode == 502) {
                if(activeParking==null){
                    onStartParkingFail("", "");
                }else{
                    onRenewParkingFail("", "");
                }
            } else if (requestCode == BUY_PARKING_CODE) {
                calculate(timeSeek.getProgress() + minimumMinutes);
            }
            //If the vehicle didn't change or wasn't added there is nothing to read from the data returned, so we don't handle it here
        }
    }

    /**
     * Renewal sends the existing parkingId; startParking below sends null in that place. Both use
     * the fee type and method from the last onFee.
     */
    private void renewParking(String cardToken, String transactionTokenString, TaxDetails_DTO taxDetails) {
        loadingLayout.setVisibility(View.VISIBLE);
        ParkWS_DAL.startParking(this,
                this.vehicle,
                this.providerId,
                this.parkingId,
                cardToken,
                transactionTokenString,
                taxDetails,
                this.feeTypeID,
                this.parkingMethodID,
                this);
    }

    private void startParking(String cardToken, String transactionTokenString, TaxDetails_DTO taxDetails) {
        loadingLayout.setVisibility(View.VISIBLE);
        ParkWS_DAL.startParking(this,
                this.vehicle,
                this.providerId,
                null,
                cardToken,
                transactionTokenString,
                taxDetails,
                this.feeTypeID,
                this.parkingMethodID,
                this);
    }

    /**
     * A null vehicle keeps this.vehicle, as set from an active parking. buttonEnabled false greys
     * out the vehicle card and stops further changes. Benefits are requested only when there is no
     * parkingId, meaning a new parking.
     */
    private void assignVehicle(Vehicle vehicle, boolean buttonEnabled) {
        if(vehicle != null) {
            this.vehicle = new ActiveParking_DTO.Vehicle_DTO(vehicle.getLicensePlate(), vehicle.getName());
        }
        licensePlateTV.setText(this.vehicle.getLicensePlate());
        carDescriptionTV.setVisibility(View.VISIBLE);
        carDescriptionTV.setText(this.vehicle.getName());
        arrowTV.setText("");

        ((ConstraintLayout)findViewById(R.id.vehicleLayout)).setBackgroundResource(buttonEnabled ? R.color.basic_100 : R.color.basic_400);
        vehicleCV.setEnabled(buttonEnabled);
        if(!buttonEnabled) {
            vehicleTV.setTextColor(ContextCompat.getColor(this, R.color.basic_600));
            arrowTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            vehicleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.bg_car_icon), null, null, null);
        }

        startBtn.setEnable(true);
        timeSeek.setEnabled(true);

        if(parkingId==null) getBenefits();
    }

    @Override
    public void extendParking(ActiveParking_DTO activeParking) {
        this.activeParking = activeParking;

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getString(R.string.extend_parking));
        vehicle = this.activeParking.getVehicle();
        assignVehicle(null, false);
        getBenefits();
        timeSeek.setProgress(0);
        startBtn.setText(R.string.extend);
        assignLayout();
    }

    @Override
    public void endParking(ActiveParking_DTO activeParking) {
        Calendar initialCalendar = Calendar.getInstance(TimeZone.getTimeZone(activeParking.getStartDate().getTimezone()));

        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                ParkWS_DAL.stopParking(NewParkingActivity.this, activeParking, NewParkingActivity.this);
            }

            @Override
            public void onNegativeClick() {
            }
        }, R.drawable.bg_pass_cancel_unload, getString(R.string.end_parking_title), getString(R.string.end_parking_msg), getString(R.string.end_parking), getString(R.string.cancel), true, true);
    }

    @Override
    public void onDismiss() {
        finishAffinity();
    }

    /**
     * Builds a one-button dialog from the given image, title, message and button text. The window
     * background is made transparent after show so only the layout's own shape is visible. The
     * button calls the listener before dismissing.
     */
    public void showAlreadyAssignedDialog(Context context, LayoutInflater inflater,
                                          DialogUtils.DefaultDialogListener listener,
                                          int image, String title, String message, String button,
                                          boolean cancelable) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(cancelable);
        View alertView = inflater.inflate(R.layout.layout_already_assigned_dialog, null);
        alert.setView(alertView);

        TextView confirmTV = alertView.findViewById(R.id.confirmTV);
        TextView titleTV = alertView.findViewById(R.id.titleTV);
        TextView messageTV = alertView.findViewById(R.id.msgTV);
        ImageView imageIV = alertView.findViewById(R.id.imageIV);

        imageIV.setBackgroundResource(image);
        titleTV.setText(title);
        messageTV.setText(message);
        confirmTV.setText(button);

        alert.setView(alertView);
        final AlertDialog dialog = alert.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        confirmTV.setOnClickListener(v -> {
            listener.onPositiveClick();
            dialog.dismiss();
        });
    }

    @Override
    public void onSuccess(Booking_Timeout_DTO timeoutDTO, long timeStarted) {
        if(selectedFee != null) {
            ParkCheckout_DTO parkCheckoutDTO = new ParkCheckout_DTO(streetFeePresets, String.format("%s - %s", getString(R.string.street_parking_confirm), streetName), vehicle, TimeUtils.getTimeForParkIntervals(selectedFee.getDuration()), selectedFee.getPrice(), timeoutDTO, timeStarted, calculateName);

            Intent intent = new Intent(this, ConfirmationActivity.class);
            intent.putExtra("parkCheckout", parkCheckoutDTO);
            startActivityForResult(intent, BUY_PARKING_CODE);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }
    }

    @Override
    public void onUpdate(String message, String title) {
        // The server reported a change; confirming requests the fee again for the current
        // duration.
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), message, title, R.drawable.bg_pass_cancel_unload, new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
                calculate(timeSeek.getProgress() + minimumMinutes);
            }
        });
    }

    @Override
    public void onAlreadyActiveParking(String title, String message, String parkingID) {
        // Extend loads the stored parking with that id from the parking preferences and switches
        // to extend mode for it. Change vehicle reopens the vehicle picker as if the card had been
        // tapped.
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                ActiveParking_DTO activePark = ParkingsPersistence_DAL.getParkingWithId(parkingID, getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, 0));
                startBtn.setText(R.string.extend);
                streetId = activePark.getStreetId();
                providerId = activePark.getProviderID();
                parkingId = activePark.getParkingId();
                streetName = activePark.getZone().getName();
                extendParking(activePark);
            }

            @Override
            public void onNegativeClick() {
                vehicleCV.callOnClick();
            }
        }, R.drawable.bg_pass_cancel_unload, title, message, getString(R.string.extend), getString(R.string.change_vehicle), true, true);
    }

    @Override
    public void onFail(String title, String message) {
        Log.d("dialog error", "dialog9");
        // The generic title and message pair gets the default error dialog; any other pair is
        // shown as sent.
        if (title.equalsIgnoreCase(getString(R.string.something_went_wrong)) && message.equalsIgnoreCase(getString(R.string.please_try_again))) {
            DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
        } else {
            DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), title, message, R.drawable.bg_pass_cancel_unload);
        }
    }
}
