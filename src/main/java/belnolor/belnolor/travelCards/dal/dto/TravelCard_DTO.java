/*
 * Models the travel card catalogue from the platform: a zone and a list of Card_DTO entries. Each
 * card carries an id, a name, two URLs, agencies, purchase options and a "learn more" link. Each
 * Options_DTO holds a label, price, currency, action, format and an optional service-unavailable
 * error. fromBelnolorPlatform fills these from the platform JSON, building each nested item as an
 * anonymous subclass whose initializer parses one array element. encode writes a reduced JSON
 * form, and the Parcelable methods read fields back in the order they are written.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class TravelCard_DTO extends Belnolor_DTO {

    /**
     * Android calls this to rebuild an instance from a Parcel through the protected constructor,
     * and to allocate typed arrays.
     */
    public static final Parcelable.Creator<TravelCard_DTO> CREATOR = new Parcelable.Creator<TravelCard_DTO>() {
        @Override
        public TravelCard_DTO createFromParcel(Parcel in) {
            return new TravelCard_DTO(in);
        }

        @Override
        public TravelCard_DTO[] newArray(int size) {
            return new TravelCard_DTO[size];
        }
    };

    private String zone;
    /**
     * Starts empty so that fromBelnolorPlatform can append to it directly.
     */
    private ArrayList<TravelCard_DTO.Card_DTO> card = new ArrayList<>();

    public TravelCard_DTO() {

    }

    /**
     * Must read zone and then the list, matching writeToParcel. The Card_DTO class loader lets
     * readArrayList resolve the card entries' classes.
     */
    protected TravelCard_DTO(Parcel in) {
        zone = in.readString();
        card = in.readArrayList(Card_DTO.class.getClassLoader());
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here.
     */
    public TravelCard_DTO(ArrayList<Card_DTO> lstCard) {
        this.card = lstCard;
    }

    /**
     * Keys that are absent leave fields unchanged. Cards are appended to the existing list rather
     * than replacing it, so parsing twice into one instance holds every card twice.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject json) {

        try {
            if (json.has("zone")) {
                zone = json.getString("zone");
            }
            if (json.has("cards")) {
                JSONArray cardsArr = json.getJSONArray("cards");
                for (int i = 0; i < cardsArr.length(); i++) {
                    // The initializer of the anonymous class can only capture an effectively final
                    // local, so the loop index is copied.
                    int finalI = i;
                    // The anonymous initializer runs after the Card_DTO constructor and its field
                    // initializers, so id is already -1 and both lists are empty when parsing
                    // starts.
                    card.add(new Card_DTO() {
                        {
                            // An element that is not a JSON object throws JSONException out of the
                            // initializer. The handler below catches it, which ends the loop;
                            // cards added before that element stay in the list.
                            fromBelnolorPlatform(cardsArr.getJSONObject(finalI));
                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null card list writes no "cards" key. Each card contributes only what
     * Card_DTO.encode writes, so options and the learn-more fields do not appear in this output.
     */
    @Override
    public void encode(JSONObject json) {
        try {
            if (zone != null) {
                json.put("zone", zone);
            }
            if (card != null && card.size() > 0) {
                JSONArray arr = new JSONArray();
                for (Card_DTO c : card) {
                    JSONObject obj = new JSONObject();
                    c.encode(obj);
                    arr.put(obj);
                }
                json.put("cards", arr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Reads with the platform format, so decode also appends cards rather than replacing them.
        fromBelnolorPlatform(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor: zone, then the card list.
        dest.writeString(zone);
        dest.writeList(card);
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<Card_DTO> getCard() {
        return card;
    }

    public void setCard(ArrayList card) {
        this.card = card;
    }

    public static class Card_DTO extends Belnolor_DTO implements Parcelable {

        public static final Creator<Card_DTO> CREATOR = new Creator<Card_DTO>() {
            @Override
            public Card_DTO createFromParcel(Parcel in) {
                return new Card_DTO(in);
            }

            @Override
            public Card_DTO[] newArray(int size) {
                return new Card_DTO[size];
            }
        };

        /**
         * -1 means no id was received; encode omits the key in that case.
         */
        private int id = -1;
        private String name;
        private String tcUrl;
        private String ppUrl;
        private List<Agency_DTO> agencies = new ArrayList<>();
        private List<Options_DTO> options = new ArrayList<>();
        private String url;
        private String description;

        public Card_DTO() {
        }

        /**
         * Reads id, name, tcUrl, ppUrl, url, description, agencies and then options, the order
         * writeToParcel uses. options is read into the empty list from the field initializer,
         * while agencies gets a fresh list first.
         */
        protected Card_DTO(Parcel in) {
            id = in.readInt();
            name = in.readString();
            tcUrl = in.readString();
            ppUrl = in.readString();
            url = in.readString();
            description = in.readString();
            agencies = new ArrayList<>();
            in.readList(agencies, Agency_DTO.class.getClassLoader());
            in.readList(options, Options_DTO.class.getClassLoader());
        }

        public Card_DTO(String name, int id) {
            this.id = id;
            this.name = name;
        }

        /**
         * A key that is absent leaves its field as it was. A present "agencies" or "options" key
         * replaces the list with a fresh one instead of appending.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject json) {
            try {
                if (json.has("id")) {
                    id = json.getInt("id");
                }
                if (json.has("name")) {
                    name = json.getString("name");
                }
                if (json.has("tcUrl")) {
                    tcUrl = json.getString("tcUrl");
                }
                if (json.has("ppUrl")) {
                    ppUrl = json.getString("ppUrl");
                }
                if (json.has("agencies")) {
                    JSONArray agenciesArr = json.getJSONArray("agencies");
                    agencies = new ArrayList<>();
                    for (int i = 0; i < agenciesArr.length(); i++) {
                        int finalI = i;
                        agencies.add(new Agency_DTO() {
                            {
                                fromBelnolorPlatform(agenciesArr.getJSONObject(finalI));
                            }
                        });
                    }
                }
                if (json.has("options")) {
                    JSONArray optionsArr = json.getJSONArray("options");
                    options = new ArrayList<>();
                    for (int i = 0; i < optionsArr.length(); i++) {
                        int finalI = i;
                        // Each option gets this card's name through its constructor. "name" is
                        // parsed earlier in this method, so the option sees the new value, or the
                        // previous one if the JSON had no "name".
                        options.add(new Options_DTO(name) {
                            {
                                fromBelnolorPlatform(optionsArr.getJSONObject(finalI));
                            }
                        });
                    }
                }
                // The nested "learnMore" object is flattened into url and description; an absent
                // object leaves both unchanged.
                if (json.has("learnMore")) {
                    JSONObject object = json.getJSONObject("learnMore");
                    if (object.has("url")) {
                        url = object.getString("url");
                    }
                    if (object.has("description")) {
                        description = object.getString("description");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes id when it is not -1, the non-null strings, and agencies when the list is
         * non-empty, using each agency's getJSONObject. options, url and description are not
         * written.
         */
        @Override
        public void encode(JSONObject json) {
            try {
                if (id != -1) {
                    json.put("id", id);
                }
                if (name != null) {
                    json.put("name", name);
                }
                if (tcUrl != null) {
                    json.put("tcUrl", tcUrl);
                }
                if (ppUrl != null) {
                    json.put("ppUrl", ppUrl);
                }
                if (agencies != null && agencies.size() > 0) {
                    JSONArray arr = new JSONArray();
                    for (Agency_DTO agency : agencies) {
                        arr.put(agency.getJSONObject());
                    }
                    json.put("agencies", arr);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject json) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * This order has to match the Parcel constructor field by field; reordering one side alone
         * misreads every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(tcUrl);
            dest.writeString(ppUrl);
            dest.writeString(url);
            dest.writeString(description);
            dest.writeList(agencies);
            dest.writeList(options);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTcUrl() {
            return tcUrl;
        }

        public void setTcUrl(String tcUrl) {
            this.tcUrl = tcUrl;
        }

        public String getPpUrl() {
            return ppUrl;
        }

        public void setPpUrl(String ppUrl) {
            this.ppUrl = ppUrl;
        }

        public List<Agency_DTO> getAgencies() {
            return agencies;
        }

        public void setAgencies(List<Agency_DTO> agencies) {
            this.agencies = agencies;
        }

        public String getName() {
            return name;
        }

        public List<Options_DTO> getOptions() {
            return options;
        }

        public void setOptions(List<Options_DTO> options) {
            this.options = options;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Holds one purchasable option of a card. errors is non-null when the platform marked the
     * option as unavailable.
     */
    public static class Options_DTO extends Belnolor_DTO implements Parcelable {

        public static final Creator<Options_DTO> CREATOR = new Creator<Options_DTO>() {
            @Override
            public Options_DTO createFromParcel(Parcel in) {
                return new Options_DTO(in);
            }

            @Override
            public Options_DTO[] newArray(int size) {
                return new Options_DTO[size];
            }
        };

        /**
         * null means no service-unavailable error was received; hasErrors reports this.
         */
        private Errors errors = null;
        private String label;
        private String price;
        private String format;
        private String action;
        private String currency;
        /**
         * The owning card's name, passed as the second argument to SystemsUtils.getErrorsType.
         */
        private String name;

        public Options_DTO() {
        }

        /**
         * Reads label, price, format, action, currency, errors and name in the same order
         * writeToParcel writes them.
         */
        protected Options_DTO(Parcel in) {
            label = in.readString();
            price = in.readString();
            format = in.readString();
            action = in.readString();
            currency = in.readString();
            // writeParcelable accepts a null value and readParcelable then returns null, so an
            // option without errors stays without errors across the Parcel.
            errors = in.readParcelable(Errors.class.getClassLoader());
            name = in.readString();
        }

        /**
         * Sets the name that fromBelnolorPlatform later passes on with the error data, so it must
         * be given before parsing.
         */
        public Options_DTO(String name) {
            this.name = name;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject json) {
            try {

                // The error comes from the "serviceUnavailable" object together with the name
                // given at construction.
                if (json.has("serviceUnavailable")) {
                    errors = SystemsUtils.getErrorsType(json.getJSONObject("serviceUnavailable"), name);
                }
                if (json.has("label")) {
                    label = json.getString("label");
                }
                if (json.has("price")) {
                    price = json.getString("price");
                }
                if (json.has("currency")) {
                    currency = json.getString("currency");
                }
                // The nested "type" object is flattened into action and format, and each is set
                // only when its key is present.
                if (json.has("type")) {
                    JSONObject type = json.getJSONObject("type");
                    if (type.has("action")) {
                        action = type.getString("action");
                    }
                    if (type.has("format")) {
                        format = type.getString("format");
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject json) {
            fromBelnolorPlatform(json);
        }

        @Override
        public void decode(JSONObject json) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(price);
            dest.writeString(format);
            dest.writeString(action);
            dest.writeString(currency);
            // The write flags are passed on to the Errors object; its slot lies between currency
            // and name, as in the Parcel constructor.
            dest.writeParcelable(errors, flags);
            dest.writeString(name);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Errors getErrors() {
            return errors;
        }

        public void setErrors(Errors errors) {
            this.errors = errors;
        }

        /**
         * True exactly when a service-unavailable error was parsed, read from a Parcel, or set.
         */
        public boolean hasErrors() {
            return this.errors != null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }
    }
}
