/*
 * Wraps the platform's parking endpoints as static calls. Each method builds a URL or JSON body,
 * sends it through CommunicationUtils with an anonymous RESTListener, and turns the JSON reply
 * into DTOs handed to a listener supplied by the caller. A reply whose trimmed "code" equals "000"
 * is handled as success. Any other code goes to the listener's failure methods, often with a title
 * and message taken from Utils.getErrorTitleMessage. The only state shared between calls is the
 * timeout constant, and each call completes on its own through its listener. Several methods take
 * an optional parking ID, and whether it is null selects between two variants of the request or of
 * the callback.
 */
package belnolor.belnolor.home.park;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.park.controllers.CalculateFeeListener;
import belnolor.belnolor.home.park.controllers.GetActiveParkingsListener;
import belnolor.belnolor.home.park.controllers.GetBenefitsListener;
import belnolor.belnolor.home.park.controllers.GetStreetFeesListener;
import belnolor.belnolor.home.park.controllers.GetStreetsListener;
import belnolor.belnolor.home.park.controllers.ParkingListener;
import belnolor.belnolor.home.park.controllers.StopParkingListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.Benefit_DTO;
import belnolor.belnolor.home.park.dto.Fee_DTO;
import belnolor.belnolor.home.park.dto.Parking_DTO;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.utils.Utils;

public class ParkWS_DAL {

    /**
     * Passed as the timeout argument to every request in this class except the confirm-booking
     * POST, which passes 35000 instead.
     */
    private static final int timeoutTime = 20000;

    /**
     * Joins one corner into the "lat,lng" text used as a query value. For example, 41.38 and 2.17
     * give "41.38,2.17". A StringBuilder is returned so it can be concatenated straight into the
     * URL.
     */
    public static StringBuilder getBounds(Double lat,Double lng){
        StringBuilder northeast = new StringBuilder();
        northeast.append(lat);
        northeast.append(",");
        northeast.append(lng);

        return northeast;
    }

    /**
     * Sends a GET to /parking/locations with the bounds' northeast and southwest corners as query
     * values. On a success code, every element of the "data" array becomes a Street_DTO and the
     * list goes to onGetStreets. A non-success code forwards the server's "status" text to
     * onGetStreetsFail.
     */
    public static void getStreets(final PickLatLngBounds pickLatLngBounds, final GetStreetsListener listener, final Context context){

        // Both corners must be present on the bounds. Their latitude and longitude are read here,
        // before the request is built, so a missing corner fails in the caller's thread rather
        // than in the callback.
        final StringBuilder northeast = getBounds(pickLatLngBounds.getNortheast().getLatitude(),pickLatLngBounds.getNortheast().getLongitude());
        StringBuilder southwest = getBounds(pickLatLngBounds.getSouthwest().getLatitude(),pickLatLngBounds.getSouthwest().getLongitude());
        Log.d("ParkWS_DAL", "/locations: northEast" + northeast + " southWest " + southwest);
        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL Response","/locations: " + response.getResponse());
                try{
                    // "code" is read without a has() check, so a reply lacking it throws and lands
                    // in the catch below, not in the failure branch.
                    if (response.getResponse().getString("code").trim().equalsIgnoreCase("000")){
                        final JSONArray streetsArr = response.getResponse().getJSONArray("data");
                        List<Street_DTO> streetList = new ArrayList<>();
                        for (int i = 0 ; i < streetsArr.length() ; i++){
                            // The anonymous class below can only capture an effectively final
                            // local, so the loop index is copied on each pass.
                            final int finalI = i;
                            // The DTO is filled inside an instance initializer of an anonymous
                            // subclass, so parsing runs during construction. An exception from any
                            // element aborts the whole loop and reaches the catch, and no partial
                            // list is delivered.
                            Street_DTO street = new Street_DTO() {
                                {
                                    fromBelnolorPlatform(streetsArr.getJSONObject(finalI));
                                }
                            };
                            streetList.add(street);
                        }

                        listener.onGetStreets(streetList);
                    }else{
                        // This branch assumes the reply carries "status". Without it, getString
                        // throws and the catch path runs instead.
                        listener.onGetStreetsFail(response.getResponse().getString("status"));
                    }
                }
                catch (Exception e)
                {
                    // Parsing or listener exceptions use onGetStreetsError with an empty text,
                    // while server-side and transport failures use onGetStreetsFail. The two
                    // callbacks therefore separate local errors from remote ones.
                    listener.onGetStreetsError("");
                }

            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                // Network-level failures report an empty reason; the listener null check here is
                // the only one in this callback.
                if (listener != null)
                    listener.onGetStreetsFail("");
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, WSConstants.getInstance().getBFFUrl(context) + "/parking/locations?northEast=" + northeast +"&southWest=" + southwest,false,timeoutTime,0);

    }

    /**
     * Fetches the fees for one street and provider from /parking/locationInfo and delivers one
     * StreetFee_DTO per element of data.fees. If parkingId is null the query omits parkingID;
     * otherwise the query includes it. The device's default locale language is always appended.
     */
    public static void getLocationInfo(final GetStreetFeesListener listener, final int streetID, final String providerID, final String parkingId, final Context context){
        Log.d("ParkWS_DAL", "/locationInfo: streetId:" + streetID + " providerID: " + providerID  );

        // Both URL variants are built up front, and the null test on parkingId at the call site
        // picks one. A language of, say, "es" ends the query with "&language=es".
        String urlNoParkingID = WSConstants.getInstance().getBFFUrl(context) + "/parking/locationInfo?ID=" + streetID + "&providerID=" + providerID+ "&language=" +  Locale.getDefault().getLanguage();
        String urlWithParkingID = WSConstants.getInstance().getBFFUrl(context) + "/parking/locationInfo?ID=" + streetID + "&providerID=" + providerID + "&parkingID=" + parkingId + "&language=" + Locale.getDefault().getLanguage();
        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL Response", "/locationInfo: " + response.getResponse());
                try{
                    if (response.getResponse().getString("code").trim().equalsIgnoreCase("000")){
                        JSONObject dataObject = response.getResponse().getJSONObject("data");
                        final JSONArray streetFeesArr =  dataObject.getJSONArray("fees");
                        List<StreetFee_DTO> streetFeeList = new ArrayList<>();

                        // The optional top-level "snapToMinutes" is copied only into the first fee
                        // object, so only the DTO at index 0 sees it. If "fees" is empty while
                        // snapToMinutes is present, getJSONObject(0) throws and the catch reports
                        // a failure.
                        if (dataObject.has("snapToMinutes"))
                            streetFeesArr.getJSONObject(0).put("snapToMinutes",dataObject.get("snapToMinutes"));

                        for (int i = 0 ; i < streetFeesArr.length(); i++){
                            final int finalI = i;
                            StreetFee_DTO streetFees = new StreetFee_DTO() {
                                {
                                    fromBelnolorPlatform(streetFeesArr.getJSONObject(finalI));
                                }
                            };
                            streetFeeList.add(streetFees);
                        }
                        // The list keeps the server's array order and may be empty when "fees" is
                        // an empty array.
                        listener.onGetStreetFees(streetFeeList);
                    }else{
                        listener.onGetStreetFeesFail(response.getResponse().getString("status"));
                    }
                }
                catch (Exception e)
                {
                        // Unlike getStreets, exceptions here go to the same fail callback as
                        // server errors, carrying the exception's localized message.
                        listener.onGetStreetFeesFail(e.getLocalizedMessage());
                }

            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                if (listener != null)
                    listener.onGetStreetFeesFail("");
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, parkingId ==null ? urlNoParkingID : urlWithParkingID,false,timeoutTime,0);
    }

    /**
     * Fetches the benefits available for a plate on a street from /parking/vehicleBenefits, with
     * the same parkingID-optional URL choice as getLocationInfo. Success delivers the benefit
     * list, an optional preset-minutes DTO and a minimum duration. Every failure path passes a
     * title, a message and a boolean to onGetBenefitsFail.
     */
    public static void getBenefits(final GetBenefitsListener listener, final int streetID, final String plateNumber, final String providerId, final String parkingId, final Context context){
        Log.d("ParkWS_DAL", "/vehicleBenefit: streetId:" + streetID + " licensePlate:" + plateNumber + " providerID:" + providerId + " parkingID:" + parkingId  );

        String urlNoParkingID = WSConstants.getInstance().getBFFUrl(context) + "/parking/vehicleBenefits?ID=" + streetID + "&providerID=" + providerId + "&licensePlate=" + plateNumber+ "&language=" +  Locale.getDefault().getLanguage();
        String urlWithParkingID = WSConstants.getInstance().getBFFUrl(context) + "/parking/vehicleBenefits?ID=" + streetID + "&providerID=" + providerId + "&licensePlate=" + plateNumber + "&parkingID=" + parkingId + "&language=" + Locale.getDefault().getLanguage();
        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL Response", "/vehicleBenefit: " + response.getResponse());

                try{
                    // Here has("code") is checked first, so a reply without a code skips to the
                    // failure branch instead of throwing.
                    if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")){
                        final JSONObject data = response.getResponse().getJSONObject("data");
                        // A success reply counts only if "benefits" is present and is a JSON
                        // array; a null or object value falls to the generic failure below.
                        if (data.has("benefits") && (data.get("benefits") instanceof JSONArray)){
                            final JSONArray benefitsArr =  data.getJSONArray("benefits");
                            List<Benefit_DTO> benefitList = new ArrayList<>();

                            for (int i = 0 ; i < benefitsArr.length(); i++){
                                final int finalI = i;
                                Benefit_DTO benefits = new Benefit_DTO() {
                                    {
                                        fromBelnolorPlatform(benefitsArr.getJSONObject(finalI));
                                    }
                                };
                                benefitList.add(benefits);
                            }

                            // get predefinedList from the server response
                            Benefit_DTO.PresetMinutes_DTO predefinedList = null;

                            // Stays null when the reply has no "predefinedList", so listeners must
                            // accept a null preset list.
                            if(data.has("predefinedList"))
                            predefinedList = new Benefit_DTO.PresetMinutes_DTO()
                            {
                                {
                                    fromBelnolorPlatform(data.getJSONObject("predefinedList"));
                                }
                            };

                            // The initial 0 is always overwritten: the server value when present,
                            // otherwise -1 as the "not supplied" marker passed to the listener.
                            long minimumDuration = 0;
                            if(data.has("minimumDuration"))
                                minimumDuration = data.getLong("minimumDuration");
                            else minimumDuration = -1;

                                listener.onGetBenefits(benefitList,predefinedList,minimumDuration);
                        }
                        else
                        {
                            // Generic failure texts come from app string resources, with the
                            // boolean argument set to true.
                            listener.onGetBenefitsFail(context.getString(R.string.something_went_wrong),
                                    context.getString(R.string.please_try_again),true);
                        }
                    }else{

                        // Hands the reply's "data" object, or null if absent, to
                        // Utils.getErrorTitleMessage. This yields a two-element title/message
                        // array, or null when nothing usable was found.
                        String titleMessage[] = Utils.getErrorTitleMessage(response.getResponse().has("data") ?
                                response.getResponse().getJSONObject("data") : null);

                        // Only code "106" with a usable title/message passes false as the third
                        // argument; every other failure passes true.
                        if (titleMessage != null && response.getResponse().getString("code").trim().equalsIgnoreCase("106"))
                            listener.onGetBenefitsFail(titleMessage[0], titleMessage[1] ,false);

                        else if (titleMessage != null )
                            listener.onGetBenefitsFail(titleMessage[0], titleMessage[1] ,true);

                        else
                            listener.onGetBenefitsFail(context.getString(R.string.something_went_wrong),
                                    context.getString(R.string.please_try_again),true);
                    }
                }
                catch (Exception e)
                {
                    // Any exception while parsing, including one from a DTO initializer, produces
                    // the same generic resource-based failure as a missing benefits array.
                    listener.onGetBenefitsFail(context.getString(R.string.something_went_wrong),
                            context.getString(R.string.please_try_again),true);
                }

            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                if (listener != null)
                    listener.onGetBenefitsFail(context.getString(R.string.something_went_wrong),
                                    context.getString(R.string.please_try_again),true);
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, parkingId ==null ? urlNoParkingID : urlWithParkingID, false,timeoutTime,0);
    }

    /**
     * POSTs a fee-calculation request to /parking/calculate and delivers a Fee_DTO parsed from the
     * reply's "data". Optional values (parkingId, feeTypeId, parkingMethodId, benefits) are added
     * only when present, so the body differs between a new parking and one with an ID.
     */
    public static void calculateFee(final CalculateFeeListener listener, final int streetID, final String plateNumber, final String providerId, final String parkingId, final long date, final long duration, final List<Benefit_DTO> benefits, String feeTypeId, String parkingMethodId, final Context context){

        JSONObject parking = new JSONObject();
        try {
            parking.put("streetID",streetID);
            parking.put("licensePlate",plateNumber);
            parking.put("providerID",providerId);
            if (parkingId != null)
                parking.put("parkingID",parkingId);
            // The caller's date is in milliseconds and the body carries seconds, truncated by
            // integer division. For example, 1234567 becomes 1234.
            parking.put("startingDate",date / 1000);
            parking.put("duration",duration);
            parking.put("language", Locale.getDefault().getLanguage());
            if(feeTypeId !=null)
                parking.put("feeTypeID",feeTypeId);
            if(parkingMethodId !=null)
            parking.put("parkingMethodID",parkingMethodId);
            JSONArray benefitsArr = new JSONArray();
            // A null benefits list is tolerated here and simply yields no "benefits" key.
            if(benefits!=null)
            {
                for (Benefit_DTO benefit_dto : benefits){
                    benefitsArr.put(benefit_dto.getJSONObject());
                }
            }
            // An empty array is left out entirely, so the server never receives "benefits": [].
            if (benefitsArr.length() >0)
                parking.put("benefits",benefitsArr);
        } catch (JSONException e) {
            // A JSON error only prints a trace. The request is still sent with whatever fields
            // were put before the failure.
            e.printStackTrace();
        }

        Log.d("ParkWS_DAL", "/calculate: " + parking.toString());


        // The last argument is a fresh currentTimeMillis string on each call, so two calls never
        // pass the same value.
        CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL  Response", "/calculate: " + response.getResponse());

                try{
                    if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")){
                        // A success code without "data" is reported through onFeeFail with the
                        // "status" text. If status is also missing, getString throws and the catch
                        // reports the exception message.
                        if (response.getResponse().has("data")){
                            Fee_DTO fee = new Fee_DTO() {
                                {
                                    fromBelnolorPlatform(response.getResponse().getJSONObject("data"));
                                }
                            };
                            listener.onFee(fee);}
                        else
                            listener.onFeeFail(response.getResponse().getString("status"));
                    }else{
                        // Here "status" is guarded with has(), so a bare failure reply yields an
                        // empty reason rather than an exception.
                        listener.onFeeFail(response.getResponse().has("status") ? response.getResponse().getString("status") : "");
                    }
                } catch (Exception e)
                {
                    // Exceptions from Fee_DTO parsing or from the listener itself surface as the
                    // localized exception message.
                    listener.onFeeFail(e.getLocalizedMessage());
                }
            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                if (listener != null)
                    listener.onFeeFail("");
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, parking, WSConstants.getInstance().getBFFUrl(context) + "/parking/calculate",timeoutTime,0, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * POSTs a booking request to /parking/startBooking. The body matches calculateFee's, plus the
     * amount, zone name and a nested vehicle object. On success, an optional bookingTimeout is
     * parsed and returned together with the original request date. Failures are split into update,
     * already-active and generic cases by the reply code.
     */
    public static void startBooking(final StartBookingListener listener, final int streetID,
                                    final String parkingId, final String name,
                                    final String plateNumber, final String zoneName, final String providerId,
                                    final long date, final long duration, double amount, final List<Benefit_DTO> benefits, String feeTypeId, String parkingMethodId, final Context context){


        JSONObject parking = new JSONObject();
        try {
            parking.put("streetID",streetID);
            parking.put("licensePlate",plateNumber);
            parking.put("providerID",providerId);
            if (parkingId!= null)
             parking.put("parkingID",parkingId);
            parking.put("startingDate",date / 1000);
            parking.put("duration",duration);
            // Unlike calculateFee, the quoted amount travels in the body, so a caller normally
            // takes it from the fee result first.
            parking.put("amount",amount);
            parking.put("zoneName",zoneName);

            // The vehicle's plate is sent both here and as the top-level licensePlate. The name is
            // included only when it is non-null and non-empty.
            JSONObject vehicle = new JSONObject();
            vehicle.put("plate", plateNumber);
            if(name!=null && !name.isEmpty())
            vehicle.put("name", name);

            parking.put("vehicle", vehicle);

            parking.put("language", Locale.getDefault().getLanguage());


            if(feeTypeId !=null)
                parking.put("feeTypeID",feeTypeId);
            if(parkingMethodId !=null)
                parking.put("parkingMethodID",parkingMethodId);


            // Each benefit is serialized via its own getJSONObject, and the array is attached only
            // when it holds at least one entry.
            JSONArray benefitsArr = new JSONArray();
            for (Benefit_DTO benefit_dto : benefits){
                benefitsArr.put(benefit_dto.getJSONObject());
            }
            if (benefitsArr.length() >0)
                parking.put("benefits",benefitsArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("ParkWS_DAL", "/startBooking: " + parking.toString());


        CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL Response", "/startBooking: " + response.getResponse());

                try{
                    if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                        if (response.getResponse().has("data")) {
                            final JSONObject responseData = response.getResponse().getJSONObject("data");
                            // Without "data" or without "bookingTimeout", onSuccess still fires,
                            // but with a null DTO and -1 in place of the date.
                            if (responseData.has("bookingTimeout")) {
                                Booking_Timeout_DTO bookingTimeout = new Booking_Timeout_DTO() {
                                    {
                                        fromBelnolorPlatform(responseData.getJSONObject("bookingTimeout"));
                                    }
                                };

                                // The date passed back is the caller's original millisecond value,
                                // not the seconds value sent in the body.
                                listener.onSuccess(bookingTimeout, date);
                            } else
                                listener.onSuccess(null, -1);

                        } else
                            listener.onSuccess(null, -1);
                    } else {
                        String titleMessage[] = Utils.getErrorTitleMessage(response.getResponse().has("data") ?
                                response.getResponse().getJSONObject("data") : null);

                        // Code "101" routes to onUpdate and code "102" to onAlreadyActiveParking.
                        // Either needs a non-null title/message from the reply's data; with no
                        // usable title/message, the generic resource texts are used whatever the
                        // code.
                        if (titleMessage != null && response.getResponse().getString("code").trim().equalsIgnoreCase("101"))
                            listener.onUpdate(titleMessage[0], titleMessage[1]);

                        else if (titleMessage != null && response.getResponse().getString("code").trim().equalsIgnoreCase("102")) {
                            // For code "102" the reply's data must contain "parkingID". If it does
                            // not, getString throws and the catch reports the generic failure
                            // instead.
                            String parkingID = response.getResponse().getJSONObject("data").getString("parkingID");
                            listener.onAlreadyActiveParking(titleMessage[0], titleMessage[1], parkingID);
                        } else if (titleMessage != null)
                            listener.onFail(titleMessage[0], titleMessage[1]);

                        else
                            listener.onFail(context.getString(R.string.something_went_wrong),
                                    context.getString(R.string.please_try_again));

                    }
                }
                catch (Exception e)
                {
                    listener.onFail(context.getString(R.string.something_went_wrong),
                            context.getString(R.string.please_try_again));
                }

            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                if (listener != null)
                    listener.onFail(context.getString(R.string.something_went_wrong),
                            context.getString(R.string.please_try_again));
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, parking, WSConstants.getInstance().getBFFUrl(context) + "/parking/startBooking",timeoutTime,0, String.valueOf(System.currentTimeMillis()));
    }

    // CONFIRMBOOKING... THIS  METHOD IS USED BY BOTH START & RENEW (PARKING ID) CONDITION
    public static void startParking(final ParkingListener listener, final ActiveParking_DTO.Vehicle_DTO vehicle, final String providerId, final String parkingId, final String cardToken, final String chargeToken,final TaxDetails_DTO taxDetails, String feeTypeId, String parkingMethodId,final Context context){


        // The outer try catches anything thrown while building or sending the request, such as a
        // null vehicle. Those failures then reach the start or renew fail callback synchronously,
        // before any network call.
        try {
            JSONObject parking = new JSONObject();
            try {
                parking.put("providerID",providerId);
                // Card and charge tokens are optional and sent only when non-null. The charge
                // token here is the one a caller obtains from a previous redirect reply.
                if (cardToken != null)
                    parking.put("cardToken",cardToken);
                if (chargeToken != null)
                    parking.put("chargeToken",chargeToken);
                // Tax details are serialized through the DTO's own getJSONObject and omitted when
                // null.
                if (taxDetails !=null)
                    parking.put("taxDetails",taxDetails.getJSONObject());


                // This null test drives the whole method: a null parkingId means starting a new
                // parking, while a non-null one means renewing it. The same test picks the
                // callbacks below.
                if (parkingId!= null)
                parking.put("parkingID",parkingId);


                if(feeTypeId !=null)
                    parking.put("feeTypeID",feeTypeId);
                if(parkingMethodId !=null)
                    parking.put("parkingMethodID",parkingMethodId);

                JSONObject vehicleObj = new JSONObject();
                vehicleObj.put("plate", vehicle.getLicensePlate());

                if (vehicle.getName() != null && !vehicle.getName().isEmpty())
                    vehicleObj.put("name", vehicle.getName());

                parking.put("vehicle", vehicleObj);

                parking.put("language", Locale.getDefault().getLanguage());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // the request body carries card and charge tokens, so it is not logged
            Log.d("ParkWS_DAL", "/confirmBooking: parkingID: " + parkingId);


            // This POST to /parking/confirmBooking passes 35000 as its timeout, longer than
            // timeoutTime, which the other calls in this class use.
            CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d("ParkWS_DAL Response", "/confirmBooking: " + response.getResponse());

                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {

                            if (response.getResponse().has("data")) {
                                final JSONObject data = response.getResponse().getJSONObject("data");

                                // A reply carrying both chargeToken and redirectToACSForm is
                                // treated as needing a redirect before the parking exists. That
                                // check comes before the parkingID check, so it wins if both
                                // appear.
                                if (data.has("chargeToken") && data.has("redirectToACSForm")) { // 2 OPTIONS 1- REDIRECT URL 2- PARKING ...
                                    String responseChargeToken = data.getString("chargeToken");
                                    String redirectUrl = data.getString("redirectToACSForm");
                                    // When the server sends no sessionRedirectURL, the
                                    // credit_card_url string resource followed by "/3dsok" is
                                    // used.
                                    String sessionRedirectURL = data.has("sessionRedirectURL") ? data.getString("sessionRedirectURL") : context.getString(R.string.credit_card_url) + "/3dsok";

                                    // A redirect value whose trimmed text is "null", in any letter
                                    // case, is treated as an error. That case calls
                                    // onStartParkingFail directly, even on a renewal, instead of
                                    // going through errorListenerBookingRenew.
                                    if(!redirectUrl.trim().equalsIgnoreCase("null"))
                                    listener.onRedirect(redirectUrl, responseChargeToken, sessionRedirectURL, cardToken,taxDetails);
                                    else //ErrorCase
                                        listener.onStartParkingFail("","");
                                } else if (data.has("parkingID")) {
                                    // The whole data object, not only the ID, is parsed into the
                                    // Parking_DTO.
                                    Parking_DTO parking = new Parking_DTO() {
                                        {
                                            fromBelnolorPlatform(response.getResponse().getJSONObject("data"));
                                        }
                                    };
                                    // The same parkingId null check as the request body decides
                                    // whether the result counts as a new or a renewed parking.
                                    if (parkingId == null)
                                        listener.onStartParking(parking);
                                    else
                                        listener.onRenewParking(parking);
                                } else{
                                    errorListenerBookingRenew(parkingId, listener, "","");
                                }
                            } else
                            {
                                errorListenerBookingRenew(parkingId, listener, "","");
                            }
                        } else {
                            // The failure branch reads "data" without a has() check. A failure
                            // reply lacking it throws, and the catch then reports the exception
                            // message as both title and text.
                            String titleMessage[] = Utils.getErrorTitleMessage(response.getResponse().getJSONObject("data"));

                            // Code "101" with a usable title/message goes to onUpdate for both
                            // start and renew. All other failures are routed by
                            // errorListenerBookingRenew.
                            if (titleMessage !=null &&
                                    response.getResponse().getString("code").trim().equalsIgnoreCase("101"))
                                listener.onUpdate(titleMessage[0], titleMessage[1]);

                            else if (titleMessage != null)
                                errorListenerBookingRenew(parkingId, listener, titleMessage[0], titleMessage[1]);

                            else
                                errorListenerBookingRenew(parkingId, listener, "","");
                                                    }
                    } catch (Exception e){ errorListenerBookingRenew(parkingId, listener, e.getLocalizedMessage(), e.getLocalizedMessage());
                    }

                }

                // Chooses onStartParkingFail when parkingId is null and onRenewParkingFail
                // otherwise, so every failure path except the "null" redirect case stays
                // consistent with the request type.
                private void errorListenerBookingRenew(String parkingId, ParkingListener listener, String title, String msg) {

                    if (parkingId == null)
                        listener.onStartParkingFail(title, msg);
                    else listener.onRenewParkingFail(title, msg);
                }

                @Override
                public void onError(String error, VolleyError volleyError, String request, Exception e) {
                    // Transport errors carry empty title and message texts.
                    if (listener != null)
                        errorListenerBookingRenew(parkingId,listener,"","");
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }
            }, parking, WSConstants.getInstance().getBFFUrl(context) + "/parking/confirmBooking", 35000, 0, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e)
        {
            // Synchronous failures use the same start/renew split, with empty texts.
            if ( parkingId ==null)
                listener.onStartParkingFail("","");
            else listener.onRenewParkingFail("","");

        }
    }


    /**
     * POSTs parking ID, provider ID, plate and language to /parking/stop. On success it reports
     * the refunded amount and then removes that parking's notifications. Failures report a title
     * and message, or empty texts.
     */
    public static void stopParking(final StopParkingListener listener, final ActiveParking_DTO parking, final Context context){
        try {
            JSONObject parkingObj = new JSONObject();
            try {
                // The parking's vehicle must be non-null, because getVehicle() is dereferenced for
                // the plate. Otherwise the outer catch reports onStopParkingFail synchronously.
                parkingObj.put("parkingID", parking.getParkingId());
                parkingObj.put("providerID", parking.getProviderID());
                parkingObj.put("licensePlate", parking.getVehicle().getLicensePlate());
                parkingObj.put("language", Locale.getDefault().getLanguage());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("ParkWS_DAL", "stopParking: " + parkingObj.toString());


            CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d("ParkWS_DAL Response", "/stopParking: " + response.getResponse());
                    try {
                        if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                            if (response.getResponse().has("data")) {
                                JSONObject stopParking = response.getResponse().getJSONObject("data");
                                // refundedAmount is passed on as text and becomes "" when absent.
                                // Notifications are removed only after the listener returns, so an
                                // exception thrown by the listener skips the removal and triggers
                                // onStopParkingFail.
                                listener.onStopParking(stopParking.has("refundedAmount") ? stopParking.getString("refundedAmount") : "", parking.getParkingId());
                                //delete notifications
                                ParkUtils.removeParkNotifications(context, parking.getParkingId());
                            } else {
                                listener.onStopParking("", parking.getParkingId());
                                ParkUtils.removeParkNotifications(context, parking.getParkingId());
                            }
                        } else {
                            // As in startParking, "data" is read without a has() check. A failure
                            // reply lacking it ends in the catch with empty texts.
                            String titleMessage[] = Utils.getErrorTitleMessage(response.getResponse().getJSONObject("data"));

                            if (titleMessage != null)
                                listener.onStopParkingFail(titleMessage[0], titleMessage[1]);
                            else
                                listener.onStopParkingFail("", "");

                        }
                    } catch (Exception e) {
                        listener.onStopParkingFail("", "");
                    }
                }

                @Override
                public void onError(String error, VolleyError volleyError, String request, Exception e) {
                    if (listener != null)
                        listener.onStopParkingFail("", "");
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }
            }, parkingObj, WSConstants.getInstance().getBFFUrl(context) + "/parking/stop", timeoutTime, 0, String.valueOf(System.currentTimeMillis()));
        }catch (Exception e){listener.onStopParkingFail("", "");}
    }

    /**
     * GETs /parking/active and parses every element of the "data" array into an ActiveParking_DTO.
     * It updates the OS parking notifications for the parsed entries and then delivers the list.
     * It sends no body and no language parameter.
     */
    public static void getActiveParkings(final GetActiveParkingsListener listener, final Context context){

        CommunicationUtils.makeGetCallToPlatform(context, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d("ParkWS_DAL Response","parking/active: " + response.getResponse());
                try{
                    if (response.getResponse().has("code") && response.getResponse().getString("code").trim().equalsIgnoreCase("000")){
                        // A success code still fails through onGetActiveParkingsError if "data" is
                        // missing or is not an array. That branch reads "status" without a guard,
                        // so a missing status throws into the catch.
                        if (response.getResponse().has("data") && response.getResponse().get("data") instanceof JSONArray){
                            final JSONArray parkingArr = response.getResponse().getJSONArray("data");

                            ArrayList<ActiveParking_DTO> parkingList = new ArrayList<>();
                            for (int i = 0 ; i < parkingArr.length() ; i++){
                                final int finalI = i;
                                ActiveParking_DTO parking = new  ActiveParking_DTO()  {
                                    {
                                        fromBelnolorPlatform(parkingArr.getJSONObject(finalI));
                                    }
                                };
                                parkingList.add(parking);

                                 //update notifications accordingly in the OS
                                for (ActiveParking_DTO activeParkings : parkingList)
                                {
                                    // This runs inside the outer loop over the whole list gathered
                                    // so far, so with three parkings the first is passed to
                                    // updateParkNotifications three times and the last once.
                                    ParkUtils.updateParkNotifications(activeParkings,context);
                                }
                            }

                            // An empty array still reaches onGetActiveParkings, with an empty list
                            // and no notification updates.
                            listener.onGetActiveParkings(parkingList);
                        }else{
                            listener.onGetActiveParkingsError(response.getResponse().getString("status"));
                        }
                    }else{
                        listener.onGetActiveParkingsError(response.getResponse().has("status") ? response.getResponse().getString("status") : "");
                    }
                }
                catch (Exception e)
                {
                    // Parsing and notification errors are reported with the exception's localized
                    // message through the same error callback as server failures.
                    listener.onGetActiveParkingsError(e.getLocalizedMessage());
                }
            }
            @Override
            public void onError(String error, VolleyError volleyError,String request, Exception e) {
                if (listener != null)
                    listener.onGetActiveParkingsError("");
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, WSConstants.getInstance().getBFFUrl(context) + "/parking/active",false,timeoutTime,0);

    }
}
