/*
 * Wraps the micromobility endpoints of the platform: starting a ride, listing the user's active
 * rides, sending ride feedback, reporting a problem, and fetching how-to-use pages and problem
 * types. Each public call builds a JSON body or a query string, sends it through
 * CommunicationUtils or through its own Volley queue, and turns the response into callbacks on one
 * of three listener interfaces that the caller registers beforehand with the setters. A request
 * sent before its listener is set still goes out, but its outcome is dropped. Results are read
 * from a "code" field, where only "000" counts as success.
 */
package belnolor.belnolor.home.Micromobility;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblemTypes_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.Utils;

public class Micromobility_Info_WS {

    //region "WS Constants"
    private static Micromobility_Info_WS instance = null;
    /**
     * Volley queue used only by getActiveMicromobility. The other calls go through
     * CommunicationUtils with the stored context.
     */
    private RequestQueue queue;
    /**
     * Context captured at construction. It is used to build URLs, read the last location and
     * resolve string resources inside callbacks. When it is null, the CommunicationUtils-based
     * calls do nothing and fire no callback.
     */
    private Context context;
    /**
     * Timeout in milliseconds (15 * 1000 = 15000) passed to every request this class sends.
     */
    public final static int TIMEOUT_TIME = 15 * 1000;
    //endregion

    //region "Urls Belnolor Platform"
    private static String getUrlStartRide(Context context) {
        // Each URL builder appends a fixed path to the micromobility base URL that WSConstants
        // resolves for the given context.
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/start-ride";
    }

    private static String getUrlUserActiveRides(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/user/active-rides";
    }

    private static String getUrlRideFeedback(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) +  "/ride-feedback";
    }

    private static String getUrlReportProblem(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) +  "/report-problem";
    }

    private static String getHowToUse(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) +  "/item-info/how-to-use";
    }

    private static String getReportProblemGetTypes(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) +  "/report-problem/types";
    }
    //endregion

    //region "Public Methods"
    public static Micromobility_Info_WS getInstance(Context context) {
        // Later calls return the existing object and ignore their context argument, so the first
        // caller's context is the one kept.
        if (instance == null) {
            instance = new Micromobility_Info_WS(context);
        }
        return instance;
    }
    //endregion


    //region "Listeners"
   private MicromobilityListenerInfo listener_info;

    /**
     * Callbacks for startMicromobilityRide: one success path plus one method per error code that
     * onError below tells apart. Any unmatched case goes to onGenericUnlockError.
     */
    public interface MicromobilityListenerInfo {
        void onStartRide(String createdAt, String rideId, String expiresAt);
        void onUserBlackListedError();
        void onLocationTooFar(int distance);
        void onGenericUnlockError();
        void onBackEndError();
        void onBenefitError();
        void onBikeAlreadyInUse(String title, String message);
        void onBikeDockNotAvailable(String title, String message);
    }

    /**
     * Only one listener is held at a time; a new call replaces the previous one. Passing null
     * silences start-ride results.
     */
    public void setListenerInfo(MicromobilityListenerInfo listener) {
        this.listener_info = listener;
    }
    //endregion

    //region "Listeners Problems"
    private MicromobilityListenerProblem listener_problem;

    /**
     * Shared by micromobilityReportProblem and getReportProblemsTypes, so both report to whichever
     * listener was set last.
     */
    public interface MicromobilityListenerProblem {
        void onProblemSuccess();
        void onBackEndError();
        void onGenericError();
        void onGetType(ArrayList<ReportProblemTypes_DTO> types);
    }

    public void setListenerProblem(MicromobilityListenerProblem listener) {
        this.listener_problem = listener;
    }
    //endregion

    //region "Listeners How To Use"
    private MicromobilityListenerHowToUse listener_howToUse;

    /**
     * Callbacks for micromobilityHowToUse. An empty result list is reported through
     * onGenericError, not onSuccess.
     */
    public interface MicromobilityListenerHowToUse {
        void onSuccess(ArrayList<HowToUse_Dto> howToUse);
        void onGenericError();
    }

    public void setListenerHowToUse(MicromobilityListenerHowToUse listener) {
        this.listener_howToUse = listener;
    }
    //endregion

    //region "Constructor"
    public Micromobility_Info_WS(Context con) {
        // Each instance owns a new queue, so building more than one instance also creates more
        // than one queue.
        queue = Volley.newRequestQueue(con);
        context = con;
    }
    //endregion

    //region "Start Ride"
    public void startMicromobilityRide(String cardToken, String chargeToken, String itemId, String locationId, String partnerId) {
        JSONObject json = new JSONObject();
        try {
            json.put("language", Locale.getDefault().getLanguage());
            // An empty token is left out of the body rather than sent as "". A null token throws
            // NullPointerException here, which the JSONException handler below does not catch.
            if(!cardToken.isEmpty()) {
                json.put("cardToken", cardToken);
            }
            if(!chargeToken.isEmpty()) {
                json.put("chargeToken", chargeToken);
            }
            json.put("itemId", itemId);
            json.put("locationId", locationId);
            json.put("partnerId", partnerId);

            // Coordinates are attached only when a last known location exists; without one, the
            // body simply has no userCoordinates key.
            MyLocation location = Utils.getLastLocation(context, false);
            if(location != null) {
                // The anonymous JSONObject subclass fills itself in its initializer. A
                // JSONException thrown there reaches the outer catch and ends as
                // onGenericUnlockError.
                JSONObject coordinates = new JSONObject() {
                    {
                        put("lat", location.getCoordinates().getLatitude());
                        put("lng", location.getCoordinates().getLongitude());
                    }
                };
                json.put("userCoordinates", coordinates);
            }

            // With a null context no request is sent and no listener is told.
            if (context != null) {
                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onListResponse(WSListResponse ListResponse) { }
                    @Override
                    public void onResponse(final WSResponse response) {

                        try {
                            // A missing code or any code other than "000" counts as failure, even
                            // on an HTTP success.
                            if (!response.getResponse().has("code") || !response.getResponse().getString("code").equals("000")) {
                                if (listener_info != null) {
                                    listener_info.onGenericUnlockError();
                                }

                                return;
                            }

                            // With no listener set, a successful response is parsed no further and
                            // ignored.
                            if (listener_info != null) {
                                JSONObject data = response.getResponse().getJSONObject("data");
                                // All three fields must be present. Otherwise the ride is reported
                                // as an unlock error rather than started with partial data.
                                if(!data.has("createdAt") || !data.has("rideId") || !data.has("expiresAt")) {
                                    listener_info.onGenericUnlockError();
                                    return;
                                }

                                listener_info.onStartRide(data.getString("createdAt"), data.getString("rideId"), data.getString("expiresAt"));
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener_info != null) {
                                listener_info.onGenericUnlockError();
                            }
                        }

                    }
                    @Override
                    public void onError(String service, VolleyError error, String jsonErrorMsg, Exception exception) {
                        if (listener_info != null) {
                            // Defaults are used when the error body cannot be read: code "999"
                            // matches no case below and falls to onGenericUnlockError, distance
                            // stays -1, and title and message stay empty.
                            int distance = -1;
                            String title = "";
                            String message = "";
                            String errorCode = "999";
                            // When Utils.getInternalCode yields a JSON object from the Volley
                            // error, its code and optional data fields override the defaults.
                            JSONObject errorObject = Utils.getInternalCode(error);
                            if(errorObject != null) {
                                try {
                                    errorCode = errorObject.getString("code");
                                    // A numeric data.value takes precedence. Title and message are
                                    // read only when value is absent. For example,
                                    // {"code":"993","data":{"value":120}} leads to
                                    // onLocationTooFar(120).
                                    if(errorObject.has("data") && errorObject.getJSONObject("data").has("value")) {
                                        distance = errorObject.getJSONObject("data").getInt("value");
                                    } else if((errorObject.has("data") && errorObject.getJSONObject("data").has("title") && errorObject.getJSONObject("data").has("message"))) {
                                        title = errorObject.getJSONObject("data").getString("title");
                                        message = errorObject.getJSONObject("data").getString("message");
                                    }
                                } catch (JSONException e) {
                                    // A parse failure keeps whatever was read before it. If code
                                    // was read but data was malformed, the switch still routes on
                                    // that code with the default distance, title and message.
                                    e.printStackTrace();
                                }
                            }

                            // Maps the platform error code to a listener method. For "995" the
                            // title and message come from local string resources, not from the
                            // response. For "994" they are the server's, or empty when the body
                            // had none.
                            switch(errorCode) {
                                case "991":
                                    listener_info.onBenefitError();
                                    break;
                                case "992":
                                    listener_info.onUserBlackListedError();
                                    break;
                                case "993":
                                    listener_info.onLocationTooFar(distance);
                                    break;
                                case "995":
                                    listener_info.onBikeDockNotAvailable(context.getString(R.string.error_ocurred_title),
                                        context.getString(R.string.vehicle_no_available));
                                    break;
                                case "994":
                                    listener_info.onBikeAlreadyInUse(title, message);
                                    break;
                                default:
                                    listener_info.onGenericUnlockError();
                                    break;
                            }
                        }
                    }
                }, json, getUrlStartRide(context), TIMEOUT_TIME, 1, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            if (listener_info != null) {
                listener_info.onGenericUnlockError();
            }
            e.printStackTrace();
        }
    }
    //endregion

    //region "Micromobility Get Actives"
    public void getActiveMicromobility(GetActiveMicromolityListener listener, Context con) {
        // Unlike the other calls, this one uses the listener and context passed in, not the stored
        // fields. Its result therefore reaches the given listener whatever setters have been
        // called.
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // getIdToken(true) forces a fresh Firebase ID token before the request is built. With
            // no signed-in user, getCurrentUser returns null, and the resulting exception is
            // caught below and reported as an error.
            auth.getCurrentUser().getIdToken(true)
                    .addOnSuccessListener(getToken -> {
                        // The request is created inside the token success callback so the header
                        // can carry the freshly obtained token.
                        JsonObjectRequest belnolor_ws = new JsonObjectRequest(Request.Method.GET, getUrlUserActiveRides(con), null, response -> {
                            try {
                                if (response.has("code") && response.getString("code").equals("000")) {
                                    // data must be a JSON object holding a "rides" array. A
                                    // missing "rides" key throws and is reported through the catch
                                    // as an error.
                                    if(response.has("data") && response.get("data") instanceof JSONObject) {
                                        JSONArray rideArr = ((JSONObject)response.get("data")).getJSONArray("rides");
                                        ArrayList<ActiveMicromobility_DTO> activeMicros = new ArrayList<>();
                                        for(int i = 0; i<rideArr.length(); i++) {
                                            int finalI = i;
                                            // Each DTO fills itself from its array element in an
                                            // anonymous-subclass initializer; a parse failure
                                            // there propagates to the catch below.
                                            activeMicros.add(new ActiveMicromobility_DTO() {{ fromBelnolorPlatform(rideArr.getJSONObject(finalI)); }});
                                            for(ActiveMicromobility_DTO active : activeMicros) {
                                                MicromobilityUtils.updateMicroNotifications(active, con);
                                            }
                                        }
                                        // An empty rides array still counts as success and
                                        // delivers an empty list.
                                        listener.onGetActiveMicromobility(activeMicros);

                                    } else {
                                        listener.onGetActiveMicromobilityError();
                                    }
                                } else {
                                    listener.onGetActiveMicromobilityError();
                                }
                            } catch (Exception e){
                                System.out.println(e);
                                listener.onGetActiveMicromobilityError();
                            }
                        }, error -> {
                            System.out.println(error);
                            listener.onGetActiveMicromobilityError();
                        }) {
                            @Override
                            public Map getHeaders() throws AuthFailureError {
                                // Headers are built per request so they use the token from this
                                // call's token callback.
                                Map headers = new HashMap();
                                headers.put("Content-Type", "application/json");
                                headers.put("x-access-token", getToken.getToken());
                                // The source header depends on whether the boolean-like string
                                // resource reads "true", ignoring case.
                                String source = con.getString(R.string.isCascais).equalsIgnoreCase("true") ? "mobicascais" : "mobile";
                                headers.put("source", source);
                                return headers;
                            }
                        };
                        // Uses the shared 15000 ms timeout with one retry and Volley's default
                        // backoff multiplier.
                        belnolor_ws.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_TIME, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(belnolor_ws);
                        queue.start();
                    })
                    .addOnFailureListener(e -> {
                        // A failure to obtain the token is reported the same way as a failed
                        // request.
                        if (listener != null) {
                            listener.onGetActiveMicromobilityError();
                        }
                    });
        } catch (Exception e) {
            System.out.println(e);
            listener.onGetActiveMicromobilityError();
        }
    }
    //endregion

    //region "MicromobilityUserFeedBack"

    public void micromobilityUserFeedBack(String rideId, int feedback) {
        // Sends the feedback and ignores the outcome: all three callbacks are empty, and no
        // listener is notified on success or failure.
        JSONObject json = new JSONObject();
        try {
            json.put("feedback", feedback);
            json.put("rideId", rideId);
            json.put("language", Locale.getDefault().getLanguage());

            if (context != null) {
                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onListResponse(WSListResponse ListResponse) { }
                    @Override
                    public void onResponse(final WSResponse response) {}
                    @Override
                    public void onError(String service, VolleyError error, String jsonErrorMsg, Exception exception) { }
                }, json, getUrlRideFeedback(context), TIMEOUT_TIME, 1, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region "MicromobilityReportProblem"
    public void micromobilityReportProblem(String dockId, String vehicleId, String locationId, String partnerId, String description, String userInsertedIdentification, String problemTypeId) {
        JSONObject json = new JSONObject();
        try {
            // Optional identifiers are sent only when non-empty, so a report may carry any
            // combination of dock, vehicle and location.
            if(!dockId.isEmpty()) {
                json.put("dockId", dockId);
            }

            if(!vehicleId.isEmpty()) {
                json.put("vehicleId", vehicleId);
            }

            if(!locationId.isEmpty()) {
                json.put("locationId", locationId);
            }

            // partnerId must be a decimal integer string. Integer.valueOf throws
            // NumberFormatException otherwise, which the JSONException handler below does not
            // catch, so it reaches the caller.
            json.put("partnerId", Integer.valueOf(partnerId));
            json.put("description", description);
            json.put("userInsertedIdentification", userInsertedIdentification);
            json.put("problemTypeId", problemTypeId);
            json.put("language", Locale.getDefault().getLanguage());

            if (context != null) {
                CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                    @Override
                    public void onListResponse(WSListResponse ListResponse) { }
                    @Override
                    public void onResponse(final WSResponse response) {

                        try {
                            // A code other than "000" is treated as a backend rejection, distinct
                            // from the transport failures that onError reports.
                            if (!response.getResponse().has("code") || !response.getResponse().getString("code").equals("000")) {
                                //------- Mensagem não enviada --------
                                if (listener_problem != null) {
                                    listener_problem.onBackEndError();
                                }

                                return;
                            }

                            // With no listener set, a successful response is ignored.
                            if (listener_problem != null) {

                                // Even with code "000", success also requires message to equal
                                // "success"; any other message is reported as a backend error.
                                if (response.getResponse().has("message") && response.getResponse().get("message").equals("success")) {
                                    listener_problem.onProblemSuccess();
                                } else {
                                    listener_problem.onBackEndError();
                                }

                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener_problem != null) {
                                listener_problem.onGenericError();
                            }
                        }

                    }
                    @Override
                    public void onError(String service, VolleyError error, String jsonErrorMsg, Exception exception) {
                        // Network and HTTP failures map to onGenericError, not onBackEndError.
                        if (listener_problem != null) {
                            listener_problem.onGenericError();
                        }
                    }
                }, json, getUrlReportProblem(context), TIMEOUT_TIME, 1, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            if (listener_problem != null) {
                listener_problem.onGenericError();
            }
            e.printStackTrace();
        }
    }
    //endregion

    //region "MicromobilityHowToUse"
    public void micromobilityHowToUse(int partnerId) {
        // Sends a GET with the partner and device language in the query string. Nothing is sent
        // when context is null.
        if (context != null) {
            CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
                @Override
                public void onListResponse(WSListResponse ListResponse) { }
                @Override
                public void onResponse(final WSResponse response) {

                    try {
                        if (!response.getResponse().has("code") || !response.getResponse().getString("code").equals("000")) {
                            if (listener_howToUse != null) {
                                listener_howToUse.onGenericError();
                            }

                            return;
                        }

                        if (listener_howToUse != null) {
                            // data must be a JSON array. Any other shape throws JSONException and
                            // ends as onGenericError.
                            JSONArray dataObj = response.getResponse().getJSONArray("data");
                            // An empty array is reported as an error, so onSuccess always receives
                            // at least one item.
                            if (dataObj.length() > 0) {
                                ArrayList<HowToUse_Dto> details = new ArrayList<>();
                                for (int i = 0; i < dataObj.length(); i++) {
                                    int finalI = i;
                                    // Each HowToUse_Dto fills itself from its array element in an
                                    // anonymous-subclass initializer.
                                    details.add(new HowToUse_Dto() {{ fromBelnolorPlatform(dataObj.getJSONObject(finalI)); }});
                                }
                                listener_howToUse.onSuccess(details);
                                return;
                            } else {
                                listener_howToUse.onGenericError();
                                return;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener_howToUse != null) {
                            listener_howToUse.onGenericError();
                        }
                    }

                }
                @Override
                public void onError(String service, VolleyError error, String jsonErrorMsg, Exception exception) {
                    if (listener_howToUse != null) {
                        listener_howToUse.onGenericError();
                    }
                }
            }, getHowToUse(context) + "?partnerId=" + partnerId + "&language=" + Locale.getDefault().getLanguage(), false, TIMEOUT_TIME, 2);
        }
    }
    //endregion

    //region "getReportProblemsTypes"
    public void getReportProblemsTypes(int partnerId, String typeId) {

        // typeId is optional: when null, no typeId parameter is appended. When present, it is
        // added after language.
        String query = "";
        if(typeId  != null) {
            query = "&typeId=" + typeId;
        }

        if (context != null) {
            CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
                @Override
                public void onListResponse(WSListResponse ListResponse) { }
                @Override
                public void onResponse(final WSResponse response) {

                    try {
                        // Both a non-"000" code and the transport errors below go to
                        // onGenericError; this call never uses onBackEndError.
                        if (!response.getResponse().has("code") || !response.getResponse().getString("code").equals("000")) {
                            if (listener_problem != null) {
                                listener_problem.onGenericError();
                            }

                            return;
                        }

                        if (listener_problem != null) {
                            JSONArray dataObj = response.getResponse().getJSONArray("data");
                            // As with the how-to-use list, an empty array of types is reported as
                            // onGenericError rather than delivered.
                            if (dataObj.length() > 0) {
                                ArrayList<ReportProblemTypes_DTO> details = new ArrayList<>();
                                for (int i = 0; i < dataObj.length(); i++) {
                                    int finalI = i;
                                    // Each ReportProblemTypes_DTO fills itself from its array
                                    // element in an anonymous-subclass initializer; a parse
                                    // failure lands in the catch below.
                                    details.add(new ReportProblemTypes_DTO() {{
                                        fromBelnolorPlatform(dataObj.getJSONObject(finalI));
                                    }});
                                }
                                listener_problem.onGetType(details);
                                return;
                            } else {
                                listener_problem.onGenericError();
                                return;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener_problem != null) {
                            listener_problem.onGenericError();
                        }
                    }

                }
                @Override
                public void onError(String service, VolleyError error, String jsonErrorMsg, Exception exception) {
                    // Transport failures are reported the same way as a bad response code.
                    if (listener_problem != null) {
                        listener_problem.onGenericError();
                    }
                }
            }, getReportProblemGetTypes(context) + "?partnerId=" + partnerId + "&language=" + Locale.getDefault().getLanguage() + query, false, TIMEOUT_TIME, 1);
        }
    }
    //endregion
}
