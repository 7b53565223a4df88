/*
 * Lists a chosen subset of a route's stops and returns the one the user picks to the caller. The
 * caller passes the route index, the stop indices to show and the current stop's position within
 * that subset. Each index becomes a stop from the ScheduledActivityViewModel, wrapped for
 * AdapterDetailsTrip. After the first layout, a one-shot listener derives a row height, stretches
 * the distance view to show progress and scrolls to the current stop. Tapping a row sets RESULT_OK
 * with the row position under STOP_INDEX_EXTRA and closes with a slide animation, and back and up
 * close with the same animation.
 */
package belnolor.belnolor.explore.trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.StopMapDetails_DTO;
import belnolor.belnolor.explore.details_trip.AdapterDetailsTrip;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class TripStopsActivity extends PickActivity {

    public static String EXTRA_ROUTE_INDEX = "routeIndex";
    public static String EXTRA_STOPS_LIST = "stopsList";

    public static String STOP_INDEX_EXTRA = "stopIndex";
    public static String EXTRA_CURRENT_STOP = "currentStop";
    public static int TRIPSTOPS_CODE = 610;


    private int routeIndex = 0;
    /**
     * A position within stopsList rather than an index on the route, because
     * calculateDistanceToStop reads stopsList at this position and the one after it.
     */
    private int currentStop = 0;
    private MyLocation myLocation;

    private Toolbar toolbar;
    private RecyclerView stopsRV;
    private View distanceView;


    private List<Integer> stopsIndexList = new ArrayList<>();
    List<StopMapDetails_DTO> stopsList = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_trip_stops);
        View rootLayout = this.findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }


        if (getIntent().getExtras() != null) {

            Bundle extras = getIntent().getExtras();
            routeIndex = extras.getInt(EXTRA_ROUTE_INDEX, 0);
            stopsIndexList = extras.getIntegerArrayList(EXTRA_STOPS_LIST);
            currentStop = extras.getInt(EXTRA_CURRENT_STOP, 0);


        }

        SingletonScheduledActivityViewModelFactory singletonScheduledActivityViewModelFactory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        ScheduledActivity_DTO activity = new ViewModelProvider(this, singletonScheduledActivityViewModelFactory).get(ScheduledActivityViewModel.class).getActivity();


        toolbar.setTitle(activity
                .getOption().
                getName());




        stopsRV = findViewById(R.id.stopsRV);
        stopsRV.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        stopsRV.setLayoutManager(layoutManager);

        stopsList = new ArrayList<>();


        // The displayed order follows the order of indices in the extra, and each index must exist
        // among the route's used stops.
        for(Integer index: stopsIndexList){


            ActivityStop_DTO activityStop_dto = (activity.getOption().
                    getRoutes().
                    get(routeIndex)
                    .getUsedStops()
                    .get(index));

            stopsList.add(new StopMapDetails_DTO(activityStop_dto,false));
        }





        // Rows are drawn in the route's color. The callback returns the position the adapter
        // reports, then finishes with the reverse slide.
        AdapterDetailsTrip adapter = new AdapterDetailsTrip(stopsList, activity.getOption().getRoutes().get(routeIndex).getColor(), position -> {
            setResult(RESULT_OK, new Intent(){{
                putExtra(STOP_INDEX_EXTRA,position);
            }});
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        });
        stopsRV.setAdapter(adapter);

        distanceView = findViewById(R.id.distanceView);
        NestedScrollView scrollView = findViewById(R.id.scrollView);



        myLocation = Utils.getLastLocation(this,false);

        // The measured height is known only after layout, so the work waits for the first global
        // layout and then removes the listener so it runs just once.
        stopsRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                stopsRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // This assumes all rows are equal in height, so stopsList must be non-empty here.
                // For example, 1200 px over 6 stops gives 200, and current stop 2 scrolls to 400.
                int height = stopsRV.getMeasuredHeight()/stopsList.size();

                calculateDistanceToStop(height);


                scrollView.smoothScrollTo(0,currentStop*height);


            }
        });



    }

    /**
     * Grows the distance view up to the current stop, plus the covered share of the way to the next stop
     * @param height height of one stop
     */
    private void calculateDistanceToStop(int height){

        // stop1 is the current stop and stop2 is the next one. stop2 stays null when the current
        // stop is the last row.
        MyLocation stop1Location = Utils.parseLatLngToLocation(stopsList.get(currentStop).getStopDto().getCoordinates());
        MyLocation stop2Location = null;
        if(stopsList.size()>currentStop+1){
            stop2Location = Utils.parseLatLngToLocation(stopsList.get(currentStop+1).getStopDto().getCoordinates());
        }


        // -1 marks a gap that is unknown because either location is missing. distanceToStop is 0
        // when there is no next stop.
        double stopsDistance = stop1Location!=null&&stop2Location!=null ? stop1Location.distanceTo(stop2Location) : -1;
        double distanceToStop = stop2Location!=null ? myLocation.distanceTo(stop2Location) : 0;

        // Being farther from the next stop than the gap itself, or having no usable gap (-1 is
        // beaten by any distance of 0 or more, as on the last stop), fills only the whole rows up
        // to the current stop.
        if(distanceToStop > stopsDistance){
            distanceView.getLayoutParams().height = distanceView.getLayoutParams().height + height * currentStop;
            distanceView.requestLayout();

        }else{
            // Adds the share of the gap already covered. For example, with a gap of 1000, a
            // remaining 250, a row of 200 and current stop 2, the height grows by 400 + 150 on top
            // of its laid-out value.
            distanceView.getLayoutParams().height = distanceView.getLayoutParams().height + height * currentStop + (int) (height *((stopsDistance-distanceToStop)/stopsDistance));
            distanceView.requestLayout();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves without setting a result and plays the same reverse slide as a row
                // tap.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                return true ;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after super so that leaving by back also slides out to the
        // right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
