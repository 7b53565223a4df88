// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.SearchServiceFactory (not served): without HMS Core every
// search answers with an error, on the main thread.
package com.huawei.hms.site.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.site.api.model.SearchStatus;

public final class SearchServiceFactory {
    private SearchServiceFactory() {
    }

    public static SearchService create(Context context, String apiKey) {
        return (request, listener) -> new Handler(Looper.getMainLooper()).post(() ->
                listener.onSearchError(new SearchStatus(String.valueOf(ConnectionResult.SERVICE_MISSING))));
    }
}
