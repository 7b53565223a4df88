// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.PatternItem (not served): one piece of a dashed line.
package com.huawei.hms.maps.model;

public class PatternItem {
    final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
