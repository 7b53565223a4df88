/*
 * Describes which leg of a transit trip is being used: the current one, or a previous or next one
 * at a given index. from parses a JSON object with a "case" string and an optional "index", and
 * toDictionary writes the same shape back, using lowercase enum names so the two stay compatible.
 */
package belnolor.belnolor.routes.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class UsingTransitDetails {

    public enum State {
        PREVIOUS, CURRENT, NEXT
    }

    private UsingTransitDetails.State state;

    private int index;

    public UsingTransitDetails(UsingTransitDetails.State state, int index) {
        this.state = state;
        this.index = index;
    }

    /**
     * Example: {"case":"next","index":2} gives NEXT at 2; {"case":"previous"} gives PREVIOUS at 0;
     * any other case string, a missing case or a parse error gives CURRENT at -1.
     */
    public static UsingTransitDetails from(JSONObject json) {
        try {
            if (json.has("case") && json.get("case") instanceof String) {
                String cas = json.getString("case");
                int index = 0;
                if (json.has("index") && json.get("index") instanceof Integer) {
                    index = json.getInt("index");
                }
                switch (cas) {
                    case "previous": return new UsingTransitDetails(State.PREVIOUS, index);
                    case "next": return new UsingTransitDetails(State.NEXT, index);
                    default: return new UsingTransitDetails(State.CURRENT, -1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UsingTransitDetails(State.CURRENT, -1);
    }

    public JSONObject toDictionary() {
        JSONObject json = new JSONObject();
        try {
            // CURRENT writes no index, so parsing the result yields CURRENT with index -1.
            switch (state) {
                case NEXT:
                case PREVIOUS: {
                    json.put("case", this.state.toString().toLowerCase());
                    json.put("index", this.index);
                    break;
                }
                case CURRENT:
                default: {
                    json.put("case", this.state.toString().toLowerCase());
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
