/*
 * Models a change policy: whether something can be changed, a free-text description, and a list of
 * rules that each set a change type, penalty, time limit, price-difference flag and allowed
 * method. It is filled from platform JSON by fromBelnolorPlatform (decode just calls it), written
 * back by encode, and passed between Android components through Parcelable, where the write and
 * read sides must use the same field order. Each rule can also build a localized one-line summary
 * with getRuleString, joining its non-empty parts with bullet separators.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class ChangesDetails_DTO extends Belnolor_DTO {

    /**
     * Defaults to false, but parsing reads "changeable" with getBoolean first, so if the key is
     * missing the JSONException skips both description and rules.
     */
    private boolean changeable = false;
    private String description;
    /**
     * Starts as an empty list so encode can test its size right away; parsing appends to it, so a
     * second parse adds to the rules already held.
     */
    private List<Rules_DTO> rules = new ArrayList<>();

    public ChangesDetails_DTO(){}

    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try{
            changeable = object.getBoolean("changeable");

            // The instanceof check skips JSON null and non-string values, which leave the current
            // description unchanged.
            if(object.has("description") && object.get("description") instanceof String)
                description = object.getString("description");

            if(object.has("rules") && object.get("rules") instanceof JSONArray) {
                final JSONArray rulesArray = object.getJSONArray("rules");
                for(int i=0; i<rulesArray.length(); i++) {
                    // The loop counter changes on each pass, so the anonymous class below needs
                    // this final copy to capture.
                    final int finalI = i;
                    // The double-brace initializer builds an anonymous Rules_DTO subclass and
                    // parses into it. A non-object element throws JSONException out of the
                    // initializer, which ends the loop and keeps the rules added so far.
                    rules.add(new Rules_DTO() {{
                        this.fromBelnolorPlatform(rulesArray.getJSONObject(finalI));
                    }});
                }
            }

        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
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

    /**
     * One change rule. Its fields move between JSON, a Parcel and display text, and every part
     * treats null enums and -1 numbers as "not set".
     */
    public static class Rules_DTO extends Belnolor_DTO {


        /**
         * Constant names must match the JSON text exactly because parsing uses valueOf and
         * encoding uses toString. Ordinals are written to Parcels, so reordering constants changes
         * what stored Parcels decode to.
         */
        public enum ChangeType{same_origin_destination, same_price, any}
        public enum PenaltyType{percentage, fixed_value}
        public enum ChangeLimitDurationType{after_purchase, before_trip}
        public enum ChangesMethod{pick_only, operator_only, any}

        private ChangeType changeType;           // Type of change
        private boolean hasPenalty = false;      // Flag that indicates if there is a penalty for changing
        private PenaltyType penaltyType;         // Type of penalty (Percentage | FixedValue)
        private double penaltyValue = -1;        // Penalty value
        private int changeLimitDuration = -1;    // Change limit in minutes
        private ChangeLimitDurationType changeLimitDurationType; // Time from operation which changes applies
        private boolean paysValueDifference = false;
        private ChangesMethod changesMethod;


        public String getRuleString(Context context, String currency) {

            String changeTypeString = "";
            if(changeType != null) {
                switch (changeType) {
                    case same_price:
                        changeTypeString = context.getString(R.string.changeable_change_type_same_price);
                        break;
                    case same_origin_destination:
                        changeTypeString = context.getString(R.string.changeable_change_type_origin_destination);
                        break;
                    // "any" sets no text, so the change-type part is left out.
                    case any:
                        break;
                }
            }

            String penaltyTypeString = "";
            // The penalty text depends only on penaltyType, not on hasPenalty.
            if(penaltyType != null) {
                switch (penaltyType) {
                    case percentage:
                        // The percent formatter multiplies by 100, so the stored value is divided
                        // by 100 first: penaltyValue 15 becomes 0.15 and prints as 15% in a US
                        // locale.
                        NumberFormat f = NumberFormat.getPercentInstance(Locale.getDefault());
                        f.setMinimumFractionDigits(0);
                        penaltyTypeString = String.format(context.getString(R.string.changeable_penalty_type), f.format(penaltyValue/100.0));
                        break;
                    case fixed_value:
                        // Here the value is also divided by 100 before currency formatting, so a
                        // stored 1500 reaches the formatter as 15.0.
                        penaltyTypeString = String.format(context.getString(R.string.changeable_penalty_type), CurrencyUtils.setCurrency(currency).format(penaltyValue/100.0));
                        break;
                }
            }

            String changeLimitDurationTypeString = "";
            if(changeLimitDurationType != null) {
                // The duration text is built once and fills both the after-purchase and
                // before-trip templates.
                String changeDurationString = TimeUtils.getStringForMinutesDiff(changeLimitDuration, context);
                switch (changeLimitDurationType) {
                    case after_purchase:
                        changeLimitDurationTypeString = String.format(context.getString(R.string.changeable_limit_after), changeDurationString);
                        break;
                    case before_trip:
                        changeLimitDurationTypeString = String.format(context.getString(R.string.changeable_limit_before), changeDurationString);
                        break;
                }
            }

            StringBuilder ruleString = new StringBuilder();

            if(!changeTypeString.equals(""))
                ruleString.append(changeTypeString);

            if(!penaltyTypeString.equals("") ) {
                if(!ruleString.toString().equals(""))
                    ruleString.append(" \u2022 ");
                ruleString.append(penaltyTypeString);
            }

            if(!changeLimitDurationTypeString.equals("")) {
                if(!ruleString.toString().equals(""))
                    ruleString.append(" \u2022 ");
                ruleString.append(changeLimitDurationTypeString);
            }

            if(paysValueDifference) {
                if(!ruleString.toString().equals(""))
                    ruleString.append(" \u2022 ");
                ruleString.append(context.getString(R.string.changeable_pays_value_diff));
            }

            if(changesMethod != null) {
                // The separator is skipped for "any" because that case appends nothing and would
                // leave a trailing bullet.
                if(!ruleString.toString().equals("") && changesMethod != ChangesMethod.any)
                    ruleString.append(" \u2022 ");
                switch (changesMethod) {
                    case any:
                        break;
                    case operator_only:
                        ruleString.append(context.getString(R.string.rule_operator_only));
                        break;
                    case pick_only:
                        ruleString.append(context.getString(R.string.rule_pick_only));
                        break;
                }
            }

            return ruleString.toString();
        }


        /**
         * Keys that are missing or of the wrong type are skipped silently and the field keeps its
         * current value. Fields are read in order, so an exception stops at the failing field and
         * leaves later ones as they were.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                // The trimmed string must equal a constant name exactly. valueOf throws
                // IllegalArgumentException for other text, which is caught below and ends
                // parsing of the remaining fields.
                if(object.has("changeType") && object.get("changeType") instanceof String)
                    changeType = Rules_DTO.ChangeType.valueOf(object.getString("changeType").trim());

                if(object.has("hasPenalty") && object.get("hasPenalty") instanceof Boolean)
                    hasPenalty = object.getBoolean("hasPenalty");

                if(object.has("penaltyType") && object.get("penaltyType") instanceof String)
                    penaltyType = Rules_DTO.PenaltyType.valueOf(object.getString("penaltyType").trim());

                // Only Double or Integer values are taken, so 15 gives 15.0 and 12.5 stays 12.5.
                // Any other type, such as a Long or a string, gives -1, the same marker as "not
                // set".
                if(object.has("penaltyValue"))
                    penaltyValue = (object.get("penaltyValue") instanceof Double ? object.getDouble("penaltyValue") : object.get("penaltyValue") instanceof Integer ? object.getInt("penaltyValue") : -1.0);

                // Only Integer values are accepted; any other type keeps the current value, -1
                // when never set.
                if(object.has("changeLimitDuration") && object.get("changeLimitDuration") instanceof Integer)
                    changeLimitDuration = object.getInt("changeLimitDuration");

                if(object.has("changeLimitDurationType") && object.get("changeLimitDurationType") instanceof String)
                    changeLimitDurationType = Rules_DTO.ChangeLimitDurationType.valueOf(object.getString("changeLimitDurationType").trim());

                if(object.has("paysValueDifference") && object.get("paysValueDifference") instanceof Boolean)
                    paysValueDifference = object.getBoolean("paysValueDifference");

                if(object.has("changesMethod") && object.get("changesMethod") instanceof String)
                    changesMethod = Rules_DTO.ChangesMethod.valueOf(object.getString("changesMethod").trim());

            } catch(JSONException | IllegalArgumentException jex) {
                jex.printStackTrace();
            }
        }

        /**
         * Enums are written as their names, which valueOf reads back. The two booleans are always
         * written, while null enums and -1 numbers are left out, so a real value of -1 does not
         * round-trip.
         */
        @Override
        public void encode(JSONObject object) {
            try {
                if(changeType != null)
                    object.put("changeType", changeType.toString());

                object.put("hasPenalty", hasPenalty);

                if(penaltyType != null)
                    object.put("penaltyType", penaltyType.toString());

                if(penaltyValue != -1)
                    object.put("penaltyValue", penaltyValue);

                if(changeLimitDuration != -1)
                    object.put("changeLimitDuration", changeLimitDuration);

                if(changeLimitDurationType != null)
                    object.put("changeLimitDurationType", changeLimitDurationType.toString());

                object.put("paysValueDifference", paysValueDifference);

                if(changesMethod != null)
                    object.put("changesMethod", changesMethod.toString());

            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }


        public ChangeType getChangeType() {
            return changeType;
        }

        public void setChangeType(ChangeType changeType) {
            this.changeType = changeType;
        }

        public boolean isHasPenalty() {
            return hasPenalty;
        }

        public void setHasPenalty(boolean hasPenalty) {
            this.hasPenalty = hasPenalty;
        }

        public PenaltyType getPenaltyType() {
            return penaltyType;
        }

        public void setPenaltyType(PenaltyType penaltyType) {
            this.penaltyType = penaltyType;
        }

        public double getPenaltyValue() {
            return penaltyValue;
        }

        public void setPenaltyValue(double penaltyValue) {
            this.penaltyValue = penaltyValue;
        }

        public int getChangeLimitDuration() {
            return changeLimitDuration;
        }

        public void setChangeLimitDuration(int changeLimitDuration) {
            this.changeLimitDuration = changeLimitDuration;
        }

        public ChangeLimitDurationType getChangeLimitDurationType() {
            return changeLimitDurationType;
        }

        public void setChangeLimitDurationType(ChangeLimitDurationType changeLimitDurationType) {
            this.changeLimitDurationType = changeLimitDurationType;
        }

        public boolean isPaysValueDifference() {
            return paysValueDifference;
        }

        public void setPaysValueDifference(boolean paysValueDifference) {
            this.paysValueDifference = paysValueDifference;
        }

        public ChangesMethod getChangesMethod() {
            return changesMethod;
        }

        public void setChangesMethod(ChangesMethod changesMethod) {
            this.changesMethod = changesMethod;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Null enums are written as -1 and booleans as one byte. The write order must match
            // the Parcel constructor below field by field, or every later field is misread.
            dest.writeInt(this.changeType == null ? -1 : this.changeType.ordinal());
            dest.writeByte(this.hasPenalty ? (byte) 1 : (byte) 0);
            dest.writeInt(this.penaltyType == null ? -1 : this.penaltyType.ordinal());
            dest.writeDouble(this.penaltyValue);
            dest.writeInt(this.changeLimitDuration);
            dest.writeInt(this.changeLimitDurationType == null ? -1 : this.changeLimitDurationType.ordinal());
            dest.writeByte(this.paysValueDifference ? (byte) 1 : (byte) 0);
            dest.writeInt(this.changesMethod == null ? -1 : this.changesMethod.ordinal());
        }

        public Rules_DTO() {
        }

        /**
         * Reads in the same order writeToParcel writes. -1 maps back to null, and any other int
         * indexes values(), so it must be an ordinal of the current enum.
         */
        protected Rules_DTO(Parcel in) {
            int tmpChangeType = in.readInt();
            this.changeType = tmpChangeType == -1 ? null : ChangeType.values()[tmpChangeType];
            this.hasPenalty = in.readByte() != 0;
            int tmpPenaltyType = in.readInt();
            this.penaltyType = tmpPenaltyType == -1 ? null : PenaltyType.values()[tmpPenaltyType];
            this.penaltyValue = in.readDouble();
            this.changeLimitDuration = in.readInt();
            int tmpChangeLimitDurationType = in.readInt();
            this.changeLimitDurationType = tmpChangeLimitDurationType == -1 ? null : ChangeLimitDurationType.values()[tmpChangeLimitDurationType];
            this.paysValueDifference = in.readByte() != 0;
            int tmpChangesMethod = in.readInt();
            this.changesMethod = tmpChangesMethod == -1 ? null : ChangesMethod.values()[tmpChangesMethod];
        }

        /**
         * Rebuilds rules from a Parcel; the outer class passes it to createTypedArrayList when it
         * reads its rule list.
         */
        public final static Parcelable.Creator<Rules_DTO> CREATOR = new Parcelable.Creator<Rules_DTO>() {
            @Override
            public Rules_DTO createFromParcel(Parcel source) {
                return new Rules_DTO(source);
            }

            @Override
            public Rules_DTO[] newArray(int size) {
                return new Rules_DTO[size];
            }
        };

        /**
         * Delegates to the platform parser, so decode and fromBelnolorPlatform share the same
         * field rules.
         */
        @Override
        public void decode(JSONObject object) {
            fromBelnolorPlatform(object);
        }
    }

    /**
     * Each rule's object comes from getJSONObject, inherited through Belnolor_DTO. An empty list
     * leaves out "rules", and a later parse then adds no rules.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            object.put("changeable", changeable);
            if(description != null)
                object.put("description", description);
            if(rules.size() > 0) {
                JSONArray rulesJSONArray = new JSONArray();
                for(Rules_DTO rule : rules)
                    rulesJSONArray.put(rule.getJSONObject());
                object.put("rules", rulesJSONArray);
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject object) {
        fromBelnolorPlatform(object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (flag byte, description string, typed rule list) must match the Parcel
        // constructor. writeTypedList writes each rule through Rules_DTO.writeToParcel.
        dest.writeByte(this.changeable ? (byte) 1 : (byte) 0);
        dest.writeString(this.description);
        dest.writeTypedList(this.rules);
    }

    protected ChangesDetails_DTO(Parcel in) {
        this.changeable = in.readByte() != 0;
        this.description = in.readString();
        // Creates a new list through the rule CREATOR, replacing the empty default list.
        this.rules = in.createTypedArrayList(Rules_DTO.CREATOR);
    }

    /**
     * Lets Android rebuild this object and arrays of it from a Parcel, using the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ChangesDetails_DTO> CREATOR = new Parcelable.Creator<ChangesDetails_DTO>() {
        @Override
        public ChangesDetails_DTO createFromParcel(Parcel source) {
            return new ChangesDetails_DTO(source);
        }

        @Override
        public ChangesDetails_DTO[] newArray(int size) {
            return new ChangesDetails_DTO[size];
        }
    };
}
