/*
 * Hosts one ticket as a two-sided card inside a child fragment container. newInstance packs the
 * fare, transit details, IDs, leg index, agency, inspection type and tickets into the arguments.
 * onCreate unpacks them, taking the route from RouteViewModel rather than the arguments.
 * onCreateView passes the same values to a TicketScheduledTicketFragment as the front face. When
 * that child calls messageFromChildToParent, flipCard swaps in a TicketTowardsFragment as the back
 * face on the child back stack. getTicketOptions derives the options available from the transit
 * details and the inspection type.
 */
package belnolor.belnolor.travels;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.dto.TicketOption_DTO;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

public class TicketParentFragment extends Fragment implements TicketScheduledTicketFragment.OnChildFragmentInteractionListener {
    private static String ARG_TICKETS= "tickets";
    private static String ARG_TICKETID= "ticketId";
    public static final String EXTRA_FARE = "fareExtra";
    public static final String EXTRA_TRANSIT_DETAILS = "transitDetailsExtra";
    public static final String EXTRA_FARE_INSPECT_TYPE = "inspectType";
    public static final String EXTRA_LEG_INDEX = "legIndexExtra";
    public static final String EXTRA_TICKET_ID = "ticketID";
    public static final String EXTRA_MOBI_CASCAIS = "mobiCascais";
    public static final String AGENCY_ROUTE = "agency";
    // Data
    private Route_DTO route;
    private Fare_DTO fare;
    private RouteTransitDetails_DTO transitDetails;
    //UI
    private FrameLayout fragmentContainer;
    /**
     * Checked by flipCard: when true, the next flip pops back to the front instead of pushing a
     * new back face.
     */
    private boolean showingBack = false;
    private boolean isMobiCascais = false;
    private String agency = "";
    /**
     * Stays -1 when no leg index is supplied; startBarcodeActivity forwards it as "forLeg".
     */
    private int legIndex = -1;
    /**
     * Null when no inspection type is supplied, so getTicketOptions then leaves out INSPECTION.
     */
    private Ticket_DTO.InspectionType inspectionType = null;
    /**
     * Read from EXTRA_TICKET_ID. It is separate from ticketId below, which comes from
     * ARG_TICKETID; both are passed to the child card.
     */
    private String ticketID = "";
    private ArrayList<Ticket_DTO> tickets;
    private String ticketId;

    public Fare_DTO getFare() {
        return fare;
    }

    public String getTicketID() {
        return ticketID;
    }

    public TicketParentFragment() {
        // Required empty public constructor
    }



    /**
     * fare must not be null, since its JSON is written without a check. transitDetails may be
     * null; its key is then left out and onCreate keeps the field null. route itself is never
     * written to the arguments. tickets needs Ticket_DTO to be Parcelable for
     * putParcelableArrayList.
     */
    public static TicketParentFragment newInstance(boolean isMobiCascais, Route_DTO route, RouteTransitDetails_DTO transitDetails, Fare_DTO fare , String ticketID, int leg_index, String agency, Ticket_DTO.InspectionType InspectType, ArrayList<Ticket_DTO> tickets, String ticketId) {
        TicketParentFragment fragment = new TicketParentFragment();
        Bundle args = new Bundle();

        args.putBoolean(EXTRA_MOBI_CASCAIS, isMobiCascais);
        args.putString(EXTRA_TICKET_ID, ticketID);

        if(transitDetails != null) {
            args.putString(EXTRA_TRANSIT_DETAILS, transitDetails.getJSONObject().toString());
        }

        // Only the key's presence matters; the route itself is read from RouteViewModel
        args.putString(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
        args.putString(EXTRA_FARE, fare.getJSONObject().toString());
        args.putInt(EXTRA_LEG_INDEX, leg_index);
        args.putString(AGENCY_ROUTE, agency);
        args.putSerializable(EXTRA_FARE_INSPECT_TYPE,InspectType);
        args.putParcelableArrayList(ARG_TICKETS,tickets);
        args.putString(ARG_TICKETID,ticketId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isMobiCascais = getArguments().getBoolean(EXTRA_MOBI_CASCAIS, false);

        // Default empty route. newInstance always sets the EXTRA_ROUTE key, so instances built
        // there take the view-model branch below.
        route = new Route_DTO();

        try {
            if(getArguments().containsKey(TripDetailsActivity.EXTRA_ROUTE)) {
                // The route is the one held by the RouteViewModel obtained through this factory,
                // not anything parsed from the arguments.
                SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                RouteViewModel routeViewModel = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);
                route = routeViewModel.getRoute();
            }

            if (getArguments().containsKey(EXTRA_TRANSIT_DETAILS)){
                // A JSONException from decode jumps to the catch and skips the fare block, so
                // every field below keeps its default.
                transitDetails = new RouteTransitDetails_DTO(){{decode(new JSONObject(getArguments().getString(EXTRA_TRANSIT_DETAILS)));}};
            }

            // Every argument below is read only when a fare is present. Without one, legIndex
            // stays -1, the IDs and agency stay empty, inspectionType stays null, and tickets and
            // ticketId stay null.
            if (getArguments().containsKey(EXTRA_FARE)){
                JSONObject arg = new JSONObject(getArguments().getString(EXTRA_FARE));
                fare = new Fare_DTO(){{decode(arg);}};
                if(getArguments().containsKey(EXTRA_TICKET_ID)){
                    ticketID = getArguments().getString(EXTRA_TICKET_ID);
                    Log.d("TICKET ID RECEBIDO",String.valueOf(ticketID));
                }
                if(getArguments().containsKey(EXTRA_LEG_INDEX)){
                    legIndex = getArguments().getInt(EXTRA_LEG_INDEX);
                }
                if(getArguments().containsKey(AGENCY_ROUTE)){
                    agency = getArguments().getString(AGENCY_ROUTE);
                    Log.d("AGENCY FRAGMNET",agency);
                }
                if(getArguments().containsKey(EXTRA_FARE_INSPECT_TYPE)){
                    inspectionType = (Ticket_DTO.InspectionType) getArguments().get(EXTRA_FARE_INSPECT_TYPE);
                    Log.d("INSPECT TYPE",String.valueOf(inspectionType));
                }
                // Empty list when ARG_TICKETS is absent. If the key was stored with a null list,
                // getParcelableArrayList returns null and replaces this list.
                tickets = new ArrayList<Ticket_DTO>();
                if(getArguments().containsKey(ARG_TICKETS)){
                    tickets = getArguments().getParcelableArrayList(ARG_TICKETS);
                }
                if(getArguments().containsKey(ARG_TICKETID)){
                    ticketId = getArguments().getString(ARG_TICKETID);
                }

                Log.d("FARE VALID TO",String.valueOf(fare.getValidTo()));

                Log.d("Duration",String.valueOf(fare.getDuration()));
                // The duration is treated as seconds and truncated to whole minutes, e.g. 1380
                // gives 23 and 90 gives 1.
                long minutes = TimeUnit.SECONDS.toMinutes((long) fare.getDuration());
                Log.d("MINUTES",String.valueOf(minutes));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Log.d("TIME FORMART",sdf.format(minutes));
                long secounds = 1380;
                long hours = TimeUnit.SECONDS.toHours(secounds);
                long mins = TimeUnit.SECONDS.toMinutes(secounds);
                Log.d("HOURS",String.valueOf(hours));
                Log.d("SECOUNDS LEFT",String.valueOf(secounds));
                Log.d("MINUTES",String.valueOf(mins));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ticket_parent, container, false);

        fragmentContainer = view.findViewById(R.id.fragmentContainer);

        // The front face is built on every onCreateView but added only on a first creation. After
        // recreation the child manager restores its saved fragments, and this new instance is
        // never used.
        Fragment ticketsFragments = TicketScheduledTicketFragment.newInstance(isMobiCascais, route, transitDetails, fare, ticketID, legIndex, agency, inspectionType, tickets, ticketId);

        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, ticketsFragments)
                    .commit();
        }

        return view;
    }

    /**
     * The scanner is started through the host activity, so the result with request code req
     * arrives in the activity's onActivityResult, not this fragment's. The current leg index
     * travels as "forLeg".
     */
    public void startBarcodeActivity(String title, String body, int req){
        Intent intent = new Intent(getContext(), BarCodeScannerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("forLeg",legIndex);
        this.getActivity().startActivityForResult( intent, req);
    }

    @Override
    public void messageFromChildToParent() {
        // Every child request flips the card with isLongRoute set to true.
        boolean isLongRoute = true;
        flipCard(fare,isLongRoute);
    }

    private void flipCard(Fare_DTO fare,boolean isLongRoute) {
        // When the back face is marked as showing, popping the child back stack undoes the replace
        // below and returns to the front face.
        if (showingBack) {
            getChildFragmentManager().popBackStack();
            return;

        }
        // Flip to the back.
        showingBack = true;
        Bundle argument = new Bundle();
        // The back face reads the fare from the "fare" key and the flag from "isLongRoute".
        // putParcelable requires Fare_DTO to be Parcelable.
        argument.putParcelable("fare",fare);
        argument.putBoolean("isLongRoute",isLongRoute);
        TicketTowardsFragment ticketTowardsFragment = new TicketTowardsFragment();
        ticketTowardsFragment.setArguments(argument);
        getChildFragmentManager()
                .beginTransaction()

                // Replace the default fragment animations with animator resources representing
                // rotations when switching to the back of the card, as well as animator
                // resources representing rotations when flipping back to the front (e.g. when
                // the system Back button is pressed).
                .setCustomAnimations(
                        R.anim.card_flip_right_in, R.anim.card_flip_right_out,
                        R.anim.card_flip_left_in, R.anim.card_flip_left_out)

                // Replace any fragments currently in the container view with the back of the card.
                .replace(R.id.fragmentContainer, ticketTowardsFragment)

                // Add this transaction to the back stack, allowing users to press Back
                // to get to the front of the card.
                .addToBackStack(null)

                // Commit the transaction.
                .commit();

        showingBack = false;

    }

    /**
     * VALIDATE is added when transit details exist and report an inspection. INSPECTION is added
     * when the inspection type is SCAN. The list can hold neither, one or both, with VALIDATE
     * first: hasInspection true with SCAN gives [VALIDATE, INSPECTION], and null transit details
     * with a null type give an empty list.
     */
    public List<TicketOption_DTO> getTicketOptions() {
        List<TicketOption_DTO> list = new ArrayList<>();

        if (transitDetails != null && transitDetails.isHasInspection()) {
            TicketOption_DTO opt = new TicketOption_DTO(TicketOption_DTO.OptionType.VALIDATE);
            list.add(opt);
        }

        if (inspectionType != null && inspectionType == Ticket_DTO.InspectionType.SCAN) {
            TicketOption_DTO opt = new TicketOption_DTO(TicketOption_DTO.OptionType.INSPECTION);
            list.add(opt);
        }
        return list;
    }


}
