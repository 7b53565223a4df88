/*
 * Loads the saved stops for the last known location and returns the user's choice to the caller as
 * an activity result. onCreate shows a shimmer placeholder and starts
 * CommunicationUtils.getSavedStop with this activity as the listener. onSavedStops then swaps the
 * placeholder for a SavedStopsAdapter list, and a click finishes with the chosen stop, plus the
 * trip if a trip was tapped. onError also finishes, so the screen never stays open after a failed
 * load.
 */
package belnolor.belnolor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.SavedStops_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class SavedStopsActivity extends PickActivity implements CommunicationUtils.SavedStopsListener {

    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Extra keys of the result intent. Callers read the stop, the trip and the error flag back
     * under these names.
     */
    public static final String STOP = "stops",ROUTE = "route",ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.saved_stops_fragment);

        View rootLayout = findViewById(R.id.rootLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this,R.color.whiteColor,rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            getSupportActionBar().setTitle("");
        }

        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmerAnimation();

        // With no last known location, the request still goes out, with null coordinates.
        MyLocation loc = Utils.getLastLocation(this,false);
        CommunicationUtils.getSavedStop(this,loc!=null?loc.getCoordinates():null,false,false,this);
    }

    @Override
    public void onSavedStops(SavedStops_DTO savedStops_dto) {
        // The list is set up only once data arrives, so it has no adapter while the shimmer is
        // showing.
        RecyclerView stopsRV = findViewById(R.id.stopsRV);
        stopsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        stopsRV.setItemAnimator(new DefaultItemAnimator());
        shimmerFrameLayout.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmerAnimation();
        SavedStopsAdapter adapter = new SavedStopsAdapter(savedStops_dto.getStop(),new SavedStopsAdapter.ListItemClickListener() {

            @Override
            public void onClickStop(VehicleByStop_DTO route, NearbyStop_DTO stop) {
                // Tapping a trip returns both the stop and the trip, under STOP and ROUTE.
                setResult(RESULT_OK,new Intent(){{putExtra(STOP,stop);putExtra(ROUTE,route);}});
                finish();
            }

            @Override
            public void onClickMore(NearbyStop_DTO stop) {
                // See more returns only STOP, so the caller can recognise this case by the missing
                // ROUTE extra.
                setResult(RESULT_OK,new Intent(){{putExtra(STOP,stop);}});
                finish();
            }
        });
        stopsRV.setAdapter(adapter);
    }

    @Override
    public void onError() {
        // Failures also use RESULT_OK, so the caller must check for the ERROR extra, not the
        // result code, to detect them.
        setResult(RESULT_OK,new Intent(){{putExtra(ERROR,"error");}});
        finish();
    }
}
