// Stand-in for Huawei Site Kit's com.huawei.hms.site.api.model.QueryAutocompleteRequest (not served).
package com.huawei.hms.site.api.model;

/**
 * Only the query, location and radius are kept; Site Kit's request also takes a language.
 */
public class QueryAutocompleteRequest {
    private String query;
    private Coordinate location;
    private Integer radius;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Coordinate getLocation() {
        return location;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }
}
