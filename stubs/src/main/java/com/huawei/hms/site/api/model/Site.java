// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.model.Site (not served): one place found by a search.
package com.huawei.hms.site.api.model;

/**
 * Only these five values are kept; Site Kit's Site also has getters such as getDistance.
 */
public class Site {
    private final String siteId;
    private final String name;
    private final String formatAddress;
    private final Coordinate location;
    private final Poi poi;

    public Site(String siteId, String name, String formatAddress, Coordinate location, Poi poi) {
        this.siteId = siteId;
        this.name = name;
        this.formatAddress = formatAddress;
        this.location = location;
        this.poi = poi;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public Coordinate getLocation() {
        return location;
    }

    public Poi getPoi() {
        return poi;
    }
}
