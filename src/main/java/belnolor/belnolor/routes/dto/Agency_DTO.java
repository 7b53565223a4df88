/*
 * Reads agency details from two JSON layouts into one mutable object, writes them back in the
 * platform layout, and carries them across Android Parcels. decode and fromGoogleData assign a
 * field only when its key is present, so calling them on an object that already holds data merges
 * rather than resets. encode writes the keys decode reads, so decoding encode's output into a
 * fresh object restores name, url, phone, id, code, faq and tc; an empty howWeWork comes back
 * null. The nested CustomerSupport_DTO and Phone_DTO follow the same read, write and Parcel
 * pattern and are built from nested JSON by the agency readers. At every level the Parcel
 * constructor must read fields in the order writeToParcel writes them.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agency data read from Belnolor platform JSON (decode) or from the differently shaped JSON in
 * fromGoogleData, and passed between Android components as a Parcelable. For id and code, -1 means
 * "not set", and encode leaves either out when it is -1.
 */
public class Agency_DTO extends Belnolor_DTO {
    private String name;
    private URL url;
    private String phone;
    private int id = -1;
    private int code = -1;
    private List<String> howWeWork;
    private URL faq;
    private URL tc;
    private CustomerSupport_DTO customerSupport;

    public Agency_DTO(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later read onto the wrong field.
     */
    protected Agency_DTO(Parcel in) {
        name = in.readString();
        // readSerializable returns the URL written by writeSerializable, or null if null was
        // written.
        url = (URL) in.readSerializable();
        phone = in.readString();
        id = in.readInt();
        code = in.readInt();
        // howWeWork is always a list after unparcelling, so a null list written by writeToParcel
        // comes back empty, which encode still leaves out.
        howWeWork = new ArrayList<>();
        in.readList(howWeWork, String.class.getClassLoader());
        faq = (URL) in.readSerializable();
        tc = (URL) in.readSerializable();
        // readParcelable returns null when writeToParcel wrote a null customerSupport.
        customerSupport = in.readParcelable(CustomerSupport_DTO.class.getClassLoader());

    }

    /**
     * Platform JSON has the same layout decode handles, so this only delegates.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        this.decode(object);
    }

    @Override
    public void decode(JSONObject object) {
        // A JSONException from any getter ends the whole read: fields assigned before it keep
        // their new values and later keys are skipped. For example,
        // {"phone":"1","agencyId":"abc","faq":"..."} sets phone but never reads faq.
        try {
            if (object.has("name")) this.name = object.getString("name");
            if (object.has("url")) {
                // The inner try keeps a malformed URL from ending the read: only url is left
                // unchanged, the stack trace is printed, and decoding goes on with phone.
                try {
                    this.url = new URL(object.getString("url"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("phone")) this.phone = object.getString("phone");
            // agencyId takes priority over id: {"agencyId":5,"id":9} gives id 5, and "id" is read
            // only when agencyId is absent.
            if (object.has("agencyId")) {
                this.id = object.getInt("agencyId");
            } else if(object.has("id")){
                this.id = object.getInt("id");
            }
            if (object.has("agencyCode")) this.code = object.getInt("agencyCode");

            if (object.has("howWeWork")) {
                // A present howWeWork array replaces the old list entirely; an absent key keeps
                // whatever list was there.
                this.howWeWork = new ArrayList<>();
                JSONArray arr = object.getJSONArray("howWeWork");
                for (int i = 0; i < arr.length(); i++) this.howWeWork.add(arr.getString(i));
            }
            if (object.has("faq")) {
                try {
                    this.faq = new URL(object.getString("faq"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("tc")) {
                try {
                    this.tc = new URL(object.getString("tc"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("customerSupport")) {
                // The initializer block runs fromBelnolorPlatform right after
                // CustomerSupport_DTO's constructor has created its empty phone list. A
                // JSONException from getJSONObject, for instance when the value is a string or
                // JSON null, propagates out of the new expression to the outer catch, and
                // customerSupport keeps its old value.
                this.customerSupport = new CustomerSupport_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("customerSupport"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds only set fields to the caller's object, so keys already in it stay unless overwritten.
     * The id goes under "agencyId", never "id", and decode checks that key first.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (this.name != null) object.put("name", this.name);
            if (this.url != null) object.put("url", this.url.toString());
            if (this.phone != null) object.put("phone", this.phone);
            if (this.id != -1) object.put("agencyId", this.id);
            if (this.code != -1) object.put("agencyCode", this.code);
            // An empty list is left out just like a null one, so it does not survive an encode and
            // decode round trip.
            if (this.howWeWork != null && this.howWeWork.size() > 0) {
                JSONArray arr = new JSONArray();
                for (String s : this.howWeWork) arr.put(s);
                object.put("howWeWork", arr);
            }
            if (this.faq != null) object.put("faq", this.faq.toString());
            if (this.tc != null) object.put("tc", this.tc.toString());
            if (this.customerSupport != null) {
                object.put("customerSupport", this.customerSupport.getJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows decode, except that it takes the id only from "id" and never reads agencyId or
     * agencyCode, so code keeps its current value.
     */
    public void fromGoogleData(JSONObject object) {
        try {
            if (object.has("name")) this.name = object.getString("name");
            if (object.has("url")) {
                try {
                    this.url = new URL(object.getString("url"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("phone")) this.phone = object.getString("phone");
            // The instanceof check makes an id given as a string such as "x7" leave id unchanged,
            // instead of getInt throwing and skipping every later key.
            if (object.has("id") && object.get("id") instanceof Integer) this.id = object.getInt("id");
            if (object.has("howWeWork")) {
                this.howWeWork = new ArrayList<>();
                JSONArray arr = object.getJSONArray("howWeWork");
                for (int i = 0; i < arr.length(); i++) this.howWeWork.add(arr.getString(i));
            }
            if (object.has("faq")) {
                try {
                    this.faq = new URL(object.getString("faq"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("tc")) {
                try {
                    this.tc = new URL(object.getString("tc"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (object.has("customerSupport")) {
                // Support data in this layout is read with the same platform reader that decode
                // uses.
                this.customerSupport = new CustomerSupport_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("customerSupport"));
                }};
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identity rests on name and url only: two agencies with the same name and url but different
     * id, phone or code are equal. hashCode hashes the same two fields, so hash-based collections
     * agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Agency_DTO)) return false;
        Agency_DTO that = (Agency_DTO) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<String> getHowWeWork() {
        return howWeWork;
    }

    public void setHowWeWork(List<String> howWeWork) {
        this.howWeWork = howWeWork;
    }

    public URL getFaq() {
        return faq;
    }

    public void setFaq(URL faq) {
        this.faq = faq;
    }

    public URL getTc() {
        return tc;
    }

    public void setTc(URL tc) {
        this.tc = tc;
    }

    public CustomerSupport_DTO getCustomerSupport() {
        return customerSupport;
    }

    public void setCustomerSupport(CustomerSupport_DTO customerSupport) {
        this.customerSupport = customerSupport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the Parcel format that the constructor reads back. id and code travel as raw
     * ints, so -1 still means not set after transfer.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(url);
        dest.writeString(phone);
        dest.writeInt(id);
        dest.writeInt(code);
        // writeList of a null list writes a null marker, which the constructor turns into an empty
        // list.
        dest.writeList(howWeWork);
        dest.writeSerializable(faq);
        dest.writeSerializable(tc);
        dest.writeParcelable(customerSupport, flags);
    }

    /**
     * Android finds this static field to rebuild instances from a Parcel, and it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Agency_DTO> CREATOR = new Parcelable.Creator<Agency_DTO>() {
        @Override
        public Agency_DTO createFromParcel(Parcel in) {
            return new Agency_DTO(in);
        }

        @Override
        public Agency_DTO[] newArray(int size) {
            return new Agency_DTO[size];
        }
    };

    /**
     * Support contacts where the JSON "phone" value may be a single string, kept in phoneSupport,
     * or an array of objects, kept as Phone_DTO items in phone.
     */
    public static class CustomerSupport_DTO extends Belnolor_DTO implements Parcelable {
        private String email;
        private String emailBcc;
        private String phoneSupport;
        private List<Phone_DTO> phone;
        private String url;

        public CustomerSupport_DTO() {
            this.phone = new ArrayList<>();
        }

        /**
         * Mirrors writeToParcel's order: email, emailBcc, phoneSupport, the phone list, then url.
         */
        protected CustomerSupport_DTO(Parcel in) {
            email = in.readString();
            emailBcc = in.readString();
            phoneSupport = in.readString();
            phone = new ArrayList<>();
            in.readList(phone, Phone_DTO.class.getClassLoader());
            url = in.readString();
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmailBcc() {
            return emailBcc;
        }

        public void setEmailBcc(String emailBcc) {
            this.emailBcc = emailBcc;
        }

        public String getPhoneSupport() {
            return phoneSupport;
        }

        public void setPhoneSupport(String phoneSupport) {
            this.phoneSupport = phoneSupport;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public List<Phone_DTO> getPhone() {
            return phone;
        }

        public void setPhone(List<Phone_DTO> phone) {
            this.phone = phone;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(email);
            dest.writeString(emailBcc);
            dest.writeString(phoneSupport);
            // The Phone_DTO items are written as Parcelables, and the constructor reads them back
            // with Phone_DTO's class loader.
            dest.writeList(phone);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CustomerSupport_DTO> CREATOR = new Creator<CustomerSupport_DTO>() {
            @Override
            public CustomerSupport_DTO createFromParcel(Parcel in) {
                return new CustomerSupport_DTO(in);
            }

            @Override
            public CustomerSupport_DTO[] newArray(int size) {
                return new CustomerSupport_DTO[size];
            }
        };

        /**
         * A string and an array under "phone" fill different fields. A value of any other type,
         * such as a number, sets neither.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                if (object.has("email")) this.email = object.getString("email");
                if (object.has("email_bcc")) this.emailBcc = object.getString("email_bcc");
                if (object.has("phone") && object.get("phone") instanceof String)
                    this.phoneSupport = object.getString("phone");
                else if (object.has("phone") && object.get("phone") instanceof JSONArray) {
                    // A present array replaces the whole list. A non-object element makes
                    // getJSONObject throw, which leaves the list holding only the earlier elements
                    // and leaves url unread.
                    this.phone = new ArrayList<>();
                    JSONArray phoneArray = object.getJSONArray("phone");
                    for (int i = 0; i < phoneArray.length(); i++) {
                        // The initializer block can capture only an effectively final local, so
                        // the changing loop index is copied on each pass.
                        int finalI = i;
                        this.phone.add(new Phone_DTO() {
                            {
                                fromBelnolorPlatform(phoneArray.getJSONObject(finalI));
                            }
                        });
                    }
                }
                if (object.has("url")) this.url = object.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * phoneSupport and a non-empty phone list both map to the "phone" key; when both are set,
         * the array is put later and replaces the string.
         */
        @Override
        public void encode(JSONObject object) {
            try {
                if (this.email != null) object.put("email", this.email);
                if (this.emailBcc != null) object.put("email_bcc", this.emailBcc);
                if (this.phoneSupport != null) object.put("phone", this.phoneSupport);
                if (this.url != null) object.put("url", this.url);
                // Expects phone to be non-null. The constructors and fromBelnolorPlatform always
                // assign a list, and only setPhone can store null.
                if (this.phone.size() > 0) {
                    JSONArray phoneArray = new JSONArray();
                    for (Phone_DTO phone : this.phone) phoneArray.put(phone.getJSONObject());
                    object.put("phone", phoneArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject object) {
            this.fromBelnolorPlatform(object);
        }
    }

    /**
     * One phone entry with countryCode, number and icon strings, read from and written to the same
     * three keys, so decoding encode's output restores all of them.
     */
    public static class Phone_DTO extends Belnolor_DTO implements Parcelable {
        private String countryCode;
        private String number;
        private String icon;

        public Phone_DTO() {
        }

        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                if (object.has("countryCode")) this.countryCode = object.getString("countryCode");
                if (object.has("number")) this.number = object.getString("number");
                if (object.has("icon")) this.icon = object.getString("icon");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject object) {
            try {
                if (this.countryCode != null) object.put("countryCode", this.countryCode);
                if (this.number != null) object.put("number", this.number);
                if (this.icon != null) object.put("icon", this.icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject object) {
            this.fromBelnolorPlatform(object);
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public static final Creator<Phone_DTO> CREATOR = new Creator<Phone_DTO>() {
            @Override
            public Phone_DTO createFromParcel(Parcel in) {
                return new Phone_DTO(in);
            }

            @Override
            public Phone_DTO[] newArray(int size) {
                return new Phone_DTO[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must keep the same order as the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(countryCode);
            dest.writeString(number);
            dest.writeString(icon);
        }

        protected Phone_DTO(Parcel in) {
            countryCode = in.readString();
            number = in.readString();
            icon = in.readString();
        }
    }
}
