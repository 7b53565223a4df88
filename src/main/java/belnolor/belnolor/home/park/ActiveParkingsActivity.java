/*
 * Lists the user's active parkings, keeps the list in step with a background refresh, and runs the
 * end and extend actions for a chosen parking. onResume loads the list from shared preferences
 * when it holds nothing, rebuilds the adapter, starts the parkings job and registers for the
 * worker's broadcasts. A success broadcast reloads the list and rebuilds the adapter, and the
 * receiver is dropped in onPause and onDestroy. Ending a parking goes through a confirmation
 * dialog and ParkWS_DAL.stopParking, whose result returns via onStopParking or onStopParkingFail;
 * extending opens NewParkingActivity with the parking as an extra.
 */
package belnolor.belnolor.home.park;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.home.park.adapters.ActiveParkingAdapter;
import belnolor.belnolor.home.park.controllers.StopParkingListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class ActiveParkingsActivity extends PickActivity implements StopParkingListener,
        ActiveParkingBottomSheetDialog.ActiveParkingListener {

    public ActiveParkingsActivity() { }

    private RecyclerView activeParkingsRV;

    private ActiveParkingAdapter adapter;
    /**
     * Null until onResume or a broadcast loads it; the row click callback reads it and
     * onStopParking edits it in place.
     */
    private List<ActiveParking_DTO> activeParkingList;

    /**
     * Both worker actions are registered, but only the success action is handled; a failure
     * broadcast arrives and is ignored.
     */
    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK)) {
                activeParkingList = ParkingsPersistence_DAL.getParkings(getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE));
                setAdapter();
            }
        }
    };

    /**
     * Tracks registration so the receiver is never unregistered twice, since
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean isRegistered = false;

    private String TAG = "ActiveParkings";

    /* build intent filter */
    private IntentFilter getServiceIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_FAILED);
        filter.addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK);
        return filter;
    }

    /* register for parking updates from the background worker */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Called from both onPause and onDestroy; the flag turns the second call into a no-op.
     */
    public void unregisterReceiver() {
        if(isRegistered) {
            isRegistered = false;
            this.unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_parkings);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        activeParkingsRV = findViewById(R.id.activeParkingsRV);
        // Lays rows out vertically, top to bottom, without reversing.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
        activeParkingsRV.setLayoutManager(horizontalLayoutManager);
        activeParkingsRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL);
        Drawable verticalDivider = ResourcesCompat.getDrawable(getResources(), R.drawable.shape_scheduled_divider, null);
        dividerItemDecoration.setDrawable(verticalDivider);
        activeParkingsRV.addItemDecoration(dividerItemDecoration);

        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down);
        activeParkingsRV.setLayoutAnimation(animationController);

        // On a fresh activity the list is still null here, so this call does nothing; the adapter
        // is first attached in onResume.
        setAdapter();
    }

    /**
     * Builds a new adapter on each call rather than updating the old one, and does nothing while
     * the list is null. The click callback looks up activeParkingList at tap time, so it reads
     * whatever list the field holds then.
     */
    private void setAdapter() {
        if (activeParkingList != null) {
            adapter = new ActiveParkingAdapter(activeParkingList, position -> showParking( activeParkingList.get(position)));
            activeParkingsRV.setAdapter(adapter);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from storage only when the in-memory list is missing or empty, so a list trimmed
        // by onStopParking is kept when returning to the screen.
        if (activeParkingList == null || activeParkingList.size() == 0) {
            activeParkingList = ParkingsPersistence_DAL.getParkings(getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE));
        }

        this.setAdapter();

        // Starts the background refresh on every resume; its success broadcast reaches the
        // receiver registered just below.
        BackgroundUtils.startParkingsJob(this);

        if(!isRegistered) {
            registerReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy: Destroyed");
        unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    public void onStopParking(String message, String stoppedId) {
        // Asks for a background refresh regardless of whether a matching local row is found.
        BackgroundUtils.startParkingsJob(this);

        // Matches by parking id with the null-tolerant Objects.equals and removes only the first
        // match, e.g. stopping id "B" in [A, B, C] removes index 1 and leaves [A, C].
        for (int i = 0; i < activeParkingList.size(); i++) {
            if (Objects.equals(activeParkingList.get(i).getParkingId(), stoppedId)) {
                activeParkingList.remove(i);

                adapter.notifyItemRemoved(i);
                // Rebinds the rows from the removed index to the end so their positions line up
                // after the shift.
                adapter.notifyItemRangeChanged(i, activeParkingList.size());

                // Closes the screen once the last parking is gone.
                if (activeParkingList.size() == 0) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onStopParkingFail(String title, String message) {
        // Shows the failure's title and message, then triggers a refresh so the list can catch up
        // with the stored state.
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), title, message);
        BackgroundUtils.startParkingsJob(this);
    }

    /**
     * Cancelling the sheet needs no action on this screen.
     */
    @Override
    public void onDismiss() {

    }

    @Override
    public void extendParking(ActiveParking_DTO parking) {
        // The parking travels as a parcelable extra under ACTIVE_PARK_KEY; the new screen slides
        // up faster while this one leaves with fade_none.
        Intent intent = new Intent(this, NewParkingActivity.class);

        intent.putExtra(NewParkingActivity.ACTIVE_PARK_KEY, parking);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    @Override
    public void endParking(final ActiveParking_DTO parking) {
        Calendar now = Calendar.getInstance(
                TimeZone.getTimeZone(parking.getStartDate().getTimezone())
        );

        // Only the positive button stops the parking; the activity serves both as the context and
        // as the StopParkingListener that receives the result.
        DialogUtils.DefaultDialogListener dialogListener = new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                ParkWS_DAL.stopParking(ActiveParkingsActivity.this, parking, ActiveParkingsActivity.this);
            }

            @Override
            public void onNegativeClick() { }
        };

        DialogUtils.showDefaultInfoDialogWithImage(
                this, getLayoutInflater(), dialogListener,
                R.drawable.bg_pass_cancel_unload,
                getString(R.string.end_parking_title),
                getString(R.string.end_parking_msg),
                getString(R.string.end_parking),
                getString(R.string.cancel),
                true,
                true
        );
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar close icon returns RESULT_CANCELED to the caller.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
