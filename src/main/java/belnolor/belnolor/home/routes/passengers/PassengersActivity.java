/*
 * Edits the list of passenger ages passed in under EXTRA_AGES and returns the edited list when
 * Done is pressed. Each age becomes a Passenger_DTO in passengersList, shown through
 * PassengersAdapter. Tapping a row, tapping the add row and the automatic first-passenger prompt
 * all open AddPassengerActivity with a 1-based index and an age, under different request codes.
 * onActivityResult maps the returned index back to a list position for an edit, or appends an
 * entry for an add. Cancelling the first-passenger prompt while there is no positive first age
 * closes this screen. The Done button reads only from passengersList.
 */
package belnolor.belnolor.home.routes.passengers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.PassengersAdapter;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class PassengersActivity extends PickActivity  {

    public static int PASSENGERS_CODE = 857;
    private RecyclerView passengersRV;
    private List<Passenger_DTO> passengersList;
    private SolidButton doneTV;
    /**
     * Holds the incoming ages until Done replaces it with a list rebuilt from passengersList.
     */
    private ArrayList<Integer> ages;
    public static String EXTRA_AGES = "ages";
    public static String EXTRA_NUM_PASSENGERS = "numPassengers";
    private PassengersAdapter adapter;
    private LinearLayout addPassengerLayout;
    private Toolbar toolbar;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Separate request codes let onActivityResult tell a new passenger, which is appended, from an
     * edited one, which is replaced by index.
     */
    private static int ADD_PASSENGER_CODE = 541;
    private static int EDIT_PASSENGER_CODE = 542;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_passengers);

        View root = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.passengers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The starting intent must carry extras containing EXTRA_AGES, because both are used
        // without a null check.
        ages = getIntent().getExtras().getIntegerArrayList(EXTRA_AGES);
        passengersList = new ArrayList<>();

        // Position 0 is labeled as the user and the rest as numbered passengers, so ages [30, 7]
        // give the user at 30 and passenger 2 at 7.
        for (int i = 0; i < ages.size(); i++){
            passengersList.add(new Passenger_DTO( i == 0 ? getString(R.string.user) :
                    getString(R.string.passenger) + " " + (i + 1),ages.get(i)));
        }

        doneTV = (SolidButton) findViewById(R.id.doneTV);
        doneTV.setButton(R.string.done, SolidButton.TextSize.MEDIUM);

        doneTV.setOnClickListener(view -> {
            // An age of -1 is returned as 0 and every other age is copied unchanged.
            // EXTRA_NUM_PASSENGERS is the size of this list, so it equals the number of rows.
            this.ages = new ArrayList<>();

            for(Passenger_DTO passenger_dto : passengersList){
                if(passenger_dto.getAge() != -1){
                    this.ages.add(passenger_dto.getAge());
                }else{
                    this.ages.add(0);
                }
            }
            Intent intent = new Intent();
            intent.putExtra(EXTRA_AGES,ages);
            intent.putExtra(EXTRA_NUM_PASSENGERS,ages.size());
            setResult(Activity.RESULT_OK, intent);

            finish();
        });
        passengersRV = (RecyclerView) findViewById(R.id.passengersRV);
        passengersRV.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        passengersRV.setLayoutManager(layoutManager);
        passengersRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        passengersRV.addItemDecoration(itemDecoration);

                adapter = new PassengersAdapter(passengersList, new PassengersAdapter.PassengerAdapterListener() {
            @Override
            public void onClick(int pass) {
                Intent intent = new Intent(PassengersActivity.this, AddPassengerActivity.class);
                // The adapter position is 0-based; AddPassengerActivity shows and returns it as
                // 1-based, and onActivityResult subtracts 1 again.
                intent.putExtra(AddPassengerActivity.PASSENGER_INDEX_EXTRA, pass + 1);
                intent.putExtra(AddPassengerActivity.PASSENGER_AGE_EXTRA, passengersList.get(pass).getAge());
                startActivityForResult(intent, EDIT_PASSENGER_CODE);
            }

            @Override
            public void onDelete(int pass) {
                // Removes the entry by position and notifies the adapter, then installs a new
                // vertical LinearLayoutManager like the one set in onCreate.
                passengersList.remove(pass);
                adapter.notifyItemRemoved(pass);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
                passengersRV.setLayoutManager(layoutManager);
                passengersRV.setHasFixedSize(true);

            }
        });

        passengersRV.setAdapter(adapter);

        addPassengerLayout = (LinearLayout) findViewById(R.id.addPassengerLayout);
        addPassengerLayout.setOnClickListener(view -> {
            Intent intent = new Intent(this, AddPassengerActivity.class);
            // A new passenger is numbered one past the current count and starts at age 0, so
            // AddPassengerActivity keeps its arrow hidden until an age is typed.
            intent.putExtra(AddPassengerActivity.PASSENGER_INDEX_EXTRA, passengersList.size() + 1);
            intent.putExtra(AddPassengerActivity.PASSENGER_AGE_EXTRA, 0);
            startActivityForResult(intent, ADD_PASSENGER_CODE);
        });

        // Ask for the first passenger's age when it is not known yet
        if(ages.size() == 0 || ages.get(0) <= 0){
            // Uses the edit code with index 1, so onActivityResult updates position 0, or appends
            // when the list is empty.
            Intent intent = new Intent(this, AddPassengerActivity.class);
            intent.putExtra(AddPassengerActivity.PASSENGER_INDEX_EXTRA, 1);
            intent.putExtra(AddPassengerActivity.PASSENGER_AGE_EXTRA, 0);
            startActivityForResult(intent, EDIT_PASSENGER_CODE);
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes without setResult, so no ages are returned.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data change the list; the age default of 1 applies only when
        // the extra is missing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == ADD_PASSENGER_CODE || requestCode == EDIT_PASSENGER_CODE) {

                int passengerIndex = data.getIntExtra(AddPassengerActivity.PASSENGER_INDEX_EXTRA, 0);
                int passengerAge = data.getIntExtra(AddPassengerActivity.PASSENGER_AGE_EXTRA, 1);

                if (requestCode == ADD_PASSENGER_CODE) {
                    // Appended with an empty name, unlike the labels built in onCreate, and
                    // announced at the new last position.
                    passengersList.add(new Passenger_DTO("", passengerAge));
                    adapter.notifyItemInserted(passengersList.size() - 1);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
                    passengersRV.setLayoutManager(layoutManager);
                    passengersRV.setHasFixedSize(true);
                } else {

                    // Index n updates position n-1, so index 3 changes the third row. Index 1 with
                    // an empty list, which is the first-passenger prompt when no ages came in,
                    // fails this check and appends a user entry instead.
                    if (passengerIndex - 1 < passengersList.size()) {
                        passengersList.get(passengerIndex - 1).setAge(passengerAge);
                        adapter.notifyItemChanged(passengerIndex - 1);
                    } else {
                        passengersList.add(new Passenger_DTO(getString(R.string.user), passengerAge));
                        adapter.notifyItemInserted(passengersList.size() - 1);
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
           // Cancelling while no passenger exists or the first one has no positive age closes this
           // screen as well; no result is set, so its caller receives RESULT_CANCELED.
           if(requestCode == EDIT_PASSENGER_CODE && (passengersList.size() == 0 ||
                   passengersList.get(0).getAge() <= 0)){
               finish();
           }
        }
    }
}
