/*
 * Shows the detail screen for one service alert that arrives as JSON text in an intent extra.
 * onCreate decodes it into a notification object and, if it has an id and is unread, marks it
 * read. It then fills the toolbar, title, message and optional link. The alert's effect and the
 * type of its first affected service decide which sections appear: affected routes, stops or
 * transport; agency names; canceled trips; changed trips with highlighted dates; or a header with
 * a level icon and the effective date range. The up arrow and back both close it with the same
 * slide animation.
 */
package belnolor.belnolor.realtime;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.home.HomeUtils;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.realtime.adapters.AffectedServiceAdapter;
import belnolor.belnolor.realtime.adapters.AffectedTripsAdapter;
import belnolor.belnolor.realtime.dtos.TripChange_DTO;
import belnolor.belnolor.routes.dto.AffectedService_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class ServiceAlertActivity extends PickActivity {
    /**
     * Intent extra key under which callers put the alert's JSON text; ServiceAlertsActivity fills
     * it when opening this screen.
     */
    public static String REALTIME_ALERT_EXTRA = "realtimeAlert";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service_alert);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.text_color_hint, rootLayout);

        // Anonymous subclass whose initializer decodes the extra straight into the new object. A
        // JSONException is only printed, so the screen then carries on with whatever the object
        // held before decoding.
        Notification_WS_DTO notification_ws_dto = new Notification_WS_DTO() {{
            try {
                decode(new JSONObject(getIntent().getStringExtra(REALTIME_ALERT_EXTRA)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        // An id of -1 is treated as having no stored record, and already-read alerts are skipped,
        // so the read state is written once. It goes first to the notifications preferences, then
        // to the home helper as a one-item list with the flag true.
        if (notification_ws_dto.getId() != -1 && !notification_ws_dto.isRead()) {
            notification_ws_dto.setRead(true);
            NotificationsPersistence_DAL.readNotification(notification_ws_dto, this.getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, 0));

            HomeUtils.readOrDeleteNotifications(new ArrayList<Notification_WS_DTO>() {{
                add(notification_ws_dto);
            }}, true, this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stays empty when the alert has no effect, so the toolbar still gets a non-null title.
        String title = "";
        if (notification_ws_dto.getEffect() != null)
            title = notification_ws_dto.getEffect().getString(this);

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView warnTitle = findViewById(R.id.warnTitleTV);
        TextView warnMessage = findViewById(R.id.msgTV);
        warnTitle.setText(notification_ws_dto.getTitle());

        warnMessage.setText(notification_ws_dto.getMessage());

        LinearLayout affectedLayout = findViewById(R.id.affectedLayout);
        TextView linkTV = findViewById(R.id.linkTV);
        if (notification_ws_dto.getUrl() != null) {
            linkTV.setText(R.string.for_more_information_click_here);
            linkTV.setOnClickListener(view -> Utils.openUrl(notification_ws_dto.getUrl().startsWith("http") ? notification_ws_dto.getUrl() : "https://" + notification_ws_dto.getUrl(), -1, this));
        } else {
            linkTV.setVisibility(View.GONE);
        }

        // The affected list appears only when there is at least one affected service, the first is
        // not AGENCY and the effect is not CHANGED_TRIP. The first entry's type stands for the
        // whole list.
        if (notification_ws_dto.getAffectedServices().size() != 0
                && notification_ws_dto.getAffectedServices().get(0).getType() != AffectedService_DTO.Type.AGENCY
                && notification_ws_dto.getEffect() != RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
            affectedLayout.setVisibility(View.VISIBLE);

            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setVisibility(View.VISIBLE);

            TextView affectedTV = findViewById(R.id.whatAffectsDescTV);

            List<AffectedService_DTO> affectedServicesWithoutDuplicates = new ArrayList<>();

            // Drops repeats by equals while keeping first-seen order, so services A, B, A become
            // A, B.
            for (AffectedService_DTO affectedService_dto : notification_ws_dto.getAffectedServices()) {
                if (!affectedServicesWithoutDuplicates.contains(affectedService_dto))
                    affectedServicesWithoutDuplicates.add(affectedService_dto);
            }

            AffectedServiceAdapter affectedServiceAdapter = new AffectedServiceAdapter(affectedServicesWithoutDuplicates);

            // Routes and canceled-trip services appear as chips that wrap left to right; transport
            // and stop entries use the vertical list instead.
            if (notification_ws_dto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.ROUTE
                    || notification_ws_dto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.TRIPS_CANCELED) {
                affectedTV.setText(R.string.alert_routes);

                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
                flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
                flexboxLayoutManager.setAlignItems(AlignItems.FLEX_START);
                recyclerView.setLayoutManager(flexboxLayoutManager);
            } else {
                // TRANSPORT gets its own heading; any other type reaching this branch is labelled
                // as stops.
                affectedTV.setText(notification_ws_dto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.TRANSPORT
                        ? R.string.alert_transport
                        : R.string.alert_stops);

                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recyclerView.setHasFixedSize(true);
            }

            recyclerView.setAdapter(affectedServiceAdapter);
        } else {
            affectedLayout.setVisibility(View.GONE);
        }

        RecyclerView cancelTripsRV = findViewById(R.id.tripsRV);
        // Both trip lists get the default animator before the effect decides which of them is
        // shown.
        cancelTripsRV.setItemAnimator(new DefaultItemAnimator());
        RecyclerView changedTripsRV = findViewById(R.id.changedTripsRV);
        changedTripsRV.setItemAnimator(new DefaultItemAnimator());

        ConstraintLayout headerLayout = findViewById(R.id.headerLayout);
        View headerBottomView = findViewById(R.id.headerBottomView);
        TextView agencyCancelTV = findViewById(R.id.agencyCancelTV);
        TextView agencyTV = findViewById(R.id.agencyTV);

        // set agency service alert
        if (notification_ws_dto.getAffectedServices() != null
                && notification_ws_dto.getAffectedServices().size() > 0
                && notification_ws_dto.getAffectedServices().get(0).getAgencyName() != null) {
            // Builds a comma-separated list of distinct agency names, starting from the first
            // service's name. On each pass the current text is split on ", " and the service's
            // agency is appended only if no piece equals it, so agencies X, Y, X give "X, Y".
            StringBuilder agencyName = new StringBuilder(notification_ws_dto.getAffectedServices().get(0).getAgencyName());
            for (AffectedService_DTO affectedService_dto : notification_ws_dto.getAffectedServices()) {
                boolean exists = false;

                String[] agencies = agencyName.toString().split(", ");
                for (int idx = 0; !exists && idx < agencies.length; idx++) {
                    if (agencies[idx].equals(affectedService_dto.getAgencyName()))
                        exists = true;
                }

                if (!exists)
                    agencyName.append(", ").append(affectedService_dto.getAgencyName());
            }

            // Canceled trips show the agencies in their own text view, every other effect uses the
            // regular one, so at most one of the two is visible.
            if (notification_ws_dto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                agencyCancelTV.setVisibility(View.GONE);
                agencyTV.setVisibility(View.VISIBLE);
                agencyTV.setText(agencyName.toString());
            } else {
                agencyTV.setVisibility(View.GONE);
                agencyCancelTV.setVisibility(View.VISIBLE);
                agencyCancelTV.setText(agencyName.toString());
            }
        } else {
            agencyCancelTV.setVisibility(View.GONE);
            agencyTV.setVisibility(View.GONE);
        }

        // Trip-level effects replace the header with a trip list; every other effect takes the
        // else branch, which shows the header, icon and date range.
        if (notification_ws_dto.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP
                || notification_ws_dto.getEffect() == RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
            headerLayout.setVisibility(View.GONE);
            headerBottomView.setVisibility(View.GONE);

            if (notification_ws_dto.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                cancelTripsRV.setVisibility(View.VISIBLE);

                cancelTripsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                cancelTripsRV.setHasFixedSize(true);

                if (notification_ws_dto.getAffectedServices() != null
                        && notification_ws_dto.getAffectedServices().size() > 0) {
                    // Each affected service becomes a canceled row from its origin, destination
                    // and scheduled departure, flagged true; the adapter gets no click listener.
                    List<TripChange_DTO> tripChanges = new ArrayList<>();
                    for (AffectedService_DTO affectedService_dto : notification_ws_dto.getAffectedServices()) {
                        tripChanges.add(new TripChange_DTO(
                                affectedService_dto.getOrigin(),
                                affectedService_dto.getDestination(),
                                affectedService_dto.getDepartureTime(),
                                true
                        ));
                    }

                    cancelTripsRV.setAdapter(new AffectedTripsAdapter(tripChanges, null));
                }
            } else {
                // The changed-trips container is shown here, whereas the canceled branch toggles
                // the list view itself.
                findViewById(R.id.changedTripsLayout).setVisibility(View.VISIBLE);
                changedTripsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                changedTripsRV.setHasFixedSize(true);

                if (notification_ws_dto.getAffectedServices() != null
                        && notification_ws_dto.getAffectedServices().size() > 0) {
                    // Changed rows use the new departure time and are flagged false. Tapping any
                    // row opens the trips screen and closes this one.
                    List<TripChange_DTO> tripChanges = new ArrayList<>();
                    for (AffectedService_DTO affectedService_dto : notification_ws_dto.getAffectedServices()) {
                        tripChanges.add(new TripChange_DTO(
                                affectedService_dto.getOrigin(),
                                affectedService_dto.getDestination(),
                                affectedService_dto.getNewDepartureTime(),
                                false
                        ));
                    }

                    changedTripsRV.setAdapter(new AffectedTripsAdapter(tripChanges,
                            position -> {
                                startActivity(new Intent(this, TripsActivity.class));
                                finish();
                            }
                    ));

                    // With more than one change, the old departure times of the first and last
                    // affected services fill the outgoing and return slots; otherwise only the
                    // first one fills the outgoing slot.
                    if (tripChanges.size() > 1) {
                        List<String> outgoingAndReturnDates = new ArrayList<>();
                        outgoingAndReturnDates.add(TimeUtils.getDateForTripChangedAlert(notification_ws_dto.getAffectedServices().get(0).getOldDepartureTime().getCalendar(), this));
                        outgoingAndReturnDates.add(TimeUtils.getDateForTripChangedAlert(notification_ws_dto.getAffectedServices().get(notification_ws_dto.getAffectedServices().size() - 1).getOldDepartureTime().getCalendar(), this));

                        String message = String.format(getString(R.string.changed_trip_msg_outgoing_return), outgoingAndReturnDates.get(0), outgoingAndReturnDates.get(1));
                        SpannableStringBuilder fullMessage = new SpannableStringBuilder(message);

                        for (String date : outgoingAndReturnDates) {
                            // Splitting the formatted text on the date finds where the date
                            // starts: the length of the piece before it is the start index, plus
                            // the date's length is the end. For "Trip on X and " followed by date
                            // Y, the first piece has 14 characters, so the span covers 14 to 15.
                            String[] splitMessage = message.split(date);

                            int startOutgoingDateIndex = splitMessage[0].length();
                            int endOutgoingDateIndex = splitMessage[0].length() + date.length();

                            // Each date gets a bold span and the link accent color over the same
                            // range.
                            fullMessage.setSpan(new StyleSpan(Typeface.BOLD), startOutgoingDateIndex, endOutgoingDateIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            fullMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_color_accent_link)), startOutgoingDateIndex, endOutgoingDateIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        // Replaces the plain message set earlier with the styled one.
                        warnMessage.setText(fullMessage);
                    } else {
                        String outgoingDate = TimeUtils.getDateForTripChangedAlert(notification_ws_dto.getAffectedServices().get(0).getOldDepartureTime().getCalendar(), this);
                        String message = String.format(getString(R.string.changed_trip_msg_outgoing), outgoingDate);
                        SpannableStringBuilder fullMessage = new SpannableStringBuilder(message);

                        // Same split-based lookup as in the two-date case, for the single outgoing
                        // date.
                        String[] splitMessage = message.split(outgoingDate);

                        int startOutgoingDateIndex = splitMessage[0].length();
                        int endOutgoingDateIndex = splitMessage[0].length() + outgoingDate.length();

                        fullMessage.setSpan(new StyleSpan(Typeface.BOLD), startOutgoingDateIndex, endOutgoingDateIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        fullMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_color_accent_link)), startOutgoingDateIndex, endOutgoingDateIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        warnMessage.setText(fullMessage);
                    }
                }
            }
        } else {
            agencyCancelTV.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            headerBottomView.setVisibility(View.VISIBLE);
            cancelTripsRV.setVisibility(View.GONE);

            ImageView typeIV = findViewById(R.id.typeIV);
            TextView dateTV = findViewById(R.id.dateTV);

            // Red triangle is the default. A YELLOW level picks the plain triangle, RED the red
            // one, and any other level or a missing level the info icon.
            int drawableRes = R.mipmap.ic_alert_triangle_red_realtime;
            if (notification_ws_dto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                if (notification_ws_dto.getLevel() != null) {
                    if (notification_ws_dto.getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW)
                        drawableRes = R.mipmap.ic_alert_triangle_realtime;
                    else if (notification_ws_dto.getLevel().getLevel() == RealtimeWarning_DTO.Level.RED)
                        drawableRes = R.mipmap.ic_alert_triangle_red_realtime;
                    else
                        drawableRes = R.mipmap.ic_info_realtime;
                } else {
                    drawableRes = R.mipmap.ic_info_realtime;
                }
            }
            typeIV.setImageResource(drawableRes);

            // The date row needs a start calendar; without one, or when formatting returns null,
            // the row is hidden.
            if (notification_ws_dto.getStartTime() != null
                    && notification_ws_dto.getStartTime().getCalendar() != null) {
                // set date
                String startDate = TimeUtils.getDateForServiceAlert(notification_ws_dto.getStartTime().getCalendar(), this);
                String endDate = "";

                if (notification_ws_dto.getEndTime() != null
                        && notification_ws_dto.getEndTime().getCalendar() != null)
                    endDate = TimeUtils.getDateForServiceAlert(notification_ws_dto.getEndTime().getCalendar(), this);

                if (startDate != null) {
                    // When an end date exists, effective_to first joins start and end, and
                    // effective_from then wraps the result; an empty end leaves only the start
                    // inside effective_from.
                    String alertDate = startDate;
                    if (!endDate.equals(""))
                        alertDate = String.format(getString(R.string.effective_to), alertDate, endDate);
                    alertDate = String.format(getString(R.string.effective_from), alertDate);

                    dateTV.setText(alertDate);
                } else {
                    dateTV.setVisibility(View.GONE);
                }
            } else {
                dateTV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen with the reverse slide so it matches back
        // navigation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after the super call so the closing screen uses the
        // slide-out pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
