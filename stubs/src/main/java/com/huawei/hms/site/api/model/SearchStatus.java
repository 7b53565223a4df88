// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.model.SearchStatus (not served).
package com.huawei.hms.site.api.model;

public class SearchStatus {
    private final String errorCode;

    public SearchStatus(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
