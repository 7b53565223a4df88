/*
 * Provides static helpers for three platform calls: a GET for the available travel cards, a GET
 * for the active operators, and a POST that identifies a pass for an id number. Each call builds a
 * RESTListener that checks the JSON "code" field, parses "data" into DTOs and reports to the
 * caller's listener. Each failure path (an unaccepted code, missing data, a JSONException or a
 * network error) ends in that listener's error method. Every callback is skipped when the caller's
 * listener is null. All URLs are built on the BFF base URL from WSConstants.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.navigation.listeners.ActiveOperatorsListener;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.utils.Utils;

public class Navigation_WS {

    ///////////////////////////////////////////////////////////////////
    // PUBLIC
    ///////////////////////////////////////////////////////////////////

    public static void availableTravelCards(UpdatePassListener cardsListener, Context context) {
        RESTListener restListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                // Codes 000, 991 and 999 are all parsed as a card list, and any other code goes to
                // error(). A JSONException while parsing prints the stack trace and calls error().
                if (wsResponse.getResponse().optString("code").equals("000") || wsResponse.getResponse().optString("code").equals("991") || wsResponse.getResponse().optString("code").equals("999")) {
                    JSONObject response = wsResponse.getResponse();
                    try {
                        ArrayList<TravelCard_DTO> travelCards = new ArrayList<>();
                        // getJSONArray throws when "data" is missing or is not an array, and the
                        // catch below then reports error().
                        JSONArray JSONTravelCards = response.getJSONArray("data");
                        for (int i=0; i<JSONTravelCards.length(); i++) {
                            JSONObject json = JSONTravelCards.getJSONObject(i);

                            // Each element becomes an anonymous TravelCard_DTO subclass whose
                            // instance initializer fills it from that element's JSON.
                            travelCards.add(new TravelCard_DTO(){{
                                fromBelnolorPlatform(json);
                            }});
                        }
                        if (cardsListener != null) {
                            // An empty "data" array produces an empty list here, not an error.
                            cardsListener.updatePasses(travelCards);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (cardsListener != null) {
                            cardsListener.error();
                        }
                    }
                }
                else {
                    if (cardsListener != null) {
                        cardsListener.error();
                    }
                }
            }

            @Override
            public void onError(String endpoint, VolleyError error, String message, Exception e) {
                if (cardsListener != null) {
                    cardsListener.error();
                }
            }

            @Override
            public void onListResponse(WSListResponse wsListResponse) {

            }
        };

        // The language comes from the JVM default locale here, while verifyPass takes it from
        // Utils.getCurrentLocale with the context.
        Locale current = Locale.getDefault();
        String lang = current.getLanguage();

        // The query asks for cards grouped by zones in the current language code, for example
        // "en".
        CommunicationUtils.makeGetCallToPlatform(context, restListener, WSConstants.getInstance().getBFFUrl(context) + "/travelCards/getAvailable?byZones=true&language=" + lang, false, 10000, 0);
    }

    /**
     * Fetches the active operators and returns them as an Operator_DTO list through
     * onGetActiveOperators. Its accepted codes and error handling match availableTravelCards.
     */
    public static void getActiveOperators(ActiveOperatorsListener operatorsListener, Context context) {
        RESTListener restListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse wsResponse) {
                // Logs the full response body at debug level before any checks.
                Log.d("WSResponse", wsResponse.getResponse().toString());
                // Codes 000, 991 and 999 are all parsed as an operator list. Any other code goes
                // to onError().
                if (wsResponse.getResponse().optString("code").equals("000") || wsResponse.getResponse().optString("code").equals("991") || wsResponse.getResponse().optString("code").equals("999")) {
                    JSONObject response = wsResponse.getResponse();
                    try {
                        ArrayList<Operator_DTO> operators = new ArrayList<>();
                        JSONArray JSONTravelCards = response.getJSONArray("data");
                        for (int i=0; i<JSONTravelCards.length(); i++) {
                            JSONObject json = JSONTravelCards.getJSONObject(i);

                            // Each element becomes an anonymous Operator_DTO subclass filled from
                            // its JSON in the instance initializer.
                            operators.add(new Operator_DTO(){{
                                fromBelnolorPlatform(json);
                            }});
                        }
                        if (operatorsListener != null) {
                            operatorsListener.onGetActiveOperators(operators);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (operatorsListener != null) {
                            operatorsListener.onError();
                        }
                    }
                }
                else {
                    if (operatorsListener != null) {
                        operatorsListener.onError();
                    }
                }
            }

            @Override
            public void onError(String endpoint, VolleyError error, String message, Exception e) {
                if (operatorsListener != null) {
                    operatorsListener.onError();
                }
            }

            @Override
            public void onListResponse(WSListResponse wsListResponse) {

            }
        };

        // A plain GET with no query parameters.
        CommunicationUtils.makeGetCallToPlatform(context, restListener, WSConstants.getInstance().getBFFUrl(context) + "/legal/activeOperators", false, 10000, 0);
    }

    /**
     * Posts the id number, scannable pass id and language to the identify endpoint. The listener
     * receives a Pass_DTO on success, or a title and message, possibly empty, on failure.
     */
    public static void verifyPass(String idNumber, int scannablePassId, VerifyPassListener verifyPassListener, Context context) {
        // Get current locale
        Locale locale = Utils.getCurrentLocale(context);

        try {
            JSONObject params = new JSONObject();
            params.put("idNumber", idNumber);
            params.put("scannablePassId", scannablePassId);
            params.put("language", locale.getLanguage());

            CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                @Override
                public void onResponse(WSResponse wsResponse) {
                    // Only code 000 counts as success here, unlike the two GET calls, which also
                    // accept 991 and 999.
                    if (wsResponse.getResponse().optString("code").equals("000")) {
                        try {
                            JSONObject response = wsResponse.getResponse();

                            // A 000 response without "data" is still reported as an error, with an
                            // empty title and message.
                            if (response.has("data")) {
                                Pass_DTO card = new Pass_DTO() {{
                                        // The data object fills an anonymous Pass_DTO subclass. If
                                        // it is not a JSON object, the JSONException leads to
                                        // onError with empty strings.
                                        fromBelnolorPlatform(response.getJSONObject("data"));
                                    }};

                                if (verifyPassListener != null) {
                                    // Success carries empty title and message strings, and the
                                    // parsed pass is the payload.
                                    verifyPassListener.onSuccess("", "", card);
                                }
                            } else {
                                if (verifyPassListener != null) {
                                    verifyPassListener.onError("", "");
                                }
                            }
                        } catch (JSONException e) {
                            if (verifyPassListener != null) {
                                verifyPassListener.onError("", "");
                            }
                        }
                    } else {
                        // For any other code, the title and message come from "data" when present
                        // and default to empty strings. Example:
                        // {"code":"123","data":{"title":"T"}} gives onError("T", "").
                        JSONObject response = wsResponse.getResponse();

                        try {
                            if (response.has("data")) {
                                JSONObject data = response.getJSONObject("data");

                                if (verifyPassListener != null) {
                                    String title = data.has("title") ? data.getString("title") : "";
                                    String message = data.has("message") ? data.getString("message") : "";

                                    verifyPassListener.onError(title, message);
                                }
                            } else {
                                if (verifyPassListener != null) {
                                    verifyPassListener.onError("", "");
                                }
                            }
                        } catch (JSONException e) {
                            if (verifyPassListener != null) {
                                verifyPassListener.onError("", "");
                            }
                        }
                    }
                }

                @Override
                public void onError(String endpoint, VolleyError error, String message, Exception e) {
                    // Network failures give empty strings, so the caller shows its own fallback
                    // text.
                    if (verifyPassListener != null) {
                        verifyPassListener.onError("", "");
                    }
                }

                @Override
                public void onListResponse(WSListResponse wsListResponse) {
                }
            }, params, WSConstants.getInstance().getBFFUrl(context) + "/travelCards/identify", 10000, 0, null);
        } catch (JSONException e) {
            if (verifyPassListener != null) {
                verifyPassListener.onError("", "");
            }

            e.printStackTrace();
        }

    }
}
