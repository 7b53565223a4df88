/*
 * Holds a saved-stops response from the platform: a total count, a fetch interval and a list of
 * NearbyStop_DTO. fromBelnolorPlatform fills these fields, and the object is carried between
 * components as a Parcel. writeToParcel and the Parcel constructor move the same three values in
 * the same order, so a change to one must be mirrored in the other.
 */
package belnolor.belnolor.communication;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Encapsulation of saved stops
 *
 */
public class SavedStops_DTO extends Belnolor_DTO implements Parcelable {
    /*--- CONSTANTS DECLARATION BLOCK ---*/
    // JSON Fields
    private static final String TOTAL_STOPS = "totalStops";
    private static final String FETCH_INTERVAL = "fetchInterval";
    private static final String STOPS = "stops";
    /*--- CONSTANT DECLARATION BLOCK ---*/

    /*--- PROPERTIES DECLARATION BLOCK ---*/
    private int totalStops;
    private int fetchInterval;
    private ArrayList<NearbyStop_DTO> stop;

    public SavedStops_DTO(){

    }

    /**
     * Reads in the order writeToParcel writes: totalStops, then fetchInterval, then the stop list.
     * A null list written as null comes back as null.
     */
    protected SavedStops_DTO(Parcel in) {
        totalStops = in.readInt();
        fetchInterval = in.readInt();
        stop = in.createTypedArrayList(NearbyStop_DTO.CREATOR);
    }

    public static final Creator<SavedStops_DTO> CREATOR = new Creator<SavedStops_DTO>() {
        @Override
        public SavedStops_DTO createFromParcel(Parcel in) {
            return new SavedStops_DTO(in);
        }

        @Override
        public SavedStops_DTO[] newArray(int size) {
            return new SavedStops_DTO[size];
        }
    };

    @Override
    public void decode(JSONObject json) {



    }

    @Override
    public void encode(JSONObject json) {



    }

    /**
     * Missing keys leave fields unchanged, and stops is read only when it is a JSON array, which
     * then replaces any earlier list. Each element is an anonymous NearbyStop_DTO subclass that
     * parses itself in its initializer. Any exception stops the loop, leaving stop with the
     * entries parsed before the failure.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            if (json.has(TOTAL_STOPS)) {
                totalStops = json.getInt(TOTAL_STOPS);
            }
            if (json.has(FETCH_INTERVAL)) {
                fetchInterval = json.getInt(FETCH_INTERVAL);
            }
            if (json.has(STOPS) && json.get(STOPS) instanceof JSONArray) {
                stop = new ArrayList<>();
                final JSONArray serviceParts = json.getJSONArray(STOPS);
                for (int i = 0; i < serviceParts.length(); i++) {
                    final int index = i;
                    stop.add(new NearbyStop_DTO() {{
                        fromBelnolorPlatform(serviceParts.getJSONObject(index));
                    }});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalStops);
        dest.writeInt(fetchInterval);
        dest.writeTypedList(stop);
    }

    public int getTotalStops() {
        return totalStops;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;
    }

    public int getFetchInterval() {
        return fetchInterval;
    }

    public void setFetchInterval(int fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    /**
     * After the no-argument constructor this is null until a response with a stops array has been
     * parsed or a list is set.
     */
    public ArrayList<NearbyStop_DTO> getStop() {
        return stop;
    }

    public void setStop(ArrayList<NearbyStop_DTO> stop) {
        this.stop = stop;
    }
}
