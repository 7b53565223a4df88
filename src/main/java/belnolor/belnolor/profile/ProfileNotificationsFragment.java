/*
 * Shows the signed-in user's notification settings and keeps them in step with Firebase_DAL, keyed
 * by the current user's uid. When the view is built, the stored Notifications object is fetched
 * asynchronously, or default settings are created and saved if none come back. The live-trip
 * switch and the reminders list are bound only inside that fetch callback, and each toggle writes
 * the whole object back. Reminder clicks and the home menu item go to the host activity through
 * AccountListener, and the system UI flags add a light status bar while this screen is shown and
 * drop it on leaving.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.adapters.RemindersAdapter;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.utils.BaseFragment;

public class ProfileNotificationsFragment extends BaseFragment {

  private Switch scheduledAlertsSwitch;
  private TextView addReminderTV;
  private RecyclerView remindersRV;
  private Switch liveTripAlertsSwitch;
  private Switch commuteAlertsSwitch;
  private Switch calendarEventsAlertsSwitch;
  /**
   * Host activity, cast in onAttach; it receives reminder clicks and home navigation.
   */
  private AccountListener mCallback;
  /**
   * Null until the fetch in onCreateView completes; every reader runs inside or after that
   * callback.
   */
  private Notifications notifications;

  public ProfileNotificationsFragment() {
  }

  @Override
  public boolean onBackPressed() {
      // Keeps the stable fullscreen layout but drops the light-status-bar flag that onViewCreated
      // added, before the base class handles the back press.
      getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

      return super.onBackPressed();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
      // Adds the light-status-bar flag so status bar icons are drawn dark while this screen is
      // visible.
      getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      super.onViewCreated(view, savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_profile_notifications,container,false);

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
    // Navigation replaces the content of root_frame_account with a new ProfileFragment instead of
    // popping. Because of addToBackStack(null), pressing back on the profile screen returns here.
    toolbar.setNavigationOnClickListener(v -> {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment profileFragment = new ProfileFragment();
        fragmentTransaction.replace(R.id.root_frame_account, profileFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    });

    scheduledAlertsSwitch = view.findViewById(R.id.scheduledAlertsSwitch);
    addReminderTV = view.findViewById(R.id.addReminderTV);
    liveTripAlertsSwitch = view.findViewById(R.id.liveTripAlertsSwitch);
    commuteAlertsSwitch = view.findViewById(R.id.commuteAlertsSwitch);
    calendarEventsAlertsSwitch = view.findViewById(R.id.calendarEventsAlertsSwitch);


    LinearLayoutManager productsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

    remindersRV = (RecyclerView) view.findViewById(R.id.remindersRV);
    remindersRV.setLayoutManager(productsLayoutManager);
    remindersRV.setHasFixedSize(true);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    dividerItemDecoration.setDrawable(getContext().getResources().getDrawable( R.drawable.shape_rv_divider ));
    remindersRV.addItemDecoration( dividerItemDecoration );

    Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(),
        task -> {
          // A null result means no stored settings exist for this user, and the branch below
          // creates them.
          notifications = task.toObject(Notifications.class);
          // First visit: store default notification settings
          if(notifications == null){
            // Arrays.asList gives a fixed-size list, so code that adds or removes reminders from
            // it would throw UnsupportedOperationException.
            notifications = new Notifications(true, true, Arrays.asList(600L));
            // The completion callback ignores the outcome; the screen carries on with the local
            // defaults either way.
            Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task1 -> {});
          }
          liveTripAlertsSwitch.setChecked(notifications.isOnTravel());
          // The listener is attached after setChecked, so showing the stored value does not
          // trigger a write. Each later toggle updates onTravel and sends the full object to
          // updateNotifications.
          liveTripAlertsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            notifications.setOnTravel(isChecked);
            Firebase_DAL.getInstance()
            .updateNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, task2 -> {});
          });
          setRemindersAdapter();
        });

    return view;
  }

  /**
   * Must run only after notifications is assigned. A missing reminder list is filled locally with
   * the same single 600 entry but is not saved here. A row click passes the reminder value at that
   * position to the host.
   */
  private void setRemindersAdapter() {
    if(notifications.getUpcomingTripReminders() == null){
      notifications.setUpcomingTripReminders(Arrays.asList(600L));
    }
    RemindersAdapter adapter = new RemindersAdapter(notifications.getUpcomingTripReminders(), position ->
        mCallback.onReminderClick(notifications.getUpcomingTripReminders().get(position)));
    remindersRV.setAdapter(adapter);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try{
      mCallback = (AccountListener)context;
    }
    catch (ClassCastException e) {
      // Attaching to a host that does not implement AccountListener fails at once, with a message
      // naming the context.
      throw new ClassCastException(context.toString() + " must implement AccountListener");
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    switch (item.getItemId())
    {
      // The toolbar home item is handled by the host's onAccountClick, and no fragment transaction
      // happens here.
      case android.R.id.home:
        mCallback.onAccountClick();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }


}
