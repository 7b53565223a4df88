package com.pelnolio.secureqrcode;

import android.app.Activity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Class that represents a client communication with our server.
 * </p>
 */
public class ServerClient {

    /**
     * <p>
     * String that represent the error internet communication.
     * </p>
     */
    public final static String ERROR_INTERNET = "error internet";

    public final static String TICKET_TYPE = "Ticket";
    public final static String PAYMENT_TYPE = "Payment";

    private String cachedUrl = null;

    /**
     * <p>
     * int with the seconds to wait for the server response
     * </p>
     */
    private final int timeoutSeconds = 30;

    /**
     * <p>
     * Logging TAG for client communication
     * </p>
     */
    private static final String LOG_TAG = "Communication4Sign";

    /**
     * <p>
     * Contains a endpoint url to communicate
     * </p>
     */
    private String endpointUrl;

    /**
     * <p>
     * Contains the activity linked to VOLLEY
     * </p>
     */
    private Activity activity;

    /**
     * <p>
     * Class constructor.
     * </p>
     *
     * @param activity The activity from Android App.
     * @param endpointUrl endpoint url, the default one is used when empty.
     */
   public ServerClient (Activity activity, String endpointUrl) {
        this.activity = activity;
        this.endpointUrl = endpointUrl;
    }

    /**
     * <p>
     * Send the data to the server.
     * </p>
     *
     * @param type Qr request typr
     * @param body Qr requst body
     * @param signKey Basic authentication key
     */
    String sendRequest(String type, String body, String signKey) {
        String result = "";
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            switch (type) {
                case TICKET_TYPE:
                    endpointUrl = BuildInfo.API_URL;
                    break;
                case PAYMENT_TYPE:
                    endpointUrl = "";
                    break;
            }
        }
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest postRequest = new StringRequest(Request.Method.POST, endpointUrl, future, null) {
            @Override
            public byte[] getBody() {
                if (body == null)
                    return null;
                return body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + signKey);
                headers.put("X-Mashape-Key", "<SERVICE_KEY>");
                return headers;
            }
        };
        // initial timeout 0 and at most one retry
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
        RequestQueue queue = Volley.newRequestQueue(activity.getBaseContext());
        queue.add(postRequest);

        try {
            result = future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            result = ERROR_INTERNET;
            Log.e(LOG_TAG, "Timeout exception.");
        }
        queue.stop();
        return result;
    }
}
