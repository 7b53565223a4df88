/*
 * Shows the user's stored realtime service warnings in two swipeable RecyclerViews, one for read
 * warnings and one for unread ones, with an empty-state view when both are empty. On every resume,
 * and whenever NotificationsWorker broadcasts a successful update, checkNotifications reloads the
 * warnings and their states from the notifications SharedPreferences. It sorts them with
 * getWarningsComparator and builds one display DTO per warning. Tapping an unread item opens
 * ServiceAlertActivity and moves that warning to the read list. Dismissing one item, or deleting
 * all, reports the warnings through HomeUtils and removes them from preferences. The delete menu
 * entry is enabled only while a warning remains, so each change calls invalidateOptionsMenu.
 */
package belnolor.belnolor.home.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.background.NotificationsWorker;
import belnolor.belnolor.home.HomeUtils;
import belnolor.belnolor.home.navigation.adapters.NotificationsAdapter;
import belnolor.belnolor.home.navigation.dtos.NotificationDTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.travels.DeleteItemTouchHelperCallback;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class NotificationCenterActivity extends PickActivity {

    private static final String TAG = "NotificationCenter";

    /**
     * Each display list is filled in the same sorted order as the warning list beside it, so
     * position i in notificationsReadList describes warningsReadList.get(i). The adapter callbacks
     * index the warning lists with the position they receive.
     */
    private List<NotificationDTO> notificationsReadList = new ArrayList<>();
    private List<NotificationDTO> notificationsUnreadList = new ArrayList<>();
    private List<Notification_WS_DTO> warningsReadList = new ArrayList<>();
    private List<Notification_WS_DTO> warningsUnreadList = new ArrayList<>();

    /**
     * One adapter, touch callback and touch helper per section. The adapters are created once in
     * onCreate over the display lists and are refreshed with notifyDataSetChanged.
     */
    private NotificationsAdapter readAdapter, unreadAdapter;
    private ItemTouchHelper.Callback readCallback, unreadCallback;
    private ItemTouchHelper mReadItemTouchHelper, mUnreadItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_center);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar becomes the action bar just above; its title is blanked and a close icon
        // serves as the Up indicator, which onOptionsItemSelected handles by finishing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled (true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        LinearLayout readLayout = findViewById(R.id.readLayout);
        LinearLayout unreadLayout = findViewById(R.id.unreadLayout);
        // The lists are still empty here, so both sections start hidden; checkNotifications in
        // onResume fills them and sets visibility again.
        readLayout.setVisibility(notificationsReadList.size() > 0 ? View.VISIBLE : View.GONE);
        unreadLayout.setVisibility(notificationsUnreadList.size() > 0 ? View.VISIBLE : View.GONE);

        readAdapter = new NotificationsAdapter(notificationsReadList, new NotificationsAdapter.NotificationsListener() {
            @Override
            public void onClick(final int pos) {
                Intent intent = new Intent(NotificationCenterActivity.this, ServiceAlertActivity.class);
                // The tapped warning travels to the detail screen as its JSON text in a string
                // extra.
                intent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warningsReadList.get(pos).getJSONObject().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

            @Override
            public void onDismiss(final int pos) {
                // The warning is reported through HomeUtils (with the false flag passed as given)
                // and deleted from the stored preferences before it is removed locally. Both
                // get(pos) calls must run before remove(pos), or they would address the following
                // warning. The double-brace ArrayList is an anonymous subclass holding that single
                // warning.
                HomeUtils.readOrDeleteNotifications(new ArrayList<Notification_WS_DTO>() {{
                    add(warningsReadList.get(pos));
                }}, false, NotificationCenterActivity.this);
                NotificationsPersistence_DAL.deleteNotification(warningsReadList.get(pos),
                        getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
                warningsReadList.remove(pos);
                // Section and empty-state visibility follow the warning list sizes.
                // invalidateOptionsMenu reruns onPrepareOptionsMenu, so delete-all turns disabled
                // once nothing is left.
                readLayout.setVisibility(warningsReadList.size() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.emptyLayout).setVisibility(warningsReadList.size() > 0 || warningsUnreadList.size() > 0 ? View.GONE : View.VISIBLE);
                invalidateOptionsMenu();
            }
        });


        unreadAdapter = new NotificationsAdapter(notificationsUnreadList, new NotificationsAdapter.NotificationsListener() {
            @Override
            public void onClick(final int pos) {
                // The detail screen opens first; the read/unread move below then happens while it
                // slides in.
                Intent intent = new Intent(NotificationCenterActivity.this, ServiceAlertActivity.class);
                intent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warningsUnreadList.get(pos).getJSONObject().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                // The warning is flagged read, appended to warningsReadList and re-sorted.
                // notificationsReadList is then rebuilt from scratch, so it follows the new order
                // instead of taking the item at an arbitrary spot.
                warningsUnreadList.get(pos).setRead(true);
                notificationsReadList.clear();
                warningsReadList.add(warningsUnreadList.get(pos));
                Collections.sort(warningsReadList, getWarningsComparator());
                for (RealtimeWarning_DTO notif : warningsReadList) {
                    // Icon choice: CANCELED_TRIP gives the red triangle whatever the level.
                    // Otherwise level YELLOW gives the plain triangle and RED the red one. A null
                    // or any other level keeps the info icon.
                    int icon = R.mipmap.ic_info_realtime;
                    if (notif.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                        icon = R.mipmap.ic_alert_triangle_red_realtime;
                    }
                    else {
                        if (notif.getLevel() != null) {
                            if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW) {
                                icon = R.mipmap.ic_alert_triangle_realtime;
                            }
                            else if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.RED) {
                                icon = R.mipmap.ic_alert_triangle_red_realtime;
                            }
                        }
                    }

                    String title = notif.getEffect().getString(NotificationCenterActivity.this);

                    String message = notif.getMessage();

                    // Here the shown time is the warning's start time. It falls back to the
                    // current time when the start time or its calendar is null, whereas
                    // checkNotifications uses the creation time.
                    long time = System.currentTimeMillis();
                    if (notif.getStartTime() != null && notif.getStartTime().getCalendar() != null) {
                        time = notif.getStartTime().getCalendar().getTimeInMillis();
                    }

                    NotificationDTO notif_dto = new NotificationDTO(icon, title, message, time);
                    notificationsReadList.add(notif_dto);
                }
                readAdapter.notifyDataSetChanged();

                // Removal comes after every warningsUnreadList.get(pos) above, and both unread
                // lists drop the same index so they stay aligned. Example: tapping position 1 of
                // three unread items leaves two, and the former position 2 is now at 1.
                notificationsUnreadList.remove(pos);
                warningsUnreadList.remove(pos);
                unreadAdapter.notifyDataSetChanged();

                readLayout.setVisibility(notificationsReadList.size() > 0 ? View.VISIBLE : View.GONE);
                unreadLayout.setVisibility(notificationsUnreadList.size() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDismiss(final int pos) {
                // Same sequence as the read list's dismiss: report, delete from preferences, then
                // remove, with the lookups before the removal.
                HomeUtils.readOrDeleteNotifications(new ArrayList<Notification_WS_DTO>() {{
                    add(warningsUnreadList.get(pos));
                }}, false, NotificationCenterActivity.this);
                NotificationsPersistence_DAL.deleteNotification(warningsUnreadList.get(pos),
                        getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
                warningsUnreadList.remove(pos);
                unreadLayout.setVisibility(warningsUnreadList.size() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.emptyLayout).setVisibility(warningsReadList.size() > 0 || warningsUnreadList.size() > 0 ? View.GONE : View.VISIBLE);
                invalidateOptionsMenu();
            }
        });

        // Each RecyclerView gets its own LinearLayoutManager, because Android lets a layout
        // manager belong to only one RecyclerView at a time.
        LinearLayoutManager rLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView readNotificationsRV = findViewById(R.id.readNotificationsRV);
        readNotificationsRV.setLayoutManager(rLayoutManager);
        // The size is not fixed because rows come and go as warnings are read, dismissed or
        // reloaded.
        readNotificationsRV.setHasFixedSize(false);
        readNotificationsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerRead = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerRead.setDrawable(getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
        readNotificationsRV.addItemDecoration(dividerRead);
        readNotificationsRV.setAdapter(readAdapter);

        // The drag directions are UP+DOWN and the swipe directions LEFT+RIGHT. The ItemTouchHelper
        // constants are distinct bit flags, so adding them equals OR-ing them. The callback is
        // given the adapter for this section.
        readCallback = new DeleteItemTouchHelperCallback(ItemTouchHelper.UP + ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT + ItemTouchHelper.LEFT,
                readAdapter, this);
        mReadItemTouchHelper = new ItemTouchHelper(readCallback);
        mReadItemTouchHelper.attachToRecyclerView(readNotificationsRV);

        LinearLayoutManager uLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView unreadNotificationsRV = findViewById(R.id.unreadNotificationsRV);
        unreadNotificationsRV.setLayoutManager(uLayoutManager);
        unreadNotificationsRV.setHasFixedSize(false);
        unreadNotificationsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerUnread = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerUnread.setDrawable(getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
        unreadNotificationsRV.addItemDecoration(dividerRead);
        unreadNotificationsRV.setAdapter(unreadAdapter);

        unreadCallback = new DeleteItemTouchHelperCallback(ItemTouchHelper.UP + ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT + ItemTouchHelper.LEFT,
                unreadAdapter, this);
        mUnreadItemTouchHelper = new ItemTouchHelper(unreadCallback);
        mUnreadItemTouchHelper.attachToRecyclerView(unreadNotificationsRV);

        // The empty-state view is visible only when neither warning list has an entry.
        findViewById(R.id.emptyLayout).setVisibility(warningsReadList.size() > 0 || warningsUnreadList.size() > 0 ? View.GONE : View.VISIBLE);

        final NestedScrollView scrollView = findViewById(R.id.scrollView);
        // post defers the scroll until after the pending layout pass, which leaves the
        // NestedScrollView at its top.
        scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
    }

    /**
     * Rebuilds all four lists from preferences. The display lists are cleared in place, since the
     * adapters were constructed with these same list objects. The warning lists, reached only
     * through the activity's fields, are replaced with fresh lists.
     */
    private void checkNotifications() {
        notificationsReadList.clear();
        notificationsUnreadList.clear();
        warningsReadList = new ArrayList<>();
        warningsUnreadList = new ArrayList<>();
        // Both reads use the same preferences, and the states are matched to the notifications by
        // index. A DELETED warning is skipped, a READ one goes to the read list and any other
        // state to the unread list. Example: states [READ, DELETED, UNREAD] for warnings A, B, C
        // give read [A] and unread [C].
        List<Notification_WS_DTO> notifications = NotificationsPersistence_DAL.getNotifications(
                getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
        List<NotificationsPersistence_DAL.NotificationState> notificationsState = NotificationsPersistence_DAL.getNotificationsState(
                notifications, getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));

        for (int i = 0; i < notificationsState.size(); i++) {
            if (notificationsState.get(i) != NotificationsPersistence_DAL.NotificationState.DELETED) {
                Notification_WS_DTO warning = notifications.get(i);
                if (notificationsState.get(i) == NotificationsPersistence_DAL.NotificationState.READ) {
                    warningsReadList.add(warning);
                } else {
                    warningsUnreadList.add(warning);
                }
            }
        }

        // Each warning list is sorted before its display DTOs are built, so both lists of a pair
        // share one order.
        Collections.sort(warningsReadList, getWarningsComparator());
        for (Notification_WS_DTO notif : warningsReadList) {
            int icon = R.mipmap.ic_info_realtime;
            if (notif.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                icon = R.mipmap.ic_alert_triangle_red_realtime;
            }
            else {
                if (notif.getLevel() != null) {
                    if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW) {
                        icon = R.mipmap.ic_alert_triangle_realtime;
                    }
                    else if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.RED) {
                        icon = R.mipmap.ic_alert_triangle_red_realtime;
                    }
                }
            }

            String title = notif.getEffect().getString(NotificationCenterActivity.this);

            String message = notif.getMessage();

            // The shown time is the creation time, or the current time when the warning has no
            // creation time.
            long time = System.currentTimeMillis();
            if (notif.getCreationTime() != null) {
                time = notif.getCreationTime().getCalendar().getTimeInMillis();
            }

            NotificationDTO notif_dto = new NotificationDTO(icon, title, message, time);
            notificationsReadList.add(notif_dto);
        }
        Collections.sort(warningsUnreadList, getWarningsComparator());
        for (Notification_WS_DTO notif : warningsUnreadList) {
            int icon = R.mipmap.ic_info_realtime;
            if (notif.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                icon = R.mipmap.ic_alert_triangle_red_realtime;
            }
            else {
                if (notif.getLevel() != null) {
                    if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW) {
                        icon = R.mipmap.ic_alert_triangle_realtime;
                    }
                    else if (notif.getLevel().getLevel() == RealtimeWarning_DTO.Level.RED) {
                        icon = R.mipmap.ic_alert_triangle_red_realtime;
                    }
                }
            }

            String title = notif.getEffect().getString(NotificationCenterActivity.this);

            String message = notif.getMessage();

            long time = System.currentTimeMillis();
            if (notif.getCreationTime() != null) {
                time = notif.getCreationTime().getCalendar().getTimeInMillis();
            }

            NotificationDTO notif_dto = new NotificationDTO(icon, title, message, time);
            notificationsUnreadList.add(notif_dto);
        }

        // Visibility is recomputed after the rebuild, because a broadcast can empty or fill either
        // section.
        LinearLayout readLayout = findViewById(R.id.readLayout);
        LinearLayout unreadLayout = findViewById(R.id.unreadLayout);
        readLayout.setVisibility(notificationsReadList.size() > 0 ? View.VISIBLE : View.GONE);
        unreadLayout.setVisibility(notificationsUnreadList.size() > 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.emptyLayout).setVisibility(warningsReadList.size() > 0 || warningsUnreadList.size() > 0 ? View.GONE : View.VISIBLE);

        // Both adapters are notified because their backing lists were cleared and refilled in
        // place.
        readAdapter.notifyDataSetChanged();
        unreadAdapter.notifyDataSetChanged();
    }

    /**
     * Tracks registration so that registering twice, or unregistering a receiver that isn't
     * registered (which Context rejects with an IllegalArgumentException), cannot happen.
     */
    private boolean isReceiverRegistered = false;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "Received broadcast with action: " + action);
            if (action.equals(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK)) {
                checkNotifications();
            }
        }
    };

    /**
     * Sets the flag and registers once for the update action; a second call while registered does
     * nothing.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            Utils.compatRegisterReceiver(this, mBroadcastReceiver, new IntentFilter() {{
                addAction(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK);
            }}, false);
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            // This calls the framework's unregisterReceiver(BroadcastReceiver); the private
            // no-argument method only overloads that name.
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered before the reload. Updates that arrive while the screen is
        // paused are missed by the receiver but picked up by the reload that follows.
        registerReceiver();

        checkNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts are handled only while the screen
        // is in the foreground.
        unregisterReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_center_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_options and deleteAction consume the event by returning true. settingsAction
        // starts the profile screen and then defers to super. Home finishes the activity.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_options:
                break;
            case R.id.settingsAction:
                startActivity(new Intent(NotificationCenterActivity.this, NotificationsProfileActivity.class));
                return super.onOptionsItemSelected(item);
            case R.id.deleteAction:
                // The confirmation dialog opens only when there is something to delete.
                if (warningsUnreadList.size() > 0 || warningsReadList.size() > 0) {
                    deleteAllDialog();
                }
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete-all is enabled only while either warning list is non-empty, and the settings
        // entry is always hidden. Both are re-evaluated on each invalidateOptionsMenu call.
        menu.findItem(R.id.deleteAction)
                .setEnabled(warningsReadList.size() > 0 || warningsUnreadList.size() > 0);
        menu.findItem(R.id.settingsAction)
                .setVisible(false);
        return true;
    }

    /**
     * Asks for confirmation with the delete texts; only the positive button acts, and cancelling
     * leaves everything unchanged.
     */
    private void deleteAllDialog() {
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                // The combined list is copied before the lists are cleared below, and every
                // warning is reported to HomeUtils in one call. Each warning list is then deleted
                // from preferences, and its pair of lists is cleared.
                List<Notification_WS_DTO> allWarningsList = new ArrayList<>(warningsReadList);
                allWarningsList.addAll(warningsUnreadList);
                HomeUtils.readOrDeleteNotifications(allWarningsList, false, NotificationCenterActivity.this);

                NotificationsPersistence_DAL.deleteAllNotifications(warningsReadList,
                        getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
                notificationsReadList.clear();
                warningsReadList.clear();
                readAdapter.notifyDataSetChanged();
                NotificationsPersistence_DAL.deleteAllNotifications(warningsUnreadList,
                        getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
                notificationsUnreadList.clear();
                warningsUnreadList.clear();
                unreadAdapter.notifyDataSetChanged();
                // Both sections are hidden and the empty state shown directly, since all lists are
                // now empty.
                findViewById(R.id.readLayout).setVisibility(View.GONE);
                findViewById(R.id.unreadLayout).setVisibility(View.GONE);
                findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }

            @Override
            public void onNegativeClick() {

            }
        }, getString(R.string.are_you_sure), getString(R.string.delete_notifications), null, getString(R.string.delete), getString(R.string.cancel), false, false);
    }

    /**
     * Orders warnings newest first, then by level, then by start time and end time.
     * checkNotifications and the unread tap handler rely on it to keep the display and warning
     * lists in one order.
     */
    public static Comparator<RealtimeWarning_DTO> getWarningsComparator() {
        return (o1, o2) -> {
            // Creation time decides first, and later times sort first: t1=2000 and t2=1000 give
            // Long.compare(1000, 2000) = -1, so o1 comes first. Both creation times are
            // dereferenced without a null check.
            long t1 =  o1.getCreationTime().getCalendar().getTimeInMillis();
            long t2 =  o2.getCreationTime().getCalendar().getTimeInMillis();

            if (t1 != t2) {
                return Long.compare(t2, t1);
            }

            // On equal creation times the levels are compared by reference. A null level sorts
            // after a non-null one; otherwise the higher ordinal comes first, so ordinals 2 versus
            // 0 give -2 and o1 leads.
            if (o1.getLevel() != o2.getLevel()) {
                if (o1.getLevel() == null) {
                    return 1;
                }
                if (o2.getLevel() == null) {
                    return -1;
                }
                return -1 * (o1.getLevel().ordinal() - o2.getLevel().ordinal());
            }

            // When both start times exist, the later start comes first. On equal starts the
            // earlier end comes first, and an o1 without an end time goes after o2.
            if(o1.getStartTime() != null && o2.getStartTime() != null) {

                t1 =  o1.getStartTime().getCalendar().getTimeInMillis();
                t2 =  o2.getStartTime().getCalendar().getTimeInMillis();

                if (t1 != t2) {
                    return (int) -(t1 - t2);
                }

                else if(o1.getEndTime() != null && o2.getEndTime() != null) {
                    return (int)(o1.getEndTime().getCalendar().getTimeInMillis() - o2.getEndTime().getCalendar().getTimeInMillis());
                }
                else if(o1.getEndTime() == null) {
                    return 1;
                }
                else {
                    return -1;
                }
            }
            else if(o1.getEndTime() != null && o2.getEndTime() != null) {
                return (int)(o1.getEndTime().getCalendar().getTimeInMillis() - o2.getEndTime().getCalendar().getTimeInMillis());
            }
            else if(o1.getEndTime() == null) {
                return 1;
            }
            else {
                return -1;
            }
        };
    }
}
