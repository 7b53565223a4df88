/*
 * Holds a city, a location and an event, and converts them to and from JSON. fromRoutesSearch
 * fills the fields from a JSON object, and getJSONObject writes them back under the same keys.
 * Empty or null values are left out of the output.
 */
package belnolor.belnolor.home.routes.dtos;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;

public class Explore_DTO {

    private String city;
    private PickLatLng location;
    private String event;

    public Explore_DTO() {
    }

    public Explore_DTO(String city, PickLatLng location) {
        this.city = city;
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public PickLatLng getLocation() {
        return location;
    }

    public void setLocation(PickLatLng location) {
        this.location = location;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void fromRoutesSearch(JSONObject jRoot) {
        try {
            // optString gives "" for a missing key, so after parsing, city and event are empty
            // rather than null.
            this.city = jRoot.optString("city");
            // The location is replaced only when "location" is a JSON object; otherwise the
            // previous value stays. If lat or lng is missing, the JSONException skips the rest, so
            // location keeps its old value and event is not read.
            if (jRoot.has("location") && jRoot.get("location") instanceof JSONObject) {
                JSONObject jLocation = jRoot.getJSONObject("location");
                this.location = new PickLatLng(
                        jLocation.getDouble("lat"),
                        jLocation.getDouble("lng")
                );
            }
            this.event = jRoot.optString("event");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSONObject() {
        JSONObject jRoot = new JSONObject();
        try {
            // A city that is null or "" is left out, so a parsed object with no city writes no
            // city key back.
            if (this.city != null && !this.city.equals(""))
                jRoot.put("city", this.city);
            if (this.location != null)
                jRoot.put(
                        "location", new JSONObject() {
                            {
                                put("lat", Explore_DTO.this.location.getLatitude());
                                put("lng", Explore_DTO.this.location.getLongitude());
                            }
                        });
            if (this.event != null && !this.event.equals(""))
                jRoot.put("event", this.event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jRoot;
    }
}
