/*
 * Hosts a card-entry page in a WebView during checkout. On view creation it reads the target url
 * and whichever checkout object came in the arguments, then registers a local broadcast receiver.
 * Next it builds a request body with the language, channel, production flag and a push token (from
 * Firebase Messaging when Google Play services are available, otherwise from HMS), posts it to the
 * url, and loads the returned HTML. A broadcast whose Token extra is "CardToken" opens
 * ChoosePaymentMethod, handing over the first checkout object present. The receiver is registered
 * in onCreateView and unregistered in onDestroyView, so it lives only as long as the view.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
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
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.trip.ChoosePaymentMethod;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;

public class AddNewCreditCard extends Fragment {

    private static String TAG = "AddNewCreditCard";
    private Toolbar toolbar;
    /**
     * Read from the "url" argument. Used both for the card-capture POST and again when the user
     * retries from the failure dialog.
     */
    private String url = "";
    /**
     * Only one of these five is forwarded. The receiver checks booking, route, pass, park and
     * trevo in that order and takes the first that is non-null.
     */
    private Booking_DTO booking;
    private Route_DTO route;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;
    private Product_DTO trevoCheckout;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView textProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    LocalBroadcastManager bManager;
    FragmentManager fm;
    private DefaultDialogFragment defaultDialogFragment;
    private JSONObject bodyObject;

    private String CardToken = "";
    /**
     * Action this fragment listens for. A sender must broadcast through LocalBroadcastManager with
     * exactly this action and a "Token" extra.
     */
    public static final String RECEIVE_JSON = "teste";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.activity_add_new_credit_card, container, false);

        webView = root.findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.basic_200));
        progressBar = root.findViewById(R.id.progress_bar);
        textProgressBar = root.findViewById(R.id.progress_bar_message);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }

        if (getArguments().containsKey("routeAddCardBooking")) {
            // Booking and route arrive as JSON strings and are rebuilt by anonymous subclasses
            // whose initializer calls decode. A parse error is only printed, and the object still
            // exists, so a failed decode still makes booking or route non-null and wins the
            // forwarding order.
            booking = new Booking_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardBooking")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};
        }

        if (getArguments().containsKey("routeAddCardRoute")) {
            route = new Route_DTO() {{
                try {
                    decode(new JSONObject(getArguments().getString("routeAddCardRoute")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};
        }

        if (getArguments().containsKey("routeAddCardPass")) {
            // Pass, park and trevo checkouts arrive as Parcelables and are kept as given.
            passCheckout = getArguments().getParcelable("routeAddCardPass");
        }

        if (getArguments().containsKey("routeAddCardPark")) {
            parkCheckout = getArguments().getParcelable("routeAddCardPark");
        }

        if (getArguments().containsKey("routeAddCardTrevo")) {
            trevoCheckout = getArguments().getParcelable("routeAddCardTrevo");
        }

        toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStackImmediate();
        });

        // Registered through the local manager, so only broadcasts sent inside this app's process
        // with RECEIVE_JSON reach bReceiver. It must be registered again each time the view is
        // created, because onDestroyView removes it.
        bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVE_JSON);
        bManager.registerReceiver(bReceiver, filter);

        Log.d("URL", url);
        Log.d("Language", Locale.getDefault().getLanguage());

        // Scripts are turned on before startWebView, so every page loaded afterwards runs with
        // JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        startWebView(url);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the single registration made in onCreateView, so repeated view creations never
        // leave stale receivers pointing at a destroyed view.
        bManager.unregisterReceiver(bReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Failure dialog: "try again" calls startWebView, which rebuilds the body, fetches a token and
     * posts again, while cancel pops this screen off the back stack.
     */
    private void showPaymentNotConfirmed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = getLayoutInflater().inflate(R.layout.credit_card_fail_dialog, null);
        builder.setView(view);

        TextView posButton = view.findViewById(R.id.posBtn);
        TextView message = view.findViewById(R.id.messageTV);
        message.setText(R.string.payment_not_confimed_title);
        posButton.setText(R.string.try_again);

        TextView negButton = view.findViewById(R.id.negBtn);
        negButton.setText(R.string.cancel);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // show() can throw BadTokenException when the window's token is no longer valid. It is
        // caught and logged, so the button listeners are still attached, but no dialog appears.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Error", String.valueOf(e));
        }

        posButton.setOnClickListener(v -> {
            dialog.dismiss();
            startWebView(url);

        });

        negButton.setOnClickListener(v -> {
            dialog.dismiss();
            getFragmentManager().popBackStackImmediate();
        });

    }

    /**
     * Installs a fresh client each time, then starts the token and POST sequence. The page itself
     * is loaded later by getCaptureCard, from the url field.
     */
    private void startWebView(String url) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("PaymentCreditCard", "shouldOverrideUrlLoading: ");

                // Returning false lets the WebView load every navigation itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hides the loading indicator when any page finishes, including the HTML loaded
                // from the POST response.
                progressBar.setVisibility(View.GONE);
                textProgressBar.setVisibility(View.GONE);
            }
        });

        checkCreditCardMode();
    }

    /**
     * Posts the body to url and shows the response string as HTML. A failure offers the retry
     * dialog, unless the screen is already gone.
     */
    public void getCaptureCard(JSONObject json) {
        CommunicationUtils.makePostCallToWebService(getContext(), new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                String data = response.getResponseString();
                // The HTML is Base64-encoded from its UTF-8 bytes and loaded with the "base64"
                // encoding, so loadData neither reads characters such as '#' or '%' as URL syntax
                // nor garbles non-ASCII text.
                webView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                Log.d("HTML CONTENT", data);
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String action, VolleyError volleyError, String message, Exception exception) {
                // getLayoutInflater and getFragmentManager need an attached fragment, so the
                // dialog is skipped once the fragment is no longer added.
                if (isAdded())
                    showPaymentNotConfirmed();
            }

        }, json, url, 5_000, 1, String.valueOf(System.currentTimeMillis()));
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {
                String receivedToken = intent.getStringExtra("Token");

                Log.d("CardToken RECEIVED", receivedToken);

                Bundle bundleFirebase = new Bundle();
                bundleFirebase.putString("where", "checkout");
                bundleFirebase.putString("method", "Credit Card");
                // Logged for every broadcast with this action, before the token value is checked,
                // so the event is recorded even when no navigation follows.
                mFirebaseAnalytics.logEvent("paymentMethod_added", bundleFirebase);

                try {
                    // Only the exact string "CardToken" moves on to payment selection. A missing
                    // extra makes receivedToken null, so equals throws NullPointerException, which
                    // the catch below logs.
                    if (receivedToken.equals("CardToken")) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment fragmentPayment = new ChoosePaymentMethod();
                        Bundle bundle = new Bundle();
                        // If every checkout field is null, ChoosePaymentMethod receives an empty
                        // bundle.
                        if (booking != null)
                            bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
                        else if (route != null)
                            bundle.putString("chooseRoutePayment", route.getJSONObject().toString());
                        else if (passCheckout != null)
                            bundle.putParcelable("choosePassPayment", passCheckout);
                        else if (parkCheckout != null)
                            bundle.putParcelable("chooseParkPayment", parkCheckout);
                        else if (trevoCheckout != null)
                            bundle.putParcelable("chooseTrevoPayment", trevoCheckout);
                        fragmentPayment.setArguments(bundle);
                        // Replaces the content of root_frame and adds the change to the back
                        // stack, so pressing back returns to this card screen.
                        transaction.replace(R.id.root_frame, fragmentPayment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                } catch (Exception e) {
                    Log.d("Error", String.valueOf(e));
                }
            } else if (CardToken.equals("Error")) {
                showPaymentNotConfirmed();
            }
        }
    };

    /**
     * Google Play services are checked first, so a device with both services takes the Firebase
     * path. A device with neither sends no request, and the WebView stays on its loading state.
     */
    private void checkCreditCardMode() {

        JSONObject bodyObject = new JSONObject();
        boolean isProduction = WSConstants.getInstance().isProduction(getContext());
        try {
            bodyObject.put("lang", Locale.getDefault().getLanguage());
            bodyObject.put("channel", "CARD");
            bodyObject.put("isProduction", isProduction);
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                // The token arrives asynchronously, so the POST runs only in the success callback.
                // On failure nothing further happens: no request and no dialog.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {

                    // getCurrentUser() is dereferenced, so a signed-in Firebase user is required.
                    // The flag passed here is false, while the HMS path passes true.
                    Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, false, getContext());

                    try {
                        bodyObject.put("fcmToken", token);
                        getCaptureCard(bodyObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).addOnFailureListener(e -> {
                });
            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                getToken(bodyObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the HMS token lookup on a new background thread. getCaptureCard is then called from
     * that same thread, not from the main thread.
     */
    private void getToken(JSONObject bodyObject) {
        new Thread() {
            @Override
            public void run() {

                try {
                    // read from agconnect-services.json
                    String appId = AGConnectServicesConfig.fromContext(getContext()).getString("client/app_id");
                    // Uses the app id read from the services config, together with the "HCM"
                    // scope, to request the push token.
                    String token = HmsInstanceId.getInstance(getContext()).getToken(appId, "HCM");
                    Log.i(TAG, "get token succeeded");

                    // send the token to your app server.
                    if (!TextUtils.isEmpty(token)) {
                        try {
                            bodyObject.put("fcmToken", token);
                            Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, true, getContext());
                            getCaptureCard(bodyObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ApiException e) {
                    // A failed token request is only logged, so the user sees no dialog and no
                    // page.
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }
}
