/*
 * Builds the profile and settings screen: it shows the user's name, email and photo, and routes
 * row taps to the host's AccountListener, to sharing and email intents, or to the web and store
 * pages. Signing out goes through a confirmation dialog. A hidden developer mode opens after seven
 * quick taps on the version label. The DebugDialogFragment then reports back through
 * onPasswordEntered, which stores DEBUG_KEY in the SETTINGS_PREFS file and reveals the endpoint
 * switch and delete-credits rows. The endpoint switch and onPasswordEntered share that preferences
 * file and the isOnDebug flag, and the switch listener calls mCallBack.onDevChanged after each
 * stored change.
 */
package belnolor.belnolor.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;

import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DebugDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.Utils;

/**
 * Registers itself as the debug dialog's listener so the password result comes back to
 * onPasswordEntered.
 */
public class ProfileFragment extends Fragment implements DebugDialogFragment.DebugDialogListener {
    private static final String TAG = "ProfileFragment";

    private Toolbar toolbar;

    private FirebaseFirestore db;
    private FirebaseAnalytics mFirebaseAnalytics;

    
    private FrameLayout creditsLayout;
    private LinearLayout deleteCreditsLayout;
    private TextView profileTV;
    private TextView nameTv;
    private TextView emailTv;
    private Switch endPointSwitch;

    private LinearLayout endPointLayout;
    private ImageView profileIV;
    private AccountListener mCallBack;

    private boolean hasPhoto = false;

    /**
     * Name of the preferences file opened in private mode; the key constants below are entries in
     * it.
     */
    public static String SETTINGS_PREFS = "settingsPreferences";
    public static String ENDPOINT_KEY = "endpoint";
    public static String DEBUG_KEY = "debug";
    public static String DISMISSED_TERMS_KEY = "dismissedTerms";
    public static String DISMISSED_TRAVEL_CARD_KEY = "dismissedTravelCard";
    public static String SHOWN_ON_BOARDING_PARK_KEY = "shownOnBoardingPark";
    public static String SHOWN_ON_BOARDING_CROWD_SOURCING_KEY =
            "shownOnboardingCrowdSourcing";
    public static String SHOWN_ON_BOARDING_ADD_PASS_KEY = "shownOnBoardingAddPass";
    public static String DISMISSED_NO_NFC_WALLET_KEY = "dismissedNoNfcWallet";
    public static String SHOWN_ON_BOARDING_MBWAY = "shownOnBoardingMBWay";
    /**
     * Mirrors DEBUG_KEY; read in onCreateView, and while true the version-tap counter is ignored.
     */
    private boolean isOnDebug = false;

    /**
     * Tap counter for the version label, and the time its current three-second window began.
     */
    private int clicksOnVersion = 0;
    private long lastClickVersionMillis = 0;
    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);

        View view =inflater.inflate(R.layout.fragment_profile, container, false);

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        db = FirebaseFirestore.getInstance();

        // Analytics is created only when a context is present, and the share and logout handlers
        // use it later.
        if (getContext() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        LinearLayout profileLayout = view.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(view1 -> {
            mCallBack.onEditProfile();
        });

        profileIV = (ImageView) view.findViewById(R.id.profileIV);
        profileTV = (TextView) view.findViewById(R.id.profileTV);
        nameTv = (TextView) view.findViewById(R.id.nameTV);
        emailTv = (TextView) view.findViewById(R.id.emailTV);
        // Called after the text views are bound, because its callback writes into them and
        // loadProfileImage reads the name view.
        updateProfile();

        creditsLayout = view.findViewById(R.id.creditsLayout);
        creditsLayout.setOnClickListener(view12 -> {
            mCallBack.onCreditsClick();
        });

        FrameLayout paymentLayout = (FrameLayout)  view.findViewById(R.id.paymentLayout);
        paymentLayout.setOnClickListener(view1 -> {
            mCallBack.onPaymentMethod();
        });

        FrameLayout notificationLayout = (FrameLayout) view.findViewById(R.id.notificationsLayout);
        notificationLayout.setOnClickListener(view13 -> mCallBack.onNotifications());


        FrameLayout vehiclesLayout = (FrameLayout) view.findViewById(R.id.vehiclesLayout);
        vehiclesLayout.setOnClickListener(view14 -> {
            // Vehicles open only on a Wi-Fi connection; otherwise the host shows its no-connection
            // dialog.
            if(mCallBack.isWifiConnected()){
                mCallBack.onVehicles();
            } else mCallBack.showNoConnectionDialog();
        });


        LinearLayout spreadLayout = (LinearLayout) view.findViewById(R.id.spreadLayout);
        spreadLayout.setOnClickListener(view15 -> {
            mFirebaseAnalytics.logEvent("sharePick_tap", new Bundle());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        });

        LinearLayout helpLayout = (LinearLayout) view.findViewById(R.id.helpLayout);
        helpLayout.setOnClickListener(view16 -> {
            // ACTION_SENDTO with a mailto: URI matches only email apps, and a toast covers the
            // case where none is installed.
            Intent i = new Intent(Intent.ACTION_SENDTO);
            String addr = getString(R.string.help_mail);
            i.setData(Uri.parse("mailto:" + addr));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(),R.string.no_email_client,Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout rateLayout = (LinearLayout) view.findViewById(R.id.rateLayout);
        rateLayout.setOnClickListener(view17 -> {
            String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Tries the store app's scheme first, and falls back to the web store page when
                // this call throws ActivityNotFoundException.
                Utils.openUrl("market://details?id=" + appPackageName, 1, getContext());
            } catch (android.content.ActivityNotFoundException anfe) {
                Utils.openUrl("https://play.google.com/store/apps/details?id=" + appPackageName, -1, getContext());
            }
        });


        LinearLayout operatorLayout = (LinearLayout) view.findViewById(R.id.operatorsLayout);
        operatorLayout.setOnClickListener(view18 -> {
            mCallBack.onOperators();
        });

        LinearLayout termsLayout = (LinearLayout) view.findViewById(R.id.termsLayout);
        termsLayout.setOnClickListener(v ->
                Utils.openUrl(getResources().getString(R.string.terms_url), -1, getContext()));
        LinearLayout privacyLayout = (LinearLayout) view.findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(v ->
                Utils.openUrl(getResources().getString(R.string.privacy_url), -1, getContext()));
        LinearLayout licensesLayout = (LinearLayout) view.findViewById(R.id.licensesLayout);
        licensesLayout.setOnClickListener(v ->
                Utils.openUrl(getResources().getString(R.string.licenses_url), -1, getContext()));

        LinearLayout logoutLayout = (LinearLayout) view.findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(view19 -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),R.style.MyCustomMaterialTheme));

            builder.setCancelable(true);
            builder.setTitle(getString(R.string.signout));
            builder.setMessage(getString(R.string.are_you_sure));
            builder.setPositiveButton(R.string.signout_pos_mess,
                    (dialog, which) -> {
                        mFirebaseAnalytics.logEvent("signout", new Bundle());
                        // Logout itself is delegated to ProfileUtils, after the analytics event is
                        // logged.
                        ProfileUtils.logout(getActivity());
                    });
            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> {});

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        });

        // Mode 0 is private mode; the same preferences object is captured by the endpoint switch
        // listener below.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SETTINGS_PREFS, 0);
        isOnDebug = sharedPreferences.getBoolean(DEBUG_KEY, false);


        TextView versionTV = (TextView) view.findViewById(R.id.versionTV);
        versionTV.setOnClickListener(view12 -> {
            if(isOnDebug) return;

            // verify click validity
            long currentTime = System.currentTimeMillis();
            // The window is measured from its first tap, not from the previous one. With taps at
            // 0, 400 and 900 ms the count reaches 3, while a tap at 3200 ms restarts it at 1 with
            // a new window.
            if(lastClickVersionMillis != 0 && currentTime - lastClickVersionMillis <= 3000){
                clicksOnVersion++;
            } else {
                clicksOnVersion = 1;
                lastClickVersionMillis = currentTime;
            }

            // Only the seventh tap in a window opens the dialog; an eighth tap in the same window
            // raises the count past 7 and does nothing.
            if(clicksOnVersion == 7) {
                Log.d(TAG, "DEBUG MODE ON");
                // open debug fragment
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Removes any dialog already shown under the same tag, so a second copy is never
                // stacked.
                Fragment prev = getFragmentManager().findFragmentByTag("debugDialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);


                // Create and show the dialog.
                DebugDialogFragment newFragment = DebugDialogFragment.newInstance();
                // Not cancelable, so the dialog can only close through its own buttons and the
                // onPasswordEntered result.
                newFragment.setCancelable(false);
                newFragment.setDebugDialogListener(ProfileFragment.this);
                newFragment.show(ft, "debugDialog");
            }
        });


        endPointLayout = view.findViewById(R.id.endPointLayout);

        endPointSwitch = (Switch) view.findViewById(R.id.endPointSwitch);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger the listener.
        endPointSwitch.setChecked(sharedPreferences.getBoolean(ENDPOINT_KEY, false));
        endPointSwitch.setOnCheckedChangeListener((compoundButton, b) -> {

            // Turning the switch off asks for confirmation. Confirming writes false to both
            // ENDPOINT_KEY and DEBUG_KEY and hides the developer rows. Cancelling re-checks the
            // switch, which runs this listener again through the "on" branch.
            if(!b){
                final String[] options = { getString(R.string.yes), getString(R.string.cancel)};

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),R.style.MyCustomMaterialTheme));

                builder.setCancelable(false);
                builder.setTitle(getString(R.string.leave_developer_mode));
                builder.setMessage(getString(R.string.are_you_sure));
                builder.setPositiveButton(options[0],
                        (dialog, which) -> {

                            endPointLayout.setVisibility(View.GONE);
                            deleteCreditsLayout.setVisibility(View.GONE);
                            isOnDebug = false;

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean(ENDPOINT_KEY, b);
                            editor.putBoolean(DEBUG_KEY, b);
                            // commit writes synchronously, so the new values are stored before
                            // onDevChanged runs.
                            editor.commit();

                            mCallBack.onDevChanged();

                        });
                builder.setNegativeButton(options[1],
                        (dialog, which) -> {
                            endPointSwitch.setChecked(true);
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else{
                // Turning the switch on stores only ENDPOINT_KEY; DEBUG_KEY is set by
                // onPasswordEntered.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(ENDPOINT_KEY, b);
                editor.commit();

                mCallBack.onDevChanged();
            }

        });


        deleteCreditsLayout = view.findViewById(R.id.deleteCreditsLayout);
        deleteCreditsLayout.setOnClickListener(v -> {

            // Without a Wi-Fi connection the tap is silently ignored.
            if(mCallBack.isWifiConnected()){
                RESTListener coinsListener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject jsonObject = response.getResponse();

                        // Skips the toast if the fragment is detached by the time the response
                        // arrives.
                        if(getContext() != null){
                            // optString yields "" when "status" is missing, so only a
                            // case-insensitive "ok" counts as success.
                            if(jsonObject.optString("status").toLowerCase().equals("ok")){

                                Toast.makeText(getContext(), R.string.credits_deleted_msg, Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String message, VolleyError error, String restCall, Exception e) {
                        if(getContext() != null){
                            Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                        }
                    }

                };

                // Posts an empty JSON body to the credits delete path under the platform's base
                // URL.
                CommunicationUtils.makePostCallToPlatform(getContext(), coinsListener, new JSONObject(),
                        WSConstants.getInstance().getBelnolorUrl(getContext()) + "/credits/delete",
                        5000,0, String.valueOf(System.currentTimeMillis()));
            }
        });

        try {
            // Shows the label as the app name, " v" and the installed versionName; a lookup
            // failure leaves the label unchanged.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            versionTV.setText(getString(R.string.app_name) + " v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }


    private void loadProfileImage() {
        if (profileIV != null) {
            // Posted to the image view's queue, so it runs on the UI thread after the views are
            // laid out.
            profileIV.post(() -> {
                File profileImageFile = Utils.getProfileImageFile(getContext());

                // A missing or zero-length file falls back to the initial-letter placeholder.
                if (profileImageFile != null && profileImageFile.exists() && profileImageFile.length() > 0) {
                    profileTV.setVisibility(View.GONE);
                    Utils.setProfilePicture(getContext(), profileIV, profileImageFile.getAbsolutePath(), true);
                } else {
                    // Shows the first character of the displayed name, so "Ana" gives "A", or an
                    // empty string when no name is shown yet.
                    profileTV.setText(String.valueOf(nameTv.getText().length() > 0 ? nameTv.getText().charAt(0) : ""));
                }
            });
        }
    }
    
    public void updateProfile(){
        // Needs a signed-in user; a missing document or a failed read leaves the views as they
        // are.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Firebase_DAL.getInstance().getUser(user.getUid(), doc -> {
            if(doc.exists()){
                User mUser = doc.toObject(User.class);

                // The null checks let this run when the views have not been bound.
                if(nameTv != null) nameTv.setText( mUser.getName());
                if(emailTv != null) emailTv.setText( mUser.getEmail());

                loadProfileImage();
            }
        }, e -> {

        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast at attach time if the host does not implement AccountListener.
            mCallBack = (AccountListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement AccountListener");
        }
    }

    @Override
    public void onPasswordEntered(boolean isPasswordOk) {
        Log.d("PROFILE FRAGMENT", "IS OK:"+ isPasswordOk);

        // On success it stores DEBUG_KEY and shows the developer rows. setChecked(true) fires the
        // switch listener only when the switch was off, and that writes ENDPOINT_KEY and calls
        // onDevChanged.
        if(isPasswordOk) {

            isOnDebug = true;
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(SETTINGS_PREFS, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(DEBUG_KEY, true);
            editor.commit();

            endPointLayout.setVisibility(View.VISIBLE);
            deleteCreditsLayout.setVisibility(View.VISIBLE);
            endPointSwitch.setChecked(true);
        } else {
            // The tap counter is not reset after a wrong password, so further taps in the same
            // window push it past 7 and a new window is needed to try again.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(),R.style.MyCustomMaterialTheme));

            builder.setTitle(R.string.developer_error_title)
                    .setMessage(R.string.developer_error_message)
                    .setPositiveButton(R.string.ok, (dialog, id) -> {

                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
