/*
 * Fetches a minimum value and its currency for a travel card charge from the backend and hands
 * them to a CardChargePaymentListener. getCardChargePayment builds a GET URL from the backend base
 * address, the device locale and a stored country when there is one. The RESTListener callbacks
 * then interpret the reply, turning both bad replies and transport errors into a plain onError.
 */
package belnolor.belnolor.home.payment;

import android.content.Context;
import android.content.res.Resources;

import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.utils.Utils;

public class Payment_WS {
    private static String getCardChargePaymentEndpoint(Context context){
        return WSConstants.getInstance().getBFFUrl(context)  + "/travelCards/getCardChargePayment";
    }

    public void getCardChargePayment(Context context, CardChargePaymentListener cardChargePaymentListener) {
        // Uses the first locale of the system-wide configuration, not the app's. Locale.toString
        // gives forms such as en_US, so a URL may end "?locale=en_US&country=<stored value>".
        Locale currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        String country = Utils.getCountryFromStoredLocation(context);
        StringBuilder stringBuilder = new StringBuilder(getCardChargePaymentEndpoint(context));
        stringBuilder.append("?locale=");
        stringBuilder.append(currentLocale);
        // The country parameter is left out when none is stored or the stored value is empty.
        if(country != null && !country.isEmpty()){
            stringBuilder.append("&");
            stringBuilder.append("country");
            stringBuilder.append("=");
            stringBuilder.append(country);
        }
        String url = stringBuilder.toString();

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                try {
                    // Only code "000" counts as success. Any other code, or no code, is reported
                    // through onError.
                    if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000")) {
                        // A success code without data, minimumValue or currency throws here and is
                        // reported through onError, so onSuccess never receives partial values.
                        JSONObject data = response.getResponse().getJSONObject("data");
                        Double minimumValue = data.getDouble("minimumValue");
                        String currency = data.getString("currency");
                        cardChargePaymentListener.onSuccess(minimumValue, currency);
                    } else {
                        cardChargePaymentListener.onError();
                    }
                }catch (JSONException jsonException){
                    jsonException.printStackTrace();
                    cardChargePaymentListener.onError();
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String functionName, VolleyError error, String responseBody, Exception exception) {
                // Network and server failures reach the listener without the error details passed
                // to this method.
                cardChargePaymentListener.onError();
            }
        }, url, false, 10000, 1);
    }

    /**
     * Receives the request's result; onError carries no reason, so callers cannot tell a failure
     * code from a parse or network error.
     */
    public interface CardChargePaymentListener{
        void onSuccess(Double minimumValue, String currency);
        void onError();
    }

}
