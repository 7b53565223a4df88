/*
 * Shows the app's pick map on an HMS Map Kit map and turns the host's requests into markers,
 * lines, polygons and camera moves. onCreateView builds an empty FrameLayout, onViewCreated mounts
 * a SupportMapFragment in it, and onMapReady stores the HuaweiMap, wires its events to mCallback
 * and then reports readiness. Until onMapReady runs, mMap is null and most drawing and camera
 * methods return early. Each kind of drawn object is kept in its own field or map, often mapped to
 * its DTO or index, so click listeners can resolve a tap back to data and each kind can be removed
 * alone. Legs drawn by drawLegs stay in drawnLegs with routeBounds and currentLegIndex, which
 * later redraws and camera fits reuse.
 */
package belnolor.belnolor.pickMaps;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.huawei.hms.maps.CameraUpdate;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.Dot;
import com.huawei.hms.maps.model.Gap;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.MapStyleOptions;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.PatternItem;
import com.huawei.hms.maps.model.Polygon;
import com.huawei.hms.maps.model.PolygonOptions;
import com.huawei.hms.maps.model.Polyline;
import com.huawei.hms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.dto.LocationZoom_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.dtos.OptionRoute_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.routesTime.CustomInfoWindowHuaweiMap;
import belnolor.belnolor.home.routes.dtos.BusInfo_DTO;
import belnolor.belnolor.home.routes.dtos.InfoWindowData_DTO;
import belnolor.belnolor.home.trip.CameraFocus;
import belnolor.belnolor.home.trip.TrackUserSettings;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

/**
 * PickMapFragment drawn on a Huawei map (an HMS Map Kit SupportMapFragment child), for devices
 * without Google Play services. Map events are passed to the host through PickMapListener; markers
 * are kept per kind so each kind can be cleared on its own.
 */
public class PickHuaweyMapFragment extends PickMapFragment implements OnMapReadyCallback {

    /**
     * Zoom for the first location fix, activity stops, showActivity and animateCameraSearchMap,
     * and the lowest zoom updateCamara allows.
     */
    private static final float DEFAULT_ZOOM = 16f;
    /**
     * Closer zoom used when a searched place is shown, by searchMapLatLngZoom and showSelection.
     */
    private static final float SEARCH_ZOOM = 17f;
    /**
     * Threshold for checkStopIntermediateStopsVisibility: the small stop dots along a trip show
     * only at this zoom or closer.
     */
    private static final float INTERMEDIATE_STOPS_ZOOM = 14f;
    /**
     * Line pattern for walking legs: a dot followed by a gap of 12, repeated along the polyline.
     */
    private static final List<PatternItem> WALK_PATTERN = Arrays.asList(new Dot(), new Gap(12));

    /**
     * Null until onMapReady; the null checks throughout guard calls made before the map exists.
     */
    private HuaweiMap mMap;
    /**
     * Cached camera zoom, refreshed by currentZoom on map load, on camera idle and whenever
     * getCurrentZoom is read.
     */
    private float zoom;
    /**
     * Starts as FOLLOW. It decides whether drawMyLocation pans to new fixes, whether getHeading
     * uses the compass heading, whether locationMapUpdate forces north up, and whether
     * degreesToNorth turns the camera.
     */
    private TrackUserState trackState = TrackUserState.FOLLOW;
    /**
     * Bottom map padding in pixels, pushed to the map only by applyPadding, so every change below
     * is followed by that call.
     */
    private int paddingBottom;
    /**
     * The padding saved while the bottom sheet is hidden, restored by setPadingBottomSheetState
     * when the sheet comes back.
     */
    private int lastPaddingBottom;
    /**
     * Legs whose index is below this value are drawn grey as already travelled; it is 0 for a new
     * route and is set from the live-trip progress.
     */
    private int currentLegIndex;

    /**
     * The point the user picked, set by a long press, a street tap or a search selection; the
     * drawSelectedPosition methods read it and removeMarker clears it.
     */
    private PickLatLng placeLocation;
    /**
     * Dot for the user's position outside a trip; arrowMarker is the trip marker and is preferred
     * over this one by animateCameraLiveTrip.
     */
    private Marker myLocationMarker;
    private Marker arrowMarker;
    private Marker selectedPositionMarker;
    /**
     * Name bubble of the selected stop, made by drawStopTrips. It is not in nearbyStopMarkers, so
     * onMarkerClicked resolves it separately, and showMarkerinMap puts the schedules window on it
     * before the selected place.
     */
    private Marker selectedStopInfoMarker;
    private Marker activityMarker;
    private Marker destinationMarker;
    /**
     * The single line drawn by drawBusTransitLeg; removeBusMarkers removes it together with the
     * bus markers.
     */
    private Polyline busLegPolyline;
    /**
     * Bounds of the last drawn route or leg set. It is null when there were no points, and
     * fitBounds then does nothing.
     */
    private LatLngBounds routeBounds;
    /**
     * Holds the list passed to drawLegs or reDrawReadjustedLeg by reference; drawPolyline,
     * drawTransitLeg and addMarker read it.
     */
    private List<RouteLeg_DTO> drawnLegs = new ArrayList<>();

    /**
     * Each nearby-stop marker mapped to its stop, so a tap can be turned back into the stop.
     */
    private final Map<Marker, NearbyStop_DTO> nearbyStopMarkers = new HashMap<>();
    private final Map<Marker, Micromobility_DTO> micromobilityMarkers = new HashMap<>();
    private final Map<Marker, EndRideInfo_DTO.Location> endRideMarkers = new HashMap<>();
    /**
     * Bus markers in drawing order; moveBusMarkers addresses them by position in this list.
     */
    private final List<Marker> busMarkers = new ArrayList<>();
    /**
     * Keys are trip positions in stopTrips, the leg number given to drawStopTransitLeg, or numLegs
     * plus an index into selectedRouteTripList for the other vehicles of the chosen trip.
     */
    private final Map<Integer, Marker> stopTripMarkers = new HashMap<>();
    /**
     * Trip lines keyed by the same leg number as their vehicle marker, so clearStopTripIndex
     * removes both together.
     */
    private final Map<Integer, Polyline> stopTripPolylines = new HashMap<>();
    private final List<Marker> intermediateStopMarkers = new ArrayList<>();
    /**
     * Each street polygon mapped to its street's index in the list given to drawStreets; a street
     * with several locations has several polygons with the same index.
     */
    private final Map<Polygon, Integer> streetPolygons = new HashMap<>();
    /**
     * Lines of each leg or route tab. A leg can have two lines, as the walked and remaining parts
     * in addCurrentWalkingLeg.
     */
    private final Map<Integer, List<Polyline>> legPolylines = new HashMap<>();
    /**
     * Reverse lookup from a drawn line to its leg or tab index, used by the polyline click
     * listener.
     */
    private final Map<Polyline, Integer> clickablePolylines = new HashMap<>();
    /**
     * Start-of-leg markers mapped to their leg index, reported when their info window is tapped.
     */
    private final Map<Marker, Integer> legMarkers = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code; its id is the container where onViewCreated places the child
        // map fragment.
        FrameLayout mapLayout = new FrameLayout(inflater.getContext());
        mapLayout.setId(R.id.pickMapLayout);
        return mapLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a configuration change the child fragment manager restores the earlier map
        // fragment, so it is looked up first and a new one is only added when none exists.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pickMapLayout);
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.pickMapLayout, supportMapFragment).commit();
        }
        // The map is delivered later through onMapReady; nothing can be drawn before then.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(HuaweiMap huaweiMap) {
        // The map may arrive after the fragment was removed; there is nothing to draw on then.
        if (!isAdded()) return;
        mMap = huaweiMap;
        // The built-in toolbar, compass and location button are turned off; the bearing is
        // reported to mCallback through updateCompass instead.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Only markers tagged with schedules get the schedules window; others get the default one.
        CustomInfoWindowHuaweiMap schedulesWindow = new CustomInfoWindowHuaweiMap(requireActivity());
        // When getInfoWindow returns null the map asks getInfoContents, which also returns null,
        // so a marker without schedule data gets the default window with its title and snippet.
        mMap.setInfoWindowAdapter(new HuaweiMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return marker.getTag() instanceof InfoWindowData_DTO ? schedulesWindow.getInfoWindow(marker) : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // The zoom is cached before the host is told the map has loaded, so a zoom read in
        // onMapLoaded is current.
        mMap.setOnMapLoadedCallback(() -> {
            currentZoom();
            if (mCallback != null) mCallback.onMapLoaded();
        });
        // The start reason is kept in lastCameraMoveReason, and the host is told whether a gesture
        // moved the camera.
        mMap.setOnCameraMoveStartedListener(reason -> {
            lastCameraMoveReason = reason;
            if (mCallback != null)
                mCallback.onCameraMove(reason == HuaweiMap.OnCameraMoveStartedListener.REASON_GESTURE);
        });
        // Sends the live bearing on every camera move frame, so a compass kept by the host turns
        // with the map.
        mMap.setOnCameraMoveListener(() -> {
            if (mCallback != null) mCallback.updateCompass(mMap.getCameraPosition().bearing);
        });
        // Zoom is cached again whenever the camera settles, which keeps getCurrentZoom cheap
        // between moves.
        mMap.setOnCameraIdleListener(() -> {
            currentZoom();
            if (mCallback != null) mCallback.onCameraIdle();
        });
        mMap.setOnMapClickListener(latLng -> {
            if (mCallback != null) mCallback.onMapClick();
        });
        // The pressed point is stored before the host is notified, so getPlaceLocation already
        // returns it inside onMapLongClick.
        mMap.setOnMapLongClickListener(latLng -> {
            placeLocation = toPick(latLng);
            if (mCallback != null) mCallback.onMapLongClick();
        });
        mMap.setOnMarkerClickListener(this::onMarkerClicked);
        // Only start-of-leg markers are in legMarkers; every other marker reports -1.
        mMap.setOnInfoWindowClickListener(marker -> {
            Integer leg = legMarkers.get(marker);
            if (mCallback != null) mCallback.onInfoWindowClick(leg != null ? leg : -1);
        });
        // Lines outside clickablePolylines, such as stop-trip and bus lines, are ignored.
        mMap.setOnPolylineClickListener(polyline -> {
            Integer index = clickablePolylines.get(polyline);
            if (index != null && mCallback != null) mCallback.onClickPolyline(index);
        });
        mMap.setOnPolygonClickListener(this::onStreetClicked);
        // Readiness is reported after all listeners and settings are in place, so the host calls
        // into a fully set up map.
        if (mCallback != null) mCallback.onMapReady();
    }

    /**
     * Stops, vehicles and end-ride places are handled here and report to the host; any other marker
     * gets the map's default behaviour (info window and centring).
     */
    private boolean onMarkerClicked(Marker marker) {
        // Returning false lets the map run its default: show the info window and centre on the
        // marker.
        if (mCallback == null) return false;
        NearbyStop_DTO stop = nearbyStopMarkers.get(marker);
        // The bubble resolves to nearbyStopId when set, otherwise to nearbyStopSelected, the same
        // order drawStopTrips uses to place it.
        if (marker.equals(selectedStopInfoMarker)) stop = nearbyStopId != null ? nearbyStopId : nearbyStopSelected;
        if (stop != null) {
            // The selected stop while one of its trips is shown goes back to the stop's trips.
            if (selectedStopTrip != null && marker.equals(selectedStopInfoMarker)) {
                mCallback.openStops();
            } else {
                nearbyStopSelected = stop;
                mCallback.showStopTrips(stop, false);
            }
            // Returning true consumes the tap, so the map neither opens an info window nor moves
            // the camera for stop markers.
            mCallback.onMarkerClick();
            return true;
        }
        Micromobility_DTO micro = micromobilityMarkers.get(marker);
        if (micro != null) {
            nearbyMicromobilitySelected = micro;
            // The tapped vehicle place goes fully opaque and every other one dims to 0.6; the
            // match is by object identity.
            for (Map.Entry<Marker, Micromobility_DTO> entry : micromobilityMarkers.entrySet())
                entry.getKey().setAlpha(entry.getValue() == micro ? 1f : 0.6f);
            mCallback.onClickMicromobility(micro);
            return true;
        }
        EndRideInfo_DTO.Location endLocation = endRideMarkers.get(marker);
        if (endLocation != null) {
            // The picked end-ride place is stored before the host is told, so it can read
            // endRideInfoSelected right away.
            endRideInfoSelected = endLocation;
            mCallback.onClickEndMicromobility(endLocation);
            return true;
        }
        // The host hears of the tap, but false keeps the map's own window and centring for this
        // marker.
        mCallback.onMarkerClick();
        return false;
    }

    /**
     * A tapped street zone counts as a long press in its middle, so the host picks that street.
     */
    private void onStreetClicked(Polygon polygon) {
        // Polygons not drawn by drawStreets are not in the map and are ignored.
        Integer index = streetPolygons.get(polygon);
        if (index == null || mCallback == null) return;
        Street_DTO street = mCallback.getStreet(index);
        // Only the first location's points set the centre, even when another polygon of the same
        // street was tapped. Streets without locations are ignored.
        if (street == null || street.getLocations().isEmpty()) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Street_DTO.Point point : street.getLocations().get(0).getPoints())
            builder.include(toLatLng(point.getLatLng()));
        // The centre of the points' bounding box becomes the picked place; for example, points at
        // (38.70, -9.42) and (38.72, -9.40) give (38.71, -9.41).
        placeLocation = toPick(builder.build().getCenter());
        mCallback.onMapLongClick();
    }

    //----------------------------------- helpers -----------------------------------

    private static LatLng toLatLng(PickLatLng p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    private static LatLng toLatLng(MyLocation l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    private static PickLatLng toPick(LatLng l) {
        return new PickLatLng(l.latitude, l.longitude);
    }

    private static int dp(float value) {
        // The pixel value from Utils is truncated to an int, so 5.9 px becomes 5.
        return (int) Utils.convertDpToPixel(value);
    }

    /**
     * Gives an empty list when the route polyline or its decoded points are null, so the size
     * checks in the callers simply skip drawing.
     */
    private static List<LatLng> points(belnolor.belnolor.routes.dto.Polyline polyline) {
        List<LatLng> result = new ArrayList<>();
        if (polyline != null && polyline.getDecodedPolyline() != null)
            for (PickLatLng p : polyline.getDecodedPolyline()) result.add(toLatLng(p));
        return result;
    }

    /**
     * Draws a drawable resource (bitmap or shape) into a marker icon.
     */
    private BitmapDescriptor icon(int resId, int sizeDp) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), resId);
        // At least one pixel, because Bitmap.createBitmap rejects a zero width or height.
        int size = Math.max(1, dp(sizeDp));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A missing drawable leaves a transparent bitmap, so the marker is added but invisible.
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * A round badge with a number, for vehicle counts and free docks.
     */
    private BitmapDescriptor countIcon(int count, int color) {
        // The badge is always 32 dp across; the number is drawn at 1/2.2 of that height.
        int size = Math.max(1, dp(32));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 2.2f);
        // The baseline is shifted by half of ascent plus descent (ascent is negative) to centre
        // the digits vertically. For example, on a 96 px badge with ascent -40 and descent 10, y =
        // 48 + 15 = 63.
        canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private int color(int colorRes) {
        return ContextCompat.getColor(requireContext(), colorRes);
    }

    /**
     * The current camera moved to target and turned to bearing, keeping zoom and tilt.
     */
    private CameraPosition cameraAt(LatLng target, float bearing) {
        // Keeping the current zoom and tilt means moveCamera and degreesToNorth only move and turn
        // the camera, without jumping in or out.
        CameraPosition current = mMap.getCameraPosition();
        return new CameraPosition.Builder().target(target).zoom(current.zoom).tilt(current.tilt).bearing(bearing).build();
    }

    private void animateTo(CameraUpdate update) {
        // Does nothing before the map is ready; callers do not check.
        if (mMap != null) mMap.animateCamera(update);
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        // A null bounds means there was nothing to frame, so the camera stays put; the padding is
        // in pixels around the bounds.
        if (mMap != null && bounds != null) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    private LatLngBounds boundsOf(List<LatLng> points) {
        // An empty list gives null instead of bounds, which fitBounds and the callers treat as
        // nothing to frame.
        if (points.isEmpty()) return null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng p : points) builder.include(p);
        return builder.build();
    }

    private void applyPadding() {
        // Only the bottom is padded, which lifts the visible centre and controls above the bottom
        // sheet or card.
        if (mMap != null) mMap.setPadding(0, 0, 0, paddingBottom);
    }

    private Marker placeMarker(Marker old, PickLatLng position, int iconRes, String title) {
        // The old marker is removed even when no new one can be added; the caller must store the
        // returned value, which is null when the map or position is missing.
        if (old != null) old.remove();
        if (mMap == null || position == null) return null;
        // The bottom-centre anchor puts the pin's tip on the location.
        return mMap.addMarker(new MarkerOptions().position(toLatLng(position)).title(title).icon(icon(iconRes, 36)).anchor(0.5f, 1f));
    }

    private Marker moveOrAdd(Marker marker, LatLng position, int iconRes, int sizeDp, float rotation) {
        // Without a map the existing marker is returned unchanged, so the caller's field keeps its
        // value.
        if (mMap == null) return marker;
        if (marker == null)
            return mMap.addMarker(new MarkerOptions().position(position).icon(icon(iconRes, sizeDp)).anchor(0.5f, 0.5f).flat(true).rotation(rotation));
        marker.setPosition(position);
        marker.setRotation(rotation);
        return marker;
    }

    /**
     * Moves a marker from where it is to the location over half a second.
     */
    private void slide(Marker marker, MyLocation location) {
        if (marker == null || location == null) return;
        // The start position is read once, so the slide runs in a straight line from where the
        // marker was when it began.
        LatLng start = marker.getPosition();
        LatLng end = toLatLng(location);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // Linear interpolation of both coordinates; at t = 0.5 the marker sits halfway between
            // the start and the fix.
            marker.setPosition(new LatLng(start.latitude + (end.latitude - start.latitude) * t,
                    start.longitude + (end.longitude - start.longitude) * t));
        });
        animator.start();
    }

    private void removeLegPolylines(int leg) {
        // The lines are dropped from both lookup maps and from the map, so no stale line can
        // report a click.
        List<Polyline> lines = legPolylines.remove(leg);
        if (lines != null) for (Polyline line : lines) {
            clickablePolylines.remove(line);
            line.remove();
        }
    }

    /**
     * Walking legs are dotted, other legs take their line colour; past legs are grey.
     */
    private void drawLeg(int index, RouteLeg_DTO leg, boolean past) {
        // Any earlier drawing of this leg goes first, so redrawing a leg never stacks lines.
        removeLegPolylines(index);
        if (mMap == null || leg == null) return;
        boolean walking = leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING;
        // Colour is chosen in order: past legs grey, then walking legs in the primary colour, then
        // the leg's own line colour.
        int lineColor = past ? color(R.color.basic_500) : (walking ? color(R.color.primary_500) : leg.getColor());
        addLegLine(index, points(leg.getPolyline()), lineColor, walking);
    }

    private void addLegLine(int index, List<LatLng> linePoints, int lineColor, boolean dotted) {
        // Fewer than two points make no line; nothing is recorded for the index.
        if (mMap == null || linePoints.size() < 2) return;
        // Dotted walking lines are 5 dp wide, solid ones 6 dp. All are clickable, so taps reach
        // the polyline listener.
        PolylineOptions options = new PolylineOptions().addAll(linePoints).color(lineColor).width(dp(dotted ? 5 : 6)).clickable(true);
        if (dotted) options.pattern(WALK_PATTERN);
        Polyline line = mMap.addPolyline(options);
        clickablePolylines.put(line, index);
        List<Polyline> lines = legPolylines.get(index);
        // Several lines can share one index; they are collected in a list per index.
        if (lines == null) legPolylines.put(index, lines = new ArrayList<>());
        lines.add(line);
    }

    /**
     * Draws every leg with start and end markers and keeps the bounds for later camera fits.
     */
    private void drawLegs(List<RouteLeg_DTO> legs) {
        // The keys are copied because removeLegPolylines changes legPolylines while the loop runs.
        for (Integer leg : new ArrayList<>(legPolylines.keySet())) removeLegPolylines(leg);
        for (Marker m : legMarkers.keySet()) m.remove();
        legMarkers.clear();
        // A null list is stored as an empty one, so drawnLegs is never null and addMarker can
        // check it safely.
        drawnLegs = legs != null ? legs : new ArrayList<>();
        List<LatLng> all = new ArrayList<>();
        for (int i = 0; i < drawnLegs.size(); i++) {
            RouteLeg_DTO leg = drawnLegs.get(i);
            // With currentLegIndex 2, legs 0 and 1 are grey and the rest keep their colours.
            drawLeg(i, leg, i < currentLegIndex);
            all.addAll(points(leg.getPolyline()));
            // Each leg with a start point gets a small white dot titled with its short
            // description, mapped to the leg for info-window taps.
            if (mMap != null && leg.getFrom() != null) {
                Marker m = mMap.addMarker(new MarkerOptions().position(toLatLng(leg.getFrom())).icon(icon(R.drawable.shape_circle_white, 12)).anchor(0.5f, 0.5f).title(leg.getShortDescription()));
                legMarkers.put(m, i);
            }
        }
        // Places the destination pin at the last leg's end, or removes it when there are no legs.
        addMarker();
        // The bounds cover every point of every leg, ready for fitBounds calls that come later.
        routeBounds = boundsOf(all);
    }

    //----------------------------------- camera and state -----------------------------------

    @Override
    public PickLatLng getMapCenter() {
        // The position under the camera centre, or null before the map is ready.
        return mMap == null ? null : toPick(mMap.getCameraPosition().target);
    }

    @Override
    public float getCurrentZoom() {
        // The zoom is refreshed before returning, so the value is current even mid-gesture.
        currentZoom();
        return zoom;
    }

    @Override
    public void currentZoom() {
        if (mMap != null) zoom = mMap.getCameraPosition().zoom;
    }

    @Override
    public PickMapType getPickMapType() {
        return PickMapType.HUAWEY_MAP;
    }

    @Override
    public PickLatLngBounds getPickLatLngBounds() {
        if (mMap == null) return null;
        // The visible region is converted to the app's own bounds type, corner by corner.
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        return new PickLatLngBounds(toPick(bounds.northeast), toPick(bounds.southwest));
    }

    @Override
    public void setMapPadding(CoordinatorLayout.Behavior bottomSheetBehavior, int peek) {
        // The behaviour argument is not read; only the peek height becomes the bottom padding.
        paddingBottom = peek;
        applyPadding();
    }

    @Override
    public void setMapPaddingBottom(int peekHeight) {
        paddingBottom = peekHeight;
        applyPadding();
    }

    /**
     * Keeps the selected place clear of a card of the given height.
     */
    @Override
    public void setPadingMap(int heightMapThreshold) {
        paddingBottom = heightMapThreshold;
        applyPadding();
        // With the new padding, panning to the pin moves it into the free area above the card.
        if (selectedPositionMarker != null) animateTo(CameraUpdateFactory.newLatLng(selectedPositionMarker.getPosition()));
    }

    /**
     * A hidden sheet frees the bottom of the map; any other state restores the last padding.
     */
    @Override
    public void setPadingBottomSheetState(int state) {
        // For example, with 300 px padding, hiding the sheet stores 300 and clears the padding;
        // showing it again restores 300. Padding that is not zero is left as it is.
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            lastPaddingBottom = paddingBottom;
            paddingBottom = 0;
        } else if (paddingBottom == 0) {
            paddingBottom = lastPaddingBottom;
        }
        applyPadding();
    }

    @Override
    public void goToLocationWithZoom(LocationZoom_DTO location) {
        // Ignored when the location is missing; otherwise the camera flies to it at the given
        // zoom.
        if (location != null && location.getLocation() != null)
            animateTo(CameraUpdateFactory.newLatLngZoom(toLatLng(location.getLocation()), location.getZoom()));
    }

    @Override
    public void setZoomControlsEnabled() {
        if (mMap != null) mMap.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void setMyLocationEnabled() {
        // The blue dot is enabled only when fine location permission has been granted; otherwise
        // nothing changes.
        if (mMap != null && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mMap.setMyLocationEnabled(true);
    }

    @Override
    public void setAllGestures(boolean value) {
        if (mMap != null) mMap.getUiSettings().setAllGesturesEnabled(value);
    }

    @Override
    public void setCascaisBounds(PickLatLng southWest, PickLatLng northEast) {
        // Limits where the camera centre may go to the box between the two corners; the user can
        // still zoom and pan inside it.
        if (mMap != null)
            mMap.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder().include(toLatLng(southWest)).include(toLatLng(northEast)).build());
    }

    @Override
    public void loadMapStyleHome() {
        // The home screen uses the same raw style resource as the other screens.
        loadMapStyle();
    }

    @Override
    public void loadMapStyle() {
        if (mMap != null) mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_style));
    }

    @Override
    public void loadMapStyleDefault() {
        // A null style returns the map to its default look.
        if (mMap != null) mMap.setMapStyle(null);
    }

    @Override
    public void updateButtonState(TrackUserState state) {
        trackState = state;
    }

    /**
     * 0 follows the user, 1 follows with north up, 2 stops following.
     */
    @Override
    public void updateState(int state) {
        // Any value other than 0 or 1, such as 5, means not following.
        trackState = state == 0 ? TrackUserState.FOLLOW : state == 1 ? TrackUserState.FIXEDNORTH : TrackUserState.NOTFOLLOWING;
    }

    @Override
    public void updateCamara(float bearing, int heightMapThreshold, MyLocation myLocation) {
        if (mMap == null || myLocation == null) return;
        CameraPosition position = new CameraPosition.Builder().target(toLatLng(myLocation))
                .zoom(Math.max(mMap.getCameraPosition().zoom, DEFAULT_ZOOM)).bearing(bearing).build();
        // heightMapThreshold is used as the animation length in milliseconds, at least 1.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), Math.max(1, heightMapThreshold), null);
    }

    @Override
    public void moveCamera(float mHeading, MyLocation mMyLocation) {
        if (mMap == null || mMyLocation == null) return;
        // Instant move to the user, turned to mHeading, keeping the current zoom and tilt.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraAt(toLatLng(mMyLocation), mHeading)));
    }

    @Override
    public void getHeading(float mHeading, TrackUserSettings userSettings, MyLocation myLocation) {
        if (mMap == null || myLocation == null) return;
        // The compass heading is used only while following with the HEADING mode; in any other
        // case the map turns north up.
        float bearing = trackState == TrackUserState.FOLLOW && userSettings.followHeading == TrackUserSettings.TrackUserHeadingMode.HEADING ? mHeading : 0f;
        animateTo(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(toLatLng(myLocation))
                .zoom(userSettings.focus.getZoom()).bearing(bearing).tilt((float) userSettings.viewingAngle).build()));
        // The host's compass gets the same bearing the camera was given.
        if (mCallback != null) mCallback.updateCompass(bearing);
    }

    @Override
    public void locationMapUpdate(TrackUserSettings userTrack, MyLocation myLocation) {
        if (mMap == null || myLocation == null) return;
        // COURSE mode turns the map to the direction of travel from the fix; other modes keep the
        // map's current bearing.
        float bearing = userTrack.followHeading == TrackUserSettings.TrackUserHeadingMode.COURSE ? myLocation.getBearing() : mMap.getCameraPosition().bearing;
        // North-up tracking overrides both choices.
        if (trackState == TrackUserState.FIXEDNORTH) bearing = 0f;
        animateTo(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(toLatLng(myLocation))
                .zoom(userTrack.focus.getZoom()).bearing(bearing).tilt((float) userTrack.viewingAngle).build()));
    }

    @Override
    public void degreesToNorth(boolean fixedNorth, int heightMapThreshold, float mHeading, MyLocation myLocation, boolean animate) {
        // The trip arrow always turns to the heading, even when the camera does not.
        if (arrowMarker != null) arrowMarker.setRotation(mHeading);
        if (mMap != null && myLocation != null && !fixedNorth && trackState == TrackUserState.FOLLOW) {
            // The camera turns only while following and not fixed north, and moves instantly, so
            // frequent sensor updates do not queue animations.
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraAt(toLatLng(myLocation), mHeading)));
            if (mCallback != null) mCallback.updateCompass(mHeading);
        }
    }

    /**
     * Frames the leg line of the settings, or the user's position at the settings' zoom.
     */
    @Override
    public void animateCameraLiveTrip(TrackUserSettings trackUserSettings) {
        if (mMap == null || trackUserSettings == null) return;
        CameraFocus focus = trackUserSettings.focus;
        // The leg line is framed only when the focus asks for it and has Huawei bounds; otherwise
        // it falls back to the user.
        if (focus.getType() == CameraFocus.CameraFocusType.LEGLINE && focus.getLegLineHuawei() != null) {
            fitBounds(focus.getLegLineHuawei(), dp(60));
        } else {
            // During a trip the arrow is the user's marker; outside one the location dot is used.
            // With neither, the camera stays.
            Marker user = arrowMarker != null ? arrowMarker : myLocationMarker;
            if (user != null) animateTo(CameraUpdateFactory.newLatLngZoom(user.getPosition(), focus.getZoom()));
        }
    }

    @Override
    public void userTrack(TrackUserSettings userSettings) {
        animateCameraLiveTrip(userSettings);
    }

    @Override
    public void updateMapCamera(int i) {
        // The argument is the padding in dp around the last drawn route.
        fitBounds(routeBounds, dp(i));
    }

    @Override
    public void updateCameraLatLngZoom() {
        fitBounds(routeBounds, dp(40));
    }

    @Override
    public void updateCameraLatLngZoomActivity(ActivityStop_DTO activityStop) {
        // Ignored when the stop or its coordinates are missing.
        if (activityStop != null && activityStop.getCoordinates() != null)
            animateTo(CameraUpdateFactory.newLatLngZoom(toLatLng(activityStop.getCoordinates()), DEFAULT_ZOOM));
    }

    @Override
    public void searchMapLatLngZoom(double lat, double lng) {
        animateTo(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), SEARCH_ZOOM));
    }

    @Override
    public void animateCameraSearchMap(double lat, double lng) {
        animateTo(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), DEFAULT_ZOOM));
    }

    //----------------------------------- user position -----------------------------------

    /**
     * The first position also brings the camera to it; later ones move it only while following.
     */
    @Override
    public void drawMyLocation(MyLocation loc) {
        if (mMap == null || loc == null) return;
        // The first fix jumps the camera instantly at DEFAULT_ZOOM. Since clearMap nulls the
        // marker, the next fix after a clear counts as first again.
        boolean first = myLocationMarker == null;
        myLocationMarker = moveOrAdd(myLocationMarker, toLatLng(loc), R.drawable.shape_circle_accent_color, 18, 0f);
        if (first)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(loc), DEFAULT_ZOOM));
        else if (trackState == TrackUserState.FOLLOW)
            animateTo(CameraUpdateFactory.newLatLng(toLatLng(loc)));
    }

    @Override
    public void animateMarker(MyLocation location) {
        // Does nothing until drawMyLocation has created the marker.
        slide(myLocationMarker, location);
    }

    /**
     * Titles the user's marker (e.g. the street zone it is in); the window shows when asked and the
     * title is not empty.
     */
    @Override
    public void showMyLocationInfoWindow(String stateName, String currentLocation, boolean setTag) {
        if (myLocationMarker == null) return;
        myLocationMarker.setTitle(stateName);
        // An empty location text becomes a null snippet, so the window shows the title alone.
        myLocationMarker.setSnippet(currentLocation == null || currentLocation.isEmpty() ? null : currentLocation);
        if (setTag && stateName != null && !stateName.isEmpty()) myLocationMarker.showInfoWindow();
        else myLocationMarker.hideInfoWindow();
    }

    @Override
    public void drawArrow(MyLocation loc, boolean animate, int index, int numLegs, RouteLeg_DTO leg) {
        if (loc == null) return;
        // The arrow turns to the course (bearing) when animating, otherwise to the compass
        // heading.
        arrowMarker = moveOrAdd(arrowMarker, toLatLng(loc), R.drawable.shape_circle_accent_color, 22, animate ? loc.getBearing() : loc.getHeading());
    }

    @Override
    public void animateMarkerTrip(MyLocation location, int leg, int numberLegs, RouteLeg_DTO trip) {
        // The first trip fix creates the arrow, turned to the course; later fixes slide it over
        // half a second.
        if (arrowMarker == null) drawArrow(location, true, leg, numberLegs, trip);
        else slide(arrowMarker, location);
    }

    //----------------------------------- selected places -----------------------------------

    @Override
    public PickLatLng getPlaceLocation() {
        return placeLocation;
    }

    /**
     * Pins the long-pressed point and looks up the place there for the host.
     */
    @Override
    public void drawSelectedPositionOnMap() {
        // Nothing happens until a place has been picked.
        if (placeLocation == null) return;
        selectedPositionMarker = placeMarker(selectedPositionMarker, placeLocation, R.mipmap.pin_fill_purple, null);
        animateTo(CameraUpdateFactory.newLatLng(toLatLng(placeLocation)));
        // The camera pans to the pin and the address is looked up for the host.
        lookUpPlace(placeLocation);
    }

    @Override
    public void drawSelectedPositionOnSearchMap() {
        if (placeLocation == null) return;
        selectedPositionMarker = placeMarker(selectedPositionMarker, placeLocation, R.mipmap.pin_fill_purple, null);
        // The search map variant pins and looks up the place but leaves the camera alone.
        lookUpPlace(placeLocation);
    }

    private void lookUpPlace(PickLatLng location) {
        PlacesUtils.getPlace(location, false, requireContext(), place -> {
            // The result comes through a callback; a null place or a missing host is ignored.
            if (place != null && mCallback != null) mCallback.getPlace(place);
        });
    }

    @Override
    public void drawSelectedPositionOnParkMap(String selectedMicroMobilityTitle) {
        if (placeLocation == null) return;
        // The pin carries the vehicle title and opens its window at once; no address lookup is
        // made here.
        selectedPositionMarker = placeMarker(selectedPositionMarker, placeLocation, R.mipmap.pin_fill_purple, selectedMicroMobilityTitle);
        if (selectedPositionMarker != null) selectedPositionMarker.showInfoWindow();
        animateTo(CameraUpdateFactory.newLatLng(toLatLng(placeLocation)));
    }

    @Override
    public void showSelection(Place_DTO.MyPlace myPlace) {
        showSelectionSearchMap(myPlace);
        // The camera zooms in to SEARCH_ZOOM on the place after it has been pinned and sent to the
        // host.
        if (myPlace != null && myPlace.getLocation() != null)
            animateTo(CameraUpdateFactory.newLatLngZoom(toLatLng(myPlace.getLocation()), SEARCH_ZOOM));
    }

    /**
     * Pins a place picked from the search list and hands it to the host as the selection.
     */
    @Override
    public void showSelectionSearchMap(Place_DTO.MyPlace myPlace) {
        if (myPlace == null || myPlace.getLocation() == null) return;
        // A fresh PickLatLng is built from the place, so placeLocation does not share the place's
        // own location object.
        placeLocation = new PickLatLng(myPlace.getLocation().getLatitude(), myPlace.getLocation().getLongitude());
        selectedPositionMarker = placeMarker(selectedPositionMarker, placeLocation, R.mipmap.pin_fill_purple, myPlace.getName());
        if (mCallback != null) mCallback.getPlace(myPlace);
    }

    @Override
    public void removeMarker() {
        if (selectedPositionMarker != null) selectedPositionMarker.remove();
        selectedPositionMarker = null;
        placeLocation = null;
        // The padding is also reset, since the card that needed it goes away with the selection.
        paddingBottom = 0;
        applyPadding();
    }

    @Override
    public void showActivity(double latitude, double longitude) {
        // Activities use a green pin, kept apart from the selected-place pin so both can be shown
        // together.
        activityMarker = placeMarker(activityMarker, new PickLatLng(latitude, longitude), R.mipmap.pin_fill_green, null);
        animateTo(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), DEFAULT_ZOOM));
    }

    /**
     * Puts the schedules window on the selected stop, or on the selected place.
     */
    @Override
    public void showMarkerinMap(InfoWindowData_DTO infoWindowData) {
        Marker target = selectedStopInfoMarker != null ? selectedStopInfoMarker : selectedPositionMarker;
        if (target == null) return;
        // The tag makes the info window adapter choose the schedules window for this marker.
        target.setTag(infoWindowData);
        target.showInfoWindow();
    }

    @Override
    public void addMarker() {
        // The old destination pin goes first; with no legs none is drawn again.
        if (destinationMarker != null) destinationMarker.remove();
        destinationMarker = null;
        if (drawnLegs.isEmpty()) return;
        // The last leg's end is the destination; placeMarker returns null when that end is
        // missing.
        destinationMarker = placeMarker(null, drawnLegs.get(drawnLegs.size() - 1).getTo(), R.mipmap.pin_dark_fill, null);
    }

    @Override
    public void clearMap() {
        // clear removes every object from the map, so every reference below is dropped too, or
        // later remove calls and click lookups would hit objects no longer shown.
        if (mMap != null) mMap.clear();
        myLocationMarker = arrowMarker = selectedPositionMarker = selectedStopInfoMarker = activityMarker = destinationMarker = null;
        busLegPolyline = null;
        nearbyStopMarkers.clear();
        micromobilityMarkers.clear();
        endRideMarkers.clear();
        busMarkers.clear();
        stopTripMarkers.clear();
        stopTripPolylines.clear();
        intermediateStopMarkers.clear();
        streetPolygons.clear();
        legPolylines.clear();
        clickablePolylines.clear();
        // drawnLegs, routeBounds, currentLegIndex and placeLocation survive a clear, so
        // drawPolyline and camera fits can still use them afterwards.
        legMarkers.clear();
    }

    //----------------------------------- nearby stops -----------------------------------

    @Override
    public void drawNearbyStops() {
        // Every call redraws the whole list, so no stop is drawn twice.
        hideNearbyStops();
        if (mMap == null || nearbyStopList == null) return;
        for (NearbyStop_DTO stop : nearbyStopList) {
            if (stop.getCoordinates() == null) continue;
            // The selected stop, matched with equals, gets the purple icon; all others are grey.
            boolean selected = stop.equals(nearbyStopSelected);
            Marker marker = mMap.addMarker(new MarkerOptions().position(toLatLng(stop.getCoordinates()))
                    .icon(icon(selected ? R.mipmap.stop_purple : R.mipmap.stop_grey, 28)).title(stop.getName()));
            nearbyStopMarkers.put(marker, stop);
        }
    }

    @Override
    public void hideNearbyStops() {
        for (Marker marker : nearbyStopMarkers.keySet()) marker.remove();
        nearbyStopMarkers.clear();
    }

    @Override
    public void removeStopMarkers() {
        // The selected stop's bubble is removed together with the nearby stops.
        hideNearbyStops();
        if (selectedStopInfoMarker != null) selectedStopInfoMarker.remove();
        selectedStopInfoMarker = null;
    }

    @Override
    public void addToNearbyStopList(NearbyStop_DTO gpStop) {
        if (gpStop == null) return;
        // A stop already in the list, by equals, is not added again; the whole list is then
        // redrawn.
        if (!nearbyStopList.contains(gpStop)) nearbyStopList.add(gpStop);
        drawNearbyStops();
    }

    @Override
    public NearbyStop_DTO getNearbyStop() {
        return nearbyStopSelected;
    }

    @Override
    public Micromobility_DTO getNearbyMicro() {
        return nearbyMicromobilitySelected;
    }

    /**
     * Dims every stop but the one at the given position.
     */
    @Override
    public void fadeNearbyStopSelected(PickLatLng nearbyStopSelectedPosition) {
        // Stops without coordinates are always dimmed, because only a coordinate match keeps full
        // opacity.
        for (Map.Entry<Marker, NearbyStop_DTO> entry : nearbyStopMarkers.entrySet())
            entry.getKey().setAlpha(entry.getValue().getCoordinates() != null && entry.getValue().getCoordinates().equals(nearbyStopSelectedPosition) ? 1f : 0.4f);
    }

    //----------------------------------- stop trips -----------------------------------

    /**
     * The selected stop gets its name bubble; then either the one chosen trip or the vehicles of
     * every trip of the stop are drawn.
     */
    @Override
    public void drawStopTrips() {
        // Everything from an earlier stop is removed first, the bubble included, so switching
        // stops leaves no leftovers.
        clearUnusedStopTrips();
        NearbyStop_DTO stop = nearbyStopId != null ? nearbyStopId : nearbyStopSelected;
        if (mMap != null && getContext() != null && stop != null && stop.getCoordinates() != null)
            selectedStopInfoMarker = mMap.addMarker(new MarkerOptions().position(toLatLng(stop.getCoordinates()))
                    .icon(BitmapDescriptorFactory.fromBitmap(createNearbyStopInfoMarker(stop))).anchor(0.5f, 1f).zIndex(2f));
        // A chosen trip hides the other vehicles; without one, the vehicles of every trip of the
        // stop are shown.
        if (selectedStopTrip != null) checkSelectedStopTrip();
        else checkStopTripsVehicles();
    }

    @Override
    public void checkSelectedStopTrip() {
        // The chosen trip is drawn as leg 0 of 1, so its other vehicles are keyed from 1 in
        // stopTripMarkers.
        if (selectedStopTrip != null) drawStopTransitLeg(selectedStopTrip, 0, 1, selectedRouteTrip);
    }

    /**
     * At most two vehicles of the same line are drawn.
     */
    @Override
    public void checkStopTripsVehicles() {
        if (mMap == null || stopTrips == null || getContext() == null) return;
        for (int i = 0; i < stopTrips.size(); i++) {
            VehicleByStop_DTO trip = stopTrips.get(i);
            // Trips without a vehicle position are skipped, as are lines already counted at two
            // vehicles or more.
            if (trip.getVehiclePosition() == null || getNumberOfVehiclesAssignedToLine(i) >= 2) continue;
            // Markers are keyed by the trip's position in stopTrips, the key moveStopBusMarkers
            // later uses.
            stopTripMarkers.put(i, mMap.addMarker(new MarkerOptions().position(toLatLng(trip.getVehiclePosition()))
                    .icon(BitmapDescriptorFactory.fromBitmap(createStopBusInfoMarker(trip))).anchor(0.5f, 1f)));
        }
    }

    /**
     * Removes everything drawn for the stop's trips, the stop's name bubble included.
     */
    @Override
    public void clearUnusedStopTrips() {
        if (selectedStopInfoMarker != null) selectedStopInfoMarker.remove();
        selectedStopInfoMarker = null;
        // The keys are copied because clearStopTripIndex removes entries from both maps during the
        // loop.
        for (Integer i : new ArrayList<>(stopTripMarkers.keySet())) clearStopTripIndex(i);
        for (Integer i : new ArrayList<>(stopTripPolylines.keySet())) clearStopTripIndex(i);
        for (Marker marker : intermediateStopMarkers) marker.remove();
        intermediateStopMarkers.clear();
    }

    @Override
    public void clearStopTripIndex(int leg) {
        Marker marker = stopTripMarkers.remove(leg);
        if (marker != null) marker.remove();
        Polyline line = stopTripPolylines.remove(leg);
        if (line != null) line.remove();
    }

    /**
     * The trip's line in its colour, its stops as small dots and its vehicles (the chosen one and
     * the other parts of the same trip).
     */
    @Override
    public void drawStopTransitLeg(VehicleByStop_DTO stopTrip, int leg, int numLegs, VehicleByRoute_DTO routeTrip) {
        // Only this leg's earlier line and vehicle are removed before redrawing.
        clearStopTripIndex(leg);
        if (mMap == null || stopTrip == null || getContext() == null) return;
        List<LatLng> line = points(stopTrip.getPolyline());
        if (line.size() >= 2)
            stopTripPolylines.put(leg, mMap.addPolyline(new PolylineOptions().addAll(line).width(dp(6))
                    .color(stopTrip.getLine() != null ? stopTrip.getLine().getColor() : color(R.color.primary_500))));
        // The live vehicle of the route trip is preferred; the stop trip's own position is the
        // fallback.
        PickLatLng vehicle = routeTrip != null && routeTrip.getVehiclePosition() != null ? routeTrip.getVehiclePosition() : stopTrip.getVehiclePosition();
        if (vehicle != null)
            stopTripMarkers.put(leg, mMap.addMarker(new MarkerOptions().position(toLatLng(vehicle))
                    .icon(BitmapDescriptorFactory.fromBitmap(createStopBusInfoMarker(stopTrip))).anchor(0.5f, 1f)));
        // Each stop the trip uses becomes a small white dot titled with the stop name.
        if (routeTrip != null && routeTrip.getUsedStops() != null)
            for (RouteStop_DTO stop : routeTrip.getUsedStops())
                if (stop.getLocation() != null)
                    intermediateStopMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(stop.getLocation()))
                            .icon(icon(R.drawable.shape_circle_white, 10)).anchor(0.5f, 0.5f).title(stop.getName())));
        if (selectedRouteTripList != null)
            for (int i = 0; i < selectedRouteTripList.size(); i++) {
                VehicleByRoute_DTO other = selectedRouteTripList.get(i);
                if (other != routeTrip && other.getVehiclePosition() != null)
                    stopTripMarkers.put(numLegs + i, mMap.addMarker(new MarkerOptions().position(toLatLng(other.getVehiclePosition()))
                            .icon(icon(R.mipmap.bus_purple, 24)).anchor(0.5f, 0.5f)));
            }
        // The new stop dots take the visibility that matches the current zoom.
        checkStopIntermediateStopsVisibility();
    }

    @Override
    public void moveStopBusMarkers(int i, int numLegs, PickLatLng pickLatLng) {
        Marker marker = stopTripMarkers.get(i);
        // Unknown keys or a null position are ignored.
        if (marker != null && pickLatLng != null) marker.setPosition(toLatLng(pickLatLng));
    }

    /**
     * The stops along a shown trip appear only when zoomed in enough to tell them apart.
     */
    @Override
    public void checkStopIntermediateStopsVisibility() {
        // For example, at zoom 13.5 the dots are hidden; at 14 they show.
        boolean visible = getCurrentZoom() >= INTERMEDIATE_STOPS_ZOOM;
        for (Marker marker : intermediateStopMarkers) marker.setVisible(visible);
    }

    //----------------------------------- realtime buses -----------------------------------

    @Override
    public void drawRealtimeBuses() {
        // Removing the old buses also removes the bus leg line.
        removeBusMarkers();
        if (mMap == null || realtimeBusList == null || getContext() == null) return;
        for (BusInfo_DTO bus : realtimeBusList) {
            // Buses without a location get no marker.
            if (bus.getLocation() == null) continue;
            busMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(bus.getLocation()))
                    .icon(BitmapDescriptorFactory.fromBitmap(createBusInfoMarker(bus))).anchor(0.5f, 1f)));
        }
    }

    @Override
    public void removeBusMarkers() {
        for (Marker marker : busMarkers) marker.remove();
        busMarkers.clear();
        if (busLegPolyline != null) busLegPolyline.remove();
        busLegPolyline = null;
    }

    @Override
    public void moveBusMarkers(int i, BusInfo_DTO busInfo) {
        // Positions outside the list, or a bus without a location, are ignored.
        if (i >= 0 && i < busMarkers.size() && busInfo != null && busInfo.getLocation() != null)
            busMarkers.get(i).setPosition(toLatLng(busInfo.getLocation()));
    }

    @Override
    public void drawBusTransitLeg(BusInfo_DTO busInfo) {
        if (busLegPolyline != null) busLegPolyline.remove();
        busLegPolyline = null;
        // A line needs at least two points; otherwise the old line is simply gone.
        if (mMap == null || busInfo == null || busInfo.getLegPoints() == null || busInfo.getLegPoints().size() < 2) return;
        List<LatLng> line = new ArrayList<>();
        for (PickLatLng p : busInfo.getLegPoints()) line.add(toLatLng(p));
        busLegPolyline = mMap.addPolyline(new PolylineOptions().addAll(line).width(dp(6)).color(color(R.color.primary_500)));
    }

    //----------------------------------- micromobility and parking -----------------------------------

    /**
     * show picks stations with free docks (their count shown); otherwise places with vehicles. The
     * selection is kept only when the list is redrawn for the same places.
     */
    @Override
    public void drawNearbyMicromobility(boolean show, boolean microPatinglite) {
        clearNearbyMicromobilityMarkers();
        // Without that flag the selection is cleared first, so every place is drawn fully opaque.
        if (!microPatinglite) nearbyMicromobilitySelected = null;
        if (mMap == null || nearbyMicromobilityList == null || getContext() == null) return;
        for (Micromobility_DTO micro : nearbyMicromobilityList) {
            if (micro.getCoordinates() == null) continue;
            int count = show ? micro.getNumberOfFreeDocks() : micro.getNumberOfItems();
            // In dock mode a count of zero still shows a "0" badge; in vehicle mode places with
            // zero vehicles are left out.
            if (show ? count < 0 : count <= 0) continue;
            Marker marker = mMap.addMarker(new MarkerOptions().position(toLatLng(micro.getCoordinates()))
                    .icon(countIcon(count, color(show ? R.color.primary_500 : R.color.success_500))).anchor(0.5f, 0.5f));
            // The kept selection is matched by id, since the redrawn list may hold new objects for
            // the same places.
            if (nearbyMicromobilitySelected != null && !micro.getId().equals(nearbyMicromobilitySelected.getId()))
                marker.setAlpha(0.6f);
            micromobilityMarkers.put(marker, micro);
        }
    }

    @Override
    public void drawNearbyMicromobilityEndRide() {
        clearNearbyMicromobilityMarkers();
        if (mMap == null || endRideInfo == null || endRideInfo.getLocation() == null || getContext() == null) return;
        for (EndRideInfo_DTO.Location location : endRideInfo.getLocation()) {
            if (location.getLocation() == null) continue;
            // Stations show their free docks in a badge; every other kind of end place gets a
            // green pin.
            BitmapDescriptor markerIcon = location.getLocationType() == EndRideInfo_DTO.Location.LocationType.STATION
                    ? countIcon(location.getNumberOfFreeDocks(), color(R.color.primary_500)) : icon(R.mipmap.pin_fill_green, 36);
            // Each marker is mapped to its place, titled with its name, so a tap resolves to the
            // place in onMarkerClicked.
            endRideMarkers.put(mMap.addMarker(new MarkerOptions().position(toLatLng(location.getLocation())).icon(markerIcon).title(location.getName())), location);
        }
    }

    @Override
    public void clearNearbyMicromobilityMarkers() {
        // Both vehicle places and end-ride places are removed, since the two drawing methods
        // replace each other.
        for (Marker marker : micromobilityMarkers.keySet()) marker.remove();
        micromobilityMarkers.clear();
        for (Marker marker : endRideMarkers.keySet()) marker.remove();
        endRideMarkers.clear();
    }

    /**
     * Each street zone is a tappable polygon in the street's colour.
     */
    @Override
    public void drawStreets(List<Street_DTO> streets) {
        for (Polygon polygon : streetPolygons.keySet()) polygon.remove();
        streetPolygons.clear();
        if (mMap == null || streets == null) return;
        for (int i = 0; i < streets.size(); i++) {
            Street_DTO street = streets.get(i);
            for (Street_DTO.Location location : street.getLocations()) {
                List<LatLng> shape = location.getPointsLatLngHuawei();
                // Shapes with fewer than three points cannot form an area and are skipped.
                if (shape.size() < 3) continue;
                Polygon polygon = mMap.addPolygon(new PolygonOptions().addAll(shape).fillColor(street.getColour())
                        .strokeColor(street.getColour() | 0xFF000000).strokeWidth(dp(1)).clickable(true));
                // Each polygon keeps its street's list index, which onStreetClicked passes to
                // getStreet.
                streetPolygons.put(polygon, i);
            }
        }
    }

    //----------------------------------- routes -----------------------------------

    @Override
    public void drawTripRoute(Route_DTO route, BottomSheetBehavior behaviorBottomSheetHomeAddTrava, int loc) {
        if (route == null) return;
        // A new route starts with nothing travelled, so every leg keeps its own colour.
        currentLegIndex = 0;
        drawLegs(route.getLegs());
        // The padding is set before the fit, so the route is framed above the sheet of height loc.
        paddingBottom = loc;
        applyPadding();
        fitBounds(routeBounds, dp(40));
    }

    @Override
    public void drawPreviousTripRoute(SavedRoute_DTO selectedRoute) {
        if (selectedRoute == null) return;
        // Saved routes are drawn as not yet travelled; the current padding is left as it is.
        currentLegIndex = 0;
        drawLegs(selectedRoute.getLegs());
        fitBounds(routeBounds, dp(40));
    }

    /**
     * Live trip: legs before the current one (statusLineSize) are drawn as done.
     */
    @Override
    public void drawRoute(boolean revealLayout, int heightMapThreshold, List<RouteLeg_DTO> optionRouteList, MyLocation myLocation, int colorIcon, int statusLineSize, MyLocation wayPoint) {
        // statusLineSize legs are drawn grey; the camera fits the route only when revealLayout is
        // set.
        currentLegIndex = statusLineSize;
        drawLegs(optionRouteList);
        if (revealLayout) fitBounds(routeBounds, dp(40));
    }

    @Override
    public void drawPolyline() {
        // Lines are redrawn with the current currentLegIndex; leg markers and the destination pin
        // are left as they are.
        for (int i = 0; i < drawnLegs.size(); i++) drawLeg(i, drawnLegs.get(i), i < currentLegIndex);
    }

    @Override
    public void drawTransitLeg(int position, int numLegs) {
        // position < numLegs marks the leg as past: drawTransitLeg(2, 3) draws it grey,
        // drawTransitLeg(2, 2) in its colour.
        if (position >= 0 && position < drawnLegs.size()) drawLeg(position, drawnLegs.get(position), position < numLegs);
    }

    @Override
    public void reDrawReadjustedLeg(int i, List<RouteLeg_DTO> optionRouteList) {
        // A new list replaces drawnLegs without redrawing the other legs.
        if (optionRouteList != null) drawnLegs = optionRouteList;
        currentLegIndex = i;
        // Passing i for both arguments draws leg i as current rather than past.
        drawTransitLeg(i, i);
    }

    @Override
    public void addPastWalkingLeg(belnolor.belnolor.routes.dto.Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, MyLocation automaticEndPosition, int i, int legSize) {
        removeLegPolylines(i);
        // The leg's earlier lines are replaced by one grey dotted line.
        if (getContext() != null) addLegLine(i, points(poly), color(R.color.basic_500), true);
    }

    @Override
    public void addFutureWalkingLeg(belnolor.belnolor.routes.dto.Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, MyLocation automaticEndPosition, int i, int legSize) {
        removeLegPolylines(i);
        // The leg's earlier lines are replaced by one dotted line in the primary colour.
        if (getContext() != null) addLegLine(i, points(poly), color(R.color.primary_500), true);
    }

    /**
     * The walked part (up to the closest point i and the user) is grey, the rest still to walk is
     * coloured.
     */
    @Override
    public void addCurrentWalkingLeg(belnolor.belnolor.routes.dto.Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, int i, MyLocation myLocation1, MyLocation automaticEndPosition, int legSize) {
        // The lines are stored under legSize, not i, which here is a point index along the
        // polyline.
        removeLegPolylines(legSize);
        if (getContext() == null) return;
        List<LatLng> all = points(poly);
        // split is clamped to the list: with five points and i = 2, split = 3, so points 0 to 2
        // are walked and 3 to 4 are ahead. A negative i walks nothing; a large i walks everything.
        int split = Math.max(0, Math.min(i + 1, all.size()));
        List<LatLng> walked = new ArrayList<>(all.subList(0, split));
        List<LatLng> ahead = new ArrayList<>(all.subList(split, all.size()));
        if (myLocation != null) {
            walked.add(toLatLng(myLocation));
            // The user's position ends the walked part and starts the part ahead, so the two lines
            // meet where the user is.
            ahead.add(0, toLatLng(myLocation));
        }
        addLegLine(legSize, walked, color(R.color.basic_500), true);
        addLegLine(legSize, ahead, color(R.color.primary_500), true);
    }

    /**
     * Frames one leg and tells the host, which stops following the user.
     */
    @Override
    public void show(int loc, List<RouteLeg_DTO> optionRouteList) {
        // An index outside the list skips the camera move, but the host is still told.
        if (optionRouteList != null && loc >= 0 && loc < optionRouteList.size())
            fitBounds(boundsOf(points(optionRouteList.get(loc).getPolyline())), dp(60));
        if (mCallback != null) mCallback.onShow();
    }

    @Override
    public void loadMapLongDistance(RouteLeg_DTO trip) {
        if (trip == null) return;
        currentLegIndex = 0;
        // The single leg is wrapped in a mutable list and drawn like a one-leg route, with its
        // destination pin.
        drawLegs(new ArrayList<>(Arrays.asList(trip)));
        fitBounds(routeBounds, dp(40));
    }

    @Override
    public void drawRouteActivity(boolean animate, int leg, RouteLeg_DTO backgroundTrip) {
        if (backgroundTrip == null) return;
        removeLegPolylines(leg);
        if (getContext() != null) addLegLine(leg, points(backgroundTrip.getPolyline()), color(R.color.primary_500), false);
        // routeBounds now covers only this trip, replacing any earlier route's bounds.
        routeBounds = boundsOf(points(backgroundTrip.getPolyline()));
        if (animate) fitBounds(routeBounds, dp(40));
    }

    /**
     * The routes behind the tabs: size 1 is the bought activity's option (one tab per route), size 0
     * the explored activity, whose tabs are the given option/route pairs.
     */
    private List<ActivityOptionsRoutes_DTO> activityRoutes(List<OptionRoute_DTO> options, int size) {
        List<ActivityOptionsRoutes_DTO> routes = new ArrayList<>();
        if (size == 1) {
            // The bought activity comes from ScheduledActivityViewModel and its option's routes
            // fill the list in order.
            ScheduledActivity_DTO scheduled = ScheduledActivityViewModel.getInstance().getActivity();
            if (scheduled != null && scheduled.getOption() != null) routes.addAll(scheduled.getOption().getRoutes());
        } else if (options != null) {
            Activity_DTO activity = ActivityViewModel.getInstance().getActivity();
            if (activity != null)
                for (OptionRoute_DTO option : options)
                    routes.add(activity.getOptions().get(option.getOptionIndex()).getRoutes().get(option.getRouteIndex()));
        }
        return routes;
    }

    /**
     * Draws every route of the activity with its stops; the chosen tab (result) is framed and drawn
     * on top, the others faded. A tap on a line reports its tab.
     */
    @Override
    public void loadDetailMapActivity(List<OptionRoute_DTO> options, int result, int size) {
        // Earlier route lines and stop dots are removed before the activity routes are drawn.
        for (Integer leg : new ArrayList<>(legPolylines.keySet())) removeLegPolylines(leg);
        for (Marker marker : intermediateStopMarkers) marker.remove();
        intermediateStopMarkers.clear();
        if (mMap == null || getContext() == null) return;
        List<ActivityOptionsRoutes_DTO> routes = activityRoutes(options, size);
        for (int i = 0; i < routes.size(); i++) {
            ActivityOptionsRoutes_DTO route = routes.get(i);
            // The line index equals the tab index, so a tap on a line reaches onClickPolyline with
            // its tab number.
            addLegLine(i, points(route.getPolyline()), route.getColor(), false);
            if (route.getUsedStops() != null)
                for (ActivityStop_DTO stop : route.getUsedStops())
                    if (stop.getCoordinates() != null)
                        intermediateStopMarkers.add(mMap.addMarker(new MarkerOptions().position(toLatLng(stop.getCoordinates()))
                                .icon(icon(R.drawable.shape_circle_white, 10)).anchor(0.5f, 0.5f).title(stop.getName())));
        }
        // The route list is looked up again there to style and frame the chosen tab.
        getLatLngBounds(options, result, size);
    }

    /**
     * Brings the chosen tab's route (result) forward and frames it.
     */
    @Override
    public void getLatLngBounds(List<OptionRoute_DTO> options, int result, int size) {
        List<ActivityOptionsRoutes_DTO> routes = activityRoutes(options, size);
        for (Map.Entry<Integer, List<Polyline>> entry : legPolylines.entrySet())
            for (Polyline line : entry.getValue()) {
                // The chosen tab's lines get z-index 1 and 6 dp width; all others sit below at 3
                // dp.
                line.setZIndex(entry.getKey() == result ? 1f : 0f);
                line.setWidth(dp(entry.getKey() == result ? 6 : 3));
            }
        // A result outside the list keeps the previous routeBounds, so the camera frames whatever
        // was drawn last.
        if (result >= 0 && result < routes.size()) routeBounds = boundsOf(points(routes.get(result).getPolyline()));
        fitBounds(routeBounds, dp(40));
    }
}
