package belnolor.belnolor.home.navigation;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DebugDialogFragment;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class AboutPickActivity extends PickActivity implements DebugDialogFragment.DebugDialogListener{

    private static final String TAG = "AboutPickActivity";

    /**
     * Preference file and keys read here and written by the switch listener and onPasswordEntered;
     * DEBUG_KEY decides whether the developer rows are visible, ENDPOINT_KEY holds the endpoint
     * switch state.
     */
    public static String SETTINGS_PREFS = "settingsPreferences";
    public static String DEBUG_KEY = "debug";
    public static String ENDPOINT_KEY = "endpoint";

    private Toolbar toolbar;
    private LinearLayout deleteCreditsLayout;
    private LinearLayout endPointLayout;
    private FrameLayout creditsLayout;
    private Switch endPointSwitch;

    /**
     * Loaded from DEBUG_KEY in onCreate; while true, taps on the version text are ignored.
     */
    private boolean isOnDebug = false;
    //DEBUG
    private int clicksOnVersion = 0;
    /**
     * Start of the current tap window in epoch millis; 0 means no window has started yet.
     */
    private long lastClickVersionMillis = 0;

    //firebase
    private FirebaseFirestore db;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set whenever the endpoint or debug preference is written, and handed back to the caller on
     * close.
     */
    private boolean devChanged = false;

    /**
     * Starts true so the delete-credits row works before the first connectivity broadcast arrives;
     * only checkConnection changes it.
     */
    private boolean isConnected = true;

    // Flag that tells if it's registered to receive network changes
    private boolean isConnectionReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_pick);
        //-----APPBARLAYOUT
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);

        }
        //fullscreen
        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //fb DB
        db = FirebaseFirestore.getInstance();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(AboutPickActivity.this);

        LinearLayout operatorsLayout = findViewById(R.id.operatorsLayout);
        operatorsLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileOperatorsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        });

        LinearLayout termsLayout = findViewById(R.id.termsLayout);
        termsLayout.setOnClickListener(v -> {
            Utils.openUrl(getResources().getString(R.string.terms_url), -1, this);
        });

        LinearLayout privacyLayout = findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(v -> {
            Utils.openUrl(getResources().getString(R.string.privacy_url), -1, this);
        });

        LinearLayout licensesLayout = findViewById(R.id.licensesLayout);
        licensesLayout.setOnClickListener(v -> {
            Utils.openUrl(getResources().getString(R.string.licenses_url), -1, this);
        });


        //debug
        SharedPreferences settingsPreferences = getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        isOnDebug = settingsPreferences.getBoolean(DEBUG_KEY, false);

        TextView copyrightTV = findViewById(R.id.copyrightTV);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The year is taken from the device clock when the screen is created, so it is not
        // refreshed while the screen stays open.
        copyrightTV.setText("\u00A9 Belnolor, " + getString(R.string.all_rights) + " " +year);
        if(getString(R.string.isCascais).equalsIgnoreCase("true")){
            copyrightTV.setVisibility(View.GONE);
        }

        TextView versionTV = findViewById(R.id.versionTV);
        versionTV.setOnClickListener(view -> {
            if(isOnDebug) return;
            long nowMillis = System.currentTimeMillis();
            // The window is anchored to the first tap, because lastClickVersionMillis is only
            // updated on a restart: taps at 0, 400, 800 ... 2400 ms make seven, but a tap 3001 ms
            // after the first resets the count to 1.
            if(lastClickVersionMillis == 0 || (nowMillis - lastClickVersionMillis) > 3000){
                //restart
                lastClickVersionMillis = nowMillis;
                clicksOnVersion = 1;
            }else{
                //within 3s click period
                ++clicksOnVersion;
            }
            // Exactly the seventh tap opens the dialog; an eighth tap in the same window does not
            // reopen it.
            if(clicksOnVersion == 7){
                Log.d("ProfileFragment", "DEBUG MODE ON");
                // Any earlier dialog under the same tag is removed first, so only one password
                // dialog exists at a time.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("debugDialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DebugDialogFragment debugDialogFragment = DebugDialogFragment.newInstance();
                // Not cancelable, so the dialog closes only through its own buttons, whose outcome
                // arrives in onPasswordEntered.
                debugDialogFragment.setCancelable(false);
                debugDialogFragment.setDebugDialogListener(AboutPickActivity.this);
                debugDialogFragment.show(ft, "debugDialog");
            }
        });
        endPointLayout = findViewById(R.id.endPointLayout);
        // Developer rows follow the persisted debug flag when the screen opens.
        endPointLayout.setVisibility(isOnDebug ? View.VISIBLE : View.GONE);
        endPointSwitch = findViewById(R.id.endPointSwitch);
        endPointSwitch.setChecked(settingsPreferences.getBoolean(ENDPOINT_KEY, false));
        // Turning the switch off asks for confirmation before anything is saved; turning it on
        // saves at once.
        endPointSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked == false){
                // confirm before leaving developer mode
                String [] options = new String[]{getString(R.string.yes), getString(R.string.cancel)};
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
                alert.setCancelable(false);
                alert.setTitle(getString(R.string.leave_developer_mode));
                alert.setMessage(getString(R.string.are_you_sure));
                // isChecked is false in this branch, so both ENDPOINT_KEY and DEBUG_KEY are stored
                // false and the developer rows are hidden.
                alert.setPositiveButton(options[0],(dialog, which) -> {
                    endPointLayout.setVisibility(View.GONE);
                    deleteCreditsLayout.setVisibility(View.GONE);
                    isOnDebug = false;
                    SharedPreferences.Editor editor = settingsPreferences.edit();
                    editor.putBoolean(ENDPOINT_KEY, isChecked);
                    editor.putBoolean(DEBUG_KEY, isChecked);
                    editor.commit();
                    devChanged = true;
                });
                // Re-checking the switch fires this listener again with true, so the else branch
                // runs and stores ENDPOINT_KEY true and sets devChanged.
                alert.setNegativeButton(options[1], (dialog, which) -> {
                    endPointSwitch.setChecked(true);
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }else{
                // Any switch-on counts as a change for the caller, even if the stored value was
                // already true.
                devChanged = true;
                SharedPreferences.Editor editor = settingsPreferences.edit();
                editor.putBoolean(ENDPOINT_KEY, isChecked);
                editor.commit();
            }
        });

        // The switch listener above uses this field, which is safe because that listener runs only
        // on user interaction after onCreate has assigned it.
        deleteCreditsLayout = findViewById(R.id.deleteCreditsLayout);
        deleteCreditsLayout.setVisibility(isOnDebug ? View.VISIBLE : View.GONE);
        deleteCreditsLayout.setOnClickListener(v -> {
            // When offline, the tap does nothing and shows no message.
            if(isConnected) {
                RESTListener listener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse message) {
                        Log.d(TAG, "SUCCESS ON " + message.getRestCall() + " CALL");
                        JSONObject response = message.getResponse();
                        // Skips the toasts if the activity no longer has an application context.
                        if (getApplicationContext() == null) return;
                        // The status check ignores case, so "OK" and "ok" both count as success;
                        // any other value, or a missing status, shows "Error".
                        if (response.optString("status").toLowerCase().equals("ok")){

                            Toast.makeText(AboutPickActivity.this, R.string.credits_deleted_msg, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(AboutPickActivity.this, "Error", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse message) {
                    }

                    @Override
                    public void onError(String restCall, VolleyError message, String reason, Exception e) {
                        Toast.makeText(AboutPickActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }
                };

                // Posts an empty JSON body to the credits/delete path of the platform URL; the
                // outcome is only shown to the user as a toast.
                CommunicationUtils.makePostCallToPlatform(this, listener, new JSONObject(),
                        WSConstants.getInstance().getBelnolorUrl(this) + "/credits/delete",
                        5000, 0, String.valueOf(System.currentTimeMillis()));
            }
        });

        // On NameNotFoundException the version text keeps its layout value.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version =  packageInfo.versionName;
            versionTV.setText(getString(R.string.version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //delete
        LinearLayout deleteLayout = findViewById(R.id.deleteLayout);
        deleteLayout.setOnClickListener(view -> {
            // The bundle carries the slide-up enter animation for the delete-account screen.
            ActivityOptions options = ActivityOptions
                    .makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none);
            Bundle bundle = options.toBundle();
            Intent intent = new Intent(this, DeleteAccountActivity.class);
            startActivity(intent, bundle);
        });
    }

    /**
     * Runs on each connectivity broadcast while registered and re-evaluates isConnected.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger","getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * Connected means the mobile or Wi-Fi network reports CONNECTED; any exception is printed and
     * leaves isConnected unchanged.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {

                // Only a change from offline to online is logged; staying online changes nothing.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                //Wait 5 s to check for connection again
                Handler handler = new Handler();
                // While offline, the check repeats every 5 s through this self-posting runnable
                // and stops once a network is connected.
                handler.postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button closes with RESULT_OK and reports devChanged, the same as the back button.
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("devChanged", devChanged);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the password dialog's verdict. A correct password turns debug on, shows both
     * developer rows and persists DEBUG_KEY. A wrong one shows an error dialog and leaves
     * everything as it was.
     */
    @Override
    public void onPasswordEntered(boolean isOk) {
        Log.d("PROFILE FRAGMENT", "IS OK:" + isOk);
        if(isOk){
            isOnDebug = true;
            endPointLayout.setVisibility(View.VISIBLE);
            deleteCreditsLayout.setVisibility(View.VISIBLE);
            SharedPreferences settingsPreferences = getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settingsPreferences.edit();
            editor.putBoolean(DEBUG_KEY, true);
            editor.commit();
            // Checking the switch fires its listener, which stores ENDPOINT_KEY true and marks
            // devChanged.
            endPointSwitch.setChecked(true);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setTitle(R.string.developer_error_title).setMessage(R.string.developer_error_message).setPositiveButton(R.string.ok, (dialog, id) -> { });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The flag keeps registration and unregistration paired across resume and pause, so the
        // receiver is never registered twice or unregistered while not registered.
        if(!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Back closes the screen with RESULT_OK and the devChanged extra, like the up button.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("devChanged", devChanged);
        setResult(RESULT_OK, intent);
        finish();
    }
}
