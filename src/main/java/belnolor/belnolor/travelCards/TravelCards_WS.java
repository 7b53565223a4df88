/*
 * Sends two travel-card requests to the BFF base URL from WSConstants and turns each JSON reply
 * into listener callbacks. Both build a JSON body carrying the device language, post it through
 * CommunicationUtils.makePostCallToPlatform, and treat code "000" as success; any other code, a
 * parse failure or a transport error ends in the listener's generic-error callback.
 * downloadInvoice runs on the shared instance with its stored context, while convertToDigitalPass
 * is static and takes the context per call.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

public class TravelCards_WS {

    /**
     * Callback for convertToDigitalPass; failures carry no detail.
     */
    public interface ConvertToDigitalPassListener {
        void onSuccess();
        void onGenericError();
    }

    /**
     * Callback for downloadInvoice; onGenericError gets the server's title and message for code
     * "991" and empty strings in the other failure paths.
     */
    public interface InvoiceListener {
        void onSuccess(String invoiceUrl, String changeInvoiceUrl);
        void onGenericError(String title, String message);
    }

    private RequestQueue queue;
    private Context context;

    /**
     * Created lazily by getInstance and kept in a static field; later calls reuse the first
     * context and request queue whatever context they pass.
     */
    private static TravelCards_WS instance;

    private static String getUrlInvoiceGet(Context ctx){
        return(WSConstants.getInstance().getBFFUrl(ctx) + "/travelCards/invoice/get");
    }

    private static String getConvertToDigital(Context ctx){
        return(WSConstants.getInstance().getBFFUrl(ctx) + "/travelCards/migratePhysical");
    }

    public static TravelCards_WS getInstance(Context ctx){
        if(instance == null)
            instance = new TravelCards_WS(ctx);
        return instance;
    }

    /**
     * Builds a Volley request queue from the given context and keeps the context for
     * downloadInvoice.
     */
    public TravelCards_WS(Context ctx) {
        queue = Volley.newRequestQueue(ctx);
        context = ctx;
    }

    /**
     * When the stored context is null nothing is sent and the listener is never called; a
     * JSONException while building the body reports a generic error with empty title and message.
     */
    public void downloadInvoice(String requestInvoiceID, final InvoiceListener listener){
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language", Locale.getDefault().getLanguage());
            jsonObject.put("requestInvoiceID", requestInvoiceID);
            if(context!=null) {
                RESTListener connectListener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            final JSONObject object = response.getResponse();

                            // Only code "000" is success; the data object must then be present, or
                            // getJSONObject throws and the catch below reports a generic error.
                            if(object.has("code") && object.getString("code").equals("000") ) {
                                JSONObject data = object.getJSONObject("data");

                                String url = "";
                                // Each URL is passed on only when it is a JSON string, so a
                                // missing, null-valued or non-string field becomes "" instead of
                                // failing.
                                if(data.has("invoiceURL") && data.get("invoiceURL") instanceof String) {
                                    url = data.getString("invoiceURL");
                                }
                                String urlCAVInvoice = "";
                                if(data.has("changeInvoiceURL") && data.get("changeInvoiceURL") instanceof String) {
                                    urlCAVInvoice = data.getString("changeInvoiceURL");
                                }
                                if(listener != null)
                                    listener.onSuccess(url, urlCAVInvoice);
                            } else if(object.has("code") && object.getString("code").equals("991")) {
                                //ERROR_HANDLING
                                if(object.has("data") && (object.get("data") instanceof JSONObject )) {
                                    // Code "991" carries server text in data; a missing title or
                                    // message stays "", and data that is not an object sends empty
                                    // strings.
                                    JSONObject data = object.getJSONObject("data");

                                    String title = "";
                                    if(data.has("title")) {
                                        title = data.getString("title");
                                    }
                                    String message = "";
                                    if(data.has("message")) {
                                        message = data.getString("message");
                                    }

                                    if(listener != null)
                                        listener.onGenericError(title, message);
                                } else if(listener != null) {
                                    listener.onGenericError("", "");
                                }
                            }
                            else{
                                // Any other code, or a reply without a code, is a generic error
                                // with empty text.
                                if(listener!=null)
                                    listener.onGenericError("", "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(listener!=null)
                                listener.onGenericError("", "");
                        }
                    }

                    @Override
                    public void onError(String ws, VolleyError error, String tag, Exception e) {
                        if(listener!=null)
                            listener.onGenericError("", "");
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }
                };

                // Uses the stored context rather than one from the caller, so the request runs
                // with whatever context created the singleton.
                CommunicationUtils.makePostCallToPlatform(this.context, connectListener, jsonObject, getUrlInvoiceGet(context), 15000, 0, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            if(listener!=null)
                listener.onGenericError("", "");
            e.printStackTrace();
        }
    }

    /**
     * Static, so it needs no instance; the body carries the pass's scannable id and serial number.
     * A null ctx sends nothing and calls no listener method.
     */
    public static void convertToDigitalPass(Pass_DTO pass, final ConvertToDigitalPassListener listener, Context ctx){
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scannablePassId", pass.getScannablePassId());
            jsonObject.put("serialNumber", pass.getSerialNumber());
            jsonObject.put("language", Locale.getDefault().getLanguage());
            if(ctx!=null) {
                RESTListener connectListener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            final JSONObject object = response.getResponse();
                            // Any code other than "000", including a missing code, goes to
                            // onGenericError with no further detail.
                            if(object.has("code") && object.getString("code").equals("000") ) {
                                if(listener != null)
                                    listener.onSuccess();
                            }
                            else{
                                if(listener!=null)
                                    listener.onGenericError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(listener!=null)
                                listener.onGenericError();
                        }
                    }

                    @Override
                    public void onError(String ws, VolleyError error, String tag, Exception e) {
                        if(listener!=null)
                            listener.onGenericError();
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }
                };

                CommunicationUtils.makePostCallToPlatform(ctx, connectListener, jsonObject, getConvertToDigital(ctx), 15000, 0, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            if(listener!=null)
                listener.onGenericError();
            e.printStackTrace();
        }
    }
}
