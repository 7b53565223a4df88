/*
 * Lets the user edit luggage extras for one passenger on one leg of the go or return trip, using
 * booking data from the shared BookingViewModel. onCreate picks that passenger's leg details and
 * saved luggage options by the passenger index, the leg index and the isReturn flag. onViewCreated
 * builds a pager with a single LuggageBottomSheetFragment page, draws passenger-number tab views
 * and wires the save, cancel and info actions. Save asks each page to copy its edits back and
 * tells the host activity, which must implement LuggageListener, through onSave. The show listener
 * from onCreateDialog sizes the sheet to the window, peeks it at half height and keeps the options
 * bar repositioned as the sheet slides.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.BottomSheetViewPager;

public class LuggageBottomSheetDialog extends BottomSheetDialogFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Read from the arguments in onCreate; passenger and legIndex index into the view model's
     * per-passenger lists and per-leg luggage lists.
     */
    private int passenger, legIndex, fareOptionIndex;
    private boolean isReturn;
    private Route_DTO route;
    private String scheduleId;
    private MainPagerAdapter adapter;

    private BottomSheetViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout containerTabLayout;
    private View containerShadowView;
    private CardView optionsLayout;
    private TextView saveLuggageTV, cancelTV, luggageTV;
    private ImageView infoIV;
    private RecyclerView luggageRV;
    private BookingViewModel bookingViewModel;
    /**
     * The view model's own list for this passenger and leg; here it only decides whether the info
     * icon is shown.
     */
    private List<Extra_DTO.Item> savedLuggageOptions;

    /**
     * Callbacks the host activity must provide, since both onAttach methods cast the context to
     * this type and fail otherwise.
     */
    public interface LuggageListener {
        void onSave(int passenger, int legIndex);

        void onItemChanged(int passengerIndex, int luggageIndex, int itemQuantity);

        void onRemoveAll();
    }

    private LuggageListener mCallBack;
    private List<PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO> passengerLegDetailsList;
    /**
     * Bundle keys shared with LuggageBottomSheetFragment, so both classes write and read the same
     * argument names.
     */
    public static String PASSENGER_INDEX = "passengerIndex", LEG_INDEX = "legIndex", FARE_OPTION_INDEX = "fareOptionIndex", IS_RETURN_KEY = "isReturn";
    private List<PassengerLegDetails_DTO> passengerDetailsList = new ArrayList<>();

    /**
     * Packs the indices into the arguments, where the framework keeps them when the fragment is
     * recreated; onCreate relies on these arguments being present.
     */
    public static LuggageBottomSheetDialog newInstance(int passengerIndex, int legIndex, boolean isReturn) {
        Bundle args = new Bundle();
        args.putInt(PASSENGER_INDEX, passengerIndex);
        args.putInt(LEG_INDEX, legIndex);
        args.putBoolean(IS_RETURN_KEY, isReturn);

        LuggageBottomSheetDialog fragment = new LuggageBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        //get passed values
        passenger = getArguments().getInt(PASSENGER_INDEX);
        legIndex = getArguments().getInt(LEG_INDEX);
        isReturn = getArguments().getBoolean(IS_RETURN_KEY);

        // Built through a factory given BookingViewModel.getInstance(), the same way the page
        // fragment gets its view model.
        bookingViewModel = new ViewModelProvider(this, new SingletonBookingViewModelFactory(BookingViewModel.getInstance())).get(BookingViewModel.class);
        // The passenger index selects from the return list when isReturn is true and from the go
        // list otherwise; an index beyond that list's size throws.
        passengerLegDetailsList = (isReturn ? bookingViewModel.getReturnPassengerDetailsList().get(passenger) : bookingViewModel.getGoPassengerDetailsList().get(passenger)).getPassengerLegDetailsForActivityList();
        savedLuggageOptions = (isReturn ? bookingViewModel.getReturnPassengerDetailsList().get(passenger) : bookingViewModel.getGoPassengerDetailsList().get(passenger)).getLegsLuggageOptionsList().get(legIndex);
        route = isReturn ? bookingViewModel.getReturnRoute() : bookingViewModel.getRoute();
        // Takes the schedule id from the first leg entry, so the passenger must have at least one
        // leg detail.
        scheduleId = passengerLegDetailsList.get(0).getScheduleId();

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.luggage_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        saveLuggageTV = view.findViewById(R.id.saveLuggageTV);
        luggageTV = view.findViewById(R.id.luggageTV);

        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        // Tabs are created from the pager's pages, which is why setupTabIcons runs only after
        // setupViewPager has set the adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        containerTabLayout = view.findViewById(R.id.containerTabLayout);
        containerShadowView = view.findViewById(R.id.containerShadowView);

        // Each page's saveAction copies its changed quantities into the saved options and returns
        // true if any changed; onSave fires once per changed page, and the dialog closes whether
        // or not anything changed.
        saveLuggageTV.setOnClickListener(view1 -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((LuggageBottomSheetFragment) adapter.getItem(i)).saveAction()) {
                    mCallBack.onSave(passenger, legIndex);
                }
            }
            dismiss();
        });

        optionsLayout = view.findViewById(R.id.optionsLayout);
        cancelTV = view.findViewById(R.id.cancelTV);
        cancelTV.setOnClickListener(view12 -> dismiss());
        setupViewPager();
        setupTabIcons();

        infoIV = view.findViewById(R.id.infoIV);
        infoIV.setOnClickListener(view13 -> {
            Intent intent = new Intent(getContext(), ExtraLuggageInformationActivity.class);
            intent.putExtra(ExtraLuggageInformationActivity.PASSENGER_INDEX, passenger);
            intent.putExtra(ExtraLuggageInformationActivity.LEG_INDEX, legIndex);
            intent.putExtra(ExtraLuggageInformationActivity.IS_RETURN_KEY, isReturn);
            startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up_faster, R.anim.fade_none).toBundle());
        });


        // The icon becomes visible as soon as one saved option reports additional info; with none,
        // or an empty list, it keeps the visibility set in the layout.
        for (Extra_DTO.Item item : savedLuggageOptions) {
            if (item.hasAdditionalInfo()) {
                infoIV.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * A fare option id of -1 means no option is chosen for that leg; for example id 3 gives true
     * and id -1 gives false, which disables the page and greys the tab.
     */
    public boolean checkIfOptionIsSelectedForLeg(int passengerIndex, int legIndex) {
        int index = isReturn ? bookingViewModel.getReturnPassengerDetailsList().get(passengerIndex).getPassengerLegDetailsForActivityList().get(legIndex).getFareOptionId() :
                bookingViewModel.getGoPassengerDetailsList().get(passengerIndex).getPassengerLegDetailsForActivityList().get(legIndex).getFareOptionId();
        return index != -1;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing is deferred to the show listener so it runs on the dialog's sheet container once
        // the dialog is displayed.
        dialog.setOnShowListener(dialogInterface -> setupHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    /**
     * Creates the single page, enabled only when this passenger has a fare option on this leg.
     */
    private void setupViewPager() {
        adapter = new MainPagerAdapter(getChildFragmentManager());
        adapter.addFrag(LuggageBottomSheetFragment.newInstance(passenger, legIndex, isReturn, checkIfOptionIsSelectedForLeg(passenger, legIndex)));
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // The offscreen limit is the passenger count minus one; for three passengers it is 2.
        viewPager.setOffscreenPageLimit(route.getPassengersAge().size() - 1);
    }

    private void setupTabIcons() {
        // Clearing the custom view before setting a new one keeps a rebuilt tab from holding the
        // previous view.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(null);
            if (tab.isSelected()) {
                tab.setCustomView(getTabViewSelected(i));
            } else {
                tab.setCustomView(getTabViewUnselected(i));
            }
        }
    }

    /**
     * Selected style: white person icon, white number and a dark purple background; the number is
     * position plus one, so tab 0 shows "1".
     */
    private View getTabViewSelected(int position) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View tabView = factory.inflate(R.layout.passengers_tab_layout, null);

        ImageView passengerIV = tabView.findViewById(R.id.passengerIV);
        TextView passengerNumberTV = tabView.findViewById(R.id.passengerNumberTV);
        ConstraintLayout container = tabView.findViewById(R.id.container);

        passengerNumberTV.setText(String.valueOf(position + 1));
        passengerIV.setImageDrawable(getResources().getDrawable(R.mipmap.ic_person_white_eva));
        passengerNumberTV.setTextColor(getResources().getColor(R.color.whiteColor));
        container.setBackground(getResources().getDrawable(R.drawable.shape_dark_purple_8dp));
        return tabView;
    }

    private View getTabViewUnselected(int position) {
        // Treats the tab position as the passenger index when checking for a chosen fare option on
        // the current leg.
        boolean hasSelection = checkIfOptionIsSelectedForLeg(position, legIndex);
        LayoutInflater factory = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View tabView = factory.inflate(R.layout.passengers_tab_layout, null);
        ImageView passengerIV = tabView.findViewById(R.id.passengerIV);
        TextView passengerNumberTV = tabView.findViewById(R.id.passengerNumberTV);
        ConstraintLayout container = tabView.findViewById(R.id.container);

        passengerNumberTV.setText(String.valueOf(position + 1));
        // Purple icon and hint-colored number when that passenger has a fare option, disabled icon
        // and basic_600 text when not.
        passengerIV.setImageDrawable(ContextCompat.getDrawable(getContext(), hasSelection ? R.mipmap.ic_purple_person_eva : R.drawable.ic_person_disabled_unselected));
        passengerNumberTV.setTextColor((getResources().getColor(hasSelection ? R.color.text_color_hint : R.color.basic_600)));
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shape_button_basic_300));
        return tabView;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each selection change rebuilds only the affected tab's view with the matching style.
        TabLayout.Tab tabAt = tabLayout.getTabAt(tab.getPosition());
        tabAt.setCustomView(null);
        tabAt.setCustomView(getTabViewSelected(tabAt.getPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //change the icon and text color
        TabLayout.Tab tabAt = tabLayout.getTabAt(tab.getPosition());
        tabAt.setCustomView(null);
        tabAt.setCustomView(getTabViewUnselected(tabAt.getPosition()));
    }

    /**
     * Makes the sheet as tall as the window, lets the title toggle between expanded and collapsed,
     * and keeps optionsLayout placed relative to the sheet's current offset.
     */
    private void setupHeight(final BottomSheetDialog d) {
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        luggageTV.setOnClickListener(view -> {
            if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        //set callback for changes
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                // Any other reported state is ignored; only this one closes the dialog.
                if (i == 5) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                // Places the bar at sheet height minus sheet top minus bar height minus status bar
                // height; with a 2000 px sheet at top 1000, a 150 px bar and a 72 px status bar, y
                // is 778, applied at once with zero duration.
                optionsLayout.animate()
                        .y(view.getHeight() - view.getY() - optionsLayout.getHeight() - getResources().getDimensionPixelSize(R.dimen.status_bar_height))
                        .setDuration(0)
                        .start();
            }
        });

        //setup initial state
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Peek height is half the window, for example 1000 px on a 2000 px display.
        behavior.setPeekHeight(windowHeight / 2);
        final int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        // Sets the initial bar position with the same formula after a 500 ms delay.
        optionsLayout.postDelayed(() ->
                optionsLayout
                        .animate()
                        .y(bottomSheet.getHeight() - bottomSheet.getY() - optionsLayout.getHeight() - statusBarHeight)
                        .setDuration(0)
                        .start(), 500);
    }

    /**
     * Pushes a trip-wide quantity for one luggage option to every page except skipIndex; with one
     * page and skipIndex 0 nothing is updated.
     */
    public void setLuggageTripQuantity(int skipIndex, int luggageIndex, int tripQuantity) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (i != skipIndex) {   //index of tab forbidden to propagate
                ((LuggageBottomSheetFragment) adapter.getItem(i)).setLuggageTripQuantity(luggageIndex, tripQuantity);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that host activity implements the callback interface
        try {
            // A host that is not a LuggageListener makes attach fail with a ClassCastException
            // naming the context.
            mCallBack = (LuggageListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + "must implement LuggageListener");
        }
    }

    /**
     * Casts the context to Activity and returns the full display height in pixels from the default
     * display's metrics.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public int getTheme() {
        // Supplies the style that BottomSheetDialogFragment uses when it creates the dialog.
        return R.style.BottomSheetDialog8dpRadiusTheme;    //custom theme for our radius
    }
}
