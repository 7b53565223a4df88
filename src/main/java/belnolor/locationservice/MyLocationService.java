package belnolor.locationservice;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location updates from Google's fused location provider, passed to the app as broadcasts.
 * <p>
 * Started with action "start_running" and the extras command="start", "interval" and
 * "fastestInterval" (int, ms) and "priority" (String, a location priority, "100" = high
 * accuracy); a new start command replaces the running request. Each fix is broadcast as
 * "action-new-location" with the extras lat, lng (double), acc, speed, bearing (float), time
 * (long) and provider (String), and saved under {@link #LAST_LOCATION_KEY} in the
 * {@link #LOCATION_PREFS} preferences as JSON ({"lat":..,"lng":..} plus the same other fields).
 * When the provider reports that locations stopped coming, "action-no-gps" is broadcast once, and
 * "action-gps-back" when they come again.
 * <p>
 * A bound screen can put the service in the foreground with {@link #startServiceForeground}.
 */
public class MyLocationService extends Service {

    private static final String TAG = "MyLocationService";

    public static final String LOCATION_PREFS = "location_prefs";
    public static final String LAST_LOCATION_KEY = "last_location";
    /**
     * The last place found for the user's location, as Place_DTO.MyPlace JSON (written by
     * Utils.saveLastLocationPlace).
     */
    public static final String LAST_LOCATION_PLACE = "last_location_place";

    static final String ACTION_NEW_LOCATION = "action-new-location";
    static final String ACTION_NO_GPS = "action-no-gps";
    static final String ACTION_GPS_BACK = "action-gps-back";

    static final int DEFAULT_INTERVAL = 10000;
    static final int DEFAULT_FASTEST_INTERVAL = 5000;

    private final IBinder binder = new MyLocationBinder();
    private FusedLocationProviderClient fusedLocationClient;
    private boolean requestingUpdates = false;
    private boolean gpsLost = false;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                onNewLocation(location);
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability availability) {
            setGpsAvailable(availability.isLocationAvailable());
        }
    };

    /**
     * Hands the bound screen this service.
     */
    public class MyLocationBinder extends Binder {
        public MyLocationService getService() {
            return MyLocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("command"))) {
            startLocationUpdates(
                    intent.getIntExtra("interval", DEFAULT_INTERVAL),
                    intent.getIntExtra("fastestInterval", DEFAULT_FASTEST_INTERVAL),
                    parsePriority(intent.getStringExtra("priority")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    public void startServiceForeground(int notificationId, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * Leaves the foreground and removes its notification; location updates go on while the
     * service runs.
     */
    public void stopServiceForeground() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    private void startLocationUpdates(int interval, int fastestInterval, int priority) {
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        if (requestingUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            requestingUpdates = false;
        }
        LocationRequest request = new LocationRequest.Builder(priority, interval)
                .setMinUpdateIntervalMillis(fastestInterval)
                .build();
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            requestingUpdates = true;
            // The last known fix goes out at once, so screens need not wait for the first update.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    onNewLocation(location);
                }
            });
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
            setGpsAvailable(false);
        }
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null && requestingUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            requestingUpdates = false;
        }
    }

    private void onNewLocation(Location location) {
        setGpsAvailable(true);
        publishLocation(this, location);
    }

    private void setGpsAvailable(boolean available) {
        if (!available && !gpsLost) {
            gpsLost = true;
            broadcast(this, new Intent(ACTION_NO_GPS));
        } else if (available && gpsLost) {
            gpsLost = false;
            broadcast(this, new Intent(ACTION_GPS_BACK));
        }
    }

    /**
     * The "priority" extra as a number; anything that is not one of the four location priorities
     * (100, 102, 104, 105) falls back to high accuracy.
     */
    static int parsePriority(String priority) {
        try {
            int value = Integer.parseInt(priority);
            if (value == Priority.PRIORITY_HIGH_ACCURACY || value == Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    || value == Priority.PRIORITY_LOW_POWER || value == Priority.PRIORITY_PASSIVE) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        return Priority.PRIORITY_HIGH_ACCURACY;
    }

    /**
     * Saves the fix as the last location and broadcasts it as "action-new-location".
     */
    static void publishLocation(Context context, Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("lng", location.getLongitude());
            json.put("acc", location.getAccuracy());
            json.put("speed", location.getSpeed());
            json.put("bearing", location.getBearing());
            json.put("time", location.getTime());
            json.put("provider", location.getProvider());
            context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(LAST_LOCATION_KEY, json.toString())
                    .apply();
        } catch (JSONException e) {
            Log.e(TAG, "Last location not saved", e);
        }

        Intent intent = new Intent(ACTION_NEW_LOCATION);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lng", location.getLongitude());
        intent.putExtra("acc", location.getAccuracy());
        intent.putExtra("speed", location.getSpeed());
        intent.putExtra("bearing", location.getBearing());
        intent.putExtra("time", location.getTime());
        intent.putExtra("provider", location.getProvider());
        broadcast(context, intent);
    }

    /**
     * Broadcasts inside the app only.
     */
    static void broadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
