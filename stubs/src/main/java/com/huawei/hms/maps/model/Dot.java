// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.Dot (not served).
package com.huawei.hms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
