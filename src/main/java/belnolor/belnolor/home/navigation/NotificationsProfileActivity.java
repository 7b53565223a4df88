/*
 * Shows and edits the signed-in user's notification preferences, which are stored in Firebase. On
 * creation it wires up the toolbar, the four switches and the reminders list. It then calls
 * setNotifications, which loads the Notifications document and creates and saves a default one
 * when none exists. Each switch writes its change to the shared notifications object and pushes
 * the whole object back through Firebase_DAL. Tapping a reminder opens ReminderProfileActivity,
 * and a successful result reloads everything from Firebase so the list reflects the edit.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.Serializable;
import java.util.Arrays;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.adapters.RemindersAdapter;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class NotificationsProfileActivity extends PickActivity {
    private Switch scheduledAlertsSwitch, liveTripAlertsSwitch, commuteAlertsSwitch, calendarEventsAlertsSwitch;
    private RecyclerView remindersRV;
    private TextView addReminderTV;
    /**
     * Loaded asynchronously and null until the first getNotifications callback runs, which is why
     * the listeners and the adapter are only attached inside that callback.
     */
    private Notifications notifications;
    /**
     * Request code that onActivityResult checks to recognise a return from the reminder editor.
     */
    private static final int REMINDER_CODE = 102;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile_notifications);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View root = findViewById(R.id.rootLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }
        scheduledAlertsSwitch = findViewById(R.id.scheduledAlertsSwitch);
        addReminderTV = findViewById(R.id.addReminderTV);
        liveTripAlertsSwitch = findViewById(R.id.liveTripAlertsSwitch);
        commuteAlertsSwitch = findViewById(R.id.commuteAlertsSwitch);
        calendarEventsAlertsSwitch = findViewById(R.id.calendarEventsAlertsSwitch);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        remindersRV = findViewById(R.id.remindersRV);
        remindersRV.setLayoutManager(linearLayoutManager);
        remindersRV.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(NotificationsProfileActivity.this, RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        remindersRV.addItemDecoration(dividerItemDecoration);
        // The views must be bound before this call, because its callback touches every switch and
        // the list.
        setNotifications();
    }

    private void setNotifications() {
        // Assumes a signed-in user, since the uid comes from the current Firebase user. The whole
        // screen state is rebuilt inside this callback, which also runs again after a reminder
        // edit.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            notifications = documentSnapshot.toObject(Notifications.class);
            // When no document is stored, defaults with a single reminder value of 600 are used
            // and saved, so the next load finds a document.
            if (notifications == null) {
                notifications = new Notifications(true, true,true,false, false, Arrays.asList((long) 600));
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                });
            }
            // Each switch is set before its listener is attached, so restoring the stored value
            // here does not trigger a write.
            liveTripAlertsSwitch.setChecked(notifications.isOnTravel());
            liveTripAlertsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                notifications.setOnTravel(isChecked);
                // One switch controls two flags, so live trip and service disruption alerts are
                // always saved with the same value.
                notifications.setServiceDisruption(isChecked);
                // Writes the full Notifications object, not just the changed flag; the completion
                // callback is empty.
                Firebase_DAL.getInstance().updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                });
            });
            scheduledAlertsSwitch.setChecked(notifications.isScheduledTripsReminders());
            // The reminders list is shown only while scheduled reminders are enabled.
            if (scheduledAlertsSwitch.isChecked()) {
                remindersRV.setVisibility(View.VISIBLE);
            } else {
                remindersRV.setVisibility(View.GONE);
            }
            scheduledAlertsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (scheduledAlertsSwitch.isChecked()) {
                    notifications.setScheduledTripsReminders(isChecked);
                    remindersRV.setVisibility(View.VISIBLE);
                    Firebase_DAL.getInstance().updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                    });
                } else {
                    remindersRV.setVisibility(View.GONE);
                    notifications.setScheduledTripsReminders(isChecked);
                    // Turning reminders off replaces the list with a single 0 entry and rebuilds
                    // the adapter, so the hidden list matches what is saved.
                    notifications.setUpcomingTripReminders(Arrays.asList((long) 0));
                    setRemindersAdapter();
                    Firebase_DAL.getInstance().updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                    });
                }

            });
            commuteAlertsSwitch.setChecked(notifications.isMyCommuteReminders());
            commuteAlertsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                notifications.setMyCommuteReminders(isChecked);
                Firebase_DAL.getInstance().updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                });
            });
            calendarEventsAlertsSwitch.setChecked(notifications.isCalendarEventsReminders());
            calendarEventsAlertsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                notifications.setCalendarEventsReminders(isChecked);
                Firebase_DAL.getInstance().updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task -> {

                });
            });
            setRemindersAdapter();
        });
    }

    private void setRemindersAdapter() {
        // Covers documents stored without reminders by using the same 600 default that a new
        // document gets.
        if (notifications.getUpcomingTripReminders() == null) {
            notifications.setUpcomingTripReminders(Arrays.asList((long) 600));
        }
        // Each click passes the row position, which indexes the same list the adapter displays.
        RemindersAdapter remindersAdapter = new RemindersAdapter(notifications.getUpcomingTripReminders(),position -> {
            Intent intent = new Intent(NotificationsProfileActivity.this, ReminderProfileActivity.class);
            // The list holds Long values, which are Serializable, so the selected value travels as
            // the "reminder" extra.
            intent.putExtra("reminder", (Serializable) notifications.getUpcomingTripReminders().get(position));
            startActivityForResult(intent, REMINDER_CODE);
        });
        remindersRV.setAdapter(remindersAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed edit reloads, and a cancel leaves the screen as it is. The reload
        // re-reads the document rather than patching the local list.
        if (requestCode == REMINDER_CODE && resultCode == RESULT_OK) {
                setNotifications();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen with the same slide animation as the back
            // button.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after finishing so the slide replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
