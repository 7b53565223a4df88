/*
 * Hosts one fragment that lists the upcoming trips for one leg of a route, and returns the trip
 * the user picks to the screen that launched it. onCreate copies the passenger count, direction
 * flag, leg index and optional schedule id from the launching intent into fragment arguments, then
 * picks the plain or long-route fragment from the type extra. The fragment talks back through
 * RouteDetailsListener: updateSchedule sends the chosen schedule, leg and direction back as
 * RESULT_OK, while onDismiss and the back key just close. Every exit uses the same slide-out
 * animation.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.listeners.RouteDetailsListener;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class RouteDetailsNextTripsActivity extends PickActivity implements RouteDetailsListener {

    public static String NEXT_TRIPS_TYPE_EXTRA = "type";

    public static String TYPE_LONG_ROUTE = "longRoute";
    public static String TYPE_NORMAL_ROUTE = "normalRoute";
    /**
     * Kept in a field, not only passed to the fragment, because updateSchedule sends it back so
     * the caller knows which direction the chosen schedule belongs to.
     */
    private boolean isReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_fragment);
        View root = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);
        Bundle arguments = new Bundle();
        // The passenger count defaults to 1 and the leg index to 0 when the launching intent
        // leaves them out.
        arguments.putInt(TripDetailsActivity.EXTRA_PASSENGERS,
                getIntent().
                        getIntExtra(TripDetailsActivity.EXTRA_PASSENGERS, 1));
        isReturn = getIntent().getBooleanExtra("isReturn", false);
        arguments.putBoolean("isReturn", isReturn);
        arguments.putInt("LEG",getIntent().getIntExtra("LEG",0));
        // The schedule id is copied only when present, so the fragment can tell an absent id from
        // one that was passed.
        if (getIntent().hasExtra("scheduleId")) {
            arguments.putString("scheduleId", getIntent().getStringExtra("scheduleId"));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment rootFragment;

        // The type extra must be set, since equals is called on it. Only the exact normal-route
        // value picks RouteDetailsNextTripsFragment; any other value picks the long-route
        // fragment.
        if (getIntent().getStringExtra(NEXT_TRIPS_TYPE_EXTRA).equals(TYPE_NORMAL_ROUTE)){
            rootFragment = new RouteDetailsNextTripsFragment();
        } else {
            rootFragment = new LongRouteDetailsNextTripsFragment();
        }


        rootFragment.setArguments(arguments);
        // replace, not add, so a recreated activity does not stack a second list on top of the
        // first.
        transaction.replace(R.id.root_frame, rootFragment, "RouteDetailsNextTripsFragment");
        transaction.commit();
    }

    @Override
    public void onDismiss() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void updateSchedule(String scheduleId, int leg) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("scheduleId", scheduleId);
        returnIntent.putExtra("LEG",leg);
        returnIntent.putExtra("isReturn", isReturn);
        // The caller reads scheduleId, LEG and isReturn from this intent. For example, picking
        // schedule "s1" on leg 2 of the return trip returns those three values with RESULT_OK.
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
