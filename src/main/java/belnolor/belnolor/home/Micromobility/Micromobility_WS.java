/*
 * Wraps the platform's micromobility endpoints, which cover finding stations, listing their
 * vehicles, reading vehicle details, choosing a drop-off point, ending a ride and sending ride
 * feedback. Each public method builds either a GET query string or a POST JSON body. It sends the
 * request through CommunicationUtils with its own anonymous RESTListener, then parses the reply's
 * "data" object into DTOs and hands them to the MicromobilityViewModel. The reporting methods
 * treat a reply as successful only when its top-level "code" is "000". Any other code, a JSON
 * parse failure or a transport error goes to the view model's onError with the Errors object the
 * caller supplied. The context and view model are fixed when an instance is built. getInstance
 * swaps in a new shared instance on each call.
 */
package belnolor.belnolor.home.Micromobility;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.Micromobility.dtos.ChosenMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Limits;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityItem;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Operator;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.Utils;

/**
 * Holds one context and one view model per instance. The GET methods do nothing when the context
 * is null. When the view model is null, replies are received but their results are dropped.
 */
public class Micromobility_WS {

    /**
     * Last instance created through getInstance. It is replaced on each getInstance call, not
     * reused.
     */
    private static Micromobility_WS instance;

    /**
     * Timeout value passed to every CommunicationUtils call in this class, both GET and POST.
     */
    public static  final int TIMEOUT_TIME = 15000;

    /**
     * Volley queue created in the constructor. getInstance stops it when a newer instance replaces
     * this one.
     */
    private RequestQueue queue;
    private MicromobilityListener listener;
    private Context context;

    private MicromobilityViewModel micromobilityViewModel;

    /**
     * Each URL builder appends a fixed path to the micromobility base URL that WSConstants
     * resolves for the given context. Query parameters are added later by string concatenation in
     * the calling method.
     */
    private static String getUrlAvailableLocations(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/available-locations";
    }

    private static String getUrlLocationItems(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/location-items";
    }

    private static String getUrlItemInfo(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/item-info";
    }

    private static String getUrlEndRideInfo(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/end-ride-info";
    }

    private static String getUrlEndRideInfoDetails(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/end-ride-info/details";
    }

    private static String getUrlEndRide(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/end-ride";
    }

    private static String getUrlRideFeedback(Context context) {
        return WSConstants.getInstance().getMicromobilityUrl(context) + "/ride-feedback";
    }


    /**
     * Always builds a fresh instance, so the context and view model passed here take effect
     * immediately. The previous instance's queue is stopped first, which means callers should keep
     * using the returned object rather than an older reference.
     */
    public static Micromobility_WS getInstance(Context context, MicromobilityViewModel micromobilityViewModel) {
        if (instance != null && instance.queue != null) {
            instance.queue.stop();
        }
        instance = new Micromobility_WS(context, micromobilityViewModel);
        return instance;
    }

    /**
     * Public constructor that does not touch the shared instance. Objects built this way are never
     * stopped by getInstance.
     */
    public Micromobility_WS(Context context, MicromobilityViewModel micromobilityViewModel) {
        queue = Volley.newRequestQueue(context);
        this.context = context;
        this.micromobilityViewModel = micromobilityViewModel;
    }


    /**
     * Callback type stored by setListener. It declares no methods, so the view model is the only
     * channel through which results are reported.
     */
    public interface MicromobilityListener {

    }

    public void setListener(MicromobilityListener listener) {
        this.listener = listener;
    }

    /**
     * Asks for the stations inside a map rectangle and delivers them as a list of
     * Micromobility_DTO through onMicromobilityLocations. A reply without "locations" in "data",
     * or with any malformed entry, produces a single onError(errors) instead of a partial list.
     */
    public void getAvailableLocations(PickLatLngBounds pickLatLngBounds, final Errors errors) {
        if (context != null) {
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        // A missing "code" and a code other than "000" are handled the same way:
                        // the else branch reports the caller's errors.
                        if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000"))  {
                            // The success branch runs only when a view model is present. The inner
                            // else branches below can therefore call onError without checking for
                            // null again.
                            if (micromobilityViewModel != null) {
                                JSONObject jsonObject = response.getResponse().getJSONObject("data");

                                if (jsonObject.has("locations")) {

                                    JSONArray locationsArr = jsonObject.getJSONArray("locations");

                                    ArrayList<Micromobility_DTO> list = new ArrayList<>();
                                    for(int f=0; f<locationsArr.length(); f++) {
                                        int finalF = f;
                                        // The double-brace initializer runs fromBelnolorPlatform
                                        // while the object is built. A JSONException from any
                                        // single entry ends up in the catch below, so one
                                        // malformed location drops the whole list and reports an
                                        // error instead.
                                        Micromobility_DTO micromobility_dto = new Micromobility_DTO() {
                                            {
                                                fromBelnolorPlatform(locationsArr.getJSONObject(finalF));
                                            }
                                        };
                                        list.add(micromobility_dto);
                                    }

                                    // An empty "locations" array is still a success and delivers
                                    // an empty list, not an error.
                                    micromobilityViewModel.onMicromobilityLocations(list);
                                } else {
                                    micromobilityViewModel.onError(errors);
                                }
                            }
                        } else {
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (micromobilityViewModel != null) {
                            micromobilityViewModel.onError(errors);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                // Transport failures ignore the URL, body and cause and report only the
                // caller-supplied Errors.
                @Override
                public void onError(String url, VolleyError error, String body, Exception e) {
                    if (micromobilityViewModel != null) {
                        micromobilityViewModel.onError(errors);
                    }
                }

            };

            // The corners are written out in north-east, then south-west order. For example, NE
            // (40.5, -3.6) and SW (40.3, -3.8) give
            // "?north_east_lat=40.5&north_east_lng=-3.6&south_west_lat=40.3&south_west_lng=-3.8".
            String url = getUrlAvailableLocations(context) + "?north_east_lat="+pickLatLngBounds.getNortheast().getLatitude()+"&north_east_lng="+pickLatLngBounds.getNortheast().getLongitude()+"&"+
                    "south_west_lat="+pickLatLngBounds.getSouthwest().getLatitude()+"&south_west_lng="+pickLatLngBounds.getSouthwest().getLongitude();

            CommunicationUtils.makeGetCallToPlatform(context, restListener, url, false, TIMEOUT_TIME, 1);
        }
    }

    /**
     * Loads the vehicle options at one station and wraps them, together with the station's name,
     * type and free dock count, into a single MicromobilityItem for onMicromobilityLocationsItems.
     * The station's id and operator id from the given DTO form the query.
     */
    public void getLocationItems(Micromobility_DTO micromobility, final Errors errors) {
        if (context != null) {
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000"))  {
                            if (micromobilityViewModel != null) {
                                JSONObject jsonObject = response.getResponse().getJSONObject("data");
                                if (jsonObject.has("options")) {
                                    JSONArray itemsArr = jsonObject.getJSONArray("options");

                                    ArrayList<MicromobilityItem.Options> list = new ArrayList<>();
                                    for(int f=0; f<itemsArr.length(); f++) {
                                        int finalF = f;
                                        // Each option is parsed with the station id, so every
                                        // option records which location it came from.
                                        MicromobilityItem.Options options = new MicromobilityItem.Options() {
                                            {
                                                fromBelnolorPlatform(itemsArr.getJSONObject(finalF), micromobility.getId());
                                            }
                                        };
                                        list.add(options);
                                    }

                                    // STATION is the fallback when the reply has no "type".
                                    MicromobilityItem.Type type = MicromobilityItem.Type.STATION;

                                    String name = "";
                                    // The name is read only when "type" is also present. A reply
                                    // that has "name" but no "type" keeps the empty string.
                                    if (jsonObject.has("name") && jsonObject.has("type")) {
                                        name = jsonObject.getString("name");
                                    }

                                    // -1 marks a free dock count that the reply did not provide.
                                    // Callers should treat a negative value as unknown rather than
                                    // as zero.
                                    int numberOfFreeDocks = -1;
                                    if (jsonObject.has("numberOfFreeDocks") && jsonObject.has("numberOfFreeDocks")) {
                                        numberOfFreeDocks = jsonObject.getInt("numberOfFreeDocks");
                                    }

                                    if (jsonObject.has("type")) {
                                        // The reply's type is upper-cased and matched to the enum
                                        // by name, so "station" becomes STATION. A value with no
                                        // matching constant throws IllegalArgumentException, which
                                        // the catch below reports as onError just like a JSON
                                        // error.
                                        type = MicromobilityItem.Type.valueOf(jsonObject.getString("type").toUpperCase());
                                    }

                                    MicromobilityItem micromobilityItem = new MicromobilityItem(name, type, numberOfFreeDocks, list);

                                    micromobilityViewModel.onMicromobilityLocationsItems(micromobilityItem);

                                } else {
                                    micromobilityViewModel.onError(errors);
                                }
                            }
                        } else {
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }

                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                        if (micromobilityViewModel != null) {
                            micromobilityViewModel.onError(errors);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String url, VolleyError error, String body, Exception e) {
                    if (micromobilityViewModel != null) {
                        micromobilityViewModel.onError(errors);
                    }
                }

            };

            // Uses getId() as locationId and getOperatorId() as partnerId. Both are concatenated
            // into the query as they are.
            String url = getUrlLocationItems(context) + "?locationId="+micromobility.getId()+"&partnerId="+micromobility.getOperatorId();

            CommunicationUtils.makeGetCallToPlatform(context, restListener, url, false, TIMEOUT_TIME, 1);
        }
    }

    /**
     * Fetches details for one vehicle and delivers a ChosenMicromobility_DTO through
     * onMicromobilityInfo. Unlike the location calls, none of the three sections is required.
     */
    public void getItemsInfo(String partnerId, String itemId, final Errors errors) {
        if (context != null) {
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000"))  {
                            if (micromobilityViewModel != null) {
                                // There is no has("data") check here. A reply without "data"
                                // throws JSONException and ends in onError.
                                JSONObject jsonObject = response.getResponse().getJSONObject("data");
                                ArrayList<Limits> limitsList = new ArrayList<>();
                                ChosenMicromobility_DTO.Pricing pricing = null;
                                Operator operator = null;

                                // operator and pricing stay null when their keys are absent, so
                                // ChosenMicromobility_DTO consumers must handle null for both.
                                if (jsonObject.has("operator")) {
                                    operator = new Operator() {
                                        {
                                           fromBelnolorPlatform(jsonObject.getJSONObject("operator"));
                                        }
                                    };
                                }
                                if (jsonObject.has("pricing")) {
                                    pricing = new ChosenMicromobility_DTO.Pricing() {
                                        {
                                            fromBelnolorPlatform(jsonObject.getJSONObject("pricing"));
                                        }
                                    };
                                }

                                // Without a "limits" key the DTO gets an empty list, not null. A
                                // single malformed limit entry fails the whole call through the
                                // catch.
                                if (jsonObject.has("limits")) {
                                    JSONArray array = jsonObject.getJSONArray("limits");
                                    for(int p=0; p<array.length(); p++) {
                                        int finalP = p;
                                        Limits limits = new Limits() {{
                                            fromBelnolorPlatform(array.getJSONObject(finalP));
                                        }};
                                        limitsList.add(limits);
                                    }
                                }

                                ChosenMicromobility_DTO chosenMicromobility_dto = new ChosenMicromobility_DTO(operator, pricing, limitsList);

                                micromobilityViewModel.onMicromobilityInfo(chosenMicromobility_dto);

                            }
                        } else {
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (micromobilityViewModel != null) {
                            micromobilityViewModel.onError(errors);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String url, VolleyError error, String body, Exception e) {
                    if (micromobilityViewModel != null) {
                        micromobilityViewModel.onError(errors);
                    }
                }

            };

            String url = getUrlItemInfo(context) + "?partnerId="+partnerId+"&itemId="+itemId;

            CommunicationUtils.makeGetCallToPlatform(context, restListener, url, false, TIMEOUT_TIME, 1);
        }
    }


    /**
     * Requests the suggested drop-off data for a ride and passes an EndRideInfo_DTO built from
     * "data.dropoff" to onEndMicromobilityInfo. A reply without "dropoff" becomes onError.
     */
    public void endRideInfo(String rideId, String itemId, String partnerId, final Errors errors) {
        if (context != null) {
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000"))  {
                            if (micromobilityViewModel != null) {

                                JSONObject jsonObject = response.getResponse().getJSONObject("data");

                                if (jsonObject.has("dropoff")) {

                                    JSONObject locationsArr = jsonObject.getJSONObject("dropoff");

                                    EndRideInfo_DTO endRideInfo_dto = new EndRideInfo_DTO() {
                                        {
                                            fromBelnolorPlatform(locationsArr);
                                        }
                                    };

                                    micromobilityViewModel.onEndMicromobilityInfo(endRideInfo_dto);
                                } else {
                                    micromobilityViewModel.onError(errors);
                                }
                            }
                        } else {
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (micromobilityViewModel != null) {
                            micromobilityViewModel.onError(errors);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String url, VolleyError error, String body, Exception e) {
                    if (micromobilityViewModel != null) {
                        micromobilityViewModel.onError(errors);
                    }
                }

            };

            String url;
            // rideId must not be null because isEmpty is called on it. An empty rideId switches
            // the lookup to itemId. For example, rideId "" with itemId "A1" and partnerId "P"
            // queries "?itemId=A1&partnerId=P", while any non-empty rideId is sent instead and
            // itemId is dropped.
            if (rideId.isEmpty()) {
                url = getUrlEndRideInfo(context) + "?itemId=" + itemId + "&partnerId=" + partnerId;
            }
            else {
                url = getUrlEndRideInfo(context) + "?rideId=" + rideId + "&partnerId=" + partnerId;
            }

            // Both end-ride-info requests pass 2 as the last argument, where the other calls pass
            // 1.
            CommunicationUtils.makeGetCallToPlatform(context, restListener, url, false, TIMEOUT_TIME, 2);
        }
    }

    /**
     * Loads the dock list and name for a drop-off location already returned by endRideInfo. The
     * results are written into the Location passed in rather than into a new object.
     */
    public void endRideInfoDetails(EndRideInfo_DTO.Location endRideInfo, String partnerId, final Errors errors) {
        if (context != null) {
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000"))  {
                            if (micromobilityViewModel != null) {

                                JSONObject jsonObject = response.getResponse().getJSONObject("data");

                                // Both "name" and "docks" must be present. If either is missing,
                                // onError is reported and the given Location is left unchanged.
                                if (jsonObject.has("name") && jsonObject.has("docks")) {

                                    JSONArray locationsArr = jsonObject.getJSONArray("docks");

                                    ArrayList<EndRideInfo_DTO.Location.Docks> list = new ArrayList<>();
                                    for(int f=0; f<locationsArr.length(); f++) {
                                        int finalF = f;
                                        EndRideInfo_DTO.Location.Docks docks = new EndRideInfo_DTO.Location.Docks() {
                                            {
                                                fromBelnolorPlatform(locationsArr.getJSONObject(finalF));
                                            }
                                        };
                                        list.add(docks);
                                    }

                                    // The caller's Location is mutated in place, so any code
                                    // holding that reference sees the new docks and name even
                                    // before the callback.
                                    endRideInfo.setDocks(list);

                                    endRideInfo.setName(jsonObject.getString("name"));

                                    // The same Location object the caller passed in is handed
                                    // back, now filled in, through onEndMicromobilityInfo.
                                    micromobilityViewModel.onEndMicromobilityInfo(endRideInfo);
                                } else {
                                    micromobilityViewModel.onError(errors);
                                }

                            }
                        } else {
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (micromobilityViewModel != null) {
                            micromobilityViewModel.onError(errors);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String url, VolleyError error, String body, Exception e) {
                    if (micromobilityViewModel != null) {
                        micromobilityViewModel.onError(errors);
                    }
                }

            };

            String url = getUrlEndRideInfoDetails(context) + "?locationId=" + endRideInfo.getId() + "&partnerId=" + partnerId;

            CommunicationUtils.makeGetCallToPlatform(context, restListener, url, false, TIMEOUT_TIME, 2);
        }
    }

    /**
     * Posts the request to finish a ride at a location. A "000" reply that also has message
     * "success" triggers onEndRide and clears the ride notifications. Certain server error codes
     * are turned into user-facing messages.
     */
    public void endMicromobilityRide(String rideId, String itemId, String locationId, final Errors errors) {

        JSONObject json = new JSONObject();
        try {
            json.put("itemId", itemId);
            json.put("locationId", locationId);
            json.put("rideId", rideId);
            // The device's default language code, such as "en", is sent so the server can localise
            // its reply.
            json.put("language", Locale.getDefault().getLanguage());
            // The last known location is read before the context null check below, so it is called
            // even when no request will be sent.
            final MyLocation last = Utils.getLastLocation(context, false);

            // userCoordinates is included only when a last location exists. Otherwise the body
            // carries just itemId, locationId, rideId and language.
            if (last != null) {
                json.put("userCoordinates", new JSONObject() {
                    {
                        put("lat", last.getCoordinates().getLatitude());
                        put("lng", last.getCoordinates().getLongitude());
                    }
                });
            }


            // When the context is null the body is built but nothing is posted and no callback is
            // made.
            if (context != null) {

                RESTListener restListener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000")) {
                                if (micromobilityViewModel != null) {
                                    // A "000" code alone is not enough. The top-level "message"
                                    // must also equal "success", otherwise the caller's errors are
                                    // reported.
                                    if (response.getResponse().has("message") && response.getResponse().get("message").equals("success")) {
                                        micromobilityViewModel.onEndRide();
                                        // Clearing runs only after onEndRide, and only on a
                                        // confirmed successful end.
                                        MicromobilityUtils.removeMicroNotifications(context, 1);
                                    } else {
                                        micromobilityViewModel.onError(errors);
                                    }
                                }
                            } else {
                                if (micromobilityViewModel != null)
                                    micromobilityViewModel.onError(errors);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (micromobilityViewModel != null) {
                                micromobilityViewModel.onError(errors);
                            }
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String url, VolleyError error, String body, Exception e) {
                        if (micromobilityViewModel != null) {
                            // The failed Volley response is turned into a JSON object whose "code"
                            // and optional "data.value" drive the message chosen below.
                            JSONObject result = Utils.getInternalCode(error);
                            // "999" stays in place when "code" cannot be read, and it falls
                            // through to the default branch, which uses the caller's errors.
                            String code = "999";
                            // -1 is kept when the reply has no "data.value". It is the number
                            // shown by the "993" message in that case. For example, value 120
                            // fills the meters_away text with 120.
                            int distance = -1;
                            try {
                                code = result.getString("code");
                                if (result.has("data") && result.getJSONObject("data").has("value")) {
                                    distance = result.getJSONObject("data").getInt("value");
                                }
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }

                            Errors errorToShow;

                            // "993": user too far from the dock, "995": dock no longer available
                            switch (code) {
                                case "993":
                                    errorToShow = new Errors(
                                            Errors.ErrorType.SpecificMessageError,
                                            context.getString(R.string.too_far_away),
                                            String.format(context.getString(R.string.meters_away), distance),
                                            0
                                    );
                                    break;
                                case "995":
                                    errorToShow = new Errors(
                                            Errors.ErrorType.SpecificMessageError,
                                            context.getString(R.string.error_ocurred_title),
                                            context.getString(R.string.dock_no_longer_available),
                                            0
                                    );
                                    break;
                                // Codes other than the two handled above, including "999", show
                                // the Errors object the caller passed in.
                                default:
                                    errorToShow = errors;
                                    break;
                            }


                            micromobilityViewModel.onError(errorToShow);
                        }
                    }

                };


                // Posts the body with the current time in milliseconds as a string as the last
                // argument, so each call passes a different value.
                CommunicationUtils.makePostCallToPlatform(context, restListener, json, getUrlEndRide(context), TIMEOUT_TIME, 1, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            // A failure while building the body reports the caller's errors, and no request is
            // sent.
            if (micromobilityViewModel != null) {
                micromobilityViewModel.onError(errors);
            }
            e.printStackTrace();
        }
    }


    /**
     * Sends a ride rating together with the ride id and device language. The call is
     * fire-and-forget: no result, success or error, reaches the view model.
     */
    public void micromobilityUserFeedBack(String rideId, int feedback) {

        JSONObject json = new JSONObject();
        try {
            json.put("feedback", feedback);
            json.put("rideId", rideId);
            json.put("language", Locale.getDefault().getLanguage());

            if (context != null) {

                // Every callback is empty, so the outcome of the feedback post is discarded.
                RESTListener restListener = new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {

                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String url, VolleyError error, String body, Exception e) {

                    }

                };


                // Uses the same POST helper, timeout and timestamp argument as
                // endMicromobilityRide, but with the ride-feedback URL.
                CommunicationUtils.makePostCallToPlatform(context, restListener, json, getUrlRideFeedback(context), TIMEOUT_TIME, 1, String.valueOf(System.currentTimeMillis()));
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

}
