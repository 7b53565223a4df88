/*
 * Shows the options of the activity held by ActivityViewModel and prices each option by matching
 * every passenger's age to one of that option's fares. The starting passenger list holds one
 * entry, the signed-in user, whose age comes from an asynchronous Firebase_DAL read. setAdapter
 * runs once that read succeeds, and again whenever OptionsPassengersActivity returns a new age
 * list. Tapping an option opens TripDetailsActivity with the passenger ages, the option as JSON
 * and the chosen departure date. A connectivity receiver is registered only while the screen is
 * resumed, and it keeps polling every five seconds while both networks are down.
 */
package belnolor.belnolor.explore;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.adapters.OptionsAdapter;
import belnolor.belnolor.explore.dtos.ActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptions_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.dtos.OptionsAdapter_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.passengers.Passenger_DTO;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class BookingOptionsActivity extends PickActivity {

    /**
     * These keys serve two ways: EXTRA_DATE is read from the starting intent in onCreate, and both
     * keys are written into the intent sent to TripDetailsActivity.
     */
    public static String EXTRA_OPTION = "option";
    public static String EXTRA_DATE = "date";

    /**
     * Keeps registration and unregistration paired, so onResume never registers the receiver twice
     * and onPause never unregisters it when it is not registered.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Starts true. checkConnection sets it false when neither network is connected and back to
     * true once one of them is.
     */
    private boolean isConnected = true;
    /**
     * Each connectivity-change broadcast re-runs checkConnection.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    private TextView passengersTV;
    private TextView departDateTV;
    private LinearLayout departureLayout;
    /**
     * Holds one entry per activity option, in the same order as activity.getOptions(). setAdapter
     * rebuilds it on every call.
     */
    private List<OptionsAdapter_DTO> optionsList = new ArrayList<>();
    /**
     * Assigned in onCreate after the click listeners are set, and replaced with a new list on each
     * passenger result.
     */
    private List<Passenger_DTO> passengersList;
    private LinearLayout passengersLayout;

    private Toolbar toolbar;
    private RecyclerView optionsRV;
    private OptionsAdapter optionsAdapter;
    private Activity_DTO activity;
    /**
     * The departure date currently shown. setNewDate updates it, and it is sent with each
     * trip-details launch.
     */
    private Date date;
    /**
     * Request code for the TripDetailsActivity launch. onActivityResult acts only on
     * PASSENGERS_CODE results.
     */
    private static final int BUY_REQUEST_CODE = 555;

    private final String TAG = "BookingOptionsActivity";
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * Looks up the Wi-Fi and mobile NetworkInfo. If neither is CONNECTED, it marks the screen
     * offline and posts itself again after 5000 ms, so it keeps polling until a network connects.
     * Any exception is only printed, including one caused by getNetworkInfo returning null for a
     * network type the device lacks.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobileState = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileState.getState() == NetworkInfo.State.CONNECTED || wifiState.getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking_options);
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_white));
        toolbar.setNavigationOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // activity comes from the view model this factory builds from
        // ActivityViewModel.getInstance(). It must already hold an Activity_DTO, because
        // setAdapter iterates its options.
        SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        activity = new ViewModelProvider(this, factory).get(ActivityViewModel.class).getActivity();
        // Falls back to the current time when the starting intent carries no date.
        date = new Date(getIntent().getLongExtra(EXTRA_DATE, System.currentTimeMillis()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        optionsRV = findViewById(R.id.optionsRV);
        optionsRV.setLayoutManager(linearLayoutManager);
        optionsRV.setHasFixedSize(true);
        optionsRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_routes_divider));
        optionsRV.addItemDecoration(itemDecoration);

        passengersTV = findViewById(R.id.passengersTV);
        // Matches the single passenger, the user, that the Firebase read adds further down.
        passengersTV.setText(String.format("%s %s", "1", getString(R.string.passenger).toLowerCase()));
        passengersLayout = findViewById(R.id.passengersLayout);
        passengersLayout = findViewById(R.id.passengersLayout);
        // Sends the current ages and count to OptionsPassengersActivity. The count is at least 1,
        // even while the list is still empty because the user read has not finished.
        passengersLayout.setOnClickListener(view -> {
            Intent intent = new Intent(BookingOptionsActivity.this, OptionsPassengersActivity.class);
            // Get list of ages
            ArrayList<Integer> passengerAges = new ArrayList<>();
            for (Passenger_DTO passenger : passengersList)
                passengerAges.add(passenger.getAge());
            intent.putExtra(OptionsPassengersActivity.EXTRA_AGES, passengerAges);
            int numberPassengers = passengersList.size() > 0 ? passengersList.size() : 1;
            intent.putExtra(OptionsPassengersActivity.EXTRA_NUM_PASSENGERS, numberPassengers);
            startActivityForResult(intent, OptionsPassengersActivity.PASSENGERS_CODE);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });

        departureLayout = findViewById(R.id.departureLayout);
        departureLayout.setOnClickListener(view -> {
            Log.d(TAG, "onClick: calendar");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // date picker dialog
            final DatePickerDialog[] picker = new DatePickerDialog[1];
            picker[0] = new DatePickerDialog(this,
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        // The calendar was seeded from date, so only year, month and day change
                        // and the time of day is kept.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        setNewDate(calendar);
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            picker[0].show();
            // set available dates
            picker[0].getDatePicker().setMinDate(System.currentTimeMillis());
            Calendar maxYear = Calendar.getInstance(TimeZone.getDefault());
            maxYear.set(Calendar.YEAR, maxYear.get(Calendar.YEAR) + 1);
            maxYear.set(Calendar.MONTH, Calendar.DECEMBER);
            maxYear.set(Calendar.DAY_OF_MONTH, 31);
            picker[0].getDatePicker().setMaxDate(maxYear.getTimeInMillis());
        });
        departDateTV = findViewById(R.id.departDateTV);
        // Sets the initial departure label through the same path the picker uses.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setNewDate(calendar);

        passengersList = new ArrayList<>();
        Firebase_DAL dal = Firebase_DAL.getInstance();
        // Assumes a signed-in user. If reading the user or their birth date throws, the error is
        // only logged and no adapter is set, so the options list stays empty. A failed read shows
        // the no-connection dialog.
        dal.getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            try {
                User user = task.toObject(User.class);
                // Converts the stored birth date in milliseconds to an age, which drives fare
                // selection in setAdapter.
                int age = TimeUtils.getAge(new Date(user.getBirthDateInMs()));
                passengersList.add(new Passenger_DTO(getString(R.string.user), age));
                setAdapter();
            } catch (Exception e) {
                Log.d("RoutesActivity", e.getMessage());
            }
        }, task -> showNoConnectionDialog());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Stores the calendar's time as the new date. The label shows the localized "today" string
     * only when the year and day-of-year both equal now; otherwise it shows "dd MMM yyyy" in the
     * default locale.
     */
    private void setNewDate(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // format the date text
        if (calendar.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || calendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            departDateTV.setText(format.format(date));
        } else {
            departDateTV.setText(String.format("%s", getString(R.string.today)));
        }
    }

    /**
     * Builds one OptionsAdapter_DTO per option. For each passenger it picks the first fare in list
     * order whose age range contains the passenger's age. A passenger with no matching fare adds
     * nothing, so an option's fare list can be shorter than the passenger list.
     */
    private void setAdapter() {
        optionsList = new ArrayList<>();
        for (ActivityOptions_DTO option : activity.getOptions()) {
            List<ActivityFare_DTO> fares = new ArrayList<>();
            for (Passenger_DTO passenger : passengersList) {
                // choose fare based on age
                int age = passenger.getAge();
                boolean isFareChosen = false;
                for (int f = 0; !isFareChosen && f < option.getFares().size(); f++) {
                    int fareMinAge = option.getFares().get(f).getMinAge();
                    int fareMaxAge = option.getFares().get(f).getMaxAge();
                    // The range includes minAge and excludes maxAge, and a maxAge of -1 means
                    // there is no upper limit. With fares [0,12) and [12,-1), age 5 takes the
                    // first fare, and ages 12 and 30 take the second.
                    if (age >= fareMinAge && (age < fareMaxAge || fareMaxAge == -1)) {
                        isFareChosen = true;
                        fares.add(option.getFares().get(f));
                    }
                }
            }

            optionsList.add(new OptionsAdapter_DTO(option, fares));
        }
        // The clicked position indexes activity.getOptions() directly. This works because
        // optionsList was built one entry per option in the same order.
        optionsAdapter = new OptionsAdapter(optionsList, position -> {
            Intent intent = new Intent(this, TripDetailsActivity.class);
            // show activity details
            intent.putIntegerArrayListExtra(OptionsPassengersActivity.EXTRA_AGES, getPassengersAgeList());
            // The option is passed as its JSON string, and TripDetailsActivity rebuilds it from
            // that.
            intent.putExtra(EXTRA_OPTION, activity.getOptions().get(position).getJSONObject().toString());
            intent.putExtra(EXTRA_DATE, date.getTime());
            startActivityForResult(intent, BUY_REQUEST_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        optionsRV.setAdapter(optionsAdapter);
    }

    /**
     * Returns the ages in passengersList order, the same order used for fare matching.
     */
    private ArrayList<Integer> getPassengersAgeList() {
        ArrayList<Integer> ages = new ArrayList<>();
        for (Passenger_DTO passenger : passengersList)
            ages.add(passenger.getAge());
        return ages;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for connectivity changes only while resumed. The flag prevents a second
        // registration.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the onResume registration so the receiver does not outlive the resumed state.
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes with the same slide-back animation as the toolbar arrow and the
        // back press.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code.
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == OptionsPassengersActivity.PASSENGERS_CODE) {
            ArrayList<Integer> ages = data.getIntegerArrayListExtra(OptionsPassengersActivity.EXTRA_AGES);
            // The count can exceed the number of ages returned. Any missing passengers are filled
            // in below.
            int numberPassengers = data.getIntExtra(OptionsPassengersActivity.EXTRA_NUM_PASSENGERS, 1);
            // Replaces the whole list, so the user passenger created in onCreate is dropped in
            // favour of numbered passengers.
            passengersList = new ArrayList<>();
            ArrayList<String> categories = new ArrayList<>();
            Bundle firebaseBundle = new Bundle();

            for (int i = 0; i < ages.size(); i++) {
                passengersList.add(new Passenger_DTO(getString(R.string.passenger) + " " + (i + 1), ages.get(i)));
                // Ages 0 to 11 count as children and 12 and over as adult, and each category is
                // added at most once. A negative age falls into neither category.
                if (ages.get(i) >= 0 && ages.get(i) <= 11) {
                    if (!categories.contains("children")) {
                        categories.add("children");
                    }
                } else if (ages.get(i) >= 12) {
                    if (!categories.contains("adult")) {
                        categories.add("adult");
                    }
                }
            }

            firebaseBundle.putInt("number", numberPassengers);
            // The list is logged in its string form, e.g. "[children, adult]".
            firebaseBundle.putString("categories", String.valueOf(categories));
            firebaseAnalytics.logEvent("passengers_added", firebaseBundle);

            // if more passengers added pick default age
            if (numberPassengers > ages.size()) {
                for (int i = ages.size(); i < numberPassengers; i++) {
                    passengersList.add(new Passenger_DTO(getString(R.string.passenger) + " " + (i + 1), 30));
                }
            }
            // Chooses the singular string for exactly one passenger and the plural string
            // otherwise.
            passengersTV.setText(String.format("%s %s",
                    String.valueOf(numberPassengers),
                    getString(numberPassengers == 1 ? R.string.passenger : R.string.passengers).toLowerCase()));
            // Re-prices every option for the new passenger list and replaces the adapter.
            setAdapter();


        }
    }
}
