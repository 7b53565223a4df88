/*
 * Sends the two MyCascais requests of the account to the platform's BFF through CommunicationUtils
 * and turns each reply into a listener callback. The customer request posts the account's id and
 * e-mail. It parses the reply's data object into a CustomerViverCascais_DTO and hands the raw data
 * text to Firebase_DAL.updateMobi before reporting success. The token request is a GET whose reply
 * yields only data.token. Failures carry either the reply's "message", the VolleyError text or the
 * nullErrorMessage given by CommunicationUtils.
 */
package belnolor.belnolor.myCascais.dal;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.myCascais.controllers.GetCustomerViverCascaisListener;
import belnolor.belnolor.myCascais.controllers.GetMasaiTokenListener;
import belnolor.belnolor.myCascais.dal.dto.CustomerViverCascais_DTO;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;

/**
 * Back-end calls for the MyCascais account: the Viver Cascais customer record of the account and
 * the municipal token used to sign MobiCascais ticket QR codes. Replies follow the platform
 * convention {"code":"000","data":…}; any other code is a failure carrying "message".
 */
public class MyCascaisWS_DAL {

    /**
     * Used only as the tag of the debug log written when a customer reply cannot be parsed.
     */
    private static final String TAG = "MyCascaisWS_DAL";
    /**
     * One shared instance, created on the first getInstance call and reused afterwards.
     */
    private static MyCascaisWS_DAL instance;

    private MyCascaisWS_DAL() {
    }

    /**
     * The context argument is not used to build the instance and is not kept by it.
     */
    public static MyCascaisWS_DAL getInstance(Context context) {
        if (instance == null) {
            instance = new MyCascaisWS_DAL();
        }
        return instance;
    }

    /**
     * Fetches the customer record of the account. On success the raw record is also stored in the
     * user's document as mobicascais.rawBenefitData.
     */
    public void getCustomerViverCascais(MyCascais_DTO myCascais, GetCustomerViverCascaisListener listener, Context context) {
        // A null id or e-mail is left out of the body, because JSONObject.put removes the key when
        // the value is null.
        JSONObject body = new JSONObject();
        try {
            body.put("myCascaisID", myCascais.getMyCascaisID());
            body.put("email", myCascais.getEmail());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                JSONObject response = wsResponse.getResponse();
                try {
                    // The code must be exactly "000"; a reply without a code gives "" from
                    // optString and is treated as a failure, as is a null reply.
                    if (response != null && "000".equals(response.optString("code"))) {
                        // getJSONObject throws when "data" is missing or not an object; the catch
                        // below then reports the exception text as the failure.
                        JSONObject data = response.getJSONObject("data");
                        CustomerViverCascais_DTO customer = new CustomerViverCascais_DTO();
                        customer.fromBelnolorPlatform(data);
                        // The raw record is stored only after parsing has succeeded, so a
                        // JSONException in fromBelnolorPlatform skips both the store and the
                        // success callback.
                        Firebase_DAL.getInstance().updateMobi(data.toString());
                        listener.onGetCustomerVivaCascais(customer);
                    } else {
                        // The fallback of null means a failure reply without "message" reaches the
                        // listener as null, not as an empty string.
                        listener.onGetCustomerVivaCascaisFail(response != null ? response.optString("message", null) : null);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "getCustomerViverCascais: " + e);
                    listener.onGetCustomerVivaCascaisFail(e.getLocalizedMessage());
                }
            }

            // Only single-object replies are handled; a list reply produces no callback.
            @Override
            public void onListResponse(WSListResponse response) {
            }

            @Override
            public void onError(String restCall, VolleyError error, String nullErrorMessage, Exception anotherException) {
                // Transport errors use the VolleyError's own text when there is one, otherwise the
                // message CommunicationUtils supplies for a null error.
                listener.onGetCustomerVivaCascaisFail(error != null ? error.getLocalizedMessage() : nullErrorMessage);
            }
        }, body, WSConstants.getInstance().getBFFUrl(context) + "/myCascais/customer", 10 * 1000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Requests the municipal token; the reply's data.token is handed to the listener.
     */
    public void getMasaiToken(GetMasaiTokenListener listener, Context context) {
        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                JSONObject response = wsResponse.getResponse();
                // data is null when the reply is null or when "data" is absent or not an object,
                // so the check below needs no extra guard.
                JSONObject data = response != null ? response.optJSONObject("data") : null;
                // Success needs all three: code "000", a data object and a "token" key. For
                // example {"code":"000","data":{}} goes to onFailure, with null when the reply has
                // no "message".
                if ("000".equals(response != null ? response.optString("code") : null) && data != null && data.has("token")) {
                    listener.onToken(data.optString("token"));
                } else {
                    listener.onFailure(response != null ? response.optString("message", null) : null);
                }
            }

            // List replies are not expected from the token call and are ignored.
            @Override
            public void onListResponse(WSListResponse response) {
            }

            @Override
            public void onError(String restCall, VolleyError error, String nullErrorMessage, Exception anotherException) {
                // Same error text choice as the customer call: the VolleyError text, or the
                // fallback message when the error is null.
                listener.onFailure(error != null ? error.getLocalizedMessage() : nullErrorMessage);
            }
        }, WSConstants.getInstance().getBFFUrl(context) + "/myCascais/token", false, 10 * 1000, 0);
    }
}
