/*
 * Drives the ticket QR flow: requestTicketQR pulls traveler, reservation and ticket data from the
 * reservation JSON and sends a signed key request through ServerRequestTask. The verified reply
 * seeds a TicketQrGenerator and the AesCipher key ring. Each QR payload takes the next ring key,
 * is AES-encrypted, HMAC-signed and wrapped as JSON. startCountdown repeats this once per refresh
 * slot, and each outcome goes to the app as 201 for a payload, 500 for a failure or 210 when the
 * slots run out.
 */
package com.pelnolio.secureqrcode;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.pelnolio.secureqrcode.listener.ObservableTicketAndProccess;
import com.pelnolio.secureqrcode.listener.TicketResultListener;
import com.pelnolio.secureqrcode.model.ReservationDetails;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main4Sign {

    private final static String TAG = "Main4Sign";

    private final static boolean FLAG_ON = true;
    private final static boolean FLAG_OFF = false;

    /**
     * Messages passed to the listener instead of a payload; buildRefreshPayload returns three of
     * them, and startCountdown detects failure by comparing its result with those exact strings.
     */
    public final static String JSONINVALID = "Data received doesn't match with a valid structure.";
    public final static String SIGNATUREFAILED = "Failed to get a signature.";
    public final static String JSONERROR = "Error encoding data to JSON.";
    public final static String KEYFAILED = "Error getting the key. No key to encrypt";
    public final static String ERRORINTERNET = "Connection with server not establish. Server may be taking too long to respond and a timeout occured.";
    public final static String MESSAGECORRUPTED = "Data signsture incorrect, data can be corrupted.";
    public final static String ENCRYPTIONFAILED = "Occured an error during encryption.";

    public final static String INVALIDTITLE = "Invalid title.";
    public final static String INTERNALSERVERERROR = "Internal server error";
    public final static String INVALIDARGUMENTS = "Request with invalid arguments.";


    /**
     * <p>
     * Store a instance of the ticket creation
     * </p>
     */
    private TicketQrGenerator ticketQr;

    /**
     * <p>
     * Store a instance of the payment creation
     * </p>
     */
    private PaymentQrGenerator paymentQr;

    /**
     * <p>
     * Number of times the QR code is refreshed
     * </p>
     */
    private int maxRetries;

    /**
     * Length in seconds of each refresh countdown, taken from getRefreshFrequency of the generator
     * built from the server reply.
     */
    private int intervalSeconds;

    private Date startTime;

    private Date endTime;

    /**
     * Slot number handed to generateTicketQr: it is set to 1 for the first QR and raised by one at
     * the start of every countdown, so the first refresh uses slot 2.
     */
    private int attempt;

    /**
     * Payload built during a countdown and published when it finishes; a failure string is instead
     * published at once with code 500.
     */
    private String lastResult;

    private String lastMessage;
    /**
     * <p>
     * Instance of the cipher class
     * </p>
     */
    private AesCipher aescipher = new AesCipher();

    /**
     * <p>
     * Store the code of the operation put in the QR code
     * </p>
     */
    private final int operationCode = 6;

    /**
     * <p>
     * Activity from the android app.
     * </p>
     */
    private Activity activity;

    /**
     * <p>
     * Store an instance of the listener on the app.
     * </p>
     */
    private ObservableTicketAndProccess ticketAndProccess;

    /**
     * <p>
     * Endpoint url given to the server client; the default one is used when empty.
     * </p>
     */
    private String endpointUrl;

    /**
     * Holds only the most recent countdown; startCountdown replaces it on each restart, so
     * stopTimer cancels the current one.
     */
    private CountDownTimer timer;

    private CountDownTimer secondTimer;

    /**
     * <p>
     * Class constructor.
     * </p>
     *
     * @param activity The activity from ASDK.
     */

    public Main4Sign(Activity activity, ObservableTicketAndProccess ticketAndProccess){
        // endpointUrl stays null; ServerClient treats null like empty and uses BuildInfo.API_URL
        // for ticket requests.
        this.activity = activity;
        this.ticketAndProccess = ticketAndProccess;
    }

    public Main4Sign(Activity activity, ObservableTicketAndProccess ticketAndProccess, String endpointUrl){
        this.activity = activity;
        this.ticketAndProccess = ticketAndProccess;
        this.endpointUrl = endpointUrl;
    }

    /**
     * <p>
     * Returns the seconds between the key request and its response, at most 10
     * </p>
     */
    private int elapsedSeconds(){
        // abs makes the order of the two dates irrelevant; the conversion truncates, so 12,400 ms
        // gives 12 s, capped to 10, while 3,900 ms gives 3.
        long diff = Math.abs(endTime.getTime() - startTime.getTime());
        long seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
        if (seconds > 10)
            return 10;
        return (int)seconds;
    }

    private String buildRefreshPayload(int slot) {
        String sign = null;
        String base64 = ticketQr.generateTicketQr(slot);
        try {
            // Takes the next key from the ring and installs it as the static AES key and the help
            // text; encrypt and getHelpText below read what it sets, so it must run first. Each
            // call consumes one key, and an empty ring surfaces as the caught
            // NullPointerException.
            aescipher.loadKeys();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return KEYFAILED;
        }
        String encryptedBase64 = AesCipher.encrypt(base64);
        String helpField = aescipher.getHelpText();
        try {
            QrSigner qrSigner = new QrSigner();
            String signingKey = aescipher.getSigningKey();
            Date dataSigned = Calendar.getInstance().getTime();
            // The signed text is the ciphertext followed by the help hex, keyed with the hex of
            // the current ring key, in daily mode.
            sign = qrSigner.computeHmac(encryptedBase64 + helpField, signingKey, dataSigned, QrSigner.MODE_DAILY);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            Log.e(TAG, "Error getting the signature");
            return SIGNATUREFAILED; // Error in the HMAC process
        }
        // JSON payload of the QR code
        JSONObject jsonObject = new JSONObject();
        try {
            // Same four fields and operation code as the first QR built in requestTicketQR.
            jsonObject.put("operation", operationCode);
            jsonObject.put("data", encryptedBase64);
            jsonObject.put("help", helpField);
            jsonObject.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating qr code refresh json object.");
            return JSONERROR;
        }
        return jsonObject.toString();
    }
// Method to build the request to send to the server
    private String buildKeyRequest(String identifier, String objID, String code, String data, String signingKey) {
        ReservationDetails reservationDetails = new ReservationDetails();
        JSONObject jsonObject = new JSONObject();
        try {
            reservationDetails.setObjId(objID);
            reservationDetails.setIdentifier(identifier);
            reservationDetails.setCode(code);
            reservationDetails.setData(data);
            // Only the request object is converted, so the other three constructor arguments are
            // null.
            JsonConverter jsonConverter = new JsonConverter(null, null, null, reservationDetails);
            String request = jsonConverter.toJson(JsonConverter.QR_KEY_REQUEST);
            Date dataSigned = Calendar.getInstance().getTime();
            String requestTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dataSigned);
            QrSigner qrSigner = new QrSigner();
            // Signs the request JSON in minute mode with the caller's key and the same Date that
            // RequestTime carries.
            String signature = qrSigner.computeHmac(request, signingKey, dataSigned, QrSigner.MODE_MINUTE);
            jsonObject.put("Request", request);
            jsonObject.put("Signature", signature);
            jsonObject.put("RequestTime", requestTime);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error creating request json object.");
            // Any failure yields null, which requestTicketQR still passes on as the request body.
            return null;
        }
        return jsonObject.toString();
    }

    private void startCountdown() {
        // Raised before the timer is built, so this countdown's payload uses the next slot.
        attempt ++;
        timer = new CountDownTimer(intervalSeconds*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Builds the next payload on the tick with 2,000 to 2,999 ms left, so it is ready
                // before onFinish publishes it. A key, signature or JSON failure is reported with
                // 500, and cancel stops the timer, so onFinish does not run and no further
                // countdown starts.
                if(millisUntilFinished /1000 == 2){
                    lastResult = buildRefreshPayload(attempt);
                    if(lastResult.equals(SIGNATUREFAILED) || lastResult.equals(JSONERROR) || lastResult.equals(KEYFAILED)){
                        ticketAndProccess.notifyTicketCreated(lastResult, 500);
                        cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Example with maxRetries 3: attempt starts at 1 and the countdowns run with 2, 3
                // and 4. Slots 2 and 3 are published with 201; at 4 the test fails and 210 with a
                // null payload ends the process, so the slot 4 payload is never published.
                if (attempt <= maxRetries) {
                    ticketAndProccess.notifyTicketCreated(lastResult, 201);
                    startCountdown();
                }
                else {
                    ticketAndProccess.notifyTicketCreated(null, 210);
                    Log.i(TAG, "Process finished");
                }
            }
        }.start();
    }


    /**
     * <p>
     * This static method will return the current version of the apps SDK
     * </p>
     *
     * @return String with the version of this SDK
     */
    public static String getVersion() {
        return BuildInfo.VERSION_NAME;
    }


    /**
     * <p>
     * Method to request the QR key of a ticket and to start producing the QR codes.
     * </p>
     *
     * @param jsonObject ticket with the reservation
     * @param signingKey key used to sign the request and for basic authentication
     * @param code code sent in the key request
     */
    public void requestTicketQR(JSONObject jsonObject, String signingKey, String code) {
        String identifierValue;
        String identifier = "";
        String objID = "";
        JSONObject jsonTicket;
        JSONArray travelerArray;
        JSONObject travelerObject;
        JSONObject reservationObject;

        String requestType = ServerClient.TICKET_TYPE;
        String data = "";
        try {
            reservationObject = (JSONObject) jsonObject.get("Reservation");
            // Get the traveler array that has the id
            travelerArray = (JSONArray) reservationObject.get("Traveler");
            // Only the first traveler is read; its Identifier object is sent whole, while its
            // value field is kept for the QR content.
            travelerObject = ((JSONObject) travelerArray.get(0)).getJSONObject("Identifier");
            ((JSONObject) travelerArray.get(0)).getString("objID");
            identifierValue = travelerObject.getString("value");
            identifier = travelerObject.toString();
            objID = reservationObject.getString("objID");
            reservationObject.getJSONArray("ConfirmedOffer").getJSONObject(0).getJSONObject("Offer").getJSONObject("TimeSpan");
            JSONArray receiptNode = reservationObject.getJSONArray("Receipt");
            JSONArray productNode = reservationObject.getJSONArray("ConfirmedOffer").getJSONObject(0).getJSONObject("Offer").getJSONArray("Product_Transportation");
            jsonTicket = new JSONObject();
            jsonTicket.put("Receipt", receiptNode);
            jsonTicket.put("Product_transportation", productNode);
            data = jsonTicket.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing node ends the flow here with code 500, before a request is sent.
            ticketAndProccess.notifyTicketCreated(INVALIDTITLE, 500);
            Log.e(TAG, "Error reading title json object.");
            return;
        }

        startTime = new Date();
        // Copied to a final local because objID is reassigned, and the listener below may only
        // capture an effectively final value.
        final String objectID = objID;
        // The array holds type, request body and key in the order doInBackground reads them;
        // execute returns at once, and the reply is handled in onPostExecute.
        new ServerRequestTask().execute(new String[]{requestType, buildKeyRequest(identifier, objectID, code, data, signingKey), signingKey});
        // Handles the outcome of the key request: result is either the key data or an error
        // message, and proccessingSucess tells them apart.
        ticketAndProccess.setResultListener(new TicketResultListener() {
            @Override
            public void onResultReceived(String result, boolean proccessingSucess) {
                if(proccessingSucess) {
                    endTime = new Date();
                    // Round-trip seconds, capped at 10, are handed to the generator together with
                    // the reply.
                    int seconds = elapsedSeconds();
                    ticketQr = new TicketQrGenerator();
                    String encodeData = ticketQr.generateTicketQrFromResponse(result, identifierValue, objectID, seconds);
                    // The refresh settings come from the reply: maxRetries bounds the slot number
                    // in onFinish, and intervalSeconds sets each countdown's length.
                    maxRetries = ticketQr.getRefreshSlotsNumber();
                    intervalSeconds = ticketQr.getRefreshFrequency();
                    attempt = 1;
                    String keyText = ticketQr.getQrKey();
                    String helpText = ticketQr.getQrKeyTwo();

                    // The server's second key text only seeds the ring; loadKeys below replaces
                    // the help text with the hex IV of the key it takes.
                    aescipher.setHelpText(helpText);
                    aescipher.setKeyText(keyText);

                    aescipher.buildKeyRing();

                    try {
                        aescipher.loadKeys();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        ticketAndProccess.notifyTicketCreated(KEYFAILED, 500);
                        return;
                    }

                    String encryptedBase64 = AesCipher.encrypt(encodeData);

                    if (encryptedBase64 == null) {
                        ticketAndProccess.notifyTicketCreated(ENCRYPTIONFAILED, 500);
                        Log.w(TAG, "Error in encryption process.");
                        return;
                    }

                    String helpField = aescipher.getHelpText();
                    String sign;
                    try {
                        // This local shadows the method parameter: the QR is signed with the hex
                        // of the current ring key, while the caller's key only signed the server
                        // request.
                        String signingKey = aescipher.getSigningKey();
                        Date dataSigned = Calendar.getInstance().getTime();
                        sign = new QrSigner().computeHmac(encryptedBase64 + helpField, signingKey, dataSigned, QrSigner.MODE_DAILY);
                    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                        e.printStackTrace();
                        ticketAndProccess.notifyTicketCreated(SIGNATUREFAILED, 500);
                        Log.e(TAG, "Error getting signature");
                        return;
                    }
                    // JSON payload of the QR code
                    JSONObject jsonQr = new JSONObject();
                    try {
                        jsonQr.put("operation", operationCode);
                        jsonQr.put("data", encryptedBase64);
                        jsonQr.put("help", helpField);
                        jsonQr.put("sign", sign);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ticketAndProccess.notifyTicketCreated(JSONERROR, 500);
                        Log.e(TAG, "Error creating qr code json object.");
                        return;
                    }
                    ticketAndProccess.notifyTicketCreated(jsonQr.toString(), 201);
                    startCountdown();
                }
                else {
                    ticketAndProccess.notifyTicketCreated(result, 500);
                    Log.w(TAG, "Communication result: " + result);
                }
            }
        });

    }

    public void stopTimer() { //This method will cancel de timer until create again the request from the app.
        // Cancelling prevents onFinish, so no further countdown is chained.
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     * <p>
     * Methods that send a request to the server.
     * </p>
     */
    private class ServerRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Kept from doInBackground so onPostExecute can verify the reply with the same key.
         */
        String signKey;

        @Override
        protected String doInBackground(String... params) {
            ServerClient client = new ServerClient(activity, endpointUrl);
            signKey = params[2];
            try {
                // Blocks this background thread until a reply arrives or ServerClient times out;
                // an exception becomes an empty string, which later fails JSON parsing and is
                // reported as JSONINVALID.
                return client.sendRequest(params[0], params[1], signKey);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            boolean sucess =false;
            // Checked before parsing because this marker is not JSON and would otherwise be
            // reported as invalid data.
            if (result.equals(ServerClient.ERROR_INTERNET)) {
                ticketAndProccess.notifyResult(ERRORINTERNET, sucess);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.getInt("Code") == 200) {
                    JSONObject responseJson = new JSONObject(jsonObject.getString("Result"));
                    QrSigner qrSigner = new QrSigner();
                    String toValidateSigature = responseJson.getString("Signature");
                    String qrKeyObject = responseJson.getString("Data");
                    String timeResponse = responseJson.getString("ResponseTime");
                    String timeMask = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(timeMask);

                    // The response signature is verified before the key is used
                    Date responseDate = sdf.parse(timeResponse);
                    // The expected signature is the minute-mode HMAC of Data under the request key
                    // and the server's ResponseTime; only an exact string match lets the key data
                    // through.
                    String expectedSignature = qrSigner.computeHmac(qrKeyObject, signKey, responseDate, QrSigner.MODE_MINUTE);
                    if (!toValidateSigature.equals(expectedSignature)) {
                        ticketAndProccess.notifyResult(MESSAGECORRUPTED, sucess);
                        Log.e(TAG, "Response signature incorrect.");
                        return;
                    }

                    sucess = true;
                    ticketAndProccess.notifyResult(qrKeyObject, sucess);
                }
                else if(jsonObject.getInt("Code") == 403 ) {
                    ticketAndProccess.notifyResult(INVALIDARGUMENTS, sucess);
                }
                else {
                    // Any other code: the server's Result text is logged at debug level, and only
                    // a generic message reaches the app.
                    Log.d(TAG, "Internal error: " + jsonObject.getString("Result"));
                    ticketAndProccess.notifyResult(INTERNALSERVERERROR, sucess);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ticketAndProccess.notifyResult(JSONINVALID, sucess);
                Log.e(TAG, "Error reading response json object.");
            }
        }
    }
}
