/*
 * Shows where to board one transit leg of the route held in the activity-scoped RouteViewModel,
 * with a small map that grows to fill the page when tapped. onCreate reads the page index, leg
 * index and the transfer and enabled flags from the arguments, then looks up the leg. onCreateView
 * picks a Google or Huawei map fragment by service availability, fills the stop texts and wires
 * the tap action that opens RoutesActivity for directions. Transfer pages read the previous leg,
 * so their leg index must be at least 1. The public map methods delegate to the child map
 * fragment, so they must run after onCreateView.
 */
package belnolor.belnolor.travels;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.Calendar;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class BoardingInformationFragment extends Fragment {
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView takeThereTV, boardMsgTV, addressTV, destinationTV;
    private ConstraintLayout mainLayout;
    private TextView agencyTV;
    private FrameLayout mapContainer;
    private GoogleMap mMap;
    private TextView boardTV;
    private View enabledView;
    /**
     * Set from the host context in onAttach; each use is guarded by a null check.
     */
    private BoardingInfoListener mCallback;
    private int fragmentIndex, legIndex;
    private Route_DTO route;
    private PickMapFragment mapFragment;
    /**
     * False while the map is at its collapsed 144 dp size; onMapClick flips it after each resize.
     */
    private boolean mapExtended;
    private boolean transfer = false,enabled = false;
    private RouteLeg_DTO legDTO;
    private String TAG = "BoardingInformationFrag";
    /**
     * Origin place captured when a tap listener is installed; a tap does nothing while it is null.
     */
    private Place_DTO.MyPlace toPlace;
    private PickLatLng from;
    public static final String ARG_FRAGMENT_INDEX = "ARG_FRAGMENT_INDEX", ARG_LEG_INDEX = "ARG_LEG_INDEX", ARG_IS_TRANSFER = "ARG_IS_TRANSFER", ARG_IS_ENABLED = "ARG_IS_ENABLED";
    /**
     * Fails with a ClassCastException that names the context when the host does not implement
     * BoardingInfoListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (BoardingInfoListener) context;
        } catch (
            ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BoardingInfoListener");
        }
    }
    /**
     * Host callbacks: onExpand and onCollapse surround each map resize, and setMaxPagerHeight is
     * requested when a stop name wraps onto more than one line.
     */
    public interface BoardingInfoListener{
        void onExpand();
        void onCollapse();
        NestedScrollView getScrollView();
        void setMaxPagerHeight();
    }
    /**
     * When isTransfer is true, the page reads legs.get(legIndex - 1), so legIndex must then be at
     * least 1.
     */
    public static BoardingInformationFragment newInstance(int index, int legIndex, boolean isTransfer,boolean isEnabled){
        Bundle args = new Bundle();
        args.putInt(ARG_FRAGMENT_INDEX,index);
        args.putInt(ARG_LEG_INDEX,legIndex);
        args.putBoolean(ARG_IS_TRANSFER,isTransfer);
        args.putBoolean(ARG_IS_ENABLED,isEnabled);
        BoardingInformationFragment fr = new BoardingInformationFragment();
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the arguments Bundle exists, as it does for instances built by newInstance.
        fragmentIndex = getArguments().getInt(ARG_FRAGMENT_INDEX);
        legIndex = getArguments().getInt(ARG_LEG_INDEX);
        transfer = getArguments().getBoolean(ARG_IS_TRANSFER);
        enabled = getArguments().getBoolean(ARG_IS_ENABLED);

        SingletonRouteViewModelFactory s = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        // The ViewModel is scoped to the activity, so pages in the same activity read the same
        // Route_DTO.
        route = new ViewModelProvider(getActivity(),s).get(RouteViewModel.class).getRoute();

        // An out-of-range legIndex throws here, before any view exists.
        legDTO = route.getLegs().get(legIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_boarding_information, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Google Play services take precedence; Huawei services are checked only when Google is
        // not available.
        int googleCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (googleCode == ConnectionResult.SUCCESS){
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
        }else{
            int huaweiCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext());
            if (huaweiCode == ConnectionResult.SUCCESS) {
                mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            }
        }
        // The map is added through the child fragment manager, so its lifecycle follows this
        // fragment.
        transaction.replace(R.id.mapContainer, mapFragment);
        transaction.commit();

        if(getContext()!= null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        takeThereTV = v.findViewById(R.id.takeThereTV);
        takeThereTV.setText(transfer ? getString(R.string.board_directions).toUpperCase() : getString(R.string.take_there));
        agencyTV = v.findViewById(R.id.agencyTV);
        // A normal page shows the agency and the departure stop, so agency "Metro" and stop
        // "Central" give "Metro Central". A transfer page shows the previous leg's arrival stop.
        agencyTV.setText(!transfer ? String.format("%s %s", legDTO.getRecommendedTransitDetails().getFare().getAgencyName(), legDTO.getRecommendedTransitDetails().getDepartureStop().getName()) : route.getLegs().get(legIndex - 1).getRecommendedTransitDetails().getArrivalStop().getName());
        // Posted so it runs after layout, when getLayout can report the line count; a null layout
        // is skipped.
        agencyTV.post(() -> {
            Layout l = agencyTV.getLayout();
            if(l != null && l.getLineCount() > 1){
                if(mCallback != null)
                    mCallback.setMaxPagerHeight();
            }
        });

        destinationTV = v.findViewById(R.id.destinationTV);
        // Only transfer pages show this leg's departure stop as the destination.
        if(transfer){
            destinationTV.setVisibility(View.VISIBLE);
            destinationTV.setText(legDTO.getRecommendedTransitDetails().getDepartureStop().getName());
            destinationTV.post(() -> {
                Layout l = destinationTV.getLayout();
                if(l != null && l.getLineCount() > 1){
                    if(mCallback != null)
                        mCallback.setMaxPagerHeight();
                }
            });
        }

        addressTV = v.findViewById(R.id.addressTV);
        if (!transfer) {
            // The origin place is resolved lazily from the departure stop location and stored on
            // the leg, so later views reuse it. The listener is installed inside the callback
            // because setTakeThereListener reads getOriginPlace when it is called; installing it
            // earlier would capture null.
            if (legDTO.getOriginPlace() == null ){
                PlacesUtils.getPlace(legDTO.getRecommendedTransitDetails().getDepartureStop().getLocation(), false, getContext(), place -> {
                    legDTO.setOriginPlace(place);
                    if (place != null) {
                        addressTV.setText(place.addressForDetail());
                    }
                    else addressTV.setText("");

                    if(enabled) setTakeThereListener();
                });
            }
            else {
                addressTV.setText(legDTO.getOriginPlace().addressForDetail());
                if(enabled) setTakeThereListener();
            }
        }else{
            // Transfer pages show a fixed message and always get the directions action, whatever
            // the enabled flag.
            addressTV.setText(R.string.board_transfer_msg);
            setDirectionsListener();
        }

        boardTV = v.findViewById(R.id.boardTV);
        boardTV.setText(getString(transfer ? R.string.board_transfer_info : R.string.boarding_information));
        mapContainer = v.findViewById(R.id.mapContainer);
        boardMsgTV = v.findViewById(R.id.boardMsgTV);

        mainLayout = v.findViewById(R.id.mainLayout);

        enabledView = v.findViewById(R.id.enabledView);
        // The view is visible only on pages that are not enabled.
        enabledView.setVisibility(enabled ?View.GONE:View.VISIBLE);



        return v;
    }

    /**
     * A tap logs the analytics event with mode "take me there" and stores the displayed address as
     * the place's street. It then opens RoutesActivity with only a destination, so no start point
     * is given. The start time is 15 minutes before the departure: a 10:00 departure gives 9:45
     * (15 * 60000 = 900000 ms).
     */
    private void setTakeThereListener() {
        toPlace = legDTO.getOriginPlace();
        takeThereTV.setOnClickListener(view -> {
            if (toPlace != null) {
                Bundle bundle = new Bundle();
                bundle.putString("mode", "take me there");
                bundle.putInt("tripID", route.getUserTripId());
                // mFirebaseAnalytics is set in onCreateView only when a context was available.
                mFirebaseAnalytics.logEvent("takeMeThere_tap", bundle);

                toPlace.setStreet(addressTV.getText().toString());
                Intent intent = new Intent(getContext(), RoutesActivity.class);
                intent.setAction(RoutesActivity.GIVE_DIRECTIONS_ACTION);
                intent.putExtra(RoutesActivity.TO_KEY, toPlace.getJSON());

                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                c.setTimeInMillis(route.getLegs().get(legIndex).getRecommendedTransitDetails().getDepartureTime().getDateWithTz().getTime() - 15 * 60000);
                intent.putExtra(RoutesActivity.START_DATE_KEY, c.getTime().getTime());

                startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up, R.anim.slide_down).toBundle());
            }
        });
    }
    /**
     * Works like setTakeThereListener, but logs mode "directions" and also passes the previous
     * leg's destination place as the start point, which must not be null.
     */
    private void setDirectionsListener() {
        toPlace = legDTO.getOriginPlace();
        takeThereTV.setOnClickListener(view -> {
            if (toPlace != null) {
                Bundle bundle = new Bundle();
                bundle.putString("mode", "directions");
                bundle.putInt("tripID", route.getUserTripId());
                mFirebaseAnalytics.logEvent("takeMeThere_tap", bundle);

                toPlace.setStreet(addressTV.getText().toString());
                Intent intent = new Intent(getContext(), RoutesActivity.class);
                intent.setAction(RoutesActivity.GIVE_DIRECTIONS_ACTION);
                intent.putExtra(RoutesActivity.TO_KEY, toPlace.getJSON());
                intent.putExtra(RoutesActivity.FROM_KEY, route.getLegs().get(legIndex-1).getDestinationPlace().getJSON());
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                c.setTimeInMillis(route.getLegs().get(legIndex).getRecommendedTransitDetails().getDepartureTime().getDateWithTz().getTime() - 15 * 60000);
                intent.putExtra(RoutesActivity.START_DATE_KEY, c.getTime().getTime());

                startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up, R.anim.slide_down).toBundle());
            }
        });
    }


    /**
     * Notifies the host, enables map gestures and animates the container to match the parent over
     * 500 ms. The texts are hidden on the next frame, and the camera is refit after 500 ms, once
     * the bounds animation has finished.
     */
    private void expandMap(){
        if(mCallback != null)
            mCallback.onExpand();
        mapFragment.setAllGestures(true);
        TransitionManager.beginDelayedTransition(mapContainer,new TransitionSet().addTransition(new ChangeBounds()).setDuration(500));
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        mapContainer.setLayoutParams(p);
        mapContainer.post(() -> {
            boardTV.setVisibility(View.GONE);
            boardMsgTV.setVisibility(View.GONE);
            agencyTV.setVisibility(View.GONE);
            addressTV.setVisibility(View.GONE);
            takeThereTV.setVisibility(View.GONE);
            mapContainer.requestLayout();
        });
        mapContainer.postDelayed(() -> mapFragment.updateCameraLatLngZoom(),500);
    }
    /**
     * Reverses expandMap: it disables gestures, animates the container back to 144 dp high and
     * shows the texts again.
     */
    private void collapseMap(){
        if(mCallback != null)
            mCallback.onCollapse();
        mapFragment.setAllGestures(false);
        TransitionManager.beginDelayedTransition(mapContainer,new TransitionSet().addTransition(new ChangeBounds()).setDuration(500));
        // The fresh LayoutParams carry no constraints, which is why the top constraint is
        // reconnected below.
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (int) Utils.convertDpToPixel(144));
        mapContainer.setLayoutParams(p);
        mainLayout.post(() -> {
            boardTV.setVisibility(View.VISIBLE);
            boardMsgTV.setVisibility(View.VISIBLE);
            agencyTV.setVisibility(View.VISIBLE);
            addressTV.setVisibility(View.VISIBLE);
            takeThereTV.setVisibility(View.VISIBLE);

            ConstraintSet s = new ConstraintSet();
            s.clone(mainLayout);
            // Cloning reads the children's current params, so the map's top must be linked again
            // to the bottom of boardMsgTV, with a 12 dp margin, or it would lose its vertical
            // position.
            s.connect(mapContainer.getId(),ConstraintSet.TOP,boardMsgTV.getId(),ConstraintSet.BOTTOM, (int)Utils.convertDpToPixel(12));
            s.applyTo(mainLayout);
            mapContainer.requestLayout();
            mapContainer.postDelayed(() -> mapFragment.updateCameraLatLngZoom(),500);
        });
    }

    public void loadMapStyle() {
        mapFragment.loadMapStyle();
    }

    /**
     * Draws this leg on the map and turns gestures off, so the collapsed map stays static until it
     * is expanded.
     */
    public void OnMapLoadedCallback() {
        mapFragment.loadMapLongDistance(legDTO);
        mapFragment.setAllGestures(false);
    }

    public void onCameraMove() {
    }

    //respond to events
    public void onMapClick() {
        // The flag flips only after the resize call, so it always describes the size just
        // requested.
        if(mapExtended) collapseMap();
        else expandMap();
        mapExtended = !mapExtended;
    }
}
