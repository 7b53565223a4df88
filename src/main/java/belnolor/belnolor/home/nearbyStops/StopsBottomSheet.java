/*
 * Shows the upcoming trips at one nearby stop in a bottom-sheet fragment, with a button that saves
 * or unsaves the stop. The host passes trips and stop to setStops; on the first pass the fragment
 * asks for the saved stops, and onSavedStops sets the star state and builds the list in setLayout.
 * Tapping a row shows the shimmer and builds a UIUpdater that repeatedly fetches details for the
 * chosen trip, then hands the matching trip to the host through StopTripsController. The
 * backpressed flag gates that polling, and stopUiUpdater halts it.
 */
package belnolor.belnolor.home.nearbyStops;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import belnolor.belnolor.R;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.NextStopTripsListener;
import belnolor.belnolor.communication.SavedStops_DTO;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.routes.detailsNextTrips.NextTrip_DTO;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.utils.CustomSnackBar;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;
import belnolor.belnolor.utils.Type;

public class StopsBottomSheet extends Fragment implements CommunicationUtils.SaveStopsListener, CommunicationUtils.SavedStopsListener {
    private TextView stopNameTV;
    private RecyclerView stopsRV;
    private ConstraintLayout titleLayout;
    private LinearLayout stopsLayout;
    private ShimmerFrameLayout mShimmerViewContainer;
    private OutlineButton saveStopBtn;
    /**
     * True when the shown stop is already saved; it picks the button label and whether a click
     * removes or saves the stop.
     */
    private boolean remove;
    /**
     * While true, the periodic fetch sends no request and ignores the replies it receives.
     */
    private boolean backpressed;
    private Context mContext;
    private UIUpdater uiUpdater;
    private NearbyStop_DTO nearbyStop;
    private List<NextTrip_DTO> nextTripsList;
    private StopTripsController mCallBack;
    private VehicleByStop_DTO tripChosen;
    /**
     * Stop whose trip details are polled, kept apart from nearbyStop, which is the stop whose list
     * is shown.
     */
    private NearbyStop_DTO nearbyStopId;
    private List<VehicleByStop_DTO> stopNextTripsDetails;
    /**
     * The saved-stop lookup in setStops runs only while this is true; onSavedStops clears it and
     * clear() sets it again.
     */
    private boolean firstTime=true;
    /**
     * Makes the layout listener in onStart register only on the first start.
     */
    private boolean started=false;

    public StopsBottomSheet(){
        backpressed=false;
        remove=false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bottom_sheet_stop_trips, container, false);
        stopNameTV=view.findViewById(R.id.stopNameTV);
        stopsRV=view.findViewById(R.id.nextTripsRV);
        titleLayout=view.findViewById(R.id.titleLayout);
        stopsLayout=view.findViewById(R.id.stopsLayout);
        saveStopBtn=view.findViewById(R.id.saveStopBtn);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);

        // The current remove flag is sent with the request; when removing, name and coordinates
        // are null, so only stop id and agency id identify the stop. The result returns through
        // onSave or onRemove, which flip remove.
        saveStopBtn.setOnClickListener((View v) -> {
            if(remove){ // remove saved stop
                CommunicationUtils.getSaveStop(nearbyStop.getId(),nearbyStop.getAgencyId(), null, null, remove, this,getContext());
            }else{
                CommunicationUtils.getSaveStop(nearbyStop.getId(),nearbyStop.getAgencyId(), nearbyStop.getName(), nearbyStop.getCoordinates(), remove, this,getContext());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // From here on stopsRV refers to the view with id stopsRV; only this view gets the layout
        // manager here and the adapter in setLayout.
        stopsRV=view.findViewById(R.id.stopsRV);
        stopsRV.setLayoutManager(layoutManager);
        stopsRV.setHasFixedSize(true);
        stopsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(ContextCompat.getDrawable(getContext(),R.drawable.shape_rv_divider));
        stopsRV.addItemDecoration(dividerItemDecoration);

        return view;
    }

    /**
     * Hides title, button and list and shows the shimmer until setLayout or a fetch reply hides it
     * again.
     */
    public void setLoading(){
        titleLayout.setVisibility(View.INVISIBLE);
        saveStopBtn.setVisibility(View.INVISIBLE);
        stopsLayout.setVisibility(View.INVISIBLE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
    }
    /**
     * Besides stopping the timer, sets backpressed so a reply that is still in flight is ignored.
     */
    public void stopUiUpdater(){
        if(uiUpdater!=null) uiUpdater.stopUpdates();
        backpressed=true;
    }

    /**
     * Makes the next setStops call query the saved state again.
     */
    public void clear(){
        firstTime=true;
    }

    /**
     * A null stop is ignored. Otherwise the data is stored, but the list is only redrawn from
     * onSavedStops, so calls made after the first lookup only update the stored trips until
     * clear() is called.
     */
    public void setStops(List<VehicleByStop_DTO> stopNextTripsList, NearbyStop_DTO nearbyStop){
        if(nearbyStop!=null){
            this.stopNextTripsDetails = stopNextTripsList;
            this.nearbyStop=nearbyStop;

            if(firstTime)
                CommunicationUtils.getSavedStop(this, nearbyStop.getCoordinates(), false, true, getContext());
        }
    }

    /**
     * Skips the list and polls straight away for one given trip. getStopDetails must run first
     * because it creates the uiUpdater that restartUpdates is called on.
     */
    public void setStops(NearbyStop_DTO stopDetails, VehicleByStop_DTO tripChosen){
        if(stopDetails!=null){
            this.nearbyStopId=stopDetails;
            this.tripChosen=tripChosen;
            backpressed=false;
            getStopDetails();
            uiUpdater.restartUpdates();
        }
    }

    /**
     * The star button follows remove. Each VehicleByStop_DTO becomes a NextTrip_DTO in the same
     * order, so adapter positions match indices in stopNextTripsDetails.
     */
    private void setLayout(NearbyStop_DTO nearbyStop) {
        titleLayout.setVisibility(View.VISIBLE);
        saveStopBtn.setVisibility(View.VISIBLE);
        stopsLayout.setVisibility(View.VISIBLE);
        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
        if(!remove){
            Drawable starIcon = ContextCompat.getDrawable(mContext,R.drawable.ic_star);
            starIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.primary_500),PorterDuff.Mode.SRC_IN));
            saveStopBtn.setLabel(R.string.save_stop, SolidButton.TextSize.SMALL, SolidButton.Type.PRIMARY, starIcon, null);
        }else{
            Drawable starIcon = ContextCompat.getDrawable(mContext,R.drawable.ic_star_fill);
            saveStopBtn.setLabel(R.string.saved_stop, SolidButton.TextSize.SMALL, SolidButton.Type.NEUTRAL_LIGHT, starIcon, null);
        }

        stopNameTV.setText(nearbyStop.getName());
        nextTripsList = new ArrayList<>();
        for(int i=0; i<stopNextTripsDetails.size(); i++){
            NextTrip_DTO trip;
            // A short name that is null, the text "null" or three spaces falls back to the full
            // line name; for example, a short name of "   " shows getLine().getName() instead. The
            // last argument is true only when the vehicle has a position.
            if(stopNextTripsDetails.get(i).getLine().getShortName()!=null && !stopNextTripsDetails.get(i).getLine().getShortName().equals("null") && !stopNextTripsDetails.get(i).getLine().getShortName().equals("   ")){
                trip = new NextTrip_DTO(stopNextTripsDetails.get(i).getLine().getShortName(), stopNextTripsDetails.get(i).getHeadsign(), stopNextTripsDetails.get(i).getLine().getColor(), stopNextTripsDetails.get(i).getLine().getTextColor(), stopNextTripsDetails.get(i).getDepartureTime(), RealtimeUtils.getRealtimeStatus(stopNextTripsDetails.get(i).getDepartureTime()), false, stopNextTripsDetails.get(i).getVehiclePosition()!=null);
            }else{
                trip = new NextTrip_DTO(stopNextTripsDetails.get(i).getLine().getName(), stopNextTripsDetails.get(i).getHeadsign(), stopNextTripsDetails.get(i).getLine().getColor(), stopNextTripsDetails.get(i).getLine().getTextColor(), stopNextTripsDetails.get(i).getDepartureTime(), RealtimeUtils.getRealtimeStatus(stopNextTripsDetails.get(i).getDepartureTime()), false, stopNextTripsDetails.get(i).getVehiclePosition()!=null);
            }
            nextTripsList.add(trip);
        }


        // A tap shows the shimmer, picks the source trip at the same position, points the polling
        // at this stop and starts a newly built updater.
        StopTripsAdapter stopTripsAdapter = new StopTripsAdapter(nextTripsList, position -> {
            setLoading();
            tripChosen = stopNextTripsDetails.get(position);
            this.nearbyStopId=nearbyStop;
            getStopDetails();
            backpressed=false;
            uiUpdater.startUpdates();
        });
        stopsRV.setAdapter(stopTripsAdapter);
}

    /**
     * Builds, but does not start, an updater whose runnable requests the stop details every
     * update_realtime_time; callers start or restart it.
     */
    private void getStopDetails() {
        uiUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                if(!backpressed){
                CommunicationUtils.getStopDetails(tripChosen, nearbyStopId.getId(), new NextStopTripsListener() {
                    @Override
                    public void onGetStopTrips(List<VehicleByRoute_DTO> trips) {

                        // The shimmer is hidden on every reply, even one that arrives after
                        // backpressed was set.
                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);
                        if (!backpressed) {
                            // A null trip list leads to no callback at all.
                            if(trips!=null) {
                                for (VehicleByRoute_DTO trip : trips) {
                                    // Objects.equals tolerates null ids. The first trip whose pick
                                    // trip id equals the chosen trip id goes to the host with the
                                    // full list and the stop. If no trip matches, the host gets
                                    // onErrorTrips.
                                    if (Objects.equals(trip.getPickTripId(), tripChosen.getTripId())) {
                                        mCallBack.showStopTrip(tripChosen, trip, trips, nearbyStopId);
                                        return;
                                    }
                                }
                                mCallBack.onErrorTrips();
                            }
                        }
                    }
                    @Override
                    public void onGetStopTripsError(String error) {
                        // Tells the host the trips could not be fetched and hides the shimmer.
                        mCallBack.onErrorTrips();
                        mShimmerViewContainer.stopShimmerAnimation();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                }, mContext);
            }
            }
        }, getResources().getInteger(R.integer.update_realtime_time));

    }

    @Override
    public void onPause() {
        // Stops the shimmer animation while the fragment is paused.
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Waits for the first global layout pass, when stopNameTV has been measured, then removes
        // the listener so the host gets onStopTripsReady only once.
        if(!started){
            started=true;
            ViewTreeObserver viewTreeObserver = stopNameTV.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    stopNameTV.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    mCallBack.onStopTripsReady();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement StopTripsController; otherwise attaching fails with a
        // ClassCastException that names the context. mContext is kept for loading drawables and
        // colors later.
        try {
            mCallBack = (StopTripsController) context;
            mContext = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement StopTripsController");
        }
    }
    /**
     * Called after a successful save: the next click will remove the stop, and the button shows
     * the filled star.
     */
    @Override
    public void onSave() {
        remove=true;
        Drawable starIcon = ContextCompat.getDrawable(mContext,R.drawable.ic_star_fill);
        saveStopBtn.setLabel(R.string.saved_stop, SolidButton.TextSize.SMALL, SolidButton.Type.NEUTRAL_LIGHT, starIcon, null);
    }
    /**
     * Called after a successful removal: the next click saves again, and the star outline is
     * tinted primary_500.
     */
    @Override
    public void onRemove() {
        remove=false;
        Drawable starIcon = ContextCompat.getDrawable(mContext,R.drawable.ic_star);
        starIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.primary_500),PorterDuff.Mode.SRC_IN));
        saveStopBtn.setLabel(R.string.save_stop, SolidButton.TextSize.SMALL, SolidButton.Type.PRIMARY, starIcon, null);
    }
    /**
     * Ends the first-time lookup. remove becomes true when this stop's id is among the saved
     * stops, and the layout is drawn with that state.
     */
    @Override
    public void onSavedStops(SavedStops_DTO saveStopsResponse) {
        firstTime=false;
        remove = CommunicationUtils.checkSavedStopId(saveStopsResponse, nearbyStop.getId());
        setLayout(nearbyStop);
    }
    /**
     * Shows an alert snackbar and hides the shimmer; the title, button and list stay hidden.
     */
    @Override
    public void onError() {
        CustomSnackBar.Companion.infoToast(getActivity(), getString(R.string.something_wrong_toast_msg), true, Type.DANGER, true, R.drawable.ic_alert_triangle_basic_700);
        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
    }
}
