/*
 * Lets the user pick one reminder length, in seconds, from a resource-defined list or a custom
 * dialog, and stores it in the signed-in user's notification settings. The current value comes in
 * through the arguments. It marks the matching list row or fills the custom label, and addReminder
 * removes it from the stored reminder list before adding the new one. After saving, or right away
 * while offline, the host activity, which must implement AccountListener, is told to dismiss. A
 * connectivity receiver, registered while resumed, keeps the isConnected flag current.
 */
package belnolor.belnolor.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.adapters.AddReminderAdapter;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.Option_DTO;
import belnolor.belnolor.utils.Utils;

public class ReminderFragment extends Fragment {

    public static final String REMINDER_EXTRA = "reminder";

    private TextView customReminderTV;
    private RadioButton optionRB;
    private List<Option_DTO> optionsList;
    private RecyclerView remindersRV;
    private ConstraintLayout setReminderLayout;
    private Toolbar toolbar;

    /**
     * Current reminder in seconds; -1 means none was passed, which matches no option and shows no
     * custom label.
     */
    private long reminder = -1;

    private AccountListener mCallBack;

    /**
     * Only read from the arguments and logged here.
     */
    private boolean click = false;

    /**
     * Starts true and only checkConnectionInternet lowers it, so it reads connected until a check
     * says otherwise.
     */
    private boolean isConnected = true;
    private boolean isConnectionReceiverRegistered = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reminder, container, false);


        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        // Back navigation swaps in the notifications screen and pushes it onto the back stack
        // instead of popping this one.
        toolbar.setNavigationOnClickListener(v1 -> {
            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.root_frame_account, new ProfileNotificationsFragment());
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.addToBackStack(null);
            trans.commit();
        });

        // Read before setRemindersAdapter, which uses reminder to choose the selected row and the
        // custom label.
        if(getArguments() != null && getArguments().containsKey(REMINDER_EXTRA))
            reminder = getArguments().getLong(REMINDER_EXTRA);

        if(getArguments() != null && getArguments().containsKey("click")) {
            click = getArguments().getBoolean("click");
            Log.d("CLICK", String.valueOf(click));
        }

        customReminderTV = (TextView) v.findViewById(R.id.customReminderTV);
        optionRB = (RadioButton) v.findViewById(R.id.optionRB);
        remindersRV = (RecyclerView) v.findViewById(R.id.remindersRV);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        remindersRV.setHasFixedSize(true);
        remindersRV.setLayoutManager(layoutManager);


        setRemindersAdapter();

        setReminderLayout = (ConstraintLayout) v.findViewById(R.id.setReminderLayout);
        setReminderLayout.setVisibility(View.VISIBLE);
        setReminderLayout.setOnClickListener(v1 -> {
            // The dialog starts from the stored reminder only when a custom label is showing;
            // otherwise it starts from 60 seconds, which the dialog shows as 1 minute.
            final ReminderDialogFragment reminderDialogFragment = ReminderDialogFragment.newInstance(customReminderTV.getText().length() > 0? reminder : 60);
            reminderDialogFragment.setListener(numMinutes -> {
                // Custom picks pass close as false, so after saving the picked value also becomes
                // the new reminder.
                addReminder(numMinutes*60, false); // Minutes to seconds
                Log.d("ReminderFragment", "onSet: " + numMinutes);
            });

            final FragmentManager ft = getChildFragmentManager();
            // Flushes pending transactions so a dialog that was just shown can be found by tag and
            // dismissed, keeping at most one open.
            ft.executePendingTransactions();
            Fragment prev = ft.findFragmentByTag("dialog");
            if(prev != null)
                ((DialogFragment) prev).dismiss();

            reminderDialogFragment.show(ft, "dialog");
        });


        return  v;
    }

    private void setRemindersAdapter(){
        optionsList = new ArrayList<>();
        // The label and value arrays are paired by index and must be the same length; every value
        // must parse as a long number of seconds.
        List<String> optionsStringList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.reminder_options_array)));
        List<String> optionsValueStringList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.reminder_options_value_array)));

        boolean isPredefinedOption = false;

        for (int i = 0; i < optionsStringList.size(); i ++) {
            optionsList.add(new Option_DTO(optionsStringList.get(i), Long.parseLong(optionsValueStringList.get(i)), reminder == Long.parseLong(optionsValueStringList.get(i))));
            // Once a match is found the flag stays true, so it ends true whenever any option
            // equals reminder.
            if(isPredefinedOption == false) {
                if(reminder == Long.parseLong(optionsValueStringList.get(i)))
                    isPredefinedOption = true;
                else
                    isPredefinedOption = false;
            }

        }

        // Picking a row saves that option's value with close set.
        AddReminderAdapter adapter = new AddReminderAdapter(optionsList, position -> addReminder(optionsList.get(position).getValue(), true));

        // Check if custom time is selected
        if(!isPredefinedOption && reminder > 0) {
            long reminderInUnitMeasure = reminder / 60;
            String time = String.format("%s %s %s",
                    String.valueOf(reminderInUnitMeasure  >= 60 ? reminderInUnitMeasure / 60: reminderInUnitMeasure),
                    getString(reminderInUnitMeasure >= 60 ? R.string.hours : R.string.minutes),
                    getString(R.string.before).toLowerCase());
            customReminderTV.setText(time);
            optionRB.setChecked(true);
        }else {
            optionRB.setChecked(false);
            customReminderTV.setText("");
        }

        remindersRV.setAdapter(adapter);
    }

    private void addReminder(long value, boolean close) {
        // Reads the user's stored notifications, edits the reminder list, then writes it back;
        // getCurrentUser() must not be null here.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            Notifications notifications = new Notifications(true, true, Arrays.asList(10 * 60L));

            notifications = documentSnapshot.toObject(Notifications.class);

            // With no stored document or list, the edit is skipped and the host is dismissed
            // without saving.
            if(notifications == null || notifications.getUpcomingTripReminders() == null) {
                Log.d("TAG", "outro caso");
                mCallBack.onDismiss();
                return;
            }

            // The long is boxed, so this removes the old value as an element, not by index; -1 or
            // an absent value leaves the list unchanged.
            notifications.getUpcomingTripReminders().remove(reminder);

            // Adds the new value only if it is not already there; a zero or negative value is
            // added only to an empty list. The list is then sorted ascending.
            if(!notifications.getUpcomingTripReminders().contains(value) && (value > 0 || notifications.getUpcomingTripReminders().size() == 0)) {
                notifications.getUpcomingTripReminders().add(value);
                Collections.sort(notifications.getUpcomingTripReminders(), (t1, t2) -> (int)(t1 - t2));
            }

            Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, aVoid -> {
                if(close) {
                    Log.d("TAG", "close");
                    try {
                        if (getActivity().getWindow().getDecorView().getRootView().isShown()) {
                            try {
                                mCallBack.onDismiss();
                            } catch (IllegalStateException e) {
                                Log.d("ERRO", e.getMessage());
                            }
                        }
                    }catch (Exception e){
                        Log.d("Window not show", e.getMessage());
                    }
                }else{
                    Log.d("TAG", "set remider");
                    // Only the custom path updates reminder, so a later custom pick replaces this
                    // value in the stored list.
                    reminder = value;
                    try {
                        if (getActivity().getWindow().getDecorView().getRootView().isShown()) {
                            try {
                                mCallBack.onDismiss();
                            } catch (IllegalStateException e) {
                                Log.d("ERRO", e.getMessage());
                            }
                        }
                    }catch (Exception e){
                        Log.d("Window not show", e.getMessage());
                    }
                }
            });
            // Runs right after the save is requested, not after it completes, so while offline the
            // host is dismissed without waiting for the save callback.
            if(!isConnected){
                Log.d("TAG", "sem internet");
                mCallBack.onDismiss();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        // Prompts the user to install or update Google Play services when they are missing or out
        // of date.
        api.makeGooglePlayServicesAvailable(getActivity());

        // The flag keeps the receiver from being registered twice and pairs each registration with
        // the unregister in onPause.
        if(!isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(getContext(),internetReceiver,intentFilter,false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if(isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = false;
            getContext().unregisterReceiver(internetReceiver);
        }
    }

    private void checkConnectionInternet() {
        try {
            ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connected means mobile or Wi-Fi is in the CONNECTED state. Otherwise the flag drops
            // and the check repeats every 5 seconds until a network connects.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                //we are connected to a network
                if(!isConnected){
                    isConnected = true;
                }
                System.out.println("CONNECTED TO WIFI AQUII");
            } else {
                isConnected = false;
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    checkConnectionInternet();
                }, 5000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every connectivity broadcast re-runs the check, which updates isConnected.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails on attach when the host activity does not implement AccountListener, since
            // mCallBack is needed to dismiss after saving.
            mCallBack = (AccountListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountListener");
        }
    }
}
