/*
 * Holds a titled, localized message with a severity type (critical, success or warning) for
 * showing to the user, and maps each type to a background colour. Instances are built directly,
 * optionally with a default title from the heads_up string, or from JSON. encode writes the same
 * "title", "text" and "type" keys that the JSON constructor reads, with type stored as its enum
 * ordinal.
 */
package belnolor.belnolor.trip;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class InstructionNotification {

    public enum InstructionType {
        CRITICAL, SUCCESS, WARNING;

        /**
         * Reads the colour through Resources.getColor(int), which takes no theme. CRITICAL maps to
         * red, SUCCESS to green and WARNING to yellow; the default branch also gives green.
         */
        public int backgroundColor(Context ctx) {
            int backgroundColor;
            switch (this) {
                case CRITICAL:
                    backgroundColor = ctx.getResources().getColor(R.color.informationRed);
                    break;
                case SUCCESS:
                    backgroundColor = ctx.getResources().getColor(R.color.informationGreen);
                    break;
                case WARNING:
                    backgroundColor = ctx.getResources().getColor(R.color.informationYellow);
                    break;
                default:
                    backgroundColor = ctx.getResources().getColor(R.color.informationGreen);
                    break;
            }
            return backgroundColor;
        }
    }

    private String title;
    private String localizedText;
    private InstructionType type;

    public InstructionType getType() {
        return type;
    }

    public void setType(InstructionType type) {
        this.type = type;
    }

    public String getLocalizedText() {
        return localizedText;
    }

    public void setLocalizedText(String localizedText) {
        this.localizedText = localizedText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public InstructionNotification(String title, String localizedText, InstructionType type) {
        this.title = title;
        this.localizedText = localizedText;
        this.type = type;
    }

    /**
     * The argument order differs from the three-argument constructor above: text comes first, then
     * type, and the title is read from the heads_up string resource.
     */
    public InstructionNotification(String localizedText, InstructionType type, Context ctx) {
        this.localizedText = localizedText;
        this.type = type;
        this.title = ctx.getString(R.string.heads_up);
    }

    /**
     * A missing "title" or "text" leaves that field null, and a missing "type" gives WARNING. If a
     * JSONException is thrown partway through, the later fields stay unset, so type can end up
     * null.
     */
    public InstructionNotification(JSONObject json) {
        try {
            if (json.has("title")) {
                this.title = json.getString("title");
            }
            if (json.has("text")) {
                this.localizedText = json.getString("text");
            }
            if (json.has("type")) {
                this.type = InstructionType.values()[json.getInt("type")];
            } else {
                this.type = InstructionType.WARNING;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the caller's object rather than returning a new one. The type ordinal must stay
     * in step with the enum order for the JSON constructor to read it back correctly.
     */
    public void encode(JSONObject json) {
        try {
            json.put("title", title);
            json.put("text", localizedText);
            json.put("type", type.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
