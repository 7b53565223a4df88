package belnolor.belnolor.myCascais.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import belnolor.belnolor.profile.dtos.User;

/**
 * The MyCascais (municipal) account of the user, as the login token carries it: account id, name,
 * names, e-mail, phone and tax number. It is kept in the user's document under "mobicascais",
 * next to the rawBenefitData that MyCascaisWS_DAL stores there.
 */
public class MyCascais_DTO implements Parcelable {

    private static final String ID_KEY = "myCascaisID";
    private static final String NAME_KEY = "name";
    private static final String FIRST_NAME_KEY = "firstName";
    private static final String LAST_NAME_KEY = "lastName";
    private static final String EMAIL_KEY = "email";
    private static final String PHONE_KEY = "phone";
    private static final String NIF_KEY = "nif";

    private String myCascaisID;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String nif;

    public MyCascais_DTO() {
    }

    protected MyCascais_DTO(Parcel in) {
        myCascaisID = in.readString();
        name = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        phone = in.readString();
        nif = in.readString();
    }

    /**
     * Fills the account from the decrypted login token, a JSON object with the keys used by
     * getFirebaseObj. Text that is not JSON leaves every field null, so getMyCascaisID() is null
     * and the caller treats the token as invalid.
     */
    public void fromMyCascais(String message) {
        try {
            JSONObject json = new JSONObject(message);
            myCascaisID = json.optString(ID_KEY, null);
            name = json.optString(NAME_KEY, null);
            firstName = json.optString(FIRST_NAME_KEY, null);
            lastName = json.optString(LAST_NAME_KEY, null);
            email = json.optString(EMAIL_KEY, null);
            phone = json.optString(PHONE_KEY, null);
            nif = json.optString(NIF_KEY, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map stored in the user's document. Null fields are left out.
     */
    public HashMap<String, Object> getFirebaseObj() {
        HashMap<String, Object> map = new HashMap<>();
        putIfSet(map, ID_KEY, myCascaisID);
        putIfSet(map, NAME_KEY, name);
        putIfSet(map, FIRST_NAME_KEY, firstName);
        putIfSet(map, LAST_NAME_KEY, lastName);
        putIfSet(map, EMAIL_KEY, email);
        putIfSet(map, PHONE_KEY, phone);
        putIfSet(map, NIF_KEY, nif);
        return map;
    }

    private static void putIfSet(HashMap<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Reads the map written by getFirebaseObj. A null map leaves the account empty.
     */
    public void decodeFromFirebase(HashMap<String, Object> map) {
        if (map == null) {
            return;
        }
        myCascaisID = (String) map.get(ID_KEY);
        name = (String) map.get(NAME_KEY);
        firstName = (String) map.get(FIRST_NAME_KEY);
        lastName = (String) map.get(LAST_NAME_KEY);
        email = (String) map.get(EMAIL_KEY);
        phone = (String) map.get(PHONE_KEY);
        nif = (String) map.get(NIF_KEY);
    }

    /**
     * The app profile of a first sign-in with this account, for the signed-in Firebase user.
     * Missing texts become "" because User.encode compares them with "".
     */
    public User parseToUser(FirebaseUser firebaseUser) {
        User user = new User();
        user.setId(firebaseUser.getUid());
        user.setName(name != null ? name : "");
        user.setFirstName(firstName != null ? firstName : "");
        user.setLastName(lastName != null ? lastName : "");
        user.setEmail(email != null ? email : (firebaseUser.getEmail() != null ? firebaseUser.getEmail() : ""));
        user.setMobile(phone != null ? phone : "");
        user.setNif(nif != null ? nif : "");
        user.setMobicascaisRaw(this);
        return user;
    }

    public String getMyCascaisID() {
        return myCascaisID;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(myCascaisID);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(nif);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyCascais_DTO> CREATOR = new Creator<MyCascais_DTO>() {
        @Override
        public MyCascais_DTO createFromParcel(Parcel in) {
            return new MyCascais_DTO(in);
        }

        @Override
        public MyCascais_DTO[] newArray(int size) {
            return new MyCascais_DTO[size];
        }
    };
}
