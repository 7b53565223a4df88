/*
 * Models one action offered for a ticket, either validate or inspection, and maps it to a
 * localized label and icon. It also converts to and from a JSON object that holds the enum ordinal
 * under "type". A stored option therefore keeps its meaning only while the enum order stays the
 * same.
 */
package belnolor.belnolor.travels.dto;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class TicketOption_DTO {

    private OptionType type;


    /**
     * Leaves type null until setType or decode supplies one.
     */
    public TicketOption_DTO() {
    }

    /**
     * Reads string resources through the Context. Any type other than INSPECTION falls back to the
     * validate text.
     */
    public String getOptionString(Context ctx) {
        switch (type) {
            case INSPECTION:
                return ctx.getString(R.string.ticket_option_inspection);
            case VALIDATE:
                return ctx.getString(R.string.ticket_option_validate);
            default:
                return ctx.getString(R.string.ticket_option_validate);
        }
    }

    /**
     * Unlike getOptionString there is no fallback here: a type outside the two cases returns null.
     */
    public Drawable getImageDrawable(Context ctx) {
        switch (type) {
            case INSPECTION:
                return ContextCompat.getDrawable(ctx, R.drawable.ic_inspect_option);
            case VALIDATE:
                return ContextCompat.getDrawable(ctx, R.drawable.ic_ticket_validate_option);
            default:
                return null;
        }
    }

    public OptionType getType() {
        return type;
    }

    public void setType(OptionType type) {
        this.type = type;
    }

    /**
     * A JSONException is printed and swallowed, and the object is returned without the "type" key.
     */
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The stored int indexes OptionType.values(), so 0 gives VALIDATE and 1 gives INSPECTION. A
     * missing or non-int "type" is logged and leaves type unchanged.
     */
    public void decode(JSONObject object) {
        try {
            type = OptionType.values()[object.getInt("type")];
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of these constants is part of the JSON format. Adding a constant anywhere but the
     * end changes what stored numbers decode to.
     */
    public enum OptionType {
        VALIDATE, INSPECTION
    }

    public TicketOption_DTO(OptionType type) {
        this.type = type;
    }
}
