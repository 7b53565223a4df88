/*
 * Parses route refund policies from two JSON shapes, writes them back to JSON, and carries them
 * between Android components as Parcels. fromBelnolorPlatform reads platform JSON whose nested
 * limit dates are in seconds, while encode and decode form a pair. Each rule hands its limit date
 * to RouteDate_DTO through the method of the same name. The outer object parcels its rules with
 * writeTypedList and rebuilds them through Rules_DTO.CREATOR, so each class's writeToParcel and
 * Parcel constructor must keep the same field order. getRuleString turns one rule into a localized
 * summary line.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.TimeUtils;

/**
 * Refund policy for a route: a refundable flag, an optional description and zero or more rules.
 * Parsing and encoding use the same keys; decode differs only in reading the rules' dates in
 * milliseconds.
 */
public class RefundDetails_DTO extends Belnolor_DTO implements Parcelable {
    /**
     * Defaults to false, and stays at its previous value when reading the refundable key fails.
     */
    private boolean refundable = false;
    private String description;
    /**
     * Starts as an empty list; setRules must not be given null, because encode calls size() on it.
     */
    private List<Rules_DTO> rules = new ArrayList<>();

    public RefundDetails_DTO() {
        super();
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            // getBoolean throws when the key is missing or is neither a boolean nor the string
            // true or false; the catch then skips description and rules entirely.
            refundable = json.getBoolean("refundable");
            // A non-string description, such as JSON null, is ignored and leaves the field
            // unchanged.
            if (json.has("description") && json.get("description") instanceof String)
                description = json.getString("description");


            // Rules are appended to the current list, so parsing into an object that already holds
            // rules adds to them rather than replacing them.
            if (json.has("rules") && json.get("rules") instanceof JSONArray) {
                final JSONArray rules_arr = json.getJSONArray("rules");
                for (int i = 0; i < rules_arr.length(); i++) {
                    final int index = i;
                    // Each element is an anonymous Rules_DTO subclass that parses itself in its
                    // instance initializer. A JSONException from a non-object element ends the
                    // loop, and the rules added before it are kept.
                    rules.add(new Rules_DTO() {{
                        fromBelnolorPlatform(rules_arr.getJSONObject(index));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            // refundable is always written, while description and rules are written only when
            // present. An empty rule list therefore produces no rules key and reads back as an
            // empty list.
            json.put("refundable", refundable);
            if (description != null)
                json.put("description", description);
            if (rules.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (Rules_DTO rule : rules) {
                    // Each rule is nested as its own JSON object, taken from getJSONObject.
                    jsonArray.put(rule.getJSONObject());
                }
                json.put("rules", jsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as fromBelnolorPlatform, except that the rules are read with Rules_DTO.decode, which
     * reads the refund limit date in the milliseconds that encode writes.
     */
    @Override
    public void decode(JSONObject json) {
        try {
            refundable = json.getBoolean("refundable");
            if (json.has("description") && json.get("description") instanceof String)
                description = json.getString("description");

            if (json.has("rules") && json.get("rules") instanceof JSONArray) {
                final JSONArray rules_arr = json.getJSONArray("rules");
                for (int i = 0; i < rules_arr.length(); i++) {
                    final int index = i;
                    rules.add(new Rules_DTO() {{
                        decode(rules_arr.getJSONObject(index));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isRefundable() {
        return refundable;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Rules_DTO> getRules() {
        return rules;
    }

    public void setRules(List<Rules_DTO> rules) {
        this.rules = rules;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as one byte, 1 for true and 0 for false.
        dest.writeByte(this.refundable ? (byte) 1 : (byte) 0);
        dest.writeString(this.description);
        // Each rule is written through Rules_DTO.writeToParcel. Rules read back through CREATOR
        // are plain Rules_DTO instances, even when the originals were the anonymous subclasses
        // created during parsing.
        dest.writeTypedList(this.rules);
    }

    /**
     * Must read in the order writeToParcel writes: flag byte, description, rules.
     */
    protected RefundDetails_DTO(Parcel in) {
        this.refundable = in.readByte() != 0;
        this.description = in.readString();
        this.rules = in.createTypedArrayList(Rules_DTO.CREATOR);
    }

    public static final Parcelable.Creator<RefundDetails_DTO> CREATOR = new Parcelable.Creator<RefundDetails_DTO>() {
        @Override
        public RefundDetails_DTO createFromParcel(Parcel source) {
            return new RefundDetails_DTO(source);
        }

        @Override
        public RefundDetails_DTO[] newArray(int size) {
            return new RefundDetails_DTO[size];
        }
    };

    /**
     * One refund rule whose fields are all optional: -1 marks an unset number and null marks an
     * unset enum or date.
     */
    public static class Rules_DTO extends Belnolor_DTO implements Parcelable {
        /**
         * Shown as a percentage by getRuleString; -1 means absent and is left out of both encode
         * and the summary.
         */
        private int refundAmount = -1;
        /**
         * Passed to TimeUtils.getStringForMinutesDiff whenever a duration type is set.
         */
        private int refundLimitDuration = -1;
        private RefundLimitDurationType refundLimitDurationType;
        private RefundMethod refundMethod;
        private RouteDate_DTO refundLimitDate;

        public Rules_DTO() {
            super();
        }

        public int getRefundAmount() {
            return refundAmount;
        }

        /**
         * Joins up to three parts with a bullet separator: the amount, the time limit and the
         * refund method. Example: amount 50, type before_trip, method operator_only gives "50%",
         * then " • " plus the before-trip text built from refundLimitDuration, then " • " plus the
         * operator-only text. With no fields set the result is empty.
         */
        public String getRuleString(Context context) {
            StringBuilder result = new StringBuilder();
            if (refundAmount != -1)
                result.append(refundAmount).append("%");

            if (refundLimitDurationType != null) {
                // The separator is added only when something precedes it, so the string never
                // starts with a bullet.
                if (!result.toString().equals("")) {
                    result.append(" • ");
                }

                // If the type is set but no duration was parsed, -1 is passed here.
                String stringBetween = TimeUtils.getStringForMinutesDiff(refundLimitDuration, context);
                switch (refundLimitDurationType) {
                    case after_purchase:
                        result.append(String.format(context.getString(R.string.changeable_limit_after), stringBetween));
                        break;
                    case before_trip:
                        result.append(String.format(context.getString(R.string.changeable_limit_before), stringBetween));
                        break;
                }
            }

            if (refundMethod != null) {
                // any appends no text, so it also gets no separator; without this check an
                // amount-only rule would end in a dangling bullet.
                if (!result.toString().equals("") && refundMethod != RefundMethod.any) {
                    result.append(" • ");
                }

                switch (refundMethod) {
                    case operator_only:
                        result.append(context.getString(R.string.rule_operator_only));
                        break;
                    case pick_only:
                        result.append(context.getString(R.string.rule_pick_only));
                        break;
                }
            }


            return result.toString();
        }

        @Override
        public void fromBelnolorPlatform(JSONObject json) {
            try {
                // Only values org.json holds as Integer are accepted; a decimal such as 12.5 is
                // skipped and the field keeps -1.
                if (json.has("refundAmount") && json.get("refundAmount") instanceof Integer) {
                    refundAmount = json.getInt("refundAmount");
                }
                if (json.has("refundLimitDuration") && json.get("refundLimitDuration") instanceof Integer)
                    refundLimitDuration = json.getInt("refundLimitDuration");
                if (json.has("refundLimitDurationType") && json.get("refundLimitDurationType") instanceof String)
                    refundLimitDurationType = RefundLimitDurationType.valueOf(json.getString("refundLimitDurationType"));
                if (json.has("refundMethod") && json.get("refundMethod") instanceof String)
                    refundMethod = RefundMethod.valueOf(json.getString("refundMethod"));
                if (json.has("refundLimitDate") && json.get("refundLimitDate") instanceof JSONObject) {
                    // Platform dates are read as seconds by RouteDate_DTO.fromBelnolorPlatform.
                    refundLimitDate = new RouteDate_DTO() {{
                        fromBelnolorPlatform(json.getJSONObject("refundLimitDate"));
                    }};
                }

            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject json) {
            try {
                // Unset numbers and enums are left out, so reading this output back leaves them at
                // their defaults.
                if (refundAmount != -1)
                    json.put("refundAmount", refundAmount);
                if (refundLimitDuration != -1)
                    json.put("refundLimitDuration", refundLimitDuration);
                if (refundLimitDurationType != null)
                    json.put("refundLimitDurationType", refundLimitDurationType.toString());
                if (refundMethod != null)
                    json.put("refundMethod", refundMethod.toString());
                if (refundLimitDate != null) {
                    json.put("refundLimitDate", refundLimitDate.getJSONObject());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as fromBelnolorPlatform, except that the date is read with RouteDate_DTO.decode,
         * which expects milliseconds rather than platform seconds.
         */
        @Override
        public void decode(JSONObject json) {
            try {
                if (json.has("refundAmount") && json.get("refundAmount") instanceof Integer) {
                    refundAmount = json.getInt("refundAmount");
                }
                if (json.has("refundLimitDuration") && json.get("refundLimitDuration") instanceof Integer)
                    refundLimitDuration = json.getInt("refundLimitDuration");
                if (json.has("refundLimitDurationType") && json.get("refundLimitDurationType") instanceof String)
                    refundLimitDurationType = RefundLimitDurationType.valueOf(json.getString("refundLimitDurationType"));
                // Unlike fromBelnolorPlatform, this method catches only JSONException, so an
                // unknown enum name throws IllegalArgumentException out to the caller.
                if (json.has("refundMethod") && json.get("refundMethod") instanceof String)
                    refundMethod = RefundMethod.valueOf(json.getString("refundMethod"));
                if (json.has("refundLimitDate") && json.get("refundLimitDate") instanceof JSONObject) {
                    refundLimitDate = new RouteDate_DTO() {{
                        decode(json.getJSONObject("refundLimitDate"));
                    }};
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void setRefundAmount(int refundAmount) {
            this.refundAmount = refundAmount;
        }

        public int getRefundLimitDuration() {
            return refundLimitDuration;
        }

        public void setRefundLimitDuration(int refundLimitDuration) {
            this.refundLimitDuration = refundLimitDuration;
        }

        public RefundLimitDurationType getRefundLimitDurationType() {
            return refundLimitDurationType;
        }

        public void setRefundLimitDurationType(RefundLimitDurationType refundLimitDurationType) {
            this.refundLimitDurationType = refundLimitDurationType;
        }

        public RefundMethod getRefundMethod() {
            return refundMethod;
        }

        public void setRefundMethod(RefundMethod refundMethod) {
            this.refundMethod = refundMethod;
        }

        public RouteDate_DTO getRefundLimitDate() {
            return refundLimitDate;
        }

        public void setRefundLimitDate(RouteDate_DTO refundLimitDate) {
            this.refundLimitDate = refundLimitDate;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.refundAmount);
            dest.writeInt(this.refundLimitDuration);
            // Enums travel as ordinals, with -1 for null, so reordering or inserting constants
            // changes what a parcelled value reads back as.
            dest.writeInt(this.refundLimitDurationType == null ? -1 : this.refundLimitDurationType.ordinal());
            dest.writeInt(this.refundMethod == null ? -1 : this.refundMethod.ordinal());
            // The date is nested as a Parcelable, and the constructor reads it back with
            // RouteDate_DTO's class loader.
            dest.writeParcelable(this.refundLimitDate, flags);
        }

        /**
         * Reads fields in the order writeToParcel writes them: amount, duration, type ordinal,
         * method ordinal, date.
         */
        protected Rules_DTO(Parcel in) {
            this.refundAmount = in.readInt();
            this.refundLimitDuration = in.readInt();
            int tmpRefundLimitDurationType = in.readInt();
            // values()[n] throws ArrayIndexOutOfBoundsException for an ordinal that is not -1 and
            // lies outside the current enum.
            this.refundLimitDurationType = tmpRefundLimitDurationType == -1 ? null : RefundLimitDurationType.values()[tmpRefundLimitDurationType];
            int tmpRefundMethod = in.readInt();
            this.refundMethod = tmpRefundMethod == -1 ? null : RefundMethod.values()[tmpRefundMethod];
            this.refundLimitDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        }

        public static final Parcelable.Creator<Rules_DTO> CREATOR = new Parcelable.Creator<Rules_DTO>() {
            @Override
            public Rules_DTO createFromParcel(Parcel source) {
                return new Rules_DTO(source);
            }

            @Override
            public Rules_DTO[] newArray(int size) {
                return new Rules_DTO[size];
            }
        };

        public enum RefundLimitDurationType {after_purchase, before_trip}

        public enum RefundMethod {pick_only, operator_only, any}

    }
}
