// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.model.Poi (not served).
package com.huawei.hms.site.api.model;

public class Poi {
    private final String[] poiTypes;

    public Poi(String[] poiTypes) {
        this.poiTypes = poiTypes;
    }

    public String[] getPoiTypes() {
        return poiTypes;
    }
}
