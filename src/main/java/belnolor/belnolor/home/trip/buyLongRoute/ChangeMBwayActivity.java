/*
 * Hosts a PaymentMethodFragment for the payment method whose id arrives in the launching intent,
 * and reports back to the caller through the activity result. Adding a method gives RESULT_OK with
 * its id under "payment_ID". Closing gives a plain RESULT_CANCELED, and deleting gives
 * RESULT_CANCELED with DELETED_ACTION set as the intent action. Between onResume and onPause, a
 * broadcast receiver listens for connectivity changes and updates isConnected, which
 * isWifiConnected reports. The bottom sheet's negative button opens MBWayInfoActivity.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.MBWayInfoActivity;
import belnolor.belnolor.profile.PaymentMethodCreditCardFragment;
import belnolor.belnolor.profile.PaymentMethodFragment;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

public class ChangeMBwayActivity extends AppCompatActivity
        implements
        PaymentMethodListener,
        SimpleBottomSheetDialog.SimpleBottomSheetListener {

    /**
     * Set as the action of the result intent so the caller can tell a deletion from a plain
     * cancel, since both use RESULT_CANCELED.
     */
    public static final String DELETED_ACTION = "deletedAction";

    PaymentMethodFragment fragment;

    /**
     * Starts as true, so until the first check runs the screen treats itself as online.
     */
    private boolean isConnected = true;

    /**
     * Each connectivity broadcast triggers a fresh check of the mobile and Wi-Fi state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    private boolean isConnectionReceiverRegistered = false;

    /**
     * The device counts as offline only when neither mobile nor Wi-Fi is CONNECTED. While offline,
     * the check reposts itself every 5000 ms until one of them connects. Any exception, for
     * example a null NetworkInfo for an unsupported network type, is printed and leaves
     * isConnected unchanged.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                    CONNECTIVITY_SERVICE);
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED
                    && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                Handler handler = new Handler();
                handler.postDelayed(this::checkConnection, 5000);
            } else {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_mbway);

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction trans = fragMan.beginTransaction();


        fragment = new PaymentMethodFragment();

        // The id is read under the PaymentMethodCreditCardFragment key and passed on under the
        // PaymentMethodFragment key, so the launcher must use the former. If the extra is absent,
        // null is passed through.
        String paymentMethodId = getIntent().getStringExtra(PaymentMethodCreditCardFragment.ID_EXTRA);

        Bundle args = new Bundle();
        args.putString(PaymentMethodFragment.ID_EXTRA, paymentMethodId);
        fragment.setArguments(args);

        trans.replace(R.id.root_frame_mbway, fragment);
        trans.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag prevents registering twice. Together with onPause, it keeps the receiver active
        // only while the activity is resumed.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            // Clearing the flag first lets the next onResume register the receiver again.
            unregisterReceiver(receiver);
        }
    }


    @Override
    public void onPaymentMethodAdded(Payment_Method_Firebase paymentMethod) {
        // Returns the new method's id to the caller before finishing.
        Intent output = new Intent();
        output.putExtra("payment_ID", paymentMethod.getId());
        setResult(RESULT_OK, output);
        finish(); // Close activity
        // Called after finish so the slide-out animation replaces the default exit transition;
        // every exit path here uses the same pair.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onAddPaymentMethodClose() {
        // A close without changes is reported as a plain cancel, with no result intent.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Clicks on a payment method are ignored on this screen.
     */
    @Override
    public void onPaymentMethodClicked(String paymentMethodId) {

    }

    @Override
    public void onPaymentMethodDeleted() {
        Intent output = new Intent();
        output.setAction(DELETED_ACTION);
        setResult(RESULT_CANCELED, output);
        finish(); // Close activity
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * This host supplies no toolbar to the fragment.
     */
    @Override
    public Toolbar getToolBar() {
        return null;
    }


    /**
     * Despite the name, this is true when either mobile or Wi-Fi is connected.
     */
    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    /**
     * The dialog cannot be cancelled by touching outside it, and its OK button only dismisses it.
     * Any failure while building or showing it is logged and swallowed.
     */
    @Override
    public void showNoConnectionDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getString(R.string.no_wifi_title));
            dialogBuilder.setMessage(getString(R.string.no_wifi));
            dialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            });
            dialogBuilder.create().show();
        } catch (Exception exception) {
            Log.d("ChangeMBwayActivity", "Exception on " + exception.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set on back, so the caller receives the default RESULT_CANCELED without
        // DELETED_ACTION.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onPositiveClick() {
        // Yes Button Clicked
    }

    /**
     * Opens MBWayInfoActivity on top of this screen with a slide-up animation; this activity stays
     * open underneath.
     */
    @Override
    public void onNegativeClick() {


        Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle();
        Intent intent = new Intent(this, MBWayInfoActivity.class);
        startActivity(intent, bundle);
    }
}
