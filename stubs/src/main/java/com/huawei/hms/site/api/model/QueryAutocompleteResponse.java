// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.model.QueryAutocompleteResponse (not served).
package com.huawei.hms.site.api.model;

public class QueryAutocompleteResponse {
    private final Site[] sites;

    public QueryAutocompleteResponse(Site[] sites) {
        this.sites = sites;
    }

    public Site[] getSites() {
        return sites;
    }
}
