/*
 * Holds one promotion (id, image URL, title, description, conditions, agency and a list of Action
 * entries) and converts it between three forms. It is read from platform JSON by
 * fromBelnolorPlatform, written to and read from its own JSON layout by encode and decode, and
 * written to and read from an Android Parcel by writeToParcel and the Parcel constructor. Action
 * entries follow the same paths through their own parser and Parcel constructor. A JSONException
 * is printed and swallowed, so fields read before the failure keep their new values and later
 * fields keep their old ones.
 */
package belnolor.belnolor.home.promotion.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Promotions_DTO extends Belnolor_DTO implements Parcelable {

    private int id;
    private String photoUrl;
    private String description;
    private String conditions;
    private String title;

    /**
     * fromBelnolorPlatform sets this; otherwise only setNewTag does. It is written neither to the
     * Parcel nor to encode's JSON, so a copy rebuilt from either starts false.
     */
    private boolean newTag;


    /**
     * fromBelnolorPlatform and decode only append to this list and never clear it, so parsing
     * twice into one instance accumulates entries.
     */
    private List<Action> share = new ArrayList<>();
    private String agency;

    public Promotions_DTO() {
        super();
    }

    public Promotions_DTO(String photoUrl, String title,String description, ArrayList<Description_DTO> descriptions) {
        super();
        this.photoUrl = photoUrl;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, photoUrl, title, description,
     * conditions, share, agency. Changing one method without the other shifts every later field
     * onto the wrong data.
     */
    protected Promotions_DTO(Parcel in) {
        id = in.readInt();
        photoUrl = in.readString();
        title = in.readString();
        description = in.readString();
        conditions = in.readString();
        // Replaces the initial empty list with one rebuilt entry by entry through Action.CREATOR.
        share = in.createTypedArrayList(Action.CREATOR);
        agency = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(photoUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(conditions);
        // Each Action writes its own type name and then its value, nested inside this stream at
        // this position.
        dest.writeTypedList(share);
        dest.writeString(agency);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            // Every key is optional, and a missing key leaves its field untouched. A non-numeric
            // "id" makes getInt throw, which skips every key below.
            if (object.has("id")) this.id = object.getInt("id");
            if (object.has("photoUrl")) this.photoUrl = object.getString("photoUrl");
            if (object.has("title")) this.title = object.getString("title");
            if (object.has("description")) this.description = object.getString("description");
            if (object.has("conditions")) this.conditions = object.getString("conditions");
            // Platform JSON carries a single "action" object rather than an array. The anonymous
            // subclass's initializer parses it into the new Action as soon as it is constructed,
            // and the result is appended to share.
            if (object.has("action")) {
                final JSONObject actionsArr = object.getJSONObject("action");
                share.add(new Action(){{
                    fromBelnolorPlatform(actionsArr);
                }});
            }
            // Reached only when nothing above threw, so a failed parse leaves newTag as it was.
            this.newTag = true;
            if (object.has("agency")) this.agency = object.getString("agency");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject parameters) {
        try {
            // id is always written, as 0 when never set. The strings are written only when
            // non-null, so decode finds absent keys rather than JSON null.
            parameters.put("id", id);
            if (photoUrl != null) parameters.put("photoUrl", photoUrl);
            if (title != null) parameters.put("title", title);
            if (description != null) parameters.put("description", description);
            if (conditions != null) parameters.put("conditions", conditions);
            // The actions are stored under "locations", the same key decode reads them back from.
            JSONArray coverageArray = new JSONArray();
            for (Action action : share) {
                coverageArray.put(action.getJSONObject());
            }
            // The array is written even when share is empty, so decode's required "locations" key
            // is always present in encode's output.
            parameters.put("locations", coverageArray);
            if (agency != null) parameters.put("agency", agency);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject parameters) {
        try {
            if (parameters.has("id")) this.id = parameters.getInt("id");
            if (parameters.has("photoUrl")) this.photoUrl = parameters.getString("photoUrl");
            if (parameters.has("title")) this.title = parameters.getString("title");
            if (parameters.has("description")) this.description = parameters.getString("description");
            if (parameters.has("conditions")) this.conditions = parameters.getString("conditions");
            // Unlike the other keys, "locations" is required: getJSONArray throws when it is
            // missing, which skips the agency read. For {"id":3,"agency":"x"}, id becomes 3 and
            // agency is left untouched.
            final JSONArray shareArr = parameters.getJSONArray("locations");
            for (int i = 0; i < shareArr.length(); i++) {
                // This copy of the loop index exists because the anonymous initializer can only
                // capture effectively final locals.
                final int finalI = i;
                share.add(new Action() {{
                    fromBelnolorPlatform(shareArr.getJSONObject(finalI));
                }});
            }

            if (parameters.has("agency")) this.agency = parameters.getString("agency");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Action> getShare() {
        return share;
    }

    public void setShare(List<Action> share) {
        this.share = share;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The primitive is boxed on the way out and unboxed on the way in, so passing null to
     * setNewTag throws NullPointerException.
     */
    public Boolean getNewTag() {
        return newTag;
    }

    public void setNewTag(Boolean newTag) {
        this.newTag = newTag;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; createFromParcel delegates
     * to the protected Parcel constructor.
     */
    public static final Creator<Promotions_DTO> CREATOR = new Creator<Promotions_DTO>() {
        @Override
        public Promotions_DTO createFromParcel(Parcel in) {
            return new Promotions_DTO(in);
        }

        @Override
        public Promotions_DTO[] newArray(int size) {
            return new Promotions_DTO[size];
        }
    };


    /**
     * One action on a promotion, made of a Type and a string value. decode shares
     * fromBelnolorPlatform's parser, encode writes "value" and "type", and the Parcel form is the
     * type name followed by the value.
     */
    public static class Action extends Belnolor_DTO {
        private Type type;
        private String value;

        public Action() {}

        protected Action(Parcel in) {
            String typeName = in.readString();
            // A null name means no type. Any other name must be a Type constant, or valueOf
            // throws.
            type = typeName != null ? Type.valueOf(typeName) : null;
            value = in.readString();
        }

        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                if (object.has("value")) this.value = object.getString("value");
                // Upper-casing lets "more" match MORE. An unknown name throws
                // IllegalArgumentException, which is caught below and leaves type unset.
                if (object.has("type")) this.type = Type.valueOf(object.getString("type").toUpperCase());
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        @Override
        public void encode(JSONObject parameters) {
            try {
                // With org.json, putting a null value removes the key, so an Action with no value
                // produces no "value" entry.
                parameters.put("value", value);
                // The enum's toString gives its name, such as "MORE", which fromBelnolorPlatform
                // accepts back after upper-casing.
                if (type != null) parameters.put("type", type.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject parameters) {
            this.fromBelnolorPlatform(parameters);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes null for a missing type, which the Parcel constructor reads back as null.
            dest.writeString(type != null ? type.name() : null);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        /**
         * Each constant maps to a string resource label and an option index; MORE gives
         * more_details and 0. The default branches, return_ and -1, answer for any constant that
         * has no case of its own.
         */
        public enum Type {
            MORE;

            public int getNameForOption(){
                switch (this){
                    case MORE: return R.string.more_details;
                    default: return R.string.return_;
                }
            }
            public int getIntForOption(){
                switch (this){
                    case MORE: return 0;
                    default: return -1;
                }
            }
        }
    }
}
