// Stand-in for Huawei Push's com.huawei.hms.push.RemoteMessage (not served): a push message as a Bundle holding
// "from", "data" (JSON object text) and the notification's "title" and "body".
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getData() {
        return bundle.getString("data");
    }

    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject data = new JSONObject(getData() != null ? getData() : "{}");
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, data.getString(key));
            }
        } catch (JSONException e) {
            // no data
        }
        return map;
    }

    public Notification getNotification() {
        return bundle.containsKey("title") || bundle.containsKey("body") ? new Notification() : null;
    }

    /**
     * Only the title and body are read here; HMS's Notification has more getters, such as
     * getChannelId.
     */
    public class Notification {
        public String getTitle() {
            return bundle.getString("title");
        }

        public String getBody() {
            return bundle.getString("body");
        }
    }
}
