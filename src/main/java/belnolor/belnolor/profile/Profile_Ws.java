/*
 * Validates a tax number, optionally with a postal code, against the backend's /taxNumber/validate
 * endpoint and reports the result through NIFListener callbacks. checkNIF builds the JSON body,
 * posts it with CommunicationUtils.makePostCallToPlatform, and maps the response code to one
 * listener method. getInstance builds a new Profile_Ws on every call, each with its own Volley
 * queue, and stores it in the static field.
 */
package belnolor.belnolor.profile;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;

public class Profile_Ws {

    private static Profile_Ws instance;
    public static Profile_Ws getInstance(Context context){
        instance = new Profile_Ws(context);
        return instance;
    }

    /**
     * The endpoint is the BFF base URL from WSConstants for this context followed by
     * "/taxNumber/validate".
     */
    private static String getUrlTaxValidate(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/taxNumber/validate";
    }
    private final RequestQueue queue;
    private final Context context;

    /**
     * NIFListener to receive async responses from BFF calls
     */
    private NIFListener listener;

    public Profile_Ws(Context context){

        this.queue = Volley.newRequestQueue(context);
        this.context = context;

    }

    /**
     * The listener argument, not any field, receives the result; the context parameter is the one
     * used for the request and the URL.
     */
    public void checkNIF(Context context, String nif, String postalCode, NIFListener listener) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("taxNumber",nif);
            // postalCode must not be null; an empty string leaves the key out of the body, and
            // null would throw into the outer catch and end in onGenericError.
            if (!postalCode.isEmpty()) {
                jsonObject.put("postalCode", postalCode);
            }
            // Sends the device's language code, e.g. "en", taken from the default locale.
            jsonObject.put("language", Locale.getDefault().getLanguage());
            // With a null context no request is sent and no listener method is called.
            if (context != null){

                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse wsResponse) {

                        try {
                            // The top-level code is compared as a string, so "000" must match
                            // exactly.
                            if (wsResponse.getResponse().has("code") && wsResponse.getResponse().getString("code").equals("000")) {
                                // For "000", "991" and "992", a missing or non-object "data" means
                                // no listener method is called at all.
                                if (wsResponse.getResponse().has("data") && wsResponse.getResponse().get("data") instanceof JSONObject) {
                                    JSONObject jsonResponse = wsResponse.getResponse().getJSONObject("data");
                                    if(jsonResponse.has("taxNumber")){
                                        listener.onSuccess(jsonResponse.getString("taxNumber"));
                                    } else {
                                        // A success code whose data lacks "taxNumber" is reported
                                        // as onError with empty title and message.
                                        listener.onError("", "");
                                    }
                                }
                            }  else if (wsResponse.getResponse().has("code") && wsResponse.getResponse().getString("code").equals("991")) {
                                if (wsResponse.getResponse().has("data") && wsResponse.getResponse().get("data") instanceof JSONObject) {
                                    JSONObject jsonResponse = wsResponse.getResponse().getJSONObject("data");
                                    if(jsonResponse.has("title") && jsonResponse.has("message")){
                                        listener.onError(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                    }
                                }
                            } else if (wsResponse.getResponse().has("code") && wsResponse.getResponse().getString("code").equals("992")) {
                                if (wsResponse.getResponse().has("data") && wsResponse.getResponse().get("data") instanceof JSONObject) {
                                    JSONObject jsonResponse = wsResponse.getResponse().getJSONObject("data");
                                    if(jsonResponse.has("title") && jsonResponse.has("message")){
                                        listener.onErrorPostal(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                    }
                                }
                            } else if (wsResponse.getResponse().has("code") && wsResponse.getResponse().getString("code").equals("990")) {
                                String nifError=null, postalCodeError=null;
                                if (wsResponse.getResponse().has("data") && wsResponse.getResponse().get("data") instanceof JSONArray) {
                                    JSONArray jsonArray = wsResponse.getResponse().getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if(jsonArray.getJSONObject(i).has("data")){
                                            JSONObject jsonResponse = jsonArray.getJSONObject(i).getJSONObject("data");
                                            // Inside the array the code is read as an int, unlike
                                            // the string comparison at top level; a later entry
                                            // with the same code overwrites the earlier title.
                                            if(jsonResponse.has("title") && jsonArray.getJSONObject(i).has("code") && jsonArray.getJSONObject(i).getInt("code") == (991)){
                                                nifError = jsonResponse.getString("title");
                                            } else if(jsonResponse.has("title") && jsonArray.getJSONObject(i).has("code") && jsonArray.getJSONObject(i).getInt("code") == (992)){
                                                postalCodeError = jsonResponse.getString("title");
                                            }
                                        }
                                    }
                                    // Both titles must be found; with only one of them, or
                                    // neither, no listener method is called.
                                    if(nifError != null && postalCodeError != null){
                                        listener.onErrorNifPostal(nifError,postalCodeError);
                                    }
                                }
                            } else {
                                // Any other code, or a response with no "code" key, ends here.
                                listener.onGenericError();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON in the response, such as a "title" that is not a
                            // string, is reported as a generic error.
                            e.printStackTrace();
                            listener.onGenericError();
                        }
                    }

                    @Override
                    public void onError(String s, VolleyError volleyError, String s1, Exception e) {
                        listener.onGenericError();
                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }
                },jsonObject,getUrlTaxValidate(context),15000,1, String.valueOf(System.currentTimeMillis()));

            }

        } catch (Exception e){
            listener.onGenericError();
            e.printStackTrace();
        }

    }
}
