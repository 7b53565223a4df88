// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.SearchResultListener (not served).
package com.huawei.hms.site.api;

import com.huawei.hms.site.api.model.SearchStatus;

public interface SearchResultListener<T> {
    void onSearchResult(T result);

    void onSearchError(SearchStatus status);
}
