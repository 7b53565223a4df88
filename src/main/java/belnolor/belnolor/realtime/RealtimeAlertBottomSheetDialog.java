/*
 * Shows one realtime service alert in a bottom sheet that opens at full window height. newInstance
 * packs the alert as JSON plus three flags into the fragment arguments. onCreate decodes them into
 * fields, and onViewCreated fills the title, agencies, icon, effective period, link,
 * affected-service list and action button from that decoded alert. Closing the sheet through the
 * close icon, the action button or a cancel calls markAsRead, which saves the read state and
 * restarts background jobs. The host activity must implement RealtimeAlertListener, which onAttach
 * checks, so that a cancelled scheduled trip can close the host.
 */
package belnolor.belnolor.realtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.home.HomeUtils;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.realtime.adapters.AffectedLineAdapter;
import belnolor.belnolor.routes.dto.AffectedService_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class RealtimeAlertBottomSheetDialog extends BottomSheetDialogFragment {
	private static final String TAG = "RealtimeAlertDialog";

	public static String OPEN_ALERT_ACTION = "openAlertAction";

	/**
	 * These defaults are overwritten in onCreate from the arguments; scheduledTripId stays -1 when
	 * no scheduled trip is tied to the alert, and that turns off the host-finishing check in the
	 * action button.
	 */
	private boolean fromGeneralTopic = false;
	private boolean showSchedule = true;
	private int scheduledTripId = -1;
	/**
	 * Decoded copy of the alert JSON passed through the arguments; every view filled in
	 * onViewCreated, and markAsRead, read from it.
	 */
	private Notification_WS_DTO warningDto;
	/**
	 * Host activity, cast in onAttach; used only to finish the host after credits were opened for
	 * the scheduled trip that this alert cancels.
	 */
	private RealtimeAlertListener mCallback;

	/**
	 * Interface implemented by the host activity
	 */
	public interface RealtimeAlertListener {
		/**
		 * Called when a cancelled-trip alert matches the scheduled trip id given to newInstance,
		 * right after the wallet screen is started.
		 */
		void finishActivity();
	}

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them; all inputs
	 * travel through the arguments set in newInstance instead.
	 */
	public RealtimeAlertBottomSheetDialog() {}

	/**
	 * Stores the alert as JSON text and the flags under the same keys onCreate reads back, so the
	 * values survive fragment recreation; warning_dto must not be null.
	 */
	public static RealtimeAlertBottomSheetDialog newInstance(RealtimeWarning_DTO warning_dto, boolean fromGeneralTopic, boolean showSchedule, int scheduledTripId) {
		RealtimeAlertBottomSheetDialog f = new RealtimeAlertBottomSheetDialog();
		Bundle args = new Bundle();
		args.putString("alert", warning_dto.getJSONObject().toString());
		args.putBoolean("fromGeneralTopic", fromGeneralTopic);
		args.putBoolean("showSchedule", showSchedule);
		args.putInt("scheduledTripId", scheduledTripId);
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the notifications background job each time the sheet is created, before the alert
		// is decoded.
		BackgroundUtils.startNotificationsJob(getContext());
		// Double-brace initialisation: an anonymous subclass whose initialiser decodes the JSON
		// stored by newInstance; a JSONException is only printed, so onCreate carries on with
		// whatever the object then holds.
		warningDto = new Notification_WS_DTO(){{
			try {
				decode(new JSONObject(RealtimeAlertBottomSheetDialog.this.getArguments().getString("alert")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}};
		fromGeneralTopic = getArguments().getBoolean("fromGeneralTopic");
		// Missing keys fall back to showSchedule true and scheduledTripId -1, matching the field
		// defaults; fromGeneralTopic falls back to false.
		showSchedule = getArguments().getBoolean("showSchedule", true);
		scheduledTripId = getArguments().getInt("scheduledTripId", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_alert_bottomsheet, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView close_iv = view.findViewById(R.id.closeIV);
		// The close icon goes through dismissAction so the alert is marked read before closing; a
		// plain dismiss does not trigger onCancel.
		close_iv.setOnClickListener(v -> {
			dismissAction();
		});

		TextView title_tv = view.findViewById(R.id.titleTV);
		title_tv.setText(warningDto.getEffect().getString(getContext()));

		TextView agency_tv = view.findViewById(R.id.agencyTV);
		TextView agency_cancel_tv = view.findViewById(R.id.agencyCancelTV);

		// We get all the agency names from each service alert and concatenate them into a string.
		if (warningDto.getAffectedServices().size() > 0 && warningDto.getAffectedServices().get(0).getAgencyName() != null && warningDto.getEffect() != RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
			// Agencies are listed only when there is at least one service, the first has an agency
			// name and the effect is not CHANGED_TRIP. The first name seeds the builder, so the
			// loop skips it; services with agencies A, B, A give "A, B".
			StringBuilder agencyNames = new StringBuilder(warningDto.getAffectedServices().get(0).getAgencyName());
			for (AffectedService_DTO service : warningDto.getAffectedServices()) {
				// Concatenate if agencyName is not already in the resulting string.
				boolean found_agency = false;
				// Splitting the built string on the separator gives the names added so far, and an
				// exact match against one of them blocks the duplicate.
				String[] agencies = agencyNames.toString().split(", ");
				for (int i = 0; !found_agency && i < agencies.length; i++) {
					if (agencies[i].equals(service.getAgencyName()))
						found_agency = true;

				}
				if (!found_agency)
					agencyNames.append(", ").append(service.getAgencyName());
			}
			// Cancelled trips show the names in the separate cancel view; every other effect uses
			// the plain agency view, and whichever view is unused is hidden.
			if (warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
				agency_cancel_tv.setVisibility(View.GONE);
				agency_tv.setVisibility(View.VISIBLE);
				agency_tv.setText(agencyNames.toString());
			}
			else {
				agency_tv.setVisibility(View.GONE);
				agency_cancel_tv.setVisibility(View.VISIBLE);
				agency_cancel_tv.setText(agencyNames);
			}
		}
		else {
			// With no agency names to show, both views are hidden.
			agency_tv.setVisibility(View.GONE);
			agency_cancel_tv.setVisibility(View.GONE);
		}

		ImageView alert_iv = view.findViewById(R.id.alertIV);
		// Effect wins over level when choosing the icon: a cancelled or changed trip gets its own
		// icon whatever its level, and only other alerts reach the level checks, ending with the
		// critical icon.
		if (warningDto.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
			alert_iv.setImageResource(R.mipmap.ic_realtime_canceled);
		}
		else if (warningDto.getEffect() == RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
			alert_iv.setImageResource(R.drawable.ic_realtime_changed);
		}
		else if (warningDto.getLevel().getLevel() == RealtimeWarning_DTO.Level.INFORMATION) {
			alert_iv.setImageResource(R.mipmap.ic_realtime_information);
		}
		else if (warningDto.getLevel() == RealtimeWarning_DTO.Level.WARNING) {
			alert_iv.setImageResource(R.mipmap.ic_realtime_alert);
		}
		else {
			alert_iv.setImageResource(R.mipmap.ic_realtime_alert_critical);
		}
		// The changed-trip icon gets a fixed height of 130 dp, converted to pixels.
		if (warningDto.getEffect() == RealtimeWarning_DTO.Effect.CHANGED_TRIP)
			alert_iv.getLayoutParams().height = (int)Utils.convertDpToPixel(130);

		TextView cause = view.findViewById(R.id.alertCauseTV);
		cause.setText(warningDto.getTitle());

		TextView message = view.findViewById(R.id.alertMsgTV);
		message.setText(warningDto.getMessage());

		//Effective period
		TextView effective_tv = view.findViewById(R.id.effectiveTV);
		// The period is shown only when there is a start calendar and the effect is neither a
		// cancelled nor a changed trip.
		if (warningDto.getStartTime() != null && warningDto.getStartTime().getCalendar() != null && warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP && warningDto.getEffect() != RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
			effective_tv.setVisibility(View.VISIBLE);
			String from = TimeUtils.getDateForServiceAlert(warningDto.getStartTime().getCalendar(), getContext());
			// An empty string marks a missing end date, so the next steps show only the start
			// date.
			String to = "";
			if (warningDto.getEndTime() != null && warningDto.getEndTime().getCalendar() != null) {
				to = TimeUtils.getDateForServiceAlert(warningDto.getEndTime().getCalendar(), getContext());
			}
			// With an end date, effective_to gets both dates; otherwise only the start date is
			// used. Either result is then wrapped in the effective_from_modal format.
			to = !to.equals("") ? String.format(getString(R.string.effective_to), from, to) : from;

			effective_tv.setText(String.format(getString(R.string.effective_from_modal), to));
		}
		else {
			effective_tv.setVisibility(View.GONE);
		}

		//Link
		TextView link_tv = view.findViewById(R.id.linkTV);
		if (warningDto.getUrl() != null) {
			link_tv.setText(R.string.for_more_information_click_here);
			link_tv.setOnClickListener(v -> {
				String url = warningDto.getUrl().startsWith("http") ? warningDto.getUrl() : "https://" + warningDto.getUrl();
				Utils.openUrl(url, -1, getContext());
			});
		}
		else {
			link_tv.setVisibility(View.GONE);
		}


		//AffectedStops, AffectedTransports or AffectedLines
		final TextView affected_tv = view.findViewById(R.id.whatAffectsTV);
		final TextView affect_desc_tv = view.findViewById(R.id.whatAffectsDescTV);
		// Changed trips hide the whole affected section. Otherwise the list is hidden when there
		// are no services or the first one is an agency.
		if (warningDto.getEffect() != RealtimeWarning_DTO.Effect.CHANGED_TRIP) {
			if (warningDto.getAffectedServices().size() == 0 || (warningDto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.AGENCY)) {
				affected_tv.setVisibility(View.GONE);
				affect_desc_tv.setVisibility(View.GONE);
			} else {
				affected_tv.setVisibility(View.VISIBLE);
				final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
				recyclerView.setVisibility(View.VISIBLE);

				// Duplicates are dropped with contains, so equality follows
				// AffectedService_DTO.equals; the order of first appearance is kept.
				List<AffectedService_DTO> toShow = new ArrayList<>();
				for (AffectedService_DTO service_dto : warningDto.getAffectedServices()) {
					if (!toShow.contains(service_dto))
						toShow.add(service_dto);
				}
				AffectedLineAdapter adapter = new AffectedLineAdapter(toShow);

				// Routes or cancelled trips
				if (warningDto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.ROUTE || warningDto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.TRIPS_CANCELED) {
					affect_desc_tv.setText(R.string.alert_routes);
					// Routes and cancelled trips are laid out as wrapped, centred rows by the
					// flexbox manager, with 24 dp left and 8 dp right padding. The first service's
					// type decides the layout for the whole list.
					FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
					layoutManager.setFlexDirection(FlexDirection.ROW);
					layoutManager.setJustifyContent(JustifyContent.CENTER);
					layoutManager.setFlexWrap(FlexWrap.WRAP);
					layoutManager.setAlignItems(AlignItems.CENTER);

					recyclerView.setLayoutManager(layoutManager);
					recyclerView.setPadding((int)Utils.convertDpToPixel(24), 0, (int)Utils.convertDpToPixel(8), 0);
				} else {    // Stops or Transports
					// Any type other than TRANSPORT here is labelled as stops; these rows use a
					// fixed-size vertical list with 24 dp padding on both sides.
					affect_desc_tv.setText(warningDto.getAffectedServices().get(0).getType() == AffectedService_DTO.Type.TRANSPORT ? R.string.alert_transport : R.string.alert_stops);
					recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
					recyclerView.setHasFixedSize(true);
					recyclerView.setPadding((int)Utils.convertDpToPixel(24), 0, (int)Utils.convertDpToPixel(24), 0);
				}
				recyclerView.setAdapter(adapter);
			}
		}
		else {
			view.findViewById(R.id.affectLayout).setVisibility(View.GONE);
		}

		CardView schedule_layout = view.findViewById(R.id.scheduleLayout);
		TextView open_iv = view.findViewById(R.id.openTV);

		// With showSchedule, non-cancelled alerts offer the scheduled trips screen and cancelled
		// trips offer credits; without it the button only reads OK.
		open_iv.setText(showSchedule ? (warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP ? R.string.open_scheduled_trips : R.string.see_credits) : R.string.ok);
		// From the general topic, the button and its card are hidden unless the trip was
		// cancelled. For example, fromGeneralTopic true with a route alert hides both, while a
		// cancelled trip shows both.
		open_iv.setVisibility(fromGeneralTopic && warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP ? View.GONE : View.VISIBLE);
		schedule_layout.setVisibility(!fromGeneralTopic || warningDto.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP ? View.VISIBLE : View.GONE);

		open_iv.setOnClickListener(v -> {
			if (showSchedule) {
				// Non-cancelled alerts open TripsActivity and cancelled ones open WalletActivity;
				// the goToCredits extra is added in both cases, and the schedule job is restarted
				// before the activity starts.
				Intent intent = new Intent(getContext(), (warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP) ? TripsActivity.class : WalletActivity.class) {{
					putExtra("goToCredits", true);
				}};
				BackgroundUtils.startScheduleJob(getContext());
				startActivity(intent);
				// The host is finished only for a cancelled trip, when a scheduled trip id was
				// given and it equals the first affected service's trip id.
				if (warningDto.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP && scheduledTripId != -1 && warningDto.getAffectedServices().get(0).getTripId() == scheduledTripId)
					mCallback.finishActivity();
			}
			// Runs on every click, so the alert is marked read and the sheet closes whether or not
			// a screen was opened.
			dismissAction();
		});

	}

	/**
	 * For an alert with an id, the read flag is set, saved in the notifications preferences and
	 * passed to HomeUtils with true, and then both background jobs are restarted.
	 */
	private void markAsRead() {
		// Only alerts that have an ID are marked as read
		if (warningDto.getId() != -1) {
			warningDto.setRead(true);
			NotificationsPersistence_DAL.readNotification(warningDto, getContext().getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
			HomeUtils.readOrDeleteNotifications(new ArrayList<Notification_WS_DTO>() {{
				add(warningDto);
			}}, true, getContext());
			BackgroundUtils.startNotificationsJob(getContext());
			BackgroundUtils.startScheduleJob(getContext());
		}

		// When the schedule action is off and the trip is not cancelled, an UpdateTripAlerts
		// broadcast is sent; this happens even for alerts without an id.
		if (!showSchedule && warningDto.getEffect() != RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
			getContext().sendBroadcast(new Intent("UpdateTripAlerts"));
		}
	}

	/**
	 * A back press or a touch outside cancels the dialog; this path calls markAsRead directly
	 * because dismissAction is not involved.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		Log.d(TAG, "onCancel");
		markAsRead();
	}

	/**
	 * Shared close path for the close icon and the action button: first marks the alert read, then
	 * dismisses.
	 */
	private void dismissAction() {
		Log.d(TAG, "dismissAction");
		markAsRead();
		dismiss();
	}

	@Override
	public int getTheme() {
		return R.style.BottomSheetDialogTheme;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The sheet's container view exists only once the dialog is shown, so the full-height
		// setup runs in the show listener.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setOnShowListener(d -> {
			setupFullHeight((BottomSheetDialog) d);
		});
		return dialog;
	}

	/**
	 * Set dialog full height
	 */
	private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
		// design_bottom_sheet is the material library's container for the sheet content; its
		// height is set to the window height and the state is forced to expanded, so the sheet
		// opens fully instead of peeking.
		FrameLayout bottomSheet = bottomSheetDialog.findViewById(belnolor.belnolor.R.id.design_bottom_sheet);
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

		int windowHeight = getWindowHeight();
		// The layout params are changed only when present; setLayoutParams is called either way.
		if (layoutParams != null) {
			layoutParams.height = windowHeight;
		}
		bottomSheet.setLayoutParams(layoutParams);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	/**
	 * Get device window height
	 * @return window height in pixels
	 */
	private int getWindowHeight() {
		// Calculate window height for fullscreen use
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity)getContext())
				.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displayMetrics);
		// Read from the default display through the host Activity, so getContext must be an
		// Activity; the value is the display height in pixels.
		return displayMetrics.heightPixels;
	}

	/**
	 * Casting here makes a host without RealtimeAlertListener fail at attach time, with a message
	 * naming it, rather than later when the button calls finishActivity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Verify that the host activity implements the callback interface.
		try {
			// Instantiate the RealtimeAlertListener so we can send events to the host.
			mCallback = (RealtimeAlertListener) context;
		} catch (ClassCastException e) {
			// The context doesn't implement the interface; throw exception
			throw new ClassCastException(context.toString() + " must implement RealtimeAlertListener");
		}
	}

}
