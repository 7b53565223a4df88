// Stand-in for Huawei Location Kit's com.huawei.hms.location.SettingsClient (not served): without HMS Core the
// settings check fails with an ApiException.
package com.huawei.hms.location;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.common.ApiException;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.fromException(new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed"));
    }
}
