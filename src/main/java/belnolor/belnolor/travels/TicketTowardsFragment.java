/*
 * Shows the details of one fare, inside a host activity that must implement TicketTowardsListener.
 * onAttach stores the host as the listener. onCreateView then inflates the layout, reads the
 * shared route from RouteViewModel, sets up the host's toolbar and fills the views from the "fare"
 * Parcelable and the "isLongRoute" flag in the arguments. A short route only gets the operator's
 * info link. A long route gets four condition rows, a list of extras, a seat row and the agency's
 * additional info taken from the route. The back container and the callbacks handed to each
 * adapter send true to the host, while onResume sends false.
 */
package belnolor.belnolor.travels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.AdditionalInfoAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ExtraLuggage_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionRuleDescription_DTO;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.ChangesDetails_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RefundDetails_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.adapters.ConditionsTicketAdapter;
import belnolor.belnolor.travels.adapters.ExtrasTicketAdapter;
import belnolor.belnolor.travels.adapters.InfoTicketAdapter;
import belnolor.belnolor.travels.adapters.OperatorInfoTicketAdapter;
import belnolor.belnolor.travels.dto.InfoTicket_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * <p>This fragment shows the details of a ticket.</p>
 */
public class TicketTowardsFragment extends Fragment {

    /**
     * Fare object passed from the Parent Activity
     */
    private Fare_DTO fare_dto;

    /**
     * The {@link Context} of the current Activity
     */
    private Activity mHostActivity;

    /**
     * The {@link TicketTowardsListener} for communication between the parent activity (or fragment) with this fragment
     */
    private TicketTowardsListener mParentListener;

    /**
     * The {@link RecyclerView} responsible for displaying {@link InfoTicket_DTO} components
     */
    private RecyclerView infoTicketRV;

    /**
     * The {@link RecyclerView} responsible for displaying Extras included in the ticket
     */
    private RecyclerView extrasTicketRV;

    /**
     * The {@link RecyclerView} responsible for displaying Conditions of the ticket
     */
    private RecyclerView conditionsTicketRV;

    /**
     * The {@link RecyclerView} responsible for displaying the extra info from operators
     */
    private RecyclerView adicionalInfoRV;

    /**
     * The {@link RecyclerView} responsible for displaying the extra urls from operators
     */
    private RecyclerView operatorUrlRV;

    /**
     * The {@link InfoTicketAdapter} used to insert {@link InfoTicket_DTO} components into infoTicketRV
     */
    private InfoTicketAdapter infoTicketAdapter;

    /**
     * The {@link OperatorInfoTicketAdapter} used to insert operator urls into operatorUrlRV
     */
    private OperatorInfoTicketAdapter operatorInfoTicketAdapter;

    /**
     * The {@link ConditionsTicketAdapter} used to insert Conditions items into conditionsTicketRV
     */
    private ConditionsTicketAdapter conditionsTicketAdapter;

/**
     * The {@link AdditionalInfoAdapter} used to insert additional info items into adicionalInfoRV
     */
    private AdditionalInfoAdapter additionalInfoAdapter;

    /**
     * List of {@link OptionRuleDescription_DTO} components that contains information about the Rules of the selected Option by the user
     */
    private ArrayList<OptionRuleDescription_DTO> rulesList = new ArrayList<>();

    /**
     * List of Urls to show
     */
    private ArrayList<String> urlInfo = new ArrayList<>();

    /**
     * Looked up in onCreateView but not used anywhere else in this class.
     */
    private ConstraintLayout testeContainer;

    /**
     * Separators and containers start in the layout's own visibility state and are only switched
     * to VISIBLE or GONE by the branches of onCreateView that have data for them.
     */
    private View viewSeparator;
    private View viewSeparatorExtra;
    private View viewSeparatorConditions;
    private LinearLayout containerBackTicket;
    private TextView ticketName;
    private TextView ticketPrice;
    private TextView ticketType;
    private TextView agencyName;
    private TextView date;
    private ConstraintLayout containerExtrasRV;
    private ConstraintLayout containerInfoRV;
    private ConstraintLayout containerSeatsRV;
    private ConstraintLayout containerConditionsRV;
    private ConstraintLayout containerOperatorInfoRV;
    private ConstraintLayout containerDate;

    /**
     * Boolean to know if the current route is a Long Route
     */
    private boolean isLongRoute = false;

    /**
     * Route read from the shared RouteViewModel in onCreateView. When it is null, the search for a
     * long-route leg is skipped and no agency info is shown.
     */
    private Route_DTO route;

    /**
     * Interface used to communicate between child and parent fragment or activity
     */
    public interface TicketTowardsListener {

        /**
         * The host receives true from the back container and from the click callbacks of the info,
         * extras, conditions and additional info adapters, and false from onResume.
         */
        public void fromChildToActivity(boolean close);
    }

    /*=============================================
    =            Override Functions            =
    =============================================*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ticket_towards_fragment, container, false);

        // The factory is built around the RouteViewModel.getInstance() object, so the route read
        // here is the one stored in that shared instance rather than data owned by this fragment.
        SingletonRouteViewModelFactory viewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this,viewModelFactory).get(RouteViewModel.class);

        route = routeViewModel.getRoute();

        // The toolbar is looked up in the host activity's layout, not in this fragment's view. The
        // host must therefore be an AppCompatActivity that contains R.id.toolbar, or the casts and
        // setup below fail.
        Toolbar myToolbar = getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        ticketName = view.findViewById(R.id.ticketName);
        ticketPrice = view.findViewById(R.id.ticketPrice);
        ticketType = view.findViewById(R.id.ticketType);

        agencyName = view.findViewById(R.id.agencyName);
        date = view.findViewById(R.id.date);
        containerSeatsRV = view.findViewById(R.id.containerSeatsRV);
        containerExtrasRV = view.findViewById(R.id.containerExtrasRV);
        containerConditionsRV = view.findViewById(R.id.containerConditionsRV);
        containerInfoRV = view.findViewById(R.id.containerInfo);
        viewSeparatorExtra = view.findViewById(R.id.viewSeparatorExtra);
        viewSeparator = view.findViewById(R.id.viewSeparator);
        containerOperatorInfoRV = view.findViewById(R.id.containerOperatorInfoRV);
        viewSeparatorConditions = view.findViewById(R.id.viewSeparatorConditions);
        containerDate = view.findViewById(R.id.containerDate);

        containerBackTicket = view.findViewById(R.id.containerBackTicket);
        testeContainer = view.findViewById(R.id.testeContainer);

        // Listeners can only fire after onAttach has run, so mParentListener is already set when
        // this click is handled.
        containerBackTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notify the parent activity
                mParentListener.fromChildToActivity(true);
            }
        });

        Bundle arguments = getArguments();

        // Without arguments, only the toolbar and the back click are set up; the lists get no
        // layout manager or adapter and the text views keep their layout defaults.
        if(arguments!=null){
            // get the fare object
            this.fare_dto = arguments.getParcelable("fare");
            // get the long route boolean
            this.isLongRoute = arguments.getBoolean("isLongRoute");

            // Each list is vertical and non-fixed in size, because the number of rows depends on
            // the fare and can change the list's height.
            infoTicketRV = view.findViewById(R.id.infoTicketRV);
            LinearLayoutManager infoLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL,false);
            infoTicketRV.setLayoutManager(infoLayoutManager);
            infoTicketRV.setHasFixedSize(false);

            extrasTicketRV = view.findViewById(R.id.extrasTicketRV);
            LinearLayoutManager extrasLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL,false);
            extrasTicketRV.setLayoutManager(extrasLayoutManager);
            extrasTicketRV.setHasFixedSize(false);

            conditionsTicketRV = view.findViewById(R.id.conditionsTicketRV);
            LinearLayoutManager conditionsLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL,false);
            conditionsTicketRV.setLayoutManager(conditionsLayoutManager);
            conditionsTicketRV.setHasFixedSize(false);

            //adicionalInfoRV
            adicionalInfoRV = view.findViewById(R.id.adicionalInfoRV);
            LinearLayoutManager additionalInfoLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL,false);
            adicionalInfoRV.setLayoutManager(additionalInfoLayoutManager);
            adicionalInfoRV.setHasFixedSize(false);

            operatorUrlRV = view.findViewById(R.id.operatorUrlRV);
            LinearLayoutManager operatorUrlLayoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL,false);
            operatorUrlRV.setLayoutManager(operatorUrlLayoutManager);
            operatorUrlRV.setHasFixedSize(false);

            if(fare_dto.getName()!=null){
                ticketName.setText(fare_dto.getName());
            }

            // A value of -1 means the fare has no price, and the price view is then left
            // unchanged.
            if(fare_dto.getValue()!=-1){
                NumberFormat format = CurrencyUtils.setCurrency(fare_dto.getCurrency());

                double totalFare = 0;

                // Option values of -1 count as zero. For example, a fare value of 1250 with
                // options of 200 and -1 gives (1250 + 200) / 100 = 14.5, which is formatted in the
                // fare's currency.
                for(Option_DTO option : fare_dto.getOptions()){
                    totalFare += (option.getOptionValue() != -1) ? option.getOptionValue() : 0;
                }

                ticketPrice.setText(format.format((fare_dto.getValue()+totalFare)/100));
            }

            if(fare_dto.getAgencyName()!=null){
                agencyName.setText(fare_dto.getAgencyName());
            }

            // The valid-to date is shown as dd/MM/yyyy in the device's default locale and time
            // zone, and its container is only made visible when a date exists.
            if(fare_dto.getValidTo()!=null){
                containerDate.setVisibility(View.VISIBLE);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                dateFormatter.setTimeZone(TimeZone.getDefault());
                date.setText(dateFormatter.format(fare_dto.getValidTo().getDateWithTz()));
            }

            // The operator link list is only filled for a short route that has an info URL.
            if(!isLongRoute){
                if(fare_dto.getInfoUrl()!=null){
                    containerOperatorInfoRV.setVisibility(View.VISIBLE);
                    viewSeparatorConditions.setVisibility(View.VISIBLE);

                    if(isLongRoute && fare_dto.getOptions().get(0).getName() !=null){
                        ticketType.setText(fare_dto.getOptions().get(0).getName());
                    } else {
                        ticketType.setVisibility(View.GONE);
                    }

                 // The separator's top margin is only adjusted when its layout params support
                 // margins; otherwise the layout's own spacing is kept.
                 if ( viewSeparatorConditions.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                     ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)  viewSeparatorConditions.getLayoutParams();
                             margin.setMargins(0,((int) getResources().getDimension(R.dimen.ticket_view_separator)), 0,0);
                             viewSeparatorConditions.requestLayout();
                         }

                    // urlInfo is a field, so it is emptied before the URL is added to the list
                    // that the adapter receives.
                    urlInfo.clear();
                    // The adapter always receives exactly one URL here.
                    urlInfo.add(fare_dto.getInfoUrl());
                    operatorInfoTicketAdapter = new OperatorInfoTicketAdapter(urlInfo,getContext());
                    operatorUrlRV.setAdapter(operatorInfoTicketAdapter);
                }
            }

            // setting the main information for the ticket
            if(isLongRoute){
                // if the option has the name and group name
                if(fare_dto.getOptions().get(0).getName() !=null && fare_dto.getOptions().get(0).getGroupName() !=null){

                    // Only the first option is used for a long route. Its type text is shown only
                    // when both the name and the group name exist, for example "Economy / Flex";
                    // otherwise the layout's text remains.
                    ticketType.setText(fare_dto.getOptions().get(0).getName() + " / " + fare_dto.getOptions().get(0).getGroupName());
                }

                // the selected option, source of the ticket rules
                final Option_DTO option_dto = fare_dto.getOptions().get(0);
                // rulesList is a field, so it is emptied before being rebuilt. Each of the four
                // sections below adds exactly one entry in the order refund, seat, luggage,
                // changes, so the conditions list always has four rows. The first flag of each
                // entry is true when the feature is included or allowed.
                rulesList.clear();

                // -- Refund information --
                // verify if the refundDetails is not null and if the fare (option) is refundable
                if(option_dto.getRefundDetails()!=null && option_dto.getRefundDetails().isRefundable()){

                    // Each refund rule is turned into display text with the current context, one
                    // line per rule.
                    List<String> refundDetail = new ArrayList<>();
                    for(RefundDetails_DTO.Rules_DTO detail : option_dto.getRefundDetails().getRules()){
                        refundDetail.add(detail.getRuleString(getContext()));
                    }

                    rulesList.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.refundable) , refundDetail, option_dto.getRefundDetails().getDescription()));
                }
                // if the fare (option) is not refundable
                else{
                    // The description is still passed when refund details exist but are not
                    // refundable; it is null only when the details are missing.
                    rulesList.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.non_refundable) , null, option_dto.getRefundDetails()!=null ? option_dto.getRefundDetails().getDescription() : null));
                }

                // -- Seat Choice information --
                // verify if the seatDetails is not null and if the fare (option) has seat selection
                if(option_dto.getSeatDetails()!=null && option_dto.getSeatDetails().isSeatChoosing()){

                    // The anonymous ArrayList initializer only adds the seat price line when the
                    // additional value is above zero, so a free seat choice gives an empty list
                    // rather than null.
                    rulesList.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.seat_selection_included) , new ArrayList<String>(){{
                        // if the seatDetails has an additional value, then fill the seatDetails array
                        if(option_dto.getSeatDetails().getAdditionalValue() != -1 && option_dto.getSeatDetails().getAdditionalValue()>0){

                            this.add(option_dto.getSeatDetails().getSeatString(getContext(),option_dto.getCurrency()));
                        }
                    }}, option_dto.getSeatDetails().getDescription()));
                }
                // if the fare (option) does not have seat choice
                else{
                    // The seat price line can still appear here, for seat details that exist
                    // without seat choice but carry a positive additional value.
                    rulesList.add(new OptionRuleDescription_DTO(false,true, getContext().getString(R.string.seat_selection_not_included) , new ArrayList<String>() {{
                        if(option_dto.getSeatDetails()!=null && option_dto.getSeatDetails().getAdditionalValue() != -1 && option_dto.getSeatDetails().getAdditionalValue()>0){
                            this.add(option_dto.getSeatDetails().getSeatString(getContext(),option_dto.getCurrency()));
                        }
                    }}, option_dto.getSeatDetails()!=null ? option_dto.getSeatDetails().getDescription() : null));
                }

                // -- Luggage information --
                if(option_dto.getLuggageDetails()!=null && option_dto.getLuggageDetails().isIncludedLuggage()){
                    String luggageString = option_dto.getLuggageDetails().getLuggageString(getContext());
                    // An empty luggage string gives a null detail list instead of a list holding
                    // one empty line.
                    rulesList.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.luggage_included) , !luggageString.equals("") ? new ArrayList<String>(){{
                        this.add(luggageString);
                    }}: null, option_dto.getLuggageDetails().getDescription()));
                }
                else{
                    rulesList.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.luggage_not_included) , null, option_dto.getLuggageDetails()!=null ? option_dto.getLuggageDetails().getDescription() : null));
                }

                // -- Changes information --
                // verify if the changesDetails is not null and if the fare (option) is changeable
                if(option_dto.getChangesDetails()!=null && option_dto.getChangesDetails().isChangeable()){

                    List<String> changesDetails = new ArrayList<>();
                    for(ChangesDetails_DTO.Rules_DTO rules : option_dto.getChangesDetails().getRules()){

                        // Rules whose text is null or empty are dropped. If none remain, null is
                        // passed instead of an empty list.
                        String ruleString = rules.getRuleString(getContext(), option_dto.getCurrency());

                        if(ruleString!=null && !ruleString.equals("")){

                            changesDetails.add(rules.getRuleString(getContext(), option_dto.getCurrency()));
                        }
                    }

                    rulesList.add(new OptionRuleDescription_DTO(true, true, getContext().getString(R.string.changes_allowed) , changesDetails.size() > 0 ? changesDetails : null, option_dto.getChangesDetails().getDescription()));
                }
                // if the fare (option) is not changeable
                else{
                    rulesList.add(new OptionRuleDescription_DTO(false, true, getContext().getString(R.string.no_changes_allowed) , null, option_dto.getChangesDetails()!=null ? option_dto.getChangesDetails().getDescription() : null));
                }

                // The conditions section is always shown for a long route, because rulesList is
                // never empty at this point.
                viewSeparatorExtra.setVisibility(View.VISIBLE);
                containerConditionsRV.setVisibility(View.VISIBLE);
                // setting the ticket_conditions adapter
                conditionsTicketAdapter = new ConditionsTicketAdapter(rulesList, v -> {
                    mParentListener.fromChildToActivity(true);
                });
                conditionsTicketRV.setAdapter(conditionsTicketAdapter);

                // -- Extras information --
                List<ExtraLuggage_DTO> extrasList = new ArrayList<>();
                ArrayList<String> seatInfo = new ArrayList<>();
                List<Integer> extrasIdArray = new ArrayList<>();

                // Only the first extras group of the first option is read; any further groups are
                // ignored.
                if(fare_dto.getOptions()!=null && fare_dto.getOptions().get(0).getExtras()!=null && fare_dto.getOptions().get(0).getExtras().size() > 0){
                    // verify to add the extras
                    List<Extra_DTO.Item> itemsList = fare_dto.getOptions().get(0).getExtras().get(0).getItems();
                    if(itemsList!=null){

                        containerExtrasRV.setVisibility(View.VISIBLE);
                        viewSeparator.setVisibility(View.VISIBLE);

                        if ( viewSeparator.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)  viewSeparator.getLayoutParams();
                            margin.setMargins(0,((int) getResources().getDimension(R.dimen.ticket_view_separator)), 0,0);
                            viewSeparator.requestLayout();
                        }

                        // used to identify the id of an extra item
                        int id = -1;

                        // Only items with additional info count. extrasIdArray gets every such
                        // item's id, while extrasList gets a new entry only when the id differs
                        // from the previous counted item. For example, ids 5, 5, 7 give ids [5, 5,
                        // 7] and two entries; ids 5, 7, 5 give three entries.
                        for(int i=0; i < itemsList.size(); i++){

                            Extra_DTO.Item item = itemsList.get(i);



                            if(item.hasAdditionalInfo()){
                                extrasIdArray.add(item.getId());
                                // if the id of the item, is not the id previous one, then add a new item to extrasArray
                                if(item.getId() == id){
                                    id = item.getId();
                                }
                                // create a new inner array
                                else{
                                    id = item.getId();
                                    extrasList.add(new ExtraLuggage_DTO(item.getName(), item.getRuleString(getContext()), item.getDescription(), item.getValue(), item.getId()));
                                }
                                // Seats of the counted extras are gathered into seatInfo, which is
                                // shown in the seat row below.
                                if(item.getSeat()!=null){
                                    seatInfo.add(item.getSeat());
                                }
                            }
                        }

                        // setting the extras_ticket adapter
                        ExtrasTicketAdapter extrasTicketAdapter = new ExtrasTicketAdapter(extrasList,extrasIdArray, fare_dto.getCurrency(), v -> {
                            mParentListener.fromChildToActivity(true);
                        });
                        extrasTicketRV.setAdapter(extrasTicketAdapter);

                    }
                }
                // -- Seat information
                ArrayList<InfoTicket_DTO> infoTicketList = new ArrayList<>();
                // The seat shown is the single seat when present, otherwise the first of the seat
                // list, otherwise null. The row is always added to the list, even when it holds no
                // data.
                infoTicketList.add(new InfoTicket_DTO(fare_dto.getBusNumber(), fare_dto.getSeat()!=null ?  fare_dto.getSeat() : fare_dto.getSeats()!=null && fare_dto.getSeats().size()>0 ? fare_dto.getSeats().get(0) : null, seatInfo));

                // && binds tighter than ||, so the last test reads as "the seat list exists and is
                // not empty". The seat container is shown when any one of the three conditions
                // holds.
                if(fare_dto.getBusNumber() != -1 || fare_dto.getSeat()!=null || fare_dto.getSeats()!=null && fare_dto.getSeats().size()>0){
                    containerSeatsRV.setVisibility(View.VISIBLE);
                }
                // setting the info_ticket adapter
                infoTicketAdapter = new InfoTicketAdapter(infoTicketList, v -> {
                    mParentListener.fromChildToActivity(true);
                });
                infoTicketRV.setAdapter(infoTicketAdapter);

                // Stays null for a mobiCascais fare, when there is no route, or when no leg
                // qualifies, which leads to the else branch that hides the info section.
                RouteLeg_DTO longRoute = null;

                // verify if it isn't a mobiCascais ticket to find the mode with the same agency
                if(route != null && !fare_dto.isMobiCascais()) {
                    // Picks the first transit leg that is a long route and has a fare, so its
                    // line's first agency supplies the additional info.
                    for (int i = 0; i < route.getTransitLegs().size(); i++) {
                        if(route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute() && route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare() != null){
                            longRoute = route.getTransitLegs().get(i);
                            break;
                        }
                    }
                }

                // A NullPointerException anywhere in this chain, for example a leg without a line
                // or a line without agencies, is caught and printed. The info container and
                // separator then keep their current visibility.
                try {

                    if (longRoute != null && longRoute.getRecommendedTransitDetails().getLine().getAgencies().get(0).getHowWeWork() != null && longRoute.getRecommendedTransitDetails().getLine().getAgencies().get(0).getHowWeWork().size() > 0) {

                        // The agency's list is copied into a new list before it is handed to the
                        // adapter.
                        List additionalInfoList = new ArrayList<>(longRoute.getRecommendedTransitDetails().getLine().getAgencies().get(0).getHowWeWork());

                        additionalInfoAdapter = new AdditionalInfoAdapter(additionalInfoList, getContext(),v -> {
                            mParentListener.fromChildToActivity(true);
                        });

                        adicionalInfoRV.setAdapter(additionalInfoAdapter);

                        containerInfoRV.setVisibility(View.VISIBLE);
                        viewSeparatorConditions.setVisibility(View.VISIBLE);
                    }else{
                        containerInfoRV.setVisibility(View.GONE);
                        viewSeparatorConditions.setVisibility(View.GONE);
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }


            }

            // log the ticket's JSONObject, if it has one
            if(fare_dto.getJSONObject()!=null){
                // The fare's JSON is only written to the debug log under the "JSON" tag.
                Log.d("JSON",String.valueOf(fare_dto.getJSONObject()));
            }
        }

        return view;
    }

    /**
     * The host is told false each time this fragment resumes, in contrast to the true sent by the
     * back and row callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // notify the parent activity
        mParentListener.fromChildToActivity(false);
    }

    /**
     * <p>When the {@link TicketTowardsFragment} is attached to its host activity</p>
     * @param context: current {@link Context}
     */
    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, so the listener the views use is set here first.
        super.onAttach(context);

        // Both casts use the same context. A host that does not implement TicketTowardsListener
        // ends with a ClassCastException naming that context, which stops the fragment from
        // attaching.
        try{
            mParentListener = (TicketTowardsListener) context;
            mHostActivity = (Activity) context;
        }
        catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement TicketTowardsListener");
        }
    }

    /*=====  End of Override Functions  ======*/
}
