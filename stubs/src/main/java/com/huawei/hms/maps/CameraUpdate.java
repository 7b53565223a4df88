// Stand-in for Huawei Map Kit's com.huawei.hms.maps.CameraUpdate (not served): a camera move, from the current
// position to the next.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition from(CameraPosition current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
