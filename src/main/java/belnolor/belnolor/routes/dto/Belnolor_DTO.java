/*
 * Abstract base for Parcelable data objects that map to and from JSON; getJSONObject builds a
 * fresh JSONObject and fills it through the subclass's encode.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class Belnolor_DTO implements Parcelable {
    public abstract void fromBelnolorPlatform(JSONObject json);
    public abstract void encode(JSONObject json);
    public abstract void decode(JSONObject json);
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        this.encode(json);
        return json;
    }
}
