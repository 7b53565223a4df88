// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.SearchService (not served).
package com.huawei.hms.site.api;

import com.huawei.hms.site.api.model.QueryAutocompleteRequest;
import com.huawei.hms.site.api.model.QueryAutocompleteResponse;

public interface SearchService {
    void queryAutocomplete(QueryAutocompleteRequest request, SearchResultListener<QueryAutocompleteResponse> listener);
}
