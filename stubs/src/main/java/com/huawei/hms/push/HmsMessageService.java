// Stand-in for Huawei Push's com.huawei.hms.push.HmsMessageService (not served): the service that receives push
// tokens and messages; without HMS Core nothing is delivered to it.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
