/*
 * A dialog with two tabbed LeaveAndArriveFragment pages, leave-at and arrive-at, for choosing a
 * route time; the host activity must implement TimeDialogListener. newInstance packs type, time,
 * an optional minTime and isReturn into arguments, and onCreate unpacks them. setupViewPager gives
 * the page that matches the type the passed time, while the other page starts at now. Set reads
 * the visible page's time, or the time sent by a page's reset, calls onSave or onSaveReturn, then
 * onCancel. Cancel and dismissing the dialog also call onCancel.
 */
package belnolor.belnolor.home.routes.routesTime;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;

public class TimeDialogFragment extends DialogFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Stored as an ordinal, so the enum order matters: page index 0 maps to LEAVE_AT and 1 to
     * ARRIVE_AT.
     */
    private RouteTimeType type;
    private MainPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TimeDialogListener mCallback;
    private boolean isReturn = false;
    private long time;
    private long minTime;
    private final String TAG = "TimeDialogFragment";
    /**
     * Stays -1 until a page's reset reports a time; once set, it overrides the picked time on
     * save.
     */
    private long currentTime=-1;
    private TextView setTV;
    private TextView cancelTV;
    public TimeDialogFragment() {
    }

    public static TimeDialogFragment newInstance(RouteTimeType routeTimeType, long time, long minTime, boolean isReturn) {
        TimeDialogFragment frag = new TimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", routeTimeType.ordinal());
        args.putLong("time", time);
        // Passing -1 leaves "minTime" out, so onCreate falls back to the current time.
        if (minTime != -1)
            args.putLong("minTime", minTime);
        args.putBoolean("isReturn", isReturn);
        frag.setArguments(args);
        return frag;
    }

    public enum RouteTimeType {
        LEAVE_AT, ARRIVE_AT, LEAVE_NOW
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = RouteTimeType.values()[getArguments().getInt("type")];
        time = getArguments().getLong("time");
        minTime = getArguments().getLong("minTime", System.currentTimeMillis());
        isReturn = getArguments().getBoolean("isReturn", isReturn);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with the activity's inflater and no parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_time_dialog, null);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabsLayout);
        setupViewPager();

        tabLayout.setupWithViewPager(viewPager);
        adapter.notifyDataSetChanged();

        // ARRIVE_AT opens page 1; LEAVE_AT and LEAVE_NOW open page 0.
        viewPager.setCurrentItem(type.ordinal() != RouteTimeType.LEAVE_AT.ordinal() && type.ordinal() != RouteTimeType.LEAVE_NOW.ordinal() ? 1 : 0);
        setTV = (TextView) view.findViewById(R.id.setTV);
        setTV.setOnClickListener(v -> {

            // The page is cast to LeaveAndArriveFragment; both pages added in setupViewPager are
            // of that type. If no time is selected, the time from the arguments is kept.
            if (((LeaveAndArriveFragment) adapter.getItem(viewPager.getCurrentItem())).getTimeSelected() != null) {
                time = ((LeaveAndArriveFragment) adapter.getItem(viewPager.getCurrentItem())).getTimeSelected().getTime();
                Log.d(TAG, "onSetTime: timeDate OK");
            } else {
                Log.d(TAG, "onSetTime: timeDate NULL");
            }

            if (isReturn) {
                // The type comes from the page index, so only LEAVE_AT or ARRIVE_AT is reported
                // here, never LEAVE_NOW.
                mCallback.onSaveReturn(RouteTimeType.values()[viewPager.getCurrentItem()], currentTime == -1 ? time : currentTime);
            } else {
                mCallback.onSave(RouteTimeType.values()[viewPager.getCurrentItem()], currentTime == -1 ? time : currentTime);

            }
            // onCancel follows every save.
            mCallback.onCancel();
        });


        cancelTV = (TextView) view.findViewById(R.id.cancelTV);
        cancelTV.setOnClickListener(v -> {
            mCallback.onCancel();
        });

        return view;
    }


    private void setupViewPager() {

        // Anonymous adapter subclass that supplies the two tab titles; any other position has no
        // title.
        adapter = new MainPagerAdapter(getChildFragmentManager()) {

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.leave_at).toUpperCase();
                    case 1:
                        return getString(R.string.arrive_at).toUpperCase();
                }
                return null;
            }
        };
        // Holds the passed time and minTime, for the page matching the type. When isReturn is set,
        // each bundle hides the reset control.
        Bundle bundle = new Bundle();
        bundle.putLong("time", time);
        bundle.putLong("minTime", minTime);
        if (isReturn)
            bundle.putBoolean("hideAtualTime", true);

        Bundle atualbundle = new Bundle();
        if (isReturn)
            atualbundle.putBoolean("hideAtualTime", true);
        atualbundle.putLong("minTime", minTime);
        // The other page starts from the current time, still raised to minTime by the page itself.
        atualbundle.putLong("time", System.currentTimeMillis());

        LeaveAndArriveFragment leaveAtFragment = new LeaveAndArriveFragment();
        // Example: for ARRIVE_AT, the leave-at page starts at now and the arrive-at page at the
        // passed time; for LEAVE_AT or LEAVE_NOW it is the other way round.
        leaveAtFragment.setArguments(type == RouteTimeType.ARRIVE_AT ? atualbundle : bundle);

        LeaveAndArriveFragment arriveAtFragment = new LeaveAndArriveFragment();
        arriveAtFragment.setArguments(type == RouteTimeType.ARRIVE_AT ? bundle : atualbundle);

        // A reset on either page stores its time and clicks set, so the choice is saved at once.
        LeaveAndArriveFragment.LeaveAndArriveListener listener = selectedTime -> {
            currentTime = selectedTime;
            setTV.performClick();
        };
        leaveAtFragment.addListener(listener);
        arriveAtFragment.addListener(listener);

        adapter.addFrag(leaveAtFragment);
        adapter.addFrag(arriveAtFragment);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Maps the tab position to the enum: 0 to LEAVE_AT, 1 to ARRIVE_AT.
        type = RouteTimeType.values()[tab.getPosition()];
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(TAG, "onCancel: true");
        // Cancelling the dialog also tells the host.
        mCallback.onCancel();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context must implement TimeDialogListener; otherwise it fails at attach
            // time with a ClassCastException naming that context.
            mCallback = (TimeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TimeDialogListener");
        }
    }

    /**
     * The host gets the chosen type and time in epoch milliseconds; onSaveReturn is used when
     * isReturn is set.
     */
    public interface TimeDialogListener {
        void onSave(RouteTimeType type, long time);

        void onCancel();

        void onSaveReturn(RouteTimeType type, long time);

    }
}
