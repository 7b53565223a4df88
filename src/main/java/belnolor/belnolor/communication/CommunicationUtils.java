/*
 * Sends HTTP requests to backend services over one shared Volley queue and turns the JSON replies
 * into DTOs for feature-specific listener interfaces. Most calls first ask Firebase for a freshly
 * refreshed ID token. They then build a Volley request whose headers carry that token and a source
 * tag, apply the caller's timeout and retry count, and report back through a RESTListener. The
 * feature methods (saved stops, stop trips, nearby stops, routes, card capture) build a URL or
 * JSON body and call one of those helpers. They check the reply's "code" field, parse its "data"
 * or "routes" payload, and forward the outcome to their own callback. All requests share the
 * lazily created queue from getRequestQueue, and every result arrives asynchronously, after both
 * the token task and the network call finish.
 */
package belnolor.belnolor.communication;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.PlaceType;
import belnolor.belnolor.trip.RoutePlace_DTO;
import belnolor.belnolor.utils.EncryptionUtils;
import belnolor.belnolor.utils.ErrorsListener;
import belnolor.belnolor.utils.Utils;

/**
 * Has only static members and no instances, so requestQueue is its only shared state and is used
 * by every request method below.
 */
public class CommunicationUtils {

    /**
     * Created on first use by getRequestQueue and then reused for every request, so all calls
     * share Volley's worker threads and cache for the life of the process.
     */
    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two threads arriving at once cannot both see null and build two queues.
     * The queue is built from the application context so it holds no reference to an Activity that
     * may be destroyed later.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }


    /**
     * Sends an unauthenticated GET with no custom headers. isArray picks the request type and the
     * callback: a JSON array reply goes to onListResponse, and an object reply goes to onResponse
     * with a null requestId. Any Volley failure, including a reply that does not parse as the
     * expected shape, reaches onError with null requestId and exception.
     */
    public static void makeGetCall(Context context, RESTListener listener, String uri, boolean isArray) {
        JsonRequest jsonRequest;
        if (isArray) {
            jsonRequest = new JsonArrayRequest(Request.Method.GET, uri, null, response -> listener.onListResponse(new WSListResponse(uri, response)), e -> {
                e.printStackTrace();
                listener.onError(uri, e, null, null);
            });
        } else {
            jsonRequest = new JsonObjectRequest(Request.Method.GET, uri, null, response -> listener.onResponse(new WSResponse(uri, response, null)), e -> {
                e.printStackTrace();
                listener.onError(uri, e, null, null);
            });
        }

        // With zero retries each request gets one attempt at Volley's default timeout. The backoff
        // multiplier has no effect because there is no second attempt.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Needs a signed-in Firebase user. Without one, onError fires at once with a null VolleyError
     * and nothing is sent. getIdToken(true) forces a token refresh, so every call waits on a token
     * round-trip before the HTTP request is queued. The result captured by the lambda is read
     * later, when Volley calls getHeaders.
     */
    public static void makeGetCallToPlatform(Context context, RESTListener listener, String uri, boolean isArray, int socketTimer, int retries) {

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(task -> {

                // A failed token task also ends in onError with only the URI set. Listeners must
                // therefore cope with a null VolleyError, which is why the callers below check
                // error != null before logging.
                if (task.isSuccessful()) {
                    GetTokenResult result = task.getResult();
                    JsonRequest jsonRequest;

                    if (isArray) {
                        jsonRequest = new JsonArrayRequest(Request.Method.GET, uri, null, response -> {

                            listener.onListResponse(new WSListResponse(uri, response));
                            Log.d("ONCALL- ", uri + " " + response.toString());

                        }, e -> {
                            e.printStackTrace();
                            listener.onError(uri, e, null, null);
                            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                        }) {

                            // Volley calls this while sending, and each call builds a new map. The
                            // source header takes one of two literal values, chosen by whether the
                            // isCascais string resource equals "true", ignoring case.
                            @Override
                            public Map<String, String> getHeaders() {
                                HashMap hashRequest = new HashMap<String, String>();
                                hashRequest.put("Content-Type", "application/json; utf-8");
                                hashRequest.put("x-access-token", result.getToken());
                                hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                                return hashRequest;
                            }
                        };
                    } else {

                        jsonRequest = new JsonObjectRequest(Request.Method.GET, uri, null, response -> {

                            listener.onResponse(new WSResponse(uri, response, null));
                            Log.d("ONCALL- ", uri + " " + response.toString());

                        }, e -> {
                            e.printStackTrace();
                            listener.onError(uri, e, null, null);
                            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                        }) {

                            @Override
                            public Map<String, String> getHeaders() {
                                HashMap hashRequest = new HashMap<String, String>();
                                hashRequest.put("Content-Type", "application/json; utf-8");
                                hashRequest.put("x-access-token", result.getToken());
                                hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                                return hashRequest;
                            }
                        };
                    }

                    // socketTimer is the first attempt's timeout in milliseconds, and retries
                    // counts the extra attempts. Under Volley's DefaultRetryPolicy each retry
                    // grows the timeout by timeout × multiplier, and the default multiplier is 1.
                    // For example, getSavedStop passes 15000 and 1, so it tries for 15000 ms and
                    // then retries for 30000 ms.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                            socketTimer,
                            retries,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    getRequestQueue(context).add(jsonRequest);

                } else {

                    Log.d("CommunicationUtils", "makeGetCallToPlatform: Token Failure");
                    listener.onError(uri, null, null, null);
                    Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: ");
                }

            });
        }else{
            Log.d("CommunicationUtils", "makeGetCallToPlatform: Token Failure");
            listener.onError(uri, null, null, null);
            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: ");
        }
    }

    /**
     * Matches makeGetCallToPlatform when a user is signed in, including reporting a token failure
     * as an error. With no user, it still sends the same GET, only without the x-access-token
     * header.
     */
    public static void makeGetCallToPlatformWithoutLogin(Context context, RESTListener listener, String uri, boolean isArray, int socketTimer, int retries) {

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(task -> {

                if (task.isSuccessful()) {
                    GetTokenResult result = task.getResult();
                    JsonRequest jsonRequest;

                    if (isArray) {
                        jsonRequest = new JsonArrayRequest(Request.Method.GET, uri, null, response -> {

                            listener.onListResponse(new WSListResponse(uri, response));
                            Log.d("ONCALL- ", uri + " " + response.toString());

                        }, e -> {
                            e.printStackTrace();
                            listener.onError(uri, e, null, null);
                            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                        }) {

                            @Override
                            public Map<String, String> getHeaders() {
                                HashMap hashRequest = new HashMap<String, String>();
                                hashRequest.put("Content-Type", "application/json; utf-8");
                                hashRequest.put("x-access-token", result.getToken());
                                hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                                return hashRequest;
                            }
                        };
                    } else {

                        jsonRequest = new JsonObjectRequest(Request.Method.GET, uri, null, response -> {

                            listener.onResponse(new WSResponse(uri, response, null));
                            Log.d("ONCALL- ", uri + " " + response.toString());

                        }, e -> {
                            e.printStackTrace();
                            listener.onError(uri, e, null, null);
                            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                        }) {

                            @Override
                            public Map<String, String> getHeaders() {
                                HashMap hashRequest = new HashMap<String, String>();
                                hashRequest.put("Content-Type", "application/json; utf-8");
                                hashRequest.put("x-access-token", result.getToken());
                                hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                                return hashRequest;
                            }
                        };
                    }

                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                            socketTimer,
                            retries,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    getRequestQueue(context).add(jsonRequest);

                } else {

                    // This branch runs only when a user exists but the token could not be
                    // obtained. It reports an error and does not fall back to the tokenless
                    // request used when no user is signed in.
                    Log.d("CommunicationUtils", "makeGetCallToPlatform: Token Failure");
                    listener.onError(uri, null, null, null);
                    Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: ");
                }

            });
        }else{
            // No signed-in user: call without an access token
            JsonRequest jsonRequest;

            // The same two request shapes as above, but getHeaders omits the token, so only the
            // content type and source are sent.
            if (isArray) {
                jsonRequest = new JsonArrayRequest(Request.Method.GET, uri, null, response -> {

                    listener.onListResponse(new WSListResponse(uri, response));
                    Log.d("ONCALL- ", uri + " " + response.toString());

                }, e -> {
                    e.printStackTrace();
                    listener.onError(uri, e, null, null);
                    Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json; utf-8");
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };
            } else {

                jsonRequest = new JsonObjectRequest(Request.Method.GET, uri, null, response -> {

                    listener.onResponse(new WSResponse(uri, response, null));
                    Log.d("ONCALL- ", uri + " " + response.toString());

                }, e -> {
                    e.printStackTrace();
                    listener.onError(uri, e, null, null);
                    Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json; utf-8");
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };
            }

            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    socketTimer,
                    retries,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue(context).add(jsonRequest);
        }
    }

    /**
     * Sends an authenticated POST and accepts a JSON object or JSON array in reply. bodyObject may
     * be any object, because getBody sends its toString() as UTF-8. A JSONObject body first gets a
     * "language" key holding the device locale's language code. The listener may be null, and
     * every callback inside the request checks it. requestId is passed back unchanged in the
     * WSResponse and as the third onError argument, so the caller can match replies to requests.
     */
    public static void makePostCallToPlatform(Context context, RESTListener listener, Object bodyObject, String uri, int socketTimer, int retries, String requestId) {


        try{
            // Modifies the caller's JSONObject in place and replaces any existing "language"
            // value. Because of this, every body built by the feature methods below reaches the
            // server with the language included.
            if(bodyObject!=null && bodyObject instanceof JSONObject){
                ((JSONObject) bodyObject).put("language", Locale.getDefault().getLanguage());
            }

        }catch(JSONException e){
            e.printStackTrace();
        }

        // With no signed-in user getCurrentUser() returns null, and the chained call throws at
        // once. That exception is caught by the outer catch and reported through onError.
        try {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {

                // A StringRequest is used, not a typed JSON request, so the reply can be parsed
                // below as either an object or an array.
                StringRequest jsonRequest = new StringRequest(Request.Method.POST, uri, response -> {
                    // The response may be either a JSON object or a JSON array
                    try {
                        // The reply is parsed as an object first. Only if that throws is it parsed
                        // again as an array, so a reply such as "[1,2]" takes the second path.
                        JSONObject jsonObject = new JSONObject(response);
                        if (listener != null) {
                            listener.onResponse(new WSResponse(uri, jsonObject, requestId));
                        }
                        Log.d("ONCALL- ", uri + " " + jsonObject);
                    } catch (JSONException jsonException) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            if (listener != null) {
                                listener.onResponse(new WSResponse(uri, jsonArray, requestId));
                                Log.d("ONCALL- ", uri + " " + jsonArray.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (listener != null) {
                                // Text that parses as neither shape is reported with a null
                                // VolleyError, and the parse exception itself is only printed.
                                listener.onError(uri, null, requestId, null);
                            }
                            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: ");
                        }
                    }
                }, e -> {

                    e.printStackTrace();

                    if (listener != null) {
                        listener.onError(uri, e, requestId, null);
                    }
                    Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

                }) {

                    // Volley calls getBody while sending, so the body is serialized at send time,
                    // not when makePostCallToPlatform is called. A null bodyObject gives a null
                    // body, and the POST goes out empty.
                    @Override
                    public byte[] getBody() {

                        try {
                            Log.d("COMMUNICATION UTILS", bodyObject == null ? "empty body" : bodyObject.toString());
                            return bodyObject == null ? null : bodyObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyObject.toString(), "utf-8");
                            return null;
                        }
                    }

                    // Sets the JSON content type, a custom Encoding header, the token captured
                    // from the success callback, and the same two-valued source tag that the GET
                    // helpers use.
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };

                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        socketTimer,
                        retries,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);
            }).addOnFailureListener(e -> {


                if (listener != null) {
                    listener.onError(uri, null, requestId, e);
                }
                Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());

            });
        }catch (Exception e){
            // Synchronous failures end up here, such as the null current user mentioned above. The
            // exception is handed on as the fourth argument.
            listener.onError(uri, null, requestId, e);
            Log.d("ONCALL- ", "ERROR " + uri + " VolleyError: " + e.getMessage());
        }
    }

    /**
     * Follows the same token-then-POST flow as makePostCallToPlatform with three differences. No
     * language key is added. The raw reply string is wrapped in WSResponse without JSON parsing.
     * Token failures give onError with no exception at all.
     */
    public static void makePostCallAddGooglePay(Context context, RESTListener listener, JSONObject bodyObject, String uri, int socketTimer, int retries, String requestId) {


        try {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {

                StringRequest jsonRequest = new StringRequest(Request.Method.POST, uri, response -> {

                    if (listener != null) {
                        listener.onResponse(new WSResponse(uri, response, requestId));
                    }

                }, e -> {

                    e.printStackTrace();

                    if (listener != null) {
                        listener.onError(uri, e, requestId, null);
                    }

                }) {

                    @Override
                    public byte[] getBody() {

                        try {
                            // String.valueOf is used so that a null body logs as "null" instead of
                            // throwing before the null check on the next line.
                            Log.d("COMMUNICATION UTLIS PAY", String.valueOf(bodyObject));
                            return bodyObject == null ? null : bodyObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyObject.toString(), "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };

                // The caller's timeout and retry count are applied to this request with the
                // default backoff multiplier.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        socketTimer,
                        retries,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);
            }).addOnFailureListener(e -> {


                if (listener != null) {
                    listener.onError(uri, null, requestId, null);
                }

            });
        }catch (Exception e){
            listener.onError(uri, null, requestId, null);
        }
    }

    /**
     * Behaves exactly like makePostCallToWebService, posting the JSONObject as-is and returning
     * the raw reply string. The only difference is the log tag written in getBody.
     */
    public static void makePostCallFeedBackEndTrip(Context context, RESTListener listener, JSONObject bodyObject, String uri, int socketTimer, int retries, String requestId) {


        try {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {

                StringRequest jsonRequest = new StringRequest(Request.Method.POST, uri, response -> {

                    if (listener != null) {
                        listener.onResponse(new WSResponse(uri, response, requestId));
                    }

                }, e -> {

                    e.printStackTrace();

                    if (listener != null) {
                        listener.onError(uri, e, requestId, null);
                    }

                }) {

                    @Override
                    public byte[] getBody() {

                        try {
                            // Logs the outgoing body under its own tag before it is encoded as
                            // UTF-8.
                            Log.d("FEEDBACK END TRIP", String.valueOf(bodyObject));
                            return bodyObject == null ? null : bodyObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyObject.toString(), "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };

                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        socketTimer,
                        retries,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);
            }).addOnFailureListener(e -> {


                if (listener != null) {
                    listener.onError(uri, null, requestId, null);
                }

            });
        }catch (Exception e){
            listener.onError(uri, null, requestId, null);
        }
    }

    /**
     * Posts the JSONObject unchanged, with no language key, and hands back the reply text unparsed
     * in a WSResponse tagged with requestId. Any failure, whether from Volley, the token task or
     * the missing-user case, reaches onError, and only Volley failures carry an error object.
     */
    public static void makePostCallToWebService(Context context, RESTListener listener, JSONObject bodyObject, String uri, int socketTimer, int retries, String requestId) {

        try {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {

                StringRequest jsonRequest = new StringRequest(Request.Method.POST, uri, response -> {

                    if (listener != null) {
                        listener.onResponse(new WSResponse(uri, response, requestId));
                    }

                }, e -> {

                    e.printStackTrace();

                    if (listener != null) {
                        listener.onError(uri, e, requestId, null);
                    }

                }) {

                    @Override
                    public byte[] getBody() {

                        try {
                            Log.d("COMMUNICATION UTILS", String.valueOf(bodyObject));
                            return bodyObject == null ? null : bodyObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyObject.toString(), "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };

                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        socketTimer,
                        retries,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);
            }).addOnFailureListener(e -> {

                if (listener != null) {
                    listener.onError(uri, null, requestId, null);
                }

            });
        }catch (Exception e){
            listener.onError(uri, null, requestId, null);
        }
    }

    /**
     * Uses a fixed retry policy instead of caller-supplied values. The reply must parse as a JSON
     * object before onResponse is called. requestId is always null here, both in the WSResponse
     * and in onError.
     */
    public static void makePostCallToGCM(Context context, RESTListener listener, JSONObject bodyObject, String uri) {

        try{
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {
                StringRequest jsonRequest = new StringRequest(Request.Method.POST, uri, response -> {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        if (listener != null) {
                            listener.onResponse(new WSResponse(uri, jsonObject,null));
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }, e -> {

                    e.printStackTrace();

                    if (listener != null) {
                        listener.onError(uri, e, null, null);
                    }

                }) {
                    // Overrides the body content type as well as sending a Content-Type header, so
                    // Volley and the headers agree on JSON in UTF-8 for this request.
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }


                    @Override
                    public byte[] getBody() {

                        try {
                            Log.d("COMMUNICATION UTILS", String.valueOf(bodyObject));
                            return bodyObject == null ? null : bodyObject.toString().getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", bodyObject.toString(), "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        hashRequest.put("Content-Type", "application/json");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        return hashRequest;
                    }
                };

                // Ten seconds for the first attempt and one retry. Under the default multiplier of
                // 1 the retry waits up to 20000 ms.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);
            }).addOnFailureListener(e ->{

                if (listener != null) {
                    listener.onError(uri, null, null, null);
                }

            });
        }catch (Exception e){
            listener.onError(uri, null, null, null);
        }
    }

    /**
     * Builds the body for saving or removing a stop and posts it to the BFF /commuting/saveStop
     * endpoint with a 15 s timeout, no retry, and a timestamp as requestId. Only the ids are
     * always present. "name", "lat" and "lon" are added when their arguments are non-null, and
     * "remove" appears only when true. For example, a save with a name and no location sends
     * stopID, agencyID, name and the language added by makePostCallToPlatform.
     */
    public static void getSaveStop(int stopId, int agencyId, String name, PickLatLng location, boolean remove,  SaveStopsListener saveStopsListener,Context context){

        JSONObject body = new JSONObject();
        try {
            body.put("stopID", stopId);
            body.put("agencyID", agencyId);

            if(name != null) {
                body.put("name", name);
            }

            if(remove)
                body.put("remove",true);

            if(location != null) {
                body.put("lat", location.getLatitude());
                body.put("lon", location.getLongitude());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {


            }

            @Override
            public void onResponse(WSResponse response) {
                Log.d("getSaveStop", "SUCCESS ON " + response.getRestCall() + " CALL");
                Log.d("getSaveStop", response.getResponse().toString());

                try {
                    String code = response.getResponse().getString("code");


                    // Only the code "000" counts as success, and the remove flag then chooses
                    // between onRemove and onSave. Any other code, or a reply without "code"
                    // (getString throws), ends in onError.
                    if(code.equalsIgnoreCase("000")){
                        if(remove)
                            saveStopsListener.onRemove();
                        else
                            saveStopsListener.onSave();
                    }else{
                        saveStopsListener.onError();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    saveStopsListener.onError();
                }
            }

            // Every failure collapses into the parameterless onError. The third argument actually
            // carries the requestId passed by makePostCallToPlatform, despite its parameter name.
            @Override
            public void onError(String callType, VolleyError error, String url, Exception
                    exception) {
                if (error != null) {
                    Log.d("getSaveStop", "onError: " + callType + " VolleyError: " + error.getMessage());
                }
                saveStopsListener.onError();
            }
        }, body, WSConstants.getInstance().getBFFUrl(context) + "/commuting/saveStop",15000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Does a linear scan over the DTO's stop list and returns true on the first matching id. An
     * empty list returns false.
     */
    public static boolean checkSavedStopId(SavedStops_DTO savedStops_dto, int stopId) {
        for(NearbyStop_DTO stop:savedStops_dto.getStop()){
            if(stop.getId()==stopId)
                return true;
        }
        return false;
    }

    /**
     * Builds the saved-stops URL, then GETs it with a token, a 15 s timeout and one retry. Each
     * query parameter is added with "?" if it is the first and "&" otherwise. For example, no
     * location with drawerPreview and ignoreTrips gives
     * "/commuting/savedStops?drawerPreview=true&ignoreTrips=true". A location with only
     * ignoreTrips gives "...?userLat=…&userLon=…&ignoreTrips=true".
     */
    public static void getSavedStop(SavedStopsListener savedStopsListener, PickLatLng location, boolean drawerPreview, boolean ignoreTrips, Context context) {

        String url = location!=null?(WSConstants.getInstance().getBFFUrl(context)+"/commuting/savedStops?userLat="+location.getLatitude()+"&userLon="+location.getLongitude())
        :(WSConstants.getInstance().getBFFUrl(context)+"/commuting/savedStops");
        // A query string already exists only when a location was added, so that case decides the
        // separator.
        if(drawerPreview && location!=null)
            url = url+"&drawerPreview=true";
        else if(drawerPreview)
            url = url+"?drawerPreview=true";

        // Either earlier parameter means a "?" is already present. That is why the check covers
        // both location and drawerPreview.
        if(ignoreTrips && (location!=null || drawerPreview))
            url+= "&ignoreTrips=true";
        else if(ignoreTrips)
            url+= "?ignoreTrips=true";

        makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {


            }

            @Override
            public void onResponse(WSResponse response) {
                Log.d("getSavedStop", "SUCCESS ON " + response.getRestCall() + " CALL");
                Log.d("getSavedStop", response.getResponse().toString());

                try {
                    String code = response.getResponse().getString("code");
                    if (code.equalsIgnoreCase("000")) {

                        SavedStops_DTO savedStops_dto =null;
                        if(response.getResponse().has("data")) {
                             JSONObject savedStopArr = response.getResponse().getJSONObject("data");
                             // An anonymous subclass with an instance initializer, so the DTO
                             // fills itself from "data" while it is being constructed. The
                             // delivered object's runtime class is therefore an anonymous
                             // subclass, not SavedStops_DTO itself.
                             savedStops_dto=new SavedStops_DTO() {

                                {
                                    fromBelnolorPlatform(savedStopArr);
                                }
                             };
                        }else{
                            savedStops_dto = null;
                        }

                        // Two cases are delivered: a non-empty stop list, or a total of zero
                        // stops. A missing "data" key, or an empty list with a nonzero total, goes
                        // to onError.
                        if(savedStops_dto !=null && !savedStops_dto.getStop().isEmpty()) {

                            savedStopsListener.onSavedStops(savedStops_dto);

                        } else if(savedStops_dto!=null && savedStops_dto.getTotalStops() == 0){

                            savedStopsListener.onSavedStops(savedStops_dto);

                        } else {
                            savedStopsListener.onError();
                        }
                    } else {
                        savedStopsListener.onError();
                    }
                } catch (JSONException e) {
                    savedStopsListener.onError();
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception
                    exception) {
                if (error != null) {
                    Log.d("getSavedStop", "onError: " + callType + " VolleyError: " + error.getMessage());
                }
                savedStopsListener.onError();
            }
        }, url,false, 15000, 1);

    }

    /**
     * GETs /gtfs/agency/{agencyId}/route/{lineId}/stop/{stopId} from the BFF with a token, a 30 s
     * timeout and no retry. Each element of "data" becomes a VehicleByRoute_DTO. An empty array is
     * treated as an error with an empty message, and a non-"000" code forwards the reply's "error"
     * text, or "" if it has none.
     */
    public static void getStopDetails(VehicleByStop_DTO line, int stopId, NextStopTripsListener nextStopTripsListener, Context context) {

        makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {


            }

            @Override
            public void onResponse(WSResponse response) {
                Log.d("getStopTrips", "SUCCESS ON " + response.getRestCall() + " CALL");
                try {

                    if (response.getResponse().getString("code").equalsIgnoreCase("000")) {

                        List<VehicleByRoute_DTO> data = new ArrayList<>();
                        JSONArray jsonarray = response.getResponse().getJSONArray("data");

                        for(int i = 0; i < jsonarray.length(); i++) {
                            // The anonymous initializer below can capture only effectively final
                            // locals, so each pass copies the changing loop index into its own
                            // final variable.
                            final int finalI = i;
                            VehicleByRoute_DTO trip = new VehicleByRoute_DTO() {
                                {
                                    fromBelnolorPlatform(jsonarray.getJSONObject(finalI));
                                }
                            };

                            data.add(trip);
                        }
                        if(jsonarray.length()!=0)
                            nextStopTripsListener.onGetStopTrips(data);
                        else
                            nextStopTripsListener.onGetStopTripsError("");

                    } else {
                        nextStopTripsListener.onGetStopTripsError(response.getResponse().optString("error", ""));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    nextStopTripsListener.onGetStopTripsError("");
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception
                    exception) {

                if (error != null) {
                    Log.d("getStopTrips", "onError: " + callType + " VolleyError: " + error.getMessage());
                }
                // Forwards Volley's message when there is one. A token failure, where error is
                // null, sends "".
                nextStopTripsListener.onGetStopTripsError(error != null ? error.getMessage() : "");


            }
        }, WSConstants.getInstance().getBFFUrl(context) + "/gtfs/agency/" +line.getAgencyId()+"/route/"
                +line.getLine().getId()+"/stop/"+stopId,false, 30000, 0);
    }

    /**
     * GETs the trips for one stop, adding the device language as a query parameter, with a token,
     * a 30 s timeout and no retry. Unlike getStopDetails, an empty "data" array is delivered as an
     * empty list, not treated as an error. Every failure path reports through onGetStopTripsError.
     */
    public static void getStopTrips(NearbyStop_DTO stop, StopTripsListener stopTripsListener, Context context) {
        makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onResponse(WSResponse response) {
                Log.d("getStopTrips", "SUCCESS ON " + response.getRestCall() + " CALL");
                try {
                    if (response.getResponse().getString("code").equalsIgnoreCase("000")) {
                        List<VehicleByStop_DTO> data = new ArrayList<>();
                        JSONArray jsonarray = response.getResponse().getJSONArray("data");

                        for(int i = 0; i < jsonarray.length(); i++) {
                            final int finalI = i;
                            VehicleByStop_DTO trip = new VehicleByStop_DTO() {
                                {
                                    fromBelnolorPlatform(jsonarray.getJSONObject(finalI));
                                }
                            };

                            // Each parsed trip is stamped with the agency id of the stop that was
                            // queried, overwriting whatever value the parse step left.
                            trip.setAgencyId(stop.getAgencyId());

                            data.add(trip);
                        }


                        stopTripsListener.onGetStopTrips(data);

                    } else if(response.getResponse().getString("code").equalsIgnoreCase("991")) {

                        JSONObject error = response.getResponse().getJSONObject("data");

                        // The instanceof check means a JSON null or a nested object under
                        // "message" gives "", not a stringified value.
                        if(error.has("message") && error.get("message") instanceof String)
                            stopTripsListener.onGetStopTripsError(error.getString("message"));
                        else
                            stopTripsListener.onGetStopTripsError("");

                    } else {
                        stopTripsListener.onGetStopTripsError("");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    stopTripsListener.onGetStopTripsError("");
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception exception) {

                if (error != null) {
                    Log.d("getStopTrips", "onError: " + callType + " VolleyError: " + error.getMessage());
                }
                // Unlike the other GET callers, this handler never forwards Volley's message and
                // always reports an empty string.
                stopTripsListener.onGetStopTripsError("");

            }
        }, WSConstants.getInstance().getBFFUrl(context) + "/gtfs/agency/" + stop.getAgencyId()+"/stop/" + stop.getId()+"?language="+ Locale.getDefault().getLanguage(),false, 30000, 0);

    }

    /**
     * POSTs the visible map bounds to /gtfs/stops/nearby with a 30 s timeout and no retry. The
     * "bounds" value is the JSON form supplied by the PickLatLngBounds object. If building the
     * body throws, an empty body is still sent, because the exception is only printed.
     */
    public static void getNearbyStops(PickLatLngBounds bounds, NearbyStopsListener nearbyStopsListener, Context context) {

        JSONObject body = new JSONObject();
        try {
            body.put("bounds", bounds.getBelnolorWSObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onResponse(WSResponse response) {
                Log.d("GetNearbyStops", "SUCCESS ON " + response.getRestCall() + " CALL");
                Log.d("GetNearbyStops", response.getResponse().toString());

                try {


                    if (response.getResponse().getString("code").equalsIgnoreCase("000")) {
                        List<NearbyStop_DTO> nearbyStops = new ArrayList<>();
                        JSONArray jsonarray = response.getResponse().getJSONArray("data");

                        for (int i = 0; i < jsonarray.length(); i++) {
                            final int finalI = i;
                            NearbyStop_DTO nearbyStop_dto = new NearbyStop_DTO() {
                                {
                                    fromBelnolorPlatform(jsonarray.getJSONObject(finalI));
                                }
                            };

                            nearbyStops.add(nearbyStop_dto);
                        }

                        // An empty "data" array still counts as success and delivers an empty
                        // list.
                        nearbyStopsListener.onGetNearbyStops(nearbyStops);
                    } else {
                        nearbyStopsListener.onGetNearbyStopsError(response.getResponse().optString("error", ""));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    nearbyStopsListener.onGetNearbyStopsError("");
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception exception) {

                if (error != null) {
                    Log.d("GetNearbyStops", "onError: " + callType + " VolleyError: " + error.getMessage());
                }
                nearbyStopsListener.onGetNearbyStopsError(error != null ? error.getMessage() : "");

            }
        }, body, WSConstants.getInstance().getBFFUrl(context) + "/gtfs/stops/nearby", 30000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Requests walking routes from the /routes endpoint on the second base URL in WSConstants, not
     * the BFF one. The shared route body gets the walking mode, an empty passengers array, and the
     * last known device position when one exists. If origin or destination is null, getRouteObject
     * returns an empty body and only these extra keys are sent.
     */
    public static void getWalkingRoutes(RoutePlace_DTO origin, RoutePlace_DTO destination, Context context, RoutesWSListener routesWSListener) {
        String belnolorUrl = WSConstants.getInstance().getBelnolorUrl(context) + "/routes";

        JSONObject body = getRouteObject(origin, destination, null, null, context);

        try {
            body.put("mode", "walking");
            body.put("passengers", new JSONArray());

            // When there is no last location, or it has no coordinates, the userLat and userLng
            // keys are simply left out.
            MyLocation userLocation = Utils.getLastLocation(context, false);

            if (userLocation != null && userLocation.getCoordinates() != null) {
                body.put("userLat", userLocation.getCoordinates().getLatitude());
                body.put("userLng", userLocation.getCoordinates().getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fetchRoutes(belnolorUrl, body,routesWSListener, context);
    }

    /**
     * Builds the origin and destination payload shared by route requests. Each endpoint becomes
     * either {"location":"place_id:<id>","isPlaceId":true} or
     * {"location":"lat,lng","isPlaceId":false}. The place-id form is used only when the endpoint
     * has a place id and a valid station-type index. If either endpoint is null, the body stays
     * empty.
     */
    private static JSONObject getRouteObject(RoutePlace_DTO origin, RoutePlace_DTO destination, Date departureTime, Date arrivalTime, Context context) {
        JSONObject body = new JSONObject();
        try {
            JSONObject originObject = new JSONObject();
            JSONObject destinationObject = new JSONObject();

            if (origin!=null && destination!=null) {

                // Stations are sent as Google place ids, everything else as coordinates
                if(origin.getGooglePlaceId()!=null && origin.getPlaceType()!=-1 && origin.getPlaceType()<PlaceType.values().length){

                    PlaceType placeType = PlaceType.values()[origin.getPlaceType()];

                    switch (placeType) {
                        case TRAINSTATION:
                        case SUBWAYSTATION:
                        case BUSSTATION:
                        case TRANSITSTATION:

                            originObject.put("location", "place_id:" + origin.getGooglePlaceId());
                            originObject.put("isPlaceId", true);
                            break;
                        default:
                            // Non-station place types use coordinates joined by a comma. For
                            // example, latitude 38.7 and longitude -9.1 give "38.7,-9.1".
                            originObject.put("location", origin.getCoordinate().getLatitude() + "," + origin.getCoordinate().getLongitude());
                            originObject.put("isPlaceId", false);
                            break;
                    }
                }else {
                    originObject.put("location", origin.getCoordinate().getLatitude() + "," + origin.getCoordinate().getLongitude());
                    originObject.put("isPlaceId", false);
                }

                body.put("origin", originObject);

                if(destination.getGooglePlaceId()!=null && destination.getPlaceType()!=-1 && destination.getPlaceType()<PlaceType.values().length){

                    PlaceType placeType = PlaceType.values()[destination.getPlaceType()];

                    switch (placeType) {
                        case TRAINSTATION:
                        case SUBWAYSTATION:
                        case BUSSTATION:
                        case TRANSITSTATION:
                            destinationObject.put("location", "place_id:" + destination.getGooglePlaceId());
                            destinationObject.put("isPlaceId", true);
                            break;
                            default:
                            destinationObject.put("location", destination.getCoordinate().getLatitude() + "," + destination.getCoordinate().getLongitude());
                            destinationObject.put("isPlaceId", false);
                            break;
                    }


                }else {
                    destinationObject.put("location", destination.getCoordinate().getLatitude() + "," + destination.getCoordinate().getLongitude());
                    destinationObject.put("isPlaceId", false);
                }

                body.put("destination", destinationObject);
                // Adds the language here as well, so route bodies carry it even before
                // makePostCallToPlatform adds the same key again.
                body.put("language", Locale.getDefault().getLanguage());

                // At most one time is sent, as epoch milliseconds from Date.getTime(), under the
                // "arrival_time" key. When both times are given, arrivalTime takes precedence.
                if (arrivalTime != null) {
                    body.put("arrival_time", arrivalTime.getTime());
                } else if (departureTime != null) {
                    body.put("arrival_time", departureTime.getTime());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Posts a route body and turns each element of the reply's "routes" array into a Route_DTO.
     * The timeout is 2500 ms with no retry, and the requestId is a timestamp. A reply without
     * "routes" delivers an empty list to setRoutes.
     */
    private static void fetchRoutes(String belnolorUrl, JSONObject body, RoutesWSListener routesWSListener, Context context) {

        String requestId = String.valueOf(System.currentTimeMillis());

        makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onResponse(WSResponse response) {
                try {
                    List<Route_DTO> routes = new ArrayList<>();

                    if (response.getResponse().has("routes")) {
                        JSONArray routesJson = response.getResponse().getJSONArray("routes");

                        for (int i = 0; i < routesJson.length(); i++) {
                            JSONObject json = routesJson.getJSONObject(i);
                            Route_DTO route = new Route_DTO();
                            route.fromBelnolorPlatform(json);
                            routes.add(route);
                        }
                    }

                    routesWSListener.setRoutes(routes);
                } catch (Exception e) {
                    routesWSListener.onRequestError(belnolorUrl, e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception exception) {
                // callType receives the request URI from makePostCallToPlatform. The exception
                // argument, set only on token failures, is not passed on.
                routesWSListener.onError(callType, error);
            }
        }, body, belnolorUrl, 2500, 0, requestId);
    }

    /**
     * ############## LISTENERS ##############
     */

    public interface SavedStopsListener {
        /**
         * Receives a DTO that either lists at least one stop or reports a total of zero.
         */
        void onSavedStops(SavedStops_DTO savedStops_dto);
        /**
         * Called for every failure, whether transport, token, parse or unexpected code, with no
         * detail passed.
         */
        void onError();
    }

    /**
     * Callbacks for getSaveStop. Which success method fires depends on the remove flag given to
     * that call.
     */
    public interface SaveStopsListener {
        void onSave();
        void onRemove();
        void onError();
    }

    /**
     * Posts the charge token to the credit_card_url resource plus /confirmCaptureCard, with a 15 s
     * timeout and no retry. On success the card token from "data" goes to onConfirmOk. An
     * unexpected reply shows an error dialog, and onConfirmFail runs only after the user taps OK.
     */
    public static void confirmCaptureCard(String chargeToken, ConfirmCaptureCardListener confirmCaptureCardListener, Context context){

        JSONObject body = new JSONObject();
        try {
            body.put("chargeToken", chargeToken);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onResponse(WSResponse response) {
                try {
                    String code = response.getResponse().getString("code");
                    // "code", "message" and "data" are all required. A missing one throws before
                    // any listener call.
                    String message = response.getResponse().getString("message");
                    JSONObject jsonObject = response.getResponse().getJSONObject("data");

                    // The code is trimmed before comparing but the message is not, and both
                    // comparisons ignore case.
                    if( code.trim().equalsIgnoreCase("000") && message.equalsIgnoreCase("success") ) {

                        if (jsonObject.has("cardToken"))
                            confirmCaptureCardListener.onConfirmOk(jsonObject.getString("cardToken"));
                        else
                            confirmCaptureCardListener.onConfirmFail("error");
                    }else{
                        Utils.getErrorDialog( new ErrorsListener() {
                            @Override
                            public void onClickOk() {
                                confirmCaptureCardListener.onConfirmFail("error");
                            }
                        },code.isEmpty()?null :jsonObject,context);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String callType, VolleyError error, String url, Exception exception) {
                if (error != null)
                    confirmCaptureCardListener.onConfirmFail(error.getMessage());

            }
        }, body, context.getString(R.string.credit_card_url) + "/confirmCaptureCard",15000, 0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Collects the card number, expiry and CVV into a JSON object and encrypts its text with
     * EncryptionUtils, keyed by the signed-in user's uid. The result is posted as a text/plain
     * body marked with an encrypted header. It bypasses makePostCallToPlatform, so no language key
     * is added. The reply is parsed into one of three outcomes: a redirect, a card token, or a
     * failure.
     */
    public static void captureCardEncrypted(String cardNumber, String year, String month, String code, CaptureCardListener captureCardListener, Context context){

        JSONObject body = new JSONObject();
        try {
            body.put("cardNumber", cardNumber);
            body.put("expirationMM", month);
            body.put("expirationYYYY", year);
            body.put("cvv", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Card data is sent encrypted with the current user's uid
        final String encryptedString = EncryptionUtils.encrypt(body.toString(), FirebaseAuth.getInstance().getCurrentUser().getUid());

        final String url = context.getString(R.string.credit_card_url) + "/captureCard";
        try{
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {

                StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> {
                    Log.d("CaptureCardViva", "SUCCESS ON " + url + " CALL");

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code1 = jsonObject.getString("code");
                        String message = jsonObject.getString("message");
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");

                        if( code1.trim().equalsIgnoreCase("000") && message.equalsIgnoreCase("success") ) {

                            // A "chargeToken" in the reply means a redirect step follows. A
                            // "cardToken" without a charge token means capture finished directly.
                            if (jsonObject1.has("chargeToken")) {

                                if (jsonObject1.has("redirectToACSForm")) {

                                    String chargeToken = jsonObject1.getString("chargeToken");
                                    String redirect = jsonObject1.getString("redirectToACSForm");
                                    // When a redirect is present, "sessionRedirectURL" must also
                                    // be present. If it is missing, getString throws and the catch
                                    // reports the parse message.
                                    String footPrint = jsonObject1.getString("sessionRedirectURL");

                                    // The literal text "null" is treated as no redirect, compared
                                    // after trimming and ignoring case.
                                    if(!redirect.trim().equalsIgnoreCase("null")){

                                        captureCardListener.onRedirect(redirect,chargeToken,footPrint);
                                    }else{
                                        captureCardListener.onCaptureCardFail("No redirect");
                                    }
                                }

                            } else if (jsonObject1.has("cardToken")) {
                                captureCardListener.onCaptureCardComplete(jsonObject1.getString("cardToken"));
                            }
                        }else{

                            Utils.getErrorDialog( new ErrorsListener() {
                                @Override
                                public void onClickOk() {
                                    captureCardListener.onCaptureCardFail("No redirect");
                                }
                            },code1.isEmpty()?null :jsonObject1,context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        captureCardListener.onCaptureCardFail(e.getMessage());
                    }

                }, e -> {
                    // Transport failures reach the listener with an empty message, and Volley's
                    // message is only logged.
                    captureCardListener.onCaptureCardFail("");
                    Log.d("CaptureCardViva", "onError: " + url + " VolleyError: " + e.getMessage());

                }) {

                    @Override
                    public byte[] getBody() {

                        try {
                            Log.d("COMMUNICATION UTILS", encryptedString == null ? "empty body" : encryptedString);
                            return encryptedString == null ? null : encryptedString.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", encryptedString, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap hashRequest = new HashMap<String, String>();
                        // The body is the encrypted string, not JSON, so the content type is plain
                        // text and the "encrypted" header tells the server to decrypt it.
                        hashRequest.put("Content-Type", "text/plain");
                        hashRequest.put("Encoding", "utf-8");
                        hashRequest.put("x-access-token", result.getToken());
                        hashRequest.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true")?"mobicascais":"mobile");
                        hashRequest.put("encrypted", "true");
                        return hashRequest;
                    }
                };


                // A 30 s timeout and zero retries give exactly one send of the card data per call.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        30000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                getRequestQueue(context).add(jsonRequest);


            })
                    .addOnFailureListener(e -> captureCardListener.onCaptureCardFail(e.getLocalizedMessage()));
        }catch (Exception e){
            // Failures thrown while starting the token request are reported with their localized
            // message.
            captureCardListener.onCaptureCardFail(e.getLocalizedMessage());
        }
    }

}
