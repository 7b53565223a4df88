/*
 * Abstract map fragment that keeps the map's shared data (nearby stops, stop trips, micromobility,
 * realtime buses and end-ride locations) and leaves all drawing to provider-specific subclasses.
 * Each public setter stores its input in a protected field and then calls the matching abstract
 * draw method. onAttach requires the host context to implement PickMapListener and keeps it as
 * mCallback for map events. Three helpers turn an inflated layout into a Bitmap for use as a
 * marker icon, and all three follow the same measure, layout, draw order.
 */
package belnolor.belnolor.pickMaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.dto.LocationZoom_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.OptionRoute_DTO;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.dtos.BusInfo_DTO;
import belnolor.belnolor.home.routes.dtos.InfoWindowData_DTO;
import belnolor.belnolor.home.trip.TrackUserSettings;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public abstract class PickMapFragment extends Fragment {

    /**
     * Camera tracking modes; a value is passed to updateButtonState, and the subclass decides how
     * it is shown.
     */
    public enum TrackUserState {FOLLOW, FIXEDNORTH, NOTFOLLOWING}

    //----------------MAP GENERAL DATA----------------
    protected NearbyStop_DTO nearbyStopId;

    /**
     * Assigned in onAttach; nothing else in this class sets it, so it is null before the fragment
     * attaches.
     */
    protected PickMapListener mCallback;
    /**
     * Starts as an empty list. clearNearbyStops replaces it with a new empty list, but
     * setNearbyStopList stores the caller's list as given, so it becomes null if the caller passes
     * null.
     */
    protected List<NearbyStop_DTO> nearbyStopList = new ArrayList<>();
    protected ArrayList<Micromobility_DTO> nearbyMicromobilityList;
    protected List<BusInfo_DTO> realtimeBusList;
    /**
     * Starts at -1; this class never changes it, so any update comes from a subclass.
     */
    protected int lastCameraMoveReason = -1;

    //-------------------STOPS VIEW-----------------------------------
    protected List<VehicleByStop_DTO> stopTrips;
    protected VehicleByStop_DTO selectedStopTrip;
    protected VehicleByRoute_DTO selectedRouteTrip;
    protected List<VehicleByRoute_DTO> selectedRouteTripList;
    protected Micromobility_DTO nearbyMicromobilitySelected;
    /**
     * Set by setStopTrips. setSelectedStopTrip stores its stop in nearbyStopId instead, so these
     * two fields can refer to different stops.
     */
    protected NearbyStop_DTO nearbyStopSelected;

    //------------------ENDRIDE-------------------------------
    protected EndRideInfo_DTO endRideInfo;
    protected EndRideInfo_DTO.Location endRideInfoSelected;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws ClassCastException when the host does not implement PickMapListener.
            // It is rethrown with the host's toString so the crash names the class that lacks the
            // interface.
            mCallback = (PickMapListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PickMapListener");
        }

    }


    public LocationZoom_DTO getLocationZoom() {
        // Builds a snapshot of the camera from the subclass's center and zoom. It has the type
        // goToLocationWithZoom accepts, so a caller can store it and later restore the same view.
        return new LocationZoom_DTO(getMapCenter(), getCurrentZoom());
    }

    public void clearNearbyStops() {
        // getContext() is null while the fragment is detached. In that case the stored list is
        // kept and nothing is hidden.
        if (getContext() != null) {
            nearbyStopList = new ArrayList<>();
            hideNearbyStops();
        }

    }

    public List<VehicleByStop_DTO> getStopTrips() {
        return stopTrips;
    }

    public void clearStopTrips() {
        // An empty list rather than null means getStopTrips returns an empty list after a clear.
        // clearUnusedStopTrips then runs with stopTrips already empty.
        stopTrips = new ArrayList<>();
        clearUnusedStopTrips();
        //verify zoom is at least 15
        if (getCurrentZoom() >= 15) {
            drawNearbyStops();
        } else {
            hideNearbyStops();
        }
    }

    public void setSelectedStopTrip(VehicleByStop_DTO stopTrip, VehicleByRoute_DTO routeTrip, List<VehicleByRoute_DTO> routeTripList, NearbyStop_DTO nearbyStop) {
        // All four selections are assigned before drawStopTrips runs. None is null-checked here,
        // so any of them may be null.
        selectedStopTrip = stopTrip;
        selectedRouteTrip = routeTrip;
        selectedRouteTripList = routeTripList;
        nearbyStopId = nearbyStop;
        drawStopTrips();
    }

    /**
     * Counts earlier entries (indices 0 to i-1) that equal entry i by VehicleByStop_DTO.equals and
     * have a vehicle position, and stops at 2. Entry i itself is never counted, so i = 0 gives 0.
     * Example: if entries 1 and 3 match entry 4 and both have positions, j = 1 makes the count 1
     * and j = 3 makes it 2, which is returned at once. stopTrips must be non-null and i must be
     * below its size, or get throws.
     */
    protected int getNumberOfVehiclesAssignedToLine(int i) {
        int numberOfVehiclesAssignedToLineOutThereInTheMap = 0;
        for (int j = 0; j < i; j++) {
            if (stopTrips.get(j).equals(stopTrips.get(i))) {
                if (stopTrips.get(j).getVehiclePosition() != null) {
                    numberOfVehiclesAssignedToLineOutThereInTheMap++;
                }
            }
            if (numberOfVehiclesAssignedToLineOutThereInTheMap == 2) { //capped at 2
                return numberOfVehiclesAssignedToLineOutThereInTheMap;
            }
        }
        return numberOfVehiclesAssignedToLineOutThereInTheMap;
    }

    public void setNearbyStopList(List<NearbyStop_DTO> stopList) {
        // The list is stored by reference, not copied, so later changes the caller makes to it are
        // visible through this field.
        this.nearbyStopList = stopList;
        drawNearbyStops();
    }

    public void setNearbyMicromobilityList(ArrayList<Micromobility_DTO> microList, boolean show, boolean micromobilityStopSelected) {
        // The list is stored first; show and micromobilityStopSelected are passed unchanged to
        // drawNearbyMicromobility.
        this.nearbyMicromobilityList = microList;
        drawNearbyMicromobility(show, micromobilityStopSelected);
    }

    public void setNearbyMicromobilityListEndRide(EndRideInfo_DTO endRideInfo) {
        // Stored before drawNearbyMicromobilityEndRide is called, because that method takes no
        // arguments and this field holds the data.
        this.endRideInfo = endRideInfo;
        drawNearbyMicromobilityEndRide();
    }

    protected Bitmap createNearbyStopInfoMarker(NearbyStop_DTO selectedStop) {
        // Inflated with a null parent, so the view is never attached to a window. It must be
        // measured and laid out by hand before it can be drawn.
        View markerNearbyStopInfo = getLayoutInflater().inflate(R.layout.custom_nearby_stop_info_window, null);

        // With a null stop the name keeps whatever text the layout defines, and a bitmap is still
        // produced.
        if (selectedStop != null) {
            //initialize variables
            final GhostButton nearbyStopName = markerNearbyStopInfo.findViewById(R.id.stopNameTV);

            //set values from selectedStop
            nearbyStopName.setText(selectedStop.getName());
        }


        // Width is fixed at 154dp converted to pixels, and height is unspecified so it grows to
        // fit the wrapped name. Without the layout call the view has no bounds and draw paints
        // nothing. A measured size of zero would make Bitmap.createBitmap throw
        // IllegalArgumentException.
        markerNearbyStopInfo.measure(View.MeasureSpec.makeMeasureSpec((int) Utils.convertDpToPixel(154), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerNearbyStopInfo.layout(0, 0, markerNearbyStopInfo.getMeasuredWidth(), markerNearbyStopInfo.getMeasuredHeight());
        // ARGB_8888 keeps an alpha channel, so parts of the layout with no background stay
        // transparent in the bitmap.
        Bitmap b = Bitmap.createBitmap(markerNearbyStopInfo.getMeasuredWidth(), markerNearbyStopInfo.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        markerNearbyStopInfo.draw(c);

        return b;
    }

    protected Bitmap createBusInfoMarker(BusInfo_DTO busInfo) {
        // Uses the same bitmap steps as createNearbyStopInfoMarker, but on the bus info layout,
        // and fills in only the departure time.
        View markerBusInfo = getLayoutInflater().inflate(R.layout.custom_bus_info_window, null);

        if (busInfo != null) {
            //initialize variables
            final TextView nextTrip = markerBusInfo.findViewById(R.id.nextTripTV);
            final LinearLayout backgroundLayout = markerBusInfo.findViewById(R.id.backgroundLayout);

            //set values from busInfo
            String text = TimeUtils.getTimeForDepartureTransit(busInfo.getDepartureDate(), getContext());
            nextTrip.setText(text);
        }


        // Both dimensions are unspecified, so the bitmap takes the layout's natural size rather
        // than a fixed width.
        markerBusInfo.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerBusInfo.layout(0, 0, markerBusInfo.getMeasuredWidth(), markerBusInfo.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(markerBusInfo.getMeasuredWidth(), markerBusInfo.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        markerBusInfo.draw(c);

        return b;
    }

    protected Bitmap createStopBusInfoMarker(VehicleByStop_DTO vehicleByStop) {
        // Reuses the bus info layout and also fills in, shows and colors the line label from the
        // line's data.
        View markerBusInfo = getLayoutInflater().inflate(R.layout.custom_bus_info_window, null);

        if (vehicleByStop != null) {
            //initialize variables
            final TextView nextTrip = markerBusInfo.findViewById(R.id.nextTripTV);
            final TextView lineName = markerBusInfo.findViewById(R.id.lineNameTV);

            lineName.setVisibility(View.VISIBLE);

            //set values from vehicleByStop
            String text = TimeUtils.getTimeForDepartureTransit(vehicleByStop.getDepartureTime(), getContext());
            nextTrip.setText(text);
            // getLine() is assumed non-null here. A short name that is null or the literal text
            // "null" counts as missing, and the full line name is shown instead.
            if (vehicleByStop.getLine().getShortName() != null && !vehicleByStop.getLine().getShortName().equals("null")) {
                lineName.setText(vehicleByStop.getLine().getShortName());
            } else {
                lineName.setText(vehicleByStop.getLine().getName());
            }

            // -1 is handled as the no-color case: assignLineColorNew receives -1 and the text is
            // forced to black. As an ARGB int, -1 is also 0xFFFFFFFF (opaque white), so a white
            // line color lands in this branch too.
            if (vehicleByStop.getLine().getColor() == -1) {
                Utils.assignLineColorNew(-1, lineName, this.getContext());
                lineName.setTextColor(Color.BLACK);
            } else {
                Utils.assignLineColorNew(vehicleByStop.getLine().getColor(), lineName, this.getContext());
                lineName.setTextColor(vehicleByStop.getLine().getTextColor());
            }

        }


        markerBusInfo.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerBusInfo.layout(0, 0, markerBusInfo.getMeasuredWidth(), markerBusInfo.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(markerBusInfo.getMeasuredWidth(), markerBusInfo.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        markerBusInfo.draw(c);

        return b;
    }

    public void setRealtimeBusList(List<BusInfo_DTO> realtimeBusList) {
        this.realtimeBusList = realtimeBusList;
        drawRealtimeBuses();
    }

    public void setStopTrips(NearbyStop_DTO nearbyStop, List<VehicleByStop_DTO> stopTrips) {
        // Nearby stop markers are hidden first. clearStopTrips brings them back when the zoom is
        // 15 or more.
        hideNearbyStops();
        this.stopTrips = stopTrips;
        this.nearbyStopSelected = nearbyStop;
        drawStopTrips();
    }

    /**
     * Supplies the center that getLocationZoom packs into its snapshot.
     */
    public abstract PickLatLng getMapCenter();

    /**
     * Compared against 15 in clearStopTrips and also packed into getLocationZoom.
     */
    public abstract float getCurrentZoom();

    public abstract PickMapType getPickMapType();

    public abstract void setMapPadding(CoordinatorLayout.Behavior bottomSheetBehavior, int peek);

    public abstract void updateCameraLatLngZoomActivity(ActivityStop_DTO activityStop);

    public abstract void drawMyLocation(MyLocation loc);

    public abstract void drawSelectedPositionOnMap();

    /**
     * Called from setNearbyStopList, and from clearStopTrips when the zoom is 15 or more.
     */
    public abstract void drawNearbyStops();

    /**
     * Called from clearNearbyStops, from setStopTrips, and from clearStopTrips when the zoom is
     * below 15.
     */
    public abstract void hideNearbyStops();

    public abstract void removeStopMarkers();

    /**
     * Called by setStopTrips and setSelectedStopTrip only after they have assigned their fields.
     */
    public abstract void drawStopTrips();

    public abstract void drawTransitLeg(int position, int numLegs);

    public abstract void getLatLngBounds(List<OptionRoute_DTO> options, int result, int size);

    public abstract void loadDetailMapActivity(List<OptionRoute_DTO> options, int result, int size);

    public abstract void setMapPaddingBottom(int peekHeight);

    public abstract void goToLocationWithZoom(LocationZoom_DTO location);

    public abstract void setZoomControlsEnabled();

    public abstract void setMyLocationEnabled();

    public abstract void setAllGestures(boolean value);

    public abstract void drawNearbyMicromobility(boolean show, boolean microPatinglite);

    public abstract void drawNearbyMicromobilityEndRide();

    public abstract void drawRealtimeBuses();

    public abstract void removeBusMarkers();

    public abstract void reDrawReadjustedLeg(int i, List<RouteLeg_DTO> optionRouteList);

    public abstract void updateMapCamera(int i);

    public abstract void getHeading(float mHeading, TrackUserSettings userSettings, MyLocation myLocation);

    public abstract void drawArrow(MyLocation loc, boolean animate, int index, int numLegs, RouteLeg_DTO leg);

    public abstract void setPadingBottomSheetState(int state);

    public abstract void moveStopBusMarkers(int i, int numLegs, PickLatLng pickLatLng);

    public abstract void drawBusTransitLeg(BusInfo_DTO busInfo);

    public abstract void userTrack(TrackUserSettings userSettings);

    public abstract void moveBusMarkers(int i, BusInfo_DTO busInfo);

    public abstract void updateCameraLatLngZoom();

    public abstract void showMyLocationInfoWindow(String stateName, String currentLocation, boolean setTag);

    public abstract void searchMapLatLngZoom(double lat, double lng);

    public abstract void drawTripRoute(Route_DTO route, BottomSheetBehavior behaviorBottomSheetHomeAddTrava, int loc);

    public abstract void animateCameraSearchMap(double lat, double lng);

    public abstract void removeMarker();

    public abstract void clearMap();

    public abstract void setCascaisBounds(PickLatLng southWest, PickLatLng northEast);

    public abstract void drawRoute(boolean revealLayout, int heightMapThreshold, List<RouteLeg_DTO> optionRouteList, MyLocation myLocation, int colorIcon, int statusLineSize, MyLocation wayPoint);

    public abstract void drawPreviousTripRoute(SavedRoute_DTO selectedRoute);

    public abstract void addToNearbyStopList(NearbyStop_DTO gpStop);

    public abstract void degreesToNorth(boolean fixedNorth, int heightMapThreshold, float mHeading, MyLocation myLocation, boolean animate);

    public abstract void addMarker();

    public abstract void loadMapStyleHome();

    public abstract void loadMapStyleDefault();

    public abstract void addPastWalkingLeg(Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, MyLocation automaticEndPosition, int i, int legSize);

    public abstract void addCurrentWalkingLeg(Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, int i, MyLocation myLocation1, MyLocation automaticEndPosition, int legSize);

    public abstract void addFutureWalkingLeg(Polyline poly, boolean biggerThanCurrent, MyLocation myLocation, MyLocation automaticEndPosition, int i, int legSize);

    public abstract void drawPolyline();

    public abstract void animateMarker(MyLocation location);

    public abstract void locationMapUpdate(TrackUserSettings userTrack, MyLocation myLocation);

    public abstract void loadMapStyle();

    public abstract void animateCameraLiveTrip(TrackUserSettings trackUserSettings);

    public abstract void updateCamara(float bearing, int heightMapThreshold, MyLocation myLocation);

    public abstract void showSelection(Place_DTO.MyPlace myPlace);

    public abstract void loadMapLongDistance(RouteLeg_DTO trip);

    public abstract void drawRouteActivity(boolean animate, int leg, RouteLeg_DTO backgroundTrip);

    public abstract void show(int loc, List<RouteLeg_DTO> optionRouteList);

    public abstract void updateButtonState(TrackUserState state);

    public abstract PickLatLng getPlaceLocation();

    public abstract void showSelectionSearchMap(Place_DTO.MyPlace myPlace);

    public abstract void animateMarkerTrip(MyLocation location, int leg, int numberLegs, RouteLeg_DTO trip);

    public abstract void checkStopIntermediateStopsVisibility();

    public abstract void currentZoom();

    public abstract void drawStreets(List<Street_DTO> streets);

    public abstract void drawSelectedPositionOnSearchMap();

    public abstract Micromobility_DTO getNearbyMicro();

    public abstract NearbyStop_DTO getNearbyStop();

    public abstract PickLatLngBounds getPickLatLngBounds();

    public abstract void fadeNearbyStopSelected(PickLatLng nearbyStopSelectedPosition);

    public abstract void drawSelectedPositionOnParkMap(String selectedMicroMobilityTitle);

    public abstract void checkSelectedStopTrip();

    public abstract void checkStopTripsVehicles();

    public abstract void moveCamera(float mHeading, MyLocation mMyLocation);

    public abstract void updateState(int state);

    public abstract void showActivity(double latitude, double longitude);

    public abstract void showMarkerinMap(InfoWindowData_DTO infoWindowData);

    public abstract void clearStopTripIndex(int leg);

    public abstract void drawStopTransitLeg(VehicleByStop_DTO stopTrip, int leg, int numLegs, VehicleByRoute_DTO routeTrip);

    public abstract void clearNearbyMicromobilityMarkers();

    /**
     * Called by clearStopTrips after stopTrips is replaced with an empty list, and before nearby
     * stops are redrawn or hidden.
     */
    public abstract void clearUnusedStopTrips();

    public abstract void setPadingMap(int heightMapThreshold);


}
