package belnolor.belnolor.home.trip;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.TripViewPager;

/**
 * Shows a trip as pager tabs, where each leg owns one or two tabs. It keeps the map, the
 * compass/target buttons, the realtime banner and the gate/validation views in line with the
 * selected tab and the navigation state.
 */
public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener, EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener {
    private static String TAG = "TripActivity";
    private TripNavigation_DAL navigationDal;
    private Route_DTO route;
    private TabLayout tabLayout;
    private FrameLayout openGateLayout;
    private List<RouteStop_DTO> stops = new ArrayList<>();
    /**
     * Maps a tab position to the leg index it shows.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    /**
     * Maps a leg index to its tab positions, in order. When a leg has two tabs, index 1 is the one
     * used after leaving the station.
     */
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();
    /**
     * Tab positions drawn with the inactive icon.
     */
    private List<Integer> disabledFragments = new ArrayList<>();
    /**
     * Stays -1 until a tab is selected while the map is loaded.
     */
    private int tabPosition = -1;
    private boolean tabSwipe = false;
    private boolean showingLegRealtime = false;
    private TrackUserState previousButtonState = TrackUserState.FOLLOW;
    private TrackUserState buttonState = TrackUserState.FOLLOW;
    private boolean isMapLoaded = false;
    private int currentLeg = 0;
    PickMapFragment mapFragment;
    private ImageView compassIV, targetIV;
    private TextView validateTV, validateQRTV;
    private ImageView validateIV, validateQRIV;
    private ImageView realTimeTransportIV;
    RouteVehicle_DTO.VehicleType typeTransport;
    private TripViewPager viewPager;
    private MainPagerAdapter adapter;
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private LinearLayout realTimeLayout;
    private TextView realTimeTV, openGateTV;

    protected enum TrackUserState {
        FOLLOW,
        FIXEDNORTH,
        NOTFOLLOWING
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Map, button and realtime updates wait for the map. The icon and gate checks below run
        // either way.
        if (isMapLoaded) {
            tabSwipe = true;
            if (route.getTickets() != null) {
                validateIV.setVisibility(hasInspectionForLeg(tabsLegMap.get(tab.getPosition())) ? View.VISIBLE : View.GONE);
                validateQRIV.setVisibility(hasValidateQRForLeg(tabsLegMap.get(tab.getPosition())) ? View.VISIBLE : View.GONE);
                if (hasInspectionForLeg(tabsLegMap.get(tab.getPosition()))) {
                    if (currentLeg == tabsLegMap.get(tab.getPosition())) {
                        validateTV.setVisibility(View.VISIBLE);
                    } else {
                        validateTV.setVisibility(View.GONE);
                    }
                } else {
                    validateTV.setVisibility(View.GONE);
                }
                if (hasValidateQRForLeg(tabsLegMap.get(tab.getPosition()))) {
                    if (currentLeg == tabsLegMap.get(tab.getPosition())) {
                        validateQRTV.setVisibility(View.VISIBLE);
                    } else {
                        validateQRTV.setVisibility(View.GONE);
                    }
                } else {
                    validateQRTV.setVisibility(View.GONE);
                }
                checkForOpenGateLayout();
            } else {
                openGateLayout.setVisibility(View.GONE);
            }

            tabPosition = tab.getPosition();
            if (adapter.getItem(tab.getPosition()) instanceof WaitLegFragment) {
                WaitLegFragment fragment = ((WaitLegFragment) adapter.getItem(tab.getPosition()));
                if (fragment.getLegIndex() == currentLeg) {
                    if (legFragmentsCreated.get(tab.getPosition()) && WaitLegFragment.isFragmentVisible()) {
                        // The banner shows the current leg's own departure only for a non-walking
                        // leg with a realtime recommended departure. Otherwise -1 is passed, which
                        // leaves the banner untouched.
                        iconRealtimeMap(route.getLegs().get(currentLeg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(currentLeg).getRecommendedTransitDetails() != null && route.getLegs().get(currentLeg).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null ? currentLeg : -1);
                    }
                } else if (tab.getPosition() > 0 && adapter.getItem(tab.getPosition() - 1) instanceof MovingLegFragment) {
                    if (((MovingLegFragment) adapter.getItem(tab.getPosition() - 1)).getLegIndex() == currentLeg) {
                        if (legFragmentsCreated.get(tab.getPosition()) && WaitLegFragment.isFragmentVisible()) {
                            iconRealtimeMap(route.getLegs().get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().size() > currentLeg + 1 && route.getLegs().get(currentLeg + 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails() != null && route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null ? currentLeg + 1 : -1);
                        }
                    }
                } else if (fragment.getLegIndex() != currentLeg) {
                    realTimeLayout.setVisibility(View.GONE);
                }
            } else if ((tab.getPosition() + 1) < legs.size()) {
                if ((adapter.getItem(tab.getPosition()) instanceof MovingLegFragment) && adapter.getItem(tab.getPosition() + 1) instanceof WaitLegFragment) {
                    MovingLegFragment fragment = ((MovingLegFragment) adapter.getItem(tab.getPosition()));
                    if (fragment.getLegIndex() == currentLeg) {
                        if (route.getTickets() != null) {
                            // In transitStopUpdate the same argument is true when no gate applies,
                            // so false here is the gate-present case for the next leg's departure.
                            if (hasGateOnDepartureStop(tabsLegMap.get(tab.getPosition() + 1))) {
                                hideShowView(openGateLayout, false);
                            }
                            validateIV.setVisibility(hasInspectionForLeg(tabsLegMap.get(tab.getPosition() + 1)) ? View.VISIBLE : View.GONE);
                            validateQRIV.setVisibility(hasValidateQRForLeg(tabsLegMap.get(tab.getPosition() + 1)) ? View.VISIBLE : View.GONE);
                        }
                        if (legFragmentsCreated.get(tab.getPosition()) && fragment.isMovingFragment()) {
                            iconRealtimeMap(route.getLegs().get(currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().size() > currentLeg + 1 && route.getLegs().get(currentLeg + 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails() != null && route.getLegs().get(currentLeg + 1).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null ? currentLeg + 1 : -1);
                        }
                    }
                }
            } else {
                if ((adapter.getItem(tab.getPosition()) instanceof MovingLegFragment)) {
                    realTimeLayout.setVisibility(View.GONE);
                }
            }
            // Any tab selection while tracking stops tracking. The prior state is kept so the
            // compass button can restore it.
            targetIV.setVisibility(View.VISIBLE);
            if (this.buttonState.equals(TrackUserState.FOLLOW)) {
                this.previousButtonState = this.buttonState;
                this.buttonState = TrackUserState.NOTFOLLOWING;
                mapFragment.updateState(2);
            } else if (this.buttonState.equals(TrackUserState.FIXEDNORTH)) {
                this.previousButtonState = this.buttonState;
                this.buttonState = TrackUserState.NOTFOLLOWING;
                mapFragment.updateState(2);
            }
            mapFragment.show(tabsLegMap.get(tab.getPosition()), legs);
        }

        // Icon rule: a disabled tab gets the inactive icon, and position 0 or a position up to
        // disabledFragments.size() gets the current icon. Only a higher position gets the enabled
        // icon. With two disabled tabs, positions 3 and above are enabled.
        if (disabledFragments.contains(tab.getPosition())) {
            tab.setIcon(R.drawable.layer_inactive_tab_selected);
            realTimeLayout.setVisibility(View.GONE);
        } else {
            if (tab.getPosition() == 0) {
                tab.setIcon(R.drawable.layer_current_tab_selected);
            } else if (tab.getPosition() > disabledFragments.size()) {
                tab.setIcon(R.drawable.layer_enabled_tab_selected);
            } else {
                tab.setIcon(R.drawable.layer_current_tab_selected);
            }
        }
        if (route.getTickets() != null && openGateLayout != null) {
            checkForOpenGateLayout();
        }
        if (openGateLayout != null) {
            checkForOpenGateLayout();
        }
        checkScrollingEnabled();

        // The listener is replaced on every selection and reads fields at click time, not at
        // selection time.
        compassIV.setOnClickListener(v -> {
            tabSwipe = false;
            this.targetIV.setVisibility(View.GONE);
            // Restoring FOLLOW recentres the map and jumps to the tab whose position equals
            // currentLeg.
            if (this.previousButtonState.equals(TrackUserState.FOLLOW)) {
                userLocationButtonAction();
                tabLayout.setScrollPosition(this.currentLeg, 0f, true);
                viewPager.setCurrentItem(this.currentLeg);
            } else if (this.previousButtonState.equals(TrackUserState.FIXEDNORTH)) {
                // Restoring FIXEDNORTH picks the leg's second tab once the station was left or a
                // stop has been passed. A leg with a single tab always uses its first.
                changeViewPagerToDefault(currentLeg, (legTabsMap.get(currentLeg).size() != 1 && (navigationDal.getTripStateDto().isLeftStation() || navigationDal.getTripStateDto().getLastStop() > 0)) ? 1 : 0);
                setButtonLayout();
                int position = legTabsMap.get(currentLeg).get(navigationDal.getTripStateDto().isLeftStation() || navigationDal.getTripStateDto().getLastStop() > 0 ? 1 : 0);
                tabLayout.setScrollPosition(position, 0f, true);
                viewPager.setCurrentItem(position);
            }
        });
        // Swiping back onto the current leg resumes following, but only if following was active
        // before. The pager must also be on the leg's only tab or its second tab.
        if (currentLeg == tabsLegMap.get(tab.getPosition()) && tabSwipe){
            if(targetIV != null) {
                targetIV.setVisibility(View.GONE);
            }
             if (previousButtonState.equals(TrackUserState.FOLLOW) && tabsLegMap.containsKey(viewPager.getCurrentItem()) && tabsLegMap.get(viewPager.getCurrentItem()) == currentLeg && (legTabsMap.get(currentLeg).size() == 1|| viewPager.getCurrentItem() == legTabsMap.get(currentLeg).get(1))) {
                userLocationButtonAction();
            }
        }
    }

    /**
     * cont is a leg index, or -1 for no change. The first departure whose realtime time is at most
     * 60 000 ms in the past is shown. A departure 30 s ago still counts, one 90 s ago does not. If
     * none qualifies, the banner is left as it was.
     */
    void iconRealtimeMap(int cont) {
        if (cont != -1) {
            for (int c = 0; c < route.getLegs().get(cont).getTransitDetailsList().size(); c++) {
                RouteTransitDetails_DTO rt = route.getLegs().get(cont).getTransitDetailsList().get(c);
                if (rt.getDepartureTime().getRealtime() != null && rt.getDepartureTime().getRealtime().getTime() > System.currentTimeMillis() - (60 * 1000)) {
                    RealtimeUtils.getRealtimeStatus(rt.getDepartureTime());
                    String timeReal = TimeUtils.getTimeForNextDepartureStopList(rt.getDepartureTime(), this, rt.getDepartureTime().getRealtime() != null);
                    // The vehicle icon comes from the leg's recommended details, not from the
                    // matched departure.
                    typeTransport = route.getLegs().get(cont).getRecommendedTransitDetails().getLine().getVehicle().getType();
                    iconTransport(typeTransport);

                    final AnimationDrawable nowAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.animation_realtime_default);
                    if (rt != null && rt.getVehiclePosition() != null) {
                        realTimeTV.setCompoundDrawablesWithIntrinsicBounds(nowAnimation, null, null, null);
                    } else {
                        realTimeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    // Started through post so the animation begins after the view has taken the
                    // drawable.
                    realTimeTV.post(nowAnimation::start);

                    realTimeTV.setText(timeReal);
                    // The banner becomes visible only while no leg-level realtime view is showing.
                    if (!this.showingLegRealtime) {
                        realTimeLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Vehicle types without a case leave the previous icon in place.
     */
    void iconTransport(RouteVehicle_DTO.VehicleType transport) {
        switch (transport) {
            case BUS:
                realTimeTransportIV.setImageResource(R.mipmap.bus_eva_purple);
                break;
            case CAR:
                realTimeTransportIV.setImageResource(R.mipmap.car_eva_purple);
                break;
            case FERRY:
                realTimeTransportIV.setImageResource(R.mipmap.ferry_eva_purple);
                break;
            case TRAIN:
                realTimeTransportIV.setImageResource(R.mipmap.train_eva_purple);
                break;
            case SUBWAY:
                realTimeTransportIV.setImageResource(R.mipmap.metro_eva_purple);
                break;
            case TRAM:
                realTimeTransportIV.setImageResource(R.mipmap.tram_eva_purple);
                break;
            case FUNICULAR:
                realTimeTransportIV.setImageResource(R.mipmap.funicular_eva_purple);
                break;
            default:
                break;
        }
    }

    /**
     * True when the first or the last used stop of a non-walking leg with recommended details has
     * a gate. An empty stop list gives false. Overwrites the stops field.
     */
    private boolean isLegHasGateOnDepartureOrArrival(int body) {
        if (navigationDal.getTripRoute().getLegs().get(body).getRecommendedTransitDetails() != null && navigationDal.getTripRoute().getLegs().get(body).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            stops = navigationDal.getTripRoute().getLegs().get(body).getRecommendedTransitDetails().getUsedStops();
            if (stops.size() > 0 && (stops.get(0).isHasGate() || stops.get(stops.size() - 1).isHasGate())){
                return true;
            }
        }
        return false;
    }

    /**
     * True when any used stop of a non-walking leg with recommended details has a gate. Overwrites
     * the stops field.
     */
    private boolean isLegHasGate(int body) {
        if (navigationDal.getTripRoute().getLegs().get(body).getRecommendedTransitDetails() != null && navigationDal.getTripRoute().getLegs().get(body).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            stops = navigationDal.getTripRoute().getLegs().get(body).getRecommendedTransitDetails().getUsedStops();
            for(int i=0; i<stops.size(); ++i){
                if (stops.get(i).isHasGate()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Same icon rule as onTabSelected, with the unselected drawables.
        if (disabledFragments.contains(tab.getPosition())) {
            tab.setIcon(R.drawable.layer_inactive_tab);
        } else {
            if (tab.getPosition() == 0) {
                tab.setIcon(R.drawable.layer_current_tab);
            } else if (tab.getPosition() > disabledFragments.size()) {
                tab.setIcon(R.drawable.layer_enabled_tab);
            } else {
                tab.setIcon(R.drawable.layer_current_tab);
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Same icon rule as onTabSelected.
        if (disabledFragments.contains(tab.getPosition())) {
            tab.setIcon(R.drawable.layer_inactive_tab_selected);
        } else {
            if (tab.getPosition() == 0) {
                tab.setIcon(R.drawable.layer_current_tab_selected);
            } else if (tab.getPosition() > disabledFragments.size()) {
                tab.setIcon(R.drawable.layer_enabled_tab_selected);
            } else {
                tab.setIcon(R.drawable.layer_current_tab_selected);
            }
        }
    }

    @Override
    public void transitStopUpdate(boolean started) {
        validatePosition();
        Log.d(TAG, "Transit Stop Update");
        // When navigation has moved to a leg other than the one on screen and a next page exists,
        // the pager advances one page after 100 ms and switches to FIXEDNORTH. The gate views are
        // then left for that later update.
        if (navigationDal.getTripStateDto().getLeg() != tabsLegMap.get(viewPager.getCurrentItem()) && adapter.getCount() > viewPager.getCurrentItem() + 1) {
            viewPager.postDelayed(() -> {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                setTrackUser(TrackUserState.FIXEDNORTH);
            }, 100);
            return;
        }
        if (route.getTickets() != null) {
            // A two-tab leg showing its moving tab hides the gate layout only if no used stop has
            // a gate. Otherwise the navigation state decides whether a gate must be opened.
            hideShowView(openGateLayout, legTabsMap.get(currentLeg).size() == 2 && adapter.getItem(viewPager.getCurrentItem()) instanceof MovingLegFragment ? !isLegHasGate(currentLeg) : !navigationDal.currentStateForNeedsToOpenGate());
            hideShowViewX(openGateTV, !navigationDal.currentStateForNeedsToOpenGate());
        }
    }
}
