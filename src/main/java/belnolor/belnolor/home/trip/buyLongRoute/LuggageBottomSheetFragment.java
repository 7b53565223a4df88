/*
 * Shows one page of the luggage dialog: an editable copy of one passenger's saved luggage options
 * for one leg, or an empty layout when the enabled argument is false. onCreate reads the same view
 * model data as the dialog; onCreateView clones each saved item so edits stay local until
 * saveAction copies changed quantities back. Quantity changes from the list and the remove action
 * go to the host activity through LuggageListener.onItemChanged, and the dialog pushes trip-wide
 * quantities in through setLuggageTripQuantity.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.LuggageNewAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;

public class LuggageBottomSheetFragment extends Fragment {
    private List<PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO> passengerLegDetailsList;
    private Route_DTO route;
    private String scheduleId;
    private RecyclerView luggageRV;
    private List<Extra_DTO.Item> luggageOptions;
    private int passenger, legIndex;
    /**
     * enabled starts true but is always replaced by the argument in onCreate.
     */
    private boolean isReturn, enabled = true;
    private LuggageBottomSheetDialog.LuggageListener mCallBack;
    private ConstraintLayout emptyLayout;
    private List<Extra_DTO.Item> savedLuggageOptions;
    private TextView removeTV;

    public static LuggageBottomSheetFragment newInstance(int passengerIndex, int legIndex, boolean isReturn, boolean enabled) {
        Bundle args = new Bundle();
        args.putInt(LuggageBottomSheetDialog.PASSENGER_INDEX, passengerIndex);
        args.putInt(LuggageBottomSheetDialog.LEG_INDEX, legIndex);
        // Passed by the dialog as whether this passenger has a fare option on the leg.
        args.putBoolean("enabled", enabled);
        args.putBoolean(LuggageBottomSheetDialog.IS_RETURN_KEY, isReturn);

        LuggageBottomSheetFragment fragment = new LuggageBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        passenger = getArguments().getInt(LuggageBottomSheetDialog.PASSENGER_INDEX);
        legIndex = getArguments().getInt(LuggageBottomSheetDialog.LEG_INDEX);
        isReturn = getArguments().getBoolean(LuggageBottomSheetDialog.IS_RETURN_KEY);

        BookingViewModel bookingViewModel = new ViewModelProvider(this, new SingletonBookingViewModelFactory(BookingViewModel.getInstance())).get(BookingViewModel.class);
        passengerLegDetailsList = (isReturn ? bookingViewModel.getReturnPassengerDetailsList().get(passenger) : bookingViewModel.getGoPassengerDetailsList().get(passenger)).getPassengerLegDetailsForActivityList();
        // The view model's own list; it is only read until saveAction writes changed quantities
        // into it.
        savedLuggageOptions = (isReturn ? bookingViewModel.getReturnPassengerDetailsList().get(passenger) : bookingViewModel.getGoPassengerDetailsList().get(passenger)).getLegsLuggageOptionsList().get(legIndex);
        route = isReturn ? bookingViewModel.getReturnRoute() : bookingViewModel.getRoute();
        scheduleId = passengerLegDetailsList.get(0).getScheduleId();
        enabled = getArguments().getBoolean("enabled");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_luggage, container, false);
        NestedScrollView scrollView = v.findViewById(R.id.scrollView);
        emptyLayout = v.findViewById(R.id.emptyLayout);
        luggageRV = v.findViewById(R.id.luggageRV);

        // A disabled page returns before luggageOptions and the adapter exist, so the methods
        // below check enabled before touching them.
        if (enabled) {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            return v;
        }

        luggageRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        luggageRV.setHasFixedSize(true);
        luggageRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_stops_crowd_divider));
        luggageRV.addItemDecoration(itemDecor);

        /**CLONE THE OPTIONS ITEMS into the local variable*/
        luggageOptions = new ArrayList<>();
        // Each item is rebuilt from its getters, so changes in the list and Cancel leave the saved
        // list untouched until saveAction.
        for (Extra_DTO.Item items : savedLuggageOptions) {
            luggageOptions.add(new Extra_DTO.Item(items.getId(), items.getName(), items.getValue(), items.getQuantity(),
                    items.getTripQuantity(), items.getMaxDimensions(), items.getMaxWeight(),
                    items.getDescription(), items.getLimitPerPassenger(), items.getLimitPerTrip(),
                    items.isRequiresSeatSelection(), items.getQrCode(), items.getSeat()));
        }

        // The first listener opens the information screen for the tapped option's position; the
        // second reports quantity changes with this page's passenger index.
        LuggageNewAdapter adapter = new LuggageNewAdapter(luggageOptions, route, getContext(),
                position -> {
                    Intent intent = new Intent(getContext(), ExtraLuggageInformationActivity.class);
                    intent.putExtra(ExtraLuggageInformationActivity.PASSENGER_INDEX, passenger);
                    intent.putExtra(ExtraLuggageInformationActivity.LEG_INDEX, legIndex);
                    intent.putExtra(ExtraLuggageInformationActivity.LUGGAGE_OPTION_INDEX, position);
                    intent.putExtra(ExtraLuggageInformationActivity.IS_RETURN_KEY, isReturn);
                    startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up_faster, R.anim.fade_none).toBundle());
                },
                (index, quantity) -> mCallBack.onItemChanged(passenger, index, quantity));

        luggageRV.setAdapter(adapter);

        //on click remove
        removeTV = v.findViewById(R.id.removeTV);
        removeTV.setOnClickListener(view -> {
            // For each option its passenger quantity is taken off the trip quantity and set to
            // zero; trip 5 with quantity 2 becomes trip 3 and quantity 0, and 3 is reported to the
            // host.
            for (int i = 0; i < luggageOptions.size(); i++) {
                Extra_DTO.Item item = luggageOptions.get(i);
                //reset the quantity and subtract it from the trip quantity
                int quantity = item.getQuantity();
                item.setTripQuantity(item.getTripQuantity() - quantity);
                item.setQuantity(0);
                mCallBack.onItemChanged(passenger, i, item.getTripQuantity());
            }
            // All rows are redrawn because every item may have changed.
            luggageRV.getAdapter().notifyDataSetChanged();
        });

        return v;
    }

    /**
     * Updates only the local copy's trip quantity and redraws that row; the saved list changes
     * only when saveAction runs.
     */
    public void setLuggageTripQuantity(int luggageIndex, int tripQuantity) {
        if (enabled) {
            luggageOptions.get(luggageIndex).setTripQuantity(tripQuantity);
            luggageRV.getAdapter().notifyItemChanged(luggageIndex);
        }
    }

    /**
     * Compares the copies with the saved items by index, which holds because the copies are built
     * in the same order; quantity and trip quantity are copied only when the passenger quantity
     * differs, and a disabled page returns false.
     */
    public boolean saveAction() {
        boolean hasChanged = false;
        if (enabled) {
            for (int i = 0; i < luggageOptions.size(); i++) {
                if (savedLuggageOptions.get(i).getQuantity() != luggageOptions.get(i).getQuantity()) {
                    savedLuggageOptions.get(i).setQuantity(luggageOptions.get(i).getQuantity());
                    savedLuggageOptions.get(i).setTripQuantity(luggageOptions.get(i).getTripQuantity());
                    hasChanged = true;
                }
            }
            return hasChanged;
        }
        return hasChanged;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that host activity implements the callback interface
        try {
            // Same contract as the dialog: attach fails with a ClassCastException unless the host
            // activity implements LuggageListener.
            mCallBack = (LuggageBottomSheetDialog.LuggageListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + "must implement LuggageListener");
        }
    }
}
