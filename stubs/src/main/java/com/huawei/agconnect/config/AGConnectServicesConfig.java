// Stand-in for Huawei AGConnect's com.huawei.agconnect.config.AGConnectServicesConfig (not served): the app ships no
// agconnect-services.json, so no key has a value.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    private AGConnectServicesConfig() {
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return null;
    }
}
