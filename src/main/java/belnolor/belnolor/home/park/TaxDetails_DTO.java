/*
 * Holds billing details as six strings. It carries them between Android components through Parcel
 * and out as JSON through getJSONObject. The Parcel constructor and writeToParcel must handle the
 * fields in the same order, because a Parcel stores values by position, not by name. getJSONObject
 * emits only the fields that contain text.
 */
package belnolor.belnolor.home.park;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxDetails_DTO implements Parcelable {

    /**
     * Package-private fields, readable by other classes in this package without getters.
     */
    String city;
    String zipCode;
    String address;
    String vat;
    String email;
    String name;

    public TaxDetails_DTO(String city, String zipCode, String address, String vat, String email, String name) {
        this.city = city;
        this.zipCode = zipCode;
        this.address = address;
        this.vat = vat;
        this.email = email;
        this.name = name;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go into
     * the same slot in both methods, or every later field is read into the wrong variable.
     */
    protected TaxDetails_DTO(Parcel in) {
        this.city = in.readString();
        this.zipCode = in.readString();
        this.address = in.readString();
        this.vat = in.readString();
        this.email = in.readString();
        this.name = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, for example from
     * an Intent extra or saved state.
     */
    public static final Creator<TaxDetails_DTO> CREATOR = new Creator<TaxDetails_DTO>() {
        @Override
        public TaxDetails_DTO createFromParcel(Parcel in) {
            return new TaxDetails_DTO(in);
        }

        @Override
        public TaxDetails_DTO[] newArray(int size) {
            return new TaxDetails_DTO[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(zipCode);
        dest.writeString(address);
        dest.writeString(vat);
        dest.writeString(email);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Builds a JSON object with one key for each non-null, non-empty field; if every field is
     * empty the result is {}. The key names are what the receiving side sees.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();

           try {
               if(city != null && !city.isEmpty()) {
                   jsonObject.put("city", this.city);
               }
               if(zipCode != null && !zipCode.isEmpty()) {
                   jsonObject.put("zipCode", this.zipCode);
               }
               if(address != null && !address.isEmpty()) {
                   jsonObject.put("address", this.address);
               }
               if(vat != null && !vat.isEmpty()) {
                   jsonObject.put("vat", this.vat);
               }
               if(email != null && !email.isEmpty()) {
                   jsonObject.put("email", this.email);
               }
               if(name != null && !name.isEmpty()) {
                   jsonObject.put("name", this.name);
               }
           } catch (JSONException e) {
               throw new RuntimeException(e);
           }


        return jsonObject;
    }

}
