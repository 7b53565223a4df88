/*
 * Wraps one REST call's result along with the call name and the request id given to it. Each
 * constructor fills exactly one of three result forms: a JSONObject, a JSONArray or a raw string.
 * The other two remain null until a setter is called, so a reader must check the getter matching
 * the form it expects. The request id lets a receiver match the response to its own request.
 */
package belnolor.belnolor.communication;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSResponse{

    private String restCall;
    private JSONObject response;
    private String responseString;
    private String requestId;
    private JSONArray arrayResponse;

    /**
     * Fills only the object form; arrayResponse and responseString stay null.
     */
    public WSResponse(String restCall, JSONObject response, String requestId){
        setResponse(response);
        setRestCall(restCall);
        this.requestId = requestId;
    }

    /**
     * Fills only the array form; response and responseString stay null.
     */
    public WSResponse(String restCall, JSONArray arrayResponse, String requestId) {
        this.arrayResponse = arrayResponse;
        setRestCall(restCall);
        this.requestId = requestId;
    }

    /**
     * Fills only the raw string form; response and arrayResponse stay null.
     */
    public WSResponse(String restCall, String response, String requestId){
        this.responseString = response;
        setRestCall(restCall);
        this.requestId = requestId;
    }

    public String getRestCall() {
        return restCall;
    }

    public void setRestCall(String restCall) {
        this.restCall = restCall;
    }

    public JSONObject getResponse() {
        return response;
    }

    public JSONArray getArrayResponse() {
        return arrayResponse;
    }

    public void setArrayResponse(JSONArray arrayResponse) {
        this.arrayResponse = arrayResponse;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
