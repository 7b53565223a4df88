package belnolor.belnolor.communication;

import com.android.volley.VolleyError;

/**
 * Generic implementation of the call to rest and its response
 *
 */
public interface RESTListener {

    /**
     * Callbacks for one REST call: an object response, a list response, or failure details.
     */
    void onResponse(WSResponse response);

    void onListResponse(WSListResponse response);

    void onError(String restCall, VolleyError error, String nullErrorMessage, Exception anotherException);

}
