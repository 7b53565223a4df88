/*
 * Activity that turns in-app notification broadcasts into toasts, banners, dialogs and bottom
 * sheets while it is in the foreground, and drives the mobility-plan invitation and card-adding
 * flow. One receiver, built in onCreate, checks the intent action and picks a display path for
 * tickets, realtime alerts, general campaigns, travel cards, invitations, parking and
 * micromobility. That receiver and a connectivity receiver are registered in onResume and removed
 * in onPause, and boolean flags keep each from being registered or unregistered twice. The
 * invitation flow chains child screens through startActivityForResult codes 850 to 856, keeping
 * inviteId and company in fields between steps, and the dialog listener callbacks map buttons to
 * navigation or platform POST calls.
 */
package belnolor.belnolor.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.ScheduleNotificationActivity;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.SnackBarDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.BikesActivity;
import belnolor.belnolor.home.Micromobility.MicromobilityHowToUse;
import belnolor.belnolor.home.Micromobility.MicromobilityReportProblem;
import belnolor.belnolor.home.Micromobility.bottomSheets.ActiveMicromobilityBottomSheetDialog;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.home.navigation.AboutPickActivity;
import belnolor.belnolor.home.navigation.NotificationCenterActivity;
import belnolor.belnolor.home.navigation.PaymentActivity;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.park.ActiveParkingBottomSheetDialog;
import belnolor.belnolor.home.park.ActiveParkingsActivity;
import belnolor.belnolor.home.park.NewParkingActivity;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.park.ParkWS_DAL;
import belnolor.belnolor.home.park.ParkingsPersistence_DAL;
import belnolor.belnolor.home.park.controllers.StopParkingListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.home.promotion.OffersAndRewardsActivity;
import belnolor.belnolor.home.promotion.PromotionActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.HelpActivity;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;
import belnolor.belnolor.travelCards.CascaisTravelCardActivity;
import belnolor.belnolor.travelCards.NFCNotSupportedActivity;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.ScanToLoadCompleteActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TurnNFCActivity;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.AvailableCard_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;
import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;
import belnolor.belnolor.travelCards.enterprise.OnBoardEnterpriseAddCardActivity;
import belnolor.belnolor.travelCards.enterprise.SelectCardActivity;
import belnolor.belnolor.trip.TripPersistence_DAL;

/**
 * Implements the listener interfaces of the dialogs and bottom sheets it opens, so their button
 * presses come back here as callbacks such as onPositiveClick, acceptInvitation, extendParking or
 * onBtn2.
 */
public class PickActivity extends AppCompatActivity implements DefaultDialogFragment.DefaultDialogListener,
        Utils.ToastListener, RealtimeAlertBottomSheetDialog.RealtimeAlertListener, InvitationBottomSheetDialog.InvitationListener,
        ActiveParkingBottomSheetDialog.ActiveParkingListener, SnackBarDialogFragment.SnackBarDialogListener, ActiveMicromobilityBottomSheetDialog.ActiveMicromobilityListener {

    /**
     * Set by acceptInvitation or declineInvitation and read later, after child screens return,
     * when selectCardAction posts the accept call and when onActivityResult restarts the flow.
     */
    private String inviteId;
    /**
     * Carried through the invitation steps so the completion screen can be given the company name
     * under "mobilityCompany".
     */
    private String company;
    /**
     * True while mTicketReceiver is registered; unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so every unregister path checks this first.
     */
    protected boolean isTicketRegistered = false;
    /**
     * Written only by internetReceiver, so it stays false until the first connectivity broadcast
     * arrives; selectCardAction refuses to post while it is false.
     */
    private boolean connected = false;
    /**
     * Guards internetReceiver the same way isTicketRegistered guards mTicketReceiver, so onResume
     * and onPause pair up correctly.
     */
    private boolean isConnectionReceiverRegistered = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stores the result of Utils.checkConnectionInternet on each connectivity broadcast; the
     * activity is passed along with the receiver's context.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = Utils.checkConnectionInternet(PickActivity.this, context, true);
        }
    };

    /**
     * Null until onCreate assigns it, so registerTicketReceiver must not run before onCreate has
     * built the receiver.
     */
    protected BroadcastReceiver mTicketReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Notifications
        mTicketReceiver = new BroadcastReceiver() {
            // The action is compared against string resources in the same set that
            // getTicketIntentFilter registers; an action not matched by any branch does nothing.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getString(R.string.ticket_notification_action))) {
                    // The TYPE extra is an ordinal index into NotificationType, with
                    // SIGHTSEEING_EXPIRING_REMINDER as the default when it is absent, so the
                    // sender and this enum must keep the same constant order.
                    NotificationsUtils.NotificationType notificationType = NotificationsUtils.NotificationType
                            .values()[intent.getIntExtra("TYPE",
                            NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER.ordinal())];
                    // The three reminder types share the toast path, TICKET_NOT_USED_REMINDER
                    // opens a dialog, and any other type is ignored.
                    switch (notificationType) {
                        case TRANSFER_REMINDER:
                        case SIGHTSEEING_EXPIRED_REMINDER:
                        case SIGHTSEEING_EXPIRING_REMINDER:
                            showToastNotification(notificationType);
                            break;
                        case TICKET_NOT_USED_REMINDER:
                            showTicketNotUsedDialog();
                            break;
                    }
                } else if (intent.getAction().equals(getString(R.string.realtime_alert_notification_action))) {

                    // Stays -1 unless this activity was launched for a scheduled trip, in which
                    // case it becomes that trip's user trip id for the alert sheet.
                    int id = -1;

                    // Only the activity's own launch intent decides this; the route comes from the
                    // RouteViewModel singleton handed to the provider through the factory, so the
                    // model is shared across screens.
                    if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED, false)) {
                        //If is from a trip + notification => get the id
                        SingletonRouteViewModelFactory viewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                        RouteViewModel routeViewModel = new ViewModelProvider(PickActivity.this, viewModelFactory).get(RouteViewModel.class);
                        id = routeViewModel.getRoute().getUserTripId();


                    }

                    String title = intent.getStringExtra("title");
                    String body = intent.getStringExtra("body");
                    String data = intent.getStringExtra("data");

                    JSONObject appDisplay = null;
                    // appDisplay is only built when the data has a non-empty "appDisplay" string;
                    // the top-level title and message are then written into it, replacing any it
                    // had. Example: data {"title":"A","message":"B","appDisplay":"{\"k\":1}"}
                    // gives {"k":1,"title":"A","message":"B"}.
                    if (data != null) {
                        try {
                            JSONObject dataObj = new JSONObject(data);
                            String titleCustom = dataObj.has("title") ? dataObj.getString("title") : "";
                            String messageCustom = dataObj.has("message") ? dataObj.getString("message") : "";
                            // optString returns "" for a missing key, so a missing appDisplay and
                            // an empty one are treated alike and leave appDisplay null.
                            if (!dataObj.optString("appDisplay").isEmpty()) {
                                appDisplay = new JSONObject(dataObj.optString("appDisplay").trim());
                                appDisplay.put("title", titleCustom);
                                appDisplay.put("message", messageCustom);
                            }
                        } catch (JSONException e) {
                            // A parse failure is only printed; appDisplay then usually stays null
                            // and no alert is shown.
                            e.printStackTrace();
                        }
                    }
                    // Tells the alert sheet whether the push came from the general topic; false
                    // when the extra is absent.
                    boolean isRealTimeNotification = intent.getBooleanExtra("fromGeneralTopic", false);
                    Log.d("PickActivity", "onReceive: Title: " + title + "; Body: " + body + "; Data: " + data);

                    // Checks the trip shared preferences at receive time, so the result reflects
                    // the trip saved at that moment.
                    boolean isThrereTrip = TripPersistence_DAL.hasTripSaved(getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));
                    // The dialog flag is set only when no trip is saved in the trip preferences.
                    // Passing true for fromBelnolor makes the payload parse through
                    // fromBelnolorPlatform.
                    if (appDisplay != null)
                        showToastRealtimeAlertNotification(appDisplay.toString(), true, isRealTimeNotification, !isThrereTrip, id);
                } else if (intent.getAction().equals(getString(R.string.general_notification_action))) {
                    // dataObj stays null when the extra is missing or is not valid JSON, and every
                    // later step checks for that.
                    String data = intent.getStringExtra("data");
                    JSONObject dataObj = null;
                    if (data != null) {
                        try {
                            dataObj = new JSONObject(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Empty strings mean "not provided"; showBanner swaps in default offer texts
                    // when the title is empty.
                    String titleCustom = "";
                    String messageCustom = "";
                    if (dataObj != null) {
                        try {
                            if (dataObj.has("title")) titleCustom = dataObj.getString("title");
                            if (dataObj.has("message")) messageCustom = dataObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Nothing is shown unless the payload carries a non-empty "appDisplay" JSON
                    // string.
                    if (dataObj != null && !dataObj.optString("appDisplay").isEmpty()) {
                        try {
                            JSONObject appObj = new JSONObject(dataObj.optString("appDisplay").trim());
                            // type stays empty when absent or blank; showBanner then falls back to
                            // INFORMATIVE_PRIMARY.
                            String type = "";
                            if (!appObj.optString("type").trim().isEmpty())
                                type = appObj.optString("type").trim();
                            String buttonTitle = "";
                            String buttonAction = "";
                            String actionDestination = "";
                            // -1 means "no icon" to showBanner, showDialog and showGeneralToast;
                            // it is only replaced when the payload has a mainAction.
                            int currentIcon = -1;
                            // Button title, action type and destination are taken from mainAction;
                            // any key it lacks stays an empty string.
                            if (appObj.has("mainAction")) {
                                JSONObject mainAction = appObj.getJSONObject("mainAction");
                                if (mainAction.has("title")) buttonTitle = mainAction.getString("title");
                                if (mainAction.has("actionType")) buttonAction = mainAction.getString("actionType");
                                if (mainAction.has("action"))
                                    actionDestination = mainAction.getString("action");


                                // "app_context" reuses the action destination as the icon key.
                                // Example: action "wallet" gives ic_my_wallet, while action "help"
                                // has no entry in getIconDrawable and gives -1.
                                if (!appObj.optString("icon").trim().isEmpty())
                                    if (appObj.optString("icon").trim().equals("app_context")) {
                                        currentIcon = getIconDrawable(actionDestination);
                                    } else {
                                        currentIcon = getIconDrawable(appObj.optString("icon").trim());
                                    }
                            }
                            // "component" selects the surface: "dialog", "banner" or "toaster";
                            // any other value, or none, shows nothing.
                            if (!appObj.optString("component").trim().isEmpty() && appObj.optString("component").trim().equals("dialog")) {
                                showDialog(PickActivity.this, getLayoutInflater(), buttonTitle, actionDestination, buttonAction, titleCustom, messageCustom, currentIcon);
                            } else if (!appObj.optString("component").trim().isEmpty() && appObj.optString("component").trim().equals("banner")) {
                                showBanner(buttonTitle, actionDestination, buttonAction, titleCustom, messageCustom, type, currentIcon);
                            } else if (!appObj.optString("component").trim().isEmpty() && appObj.optString("component").trim().equals("toaster")) {
                                // The application context is passed because the toast outlives no
                                // particular view; the button fields are not used by this surface.
                                showGeneralToast(getApplicationContext(), messageCustom, type, currentIcon);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (intent.getAction().equals(getString(R.string.travel_card_notification_action))) {
                    // TYPE is again an enum ordinal, defaulting to PENDING_RECHARGE_EXPIRED, so
                    // sender and enum must keep the same order.
                    TravelCardPushNotification_DTO.Type notificationType = TravelCardPushNotification_DTO.Type
                            .values()[intent.getIntExtra("TYPE",
                            TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED.ordinal())];
                    String productName = intent.getStringExtra("productName");
                    String cardId = intent.getStringExtra("cardId");

                    // Only PENDING_RECHARGE_EXPIRED has a handler; other types are received and
                    // ignored.
                    switch (notificationType) {

                        case PENDING_RECHARGE_EXPIRED:
                            showTravelCardChargeExpiredNotification(cardId, productName);
                            break;
                    }
                } else if (intent.getAction().equals(getString(R.string.mobility_plan_notification_action))) {

                    // The data extra must hold "company" and "inviteId"; if either is missing
                    // getString throws JSONException and no invitation sheet appears.
                    String title = intent.getStringExtra("title");
                    String body = intent.getStringExtra("body");
                    String data = intent.getStringExtra("data");

                    Log.d("PickActivity", "onReceive: Title: " + title + "; Body: " + body + "; Data: " + data);

                    try {
                        JSONObject dataObj = new JSONObject(data);
                        showTravelCardInvitation(title, body, dataObj.getString("company"), dataObj.getString("inviteId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(getString(R.string.park_notification_action))) {
                    // parkId is kept so the extend button can look up the saved parking when it is
                    // pressed, not when the broadcast arrives.
                    String vehicle = intent.getStringExtra("vehicle");
                    String parkId = intent.getStringExtra("parkId");
                    // TYPE is a ParkState ordinal that defaults to EXPIRED when absent.
                    ParkNotification_DTO.ParkState parkState = ParkNotification_DTO.ParkState
                            .values()[intent.getIntExtra("TYPE",
                            ParkNotification_DTO.ParkState.EXPIRED.ordinal())];
                    long expireTime = intent.getLongExtra("expireTime", System.currentTimeMillis());

                    // EXPIRED only informs with an OK button, while EXPIRING_15 and EXPIRING offer
                    // Extend and Dismiss, passing 15 and 5 minutes to the message text.
                    switch (parkState) {
                        case EXPIRED:
                            // Here the receiver's context argument is used, unlike the
                            // micromobility branch below, which uses the activity.
                            DialogUtils.showDefaultInfoDialogWithImage(context, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_end_trip_image, parkState.getTitle(context),
                                    parkState.getMessage(context, vehicle, 0), getString(R.string.ok), null, false, false);
                            break;
                        case EXPIRING_15:
                            DialogUtils.showDefaultInfoDialogWithImage(context, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    // The parking is read from the parking preferences at click
                                    // time; if no parking has that id, extendParking gets null and
                                    // does nothing.
                                    extendParking(ParkingsPersistence_DAL.getParkingWithId(parkId,
                                            getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE)));
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_wrong_transp_img, parkState.getTitle(context),
                                    parkState.getMessage(context, vehicle, 15),
                                    getString(R.string.extend), getString(R.string.dismiss), false, false);
                            break;
                        case EXPIRING:
                            DialogUtils.showDefaultInfoDialogWithImage(context, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    extendParking(ParkingsPersistence_DAL.getParkingWithId(parkId,
                                            getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE)));
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_wrong_transp_img, parkState.getTitle(context),
                                    parkState.getMessage(context, vehicle, 5),
                                    getString(R.string.extend), getString(R.string.dismiss), false, false);
                            break;
                    }
                } else if (intent.getAction().equals(getString(R.string.micro_notification_action))) {
                    // Micromobility mirrors the parking branch, but every state has only an OK
                    // button, and minutes are passed as doubles 0.0, 15.0 and 5.0.
                    String vehicle = intent.getStringExtra("vehicle");
                    // TYPE is a MicroState ordinal that defaults to EXPIRED when absent.
                    MicromobilityNotification_DTO.MicroState microState = MicromobilityNotification_DTO.MicroState
                            .values()[intent.getIntExtra("TYPE",
                            MicromobilityNotification_DTO.MicroState.EXPIRED.ordinal())];
                    long expireTime = intent.getLongExtra("expireTime", System.currentTimeMillis());

                    switch (microState) {
                        case EXPIRED:
                            DialogUtils.showDefaultInfoDialogWithImage(PickActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_end_trip_image, microState.getTitle(PickActivity.this),
                                    microState.getMessage(PickActivity.this, vehicle, 0.0), getString(R.string.ok), null, false, false);
                            break;
                        case EXPIRING_15:
                            DialogUtils.showDefaultInfoDialogWithImage(PickActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {

                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_wrong_transp_img, microState.getTitle(PickActivity.this),
                                    microState.getMessage(PickActivity.this, vehicle, 15.0),
                                    getString(R.string.ok), null, false, false);
                            break;
                        case EXPIRING:
                            DialogUtils.showDefaultInfoDialogWithImage(PickActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {

                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, R.mipmap.bg_wrong_transp_img, microState.getTitle(PickActivity.this),
                                    microState.getMessage(PickActivity.this, vehicle, 5.0),
                                    getString(R.string.ok), null, false, false);
                            break;
                    }
                }
            }
        };

        // Registering after mTicketReceiver is assigned sets isTicketRegistered, so the first
        // onResume skips a second registration.
        registerTicketReceiver();
    }

    /**
     * Reflects only the last connectivity broadcast; it is false before any broadcast has been
     * received.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Maps a destination or icon key to a drawable; "user_offers" and "promotions" share the gift
     * icon, and any unknown key returns -1, which callers read as "no icon". Callers pass non-null
     * strings, since a switch on null throws.
     */
    private int getIconDrawable(String action) {
        switch (action) {
            case "wallet":
                return R.drawable.ic_my_wallet;
            case "my_trips":
                return R.drawable.ic_icon;
            case "user_offers":
            case "promotions":
                return R.drawable.ic_gift;
            case "notifications":
                return R.drawable.ic_bell;
            case "payments":
                return R.drawable.ic_credit_card;
            case "info":
                return R.drawable.ic_warning_cirlce;
            default:
                return -1;
        }
    }

    /**
     * Layout, background, text and colour are each chosen from the type. Example:
     * SIGHTSEEING_EXPIRED_REMINDER gives toast_notify, shape_toast_expired,
     * sightseeing_expired_msg and white text, while TRANSFER_REMINDER gives toast_notify_transfer,
     * shape_toast_notify, transfer_msg and accent text plus a shuffle icon.
     */
    private void showToastNotification(NotificationsUtils.NotificationType notificationType) {
        Log.d("PickActivity", "onReceive: Notification is " + (notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER
                ? "ticket expired" : notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER ? "ticket expiring" : "transfer"));
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(notificationType != NotificationsUtils.NotificationType.TRANSFER_REMINDER ? R.layout.toast_notify : R.layout.toast_notify_transfer,
                findViewById(R.id.toastLayout));
        layout.setBackground(ResourcesCompat.getDrawable(getResources(), NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER == notificationType
                || NotificationsUtils.NotificationType.TRANSFER_REMINDER == notificationType ? R.drawable.shape_toast_notify : R.drawable.shape_toast_expired, null));
        TextView text = layout.findViewById(R.id.textTV);
        text.setText(getString(notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER
                ? R.string.sightseeing_expiring_msg : notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER ?
                R.string.sightseeing_expired_msg : R.string.transfer_msg));
        text.setTextColor(ResourcesCompat.getColor(getResources(), notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER ?
                R.color.grey : notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER ? R.color.whiteColor : R.color.colorAccent, null));
        // Only the transfer reminder gets a start-side icon; the sightseeing layouts keep whatever
        // the layout defines.
        if (notificationType == NotificationsUtils.NotificationType.TRANSFER_REMINDER) {
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                    R.mipmap.shuffle_purple, null), null, null, null);
        }

        // A custom-view toast shown long at the top of the screen, built on the application
        // context.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds the banner style from what is present: type colour, or INFORMATIVE_PRIMARY when type
     * is empty, plus flags for icon, title and message. Request code 956 makes the positive button
     * come back through onPositiveClick(int, String, String) and on to jumpToAction.
     */
    private void showBanner(String buttonTitle, String actionDestination, String buttonAction, String titleCustom, String messageCustom, String type, int itemIcon) {
        TypeOfSnacks snackStyle = new TypeOfSnacks(!type.isEmpty() ? TypeOfSnacks.TypeColor.getTypeColor(type) : TypeOfSnacks.TypeColor.INFORMATIVE_PRIMARY
                , itemIcon != -1, !titleCustom.isEmpty(), !messageCustom.isEmpty());
        // When the title is empty, both title and message switch to the default offer texts, even
        // if a message was given.
        DialogFragment dialog = SnackBarDialogFragment.newInstance(true, buttonTitle.isEmpty() ? "" : buttonTitle, getString(R.string.dismiss), itemIcon, titleCustom.isEmpty() ? getString(R.string.you_have_offer_title) : titleCustom,
                titleCustom.isEmpty() ? getString(R.string.you_have_offer_msg) : messageCustom, 956, snackStyle, buttonAction, actionDestination);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        dialog.setCancelable(false);
        FragmentManager ft = getSupportFragmentManager();
        // Showing through a destroyed FragmentManager would throw, so the banner is silently
        // skipped in that case.
        if (!ft.isDestroyed()) {
            // Pending transactions are run first so that a dialog just queued under the same tag
            // can be found and dismissed; the tag is shared with showTicketNotUsedDialog, so only
            // one of these dialogs is visible at a time.
            ft.executePendingTransactions();

            Fragment prev = ft.findFragmentByTag("defaultDialogFragment");
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
            }

            dialog.show(ft, "defaultDialogFragment");
        }

    }

    /**
     * Static so it can be called with any context; the positive button runs jumpToAction with the
     * payload's action type and destination, and the last argument becomes true once the label is
     * longer than 12 characters (a 10-character label gives false).
     */
    public static void showDialog(Context context, LayoutInflater inflater, String pLabel, String pAction, String pActionType, String titleCustom, String messageCustom, int itemIcon) {
        DialogUtils.showDefaultInfoDialogWithOrWithoutImage(context, inflater, new DialogUtils.DefaultDialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onPositiveClick() {
                jumpToAction(context, pActionType, pAction);
            }
        }, itemIcon, titleCustom, messageCustom, pLabel, context.getString(R.string.dismiss), false, pLabel.length() > 12);
    }

    /**
     * Looks the card up by id in the travel card preferences before building the dialog, so both
     * buttons act on that snapshot; when no card matches, both buttons do nothing.
     */
    public void showTravelCardChargeExpiredNotification(String cardId, String productName) {
        TravelCardPushNotification_DTO.Type notificationType = TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED;
        Pass_DTO travelCard = TravelCardsPersistence_DAL.getTravelCard(cardId, getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                if (travelCard != null) {
                    Intent intent;
                    // scannablePassId 2 opens CascaisTravelCardActivity and every other id opens
                    // TravelCardActivity, in both cases jumping to purchase history with
                    // CLEAR_TOP.
                    if (travelCard.getScannablePassId() != 2) {
                        intent = new Intent(PickActivity.this, TravelCardActivity.class);
                    } else {
                        intent = new Intent(PickActivity.this, CascaisTravelCardActivity.class);
                    }
                    intent.putExtra("travelCard", travelCard);
                    intent.putExtra("goToPurchaseHistory", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

            @Override
            public void onNegativeClick() {
                // Opens the card's own renew URL when it has one, otherwise the fallback URL from
                // resources.
                if (travelCard != null)
                    Utils.openUrl(travelCard.getRenewCardUrl() != null ? travelCard.getRenewCardUrl() : getString(R.string.lisboa_viva_url), -1, PickActivity.this);
            }
        }, R.drawable.bg_pass_expired, notificationType.getTitle(this, null, null, productName), notificationType.getMessage(this),
                getString(R.string.ok), getString(R.string.more_info_key_link), false, true);

    }

    /**
     * Static and driven only by its arguments, so any context can show it; the colour comes from
     * getTypeColor(type) without the empty-type fallback that showBanner uses.
     */
    public static void showGeneralToast(Context context, String messageCustom, String type, int itemIcon) {
        TypeOfSnacks snackStyle = new TypeOfSnacks(TypeOfSnacks.TypeColor.getTypeColor(type));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.TOP, 0, 0);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_notify_generic, null);
        TextView toastTextView = (TextView) view.findViewById(R.id.textTV);
        CardView cardView = (CardView) view.findViewById(R.id.card_view);
        // With no icon, all compound drawables are cleared so a recycled default icon from the
        // layout does not show.
        if (itemIcon != -1) {
            toastTextView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), itemIcon, null), null, null, null);
        } else {
            toastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A null message leaves the layout's default text in place.
        if (messageCustom != null)
            toastTextView.setText(messageCustom);
        // Colours are only applied when the type resolved to a colour; otherwise the layout's own
        // colours stay.
        if (snackStyle.getColor() != null) {
            toastTextView.setBackgroundColor(ContextCompat.getColor(context, snackStyle.getColor().returnColorToast()));
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, snackStyle.getColor().returnColorToast()));
            toastTextView.setTextColor(ContextCompat.getColor(context, snackStyle.getColor().getTextColorToast()));
            // Index 0 is the left drawable set above; it is tinted to match the text colour only
            // when an icon was set.
            if (toastTextView.getCompoundDrawables()[0] != null)
                toastTextView.getCompoundDrawables()[0].setTint(ContextCompat.getColor(context, snackStyle.getColor().getTextColorToast()));
        }
        toast.setView(view);
        toast.show();
    }

    /**
     * The notification is filled inside an instance initializer of an anonymous subclass;
     * fromBelnolor picks fromBelnolorPlatform over decode. A JSON failure is only printed, and the
     * sheet is still shown with whatever fields were filled.
     */
    public void showToastRealtimeAlertNotification(String data, boolean fromBelnolor,
                                                   boolean isRealTimeNotification,
                                                   boolean shouldShowDialog, int id) {
        Notification_WS_DTO notification = new Notification_WS_DTO() {{
            try {
                if (fromBelnolor)
                    fromBelnolorPlatform(new JSONObject(data));
                else
                    decode(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};
        RealtimeAlertBottomSheetDialog dialog = RealtimeAlertBottomSheetDialog.newInstance(notification, isRealTimeNotification, shouldShowDialog, id);
        dialog.show(getSupportFragmentManager(), "RealtimeAlert");
    }

    /**
     * Exceptions from creating or showing the sheet, such as an IllegalStateException after the
     * state is saved, are caught and printed, so the invitation is dropped instead of crashing.
     */
    public void showTravelCardInvitation(String title, String body, String company, String inviteId) {
        try {
            InvitationBottomSheetDialog dialog = InvitationBottomSheetDialog.newInstance(title, body, company, inviteId);
            dialog.show(getSupportFragmentManager(), "InvitationAlert");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an analytics event before showing; request code 955 sends the OK button to
     * onPositiveClick(int), which opens ScheduleNotificationActivity.
     */
    private void showTicketNotUsedDialog() {
        mFirebaseAnalytics.logEvent("ticketNotUsed_shown", new Bundle());
        DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(true, getString(R.string.ok),
                "", R.mipmap.bg_dialog_ticket, getString(R.string.ticket_not_used),
                getString(R.string.ticket_not_used_msg), 955);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        dialog.setCancelable(false);
        FragmentManager ft = getSupportFragmentManager();
        // Same replace-by-tag sequence as showBanner, so a newer banner or ticket dialog replaces
        // the older one.
        if (!ft.isDestroyed()) {
            ft.executePendingTransactions();

            Fragment prev = ft.findFragmentByTag("defaultDialogFragment");
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
            }

            dialog.show(ft, "defaultDialogFragment");
        }

    }

    /**
     * The flag is set before registering, so a later unregisterTicketReceiver will attempt
     * removal.
     */
    protected void registerTicketReceiver() {
        isTicketRegistered = true;
        Utils.compatRegisterReceiver(this, mTicketReceiver, getTicketIntentFilter(), false);
    }

    /**
     * Clears the flag first, so repeated calls, such as onPause followed by onDestroy, unregister
     * only once.
     */
    protected void unregisterTicketReceiver() {
        if (isTicketRegistered) {
            isTicketRegistered = false;
            unregisterReceiver(mTicketReceiver);
        }
    }

    /**
     * These seven actions must match the branches in mTicketReceiver's onReceive; a new
     * notification kind needs both an entry here and a branch there.
     */
    protected IntentFilter getTicketIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.ticket_notification_action));
        intentFilter.addAction(getString(R.string.realtime_alert_notification_action));
        intentFilter.addAction(getString(R.string.general_notification_action));
        intentFilter.addAction(getString(R.string.travel_card_notification_action));
        intentFilter.addAction(getString(R.string.mobility_plan_notification_action));
        intentFilter.addAction(getString(R.string.park_notification_action));
        intentFilter.addAction(getString(R.string.micro_notification_action));
        return intentFilter;
    }

    /**
     * Usually a no-op for the receiver, because onPause already cleared the flag; it covers a path
     * where onPause did not unregister.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterTicketReceiver();
        Utils.disableOpenUrlWithApp(false, this);
    }

    /**
     * Both receivers are removed, so notification and connectivity broadcasts are only handled
     * while the activity is in the foreground, and connected keeps its last value meanwhile.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isTicketRegistered)
            unregisterTicketReceiver();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }
    }

    /**
     * Re-registers what onPause removed; on the first resume the ticket receiver is already
     * registered from onCreate and is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isTicketRegistered)
            registerTicketReceiver();
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, internetReceiver, intentFilter, false);
        }
        Utils.disableOpenUrlWithApp(false, this);
    }

    /**
     * -1 and unknown codes are ignored; 955 comes from the ticket-not-used dialog and 956 from the
     * offer banner.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        if (requestCode != -1) {
            if (requestCode == 955) {
                Intent intent = new Intent(this, ScheduleNotificationActivity.class);
                intent.putExtra("isScheduled", true);
                startActivity(intent);
            } else if (requestCode == 956) {
                Intent intent = new Intent(this, OffersAndRewardsActivity.class);
                intent.putExtra("isScheduled", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Only the banner (956) carries an action type and destination; other codes are ignored here.
     */
    @Override
    public void onPositiveClick(int requestCode, String pActionType, String pAction) {
        if (requestCode != -1) {
            if (requestCode == 956) {
                jumpToAction(this, pActionType, pAction);
            }
        }
    }

    /**
     * "app_section" maps a section name to a screen and falls back to MainActivity for unknown
     * names; "open_url" opens a non-empty URL with ACTION_VIEW; any other type does nothing.
     * Example: ("app_section", "parking_map") opens ParkActivity.
     */
    private static void jumpToAction(Context context, String pActionType, String pAction) {
        if (pActionType.equals("app_section")) {

            Intent intent;
            if (pAction.equals("user_offers"))
                intent = new Intent(context, OffersAndRewardsActivity.class);
            else if (pAction.equals("promotions"))
                intent = new Intent(context, PromotionActivity.class);
            else if (pAction.equals("wallet"))
                intent = new Intent(context, WalletActivity.class);
            else if (pAction.equals("payments"))
                intent = new Intent(context, PaymentActivity.class);
            else if (pAction.equals("help"))
                intent = new Intent(context, HelpActivity.class);
            else if (pAction.equals("legal"))
                intent = new Intent(context, AboutPickActivity.class);
            else if (pAction.equals("notifications"))
                intent = new Intent(context, NotificationCenterActivity.class);
            else if (pAction.equals("active_parkings"))
                intent = new Intent(context, ActiveParkingsActivity.class);
            else if (pAction.equals("parking_map"))
                intent = new Intent(context, ParkActivity.class);
            else if (pAction.equals("my_trips"))
                intent = new Intent(context, TripsActivity.class);
            else
                intent = new Intent(context, MainActivity.class);

            context.startActivity(intent);
        } else if (pActionType.equals("open_url") && !pAction.isEmpty()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(pAction)));
        }
    }

    /**
     * The negative buttons from the default dialogs need no handling; the dialog closes itself.
     */
    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onDismiss() {

    }

    /**
     * Lets a dialog close this activity through its listener.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * The scroll listener passes false, so scrolling to the end removes only the elevation and
     * keeps the background; the one-shot layout listener passes true for the first state and then
     * removes itself.
     */
    protected void addBottomOptionsLayoutListeners(NestedScrollView scrollView, View bottomOptions) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> setOptionsLayout(scrollView, bottomOptions, false));

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setOptionsLayout(scrollView, bottomOptions, true);
            }
        });
    }

    /**
     * Same as the other overload, but the caller decides whether reaching the end while scrolling
     * also makes the background transparent.
     */
    protected void addBottomOptionsLayoutListeners(NestedScrollView scrollView, View bottomOptions, boolean removeBackgroundScrolled) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> setOptionsLayout(scrollView, bottomOptions, removeBackgroundScrolled));

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setOptionsLayout(scrollView, bottomOptions, true);
            }
        });
    }

    /**
     * Measures how far the last child extends below the visible window. Example: child bottom
     * 2000, height 800, scrollY 1200 gives 0, so elevation is 0; with scrollY 1000 it gives 200,
     * so elevation is 10dp on a basic_100 background.
     */
    private void setOptionsLayout(NestedScrollView scrollView, View bottomOptions, boolean removeBackgroundScrolled) {
        int borderStillVisible = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                - (scrollView.getHeight() + scrollView.getScrollY()));
        if (borderStillVisible <= 0) {
            bottomOptions.setElevation(Utils.convertDpToPixel(0));
            if (removeBackgroundScrolled)
                bottomOptions.setBackgroundResource(R.color.transparentColor);
        } else {
            bottomOptions.setElevation(Utils.convertDpToPixel(10));
            bottomOptions.setBackgroundResource(R.color.basic_100);
        }
    }

    /**
     * Signed-in users go to the add-card screen (854); anonymous users are sent to register (850),
     * and onActivityResult calls this again once the user is no longer anonymous. Fields are
     * stored first because the later steps read them.
     */
    @Override
    public void acceptInvitation(String inviteId, String company) {
        this.inviteId = inviteId;
        this.company = company;
        Log.d("PickActivity", "Invitation: accept inviteId: " + inviteId);
        if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            // The anonymous Intent subclass sets extras and the ADD_CARD_ACTION in its
            // initializer.
            startActivityForResult(new Intent(this, OnBoardEnterpriseAddCardActivity.class) {{
                                       putExtra("inviteId", inviteId);
                                       putExtra("company", company);
                                       setAction(OnBoardEnterpriseAddCardActivity.ADD_CARD_ACTION);
                                   }}
                    , 854);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        } else {
            registerAction();
        }
    }

    /**
     * Posts a decline for the invite to the platform's invitation action endpoint; an "ok" status
     * restarts the invitations background job, and any other status, parse failure or network
     * error shows the default error dialog.
     */
    @Override
    public void declineInvitation(String inviteId) {
        this.inviteId = inviteId;
        this.company = company;
        JSONObject body = new JSONObject();
        try {
            body.put("inviteId", inviteId);
            body.put("action", "decline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                try {
                    boolean hasStatus = response.getResponse().has("status");
                    // getString runs even without a "status" key, so a response lacking it throws
                    // JSONException and lands in the catch with the error dialog.
                    if (response.getResponse().getString("status").equalsIgnoreCase("ok") & hasStatus) {
                        Log.d("DeclineInvitation", "onResponse: OK");
                        BackgroundUtils.startInvitationsJob(PickActivity.this);
                    } else {
                        DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
                }

            }

            @Override
            public void onListResponse(WSListResponse response) {
            }

            @Override
            public void onError(String TAG, VolleyError error, String protocolCode, Exception exception) {
                DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
            }
        }, body, WSConstants.getInstance().getBelnolorUrl(this) + "/passes/mobilityPlan/invitation/action", 5000, 0, String.valueOf(System.currentTimeMillis()));
        Log.d("PickActivity", "Invitation: decline inviteId: " + inviteId);
    }

    /**
     * Sign-in returns on 851; the assignAnonymous extra is passed to the sign-in screen along with
     * the request.
     */
    private void signAction() {
        Intent intent = new Intent(PickActivity.this, SignInActivity.class);
        intent.putExtra("assignAnonymous", true);
        startActivityForResult(intent, 851, ActivityOptions.makeCustomAnimation(PickActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    /**
     * Register returns on 850; the two screens can hand off to each other through the actions
     * handled in onActivityResult.
     */
    private void registerAction() {
        Intent intent = new Intent(PickActivity.this, RegisterActivity.class);
        intent.putExtra("assignAnonymous", true);
        startActivityForResult(intent, 850, ActivityOptions.makeCustomAnimation(PickActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    /**
     * Only pass id 1 is handled: without an NFC adapter the not-supported screen opens, with NFC
     * off TurnNFCActivity returns on 852, and with NFC on ScanCardActivity reads the card and
     * returns on 853.
     */
    private void scanPassAction(AvailableCard_DTO passToAdd) {
        if (passToAdd.getPassId() == 1) {
            if (NfcAdapter.getDefaultAdapter(this) != null) {
                if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                    Intent intent = new Intent(PickActivity.this, TurnNFCActivity.class);
                    intent.putExtra("scannablePassID", passToAdd.getPassId());
                    intent.putExtra("cardName", passToAdd.getName());
                    startActivityForResult(intent, 852);
                } else {
                    Intent intent = new Intent(PickActivity.this, ScanCardActivity.class);
                    intent.putExtra("cardName", passToAdd.getName());
                    intent.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
                    intent.putExtra("scannablePassID", passToAdd.getPassId());
                    intent.setAction(ScanCardActivity.SCAN_CARD_FOR_MOBILITY_ACTION);
                    startActivityForResult(intent, 853);
                }
            } else {
                Intent intent = new Intent(PickActivity.this, NFCNotSupportedActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
        }
    }

    /**
     * Card selection returns on 855, where RESULT_OK leads to the completion screen.
     */
    private void showPasses(String inviteId) {
        Intent intent = new Intent(this, SelectCardActivity.class);
        intent.putExtra("inviteId", inviteId);
        intent.setAction(SelectCardActivity.SELECT_CARD_ACTION);
        startActivityForResult(intent, 855);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Needs a connection as last reported by internetReceiver; a null serial number does nothing.
     * On an "ok" status it restarts the invitations job and opens the completion screen on 856
     * with the stored company.
     */
    private void selectCardAction(String serialNumber) {
        if (connected) {
            if (serialNumber != null) {
                JSONObject body = new JSONObject();
                try {
                    // inviteId comes from the field set by acceptInvitation, which must have run
                    // earlier in the flow.
                    body.put("inviteId", inviteId);
                    body.put("action", "accept");
                    body.put("cardSerialNumber", serialNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            boolean hasStatus = response.getResponse().has("status");
                            if (response.getResponse().getString("status").equalsIgnoreCase("ok") & hasStatus) {
                                BackgroundUtils.startInvitationsJob(PickActivity.this);
                                Intent intent = new Intent(PickActivity.this, ScanToLoadCompleteActivity.class);
                                intent.putExtra("mobilityAdded", true);
                                intent.putExtra("mobilityCompany", company);
                                startActivityForResult(intent, 856);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
                        }

                    }

                    @Override
                    public void onListResponse(WSListResponse response) {
                    }

                    @Override
                    public void onError(String TAG, VolleyError error, String protocolCode, Exception exception) {
                        DialogUtils.showDefaultErrorDialog(PickActivity.this, getLayoutInflater());
                    }
                }, body, WSConstants.getInstance().getBelnolorUrl(this) + "/passes/mobilityPlan/invitation/action", 5000, 0, String.valueOf(System.currentTimeMillis()));
            }

        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * A non-cancelable alert whose OK button only closes it; failures while building or showing,
     * such as a closing window, are only logged.
     */
    public void showNoConnectionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            });
            AlertDialog dialog2 = builder.create();
            dialog2.show();
        } catch (Exception e) {
            Log.d("PickActivity", "Exception on " + e.getMessage());
        }
    }

    /**
     * Drives the mobility-plan invitation flow through request codes. 850 (register) and 851 (sign
     * in) can switch to each other via the "changeToSign" and "changeToCreate" actions; any other
     * return restarts acceptInvitation with the stored inviteId and company once the user is no
     * longer anonymous. 852 comes back from
     * the NFC screen, 853 from card scanning, 854 from the add-card screen, 855 from card
     * selection and 856 from the completion screen. 856 always leads to the wallet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //signIn.
        if (requestCode == 851 || requestCode == 850) {
            // The register and sign-in screens return an action to switch to each other instead of
            // finishing the flow.
            if (data != null && data.getAction() != null && data.getAction().equals("changeToSign")) {
                signAction();
            } else if (data != null && data.getAction() != null && data.getAction().equals("changeToCreate")) {
                registerAction();
            } else {
                // Any other return resumes the invitation only if a non-anonymous user is now
                // signed in, and always flags the profile as changed.
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser != null && !currentUser.isAnonymous())
                    acceptInvitation(inviteId, company);
                ProfileUtils.userChanged = true;
            }
        } else if (requestCode == 852) {
            if (resultCode == Activity.RESULT_OK) {
                // The NFC screen hands back the card name and pass id so scanning can resume with
                // the same card.
                AvailableCard_DTO passToAdd = new AvailableCard_DTO(data.getStringExtra("cardName"),
                        data.getIntExtra("scannablePassID", -1));
                scanPassAction(passToAdd);
            }
        } else if (requestCode == 853) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful scan yields the serial number used in the accept call; a failed or
                // cancelled scan restarts the invitation.
                String serialNumber = data.getStringExtra("cardSerialNumber");
                selectCardAction(serialNumber);
            } else {
                acceptInvitation(inviteId, company);
            }
        } else if (requestCode == 854) {
            if (resultCode == Activity.RESULT_OK) {
                // "scanPass" adds the navegante card with pass id 1, the only id scanPassAction
                // handles; other OK results go to card selection.
                if (data != null && data.getAction() != null && data.getAction().equalsIgnoreCase("scanPass")) {
                    AvailableCard_DTO passToAdd = new AvailableCard_DTO(getString(R.string.navegante_card), 1);
                    scanPassAction(passToAdd);
                } else {
                    showPasses(inviteId);
                }

            }
        } else if (requestCode == 855) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, ScanToLoadCompleteActivity.class);
                intent.putExtra("mobilityAdded", true);
                intent.putExtra("mobilityCompany", company);
                startActivityForResult(intent, 856);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                acceptInvitation(inviteId, company);
            }
        } else if (requestCode == 856) {
            // The completion screen always leads to the wallet with CLEAR_TOP and NEW_TASK;
            // request code 991 has no branch here.
            Intent intent = new Intent(PickActivity.this, WalletActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 991);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void extendParking(ActiveParking_DTO parking) {
        // A null parking, for example one not found in preferences, is ignored.
        if (parking != null) {
            Intent i = new Intent(PickActivity.this, NewParkingActivity.class);
            i.putExtra(NewParkingActivity.ACTIVE_PARK_KEY, parking);
            startActivity(i, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
        }
    }

    /**
     * Asks for confirmation first; on confirm ParkWS_DAL stops the parking, and both success and
     * failure restart the parkings background job so the stored state is refreshed, with failures
     * also showing the returned message.
     */
    @Override
    public void endParking(ActiveParking_DTO parking) {
        TimeZone tz = TimeZone.getTimeZone(parking.getStartDate().getTimezone());
        Calendar cal = Calendar.getInstance(tz);
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                ParkWS_DAL.stopParking(new StopParkingListener() {
                    @Override
                    public void onStopParking(String message, String parkStarTime) {
                        BackgroundUtils.startParkingsJob(PickActivity.this);
                    }

                    @Override
                    public void onStopParkingFail(String message, String errorId) {
                        DialogUtils.showDefaultInfoDialog(PickActivity.this, getLayoutInflater(), message, errorId);
                        BackgroundUtils.startParkingsJob(PickActivity.this);
                    }
                }, parking, PickActivity.this);
            }

            @Override
            public void onNegativeClick() {

            }
        }, R.drawable.bg_pass_cancel_unload, getString(R.string.end_parking_title)
                , getString(R.string.end_parking_msg), getString(R.string.end_parking)
                , getString(R.string.cancel), true, true);
    }

    /**
     * Only the report-problem data is forwarded to the how-to-use screen; the active ride is not
     * passed.
     */
    @Override
    public void howToUse_(ActiveMicromobility_DTO active, ReportProblem_DTO reportProblem) {
        Intent i = new Intent(PickActivity.this, MicromobilityHowToUse.class);
        i.putExtra("reportProblem", reportProblem);
        startActivity(i, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
    }

    @Override
    public void reportProblemBottomSheetAfterStartRide(ReportProblem_DTO reportProblem) {
        Intent i = new Intent(PickActivity.this, MicromobilityReportProblem.class);
        i.putExtra("reportProblem", reportProblem);
        startActivity(i, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
    }

    @Override
    public void viewStations(ActiveMicromobility_DTO active) {
        Intent intent = new Intent(PickActivity.this, BikesActivity.class);
        intent.putExtra("stations", true);
        intent.putExtra("activeMicro", active);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
    }

    /**
     * Passes the ride and operator ids separately as well as the whole active ride; the operator
     * must be set or getId fails.
     */
    @Override
    public void returnMicromobility(ActiveMicromobility_DTO active) {
        Intent intent = new Intent(getApplicationContext(), BikesActivity.class);
        intent.putExtra("returnMicro", true);
        intent.putExtra("activeMicro", active);
        intent.putExtra("rideId", active.getRideId());
        intent.putExtra("operatorId", active.getOperator().getId());
        startActivity(intent);
    }

    /**
     * Tagged "ActiveParking", the same tag showMicromobility uses.
     */
    public void showParking(ActiveParking_DTO parking) {
        ActiveParkingBottomSheetDialog dialog = ActiveParkingBottomSheetDialog.newInstance(parking);
        dialog.show(getSupportFragmentManager(), "ActiveParking");
    }

    public void showMicromobility(ActiveMicromobility_DTO active, ReportProblem_DTO reportProblem) {
        ActiveMicromobilityBottomSheetDialog dialog = ActiveMicromobilityBottomSheetDialog.newInstance(active, reportProblem);
        dialog.show(getSupportFragmentManager(), "ActiveParking");
    }

    /**
     * Only signed-in, non-anonymous users are checked, so null or anonymous users get no callback
     * at all. A missing agreement document means pending; a set agreedRaw means accepted even if
     * notNow is also set; notNow alone means rejected; anything else is pending. A lookup failure
     * is only logged and calls no method.
     */
    public void isTermsOk(final TermsListener listener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && !user.isAnonymous()) {
            final String terms_version = getString(R.string.terms_version);
            Firebase_DAL.getInstance().getTermsAgreement(user.getUid(), terms_version, documentSnapshot -> {
                if (documentSnapshot == null || !documentSnapshot.exists()) {
                    listener.pending();
                } else {
                    TermsAgreement_DTO termsAgreement = documentSnapshot.toObject(TermsAgreement_DTO.class);
                    if (termsAgreement != null) {
                        if (termsAgreement.getAgreedRaw() != null) {
                            listener.accepted();
                        } else if (termsAgreement.getNotNow() != null) {
                            listener.rejected();
                        } else listener.pending();
                    } else {
                        listener.pending();
                    }
                }
            }, e -> Log.d("error", e.getMessage()));

        }
    }

    /**
     * Exactly one method is called per completed lookup in isTermsOk.
     */
    public interface TermsListener {
        void accepted();

        void rejected();

        void pending();
    }

    /**
     * The first snackbar button only closes it.
     */
    @Override
    public void onBtn1(Snackbar snackbar, Errors error) {
        snackbar.dismiss();
    }

    /**
     * The second button opens offers and rewards, then closes the snackbar.
     */
    @Override
    public void onBtn2(Snackbar snackbar, Errors error) {
        Intent intent = new Intent(this, OffersAndRewardsActivity.class);
        startActivity(intent);
        snackbar.dismiss();
    }

    /**
     * Skipping an invitation needs no action; the sheet closes on its own.
     */
    @Override
    public void skipInvitation() {

    }
}
