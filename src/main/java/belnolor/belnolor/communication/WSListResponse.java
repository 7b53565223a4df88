/*
 * Pairs the name of a REST call with the JSON array it returned, so a caller handling several
 * calls can tell which one a list result belongs to.
 */
package belnolor.belnolor.communication;

import org.json.JSONArray;

public class WSListResponse {

    private String restCall;
    private JSONArray response;

    public WSListResponse(String restCall, JSONArray response) {
        this.response = response;
        this.restCall = restCall;
    }

    public String getRestCall() {
        return restCall;
    }

    public void setRestCall(String restCall) {
        this.restCall = restCall;
    }

    public JSONArray getResponse() {
        return response;
    }

    public void setResponse(JSONArray response) {
        this.response = response;
    }
}
