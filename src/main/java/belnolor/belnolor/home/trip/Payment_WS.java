/*
 * Runs two payment flows and reports every outcome through one PaymentListener. In the
 * phone-wallet flow, makePayment calls getMerchantAlias, which posts to the platform, and
 * sendMerchantAliasToMBway then hands an InAppOperation to the SDK. handleMBwayresponse takes the
 * SDK's result, and finalizePayment settles it on the platform; the alias, operation id and first
 * timestamp wait in fields between these steps. In the card flow, makeSplitPayment calls
 * doVivaPayment, which either completes at once or asks the listener to redirect, and
 * confirmVivaPayment finishes it with the charge token. Finalized requests are also written to a
 * private SharedPreferences file, so cancelOperation can cancel them later even when nothing is
 * held in memory.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.gardavo.InAppOperation;
import com.gardavo.MBWAYPurchaseResponse;
import com.gardavo.GardaVo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.trip.dtos.PaymentDetails_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWalletPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWallet_DTO;
import belnolor.belnolor.utils.Utils;

public class Payment_WS {

    /**
     * Name of the private preferences file shared by saveLastOperation, cleanLastOperation,
     * cancelOperation and the archive helpers. It holds the key "lastOperation" (one JSON string)
     * and the key "operations" (a string set).
     */
    public static String PAYMENT_OPERATIONS_PREFS = "paymentPreferences";
    /**
     * The three phone-wallet endpoints hang off the platform base URL from WSConstants. Each
     * response listener compares getRestCall() with the same builder, so the request and the check
     * must produce the identical string or the response is ignored.
     */
    private final static String getUrlCreateMerchantAlias(Context context) {
        WSConstants wsConstants = WSConstants.getInstance();
        return wsConstants.getBelnolorUrl(context) + "/mbway/createMerchantAlias";
    }
    private final static String getUrlRequestFinOp(Context context) {
        WSConstants wsConstants = WSConstants.getInstance();
        return wsConstants.getBelnolorUrl(context) + "/mbway/requestFinancialOperation";
    }
    private final static String getUrlCancelOperation(Context context) {
        WSConstants wsConstants = WSConstants.getInstance();
        return wsConstants.getBelnolorUrl(context) + "/mbway/cancelOperation";
    }

    /**
     * The two card endpoints hang off the credit_card_url string resource rather than WSConstants,
     * so they follow the app's resources and not the platform setting.
     */
    private final static String getUrlVivaPayment(Context context) {
        return context.getString(R.string.credit_card_url) + "/chargeCard";
    }

    private final static String getUrlConfirmVivaPayment(Context context) {
        return context.getString(R.string.credit_card_url) + "/confirmChargeCard";
    }

    /**
     * Single receiver for all callbacks of both flows. Every call site checks it for null, so with
     * no listener set, results are dropped silently.
     */
    private PaymentListener listener;

    public PaymentListener getListener() {
        return listener;
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    private String TAG = "Payment_WS";
    /**
     * Shared instance created by the first getInstance call. Its context and all per-payment
     * fields live as long as the process.
     */
    private static Payment_WS instance;
    private Context context;
    private MBWayPayment_DTO mbWayPaymentDTO;
    private VivaWalletPayment_DTO vivaWalletPaymentDTO;
    public FirebaseAnalytics firebaseAnalytics;

    /**
     * Set by sendMerchantAliasToMBway, alias after getMerchantAlias succeeds, and read back by
     * finalizePayment. They therefore describe only the most recent operation started on this
     * instance.
     */
    private String alias, initialTimestamp, operId;

    /**
     * Body of the last finalizePayment request. cancelOperation posts it to the cancel endpoint in
     * preference to anything stored on disk.
     */
    JSONObject lastPaymentObject;

    /**
     * Public, so callers may also build separate instances; each keeps its own flow state but
     * shares the same preferences file.
     */
    public Payment_WS(Context context){
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * their argument. The check is not synchronized.
     */
    public static Payment_WS getInstance(Context context) {
        if(instance == null)
            instance = new Payment_WS(context);
        return instance;
    }

    /**
     * @param mbWayPaymentDTO Object from the class MBWayPayment_DTO
     */
    public void makePayment(MBWayPayment_DTO mbWayPaymentDTO){
        // The DTO must be stored before the alias request, because the asynchronous callbacks and
        // finalizePayment read it from this field.
        this.mbWayPaymentDTO = mbWayPaymentDTO;
        getMerchantAlias();
    }

    /**
     * @param vivaWalletPaymentDTO Object from the class VivaWalletPayment_DTO
     */
    public void makeSplitPayment(VivaWalletPayment_DTO vivaWalletPaymentDTO){
        // Stored so that confirmVivaPayment can resend the same amount and split list after a
        // redirect.
        this.vivaWalletPaymentDTO = vivaWalletPaymentDTO;
        doVivaPayment();
    }

    /**
     * Replaces each character that is not an ASCII letter, a digit or whitespace with one space,
     * so the length stays the same. For example, "Lisbon/Porto!" becomes "Lisbon Porto ". A null
     * description throws NullPointerException.
     */
    public static String cleanDescriptionForPayment(String description){
        return description.replaceAll("[^a-zA-Z0-9-\\s]", " ");
    }

    /**
     * Gets the current user token, then sends the request to get the merchant alias
     */
    public void getMerchantAlias(){
        // Needs a signed-in Firebase user: getCurrentUser() returning null throws here, before any
        // callback. getIdToken(true) forces a refreshed token, and the token goes in the body as
        // "user". A token failure reaches the listener as onComplete(false, "", null).
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(getTokenResult -> {
            // The timestamp uses the device's default time zone with its offset, and is formatted
            // fresh for this request only.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            dateFormat.setTimeZone(TimeZone.getDefault());
            JSONObject bodyObject = new JSONObject();
            try {
                bodyObject.put("user", getTokenResult.getToken());
                bodyObject.put("aliasName", mbWayPaymentDTO.getAliasName());
                bodyObject.put("posID", mbWayPaymentDTO.getPosID());
                bodyObject.put("timestamp", dateFormat.format(new Date()));
                bodyObject.put("newAliasName", mbWayPaymentDTO.getNewAliasName());
                // The production flag from WSConstants travels in the body, so the platform picks
                // its environment per request.
                bodyObject.put("isProduction", WSConstants.getInstance().isProduction(context));

                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        // Responses for other URLs are ignored, so a shared RESTListener path
                        // cannot trigger this branch by mistake.
                        if (response.getRestCall().equals(getUrlCreateMerchantAlias(context))) {
                            try {
                                // Code "0" means the platform returned an alias, under "token",
                                // which drives the SDK step. If "code" is missing, getString
                                // throws, the exception is only logged, and the listener never
                                // hears back.
                                if (response.getResponse().getString("code").equals("0")) {
                                    alias = response.getResponse().getString("token");
                                    sendMerchantAliasToMBway(alias);
                                } else if (response.getResponse().getString("code").equals("113") ||
                                        response.getResponse().getString("code").equals("104")) {
                                    // Codes "113" and "104" both map to onWrongPhoneNumber; any
                                    // other code is passed on as text inside onComplete(false,
                                    // ...).
                                    if (listener != null)
                                        listener.onWrongPhoneNumber();
                                } else {
                                    if (listener != null)
                                        listener.onComplete(false, "GET MERCHANT ALIAS ERROR WITH CODE: " +
                                                response.getResponse().getString("code"), null);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {
                        // Transport failures report Volley's message, or "" when no VolleyError
                        // object is present.
                        if (listener != null)
                            listener.onComplete(false, error != null ? error.getMessage() : "", null);
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {
                    }
                }, bodyObject, getUrlCreateMerchantAlias(context), 5000, 1,String.valueOf(System.currentTimeMillis()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).addOnFailureListener(e -> {
            if (listener != null)
                listener.onComplete(false, "", null);
        });
    }

    /**
     * Builds the InAppOperation object with the merchant alias and sends it to the SDK.
     * @param alias Merchant Alias
     */
    private void sendMerchantAliasToMBway(String alias){
        // Same pattern and zone as the alias request, but here the offset is rewritten for the SDK
        // by the regex below. Groups 1 and 2 capture "+01" and "00" from "+0100". A value that
        // already reads "+01:00" does not match and passes through unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Kept in a field because finalizePayment sends it back as "initialTimestamp" alongside a
        // fresh "timestamp".
        // ZZZZZ writes "+01:00" on Android but "+0100" on a plain Java runtime; the MB WAY SDK takes only "+01:00".
        initialTimestamp = dateFormat.format(new Date()).replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        // Operation id is the current millisecond clock as a decimal string. finalizePayment sends
        // it back as "operID", and cancelOperation logs it.
        operId = String.valueOf(new Date().getTime());
        // The description is cleaned the same way finalizePayment cleans its "name". The fixed
        // arguments 10 and 157 are passed to the SDK unchanged.
        InAppOperation inAppOperation = new InAppOperation(initialTimestamp, alias,
                mbWayPaymentDTO.getAmount(),
                mbWayPaymentDTO.getCurrency(),
                10,
                157,
                mbWayPaymentDTO.getPosID(),
                cleanDescriptionForPayment(mbWayPaymentDTO.getDescription()),
                mbWayPaymentDTO.getMerchantName(),
                operId);

        // handlePayment returns a status synchronously. The message is logged before the status is
        // read, so the SDK must return a response object.
        MBWAYPurchaseResponse mbwayPurchaseResponse = GardaVo.handlePayment(context, inAppOperation,
                WSConstants.getInstance().isProduction(context));
        Log.d(TAG, mbwayPurchaseResponse.getMessage());
        // Status "002" maps to onMBWayNotInstalled and "102" to onComplete(false, message). Any
        // other status makes no callback from this method.
        if(mbwayPurchaseResponse.getStatus().equals("002")){
            if (listener != null)
                listener.onMBWayNotInstalled();
        }
        else if(mbwayPurchaseResponse.getStatus().equals("102")){
            if (listener != null)
                listener.onComplete(false, mbwayPurchaseResponse.getMessage(),null);
        }
    }

    /**
     * Handles the response received from the MBWay SDK
     * @param mbwayPurchaseResponse object with the data received
     */
    public void handleMBwayresponse(MBWAYPurchaseResponse mbwayPurchaseResponse){
        // The message may be null here, so it is replaced by "" before logging, because Log.d
        // rejects a null message.
        Log.d(TAG, mbwayPurchaseResponse.getMessage() != null ? mbwayPurchaseResponse.getMessage() : "");
        // Order matters: a successful and valid result yields the purchase token through
        // onHandlePayment. A successful but invalid one is checked first for an empty token, then
        // for status "113" and then "122". An unsuccessful one is checked only for "113" and
        // "122", and everything else falls through to onComplete(false, message).
        if(mbwayPurchaseResponse.isSuccess() && mbwayPurchaseResponse.isValidPayment()){
            if(listener != null) {
                listener.onHandlePayment(mbwayPurchaseResponse.getPurchaseToken());
            }
        }else if(mbwayPurchaseResponse.isSuccess()){
            //Check for a return error
            String purchaseToken = mbwayPurchaseResponse.getPurchaseToken();
            // An empty, null or literal "null" token counts as refused, the same test
            // finalizePayment applies before calling the server.
            if (purchaseToken == null || purchaseToken.equals("") || purchaseToken.equals("null")) {
                if (listener != null) {
                    listener.onPaymentRefused();
                }
            } else if(mbwayPurchaseResponse.getStatus().equals("113")){
                if (listener != null) {
                    listener.onWrongPhoneNumber();
                }
            } else if(mbwayPurchaseResponse.getStatus().equals("122")){
                if (listener != null) {
                    listener.onLimitExceeded();
                }
            } else{
                if(listener != null) {
                    listener.onComplete(false, mbwayPurchaseResponse.getMessage(), null);
                }
            }
        }else if(mbwayPurchaseResponse.getStatus().equals("113")){
            if (listener != null) {
                listener.onWrongPhoneNumber();
            }
        } else if (mbwayPurchaseResponse.getStatus().equals("122")) {
            if (listener != null) {
                listener.onLimitExceeded();
            }
        } else{
            if(listener != null) {
                listener.onComplete(false, mbwayPurchaseResponse.getMessage(), null);
            }
        }
    }

    /**
     * Requires makeSplitPayment to have stored the DTO first. The body carries cardToken, the
     * total amount and one {"amount", "walletID"} object per split entry. Two wallets therefore
     * give a splitList of two objects.
     */
    public void doVivaPayment() {
        try {
            JSONObject bodyObject = new JSONObject();

            bodyObject.put("cardToken", vivaWalletPaymentDTO.getCardToken());
            bodyObject.put("amount", vivaWalletPaymentDTO.getAmount());

            JSONArray splitTransactionJsonArray = new JSONArray();
            for (VivaWallet_DTO vivaWalletDTO : vivaWalletPaymentDTO.getSplitList()) {
                splitTransactionJsonArray.put(new JSONObject() {{
                    put("amount", vivaWalletDTO.getAmount());
                    put("walletID", vivaWalletDTO.getWalletID());
                }});
            }
            bodyObject.put("splitList",splitTransactionJsonArray);

            // No Firebase token is sent on the card path; the card token in the body identifies
            // the payment.
            CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        // Only responses for the chargeCard URL are handled; the whole handler
                        // sits in one try, so any JSON error just logs.
                        if (response.getRestCall().equals(getUrlVivaPayment(context))) {
                            // Success is either "code" or "errorCode" equal to "0" or "000". For
                            // example, {"errorCode":"000","data":{...}} counts as success even
                            // without a "code" key.
                            if ((response.getResponse().has("code") && response.getResponse().getString("code").equals("0")
                                    || response.getResponse().has("code") && response.getResponse().getString("code").equals("000")) ||
                                    response.getResponse().has("errorCode") && (response.getResponse().getString("errorCode").equals("0") ||
                                    response.getResponse().getString("errorCode").equals("000"))) {
                                if (listener != null) {
                                    // A success response must carry a "data" object; without it
                                    // getJSONObject throws and the JSONException is only logged.
                                    final JSONObject dataObj = response.getResponse().getJSONObject("data");

                                    // Without a chargeToken the charge is final. A transactionId
                                    // gives a success with one operation built from data, and its
                                    // absence gives onCreditComplete(false, "No redirect").
                                    if (!dataObj.has("chargeToken")) {
                                        if (dataObj.has("transactionId")) {
                                            // The list holds exactly one Operation_DTO, filled by
                                            // fromVivaWallet from the response data and the
                                            // requested total amount.
                                            List<PaymentDetails_DTO.Operation_DTO> operations = new ArrayList<PaymentDetails_DTO.Operation_DTO>();
                                            operations.add(new PaymentDetails_DTO.Operation_DTO() {{
                                                fromVivaWallet(dataObj, vivaWalletPaymentDTO.getAmount());
                                            }
                                            });
                                            // The server "message" is optional; "" is logged and
                                            // reported when it is absent.
                                            Log.d("RESPONSE SERVER", response.getResponse().has("message") ? response.getResponse().getString("message") : "");
                                            listener.onCreditComplete(true,
                                                    response.getResponse().has("message") ?
                                                            response.getResponse().getString("message") : "", operations, null);
                                        } else {
                                            listener.onCreditComplete(false,
                                                    "No redirect", null, null);
                                        }
                                    } else {
                                        // A chargeToken means a further step is needed: the form
                                        // in redirectToACSForm, the token and a return URL go to
                                        // onRedirect, and confirmVivaPayment later completes the
                                        // charge with that token.
                                        if (dataObj.has("redirectToACSForm")) {
                                            final String chargeToken = dataObj.getString("chargeToken");
                                            final String body = dataObj.getString("redirectToACSForm");
                                            String sessionRedirectUrl;
                                            // The return URL comes from the server when given;
                                            // otherwise it is built as credit_card_url plus
                                            // "/3dsok".
                                            if (dataObj.has("sessionRedirectURL"))
                                                sessionRedirectUrl = dataObj.getString("sessionRedirectURL");
                                            else {
                                                sessionRedirectUrl = context.getString(R.string.credit_card_url) + "/3dsok";
                                            }
                                            // A form body that trims to "null", in any letter
                                            // case, is treated as no redirect and reported as a
                                            // failure.
                                            if (!body.trim().equalsIgnoreCase("null"))
                                                listener.onRedirect(body, chargeToken, sessionRedirectUrl);
                                            else
                                                listener.onCreditComplete(false,
                                                        "No redirect", null, null);
                                        }
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    // The error "data" object is read only when a "code" key
                                    // exists; for an errorCode-only response
                                    // Utils.getErrorTitleMessage gets null. Its result is passed
                                    // as the title array of onCreditComplete.
                                    JSONObject dataOfObj = null;
                                    if (response.getResponse().has("code")) {
                                        dataOfObj = response.getResponse().getJSONObject("data");
                                    }
                                    // The description ends with the "code" value, else the
                                    // "errorCode" value, else the text "null". For example,
                                    // {"errorCode":"X"} gives "DO RECURRING PAYMENT ERROR WITH
                                    // CODE: X".
                                    String[] message = Utils.getErrorTitleMessage(dataOfObj);
                                    listener.onCreditComplete(false, "DO RECURRING PAYMENT ERROR WITH CODE: " +
                                            (response.getResponse().has("code") ? response.getResponse().getString("code") :
                                                    response.getResponse().has("errorCode") ? response.getResponse().getString("errorCode") : "null"), null, message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {

                    if (listener != null)
                        listener.onCreditComplete(false, error != null ? error.getMessage() : "", null, null);
                }

                @Override
                public void onListResponse(WSListResponse response) { }
            }, bodyObject, getUrlVivaPayment(context), 20000, 0,
                    String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the stored amount and split list together with the given chargeToken, so the DTO
     * from makeSplitPayment must still be in place. A chargeToken such as the one doVivaPayment
     * hands to onRedirect fits here.
     */
    public void confirmVivaPayment(String chargeToken) {
        try {
            JSONObject bodyObject = new JSONObject();
            bodyObject.put("chargeToken", chargeToken);
            bodyObject.put("amount", vivaWalletPaymentDTO.getAmount());

            JSONArray splitTransactionJsonArray = new JSONArray();
            for (VivaWallet_DTO vivaWalletDTO : vivaWalletPaymentDTO.getSplitList()) {
                splitTransactionJsonArray.put(new JSONObject() {{
                    put("amount", vivaWalletDTO.getAmount());
                    put("walletID", vivaWalletDTO.getWalletID());
                }});
            }
            bodyObject.put("splitList",splitTransactionJsonArray);

            CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        // Uses the same success test as doVivaPayment, but there is no redirect
                        // branch: success requires a transactionId inside data.
                        if (response.getRestCall().equals(getUrlConfirmVivaPayment(context))) {
                            if ((response.getResponse().has("code") && response.getResponse().getString("code").equals("0")
                                    || response.getResponse().has("code") && response.getResponse().getString("code").equals("000") ||
                                    response.getResponse().has("errorCode") && (response.getResponse().getString("errorCode").equals("0") ||
                                            response.getResponse().getString("errorCode").equals("000")))) {
                                if (listener != null) {
                                    final JSONObject dataObj = response.getResponse().getJSONObject("data");
                                    // As in doVivaPayment, the single operation is built from the
                                    // response data and the stored total amount.
                                    if (dataObj.has("transactionId")) {
                                        List<PaymentDetails_DTO.Operation_DTO> operations = new ArrayList<PaymentDetails_DTO.Operation_DTO>();
                                        operations.add(new PaymentDetails_DTO.Operation_DTO() {{
                                                                                                   fromVivaWallet(dataObj, vivaWalletPaymentDTO.getAmount());
                                                                                               }
                                        });
                                        Log.d("RESPONSE SERVER", response.getResponse().has("message") ? response.getResponse().getString("message") : "");
                                        listener.onCreditComplete(true,
                                                response.getResponse().has("message") ?
                                                        response.getResponse().getString("message") : "", operations, null);
                                    } else {
                                        listener.onCreditComplete(false,
                                                "No transactionId", null, null);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    // Same error reporting as doVivaPayment, including the "DO
                                    // RECURRING PAYMENT" prefix and the title array from Utils.
                                    JSONObject dataOfObj = null;
                                    if (response.getResponse().has("code")) {
                                        dataOfObj = response.getResponse().getJSONObject("data");
                                    }
                                    String[] message = Utils.getErrorTitleMessage(dataOfObj);
                                    listener.onCreditComplete(false, "DO RECURRING PAYMENT ERROR WITH CODE: " +
                                            (response.getResponse().has("code") ? response.getResponse().getString("code") :
                                                    response.getResponse().has("errorCode") ? response.getResponse().getString("errorCode") : "null"), null, message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {

                    if (listener != null)
                        listener.onCreditComplete(false, error != null ? error.getMessage() : "", null, null);
                }

                @Override
                public void onListResponse(WSListResponse response) { }
            }, bodyObject, getUrlConfirmVivaPayment(context), 10000, 0,
                    String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finalizes the payment sending to the server all the info received from the MBWay SDK
     * @param purchaseToken purchase token received from the SDK
     */
    public void finalizePayment(String purchaseToken){
        // An empty, null or "null" token stops here with onPaymentRefused, and no server call or
        // saved operation is made.
        if(purchaseToken == null || purchaseToken.equals("") || purchaseToken.equals("null")){
            if (listener != null)
                listener.onPaymentRefused();
            return;
        }
        // Relies on the state left by sendMerchantAliasToMBway (alias, operId, initialTimestamp)
        // and on the stored mbWayPaymentDTO, so it must follow that step on the same instance.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(getTokenResult -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            dateFormat.setTimeZone(TimeZone.getDefault());
            JSONObject bodyObject = new JSONObject();
            try {
                bodyObject.put("user", getTokenResult.getToken());
                // The key is spelled "operID" here, and cancelOperation reads that same key back
                // when logging.
                bodyObject.put("operID", operId);
                bodyObject.put("name", cleanDescriptionForPayment(mbWayPaymentDTO.getDescription()));
                bodyObject.put("aliasName", alias);
                bodyObject.put("purchaseToken", purchaseToken);
                bodyObject.put("amount", mbWayPaymentDTO.getAmount());
                bodyObject.put("timestamp", dateFormat.format(new Date()));
                bodyObject.put("posID", mbWayPaymentDTO.getPosID());
                // Both timestamps are sent: the one given to the SDK earlier and a new "timestamp"
                // taken now.
                bodyObject.put("initialTimestamp", initialTimestamp);
                bodyObject.put("isProduction", WSConstants.getInstance().isProduction(context));

                // The operation is built before the request, reading the cleaned name and the
                // timestamp back from the body. Only the success callback hands it to the
                // listener.
                PaymentDetails_DTO.Operation_DTO operation = new PaymentDetails_DTO.Operation_DTO() {{
                    fromMBWay(bodyObject.getString("name"), alias, mbWayPaymentDTO.getAmount(), operId,
                            mbWayPaymentDTO.getPosID(), bodyObject.getString("timestamp"), purchaseToken,
                            initialTimestamp, getTokenResult.getToken());
                }};
                // Stored in memory and on disk before the POST, so cancelOperation can find this
                // request whatever the POST outcome and even after the process restarts.
                lastPaymentObject = bodyObject;
                //Save last operation on the shared preferences
                saveLastOperation(bodyObject);

                // Only code "0" or "000" confirms the payment. Any other code reaches the listener
                // as "PAYMENT DECLINED BY SERVER WITH CODE: " plus the code.
                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        if (response.getRestCall().equals(getUrlRequestFinOp(context))) {
                            try {
                                if(response.getResponse().getString("code").equals("0") || response.getResponse().getString("code").equals("000")){
                                    Log.d(TAG, "PAYMENT CONFIRMED");
                                    if(listener != null){
                                        listener.onComplete(true, "PAYMENT CONFIRMED",
                                                new ArrayList<PaymentDetails_DTO.Operation_DTO>(){{
                                            add(operation);
                                        }});
                                    }
                                }
                                else {
                                    Log.d(TAG, "PAYMENT DECLINED BY SERVER");
                                    if(listener != null){
                                        listener.onComplete(false, "PAYMENT DECLINED BY SERVER WITH CODE: " +
                                                response.getResponse().getString("code"), null);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {
                        // Network errors report Volley's message and leave the saved operation in
                        // place, so it can still be cancelled.
                        if(listener != null)
                            listener.onComplete(false, error != null ? error.getMessage() : "", null);
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }
                }, bodyObject, getUrlRequestFinOp(context), 5000, 0,String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).addOnFailureListener(e ->{
            if (listener != null)
                listener.onComplete(false, "", null);
        });
    }

    /**
     * Cancels the last payment operation on the server. When no operation is kept in memory, the
     * one stored in the shared preferences is used.
     */
    public void cancelOperation(){
        // Chooses what to cancel: first the in-memory lastPaymentObject, then the "lastOperation"
        // string in preferences, then the first entry of the archived "operations" set. Set
        // iteration order is unspecified, so "first" is arbitrary when several are archived.
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject lastOperationObject = lastPaymentObject;
            if(lastOperationObject == null) {
                // An empty string marks "no stored operation", which is also the default when the
                // key is missing.
                if (!operationsPreferences.getString("lastOperation", "").equals("")) {
                    lastOperationObject = new JSONObject(operationsPreferences.getString("lastOperation", ""));
                }else
                    lastOperationObject = getOperationsToCancel().get(0);

                // An operation loaded from disk is archived before the call, so it stays queued
                // until a successful cancel removes it.
                if (lastOperationObject.length() > 0) {
                    archiveOperationToCancel(lastOperationObject);
                }
            }
            // An empty JSON object sends no request and makes no callback.
            if(lastOperationObject.length() > 0) {
                // The stored finalize body is posted as-is, user token included. The local copy is
                // used so the callbacks log and remove exactly the object that was sent.
                JSONObject lastOperationObjectLocal = lastOperationObject;
                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        if (response.getRestCall().equals(getUrlCancelOperation(context))) {
                            try {
                                // The analytics event is logged on every response for this URL.
                                // Its "error" parameter carries the server code, or "serverCall"
                                // in onError.
                                Bundle firebaseEventParameters = new Bundle();
                                try {
                                    // A missing current user throws NullPointerException at the
                                    // first put. The exception is caught and the event is logged
                                    // with whatever parameters were already added.
                                    firebaseEventParameters.putString("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                    firebaseEventParameters.putString("operId", lastOperationObjectLocal.getString("operID"));
                                    firebaseEventParameters.putString("error", response.getResponse().getString("code"));
                                } catch (NullPointerException | JSONException nullPointerException) {
                                    nullPointerException.printStackTrace();
                                }
                                firebaseAnalytics.logEvent("cancelOperationResult", firebaseEventParameters);
                                // Success calls cleanLastOperation and then drops the object from
                                // the archive. Codes "404" and "999" get their own fixed messages,
                                // and any other code is appended to a generic decline message.
                                if (response.getResponse().getString("code").equals("000") || response.getResponse().getString("code").equals("0")) {
                                    cleanLastOperation();
                                    removeOperationToCancel(lastOperationObjectLocal);
                                    Log.d(TAG, "CANCEL PAYMENT CONFIRMED");
                                    if (listener != null)
                                        listener.onCancelOperation(true, "CANCEL PAYMENT OK");
                                } else if (response.getResponse().getString("code").equals("404")) {
                                    Log.d(TAG, "CANCEL PAYMENT INVALID JSON");
                                    if (listener != null)
                                        listener.onCancelOperation(false, "CANCEL PAYMENT INVALID JSON");
                                } else if (response.getResponse().getString("code").equals("999")) {
                                    Log.d(TAG, "CANCEL PAYMENT INTERNAL ERROR");
                                    if (listener != null)
                                        listener.onCancelOperation(false, "CANCEL PAYMENT INTERNAL ERROR");
                                } else {
                                    Log.d(TAG, "CANCEL DECLINED BY SERVER");
                                    if (listener != null)
                                        listener.onCancelOperation(false, "CANCEL DECLINED BY SERVER WITH CODE: " +
                                                response.getResponse().getString("code"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {
                        // Transport failures are logged with error "serverCall" and leave the
                        // stored operation untouched for a later retry.
                        Bundle firebaseEventParameters = new Bundle();
                        try {
                            firebaseEventParameters.putString("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            firebaseEventParameters.putString("operId", lastOperationObjectLocal.getString("operID"));
                            firebaseEventParameters.putString("error", "serverCall");
                        } catch (NullPointerException | JSONException nullPointerException) {
                            nullPointerException.printStackTrace();
                        }
                        firebaseAnalytics.logEvent("cancelOperationResult", firebaseEventParameters);
                        if (listener != null)
                            listener.onCancelOperation(false, error != null ? error.getMessage() : "");
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }
                }, lastOperationObject, getUrlCancelOperation(context), 5000, 0,String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the last operation in the shared preferences
     * @param lastOperationObject JSONObject with all the info of the last operation
     */
    private void saveLastOperation(JSONObject lastOperationObject){
        // Overwrites the one "lastOperation" entry; apply() updates the in-memory preferences at
        // once and writes to disk in the background.
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = operationsPreferences.edit();
        editor.putString("lastOperation", lastOperationObject.toString());
        editor.apply();
    }

    /**
     * Clears the payment shared preferences, removing the last operation
     */
    private void cleanLastOperation(){
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = operationsPreferences.edit();
        // clear() removes every key in this preferences file, the "operations" set included, not
        // only "lastOperation".
        editor.clear();
        editor.apply();
    }


    /**
     * Archives the operation, adding it to a shared preference with the other operations to cancel.
     * @param lastPaymentObject JSONObject with all the info of the payment
     */
    public void archiveOperationToCancel(JSONObject lastPaymentObject) {
        // Because clear() is applied before the put, the file ends up holding only the
        // "operations" set, and "lastOperation" is removed.
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = operationsPreferences.edit();
        editor.clear();
        Set<String> operations = operationsPreferences.getStringSet("operations", new HashSet<String>());
        // The set holds JSON strings, so an operation whose string is identical to one already
        // stored is kept only once.
        operations.add(lastPaymentObject.toString());
        editor.putStringSet("operations", operations);
        editor.apply();
    }

    /**
     * Fetches all the operations to cancel from the shared preference
     * @return ArrayList with JSONobjects with the operations to cancel
     */
    public ArrayList<JSONObject> getOperationsToCancel() {
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        ArrayList<JSONObject> operationsList = new ArrayList<JSONObject>();
        Set<String> operations = operationsPreferences.getStringSet("operations", new HashSet<String>());
        // Entries that fail to parse are logged and skipped. An empty or missing set gives an
        // empty list, and the order follows the set's iteration.
        for (String operation : operations) {
            try {
                operationsList.add(new JSONObject(operation));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return operationsList;
    }

    /**
     * Cleans all the operations to cancel from the shared preference
     */
    public void clearOperationsToCancel() {
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = operationsPreferences.edit();
        // clear() already drops every key in the file, so "lastOperation" disappears along with
        // the archive.
        editor.clear();
        editor.remove("operations");
        editor.apply();
    }

    /**
     * Removes an operation from the operations to cancel in the shared preference
     * @param lastPaymentObject JSONObject with all the info of the payment
     */
    public void removeOperationToCancel(JSONObject lastPaymentObject) {
        SharedPreferences operationsPreferences = context.getSharedPreferences(PAYMENT_OPERATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = operationsPreferences.edit();
        editor.clear();
        Set<String> operations = operationsPreferences.getStringSet("operations", new HashSet<String>());
        // Matching is by exact JSON string, so the object must serialize to the same text that
        // archiveOperationToCancel stored.
        if (operations.contains(lastPaymentObject.toString())) {
            operations.remove(lastPaymentObject.toString());
        }
        editor.putStringSet("operations", operations);
        editor.apply();
    }

    /**
     * The phone-wallet path reports through onComplete, and the card path through
     * onCreditComplete, whose title array is filled only on server error responses. Flow-specific
     * outcomes use the dedicated methods.
     */
    public interface PaymentListener {
        public void onComplete(Boolean success, String paymentDescription, List<PaymentDetails_DTO.Operation_DTO> operationList);

        public void onCreditComplete(Boolean success, String paymentDescription, List<PaymentDetails_DTO.Operation_DTO> operationList, String[] title);

        public void onWrongPhoneNumber();

        public void onLimitExceeded();

        public void onPaymentRefused();

        public void onMBWayNotInstalled();

        /**
         * Carries the SDK's purchase token; finalizePayment expects this token to settle the
         * payment.
         */
        public void onHandlePayment(String purchaseToken);

        void onCancelOperation(Boolean success, String paymentDescription);

        /**
         * Gets the form body, the charge token needed by confirmVivaPayment and the URL that ends
         * the redirect.
         */
        void onRedirect(String body, String chargeToken, String sessionRedirectUrl);
    }

    /**
     * Logs a purchase through the Facebook AppEventsLogger with the trip details as parameters.
     */
    public void logPurchasedEvent(String origin, String destination, String date, int passengers, String currency, double amount) {
        Bundle parameters = new Bundle();
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        parameters.putString("origin", origin);
        parameters.putString("destination", destination);
        parameters.putString("date_string", date);
        parameters.putInt("passengers", passengers);
        parameters.putString("fb_currency", currency);

        // BigDecimal.valueOf goes through Double.toString, so 12.5 is logged as exactly 12.5.
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency.
        logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
    }
}
