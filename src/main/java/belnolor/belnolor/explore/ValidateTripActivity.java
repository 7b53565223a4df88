/*
 * Drives ticket validation for a scheduled activity. On creation it summarises the fares, works
 * out the nearest stop of each leg from the last known location, and opens the barcode scanner.
 * The scanned value goes to a web service first for the first fare and, once that succeeds, for
 * every other fare, which carries the trip id the first response returned. Responses update the
 * shared activity model, a per-fare completion map and the success, error and loading layouts,
 * then start a validity countdown. OK then opens the trip screen at a leg and stop derived from
 * the location data computed before scanning.
 */
package belnolor.belnolor.explore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.explore.adapters.ValidateTicketsAdapter;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.explore.dtos.TicketsDescDTO;
import belnolor.belnolor.explore.trip.TripActivity;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.trip.JumpState_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.TripAudit_WS;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.trip.UserLocation_SM;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class ValidateTripActivity extends PickActivity {


	private static final String TAG = "ValidateTripActivity";

	/**
	 * Request code that ties the scanner's result back to onActivityResult.
	 */
	private static final int SCAN_BARCODE = 54;

	public static String EXTRA_ROUTE = "route";

	/**
	 * Shared scheduled activity taken from the singleton view model; validation responses append
	 * to its fares' validations and overwrite its trip id, where -1 means no trip.
	 */
	private ScheduledActivity_DTO activity;

	private TextView productNameTV;
	private TextView productTimeTV;
	private RecyclerView ticketsRV;
	private TextView timeCounterTV;

	private LinearLayout loadingLayout;
	private ConstraintLayout errorLayout;
	private ConstraintLayout successLayout;
	private TextView okTV;
	private TextView tryAgainTV;

	private TextView successTV;


	private FirebaseAnalytics mFireBaseAnalytics;

	private ImageView logoIV;
	private AnimationDrawable successAnimation;

	/**
	 * Parallel per-leg lists filled by updateNearest, all indexed by leg: the smallest stop
	 * distance, how many stops lie within 100 of it, and the chosen stop index; they stay null
	 * when no last location was available.
	 */
	private List<Double> nearestDistances;
	private List<Integer> nearestCount;
	private List<Integer> nearest;


	/**
	 * Keeps receiver registration paired, so onResume registers at most once and onPause
	 * unregisters only what was registered.
	 */
	private boolean isConnectionReceiverRegistered = false;
	private boolean isConnected = true;

	/**
	 * Set from the server's identifiedRoute flag; chooses between the animated success view and a
	 * plain coloured one.
	 */
	private boolean identifiedRoute = false;

	/**
	 * Each connectivity broadcast re-runs the connection check.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.e("Trigger","getNetworkInfo");
			checkConnection();
		}
	};


	/**
	 * Counts as connected when the mobile or Wi-Fi network state is CONNECTED; otherwise it polls
	 * itself again every 5 seconds until a check finds a connection. Any exception, such as a
	 * network type the device lacks, is printed and ends the polling without a reschedule.
	 */
	private void checkConnection() {
		ConnectivityManager cm;
		try {
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED
					&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) {
				isConnected = false;
				// retry until a connection is available again
				new Handler().postDelayed(this::checkConnection, 5000);
			}
			else {
				if (!isConnected) {
					isConnected = true;
					System.out.println("CONNECTED TO WIFI");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	@Override
	public void onBackPressed() {

		// The animation only runs when a trip id exists and the route was identified, matching the
		// success branch that started it.
		if (activity.getTripId() != -1 && identifiedRoute) {
			successAnimation.stop();
		}

		// The caller sees RESULT_OK only after the whole validation succeeded; otherwise it gets
		// the default result.
		if (validatedTickets) {
			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * Becomes true only in the success branches, once every fare has validated without an error.
	 */
	private boolean validatedTickets = false;


	/**
	 * Order matters: nearest stops are computed before the scanner is launched, so validateTickets
	 * and startTrip can use them when the scan result returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		setContentView(R.layout.activity_validate_trip);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		SingletonScheduledActivityViewModelFactory factory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
		ScheduledActivityViewModel model = new ViewModelProvider(this, factory).get(ScheduledActivityViewModel.class);
		activity = model.getActivity();

		mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

		successLayout = findViewById(R.id.successLayout);
		// The animated drawable is installed up front so onBackPressed and OK can stop it; the
		// layout stays hidden until a validation succeeds.
		successLayout.setBackgroundResource(R.drawable.ticket_validation_animation);

		successAnimation = (AnimationDrawable) successLayout.getBackground();
		successAnimation.setEnterFadeDuration(10);
		successAnimation.setExitFadeDuration(5000);

		successLayout.setVisibility(View.GONE);
		successTV = findViewById(R.id.successTV);

		productNameTV = findViewById(R.id.productNameTV);
		productNameTV.setText(activity.getOption().getName());

		productTimeTV = findViewById(R.id.productTimeTV);
		productTimeTV.setText(activity.getOption().getDescription());

		ticketsRV = findViewById(R.id.ticketsRV);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		ticketsRV.setLayoutManager(layoutManager);
		ticketsRV.setHasFixedSize(true);

		// Groups fares by passenger type into rows with a count. For fares adult, adult, child the
		// rows are adult x2 and child x1. The price label comes from the first fare of each type,
		// read as minor units: 1250 becomes 12.50 in that fare's currency.
		List<TicketsDescDTO> tickets = new ArrayList<>();

		for (ScheduledActivityFare_DTO fare : activity.getFares()) {
			boolean foundType = false;

			for (int i = 0; !foundType && i < tickets.size(); i++) {
				if (tickets.get(i).getDesc().equals(fare.getSingularPassengerType())) {
					tickets.get(i).setNum(tickets.get(i).getNum() +1);
					foundType = true;
				}
			}

			if (!foundType) {
				NumberFormat ticketPriceNF = CurrencyUtils.setCurrency(fare.getCurrency());
				tickets.add(new TicketsDescDTO(1, String.format("x %s", ticketPriceNF.format(fare.getValue() / 100.0)), fare.getSingularPassengerType()));
			}
		}


		ValidateTicketsAdapter adapter = new ValidateTicketsAdapter(tickets);
		ticketsRV.setAdapter(adapter);


		timeCounterTV = findViewById(R.id.timeCounterTV);

		okTV = findViewById(R.id.okTV);

		// With a trip id from the server, OK opens the trip screen; with -1 it just returns
		// RESULT_OK to the caller.
		okTV.setOnClickListener(view -> {
			if (activity.getTripId() != -1) {
				successAnimation.stop();
				startTrip();
			}
			else {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.fade_none, R.anim.fade_out);
			}
		});

		errorLayout = findViewById(R.id.errorLayout);

		tryAgainTV = findViewById(R.id.tryAgainTV);
		// Try again only closes this screen; a new scan needs the caller to reopen it.
		tryAgainTV.setOnClickListener(view -> {
			finish();
			overridePendingTransition(R.anim.fade_none, R.anim.fade_out);
		});

		logoIV = findViewById(R.id.logoIV);

		loadingLayout = findViewById(R.id.loadingLayout);

		updateNearest();
		startBarcode();

	}

	/**
	 * Picks the leg and starting stop handed to the trip screen. Without location data from
	 * updateNearest it returns and the screen stays open.
	 */
	private void startTrip() {

		int legIdentified = 0, stepIdentified = 0;
		int occurr = 0;

		if (nearest == null || nearest.isEmpty()) {
			return;
		}

		// With several legs, the last location is snapped onto the route's legs with no distance
		// limit, giving the leg and the step index into that leg's used stops.
		if (activity.getOption().getRoutes().size() > 1) {

			UserLocation_SM usm = new UserLocation_SM();

			usm.newLocation(Utils.getLastLocation(this, false));
			usm.setLegs(activity.getOption().toRoute().getLegs());
			TripState_DTO st = new TripState_DTO();

			JumpState_DTO jumpST = usm.getClosestPointOnRoute(st, Double.POSITIVE_INFINITY);

			legIdentified = jumpST.getLeg();
			stepIdentified = jumpST.getStep();

			ActivityStop_DTO stopDTO = activity.getOption().getRoutes().get(jumpST.getLeg()).getUsedStops().get(jumpST.getStep());
			double distanceToStop = Utils.parseLatLngToLocation(stopDTO.getCoordinates()).distanceTo(Utils.getLastLocation(this, false));

			// When the leg has several stops about equally close and the snapped stop is within
			// 100 of the leg's minimum, the stop from updateNearest wins. Example: minimum 300,
			// snapped stop at 350, which lies in 200..400, so step becomes nearest[leg].
			if (nearestCount != null && nearestCount.get(legIdentified) > 1 && distanceToStop >= nearestDistances.get(legIdentified) - 100 && distanceToStop <= nearestDistances.get(legIdentified) + 100) {
				stepIdentified = nearest.get(legIdentified);
			}

			// Counts the legs that contain a stop with the snapped stop's name; the break counts
			// each leg at most once.
			for (ActivityOptionsRoutes_DTO option : activity.getOption().getRoutes()) {
				for (ActivityStop_DTO stop : option.getUsedStops()) {
					if (stop.getName().equals(stopDTO.getName())) {
						occurr++;
						break;
					}
				}
			}

		}
		else {

			// With a single leg the leg stays 0 and the start is that leg's chosen stop.
			if (nearest != null && nearest.get(0) != null) {
				stepIdentified = nearest.get(0);
			}
		}

		Intent goToTrip = new Intent( this, TripActivity.class);

		// a stop shared by several legs leaves the leg to be identified by geolocation
		goToTrip.putExtra(TripActivity.EXTRA_ROUTE, occurr > 1 ? -1 : legIdentified);
		// Has-stop-nearby holds only when the leg had several near-equal stops and the start is
		// neither its first nor its last stop. For a 6-stop leg, step 3 qualifies, while steps 0
		// and 5 do not.
		goToTrip.putExtra(TripActivity.EXTRA_START_AT, stepIdentified);
		goToTrip.putExtra(TripActivity.EXTRA_HAS_STOP_NEARBY, nearestCount.size() > legIdentified && nearestCount.get(legIdentified) > 1 && stepIdentified != 0 && stepIdentified < activity.getOption().getRoutes().get(legIdentified).getUsedStops().size() - 1);
		goToTrip.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);

		startActivity(goToTrip);
		// Finishing here means back from the trip screen does not land on this screen.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
	}

	/**
	 * The result comes back through onActivityResult under SCAN_BARCODE, with the scanned text in
	 * the "value" extra.
	 */
	private void startBarcode() {
		Intent barCodeIntent = new Intent( this, BarCodeScannerActivity.class);
		barCodeIntent.putExtra("title", getString(R.string.start_trip));
		barCodeIntent.putExtra("body", getString(R.string.scan_bus_msg));
		startActivityForResult(barCodeIntent, SCAN_BARCODE);
	}

	/**
	 * The countdown starts from the first fare's earliest recorded validation, never later than
	 * now. It runs until that time plus the duration, multiplied by 1000 as seconds to
	 * milliseconds.
	 */
	private void startTimer() {

		// Validation time (the tickets may not be validated)
		long timeTest = System.currentTimeMillis();

		for (TicketValidation_DTO validation: activity.getFares().get(0).getTicketValidations()) {
			if (validation.getTime() != null && validation.getTime().getDateWithTz() != null && validation.getTime().getDateWithTz().getTime() < timeTest) {
				timeTest = validation.getTime().getDateWithTz().getTime();
			}
		}

		// Count down until the fare duration has passed since the earliest validation
		CountDownTimer countDownTimer = new CountDownTimer(timeTest + ((int) (activity.getFares().get(0).getDuration() * 1000)) -  System.currentTimeMillis(), 1000) {

			public void onTick(long millisUntilFinished) {
				timeCounterTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
			}

			public void onFinish() {

			}
		}.start();
	}


	/**
	 * Registration is paired with onPause, so the receiver only listens while the screen is in the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isConnectionReceiverRegistered) {
			// RECEIVER TO CHECK CONNECTIVITY
			isConnectionReceiverRegistered = true;

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			Utils.compatRegisterReceiver(this, receiver, filter, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isConnectionReceiverRegistered) {
			isConnectionReceiverRegistered = false;
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Only an OK scan with data and a "value" extra starts validation, with the loading overlay
	 * shown. Any cancelled or failed result closes the screen, while an OK result without a
	 * "value" extra leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null) {

			if (requestCode == SCAN_BARCODE && data.getExtras().containsKey("value")) {
				loadingLayout.setVisibility(View.VISIBLE);
				validateTickets(data.getStringExtra("value"));
			}
		}
		else {
			finish();
			overridePendingTransition(R.anim.fade_none, R.anim.fade_out);
		}

	}

	/**
	 * Function to manage ticket validation and what to do after validation
	 * @param barcodeValue: barcode value
	 */
	private void validateTickets(String barcodeValue) {

		// Completion map: one entry per fare ticket id, false until answered, plus "error" for any
		// failure. Each response sets the entry under its request id to true.
		Map<String, Boolean> ticketsValidationResponse = new HashMap<>();

		for (ScheduledActivityFare_DTO fare: activity.getFares()) {
			ticketsValidationResponse.put(String.valueOf(fare.getTicketId()), false);
		}
		ticketsValidationResponse.put("error", false);

		// One timestamp in the device's default time zone is shared by every fare's request and
		// recorded validation.
		final RouteDate_DTO validated = new RouteDate_DTO() {{
			setDate(new Date());
			setTimezone(TimeZone.getDefault().getID());
		}};

		// Without location data the validation stop is the first used stop of the first leg.
		ActivityStop_DTO validationStop = activity.getOption().getRoutes().get(0).getUsedStops().get(0);

		if (nearest != null && !nearest.isEmpty()) {

			// Takes the leg whose nearest stop is closest. Example: distances [420, 130, 900] give
			// leg 1, so the stop is nearest[1] on leg 1.
			int minorIndex = 0;

			for (int i = 0; i < nearest.size(); i++) {
				if (nearestDistances.get(i) < nearestDistances.get(minorIndex)) {
					minorIndex = i;
				}
			}

			int stopIndex = nearest.get(minorIndex) != null ? nearest.get(minorIndex) : 0;

			validationStop = activity.getOption().getRoutes().get(minorIndex).getUsedStops().get(stopIndex);

		}

		final ActivityStop_DTO finalStop = validationStop;

		// GET LOCATION IF YOU HAVE
		final MyLocation lastLocation = Utils.getLastLocation(this, false);

		// The request carries the real position when known, otherwise the chosen stop's
		// coordinates.
		final PickLatLng coordinates = lastLocation != null ? new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) : finalStop.getCoordinates();


		// Only the first fare uses this listener; the remaining fares are sent after it succeeds
		// and use validateTicket's default listener.
		this.validateTicket(activity.getFares().get(0), validated, finalStop, coordinates, barcodeValue, ticketsValidationResponse, new RESTListener() {

			@Override
			public void onResponse(WSResponse response) {

				if (response.getResponse() != null && response.getResponse().optString("message").toLowerCase().equals("success")) {

					Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

					// Recording the validation locally lets startTimer count down from it.
					activity.getFares().get(0).getTicketValidations().add(new TicketValidation_DTO() {{
						setTime(validated);
						setStop(finalStop);
					}});

					// The trip id falls back to -1 when absent, and later fare requests send this
					// value.
					activity.setTripId(response.getResponse().optInt("tripId", -1));

					ticketsValidationResponse.put(response.getRequestId(), true);

					identifiedRoute = response.getResponse().optBoolean("identifiedRoute");

					// With several fares the success screen waits; the default listener shows it
					// once every map entry is true.
					if (activity.getFares().size() > 1) {
						for (int i = 1; i < activity.getFares().size(); i++) {
							ScheduledActivityFare_DTO fare = activity.getFares().get(i);
							validateTicket(fare, validated, finalStop, coordinates, barcodeValue, ticketsValidationResponse, null);
						}
					}
					else {

						// The live activity is persisted only when the server assigned a trip.
						if (activity.getTripId() != -1) {
							TripPersistence_DAL.saveLiveActivity (activity, -1, getSharedPreferences (TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE) );
						}

						errorLayout.setVisibility(View.GONE);

						successLayout.setVisibility(View.VISIBLE);

						validatedTickets = true;

						loadingLayout.setVisibility(View.GONE);

						Bundle analytics = new Bundle();
						analytics.putString("code", "valid");
						analytics.putInt("tripID", activity.getTripId());
						mFireBaseAnalytics.logEvent("ticketValidation", analytics);


						// When the route was not identified, a plain colour replaces the animation
						// and the success text is hidden.
						if (!identifiedRoute) {
							successLayout.setBackgroundColor(ContextCompat.getColor(ValidateTripActivity.this, R.color.text_color_accent_link));
							successTV.setVisibility(View.INVISIBLE);
						}
						else {

							successTV.setVisibility(View.VISIBLE);
							successTV.setText(R.string.valid_tickets);

							// The drawable is set and fetched again before starting, and start is
							// posted so it runs once the now-visible layout has been laid out.
							successLayout.setBackgroundResource(R.drawable.ticket_validation_animation);

							successAnimation = (AnimationDrawable) successLayout.getBackground();
							successAnimation.setEnterFadeDuration(10);
							successAnimation.setExitFadeDuration(5000);

							successLayout.post(() -> successAnimation.start());
						}

						// The logo is chosen by an exact activity name match; any other name hides
						// it.
						if (activity.getName().equals("Sightseeing Scotturb")) {
							logoIV.setImageResource(R.mipmap.logo_scotturb);
							logoIV.setVisibility(View.VISIBLE);
						}
						else if (activity.getName().equals("Cityrama Lisboa")) {
							logoIV.setImageResource(R.mipmap.logo_cityrama);
							logoIV.setVisibility(View.VISIBLE);
						}
						else {
							logoIV.setVisibility(View.INVISIBLE);
						}

						startTimer();
					}
				}
				else {

					// A null response or a message other than "success" counts as invalid: error
					// shown, loading hidden, event logged.
					errorLayout.setVisibility(View.VISIBLE);

					loadingLayout.setVisibility(View.GONE);

					Bundle analytics = new Bundle();
					analytics.putString("code", "invalid");
					analytics.putInt("tripID", activity.getTripId());
					mFireBaseAnalytics.logEvent("ticketValidation", analytics);
				}
			}

			@Override
			public void onError(String call, VolleyError error, String requestId, Exception exception) {

				// Setting "error" stops any later successful fare from showing the success screen.
				ticketsValidationResponse.put("error", true);
				ticketsValidationResponse.put(requestId, true);

				errorLayout.setVisibility(View.VISIBLE);

				loadingLayout.setVisibility(View.GONE);

				Bundle analytics = new Bundle();
				analytics.putString("code", "invalid");
				analytics.putInt("tripID", activity.getTripId());
				mFireBaseAnalytics.logEvent("ticketValidation", analytics);

			}

			@Override
			public void onListResponse(WSListResponse response) {

			}
		});

	}


	/**
	 * Function to validate a ticket; without a listener the result is merged into ticketsValidationResponse
	 */
	private void validateTicket(ScheduledActivityFare_DTO ticket, RouteDate_DTO dateTime, ActivityStop_DTO atStop, PickLatLng coordinates, String barcode, Map<String, Boolean> ticketsValidationResponse, RESTListener listener) {



		// The request sends the user uid, ticket id, validation epoch milliseconds, fare type id,
		// the stop id parsed as an int, coordinates, the barcode and the current trip id. A
		// non-numeric stop id throws here before any request.
		new TripAudit_WS().validateSightseeingTicket(
				FirebaseAuth.getInstance().getCurrentUser().getUid(),
				ticket.getTicketId(),
				dateTime.getDateWithTz().getTime(),
				ticket.getFareTypeId(),
				1,
				Integer.parseInt(atStop.getId()),
				coordinates,
				barcode,
				activity.getTripId(),
				listener != null ? listener : new RESTListener() {

					@Override
					public void onResponse(WSResponse response) {
						if (response.getResponse() != null && response.getResponse().optString("message").toLowerCase().equals("success")) {

							Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

							ticket.getTicketValidations().add(new TicketValidation_DTO() {{
								setTime(dateTime);
								setStop(atStop);
							}});

							// Each later response overwrites the trip id again.
							activity.setTripId(response.getResponse().optInt("tripId", -1));

							ticketsValidationResponse.put(response.getRequestId(), true);

							// Every entry except "error" must be true, and the loop stops at the
							// first false. Example: {"11":true, "12":false, "error":false} is
							// incomplete until "12" answers.
							boolean validated = true;

							for (Iterator<Map.Entry<String, Boolean>> it = ticketsValidationResponse.entrySet().iterator(); validated && it.hasNext(); ) {
								Map.Entry<String, Boolean> pair = it.next();

								if (!pair.getKey().equals("error") && !pair.getValue()) {
									validated = false;
								}
							}

							// A sibling fare's failure blocks success even after all fares have
							// answered.
							if (validated && !ticketsValidationResponse.get("error")) {

								if (activity.getTripId() != -1) {
									TripPersistence_DAL.saveLiveActivity (activity, -1, getSharedPreferences (TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE) );
								}

								errorLayout.setVisibility(View.GONE);

								successLayout.setVisibility(View.VISIBLE);

								validatedTickets = true;

								loadingLayout.setVisibility(View.GONE);

								Bundle analytics = new Bundle();
								analytics.putString("code", "valid");
								analytics.putInt("tripID", activity.getTripId());
								mFireBaseAnalytics.logEvent("ticketValidation", analytics);

								startTimer();


								if (!identifiedRoute) {
									successLayout.setBackgroundColor(ContextCompat.getColor(ValidateTripActivity.this, R.color.text_color_accent_link));
									successTV.setVisibility(View.INVISIBLE);
								}
								else {

									successTV.setVisibility(View.VISIBLE);
									successTV.setText(R.string.valid_tickets);

									successLayout.setBackgroundResource(R.drawable.ticket_validation_animation);

									successAnimation = (AnimationDrawable) successLayout.getBackground();
									successAnimation.setEnterFadeDuration(10);
									successAnimation.setExitFadeDuration(5000);

									successLayout.post(() -> successAnimation.start());
								}
							}
						}
						else {

							// A failure on any later fare shows the error layout even though the
							// first fare succeeded.
							errorLayout.setVisibility(View.VISIBLE);

							loadingLayout.setVisibility(View.GONE);

							Bundle analytics = new Bundle();
							analytics.putString("code", "invalid");
							analytics.putInt("tripID", activity.getTripId());
							mFireBaseAnalytics.logEvent("ticketValidation", analytics);
						}
					}

					@Override
					public void onError(String call, VolleyError error, String requestId, Exception exception) {

						// The failed request is still marked answered, so the completion check can
						// finish, and the error flag blocks success.
						ticketsValidationResponse.put("error", true);
						ticketsValidationResponse.put(requestId, true);

						errorLayout.setVisibility(View.VISIBLE);

						loadingLayout.setVisibility(View.GONE);

						Bundle analytics = new Bundle();
						analytics.putString("code", "invalid");
						analytics.putInt("tripID", activity.getTripId());
						mFireBaseAnalytics.logEvent("ticketValidation", analytics);

					}

					@Override
					public void onListResponse(WSListResponse response) {

					}
				}, this);
	}

	/**
	 * Per leg, it keeps the true minimum distance, but the chosen index moves only when the first
	 * stop with coordinates is reached or a stop beats the previous minimum by more than 200.
	 * Stops without coordinates are skipped.
	 */
	private void updateNearest() {

		MyLocation loc = Utils.getLastLocation(this, false);

		if (loc != null) {

			nearest = new ArrayList<>();
			nearestDistances = new ArrayList<>();
			nearestCount = new ArrayList<>();

			if (activity != null) {


				// For all legs of the route
				for (int i = 0; i < activity.getOption().getRoutes().size(); i++) {

					List<Double> distancesLeg = new ArrayList<>();

					double min = -1;
					int minIndex = 0;

					int index = 0;

					// For all stops of each leg
					for (ActivityStop_DTO stop: activity.getOption().getRoutes().get(i).getUsedStops()) {

						distancesLeg.add((double) loc.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates())));

						if (stop.getCoordinates() != null) {
							// Example: distances [500, 400, 250] give index 0 with minimum 400,
							// then 250, which is not below 200, so the index stays 0 and the
							// minimum becomes 250.
							if (((loc.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates())) < min)) || (min == -1)) {
								if (min == -1 ||  loc.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates())) < min - 200) {
									minIndex = index;
								}

								min = loc.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates()));
							}
						}

						index++;
					}

					// Counts stops within 100 of the minimum. For the example only 250 falls in
					// 150..350, giving 1. A leg without stops records -1 and index 0.
					int repetitions = 0;

					for (Double d: distancesLeg) {
						if (d - 100 <= min && min <= d + 100) {
							repetitions++;
						}
					}

					nearestCount.add(repetitions);
					nearestDistances.add(min);
					nearest.add(minIndex);

				}
			}
		}

	}

	/**
	 * Function to get the nearest stop of a location
	 * @param loc location to compare the stops with
	 * @return the stop closest to the location
	 */
	private ActivityStop_DTO getNearestStop(MyLocation loc) {

		// Scans every used stop of every leg from the first stop of the first leg; only a strictly
		// smaller distance replaces the current stop, so ties keep the earlier one.
		ActivityStop_DTO nearestStop = activity.getOption().getRoutes().get(0).getUsedStops().get(0);
		double nearestDistance = loc.distanceTo(Utils.parseLatLngToLocation(nearestStop.getCoordinates()));

		// For all legs of the route
		for (ActivityOptionsRoutes_DTO route: activity.getOption().getRoutes()) {

			// For all stops of each leg
			for (ActivityStop_DTO stop: route.getUsedStops()) {

				double distance = loc.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates()));

				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearestStop = stop;
				}
			}
		}

		Log.d( TAG, "getNearestStop: " + nearestStop.getName() + " // distance: " + nearestDistance);
		return nearestStop;
	}
}
