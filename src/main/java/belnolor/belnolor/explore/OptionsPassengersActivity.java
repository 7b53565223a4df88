/*
 * Lets the user adjust how many passengers of each fare category take part in the activity held by
 * the shared ActivityViewModel. onCreate reads the current ages and passenger count from the
 * launching intent, then loads the signed-in user from Firebase. Only when that user document
 * exists does setAdapter sort the ages into the activity's fare options and give the list to the
 * adapter. Saving turns the per-option counts back into an ages list and a count, and returns them
 * in the result intent under the same extra keys.
 */
package belnolor.belnolor.explore;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.adapters.OptionsPassengersAdapter;
import belnolor.belnolor.explore.dtos.ActivityFareOptions_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.dtos.OptionsPassengersDTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;

/**
 * Passengers selection for the activities
 */
public class OptionsPassengersActivity extends PickActivity {

    public static int PASSENGERS_CODE = 857;

    public static String EXTRA_NUM_PASSENGERS = "numPassengers";
    public static String EXTRA_AGES = "ages";

    private Toolbar toolbar;
    private Activity_DTO activity;
    private User user;

    // List of the passengers
    private List<OptionsPassengersDTO> optionPassengersList;

    // Number of passengers
    private int numOfPassengers;

    // List of passengers' ages
    private ArrayList<Integer> ages;

    private RecyclerView passengersRV;
    private OptionsPassengersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_options_passengers);

        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.passengers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_close_white);

        SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        activity = new ViewModelProvider(this, factory).get(ActivityViewModel.class).getActivity();

        // Both extras must be present: the extras bundle is read without a null check, and the
        // ages list is iterated later in setAdapter.
        ages = getIntent().getExtras().getIntegerArrayList(EXTRA_AGES);
        numOfPassengers = getIntent().getExtras().getInt(EXTRA_NUM_PASSENGERS);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        passengersRV = findViewById(R.id.passengersRV);
        passengersRV.setLayoutManager(layoutManager);
        passengersRV.setHasFixedSize(true);

        // The list is built only after the user loads, because setAdapter needs the user's birth
        // date. If the document does not exist nothing is shown, and a failed request opens the
        // no-connection dialog.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        user = documentSnapshot.toObject(User.class);
                        user.setId(documentSnapshot.getId());
                        setAdapter();
                    }
                }, e -> showNoConnectionDialog());
    }

    /**
     * Sets the list of passengers to display
     */
    private void setAdapter() {
        int userAge = TimeUtils.getAge(new Date(user.getBirthDateInMs()));
        optionPassengersList = new ArrayList<>();

        // An age is counted in every option whose range covers it: the minimum age is inclusive,
        // the maximum is exclusive, and a maximum of -1 means no upper limit. For ages [30, 8] and
        // an option with min 18 and max -1, passengers is 1, and isSelf becomes 1 if the user's
        // age is 30.
        for (ActivityFareOptions_DTO option : activity.getFareOptions()) {
            int passengers = 0;
            int isSelf = 0;
            for (int i = 0; i < ages.size(); i++) {
                if (ages.get(i) >= option.getMinAge() &&
                        (ages.get(i) < option.getMaxAge() || option.getMaxAge() == -1)) {
                    passengers++;
                    if (userAge == ages.get(i))
                        isSelf = 1;
                }
            }
            optionPassengersList.add(new OptionsPassengersDTO(option, passengers, isSelf));
        }
        // The adapter gets this same list instance, so on save the counts are whatever these DTOs
        // hold at that moment.
        adapter = new OptionsPassengersAdapter(optionPassengersList);
        passengersRV.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu_white, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                // Until the user has loaded there is nothing to save, so the tap is consumed and
                // the screen stays open.
                if (optionPassengersList == null)
                    return true;
                ages  = new ArrayList<>();
                numOfPassengers = 0;
                // Exact ages are not kept: each passenger is stored as its option's minimum age.
                // Two passengers in an option with min 18 and one in an option with min 4 give
                // ages [18, 18, 4] and a count of 3.
                for (OptionsPassengersDTO option : optionPassengersList) {
                    for (int i = 0; i < option.getPassengers(); i++) {
                        ages.add(option.getFare().getMinAge());
                        numOfPassengers++;
                    }
                }
                // The returned count is never below 1, even when every option is at zero and the
                // ages list is empty.
                numOfPassengers = numOfPassengers == 0 ? 1 : numOfPassengers;

                Intent intent = new Intent();
                intent.putExtra(EXTRA_AGES, ages);
                intent.putExtra(EXTRA_NUM_PASSENGERS, numOfPassengers);

                setResult(RESULT_OK, intent);
                finish();
                return true;
            // Closing with the up icon sets no result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
