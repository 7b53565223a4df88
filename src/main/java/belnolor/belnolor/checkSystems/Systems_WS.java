/*
 * Queries the platform's service-status endpoints and reports the outcome through a CheckSystems
 * callback. Each public method builds a GET query string and sends it through
 * CommunicationUtils.makeGetCallToPlatform. It then turns the response into Errors with
 * SystemsUtils.getErrorsFromVolley, calling onSuccess when that yields null or an empty list and
 * onError otherwise. A failed request, or a response with a null body, calls neither callback and
 * is only logged. The app query value is one of two fixed identifiers, picked by whether the
 * isCascais string resource equals true, ignoring case.
 */
package belnolor.belnolor.checkSystems;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.utils.AppLifecycleObserver;

/**
 * Management of services that check the status of checkSystems
 *
 */
public class Systems_WS {


    /*--- CONSTANTS DECLARATION BLOCK ---*/
    private static final String APP = "app";
    /**
     * Shares its log tag with AppLifecycleObserver, so these calls appear under the same tag.
     */
    private static final String TAG = AppLifecycleObserver.TAG;

    private static String getUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/";
    }

    private static String getStatusUrlGet(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/service-status?";
    }

    private static String getHomeUrlGet(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/service-status/home?";
    }

    /**
     * Example: pass id 42, action recharge and a default locale language of pt give
     * service-status?app=<app>&language=pt&scannablePassId=42&action=recharge; an empty action
     * drops the last parameter. Errors are reported with an empty lastIdBanner.
     */
    public static void suspensionServiceByScannablePassId(Context context, CheckSystems checkSystems, int scannablePassId, String action) {
        String app = context.getString(R.string.isCascais).equalsIgnoreCase("true") ? "mobicascais" : "pickhub";

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                if (wsResponse.getResponse() != null) {
                    Log.d(TAG, "SUCCESS ON " + wsResponse.getRestCall() + " CALL");
                    ArrayList<Errors> errors = SystemsUtils.getErrorsFromVolley(wsResponse.getResponse());
                    if (errors == null || errors.isEmpty()) {
                        checkSystems.onSuccess();
                    } else {
                        checkSystems.onError(errors, "");
                    }
                }

            }

            @Override
            public void onListResponse(WSListResponse wsListResponse) {

            }

            @Override
            public void onError(String restCall, VolleyError volleyError, String s1, Exception e) {
                Log.d(TAG, "ERROR ON " + restCall + " CALL");
            }
        }, getStatusUrlGet(context) + APP + "=" + app + "&" +
                "language=" + Locale.getDefault().getLanguage() + "&" +
                "scannablePassId=" + scannablePassId +
                (!action.isEmpty() ? "&action=" + action : ""), false, 5000, 1);

    }

    /**
     * Calls service-status/home with only app and language. A non-empty error list is still
     * reported as success when the default SharedPreferences hold true under the id of the first
     * error, so one stored flag hides the whole list and later errors are not checked.
     * lastIdBanner is handed unchanged to onError.
     */
    public static void checkServiceStatus(Context context, CheckSystems checkSystems, String lastIdBanner) {
        String app = context.getString(R.string.isCascais).equalsIgnoreCase("true") ? "mobicascais" : "pickhub";

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                if (wsResponse.getResponse() != null) {
                    Log.d(TAG, "SUCCESS ON " + wsResponse.getRestCall() + " CALL");
                    ArrayList<Errors> errors = SystemsUtils.getErrorsFromVolley(wsResponse.getResponse());
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (errors == null || errors.isEmpty()) {
                        checkSystems.onSuccess();
                    } else if (!prefs.getBoolean(errors.get(0).getErrorId(), false)){
                        checkSystems.onError(errors, lastIdBanner);
                    } else {
                        checkSystems.onSuccess();
                    }
                }

            }

            @Override
            public void onListResponse(WSListResponse wsListResponse) {

            }

            @Override
            public void onError(String restCall, VolleyError volleyError, String s1, Exception e) {
                Log.d(TAG, "ERROR ON " + restCall + " CALL");
            }
        }, getHomeUrlGet(context) + APP + "=" + app + "&" +
                "language=" + Locale.getDefault().getLanguage(), false, 5000, 1);
    }

    /**
     * Receives the result of either status check. onError gets the parsed errors, always at least
     * one, together with the lastIdBanner given to the check, which is empty for suspension
     * checks.
     */
    public interface CheckSystems {

        void onSuccess();

        void onError(ArrayList<Errors> errors, String lastIdBanner);
    }
}
