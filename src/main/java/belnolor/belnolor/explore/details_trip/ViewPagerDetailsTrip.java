/*
 * A ViewPager adapter that builds one page per route, showing the agency name, an icon for the
 * route's first vehicle type, the route name on the route's color, and a vertical list of the
 * route's stops. When a listener is given and a last known location exists, the stop closest to
 * that location is found by straight distance, and the first stop in the list sharing its name is
 * flagged as nearest. The stop adapter's callback passes the page position, the item index and
 * that flag on to the listener. Without a listener the callback is null. Each page view is added
 * to the container by instantiateItem, removed by destroyItem, and serves as its own key in
 * isViewFromObject.
 */
package belnolor.belnolor.explore.details_trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.StopMapDetails_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.trip_details_scheduled_trip.TripDetailsListener;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.Utils;

public class ViewPagerDetailsTrip extends PagerAdapter {

    private Context context;
    private List<ActivityOptionsRoutes_DTO> routes;
    private String agencyName;
    private TripDetailsListener stopsListener;
    /**
     * Overwritten by every instantiateItem call, so it holds the stop adapter of the most recently
     * built page, which need not be the page on screen.
     */
    private RecyclerView.Adapter mAdapter;

    public ViewPagerDetailsTrip(Context context, List<ActivityOptionsRoutes_DTO> routes, String agencyName, TripDetailsListener stopsListener) {
        this.context = context;
        this.routes = routes;
        this.agencyName = agencyName;
        this.stopsListener = stopsListener;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the view is attached by hand further down, just before it is
        // returned.
        View layout = inflater.inflate(R.layout.adapter_details_trip, null);

        RecyclerView routeRV5 = layout.findViewById(R.id.routeRV5);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                context, RecyclerView.VERTICAL, false);
        routeRV5.setLayoutManager(linearLayoutManager);

        TextView nameAgency = layout.findViewById(R.id.nameAgency);
        nameAgency.setText(agencyName);


        ImageView iconTransport = layout.findViewById(R.id.iconTranport);
        // Only the first vehicle chooses the icon, so the vehicle list must not be empty; a
        // vehicle type with no case here keeps the layout's default image.
        switch (routes.get(position).getVehicles().get(0)) {
            case BUS:
                iconTransport.setImageResource(R.mipmap.bus_purple);
                break;
            case TRAIN:
                iconTransport.setImageResource(R.mipmap.train_purple);
                break;
            case CAR:
                iconTransport.setImageResource(R.mipmap.car_purple);
                break;
            case TRAM:
                iconTransport.setImageResource(R.mipmap.tram_purple);
                break;
            case FERRY:
                iconTransport.setImageResource(R.mipmap.ferry_purple);
                break;
            case SUBWAY:
                iconTransport.setImageResource(R.mipmap.metro_purple);
                break;
            case FUNICULAR:
                iconTransport.setImageResource(R.mipmap.funicular_purple);
                break;
        }

        TextView serviceAgency = layout.findViewById(R.id.serviceAgency);
        serviceAgency.setText(routes.get(position).getName());
        serviceAgency.setBackgroundColor(routes.get(position).getColor());

        // The nearest-stop search runs only when there is both a listener and a last location;
        // otherwise nearestStop stays null and no stop is flagged.
        MyLocation lastLocation = Utils.getLastLocation(context,false);
        ActivityStop_DTO nearestStop = null;
        if(stopsListener != null && lastLocation != null){
            nearestStop = getNearestStop(lastLocation,position);
        }

        // Only the first stop matching the nearest stop's name is flagged as nearest
        List<StopMapDetails_DTO> listStops = new ArrayList<>();
        // Stops are matched by name, not identity: with stops named A, B, A and the nearest being
        // the second A (index 2), index 0 is flagged and index 2 is not.
        boolean nearestEncountered = false;
        for (int i = 0;i < routes.get(position).getUsedStops().size();i++) {
            boolean isNearest = false;
            if(nearestStop != null && nearestStop.getName().equals(routes.get(position).getUsedStops().get(i).getName())){
                isNearest = true;
            }
            listStops.add(new StopMapDetails_DTO(routes.get(position).getUsedStops().get(i), (!nearestEncountered && isNearest) ));

            if(isNearest && !nearestEncountered){
                nearestEncountered = true;
            }
        }
        // The lambda captures position and listStops, so each page reports its own route index and
        // looks up the flag for the item index it receives.
        mAdapter = new AdapterDetailsTrip(listStops,routes.get(position).getColor(),stopsListener != null ? (item) -> {
            stopsListener.showStopDetails(position,item,listStops.get(item).isNearest());
        } : null);
        routeRV5.setAdapter(mAdapter);

        container.addView(layout);
        return layout;
    }

    /**
     * Starts with the first used stop as the candidate and replaces it only on a strictly smaller
     * distance, so ties keep the earlier stop; e.g. distances 120, 80, 80 return the second stop.
     * The stop list must not be empty.
     */
    private ActivityStop_DTO getNearestStop(MyLocation lastLocation, int position) {
        ActivityStop_DTO nearestStop = routes.get(position).getUsedStops().get(0);
        double distToBeat = lastLocation.distanceTo(Utils.parseLatLngToLocation(nearestStop.getCoordinates()));

        for(ActivityStop_DTO stop: routes.get(position).getUsedStops()){
            double dist = lastLocation.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates()));

            if(dist < distToBeat) {
                nearestStop = stop;
                distToBeat = dist;
            }
        }
        return nearestStop;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }
}
