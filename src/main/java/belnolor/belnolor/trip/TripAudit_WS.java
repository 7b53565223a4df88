/*
 * Sends trip, ticket, gate and pass events from the app to the platform's web services as JSON
 * POST requests, and turns each reply into calls on small listener interfaces. Each public method
 * builds a JSON body, picks a service URL from the WSConstants base, and hands both to
 * CommunicationUtils with a RESTListener that parses the reply. The replies come back later,
 * through the listener. Calls whose outcome the caller ignores share one logging listener. Gate
 * requests also write each reply or error to Firebase under the current user's trip. Numeric
 * result codes map to the InspectionListener and OpenGateListener enums.
 */
package belnolor.belnolor.trip;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.trip.dtos.PaymentDetails_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.trip.firebase.LiveTripOpenGateRequests_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.ErrorsListener;
import belnolor.belnolor.utils.Utils;

/**
 * Instances hold no per-call state apart from the shared logging listener, so one instance can
 * serve many requests in flight at the same time; each request keeps its own reply listener in a
 * local anonymous class.
 */
public class TripAudit_WS {

    /**
     * Log tag shared by every success and error line written by the listeners in this class.
     */
    private static String TAG = "TripAudit_WS_REST";

    /**
     * Each URL helper appends a fixed path to the base URL that WSConstants returns for the given
     * context. The base URL is looked up again on every call rather than cached.
     */
    private static String getOpenGateUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/gates/openGateNB";
    }

    private static String getOpenGateNewUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/gates/open";
    }

    private static String getTicketInspectionUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/ticketInspection";
    }

    private static String getInspectionUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/tickets/validate";
    }

    private static String getDirectionsTripUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/directions";
    }

    private static String getRegisterTripUrl(Context context) {
        return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/register/new";
    }

    /**
     * Public, unlike most of the URL helpers, so code outside this class can build the same
     * endpoint URL.
     */
    public static String getStartTripUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/start"; }

    public static String getValidateTicketUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/validateTicket"; }

    private static String getEndTripUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/end"; }

    private static String getOnboardUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/onBoard"; }

    public static String getChangeLegUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/leg"; }

    /**
     * The path sits under "/trips/current", unlike the other trip paths, which go straight under
     * "/trips".
     */
    private static String getCheckCreditsUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/current/checkCredits"; }
    
    private static String getCheckpointUrl(Context context) { return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/checkpoint"; } 

    /**
     * Default listener for the calls whose outcome only needs logging: updateUserState,
     * userCheckpoint, onBoard, and startTrip when it gets no listener of its own. It never calls
     * back into the app, so a failure on these calls shows up only in the log.
     */
    private RESTListener restListener = new RESTListener() {
        @Override
        public void onResponse(WSResponse response) {
            // A reply with a null body writes no log line, even though the call itself succeeded.
            if (response.getResponse() != null)
                Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");
        }

        @Override
        public void onListResponse(WSListResponse response) {

        }

        @Override
        public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
            Log.d(TAG, "ERROR ON " + restCall + " CALL");
        }
    };

    /**
     * Reports the leg the user is on now. The value passed as routeId is sent under the key
     * "legId". The request goes through the shared logging listener, so the caller gets no result.
     */
    public void updateUserState(String user, int tripId, int routeId, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("tripId", tripId);
            json.put("legId", routeId);

            // Every platform call in this class passes an ordinal of Volley's Request.Priority and
            // the current time in milliseconds as a string as its last two arguments.
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getChangeLegUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            // Only JSONException is caught here. In that case the stack trace is printed and no
            // request goes out.
            e.printStackTrace();
        }
    }

    /**
     * Registers a trip the user only looked up directions for. The reply's tripId reaches the
     * listener inside a NewTripDetails whose ticket maps are null, and the direction is always
     * "outgoing".
     */
    public void sendTripDirectionsStarted(String user, Route_DTO route, String deviceLanguage, Context context, AuditListener auditListener) {
        // The false flag asks the route for its JSON without the extra content that registerTrip
        // requests by passing true. Every field added below goes into this same object.
        JSONObject json = route.getBelnolorWsJSON(false, deviceLanguage);
        try {
            // Anonymous subclass with an instance initializer: it stamps the current time and the
            // device's default time zone ID. The same pattern recurs in the other methods that
            // send a timestamp.
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date());
                setTimezone(TimeZone.getDefault().getID());
            }};

            json.put("user", user);
            json.put("from", route.getOrigin());
            json.put("to", route.getDestination());
            json.put("dateTime", dateTime_dto.getBelnolorWsJSON());

            // This local listener hides the shared restListener field, so this call reports its
            // result to auditListener instead of only logging it.
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    if (response.getResponse() != null) {
                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject json = response.getResponse();
                        try {
                            // getInt throws JSONException when tripId is missing or not numeric.
                            // That exception is caught below, so neither listener method is called
                            // in that case.
                            int tripId = json.getInt("tripId");
                            auditListener.tripRegistered(new NewTripDetails(tripId, null, null), "outgoing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    // A transport or server error always reports the "outgoing" direction,
                    // matching the success path.
                    auditListener.tripNotRegistered("outgoing");
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                }
            };

            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getDirectionsTripUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the platform to open a gate for the given tickets and scanned QR code. The body holds
     * the ticket IDs, the QR code and the send time in milliseconds. tripID and routeID are not
     * sent; they are only used when logging the reply to Firebase.
     */
    public void openGate(List<String> ticketsIDs, String qrCodeID, String tripID, int routeID, Context context, OpenGateListener openGateListener) {
        JSONObject json = new JSONObject();
        try {
            JSONArray ticketIds = new JSONArray();
            // Ticket IDs keep the order of the input list. An empty list sends an empty
            // "ticketIds" array.
            for(String ticketID: ticketsIDs)
                ticketIds.put(ticketID);
            
            json.put("ticketIds", ticketIds);
            json.put("qrCode", qrCodeID);
            json.put("timestamp", System.currentTimeMillis());
            
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    if (response.getResponse() != null) {
                        Calendar calendar = Calendar.getInstance();

                        // Every non-null reply is logged with type REQUEST_RECEIVED and the raw
                        // reply text, before the reply is interpreted.
                        LiveTripOpenGateRequests_DTO openGateRequest_DTO = new LiveTripOpenGateRequests_DTO(new RouteDate_DTO (
                                calendar.getTime(),
                                TimeZone.getDefault().getID()),
                                LiveTripOpenGateRequests_DTO.Type.REQUEST_RECEIVED.getString(),
                                response.getResponse().toString(),
                                routeID);

                        // The Firebase entry is keyed by the user's UID, the trip ID and the
                        // current time in milliseconds. Two replies within the same millisecond
                        // would share a key. getCurrentUser() returns null when no one is signed
                        // in, so this line needs a signed-in user.
                        Firebase_DAL.getInstance().addOrUpdateOpenGateRequest(FirebaseAuth.getInstance().getCurrentUser().getUid(), tripID, String.valueOf(calendar.getTimeInMillis()), openGateRequest_DTO);

                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject json = response.getResponse();
                        try {
                            // The check trims the status and ignores case, so " OK " counts as
                            // success. A reply with any other status and no "message" ends in
                            // gateOpened(false).
                            if (json.has("status") && json.getString("status").trim().equalsIgnoreCase("ok")){
                                openGateListener.gateOpened(true);
                            } else if (json.has("message")) { // gate refused the request
                                // INVALID_QRCODE is the fallback used when the server's message
                                // does not name a known OpenGateError.
                                OpenGateListener.OpenGateError openGateError = OpenGateListener.OpenGateError.INVALID_QRCODE;
                                try {
                                    // valueOf needs the exact constant name. "WRONG_GATE" gives
                                    // WRONG_GATE, while "wrong_gate" or free text throws
                                    // IllegalArgumentException and keeps INVALID_QRCODE.
                                    openGateError = OpenGateListener.OpenGateError.valueOf(json.getString("message"));
                                } catch (IllegalArgumentException exception) {
                                    exception.printStackTrace();
                                }
                                openGateListener.onError(openGateError);
                            } else
                                openGateListener.gateOpened(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {
                    
                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    // Failures are written to Firebase the same way as replies, with the same
                    // REQUEST_RECEIVED type. The text is the Volley error's toString(), or
                    // "volleyError" when the error object is null.
                    Calendar calendar = Calendar.getInstance();

                    LiveTripOpenGateRequests_DTO openGateRequest_DTO = new LiveTripOpenGateRequests_DTO(new RouteDate_DTO (
                            calendar.getTime(),
                            TimeZone.getDefault().getID()),
                            LiveTripOpenGateRequests_DTO.Type.REQUEST_RECEIVED.getString(),
                            error != null ? error.toString() : "volleyError",
                            routeID);

                    Firebase_DAL.getInstance().addOrUpdateOpenGateRequest(FirebaseAuth.getInstance().getCurrentUser().getUid(), tripID, String.valueOf(calendar.getTimeInMillis()), openGateRequest_DTO);

                    openGateListener.onWSError(restCall);
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                }
            };

            // Posts to the "/gates/open" path from getOpenGateNewUrl with LOW priority.
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getOpenGateNewUrl(context), 5000,
                    Request.Priority.LOW.ordinal(), String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the platform to inspect a single ticket on behalf of an auditor. The device's last
     * known location, the current leg and the last stop are each added only when present; -1 marks
     * the leg or stop as unknown.
     */
    public void ticketInspection(String ticketID, String auditorID, int lastLegID, int lastStopID, Context context, InspectionListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("ticketID", ticketID);
            json.put("auditorID", auditorID);
            // Passes false to Utils.getLastLocation. A null result simply leaves "userLocation"
            // out of the body.
            MyLocation lastKnownLocation = Utils.getLastLocation(context, false);

            if (lastKnownLocation != null){
                json.put("userLocation", new JSONObject() {{ // user location
                    put("lat", lastKnownLocation.getCoordinates().getLatitude());
                    put("lng", lastKnownLocation.getCoordinates().getLongitude());
                }});
            }

            // -1 means the leg is not known, so the key is left out instead of being sent as -1.
            if(lastLegID != -1)
                json.put("currentLeg", lastLegID);

            if(lastStopID != -1)
                json.put("lastStop", lastStopID);

            // The reply's "code" goes through ResultType.getResultType. A missing or non-integer
            // code and any transport error are all reported as ERROR (code -1).
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    if (response.getResponse() != null) {
                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject json = response.getResponse();
                        // A null reply body calls no listener method at all, unlike a missing
                        // "code", which reports ERROR.
                        if (json.has("code")) {
                            try {
                                listener.inspectionResult(InspectionListener.ResultType.getResultType(json.getInt("code")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                            }
                        }else
                            listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                }
            };

            // Posts to the "/ticketInspection" path with LOW priority.
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getTicketInspectionUrl(context), 5000,
                    Request.Priority.LOW.ordinal(), String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an inspection record for the first ticket in the list, together with the signed-in
     * user's name read from Firebase. The request is only built inside the Firebase callback, so
     * the reply reaches the listener after two asynchronous steps.
     */
    public void inspect(String userAppIdentifier, String qrCode, List<Ticket_DTO> tickets, int ticketId, Context context, InspectionListener listener) {
        // Counts tickets per name. For tickets named A, A, B the map becomes {A=2, B=1}.
        Map<String, Integer> ticketsQuantityList = new HashMap<>();

        for (Ticket_DTO ticket: tickets) {
            if (ticketsQuantityList.containsKey(ticket.getName()))
                ticketsQuantityList.put(ticket.getName(), ticketsQuantityList.get(ticket.getName()) + 1);
            else
                ticketsQuantityList.put(ticket.getName(), 1);
        }

        // The currency format comes from the first ticket's fare. An empty list throws
        // IndexOutOfBoundsException here, before Firebase is queried.
        NumberFormat format = CurrencyUtils.setCurrency(tickets.get(0).getFare().getCurrency());

        // If the user document is missing or the read fails, no request is sent and the listener
        // gets an ERROR result.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            // A user document that is missing goes to the else branch at the end and reports
            // ERROR.
            if (documentSnapshot.exists()){
                User user = documentSnapshot.toObject(User.class);

                JSONObject json = new JSONObject();
                try {
                    json.put("qrCode", qrCode);
                    json.put("userAppIdentifier", userAppIdentifier);

                    // only the first ticket group is sent
                    boolean first = true;
                    // HashMap iteration order is not defined, so with several ticket names, which
                    // "count x name" group is sent is not fixed. The {A=2, B=1} example sends
                    // either "2 x A" or "1 x B".
                    Iterator iterator = ticketsQuantityList.entrySet().iterator();
                    while (first && iterator.hasNext()) {
                        Map.Entry item = (Map.Entry) iterator.next();
                        json.put("tickets", item.getValue() + " x " + item.getKey());
                        first = false;
                    }

                    Calendar bought = Calendar.getInstance();
                    // The purchase time is taken from the first ticket's bought date, including
                    // its time zone.
                    bought.setTime(tickets.get(0).getBought().getDateWithTz());

                    json.put("name", user.getName());
                    // Milliseconds become whole seconds. For example, 1500 ms becomes 1.
                    json.put("bought", bought.getTimeInMillis() / 1000);
                    // The fare value is divided by 100 and then formatted with the currency format
                    // built above.
                    json.put("price", format.format(tickets.get(0).getFare().getValue() / 100));
                    json.put("origin", tickets.get(0).getFrom().getName());
                    json.put("dest", tickets.get(0).getTo().getName());
                    // Name of the last validation stop, or an empty string when the ticket has no
                    // validation stops.
                    json.put("lastV", (tickets.get(0).getValidationStops() == null || tickets.get(0).getValidationStops().isEmpty()) ? "" : tickets.get(0).getValidationStops().get(tickets.get(0).getValidationStops().size() - 1).getName());
                    // Time of the last validation in milliseconds. When there are none, the value
                    // is null, and Android's JSONObject.put removes the key instead of storing
                    // null.
                    json.put("lastVT", (tickets.get(0).getValidations() == null || tickets.get(0).getValidations().isEmpty()) ? null : tickets.get(0).getValidations().get(tickets.get(0).getValidations().size() - 1).getDateWithTz().getTime());

                    json.put("ticketId", ticketId);
                    // "type" is always 0 and "isValid" is always true for requests built here.
                    json.put("type", 0);
                    json.put("isValid", true);

                    RESTListener restListener = new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {
                            if (response.getResponse() != null) {
                                Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                                JSONObject json = response.getResponse();
                                // This service replies with "errorCode", not the "code" key that
                                // ticketInspection and ticketValidation read. The value maps
                                // through the same getResultType.
                                if (json.has("errorCode")) {
                                    try {
                                        listener.inspectionResult(InspectionListener.ResultType.getResultType(json.getInt("errorCode")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                                    }
                                }else
                                    listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {

                        }

                        @Override
                        public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                            listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                            Log.d(TAG, "ERROR ON " + restCall + " CALL");
                        }
                    };

                    // Sent through makePostCallToGCM to the "/tickets/validate" path, with no
                    // priority or time argument, unlike the platform calls.
                    CommunicationUtils.makePostCallToGCM(context, restListener, json, getInspectionUrl(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
        }, error -> {
            listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
        });
    }

    /**
     * Checks a set of ticket IDs against a QR code on the same validate path as inspect. The
     * result is read from the reply's "code" key.
     */
    public void ticketValidation(String qrCode, List<String> ticketIDs, Context context, InspectionListener listener) {
        JSONObject json = new JSONObject();
        JSONArray ticketsIds_JSONArray = new JSONArray();
        // IDs keep the order of the input list. This loop runs outside the try, so a null list
        // fails before any JSON is built.
        for(int i = 0; i < ticketIDs.size(); i++)
            ticketsIds_JSONArray.put(ticketIDs.get(i));

        try {
            json.put("qrCode", qrCode);
            json.put("ticketIds", ticketsIds_JSONArray);

            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    if (response.getResponse() != null) {
                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject json = response.getResponse();
                        if (json.has("code")) {
                            try {
                                listener.inspectionResult(InspectionListener.ResultType.getResultType(json.getInt("code")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                            }
                        }else
                            listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                    }
                }


                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    listener.inspectionResult(InspectionListener.ResultType.getResultType(-1));
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                }
            };

            // Like inspect, this goes through makePostCallToGCM to the validate path.
            CommunicationUtils.makePostCallToGCM(context, restListener, json, getInspectionUrl(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a trip that is being bought. Optional booking, payment, promo code and offer data
     * are added when present. On success, the reply's ticket list is turned into Ticket_DTOs
     * grouped by leg for the listener. The direction string is echoed back unchanged in both
     * listener methods.
     */
    public void registerTrip(String user, Route_DTO route, String deviceLanguage, String bookingId, String direction, PaymentDetails_DTO paymentDetails, String promocodeUsageId, Context context, AuditListener auditListener, JSONArray offers) {
        // true requests the route JSON in the form used for purchase, as opposed to the
        // directions-only form sent with false.
        JSONObject json = route.getBelnolorWsJSON(true, deviceLanguage);
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date());
                setTimezone(TimeZone.getDefault().getID());
            }};

            // Offers are sent only when the array is non-null. An empty array is still sent.
            if (offers != null) json.put("offers", offers);

            json.put("user", user);
            json.put("from", route.getOrigin());
            json.put("to", route.getDestination());
            json.put("dateTime", dateTime_dto.getBelnolorWsJSON());

            // Both null and an empty booking ID leave the key out.
            if (bookingId != null && !bookingId.equals(""))
                json.put("bookingId", bookingId);
            json.put("direction", direction);

            if (paymentDetails != null)
                json.put("paymentDetails", paymentDetails.getJSONObject());

            if (promocodeUsageId != null)
                json.put("promocodeUsageId", promocodeUsageId);

            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    if (response.getResponse() != null) {
                        Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                        JSONObject json = response.getResponse();

                        try {
                            // A missing status counts as an error. Any status other than "error"
                            // (ignoring case) continues as success.
                            if(!json.has("status") || json.getString("status").equalsIgnoreCase("error")){
                                auditListener.tripNotRegistered(direction);
                                return;
                            }

                            // tripId is required. If it is missing, getInt throws, the catch below
                            // prints it, and no listener method is called.
                            int tripId = json.getInt("tripId");

                            if(json.has("tickets")){ // build the tickets of each leg from the response
                                Map<String, Ticket_DTO> tickets = new HashMap<>();
                                Map<Integer, List<String>> legsTickets = new HashMap<>();
                                JSONArray tickets_JArray = json.getJSONArray("tickets");
                                for(int i = 0; i < tickets_JArray.length(); i++){
                                    JSONObject ticketData = tickets_JArray.getJSONObject(i);

                                    List transitTypes = new ArrayList<>();
                                    List<Agency_DTO> agencies = new ArrayList<>();

                                    // The leg number from the reply is used directly as the key
                                    // for route.getLegs(), so it must match the route's own leg
                                    // numbering.
                                    int legId = ticketData.getInt("leg");
                                    String ticketId = ticketData.getString("ticketId");
                                    // inspectionType is optional. When present, it must be the
                                    // exact name of a Ticket_DTO.InspectionType constant for
                                    // valueOf to succeed.
                                    Ticket_DTO.InspectionType inspectionType = ticketData.has("inspectionType") ? Ticket_DTO.InspectionType.valueOf(ticketData.getString("inspectionType")) : null;
                                    boolean isMobiCascais = ticketData.has("isMobiCascais") && ticketData.getBoolean("isMobiCascais");

                                    // A ticket is kept only when its leg's recommended transit
                                    // details have a line whose first agency has a name. Tickets
                                    // on other legs are skipped without any error.
                                    if(route.getLegs().get(legId).getRecommendedTransitDetails() != null &&
                                            route.getLegs().get(legId).getRecommendedTransitDetails().getLine() != null &&
                                            route.getLegs().get(legId).getRecommendedTransitDetails().getLine().getAgencies() != null &&
                                            route.getLegs().get(legId).getRecommendedTransitDetails().getLine().getAgencies().size() > 0 &&
                                            route.getLegs().get(legId).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName() != null){

                                        Agency_DTO agency = route.getLegs().get(legId).getRecommendedTransitDetails().getLine().getAgencies().get(0);
                                        RouteStop_DTO last_legStop = route.getLegs().get(legId).getRecommendedTransitDetails().getArrivalStop();
                                        transitTypes.add(route.getLegs().get(legId).getRecommendedTransitDetails().getVehicleType());
                                        RouteStop_DTO first_legStop = route.getLegs().get(legId).getRecommendedTransitDetails().getDepartureStop();

                                        // Keeps the ticket IDs of each leg without duplicates. A
                                        // ticket ID that repeats on the same leg is not added
                                        // again, so the leg's count does not grow.
                                        if(!legsTickets.containsKey(legId)){
                                            List<String> ticketsIDs = new ArrayList<>();
                                            ticketsIDs.add(ticketId);
                                            legsTickets.put(legId, ticketsIDs);
                                        } else if(!legsTickets.get(legId).contains(ticketId))
                                            legsTickets.get(legId).add(ticketId);

                                        if(agency != null)
                                            agencies.add(agency);

                                        if(route.getLegs().get(legId).getRecommendedTransitDetails().getFare() != null){
                                            // The fare is picked by how many distinct tickets this
                                            // leg has so far. The first ticket on a leg takes
                                            // getFares().get(0) and the second takes get(1), so a
                                            // leg needs at least as many fares as it has ticket
                                            // IDs.
                                            Fare_DTO fare = route.getLegs().get(legId).getRecommendedTransitDetails().getFares().get(legsTickets.get(legId).size() - 1);
                                            // Fills the fare from the reply's ticket data. This
                                            // updates the Fare_DTO object held by the route
                                            // itself, not a copy made here.
                                            fare.fromConfirmPayment(ticketData);
                                            // The bought date is the moment the reply is
                                            // processed. A repeated ticketId replaces the earlier
                                            // entry in the tickets map.
                                            tickets.put(ticketId, new Ticket_DTO(ticketId,
                                                    fare.getName(),
                                                    new RouteDate_DTO() {{
                                                        setDate(new Date());
                                                        setTimezone(TimeZone.getDefault().getID());
                                                    }},
                                                    first_legStop, last_legStop, fare, agencies, transitTypes, inspectionType, isMobiCascais));
                                        }
                                    }
                                }
                                // Both maps go to the listener together. legsTickets can list IDs
                                // that have no entry in tickets, when the leg's getFare() is null.
                                auditListener.tripRegistered(new NewTripDetails(tripId, tickets, legsTickets), direction);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    auditListener.tripNotRegistered(direction);
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                }
            };

            // Passes 120000 where most calls here pass 5000, and uses LOW priority.
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getRegisterTripUrl(context), 120000,
                    Request.Priority.LOW.ordinal(), String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends or cancels a trip. The credits in the reply are saved locally before the listener gets
     * them.
     */
    public void endTrip(String user, int tripId, boolean canceled, EndTripListener endTripListener, Context context) {
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date());
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("tripId", tripId);
            // The end time sent is the moment of this call, not a time chosen by the caller.
            json.put("timestamp", dateTime_dto.getBelnolorWsJSON());
            json.put("canceled", canceled);

            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                    JSONObject json = response.getResponse();
                    try {
                        List<Credit_DTO> credits = new ArrayList<>();
                        // Reads the "data" array straight from the reply. A missing array throws
                        // JSONException, and then neither the save nor the listener runs.
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject creditJSON = data.getJSONObject(i);

                            // Each credit fills itself from its JSON in an instance initializer.
                            // One element that fails to parse aborts the whole list.
                            credits.add(new Credit_DTO() {{
                                fromBelnolorPlatform(creditJSON);
                            }});
                        }

                        // Saving before calling onEndTrip means a listener that reads the
                        // preferences named by Credits_DAL.CREDITS_PREFS already sees the new
                        // credits.
                        Credits_DAL.saveCredits(credits, context.getSharedPreferences(Credits_DAL.CREDITS_PREFS, Context.MODE_PRIVATE));
                        endTripListener.onEndTrip(credits);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                    endTripListener.onError();
                }
            };

            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getEndTripUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a trip as started at the given time. Results go to the caller's listener when one is
     * passed, and otherwise to the shared logging listener.
     */
    public void startTrip(String user, long startTimeMillis, int tripId, Context context, RESTListener listener, boolean extend) {
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date(startTimeMillis));
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("tripId", tripId);
            json.put("startTimestamp", dateTime_dto.getBelnolorWsJSON());

            // A null listener falls back to the restListener field, so a start request always has
            // a listener.
            CommunicationUtils.makePostCallToPlatform(context, (listener != null) ? listener : restListener, json, getStartTripUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the credits for the current trip. Unlike endTrip, the credits are neither stored nor
     * saved and only go to the listener.
     */
    public void checkCredits(String user, int tripId, Context context, CheckCreditsListener creditsListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("tripId", tripId);

            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                    JSONObject json = response.getResponse();
                    try {
                        List<Credit_DTO> credits = new ArrayList<>();
                        JSONArray data = json.getJSONArray("data");
                        // Each element is parsed inside its own try. For example, if 3 elements
                        // arrive and the second is malformed, the listener gets the other 2. A
                        // missing "data" array still calls no listener method.
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject creditJSON = data.getJSONObject(i);

                                credits.add(new Credit_DTO() {{
                                    fromBelnolorPlatform(creditJSON);
                                }});
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // onCredits runs even when every element failed, passing an empty list.
                        creditsListener.onCredits(credits);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                    Log.d(TAG, "ERROR ON " + restCall + " CALL");
                    creditsListener.onError();
                }
            };

            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getCheckCreditsUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates one ticket at a stop. The timestamp comes from timeMilis, not from the current
     * time. The reply goes only to the caller's listener.
     */
    public void validateTicket(String user, int ticketId, long timeMilis, int fareId, int numTrips, int stopId, int agencyID, RESTListener restListener, Context context) {
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date(timeMilis));
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("ticketId", ticketId);
            json.put("fareId", fareId);
            json.put("numTrips", numTrips);
            json.put("stopId", stopId);
            json.put("agencyId", agencyID);
            // The timestamp uses the device's default time zone ID, like the other timestamps
            // built in this class.
            json.put("timestamp", dateTime_dto.getBelnolorWsJSON());

            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getValidateTicketUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sightseeing variant of validateTicket on the same URL. It also sends the user's coordinates
     * and the scanned QR code. It has a string ticket ID and omits agencyId.
     */
    public void validateSightseeingTicket(String user, String ticketId, long timeMilis, int fareId, int numTrips, int stopId, PickLatLng userCoordinates, String qrcode, int tripId, RESTListener restListener, Context context) {
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date(timeMilis));
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("ticketId", ticketId);
            json.put("fareId", fareId);
            json.put("numTrips", numTrips);
            json.put("timestamp", dateTime_dto.getBelnolorWsJSON());
            json.put("stopId", stopId);
            json.put("coordinates", new JSONObject() {{
                put("lat", userCoordinates.getLatitude());
                put("lng", userCoordinates.getLongitude());
            }});
            json.put("qrcode", qrcode);

            // -1 means there is no trip, so "tripId" is left out.
            if(tripId != -1)
                json.put("tripId", tripId);

            // Uses the ticket ID instead of the current time as the last argument, so repeated
            // calls for the same ticket pass the same value there.
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getValidateTicketUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(ticketId));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports that a trip reached a stop for a given agency. The result is only logged by the
     * shared listener.
     */
    public void userCheckpoint(int tripID, String stopID, int agencyID, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("tripId",          tripID);
            // The stop ID is sent as a string here, while validateTicket sends it as a number.
            json.put("stopId",          stopID);
            json.put("agencyId",        agencyID);
        
            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getCheckpointUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports that the user boarded the trip, stamped with the current time. The result is only
     * logged.
     */
    public void onBoard(String user, int tripId, Context context) {
        try {
            RouteDate_DTO dateTime_dto = new RouteDate_DTO() {{
                setDate(new Date());
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("tripId", tripId);
            json.put("timestamp", dateTime_dto.getBelnolorWsJSON());

            CommunicationUtils.makePostCallToPlatform(context, restListener, json, getOnboardUrl(context), 5000,
                    Request.Priority.NORMAL.ordinal(), String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a pass purchase. It first writes the payment method, tax data, pass ID and
     * purchase time into checkoutDTO, then sends the DTO's JSON plus card data. The reply ends in
     * transactionRegistered, onRedirect or onError.
     */
    public void registerPassTransaction(Checkout_DTO checkoutDTO, String cardType, int creditsID, String cardToken, String chargeToken, String merchantID, String paymentMethod, String taxNumber, String taxName, AuditTransactionListener auditListener, Context context) {
        // These setters change the caller's checkoutDTO, so the caller sees the new values after
        // this call.
        checkoutDTO.setPaymentMethod(paymentMethod);
        checkoutDTO.setTaxNumber(taxNumber);
        checkoutDTO.setTaxName(taxName);
        checkoutDTO.setScannablePassId(creditsID);
        // The purchase date is stored in seconds. For example, 1500 ms becomes 1.
        checkoutDTO.setPurchaseDate(System.currentTimeMillis() / 1000);

        JSONObject json = checkoutDTO.getBelnolorWsJSON();
        try {
            json.put("cardToken", cardToken);
            json.put("merchantID", merchantID);
            // Puts scannablePassId a second time under the same key, with the same creditsID that
            // was already set on the DTO.
            json.put("scannablePassId", creditsID);
            json.put("cardType", cardType);
            if (chargeToken != null)
                json.put("chargeToken", chargeToken);
        } catch (JSONException e) {
            // If an extra field cannot be added, the request is still sent with the fields added
            // up to that point.
            e.printStackTrace();
        }

        RESTListener restListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                if (response.getResponse() != null) {
                    Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");
                    JSONObject json = response.getResponse();

                    try {
                        // getString throws when "status" is missing. That is caught below, and
                        // then no listener method runs.
                        if (json.getString("status").trim().equalsIgnoreCase("ok")){
                            // An "ok" reply without "data" is a finished transaction. An "ok"
                            // reply with "data" needs a card issuer step.
                            if(!json.has("data")){
                                if(json.has("transaction")){
                                    String pickTransactionId = null;
                                    Pass_DTO.Transaction_DTO transaction = new Pass_DTO.Transaction_DTO() {{
                                        fromBelnolorPlatform(json.getJSONObject("transaction"));
                                    }};

                                    // The pick transaction ID stays null unless the transaction
                                    // has a pending load that carries one.
                                    if(transaction.getPendingLoad() != null && transaction.getPendingLoad().getPickTransactionId() != null)
                                        pickTransactionId = transaction.getPendingLoad().getPickTransactionId();

                                    auditListener.transactionRegistered(transaction, pickTransactionId);
                                } else
                                    auditListener.onError();
                            } else {
                                // the payment needs a redirect to the card issuer form
                                JSONObject data = json.getJSONObject("data");
                                // Both chargeToken and redirectToACSForm are required. If either
                                // is missing, no listener method is called.
                                if (data.has("chargeToken") && data.has("redirectToACSForm")){
                                    String chargeTokenString = data.getString("chargeToken");
                                    String redirectACSForm = data.getString("redirectToACSForm");
                                    // The session redirect URL defaults to the credit_card_url
                                    // string resource with "/3dsok" appended.
                                    String sessionRedirectURL = data.has("sessionRedirectURL") ? data.getString("sessionRedirectURL") : context.getString(R.string.credit_card_url) + "/3dsok";

                                    // The literal text "null" (trimmed, ignoring case) counts as
                                    // no form and reports onError.
                                    if(!redirectACSForm.trim().equalsIgnoreCase("null"))
                                        auditListener.onRedirect(redirectACSForm, chargeTokenString, sessionRedirectURL);
                                    else
                                        auditListener.onError();
                                }
                            }
                        } else if(json.has("status") && json.getString("status").trim().equalsIgnoreCase("Error")) { // check for common errors
                            // onError runs only after the user taps OK in the error dialog. The
                            // dialog gets the reply's "data" object, or null when there is none.
                            Utils.getErrorDialog(new ErrorsListener() {
                                @Override
                                public void onClickOk() {
                                    auditListener.onError();
                                }
                            }, json.has("data") ? json.getJSONObject("data") : null, context);
                        } else
                            auditListener.onError();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String restCall, VolleyError error, String statusCode, Exception errorMessage) {
                Log.d(TAG, "ERROR ON " + restCall + " CALL");
                auditListener.onError();
            }
        };

        // Passes 60000 where most calls here pass 5000, and uses LOW priority. The path is built
        // inline instead of through a URL helper.
        CommunicationUtils.makePostCallToPlatform(context, restListener, json, WSConstants.getInstance().getBelnolorUrl(context) + "/passes/user/fare/register", 60000,
                Request.Priority.LOW.ordinal(), String.valueOf(System.currentTimeMillis()));
    }
    
    /**
     * Receives the outcome of registerTrip and sendTripDirectionsStarted. The direction argument
     * is the one the caller passed in, or "outgoing" for directions.
     */
    public interface AuditListener {
        void tripRegistered(NewTripDetails newTripDetails, String direction);
        void tripNotRegistered(String direction);
    }

    /**
     * Receives the outcome of registerPassTransaction. onRedirect carries the issuer form, the
     * charge token and the URL to return to after the form.
     */
    public interface AuditTransactionListener {
        void transactionRegistered(Pass_DTO.Transaction_DTO transaction, String pickTransactionId);
        void onError();
        void onRedirect(String acsFormUrl, String chargeTokenString, String sessionRedirectURL);
    }

    /**
     * Non-static inner class, so each instance belongs to a TripAudit_WS object. From
     * sendTripDirectionsStarted both maps are null. From registerTrip, tickets is keyed by ticket
     * ID and legsTickets maps each leg number to its ticket IDs.
     */
    public class NewTripDetails{
        private int tripId;
        private Map<String, Ticket_DTO> tickets;
        private Map<Integer, List<String>> legsTickets;

        public NewTripDetails(int tripId, Map<String, Ticket_DTO> tickets, Map<Integer, List<String>> legsTickets) {
            this.tripId = tripId;
            this.tickets = tickets;
            this.legsTickets = legsTickets;
        }

        public int getTripId() {
            return tripId;
        }

        public void setTripId(int tripId) {
            this.tripId = tripId;
        }

        public Map<String, Ticket_DTO> getTickets() {
            return tickets;
        }

        public void setTickets(Map<String, Ticket_DTO> tickets) {
            this.tickets = tickets;
        }

        public Map<Integer, List<String>> getLegsTickets() {
            return legsTickets;
        }

        public void setLegsTickets(Map<Integer, List<String>> legsTickets) {
            this.legsTickets = legsTickets;
        }
    }

    /**
     * Receives inspection and validation results. None of the requests in this class calls onError
     * here; failures come through inspectionResult(ERROR).
     */
    public interface InspectionListener {
        void inspectionResult(ResultType resultType);
        void onError();

        enum ResultType{
            VALID,
            NOT_SURE,
            INVALID,
            QR_INVALID,
            ERROR;

            /**
             * Maps server codes to results: -1 gives ERROR, 0 VALID, 1 NOT_SURE, 2 INVALID. Any
             * other code, such as 7 or -5, gives QR_INVALID.
             */
            public static ResultType getResultType(int errCode){
                switch (errCode){
                    case -1: return ERROR;
                    case 0: return VALID;
                    case 1: return NOT_SURE;
                    case 2: return INVALID;
                    default: return QR_INVALID;
                }
            }
        }
    }

    /**
     * onError is called only on transport or server errors. A reply that cannot be parsed calls
     * neither method.
     */
    public interface EndTripListener {
        void onEndTrip(List<Credit_DTO> credits);
        void onError();
    }

    /**
     * Same contract as EndTripListener, used by checkCredits.
     */
    public interface CheckCreditsListener {
        void onCredits(List<Credit_DTO> credits);
        void onError();
    }

    /**
     * gateOpened(false) means the server neither confirmed nor sent a reason. onWSError means the
     * request failed. onError carries the reason the gate refused.
     */
    public interface OpenGateListener {
        void gateOpened(boolean state);

        void onWSError(String restCall);

        void onError(OpenGateError openGateError);

        /**
         * Constant names must match the server's "message" text exactly for openGate to pick them.
         */
        enum OpenGateError {
            WRONG_GATE,
            INVALID_QRCODE,
            ALREADY_USED_TICKET,
            DEFAULT;

            /**
             * Builds the user-facing text for a gate refusal from string resources.
             * multipleTickets chooses the plural wording. DEFAULT and any unmatched constant fall
             * back to something_went_wrong.
             */
            public String getMessage(boolean multipleTickets, String start_stopName, String stopName, Context context) {
                switch (this) {
                    case WRONG_GATE:
                        // The two stop names fill the format placeholders in the order given: the
                        // start stop, then stopName.
                        return String.format(context.getString(multipleTickets ? R.string.gate_incorrect_trips : R.string.gate_incorrect_trip), start_stopName, stopName);
                    case INVALID_QRCODE:
                        return context.getString(R.string.gate_invalid_qr);
                    case ALREADY_USED_TICKET:
                        return context.getString(multipleTickets ? R.string.gate_used_tickets : R.string.gate_used_ticket);
                    case DEFAULT:
                    default:
                        return context.getString(R.string.something_went_wrong);
                }
            }

            /**
             * Title that goes with getMessage, chosen the same way by constant and
             * multipleTickets, with oh_no as the fallback.
             */
            public String getTitle(boolean multipleTickets, Context context) {
                switch (this) {
                    case WRONG_GATE:
                        return context.getString(multipleTickets ? R.string.gate_incorrect_trips_title : R.string.gate_incorrect_trip_title);
                    case INVALID_QRCODE:
                        return  context.getString(R.string.gate_invalid_qr_title);
                    case ALREADY_USED_TICKET:
                        return context.getString(multipleTickets ? R.string.gate_used_tickets_title : R.string.gate_used_ticket_title);
                    case DEFAULT:
                    default:
                        return context.getString(R.string.oh_no);
                }
            }
        }
    }
}
