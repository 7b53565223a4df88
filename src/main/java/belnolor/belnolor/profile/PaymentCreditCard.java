/*
 * Adds a credit card as a payment method by posting a request to a URL from the arguments and
 * showing the returned HTML page in a JavaScript-enabled WebView. Before posting it fetches a push
 * token, from Firebase Messaging when Google Play services are available or from HMS otherwise,
 * and adds it to the request body. The outcome arrives as a local broadcast whose "Token" extra
 * either reports success, which notifies the host PaymentMethodListener and closes the screen, or
 * an error, which offers a retry dialog that repeats the token fetch and post. The receiver is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package belnolor.belnolor.profile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.firebase.PickFirebaseMessagingService;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;

public class PaymentCreditCard extends Fragment {

    /**
     * url is the POST target read from the "url" argument and reused on every retry.
     */
    private String url = "", CardToken = "";
    private ProgressBar progressBar;
    private TextView textProgressBar;
    private ConstraintLayout containerLoading;
    private WebView webView;
    private JSONObject bodyObject;
    private Toolbar toolbar;
    LocalBroadcastManager bManager;
    public static final String INTENT_FROM_PROFILE = "receive_profile";
    public static final String INTENT_FROM_EXPLORE = "receive_explore";
    /**
     * Local broadcast action that delivers the card result in a "Token" extra.
     */
    public static final String RECEIVE_JSON = "teste";
    private String idToken;
    private Context context;
    FragmentManager fm;
    Payment_Method_Firebase paymentMethod;
    private FirebaseAnalytics firebaseAnalytics;
    PickFirebaseMessagingService pickFirebaseMessagingService;
    private DefaultDialogFragment defaultDialogFragment;
    private PaymentMethodListener mCallback;

    private static final String TAG = "PaymentCreditCard";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.activity_payment_credit_card, container, false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        webView = v.findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.basic_200));
        containerLoading = v.findViewById(R.id.containerLoading);
        progressBar = v.findViewById(R.id.progress_bar);
        textProgressBar = v.findViewById(R.id.progress_bar_message);

        Bundle b = getArguments();
        if(b!=null) {
            url = b.getString("url");
        }

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener((
                (View view) -> getParentFragmentManager().popBackStackImmediate()
        ));


        // Registered on every view creation and removed in onDestroyView, so each view has exactly
        // one receiver.
        bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_JSON);
        bManager.registerReceiver(bReceiver, intentFilter);

        Log.d("URL", url);
        Log.d("Language", Locale.getDefault().getLanguage());
        webView.getSettings().setJavaScriptEnabled(true);

        // Starts the token fetch and POST; the page appears only once the server responds.
        startWebView(url);
        return v;
    }

    /**
     * Held as a field so the same receiver instance is registered and later unregistered.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {
                String text = intent.getStringExtra("Token");
                Log.d("CardToken RECEIVED", text);
                Bundle bundle = new Bundle();
                bundle.putString("where", "profile");
                bundle.putString("method", "Credit Card");
                // The analytics event is logged for every broadcast of this action, before the
                // token text is checked, and always tags the source as the profile screen.
                firebaseAnalytics.logEvent("paymentMethod_added", bundle);

                try {
                    // Exactly "CardToken" means success: the host is told with a null method, then
                    // the screen closes; "Error" shows the retry dialog and any other text does
                    // nothing. Exceptions from either step are logged and dropped.
                    if(text.equals("CardToken")) {
                        mCallback.onPaymentMethodAdded(null);
                        getParentFragmentManager().popBackStackImmediate();

                    } else {
                        if (text.equals("Error")) {
                            showPaymentNotConfirmed();
                        } else if(text.equals("Error")) {
                            showPaymentNotConfirmed();
                        }
                    }
                } catch (Exception e) { Log.d("Error", String.valueOf(e)); }
            }
        }
    };

    /**
     * Builds the failure dialog from a custom layout whose buttons are wired by hand after show(),
     * so the dialog's own button handling is not used.
     */
    private void showPaymentNotConfirmed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        View v = getLayoutInflater().inflate(R.layout.credit_card_fail_dialog, null);
        dialog.setView(v);

        TextView posBtn = v.findViewById(R.id.posBtn);
        //Message
        TextView message = v.findViewById(R.id.messageTV);
        message.setText(R.string.error_ocurred_message);
        posBtn.setText(R.string.try_again);

        TextView negBtn = v.findViewById(R.id.negBtn);
        negBtn.setText(R.string.cancel);
        dialog.setView(v);

        final AlertDialog builder = dialog.create();
        try {
            // show() throws BadTokenException when the activity's window is gone; the dialog is
            // then simply not shown.
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Error", String.valueOf(e));
        }

        // Retry reruns the whole flow, fetching a fresh push token and posting again to the same
        // url.
        posBtn.setOnClickListener(v12 -> {
            builder.dismiss();
            startWebView(url);
        });

        negBtn.setOnClickListener(v1 -> {
            // Hides the soft keyboard before leaving, only while the activity is still alive.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            builder.dismiss();
            // Popping on a destroyed fragment manager would throw IllegalStateException, so
            // closing is skipped in that case.
            if (!getParentFragmentManager().isDestroyed()) {
                getParentFragmentManager().popBackStackImmediate();
            }
        });
    }

    private void startWebView(String url) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading: ");
                // Returning false lets the WebView load every navigation itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the spinner and its text are hidden; containerLoading keeps its visibility.
                progressBar.setVisibility(View.GONE);
                textProgressBar.setVisibility(View.GONE);
            }
        });
        checkCreditCardMode();
    }

    /**
     * Posts bodyObject to url and renders the response body in the WebView; called from both token
     * paths, once per fetched token.
     */
    public void getCaptureCard(JSONObject bodyObject) {
        // A failed request offers the same retry dialog as a failed capture, unless the screen is
        // already gone.
        CommunicationUtils.makePostCallToWebService(getContext(), new RESTListener() {
            @Override
            public void onError(String requestId, VolleyError error, String errorLine, Exception excpection) {
                if (isAdded())
                    showPaymentNotConfirmed();
            }

            @Override
            public void onResponse(WSResponse response) {
                String HTML = response.getResponseString();
                // The HTML is base64-encoded because loadData treats '#' and '%' in unencoded data
                // specially, which could cut off or corrupt the page.
                webView.loadData(Base64.encodeToString(HTML.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                Log.d("HTML CONTENT", HTML);
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, bodyObject, url, 5000, 1, String.valueOf(System.currentTimeMillis()));
    }

    private void checkCreditCardMode() {
        // A detached fragment has no context, and then no request is sent at all.
        if (getContext() != null) {
            // Request body: device language, the CARD channel and the production flag from
            // WSConstants; fcmToken is added once a token is known.
            JSONObject obj = new JSONObject();
            boolean prodMode = WSConstants.getInstance().isProduction(getContext());

            try {
                obj.put("lang", Locale.getDefault().getLanguage());
                obj.put("channel", "CARD");
                obj.put("isProduction", prodMode);

                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // A result of 0 is ConnectionResult.SUCCESS, meaning Play services are usable.
                boolean hasGooglePlayServices = (googleApiAvailability.isGooglePlayServicesAvailable(getContext()) == 0);

                if (hasGooglePlayServices) {
                    // The token arrives asynchronously and the POST is sent only from this success
                    // callback, so a failed fetch sends no request and nothing is loaded.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {
                        (Firebase_DAL.getInstance()).checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), s, false, getContext());
                        try {
                            obj.put("fcmToken", s);
                            getCaptureCard(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).addOnFailureListener(e -> {
                    });
                } else {
                    HuaweiApiAvailability huaweiApiAvailability = HuaweiApiAvailability.getInstance();
                    boolean huaweiPlatformOk = (huaweiApiAvailability.isHuaweiMobileServicesAvailable(getContext()) == 0);

                    // When neither Play services nor HMS is available, no token is fetched and
                    // nothing is loaded.
                    if (huaweiPlatformOk) {
                        getToken(obj);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void getToken(JSONObject obj) {
        // HmsInstanceId.getToken blocks, so it runs on a new thread; getCaptureCard is therefore
        // also called from that thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(getContext()).getString("client/app_id");
                    Log.d("APPI ID", appId.toString());
                    String token = HmsInstanceId.getInstance(getContext()).getToken(appId, "HCM");
                    Log.i(TAG, "get token finished");

                    // An empty token sends no request; an ApiException from the fetch is only
                    // logged.
                    if (!TextUtils.isEmpty(token)) {
                        try {
                            obj.put("fcmToken", token);
                            (Firebase_DAL.getInstance()).checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, true, getContext());
                            getCaptureCard(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so results are not delivered to a destroyed
        // view.
        bManager.unregisterReceiver(bReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast when the host does not implement PaymentMethodListener, which receives
            // the success notice.
            mCallback = (PaymentMethodListener) context;

        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement PaymentMethodListener");
        }
    }
}
