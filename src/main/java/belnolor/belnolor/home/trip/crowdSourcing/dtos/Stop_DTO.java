package belnolor.belnolor.home.trip.crowdSourcing.dtos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stop of a leg offered in a crowd-sourcing report. imageId is the icon drawn beside the
 * stop, -1 for none; id is the stop identifier sent with the report.
 */
public class Stop_DTO {
    private String name;
    private boolean selected;
    private int imageId;
    private String id;

    public Stop_DTO(String name, boolean selected, int imageId, String id) {
        this.name = name;
        this.selected = selected;
        this.imageId = imageId;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * The stop as sent to the platform: its identifier and name.
     */
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
