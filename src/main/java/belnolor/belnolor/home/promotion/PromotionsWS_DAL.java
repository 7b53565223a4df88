/*
 * Wraps the promotion web services and turns their JSON replies into DTO lists or plain callbacks
 * on the listener each method receives. getPromotions and getOfferAndRewards send GET calls, and
 * claimOfferAndRewards and assignOfferAndRewards send POST calls, through CommunicationUtils to
 * the BFF url; each reads a "code" field in which "000" means success. tripsOffers first fetches a
 * fresh Firebase ID token, then posts to the Belnolor url on the instance's own Volley queue with
 * that token in a header. All methods are void and report their outcome only through their
 * listener.
 */
package belnolor.belnolor.home.promotion;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;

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
import belnolor.belnolor.home.promotion.controllers.AssignOffersListener;
import belnolor.belnolor.home.promotion.controllers.ClaimOffersListener;
import belnolor.belnolor.home.promotion.controllers.GetOffersAndRewardsListener;
import belnolor.belnolor.home.promotion.controllers.GetPromotionsListener;
import belnolor.belnolor.home.promotion.controllers.TripOffersListener;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * Client for the promotion endpoints. Promotions, offers, claim and assign go to the BFF url
 * through CommunicationUtils. Trip offers go to the Belnolor url through this class's own Volley
 * queue.
 */
public class PromotionsWS_DAL {

    /**
     * Log tag; only the claim response dump uses it.
     */
    private final String TAG = "PromotionsWS_DAL";
    /**
     * Belnolor base url. Only tripsOffers uses it.
     */
    private final String url;
    /**
     * Volley queue built from the constructor's context; only tripsOffers adds requests to it.
     */
    private RequestQueue queue;
    /**
     * Lazily created shared instance; the constructor is public too, so callers can also make
     * separate instances, each with its own queue.
     */
    private static PromotionsWS_DAL instance;

    /**
     * The Belnolor url is read once here, while the BFF urls are rebuilt from the context on every
     * call.
     */
    public PromotionsWS_DAL(Context context){
        queue = Volley.newRequestQueue(context);
        this.url = WSConstants.getInstance().getBelnolorUrl(context);
    }

    /**
     * Only the first call's context builds the queue and url; once the instance exists, later
     * contexts are ignored.
     */
    public static PromotionsWS_DAL getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionsWS_DAL(context);
        }
        return instance;
    }
    private static String getPromotionsUrl(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/promotions/active";
    }

    private static String getUserUrl(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/promotions/user";
    }




    /**
     * Fetches active promotions for the JVM default language, e.g.
     * ".../promotions/active?language=pt". On success the listener gets a list built from the
     * "data" array; otherwise onGetPromotionsFail gets the server code, an exception message, or
     * an empty string on a transport error.
     */
    public void getPromotions(GetPromotionsListener listener, Context context){

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                try {

                    // The code is trimmed and compared ignoring case, so " 000 " counts as
                    // success; a reply with no "code" key goes to the else branch, where
                    // getString("code") throws and the catch reports the exception message.
                    if (response.getResponse().has("code") &&
                            response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                        JSONArray promoArr = response.getResponse().getJSONArray("data");
                        ArrayList<Promotions_DTO> list = new ArrayList<>();
                        for(int i = 0; i< promoArr.length(); i++) {
                            // Index copy, because the anonymous class body can only capture
                            // effectively final locals.
                            int finalI = i;

                            // Each element is an anonymous Promotions_DTO subclass whose instance
                            // initializer fills it from the i-th JSON object; a malformed entry
                            // throws out of the loop, so the whole list is dropped and the catch
                            // reports failure.
                            list.add(new Promotions_DTO() {
                                {

                                    this.fromBelnolorPlatform(promoArr.getJSONObject(finalI));
                                }

                            });
                        }

                        // An empty "data" array yields an empty list here, not a failure.
                        listener.onGetPromotions(list);
                    }else {
                        listener.onGetPromotionsFail(response.getResponse().getString("code"));
                    }

                } catch (Exception e) {
                    listener.onGetPromotionsFail(e.getLocalizedMessage());
                }

            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String error, VolleyError volleyError, final String url, final Exception exception) {
                // Transport errors reach the listener with no detail; the empty string is the only
                // signal.
                listener.onGetPromotionsFail("");
            }
        }, getPromotionsUrl(context) + "?language=" + Locale.getDefault().getLanguage(), false, 30000, 0);
    }

    /**
     * Same flow as getPromotions, against ".../promotions/user", building OffersAndRewards_DTO
     * items and reporting through the offers-and-rewards callbacks.
     */
    public void getOfferAndRewards(GetOffersAndRewardsListener listener, Context context){

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                try {

                    if (response.getResponse().has("code") &&
                            response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                        JSONArray promoArr = response.getResponse().getJSONArray("data");
                        ArrayList<OffersAndRewards_DTO> list = new ArrayList<>();
                        for(int i = 0; i< promoArr.length(); i++) {
                            int finalI = i;

                            list.add(new OffersAndRewards_DTO() {
                                {

                                    this.fromBelnolorPlatform(promoArr.getJSONObject(finalI));
                                }

                            });
                        }

                        listener.onGetOffersAndRewards(list);
                    }else {
                        listener.onGetOffersAndRewardsFail(response.getResponse().getString("code"));
                    }

                } catch (Exception e) {
                    listener.onGetOffersAndRewardsFail(e.getLocalizedMessage());
                }

            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String error, VolleyError volleyError, final String url, final Exception exception) {
                listener.onGetOffersAndRewardsFail("");
            }
        }, getUserUrl(context) + "?language=" + Locale.getDefault().getLanguage(), false, 30000, 0);
    }

    /**
     * Claims the offer named by offerToken by posting {"offer_token", "language"}; unlike the GET
     * calls, the language comes from Utils.getCurrentLocale(context) rather than the JVM default
     * locale.
     */
    public void claimOfferAndRewards(ClaimOffersListener listener, Context context, String offerToken){

        Locale current = Utils.getCurrentLocale(context);


        JSONObject object = new JSONObject();
        try {
            object.put("offer_token", offerToken);
            object.put("language", current.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommunicationUtils.makePostCallToPlatform(
                context,
                new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            // Dumps the full reply at debug level before it is parsed.
                            Log.d(TAG, "claimOfferAndRewards: " + response.getResponse().toString());

                            if (response.getResponse().has("code") &&
                                    response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                                listener.onClaimOffers();


                            }else if (response.getResponse().has("message") &&
                                    response.getResponse().get("message").equals("already_used")) {

                                // Reached only when the code is not "000" and "message" exactly
                                // equals "already_used" (case-sensitive), so the UI can tell an
                                // earlier claim apart from a failure.
                                listener.onClaimOffersAlreadyClaimed();

                            }else {
                                // Any other reply, including an unknown code, fails with an empty
                                // string rather than the code.
                                listener.onClaimOffersFail("");

                            }

                        } catch (Exception e) {
                            listener.onClaimOffersFail(e.getLocalizedMessage());
                        }

                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String error, VolleyError volleyError, final String url, final Exception exception) {

                        listener.onClaimOffersFail("");
                    }
                },
                object,
                WSConstants.getInstance().getBFFUrl(context) + "/promotions/user/claim",
                30000,
                0,
                null);

    }

    /**
     * Same body and reply rules as claimOfferAndRewards, posted to the assign endpoint and
     * reported through AssignOffersListener.
     */
    public void assignOfferAndRewards(AssignOffersListener listener, Context context, String offerToken){

        Locale current = Utils.getCurrentLocale(context);


        JSONObject object = new JSONObject();
        try {
            object.put("offer_token", offerToken);
            object.put("language", current.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommunicationUtils.makePostCallToPlatform(
                context,
                new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        try {


                            if (response.getResponse().has("code") &&
                                    response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                                listener.onAssignOffers();


                            }else if (response.getResponse().has("message") &&
                                    response.getResponse().get("message").equals("already_used")) {

                                listener.onAssignOffersAlreadyClaimed();

                            }else {
                                listener.onAssignOffersFail("");

                            }

                        } catch (Exception e) {
                            listener.onAssignOffersFail(e.getLocalizedMessage());
                        }

                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String error, VolleyError volleyError, final String url, final Exception exception) {

                        listener.onAssignOffersFail("");
                    }
                },
                object,
                WSConstants.getInstance().getBFFUrl(context) + "/promotions/user/assign",
                30000,
                0,
                null);

    }

    /**
     * Asks the server which offers can apply to a trip. It writes "language" and a "paymentMethod"
     * object {"type": typePayment, "cardType": cardBrand} straight into the caller's jsonObject,
     * so the caller's object is changed. The request is sent only after Firebase returns an ID
     * token, and failures are reported through onAssignOffersFail.
     */
    public void tripsOffers(TripOffersListener listener, Context context, int typePayment ,String cardBrand, JSONObject jsonObject) {

        // The outer try catches synchronous failures; for example, with no signed-in user
        // getCurrentUser() returns null and the dereference throws.
        try {


        Locale current = Utils.getCurrentLocale(context);

        try {
            jsonObject.put("language", current.getLanguage());

            JSONObject paymentMethodJSON = new JSONObject();
            paymentMethodJSON.put("type",typePayment);
            paymentMethodJSON.put("cardType",cardBrand);
            jsonObject.put("paymentMethod", paymentMethodJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
            // getIdToken(true) forces a token refresh instead of returning a cached one; the
            // request is built only inside the success callback, so nothing is sent if the token
            // fetch fails.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                @Override
                public void onSuccess(GetTokenResult getTokenResult) {

                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url + "/trips/offers", jsonObject, response -> {
                        try {

                            // Success needs "status" equal to "ok", ignoring case and surrounding
                            // spaces; otherwise that status string goes to onAssignOffersFail.
                            if (response.has("status") && response.getString("status").trim().equalsIgnoreCase("ok")) {

                                // possibleOffers becomes true only when the server flags possible
                                // promotions, and that flag is passed into every DTO built below.
                                Boolean possibleOffers = false;
                                ArrayList<ClaimedOffersAndRewards_DTO> list = new ArrayList<>();

                                // Verificar se existem ofertas e promoções disponíveis
                                if (response.has("possiblePromotions") && response.getBoolean("possiblePromotions")) {
                                    possibleOffers=true;

                                    // A missing "availableOffers" array throws here and is
                                    // reported through the catch.
                                    JSONArray promoArr = response.getJSONArray("availableOffers");


                                    for (int i = 0; i < promoArr.length(); i++) {
                                        int finalI = i;
                                        list.add(new ClaimedOffersAndRewards_DTO(possibleOffers) {
                                            {
                                                fromBelnolorPlatform(promoArr.getJSONObject(finalI));

                                            }

                                        });
                                    }
                                    // When promotions are possible but no offer came back, one
                                    // placeholder built with the two-flag constructor is added, so
                                    // on this path the listener never gets an empty list.
                                    if (list.isEmpty()) {
                                        list.add(new ClaimedOffersAndRewards_DTO(possibleOffers, true));
                                    }

                                    listener.onAssignOffers(list);

                                } else {

                                    // Example: status "ok" with "possiblePromotions" false or
                                    // absent ends as onAssignOffersFail("ok").
                                    listener.onAssignOffersFail(response.getString("status"));

                                }


                            } else {
                                listener.onAssignOffersFail(response.getString("status"));
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                            listener.onAssignOffersFail(e.getLocalizedMessage());
                        }

                    }, error -> {
                                // Volley errors such as timeouts arrive here and are reported with
                                // their localized message.
                                System.out.println(error);
                                 listener.onAssignOffersFail(error.getLocalizedMessage());
                            }
                    ) {
                        /**
                         * Passing some request headers
                         */
                        @Override
                        public Map<String, String> getHeaders() {
                            // Headers are built when Volley asks for them, so they carry the token
                            // from this callback.
                            Map<String, String> headers = new HashMap<>();

                            headers.put("Content-Type", "application/json");
                            // The Firebase ID token authenticates the request.
                            headers.put("x-access-token", getTokenResult.getToken());
                            // The "source" header takes one of two values, chosen by whether the
                            // isCascais string resource reads "true", ignoring case.
                            headers.put("source", context.getString(R.string.isCascais).equalsIgnoreCase("true") ? "mobicascais" : "mobile");
                            return headers;
                        }
                    };

                    // 30-second socket timeout with zero retries, so a timed-out request fails at
                    // once instead of being resent.
                    request.setRetryPolicy(new DefaultRetryPolicy(30000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Volley delivers the response and error lambdas on the main thread.
                    queue.add(request);
                    queue.start();


                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A token-fetch failure is reported only when a listener was supplied.
                    if (listener != null)
                        listener.onAssignOffersFail(e.getLocalizedMessage());
                }
            });
        }catch (Exception e) {
            System.out.println(e);
            listener.onAssignOffersFail(e.getLocalizedMessage());
        }

    }

}
