/*
 * Holds one promotion (texts, image, discount, validity timestamps, an optional Action and a list
 * of Body_DTO sections) and converts it to and from org.json objects. getJSONObject writes only
 * the values that are present and hands the nested parts to Action.getJSONObject and
 * Body_DTO.getJSONObject. decode reads the same keys back into an existing instance and overwrites
 * only the fields whose keys are present. Neither JSON method writes or reads the image string.
 * equals and hashCode cover every field, isTheSame leaves out the image, and Action equality
 * ignores origin and destination.
 */
package belnolor.belnolor.home;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.trip.Place_DTO.MyPlace;
import belnolor.belnolor.utils.Utils;

public class Promo_DTO {

    /**
     * The no-argument constructor sets these to empty strings. Only discount is compared with
     * Objects.equals, so it is the only one of them that may be null on the receiving side of
     * equals or isTheSame.
     */
    private String title, subTitle, imageBase64,discount;
    /**
     * -1 marks a timestamp as absent for getJSONObject. The no-argument constructor leaves both at
     * 0, and 0 is written out like any other value.
     */
    private long startTimestamp, endTimestamp;
    private Action action;
    /**
     * Null until it is set or decoded. decode replaces it with a fresh list whenever the JSON has
     * a body key.
     */
    private List<Body_DTO> body;

    /**
     * Timestamps stay 0 and action and body stay null. A fresh instance therefore serializes
     * title, subTitle and discount as empty strings and both timestamps as 0.
     */
    public Promo_DTO(){
        title = "";
        subTitle = "";
        imageBase64 = "";
        discount = "";
    }

    /**
     * Stores the given references as they are, with no null checks, so the body list is shared
     * with the caller.
     */
    public Promo_DTO(String title, String subTitle, String imageBase64, String discount, long startTimestamp, long endTimestamp, Action action, List<Body_DTO> body) {
        this.title = title;
        this.subTitle = subTitle;
        this.imageBase64 = imageBase64;
        this.discount = discount;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.action = action;
        this.body = body;
    }

    /**
     * Builds a new JSONObject on each call. Null fields and -1 timestamps are left out rather than
     * written as JSON null. A JSONException from put is printed, and whatever was added up to that
     * point is returned.
     */
    public JSONObject getJSONObject(){
        JSONObject object = new JSONObject();

        try {
            if(title!=null)
                object.put("title",this.title);
            if(subTitle!=null)
                object.put("subTitle",this.subTitle);
            if(discount!=null)
                object.put("discount",this.discount);
            // For example, endTimestamp -1 produces an object without an endTimestamp key, and
            // decode then leaves that field unchanged.
            if(startTimestamp!=-1)
                object.put("startTimestamp",this.startTimestamp);
            if(endTimestamp!=-1)
                object.put("endTimestamp",this.endTimestamp);
            if(action!=null)
                object.put("action",this.action.getJSONObject());
            // An empty list is skipped just like null. A promo with an empty body, decoded into a
            // fresh instance, comes back with body null.
            if(body!=null&&body.size()>0){
                JSONArray bodyJson = new JSONArray();
                for (Body_DTO b: body){
                    bodyJson.put(b.getJSONObject());
                }
                object.put("body",bodyJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Merges the JSON into this instance: a missing key keeps the current field value. A
     * JSONException, such as a value of the wrong type, stops decoding at that point. Fields
     * assigned before it stay updated and later ones keep their old values.
     */
    public void decode(JSONObject objectJSON){

        try {
            if(objectJSON.has("title"))
                this.title = objectJSON.getString("title");
            if(objectJSON.has("subTitle"))
                this.subTitle = objectJSON.getString("subTitle");
            if(objectJSON.has("discount"))
                this.discount = objectJSON.getString("discount");
            if(objectJSON.has("startTimestamp"))
                this.startTimestamp = objectJSON.getLong("startTimestamp");
            if(objectJSON.has("endTimestamp"))
                this.endTimestamp = objectJSON.getLong("endTimestamp");

            // An action value that is present but not a JSON object is ignored, and the previous
            // action is kept. This path always builds a new Action, using null for any absent key.
            if(objectJSON.has("action")&&objectJSON.get("action") instanceof JSONObject){
                JSONObject actionObject = objectJSON.getJSONObject("action");
                String actionTitle = actionObject.has("title") ? actionObject.getString("title") : null;
                String content = actionObject.has("content") ? actionObject.getString("content") : null;
                // "type" is an index into ActionType.values(), so only 0..3 map to a type (others
                // give null) and it depends on the enum's declaration order.
                ActionType type = actionObject.has("type") && actionObject.getInt("type") >= 0 && actionObject.getInt("type") < ActionType.values().length ? ActionType.values()[actionObject.getInt("type")] : null;
                String dest = actionObject.has("destination") ? actionObject.getString("destination") : null;
                // Places travel as strings here: MyPlace is rebuilt from the string, and
                // Action.getJSONObject writes it back through MyPlace.getJSON.
                MyPlace destination = dest!=null ? new MyPlace(dest) : null;
                String orig = actionObject.has("origin") ? actionObject.getString("origin") : null;
                MyPlace origin = orig!=null ? new MyPlace(orig) : null;

                this.action = new Action(type,actionTitle,content,origin,destination);
            }

            // getJSONArray throws if body is not an array, and so does an entry that is not an
            // object; either ends decoding through the catch below. Inside an entry each field is
            // type-checked, so a non-string title or a non-array body becomes null instead of
            // failing.
            if(objectJSON.has("body")) {
                JSONArray bodies = objectJSON.getJSONArray("body");
                this.body = new ArrayList<>();
                for (int i = 0; i < bodies.length(); i++) {
                    JSONObject bodyEntry = bodies.getJSONObject(i);
                    List<String> body = bodyEntry.has("body") && bodyEntry.get("body") instanceof JSONArray ? Utils.parseJSONArrayToStringList(bodyEntry.getJSONArray("body")) : null;
                    String title = bodyEntry.has("title") && bodyEntry.get("title") instanceof String ? bodyEntry.getString("title") : null;
                    String subtitle = bodyEntry.has("subTitle") && bodyEntry.get("subTitle") instanceof String ? bodyEntry.getString("subTitle") : null;

                    // Building through the constructor turns a title or subtitle spelled "null"
                    // into a real null.
                    this.body.add(new Body_DTO(title,subtitle,body));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like equals except that imageBase64 is not compared, so two promos that differ only in
     * image count as the same. This promo's getTitle and getSubTitle are dereferenced, so both
     * must be non-null.
     */
    public boolean isTheSame(Object o) {
        if (this == o) return true;
        if (!(o instanceof Promo_DTO)) return false;
        Promo_DTO promo_dto = (Promo_DTO) o;
        return getStartTimestamp() == promo_dto.getStartTimestamp()&& getEndTimestamp() == promo_dto.getEndTimestamp() && getTitle().equals(promo_dto.getTitle()) && getSubTitle().equals(promo_dto.getSubTitle())
                && Objects.equals(getDiscount(), promo_dto.getDiscount()) && Objects.equals(getAction(), promo_dto.getAction()) && Objects.equals(getBody(), promo_dto.getBody());
    }

    /**
     * Compares every field. This instance's title, subTitle and imageBase64 go through
     * String.equals and must be non-null, while discount, body and action may be null. Body lists
     * compare element by element, in order, through Body_DTO.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Promo_DTO)) return false;
        Promo_DTO promo_dto = (Promo_DTO) o;
        return getStartTimestamp() == promo_dto.getStartTimestamp()&& getEndTimestamp() == promo_dto.getEndTimestamp() && getTitle().equals(promo_dto.getTitle()) && getSubTitle().equals(promo_dto.getSubTitle())
                && getImageBase64().equals(promo_dto.getImageBase64()) && Objects.equals(getDiscount(), promo_dto.getDiscount()) && Objects.equals(getBody(), promo_dto.getBody()) && Objects.equals(getAction(), promo_dto.getAction());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal promos give equal hashes.
        return Objects.hash(getTitle(), getSubTitle(), getImageBase64(), getDiscount(), getStartTimestamp(), getEndTimestamp(), getBody(), getAction());
    }

    /**
     * One section of a promo: a title, a subtitle and a list of text lines, any of which may be
     * null.
     */
    public static class Body_DTO{

        private String title, subtitle;
        private List<String> body;

        public Body_DTO(){

        }

        public Body_DTO(String title, String subtitle, List<String> body) {
            // Treats the text "null" in any case and with surrounding spaces as absent. For
            // example, " NULL " becomes null, while "nullable" is kept.
            this.title = title!=null&&title.trim().toLowerCase().equals("null") ? null : title;
            this.subtitle = subtitle!=null&&subtitle.trim().toLowerCase().equals("null") ? null : subtitle;
            this.body = body;
        }

        public JSONObject getJSONObject(){
            JSONObject object = new JSONObject();

            try {
                if(title!=null)
                    object.put("title",this.title);
                if(subtitle!=null)
                    object.put("subTitle",this.subtitle);
                // Empty line lists are left out, as in the outer promo.
                if(body!=null&&body.size()>0)
                    object.put("body", Utils.parseStringListToJSONArray(this.body));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }

        /**
         * Assigns the raw strings without the "null" normalisation that the constructor applies.
         */
        public void decode(JSONObject objectJSON){

            try {
                if(objectJSON.has("title"))
                    this.title = objectJSON.getString("title");
                if(objectJSON.has("subTitle"))
                    this.subtitle = objectJSON.getString("subTitle");
                if(objectJSON.has("body"))
                    this.body = Utils.parseJSONArrayToStringList(objectJSON.getJSONArray("body"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Body_DTO)) return false;
            Body_DTO body_dto = (Body_DTO) o;
            return Objects.equals(getTitle(), body_dto.getTitle()) && Objects.equals(getSubtitle(), body_dto.getSubtitle()) && Objects.equals(getBody(), body_dto.getBody());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getTitle(), getSubtitle(), getBody());
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public List<String> getBody() {
            return body;
        }

        public void setBody(List<String> body) {
            this.body = body;
        }
    }

    /**
     * What tapping a promo does: a type, title and content, plus optional origin and destination
     * places.
     */
    public static class Action{
        private ActionType type;
        private String title, content;
        private MyPlace destination, origin;

        public Action(){

        }

        public Action(ActionType type, String title, String content, MyPlace origin, MyPlace destination) {
            this.type = type;
            this.title = title;
            this.content = content;
            this.origin = origin;
            this.destination = destination;
        }

        public JSONObject getJSONObject(){
            JSONObject object = new JSONObject();

            try {
                if(title!=null)
                    object.put("title",this.title);
                if(content!=null)
                    object.put("content",this.content);
                // Written as the ordinal: EXPLORE 0, ROCK_IN_RIO 1, URL 2, SEARCH_ROUTE 3.
                if(type!=null)
                    object.put("type",this.type.ordinal());
                if(origin!=null)
                    object.put("origin",this.origin.getJSON());
                if(destination!=null)
                    object.put("destination",this.destination.getJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }

        /**
         * Fills only the keys that are present. "type" is read back as the ordinal that
         * getJSONObject writes, and origin and destination as strings for MyPlace.
         */
        public void decode(JSONObject objectJSON){

            try {
                if(objectJSON.has("title"))
                    this.title = objectJSON.getString("title");
                if(objectJSON.has("content"))
                    this.content = objectJSON.getString("content");
                if(objectJSON.has("type"))
                    this.type = ActionType.values()[objectJSON.getInt("type")];
                if(objectJSON.has("origin"))
                    this.origin = new MyPlace(objectJSON.getString("origin"));
                if(objectJSON.has("destination"))
                    this.destination = new MyPlace(objectJSON.getString("destination"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Equality and hash use only type, title and content, so two actions that differ only in
         * origin or destination are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Action)) return false;
            Action action = (Action) o;
            return getType() == action.getType() && Objects.equals(getTitle(), action.getTitle()) && Objects.equals(getContent(), action.getContent());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getType(), getTitle(), getContent());
        }

        public ActionType getType() {
            return type;
        }

        public void setType(ActionType type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public MyPlace getOrigin() {
            return origin;
        }

        public void setOrigin(MyPlace origin) {
            this.origin = origin;
        }

        public MyPlace getDestination() {
            return destination;
        }

        public void setDestination(MyPlace destination) {
            this.destination = destination;
        }
    }

    public enum ActionType{
        EXPLORE, ROCK_IN_RIO, URL, SEARCH_ROUTE
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public List<Body_DTO> getBody() {
        return body;
    }

    public void setBody(List<Body_DTO> body) {
        this.body = body;
    }
}
