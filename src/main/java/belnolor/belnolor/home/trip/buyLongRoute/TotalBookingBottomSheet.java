/*
 * Shows the booking total and a swipeable pager with one TotalDetailsBookingFragment page per
 * passenger, headed by numbered tabs whose custom views are restyled when the selection changes.
 * Booking state comes from the shared BookingViewModel: onCreate reads it, and assignData reads it
 * again and rebuilds the pages and tab views. update pushes a new total text down to every page.
 * assignData and update both touch the pager and tab views, so onCreateView must have run first,
 * and assignData must run before update for any pages to be refreshed.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.BottomSheetViewPager;

public class TotalBookingBottomSheet extends Fragment implements TabLayout.OnTabSelectedListener {


    /**
     * Both price views always show the same text, since updateTotalPrice sets them together.
     */
    private TextView totalPriceTV, priceTV, passengerNumberTV;
    /**
     * Reassigned every time a tab view is inflated, so these hold the views of the most recently
     * built tab.
     */
    private ImageView passengerIV;
    private ConstraintLayout containerBackground;
    private LinearLayout containerTabLayout;

    private TabLayout tabLayout;
    private BottomSheetViewPager viewPager;
    private MainPagerAdapter adapter;
    private Route_DTO route;
    /**
     * Stays null for a one-way trip, and the return passenger list is only read when this is set.
     */
    private Route_DTO returnRoute;

    private List<PassengerLegDetails_DTO> goPassengerDetailsList = new ArrayList<>();
    private List<PassengerLegDetails_DTO> returnPassengerDetailsList = new ArrayList<>();

    private String totalPrice;


    public static TotalBookingBottomSheet newInstance() {
        return new TotalBookingBottomSheet();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory returns the shared BookingViewModel.getInstance() object, so this sheet and
        // its pages read the same booking state.
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        BookingViewModel model = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        route = model.getRoute();
        // Only overwritten when the model has a return route; otherwise the previous value is
        // kept.
        if (model.getReturnRoute() != null) {
            returnRoute = model.getReturnRoute();
        }
        goPassengerDetailsList = model.getGoPassengerDetailsList();
        if(returnRoute != null) {
            this.returnPassengerDetailsList = model.getReturnPassengerDetailsList();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_total_booking, container, false);

        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        // Tabs follow the pager's adapter, and this fragment also registers itself to restyle tabs
        // when the selection changes.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        containerTabLayout = rootView.findViewById(R.id.containerTabLayout);
        priceTV = rootView.findViewById(R.id.priceTV);
        totalPriceTV = rootView.findViewById(R.id.totalPriceTV);

        return rootView;
    }

    /**
     * Refreshes route and passenger data from the shared model, then rebuilds the pages and their
     * tabs. The final update(null) only re-lays out the pager and leaves prices untouched.
     */
    public void assignData() {
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        BookingViewModel model = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        route = model.getRoute();
        if (model.getReturnRoute() != null) {
            returnRoute = model.getReturnRoute();
        }
        goPassengerDetailsList = model.getGoPassengerDetailsList();
        if(returnRoute != null) {
            this.returnPassengerDetailsList = model.getReturnPassengerDetailsList();
        }

        setupViewPager();
        setupTabIcons();

        update(null);
    }

    /**
     * A null total only requests a new layout. A non-null total is written to both price views,
     * and every page then recomputes its own passenger total and refreshes its lists.
     */
    public void update(String total) {
        if(total != null) {
            updateTotalPrice(total);
            if(adapter != null && adapter.getCount() > 0) {
                for(int i = 0; i < adapter.getCount(); i++) {
                    // The cast holds because setupViewPager fills the adapter with
                    // TotalDetailsBookingFragment pages only.
                    TotalDetailsBookingFragment fragment = (TotalDetailsBookingFragment) adapter.getItem(i);
                    fragment.update();
                }
            }
        }
        this.viewPager.requestLayout();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void updateTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
        totalPriceTV.setText(totalPrice);
        priceTV.setText(this.totalPrice);
    }


    /**
     * Creates one page per entry of the route's passenger ages, and page index i is the passenger
     * index that page reads. Each call creates a new adapter that replaces the earlier one.
     */
    private void setupViewPager() {
        adapter = new MainPagerAdapter(getChildFragmentManager());
        for(int i = 0; i < route.getPassengersAge().size(); i ++) {
            adapter.addFrag(TotalDetailsBookingFragment.newInstance(i));
        }
        // The tab strip is made visible only when there are at least two passengers.
        if(adapter.getCount() > 1) {
            containerTabLayout.setVisibility(View.VISIBLE);
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Keeps the pages around the current one alive so update can reach them all; for example,
        // three passengers give a limit of 2.
        viewPager.setOffscreenPageLimit(route.getPassengersAge().size()-1);
    }

    /**
     * Needs at least one tab, since the first tab is selected unconditionally. The pager is also
     * set back to page 0 once more, 200 ms after posting.
     */
    private void setupTabIcons() {
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(null);
            if(tab.isSelected()) {
                tab.setCustomView(getTabViewSelected(i));
            } else {
                tab.setCustomView(getTabViewUnselected(i));
            }
        }
        tabLayout.getTabAt(0).select();
        viewPager.postDelayed(()-> viewPager.setCurrentItem(0), 200);
        viewPager.setOffscreenPageLimit(route.getPassengersAge().size()-1);
    }

    /**
     * Builds a fresh tab view labelled position + 1, so page 0 shows 1, with a white icon and text
     * on a dark background. It also overwrites the shared tab view fields.
     */
    private View getTabViewSelected(int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.passengers_tab_layout, null);
        passengerIV = view.findViewById(R.id.passengerIV);
        passengerNumberTV = view.findViewById(R.id.passengerNumberTV);
        containerBackground = view.findViewById(R.id.container);
        passengerNumberTV.setText(String.valueOf(position+1));

        passengerIV.setImageDrawable(getResources().getDrawable(R.mipmap.ic_person_white_eva));
        passengerNumberTV.setTextColor(getResources().getColor(R.color.whiteColor));
        containerBackground.setBackground(getResources().getDrawable(R.drawable.shape_dark_purple_8dp));

        return view;
    }
    /**
     * Uses the same layout as the selected variant, but with the purple icon, a hint-coloured
     * number and the basic background.
     */
    private View getTabViewUnselected(int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.passengers_tab_layout, null);
        passengerIV = view.findViewById(R.id.passengerIV);
        passengerNumberTV = view.findViewById(R.id.passengerNumberTV);
        containerBackground = view.findViewById(R.id.container);
        passengerNumberTV.setText(String.valueOf(position+1));

        passengerIV.setImageDrawable(getResources().getDrawable(R.mipmap.ic_purple_person_eva));
        passengerNumberTV.setTextColor(getResources().getColor(R.color.text_color_hint));
        containerBackground.setBackground(getResources().getDrawable(R.drawable.shape_button_basic_300));

        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab is looked up again by position in this layout, cleared, and then given a freshly
        // inflated selected view.
        TabLayout.Tab selectedTab = tabLayout.getTabAt(tab.getPosition());
        selectedTab.setCustomView(null);
        selectedTab.setCustomView(getTabViewSelected(selectedTab.getPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Mirrors onTabSelected, applying the unselected styling to the tab that loses the
        // selection.
        TabLayout.Tab unselectedTab = tabLayout.getTabAt(tab.getPosition());
        unselectedTab.setCustomView(null);
        unselectedTab.setCustomView(getTabViewUnselected(unselectedTab.getPosition()));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * The position is zero-based, matching the passenger index each page was created with.
     */
    public void selectPassenger(int position) {
        viewPager.setCurrentItem(position);
    }
}
