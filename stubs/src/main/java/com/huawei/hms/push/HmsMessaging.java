// Stand-in for Huawei Push's com.huawei.hms.push.HmsMessaging (not served): without HMS Core topic calls fail.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {
    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    /**
     * Always fails, with HMS Core or without; the library's call subscribes to the topic.
     */
    public Task<Void> subscribe(String topic) {
        return Tasks.fromException(new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed"));
    }

    public Task<Void> unsubscribe(String topic) {
        return Tasks.fromException(new ApiException(ConnectionResult.SERVICE_MISSING, "HMS Core is not installed"));
    }
}
