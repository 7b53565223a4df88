// Stand-in for Huawei Map Kit's com.huawei.hms.maps.SupportMapFragment (not served): as on a device without HMS
// Core, the map is never made, so getMapAsync never calls back.
package com.huawei.hms.maps;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
    }
}
