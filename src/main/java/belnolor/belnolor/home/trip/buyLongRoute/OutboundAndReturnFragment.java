/*
 * Shows one passenger's fare choices for either the outbound or the return part of a long-route
 * booking, together with that passenger's name and age. onCreate reads the passenger index and
 * direction from the arguments, then takes that passenger's leg lists, option availability and
 * route from the BookingViewModel. onCreateView binds them to a FaresAdapter list whose rows are
 * legs. Adapter callbacks are passed to the host activity through OutboundAndReturnListener, and
 * the activity calls back into updateFare, updateFareLuggage, setSameForAll and
 * checkIfAllOptionsAreSelected to refresh rows or validate them.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.FaresAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionAvailability_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.listeners.OutboundAndReturnListener;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;

public class OutboundAndReturnFragment extends Fragment implements FaresAdapter.AdapterCallback {

    /**
     * Argument bundle keys; onCreate reads SCHEDULED_ID, PASSENGER_INDEX and IS_RETURN_KEY back
     * out of the bundle.
     */
    public static final String SAME_FOR_ALL = "sameForAll";
    public static final String PASSENGER_INDEX = "passengerIndex";
    public static final String IS_RETURN_KEY = "isReturn";

    public static final String SCHEDULED_ID =  "scheduledID";

    private List<TripDetailsLeg_DTO> tripDetailsLegDtos;
    private List<PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO> passengerLegDetailsList;
    private List<List<Extra_DTO.Item>> legsLuggageOptionsList;

    private String scheduleId;
    private Route_DTO route;
    private List<Map<Integer, OptionAvailability_DTO>> legsOptionsAvailability;

    private OutboundAndReturnListener mCallBack;

    private FaresAdapter faresAdapter;
    private RecyclerView tripDetailRV;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout mandatoryLayout;

    /**
     * Stays -1 if the argument is missing, but onCreate uses it as a list index, so the fragment
     * must be built through a newInstance method with a real passenger index.
     */
    private int passengerIndex = -1;
    private boolean isReturn = false;
    private TextInputEditText nameET;
    private TextView ageET;
    private ConstraintLayout passengerLayout;
    private ConstraintLayout containerNameLayout;
    private TextView nameLabelTV;

    /**
     * Holds one name per passenger, taken from the outbound list, with an empty string where no
     * name is stored yet.
     */
    private List<String> passengersNameList;

    public OutboundAndReturnFragment() {
        this.passengersNameList = new ArrayList<>();
    }

    /**
     * The scheduleId stored here is replaced in onCreate by the schedule id of the passenger's
     * first leg detail.
     */
    public static OutboundAndReturnFragment newInstance(String scheduleId, boolean isReturn, int passengerIndex) {
        OutboundAndReturnFragment fragment = new OutboundAndReturnFragment();
        Bundle args = new Bundle();
        args.putString(SCHEDULED_ID, scheduleId);
        args.putBoolean(IS_RETURN_KEY, isReturn);
        args.putInt(PASSENGER_INDEX, passengerIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an instance without a schedule id
     */
    public static OutboundAndReturnFragment newInstance(int passengerIndex, boolean isReturn) {
        OutboundAndReturnFragment fragment = new OutboundAndReturnFragment();
        Bundle args = new Bundle();
        args.putInt(PASSENGER_INDEX, passengerIndex);
        args.putBoolean(IS_RETURN_KEY, isReturn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            scheduleId = getArguments().getString(SCHEDULED_ID, null);
            passengerIndex = getArguments().getInt(PASSENGER_INDEX, -1);
            isReturn = getArguments().getBoolean(IS_RETURN_KEY, false);
        }

        // The factory is built around BookingViewModel.getInstance(), and every booking list this
        // fragment uses is read from the model the provider returns.
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        BookingViewModel viewModel = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        // isReturn chooses between the return and outbound passenger lists; the entry at
        // passengerIndex supplies the leg details, trip legs and luggage options.
        passengerLegDetailsList = (isReturn ? viewModel.getReturnPassengerDetailsList() : viewModel.getGoPassengerDetailsList()).get(passengerIndex).getPassengerLegDetailsForActivityList();
        tripDetailsLegDtos = (isReturn ? viewModel.getReturnPassengerDetailsList() : viewModel.getGoPassengerDetailsList()).get(passengerIndex).getTripDetailsList();
        legsOptionsAvailability = isReturn ? viewModel.getReturnLegsOptionsAvailability() : viewModel.getGoLegsOptionsAvailability();
        route = isReturn ? viewModel.getReturnRoute() : viewModel.getRoute();
        // Requires at least one leg detail, and overrides any schedule id passed in the arguments.
        scheduleId = passengerLegDetailsList.get(0).getScheduleId();
        legsLuggageOptionsList = (isReturn ? viewModel.getReturnPassengerDetailsList() : viewModel.getGoPassengerDetailsList()).get(passengerIndex).getLegsLuggageOptionsList();

        // Names always come from the outbound list, even on the return screen, so both directions
        // show the same names.
        List<PassengerLegDetails_DTO> list = viewModel.getGoPassengerDetailsList();

        passengersNameList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            passengersNameList.add(list.get(i).getPassengerName() != null ? list.get(i).getPassengerName() : "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outbound, container, false);

        tripDetailRV = view.findViewById(R.id.tripDetailRV);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        tripDetailRV.setLayoutManager(linearLayoutManager);
        tripDetailRV.setHasFixedSize(true);
        faresAdapter = new FaresAdapter(tripDetailsLegDtos, route, getContext(), this);
        tripDetailRV.setAdapter(faresAdapter);

        mandatoryLayout = view.findViewById(R.id.mandatoryLayout);
        passengerLayout = view.findViewById(R.id.passengerLayout);
        containerNameLayout = view.findViewById(R.id.containerNameLayout);
        nameLabelTV = view.findViewById(R.id.nameLabelTV);
        nameET = view.findViewById(R.id.nameET);
        ageET = view.findViewById(R.id.ageET);
        // The age shown is the route's per-passenger age at this passenger's index.
        ageET.setText(String.valueOf(route.getPassengersAge().get(passengerIndex)));

        // The first passenger is labelled as the user. If no name is stored yet, the signed-in
        // user's profile is fetched and its name fills the field. A failed fetch is ignored, so
        // the field stays empty.
        if (passengerIndex == 0) {
            nameLabelTV.setText(String.format(" (%s)", getString(R.string.me)));

            if (passengersNameList.get(0).equals("")) {
                Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), querySnapshot -> {
                    if (querySnapshot.exists()) {
                        User user = querySnapshot.toObject(User.class);
                        user.setId(querySnapshot.getId());

                        nameET.setText(user.getName());
                    }

                }, e -> {
                });
            } else {
                nameET.setText(passengersNameList.get(0));
            }
        } else {
            // Other passengers get an "optional" label, and their field is filled only when a name
            // is already stored.
            nameLabelTV.setText(String.format(" (%s)", getString(R.string.optional)));
            if (!passengersNameList.get(passengerIndex).equals("")) {
                nameET.setText(passengersNameList.get(passengerIndex));
            }
        }

        // The passenger block is hidden when the route lists a single passenger age.
        passengerLayout.setVisibility((route.getPassengersAge().size() == 1) ? View.GONE : View.VISIBLE);

        // Switches the field's container background between the focused and idle drawables.
        nameET.setOnFocusChangeListener((v, hasFocus) -> {
            if (nameET.hasFocus()) {
                containerNameLayout.setBackgroundResource(R.drawable.form_state_focus);
            } else {
                containerNameLayout.setBackgroundResource(R.drawable.shape_input_disabled_eva);
            }
        });

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit puts the container back into the focused style, even if the focus
                // listener has not fired.
                if (nameET != null) {
                    containerNameLayout.setBackgroundResource(R.drawable.form_state_focus);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return view;
    }

    /**
     * The host activity must implement OutboundAndReturnListener; otherwise attaching fails with a
     * ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallBack = (OutboundAndReturnListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OutboundAndReturnListener");
        }
    }

    /**
     * Looks up the view holder at adapter position passengerIndex and lets the adapter apply the
     * same option choice through it.
     */
    public void setSameForAll(int passengerIndex, boolean sameForAll, boolean isOption, int choice, boolean isLuggage, boolean isReturn) {
        FaresAdapter.ViewHolder viewholder = (FaresAdapter.ViewHolder) tripDetailRV.findViewHolderForAdapterPosition(passengerIndex);

        faresAdapter.setSameOptionForAll(viewholder, sameForAll, isOption, choice, isLuggage, isReturn);
    }

    /**
     * Reads the name field's current text, so it only works after onCreateView has run.
     */
    public String getPassengerName() {
        return nameET.getText().toString();
    }

    @Override
    public void onItemClicked(int position) {
        getLuggageViewState(position);
    }

    /**
     * A legIndex of -1 opens nothing. Otherwise it opens AdditionalInfoFragment as a dialog with
     * the nested fare options of the chosen entry in that leg's fare options.
     */
    @Override
    public void additionalInfo(int legIndex, int indexYouAreOnTheLegDetailList, int optionIndex) {
        if (legIndex != -1) {
            AdditionalInfoFragment.newInstance(tripDetailsLegDtos.get(legIndex).getFareOptions().get(indexYouAreOnTheLegDetailList).getFareOptions(), scheduleId, optionIndex).
                    show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * The choice is forwarded together with this fragment's passenger index. Validation runs again
     * only once the mandatory warning is already visible, so the warning first appears only after
     * an explicit check.
     */
    @Override
    public void onFareOption(int legPosition, int optionInListPassengersPositionForL, int positionOnList) {

        mCallBack.onFareOptionSelected(passengerIndex, legPosition, optionInListPassengersPositionForL, positionOnList);

        if (mandatoryLayout.getVisibility() == View.VISIBLE) {
            checkIfAllOptionsAreSelected();
        }
    }

    @Override
    public void sameFareForAllPassengers(int legPosition, boolean sameOption) {
        mCallBack.sameFareForAllPassengers(passengerIndex, sameOption, legPosition);
    }

    private void getLuggageViewState(int position) {
        mCallBack.stateLuggageView(passengerIndex, position);
    }

    /**
     * Refreshes a single item in the nested fares list of the row at passengerPosition.
     */
    public void updateFare(int passengerPosition, int positionToUpdate) {
        FaresAdapter.ViewHolder vh = (FaresAdapter.ViewHolder) tripDetailRV.findViewHolderForAdapterPosition(passengerPosition);
        vh.faresRV.getAdapter().notifyItemChanged(positionToUpdate);
    }

    /**
     * Rebinds the row's luggage section with the luggage options stored at the same index.
     */
    public void updateFareLuggage(int passengerPosition) {
        FaresAdapter.ViewHolder vh = (FaresAdapter.ViewHolder) tripDetailRV.findViewHolderForAdapterPosition(passengerPosition);
        vh.updateLuggage(legsLuggageOptionsList.get(passengerPosition), getContext());
    }

    /**
     * A leg counts as chosen when at least one of its fare options is checked. Example: with two
     * legs where only the first has a checked option, the second row gets the danger background
     * and its error text, the warning stays visible, and the method returns false.
     */
    public boolean checkIfAllOptionsAreSelected() {
        boolean allOptionsSelected = true;
        for (int position = 0; position < tripDetailsLegDtos.size(); position++) {

            boolean isSelected = false;

            for (FareOption_DTO option : tripDetailsLegDtos.get(position).getFareOptions()) {
                if (option.isChecked()) {
                    isSelected = true;
                    break;
                }
            }

            if (!isSelected) {
                allOptionsSelected = false;
            }

            mandatoryLayout.setVisibility(View.VISIBLE);

            // Row positions match leg positions; rows that are not laid out have no view holder
            // and are skipped.
            FaresAdapter.ViewHolder viewHolder = (FaresAdapter.ViewHolder) tripDetailRV.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHolder.faresRV.setBackgroundColor(ContextCompat.getColor(getContext(), isSelected ? R.color.basic_100 : R.color.transparent_danger_8));
                viewHolder.chooseFareErrorTV.setVisibility(isSelected ? View.GONE : View.VISIBLE);
            }

        }

        // The final visibility is set after the loop: the warning is hidden only if no leg lacked
        // a checked option.
        mandatoryLayout.setVisibility(allOptionsSelected ? View.GONE : View.VISIBLE);

        return allOptionsSelected;
    }
}
