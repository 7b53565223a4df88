/*
 * Static helpers around the user session: reading onboarding and dismissal flags, wiping every
 * per-user preference file, prompting for the device credential, and logging out. logout asks
 * whichever push service is available for the device token and removes it from the user's Firebase
 * record, then calls signOutAccount. After a 500 ms delay, signOutAccount deletes anonymous
 * accounts, signs out of Google and Firebase, clears local data through cleanSharedPreferences,
 * stops background jobs and restarts at the onboarding screen. The flag readers and
 * cleanSharedPreferences share the ProfileFragment.SETTINGS_PREFS file, so clearing it makes every
 * flag read false again.
 */
package belnolor.belnolor.profile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.HomeFavouritesFragment;
import belnolor.belnolor.home.Micromobility.MicromobilityUtils;
import belnolor.belnolor.home.park.ParkUtils;
import belnolor.belnolor.home.park.ParkingsPersistence_DAL;
import belnolor.belnolor.home.persistence.EventsPersistence_DAL;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.FirstActivityMobiCascais;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Class to manage user profile
 */
public class ProfileUtils {

    /**
     * TAG for log messages
     */
    private final static String TAG = "ProfileUtils";

    /**
     * logout sets this to false; no other method in this class reads or writes it.
     */
    public static boolean userChanged = false;


    /**
     * Cleans all SharedPreferences
     *
     * @param context android context
     */
    public static void cleanSharedPreferences(Context context) {
        // clean shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(RoutesActivity.ROUTES_PREFERENCES, Context.MODE_PRIVATE);
        // Each block opens one named preference file in private mode and clears it with commit(),
        // which writes synchronously before returning, so the files are already empty when
        // signOutAccount moves on; the boolean result of commit() is ignored.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.ARCHIVED_TRIP_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        // Clearing the settings file also removes the onboarding and dismissal keys, so the seen
        // and dismissed checks below return false afterwards.
        sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(HomeFavouritesFragment.FAVORITE_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(Payment_WS.PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.BOOKINGS_TO_CANCEL_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(NotificationsUtils.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(PlacesUtils.PLACES_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE);
        // The subscribed-topics file is not cleared directly but handed, with the context, to
        // TripPersistence_DAL.clearSubscribedTopics.
        TripPersistence_DAL.clearSubscribedTopics(sharedPref, context);

        sharedPref = context.getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(EventsPersistence_DAL.EVENTS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TravelCardsUtils.CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(TravelCardsNotificationsUtils.TRAVEL_CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(ParkUtils.PARKS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        sharedPref = context.getSharedPreferences(MicromobilityUtils.MICROMOBILITY_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }



    /**
     * Checks if user already seen on boarding - crowdSourcingQR
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean seenOnBoardingCrowdSourcing(Context context) {
        // An absent key yields the default false, so a fresh install or a profile cleared by
        // cleanSharedPreferences reports the crowd-sourcing onboarding as not seen.
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_CROWD_SOURCING_KEY, false);
    }

    /**
     * Checks if user already seen on boarding - add pass
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean seenOnBoardingAddPass(Context context) {
        // Same pattern as the other flag readers: one boolean key in the settings file, false when
        // missing.
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_ADD_PASS_KEY, false);
    }

    /**
     * Checks if user already seen on boarding - park
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean seenOnBoardingPark(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        // Reads the park onboarding key with a default of false.
        return sharedPref.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_PARK_KEY, false);
    }

    /**
     * Checks if user already seen on boarding - add mbway
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean seenOnBoardingMBWay(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        // Reads the MBWay onboarding key with a default of false.
        return sharedPref.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_MBWAY, false);
    }

    /**
     * Checks if user already dismiss travel card card
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean dismissedTravelCard(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        // Returns true only after something has stored true under DISMISSED_TRAVEL_CARD_KEY;
        // missing keys read as false.
        return sharedPref.getBoolean(ProfileFragment.DISMISSED_TRAVEL_CARD_KEY, false);
    }

    /**
     * Checks if user already dismiss terms card
     *
     * @param context android context
     * @return seen or not
     */
    public static boolean dismissedTerms(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        // Returns true only after something has stored true under DISMISSED_TERMS_KEY; missing
        // keys read as false.
        return sharedPref.getBoolean(ProfileFragment.DISMISSED_TERMS_KEY, false);
    }

    /**
     * Shows the android authentication screen
     *
     * @param context     android context
     * @param requestCode android request code
     */
    public static void showAuthenticationScreen(Context context, int requestCode) {
        Log.e(TAG, "showAuthenticationScreen: ");
        // ask user for primary authentication (PIN or pattern)
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            KeyguardManager mKeyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // If the keyguard service is unavailable the method returns quietly, without finishing
            // the activity.
            if (mKeyguardManager == null) return;

            // Passing null title and description lets the system use its default prompt text; the
            // call returns null when the device has no secure lock screen set.
            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
            if (intent != null) {
                // The outcome arrives in the activity's onActivityResult with this requestCode.
                activity.startActivityForResult(intent, requestCode);
            } else {
                Log.e(TAG, "showAuthenticationScreen: failed to create intent for auth");
                // Without a credential intent the calling activity is closed.
                activity.finish();
            }
        } else {
            Log.e(TAG, "showAuthenticationScreen: context is not activity!");
        }
    }

    /**
     * Huawei push path used by logout: fetches the device token and removes it from the current
     * user's record.
     */
    private static void getToken(Activity context) {
        // get token
        new Thread() {
            @Override
            public void run() {
                try {
                    // The token request needs the app id read from the AGConnect configuration
                    // under "client/app_id", with "HCM" as the scope.
                    String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    Log.i(TAG, "get token: " + (TextUtils.isEmpty(token) ? "empty" : "received"));

                    // remove the push token from the user's record
                    if (!TextUtils.isEmpty(token) && FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Firebase_DAL.getInstance().deleteFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token);
                    }
                } catch (ApiException e) {
                    // Only ApiException from the token call is caught and logged; the logout
                    // continues regardless.
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    public static void logout(Activity activity) {
        userChanged =false;
        // A result of 0 means the service is available; Google Play services is tried first and
        // Huawei services only when Play is unavailable.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0) {
            // The token arrives asynchronously; the user check matters because the delayed
            // signOutAccount may already have signed the user out, in which case nothing is
            // deleted.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    Firebase_DAL.getInstance().deleteFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), s);
                }
            });
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(activity) == 0) {
            getToken(activity);
        }

        // Called immediately, without waiting for either token removal to finish.
        signOutAccount(activity);
    }

    public static void signOutAccount(Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must be called from the main
        // thread or another Looper thread; the work runs 500 ms later.
        new Handler().postDelayed(() -> {
            // Anonymous users are not kept: their Firebase_DAL record and their Firebase account
            // are both deleted before the session ends.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                Firebase_DAL.getInstance().deleteUser(FirebaseAuth.getInstance().getCurrentUser().getUid());
                FirebaseAuth.getInstance().getCurrentUser().delete();
            }
            // Google sign-out only happens when a Google account was signed in on this device.
            if (GoogleSignIn.getLastSignedInAccount(activity) != null) {

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                mGoogleSignInClient.signOut();
            }

            // Local data is cleared while the activity is still alive, before Firebase sign-out
            // and the jump to onboarding.
            cleanSharedPreferences(activity);
            Utils.deleteProfileImage(activity);
            FirebaseAuth.getInstance().signOut();
            WSConstants.getInstance().logout();
            BackgroundUtils.stopJobs(activity);
            // The onboarding screen is chosen by the isCascais string resource, compared
            // case-insensitively with "true".
            activity.startActivity(new Intent(activity, activity.getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class));
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // finishAffinity closes this activity and those below it with the same affinity, so
            // Back cannot return into the signed-out screens.
            activity.finishAffinity();
        }, 500);
    }
}
