package belnolor.belnolor.travels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

/**
 * Shows one past trip of the history: its map with the route travelled, the date, origin,
 * destination and price. The trip comes as JSON under PREVIOUS_ROUTE_EXTRA. The map's callbacks
 * go to the host activity (a PickMapListener), which calls loadMapStyle once the map is ready and
 * drawPreviousTripRoute once it has loaded.
 */
public class PreviousTripFragment extends Fragment {

    public static final String PREVIOUS_ROUTE_EXTRA = "previousRouteExtra";

    private SavedRoute_DTO route;
    private PickMapFragment mapFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(PREVIOUS_ROUTE_EXTRA)) {
            try {
                final JSONObject json = new JSONObject(getArguments().getString(PREVIOUS_ROUTE_EXTRA));
                route = new SavedRoute_DTO() {{
                    decode(json);
                }};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_previous_trip, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.arrow_back_purple_eva);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        // Google Play services first; the Huawei map only when they are missing.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
        }
        if (mapFragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        }

        if (route != null) {
            ((TextView) view.findViewById(R.id.fromTV)).setText(route.getTripFrom());
            ((TextView) view.findViewById(R.id.toTV)).setText(route.getTripTo());

            TextView dateTV = view.findViewById(R.id.dateTV);
            if (route.getDepartureTime() != null && route.getDepartureTime().getDateWithTz() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(route.getDepartureTime().getTimezone()));
                dateTV.setText(sdf.format(route.getDepartureTime().getDateWithTz()));
            }

            // Same rule as the history list: a credit name replaces the amount, and -1 means no
            // price; amounts are in cents.
            TextView priceTV = view.findViewById(R.id.priceTV);
            if (route.getCreditName() != null) {
                priceTV.setText(route.getCreditName());
            } else if (route.getPrice() != -1.0) {
                NumberFormat nf = CurrencyUtils.setCurrency(route.getCurrency());
                priceTV.setText(nf.format(route.getPrice() / 100.0));
            } else {
                priceTV.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void loadMapStyle() {
        if (mapFragment != null && mapFragment.isAdded()) {
            mapFragment.loadMapStyle();
        }
    }

    public void drawPreviousTripRoute() {
        if (mapFragment != null && mapFragment.isAdded() && route != null) {
            mapFragment.drawPreviousTripRoute(route);
        }
    }
}
