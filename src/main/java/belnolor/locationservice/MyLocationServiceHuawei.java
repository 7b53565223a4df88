/*
 * Receives fixes from HMS Location Kit and republishes them through MyLocationService's static
 * helpers, so listeners get the same broadcasts and saved last location whichever service runs. A
 * start command goes through onStartCommand to startLocationUpdates. That method checks for HMS,
 * drops any running request and then registers the one callback. Fixes and availability reports
 * from that callback go through onNewLocation and setGpsAvailable, which share the gpsLost flag so
 * that lost and back broadcasts alternate. onDestroy removes the request, and a bound screen can
 * move the service in and out of the foreground.
 */
package belnolor.locationservice;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;

/**
 * The twin of {@link MyLocationService} for devices with Huawei Mobile Services: the same start
 * command, broadcasts and saved last location, with the updates coming from HMS Location Kit.
 * Without HMS on the device the service requests nothing and broadcasts nothing.
 */
public class MyLocationServiceHuawei extends Service {

    private static final String TAG = "MyLocationServiceHuawei";

    /**
     * Aliases of MyLocationService's keys, so a reader of the saved fix finds it in the same
     * preferences file under the same key whichever service wrote it.
     */
    public static final String LOCATION_PREFS = MyLocationService.LOCATION_PREFS;
    public static final String LAST_LOCATION_KEY = MyLocationService.LAST_LOCATION_KEY;

    private final IBinder binder = new MyLocationBinder();
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * True only between a successful requestLocationUpdates and its removal; it keeps the callback
     * from being removed on a client that never requested, or registered twice.
     */
    private boolean requestingUpdates = false;
    /**
     * Set when action-no-gps goes out and cleared when action-gps-back goes out, so each change is
     * broadcast once; three unavailable reports in a row give one broadcast.
     */
    private boolean gpsLost = false;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result is ignored rather than reported as a lost signal.
            if (locationResult == null) {
                return;
            }
            // A batch can carry several fixes; each is published in turn, one broadcast per fix.
            for (Location location : locationResult.getLocations()) {
                onNewLocation(location);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            // A null availability leaves gpsLost as it was.
            if (availability != null) {
                setGpsAvailable(availability.isLocationAvailable());
            }
        }
    };

    /**
     * Hands the bound screen this service.
     */
    public class MyLocationBinder extends Binder {
        public MyLocationServiceHuawei getService() {
            return MyLocationServiceHuawei.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other command leaves the current request untouched.
        if (intent != null && "start".equals(intent.getStringExtra("command"))) {
            // Missing extras fall back to 10000 ms and 5000 ms; a priority string outside the four
            // known values, such as "999" or null, becomes high accuracy (100).
            startLocationUpdates(
                    intent.getIntExtra("interval", MyLocationService.DEFAULT_INTERVAL),
                    intent.getIntExtra("fastestInterval", MyLocationService.DEFAULT_FASTEST_INTERVAL),
                    MyLocationService.parsePriority(intent.getStringExtra("priority")));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * From Android Q the location foreground type is passed; older versions take no type argument.
     */
    public void startServiceForeground(int notificationId, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * Removes the notification with the foreground state; the request made by startLocationUpdates
     * keeps running.
     */
    public void stopServiceForeground() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    private void startLocationUpdates(int interval, int fastestInterval, int priority) {
        // Without HMS the method returns before the client exists, so requestingUpdates stays
        // false, onDestroy has nothing to remove and no no-GPS broadcast is sent.
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Huawei Mobile Services missing: no location updates");
            return;
        }
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        // A new start command replaces the running request; removing it first keeps the single
        // callback from being registered twice with different settings.
        if (requestingUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            requestingUpdates = false;
        }
        LocationRequest request = LocationRequest.create()
                .setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priority);
        try {
            // Fixes are delivered on the main looper, the same thread onStartCommand runs on, so
            // gpsLost is not touched from two threads.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            requestingUpdates = true;
            // The last known fix goes through onNewLocation like any other, so it also clears a
            // lost state.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    onNewLocation(location);
                }
            });
        } catch (SecurityException e) {
            // Without location permission the request throws; listeners then get action-no-gps
            // once, and requestingUpdates stays false.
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

    /**
     * Any fix counts as proof that location works again, so the back broadcast goes out before the
     * fix itself.
     */
    private void onNewLocation(Location location) {
        setGpsAvailable(true);
        MyLocationService.publishLocation(this, location);
    }

    /**
     * Only changes are broadcast: lost after lost, or available after available, is silent.
     */
    private void setGpsAvailable(boolean available) {
        if (!available && !gpsLost) {
            gpsLost = true;
            MyLocationService.broadcast(this, new Intent(MyLocationService.ACTION_NO_GPS));
        } else if (available && gpsLost) {
            gpsLost = false;
            MyLocationService.broadcast(this, new Intent(MyLocationService.ACTION_GPS_BACK));
        }
    }
}
