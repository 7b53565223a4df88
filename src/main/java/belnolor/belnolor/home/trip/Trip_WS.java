/*
 * Requests a ticket QR code for one trip leg from the backend and reports the outcome through a
 * three-way callback. getQrCode builds a JSON body holding the leg id and the current Unix time in
 * seconds, then posts it through CommunicationUtils to the BFF QR endpoint. A reply with code
 * "000" whose data holds both validUntil and qrContent goes to onSuccess. An error wrapping a
 * FirebaseNetworkException goes to onInternetError. Any other reply, JSON failure or error
 * callback goes to onGenericError. getInstance hands out one shared instance, which owns a Volley
 * queue and a context.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;

/**
 * Lazily created singleton; the context from the first getInstance call is kept for all later
 * requests.
 */
public class Trip_WS {
    private static Trip_WS instance;
    private RequestQueue queue;
    private Context context;

    /**
     * The endpoint is built again on each call from the base BFF address for the given context,
     * with the QR path appended.
     */
    private static String getUrlGetQRCode(Context pContext){
        return WSConstants.getInstance().getBFFUrl(pContext) + "/tickets/getQRcode";
    }

    /**
     * Not synchronized. The first call creates the instance and its Volley queue, and later calls
     * return that instance whatever context they pass.
     */
    public static Trip_WS getInstance(Context pContext){
        if(instance == null){
            instance = new Trip_WS(pContext);
        }

        return instance;
    }

    /**
     * Each call creates its own Volley request queue, so an instance built directly does not share
     * the singleton's queue.
     */
    public Trip_WS(Context pContext) {
        this.queue = Volley.newRequestQueue(pContext);
        this.context = pContext;
    }

    /**
     * Callbacks for getQrCode. onSuccess receives validUntil exactly as the server sent it,
     * without parsing, along with the raw QR payload string.
     */
    public interface QrCodeListener {
        void onSuccess(String validUntilformated, String qrCodeString);
        void onGenericError();
        void onInternetError();
    }

    public void getQrCode(String legId, final QrCodeListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("itemID",legId);
            // Seconds since the epoch, truncated to int; for example, 5,500 ms becomes 5.
            body.put("timestamp", (int)(System.currentTimeMillis() / 1000L));

            Log.d("getQrCode", body.toString());

            // With a null context no request is sent, and the listener is never called.
            if (this.context != null) {
                CommunicationUtils.makePostCallToPlatform(this.context, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {

                        try {
                            // A reply without a code keeps the empty string, which fails the "000"
                            // test and leads to onGenericError.
                            String code = "";
                            if (response.getResponse().has("code")) {
                                code = response.getResponse().getString("code");
                            }

                            if (code.equals("000")) {
                                if (listener != null) {
                                    // getJSONObject throws when data is missing or is not an
                                    // object; that JSONException reaches the catch below and
                                    // becomes onGenericError.
                                    JSONObject data = response.getResponse().getJSONObject("data");
                                    if (data.has("validUntil") && data.has("qrContent")) {
                                        String validUntilParsed = data.getString("validUntil");
                                        listener.onSuccess(validUntilParsed, data.getString("qrContent"));
                                    } else {
                                        listener.onGenericError();
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onGenericError();
                                }
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            if (listener != null) {
                                listener.onGenericError();
                            }
                        }
                    }

                    // List replies are ignored, so the listener gets no call for them.
                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String status, VolleyError error, String requestId, final Exception exception) {
                        if (listener != null) {

                            // fillInStackTrace returns the same exception object, so this tests
                            // the class of the exception that was passed in.
                            if (exception != null && exception.fillInStackTrace() instanceof FirebaseNetworkException){
                                listener.onInternetError();
                            } else {
                                listener.onGenericError();
                            }
                        }
                    }

                }, body, getUrlGetQRCode(this.context), 10000,1, String.valueOf(System.currentTimeMillis()));
            }

        } catch (JSONException e) {
            // Only building the body can throw here, and in that case no request is sent.
            if (listener != null) {
                listener.onGenericError();
            }
            e.printStackTrace();
        }
    }
}
