/*
 * Lets the user replace one upcoming-trip reminder offset, held in seconds, with a preset option
 * or a custom value from a dialog. The current offset arrives in the reminder extra;
 * setRemindersAdapter marks the matching preset or, when none matches, shows it as custom text.
 * Picking an option calls addReminder, which loads the user's Notifications from Firebase, swaps
 * the old offset for the new one in the sorted list, saves it and closes on success. A
 * connectivity receiver registered in onResume and removed in onPause keeps isConnected current,
 * and addReminder uses that flag to close right away when offline.
 */
package belnolor.belnolor.home.navigation;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.ReminderDialogFragment;
import belnolor.belnolor.profile.adapters.AddReminderAdapter;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.Option_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class ReminderProfileActivity extends PickActivity{

    /**
     * Intent extra key for the current reminder offset in seconds.
     */
    public static final String REMINDER_EXTRA = "reminder";

    private Toolbar toolbar;
    private ImageView checkReminder;
    private TextView customReminderTV;
    private RadioButton optionRB;
    private RecyclerView remindersRV;
    /**
     * Offset in seconds being edited; stays -1 when no extra was passed, which matches no preset
     * and no stored value.
     */
    private long reminder = -1;
    private List<Option_DTO> optionsList;
    private ConstraintLayout setReminderLayout;
    /**
     * Read from the "click" extra and only logged.
     */
    private boolean click = false;

    /** Network **/
    private boolean isConnected = true;
    /**
     * Guards registration so the receiver is registered at most once per resume and
     * unregisterReceiver is only called on a registered receiver.
     */
    private boolean isConnectionReceiverRegistered = false;
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };

    /**
     * Connected means the mobile or Wi-Fi network is in CONNECTED state; otherwise isConnected is
     * cleared and the check reschedules itself. Any exception, such as a null network info for a
     * type the device lacks, is printed and leaves isConnected unchanged.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                //we are connected to a network
                if (!isConnected) { isConnected = true; }
                System.out.println("CONNECTED TO WIFI AQUII");
            }
            else {
                //no connection
                isConnected = false;
                Handler handler = new Handler();
                // Each failed check posts the next one 5000 ms later, so polling continues until a
                // network comes up.
                handler.postDelayed(this::checkConnectionInternet, 5000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reminder);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View rootView = findViewById(R.id.rootLayout);

        // Edge-to-edge with light status bar
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra(REMINDER_EXTRA)){
            reminder = getIntent().getLongExtra(REMINDER_EXTRA, -1);
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra("click")){
            click = getIntent().getBooleanExtra("click", false);
            Log.d("CLICK", String.valueOf(click));
        }

        checkReminder = findViewById(R.id.checkReminder);
        customReminderTV = findViewById(R.id.customReminderTV);
        optionRB = findViewById(R.id.optionRB);
        remindersRV = findViewById(R.id.remindersRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        remindersRV.setHasFixedSize(true);
        remindersRV.setLayoutManager(layoutManager);
        setRemindersAdapter();

        setReminderLayout = findViewById(R.id.setReminderLayout);
        setReminderLayout.setVisibility(View.VISIBLE);

        setReminderLayout.setOnClickListener(v -> {
            // The dialog starts from reminder when custom text is shown, meaning reminder matched
            // no preset; otherwise it starts at 60.
            ReminderDialogFragment reminderDialogFragment = ReminderDialogFragment.newInstance(customReminderTV.getText().length() > 0 ? reminder : 60);
            reminderDialogFragment.setListener(value -> {
                // The dialog value is multiplied by 60 to get seconds, e.g. 30 becomes 1800.
                addReminder(value * 60L, false);
                Log.d("ReminderFragment", "onSet: " + value);
            });
            FragmentManager manager = getSupportFragmentManager();
            // Runs pending transactions first so a dialog shown just before can be found by tag
            // and dismissed, leaving only one "dialog" on screen.
            manager.executePendingTransactions();
            Fragment prev = manager.findFragmentByTag("dialog");
            if (prev != null) {
                ((DialogFragment) prev).dismiss();
            }
            reminderDialogFragment.show(manager, "dialog");

        });

    }

    private void setRemindersAdapter(){
        optionsList = new ArrayList<>();
        boolean isChecked = false;

        // Labels and values are paired by index; each value must parse as a long or Long.parseLong
        // throws.
        List<String> options = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.reminder_options_array)));
        List<String> optionsValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.reminder_options_value_array)));

        for (int i=0; i<options.size(); i++){
            // An option is checked when its value equals the current reminder offset.
            optionsList.add( new Option_DTO(options.get(i), Long.parseLong(optionsValues.get(i)), (reminder == Long.parseLong(optionsValues.get(i)))));

            // Latches to true once any option matches, deciding below between custom text and no
            // custom text.
            if (!isChecked){
                isChecked = reminder == Long.parseLong(optionsValues.get(i));
            }
        }

        AddReminderAdapter adapter = new AddReminderAdapter(optionsList, pos -> {
            addReminder(optionsList.get(pos).getValue(), true);
        });

        // Custom text for an unmatched positive offset: 5400 s is 90 minutes, which is at least
        // 60, so it shows hours truncated to 1; 1800 s shows 30 with the minutes string.
        if (!isChecked && reminder > 0){
            long minutes = TimeUnit.SECONDS.toMinutes(reminder);
            long hours = TimeUnit.SECONDS.toHours(reminder);
            long value = minutes >= 60 ? hours : minutes;
            String text = String.format("%s %s %s", String.valueOf(value), minutes >= 60 ? getString(R.string.hours) : getString(R.string.minutes), getString(R.string.before).toLowerCase());
            customReminderTV.setText(text);
            checkReminder.setVisibility(View.VISIBLE);

        }else{
            // Reached when a preset matched or reminder is not positive, so no custom value is
            // shown.
            checkReminder.setVisibility(View.GONE);
            customReminderTV.setText("");
        }

        remindersRV.setAdapter(adapter);
    }

    private void addReminder(long time, boolean dismiss){
        // Reads the current user's notification settings; the rest runs in the read callback.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            Notifications defaultNot = new Notifications(true, true, Arrays.asList((long) 600));
            Notifications notifications = documentSnapshot.toObject(Notifications.class);
            if (notifications != null && notifications.getUpcomingTripReminders() != null){
                // reminder is boxed to Long, so this removes the value, not an index; -1 removes
                // nothing.
                notifications.getUpcomingTripReminders().remove(reminder);
                if (!notifications.getUpcomingTripReminders().contains(time)) {
                    // A new offset is added only if absent, and a non-positive one only when the
                    // list is otherwise empty. Example: [600, 3600], reminder 600, time 1800 gives
                    // [1800, 3600].
                    if (time > 0 || notifications.getUpcomingTripReminders().size() == 0) {
                        notifications.getUpcomingTripReminders().add(time);
                        // Keeps the reminder offsets in ascending order.
                        Collections.sort(notifications.getUpcomingTripReminders(), (o1, o2) -> (int) (o1 - o2));
                    }
                }

                // Only a successful save sets RESULT_OK before closing.
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, unused -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                });

                // While offline the screen closes at once instead of waiting for the save
                // callback.
                if (!isConnected){
                    Log.d("TAG", "sem internet");
                   finish();
                }
            }else {
                Log.d("TAG", "outro caso");
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prompts the user to install or update Google Play services when they are missing.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for connectivity changes so checkConnectionInternet runs whenever the
            // network state changes.
            Utils.compatRegisterReceiver(this, internetReceiver, intentFilter, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up arrow closes the screen with no result set.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
