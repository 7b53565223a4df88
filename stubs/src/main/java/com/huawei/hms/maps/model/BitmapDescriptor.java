// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.BitmapDescriptor (not served).
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
