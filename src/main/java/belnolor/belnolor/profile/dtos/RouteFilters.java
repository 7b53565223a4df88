/*
 * Holds route search preferences: sort order, a maximum walking value, the allowed vehicle types,
 * and whether the walking limit applies. The defaults are LESS_TRANSFERS, 4000, every VehicleType,
 * and true. encode stores enums as ordinals. Reading back goes through decodeDocument, which takes
 * a Firestore DocumentSnapshot and looks each ordinal up by index in values(); the map-based
 * decode leaves the object unchanged. Because ordinals are stored, reordering or inserting enum
 * constants changes what saved data means.
 */
package belnolor.belnolor.profile.dtos;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;

public class RouteFilters implements FirebaseObject {
    public enum TripOrder {LESS_TRANSFERS, FASTEST, ARRIVAL_TIME}

    /**
     * Saved as positions 0 to 7 in this order; for example, TRAM is stored as 3.
     */
    public enum VehicleType {
        SUBWAY,
        BUS,
        TRAIN,
        TRAM,
        FERRY,
        FUNICULAR,
        CAR,
        CABLECAR,
    }

    public static String WALKING_KEY = "walking-distance";
    public static String SORT_BY_KEY = "sortBy";
    public static String PUBLIC_TRANSPORTS_KEY = "publicTransports";
    public static String WALKING_DISTANCE_MAX_ENABLED_KEY = "walking-distance-max-enabled";

    private TripOrder sortBy = TripOrder.LESS_TRANSFERS;
    private int walking = 4000;
    /**
     * The anonymous ArrayList subclass gives each instance its own list holding all eight vehicle
     * types.
     */
    private List<VehicleType> publicTransports = new ArrayList<VehicleType>() {{
        addAll(Arrays.asList(VehicleType.values()));
    }};
    private boolean maxWalkingEnabled = true;


    public RouteFilters() {
    }

    public RouteFilters(TripOrder sortBy, int walking, List<VehicleType> publicTransports, boolean maxWalkingEnabled) {
        this.sortBy = sortBy;
        this.walking = walking;
        // The list is kept by reference. A null list or a null sortBy makes encode throw
        // NullPointerException.
        this.publicTransports = publicTransports;
        this.maxWalkingEnabled = maxWalkingEnabled;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        map.put(WALKING_KEY, this.walking);
        // For example, FASTEST is stored as 1.
        map.put(SORT_BY_KEY, this.sortBy.ordinal());

        List<Integer> list = new ArrayList<>();
        for (VehicleType vehicleType : this.publicTransports)
            list.add(vehicleType.ordinal());
        map.put(PUBLIC_TRANSPORTS_KEY, list);
        map.put(WALKING_DISTANCE_MAX_ENABLED_KEY, this.maxWalkingEnabled);

        return map;
    }

    @Override
    public void decode(Map<String, Object> map) {

    }

    public void decodeDocument(DocumentSnapshot snapshot) {
        if (snapshot.contains(WALKING_KEY))
            this.walking = ((Long) snapshot.get(WALKING_KEY)).intValue();

        if (snapshot.contains(SORT_BY_KEY)) {
            // A stored value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            this.sortBy = TripOrder.values()[((Long) snapshot.get(SORT_BY_KEY)).intValue()];
        }

        if (snapshot.contains(PUBLIC_TRANSPORTS_KEY)) {
            List<Long> list = (List<Long>) snapshot.get(PUBLIC_TRANSPORTS_KEY);
            // The stored list replaces the defaults rather than adding to them, so an empty stored
            // list leaves no vehicle type allowed.
            this.publicTransports = new ArrayList<>();
            for (Long ordinal : list)
                this.publicTransports.add(VehicleType.values()[ordinal.intValue()]);
        }

        // For each key the snapshot lacks, the field keeps its current value, so the defaults
        // survive.
        if (snapshot.contains(WALKING_DISTANCE_MAX_ENABLED_KEY))
            this.maxWalkingEnabled = (boolean) snapshot.get(WALKING_DISTANCE_MAX_ENABLED_KEY);
    }

    public TripOrder getSortBy() {
        return sortBy;
    }

    public void setSortBy(TripOrder sortBy) {
        this.sortBy = sortBy;
    }

    public int getWalking() {
        return walking;
    }

    public void setWalking(int walking) {
        this.walking = walking;
    }

    public List<VehicleType> getPublicTransports() {
        return publicTransports;
    }

    public void setPublicTransports(List<VehicleType> publicTransports) {
        this.publicTransports = publicTransports;
    }

    public boolean isMaxWalkingEnabled() {
        return this.maxWalkingEnabled;
    }

    public void setMaxWalkingEnabled(boolean maxWalkingEnabled) {
        this.maxWalkingEnabled = maxWalkingEnabled;
    }
}
