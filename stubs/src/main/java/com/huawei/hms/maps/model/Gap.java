// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.Gap (not served).
package com.huawei.hms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
