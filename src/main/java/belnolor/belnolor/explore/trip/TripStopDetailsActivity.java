/*
 * Shows the details of one stop on a trip route: its image, name and description, and how far it
 * lies from the stop the trip is at. The caller passes the route index, stop index and current
 * stop as intent extras. The stop is looked up in the ScheduledActivityViewModel the same way
 * TripCardFragment does it. The toolbar's close icon ends the activity.
 */
package belnolor.belnolor.explore.trip;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class TripStopDetailsActivity extends PickActivity {

    public static final String EXTRA_ROUTE_INDEX = "EXTRA_ROUTE";
    public static final String EXTRA_STOP_INDEX = "EXTRA_STOP_INDEX";
    public static final String EXTRA_CURRENT_STOP = "EXTRA_CURRENT_STOP";

    private int routeIndex;
    private int stopIndex;
    private int currentStop;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call stays
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_trip_stop_details);

        View rootLayout = this.findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);
        }


        // With no extras, all three indices stay at 0, which means the first stop of the first
        // route, shown as the current stop.
        if (getIntent().getExtras() != null) {

            Bundle extras = getIntent().getExtras();
            routeIndex = extras.getInt(EXTRA_ROUTE_INDEX, 0);
            currentStop = extras.getInt(EXTRA_CURRENT_STOP, 0);
            stopIndex = extras.getInt(EXTRA_STOP_INDEX, 0);

        }

        SingletonScheduledActivityViewModelFactory singletonScheduledActivityViewModelFactory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        ScheduledActivity_DTO activity = new ViewModelProvider(this, singletonScheduledActivityViewModelFactory).get(ScheduledActivityViewModel.class).getActivity();

        // routeIndex and stopIndex must lie within the route list and its used stops, or the
        // lookup fails before anything is shown.
        ActivityStop_DTO activityStop_dto = (activity.getOption().
                getRoutes().
                get(routeIndex)
                .getUsedStops()
                .get(stopIndex));


        getSupportActionBar().setTitle(activity
                .getOption().
                getName());

        ImageView stopImageView = findViewById(R.id.stopIV);


        // A stop without an image hides the view entirely. Otherwise the URI is resolved once and
        // cached on the stop, as on the trip card, but the download passes -1 where the card
        // passes a placeholder resource.
        if (activityStop_dto.getImage() != null) {
            stopImageView.setVisibility(View.VISIBLE);
            if (activityStop_dto.getImageUriString() == null) {
                Utils.getPhotoUri(activityStop_dto.getImage(), uri -> {
                    activityStop_dto.setImageUriString(uri.toString());
                    Utils.downloadPhoto(activityStop_dto.getImageUriString(),
                            stopImageView,
                            this,
                            -1,
                            false);
                });
            } else {
                Utils.downloadPhoto(activityStop_dto.getImageUriString(),
                        stopImageView,
                        this,
                        -1,
                        false);

            }
        }
        else{
            stopImageView.setVisibility(View.GONE);
        }


        TextView stopNameTV = findViewById(R.id.stopNameTV);
        stopNameTV.setText(activityStop_dto.getName());

        TextView descriptionTV = findViewById(R.id.descriptionTV);
        descriptionTV.setText(activityStop_dto.getDescription());



        TextView stopIndexTV = findViewById(R.id.stopIndexTV);

        // The label uses the absolute gap, so stops behind and stops ahead are both counted. For
        // example, current stop 2 and stop 5 give 3.
        int stopsAway = Math.abs(currentStop-stopIndex);

        String stopIndexText;
        // A gap above 1 fills the stops_away_num format with the count. Otherwise the sign of the
        // difference picks next, previous or current. For example, current 4 and stop 5 give
        // next_stop, and equal indices give current_stop.
        if(stopsAway>1){
            stopIndexText= String.format(getString(R.string.stops_away_num),stopsAway);
        }
        else{
            if(currentStop<stopIndex){
                stopIndexText = getString(R.string.next_stop);
            }
            else if(stopIndex<currentStop){
                stopIndexText = getString(R.string.previous_stop);
            }else{
                stopIndexText = getString(R.string.current_stop);
            }

        }

        stopIndexTV.setText(stopIndexText);




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button shows the close icon set in onCreate and simply finishes the activity.
            case android.R.id.home:
                finish();
                return true ;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
