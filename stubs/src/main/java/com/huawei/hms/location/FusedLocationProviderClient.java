// Stand-in for Huawei Location Kit's com.huawei.hms.location.FusedLocationProviderClient (not served): without
// HMS Core no location comes; each call fails with an ApiException.
package com.huawei.hms.location;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.common.ApiException;

public class FusedLocationProviderClient {
    FusedLocationProviderClient() {
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return Tasks.fromException(missing());
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return Tasks.fromException(missing());
    }

    public Task<Location> getLastLocation() {
        return Tasks.fromException(missing());
    }

    private static ApiException missing() {
        return new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed");
    }
}
