package belnolor.belnolor.home.trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.TicketTowardsFragment;
import belnolor.belnolor.travels.dto.TicketOption_DTO;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * A simple parent fragment hosting the ticket card and its flipped side.
 * Use the {@link ParentTicketFragment_v2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ParentTicketFragment_v2 extends Fragment implements TicketFragment_v2.OnChildFragmentInteractionListener {

    /**
     * Leg and fare travel in the arguments as JSON strings and are decoded back in onCreate.
     */
    public static final String EXTRA_LEG = "legExtra";
    public static final String EXTRA_FARE = "fareExtra";
    public static final String EXTRA_FARE_INDEX = "fareIndexExtra";
    public static final String EXTRA_LEG_INDEX = "legIndexExtra";
    public static final String EXTRA_FARE_INSPECT_TYPE = "inspectType";
    public static final String EXTRA_ROUTE = "routeExtra";
    public static final int SCAN_BARCODE = 8541;
    private static String ARG_TICKETS = "tickets";
    private static String ARG_TICKETID = "ticketId";

    private Route_DTO route;
    private RouteLeg_DTO leg;
    private Fare_DTO fare;
    private int legIndex = -1,
            fareIndex = -1;
    Ticket_DTO.InspectionType inspectionType = null;
    private ArrayList<Ticket_DTO> tickets;
    private String ticketId;

    private FrameLayout fragmentContainer;
    private boolean showingBack = false;


    public ParentTicketFragment_v2() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param leg        {@link RouteLeg_DTO}.
     * @param fare       {@link Fare_DTO}.
     * @param legIndex   the leg index.
     * @param fareIndex the fare index.
     * @return A new instance of fragment ParentTicketFragment.
     */
    public static ParentTicketFragment_v2 newInstance(Route_DTO route, RouteLeg_DTO leg, Fare_DTO fare, Ticket_DTO.InspectionType inspectType,
                                                      int legIndex, int fareIndex, ArrayList<Ticket_DTO> tickets, String ticketId) {
        ParentTicketFragment_v2 fragment = new ParentTicketFragment_v2();
        Bundle args = new Bundle();
        args.putString(EXTRA_LEG, leg.getJSONObject().toString());
        args.putString(EXTRA_FARE, fare.getJSONObject().toString());
        args.putInt(EXTRA_LEG_INDEX, legIndex);
        args.putInt(EXTRA_FARE_INDEX, fareIndex);
        args.putSerializable(EXTRA_FARE_INSPECT_TYPE, inspectType);
        args.putParcelableArrayList(ARG_TICKETS, tickets);
        args.putString(ARG_TICKETID, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects arguments from newInstance, since getArguments() is dereferenced without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One JSONException skips everything after it. If the leg JSON fails, legIndex and
        // fareIndex stay -1 and tickets stays null.
        try {
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            final RouteViewModel mRouteViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
            this.route = mRouteViewModel.getRoute();
            if(getArguments().containsKey(EXTRA_LEG)) {
                this.leg = new RouteLeg_DTO() {
                    {
                        decode(new JSONObject(ParentTicketFragment_v2.this.getArguments().getString(EXTRA_LEG)));
                    }
                };
            }
            if(getArguments().containsKey(EXTRA_FARE)) {
                this.fare = new Fare_DTO() {
                    {
                        decode(new JSONObject(ParentTicketFragment_v2.this.getArguments().getString(EXTRA_FARE)));
                    }
                };
                final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
            }
            if(getArguments().containsKey(EXTRA_LEG_INDEX)) {
                this.legIndex = getArguments().getInt(EXTRA_LEG_INDEX);
            }
            if(getArguments().containsKey(EXTRA_FARE_INDEX)) {
                this.fareIndex = getArguments().getInt(EXTRA_FARE_INDEX);
            }
            if(getArguments().containsKey(EXTRA_FARE_INSPECT_TYPE)) {
                this.inspectionType = (Ticket_DTO.InspectionType) getArguments().get(EXTRA_FARE_INSPECT_TYPE);
            }

            this.tickets = new ArrayList<>();
            if(getArguments().containsKey(ARG_TICKETS)) {
                // Replaces the empty default, so a null list passed to newInstance ends up null
                // here.
                this.tickets = getArguments().getParcelableArrayList(ARG_TICKETS);
            }

            if(getArguments().containsKey(ARG_TICKETID)) {
                this.ticketId = getArguments().getString(ARG_TICKETID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Started through the host activity, so the result goes to the activity's onActivityResult,
     * not this fragment's. The leg and fare indices travel as the forLeg and forFare extras.
     */
    public void startBarcodeActivity(String title, String message, int requestCode) {
        Intent intent = new Intent(this.getContext(), BarCodeScannerActivity.class);
        intent.putExtra("body", getString(R.string.read_qr_code));
        intent.putExtra("forLeg", legIndex);
        intent.putExtra("forFare", fareIndex);
        intent.putExtra("title", "");
        getActivity().startActivityForResult(intent, requestCode);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ticket_parent, container, false);

        fragmentContainer = rootView.findViewById(R.id.fragmentContainer);

        TicketFragment_v2 ticketFragment = TicketFragment_v2.newInstance(route, leg, fare, inspectionType, legIndex, fareIndex, tickets, ticketId);

        // Add the fragment to the 'fragmentContainer' FrameLayout
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, ticketFragment).commit();
        }

        return rootView;
    }

    /**
     * Method from the child (TicketFragment) that is called when the TicketTowards button is clicked
     */
    @Override
    public void messageFromChildToParent() {
        // Always flips with isLongRoute false.
        flipCard(fare, false);
    }

    /**
     * Method that creates the new fragment (TicketTowardsFragment) for when the Ticket Towards button is clicked and places it in the FrameLayout.
     */
    private void flipCard(Fare_DTO fare, boolean outterRouteDetail) {
        // The back stack pop restores the front card with the left-flip animators set below.
        if (showingBack) {
            getChildFragmentManager().popBackStack();
            return;
        }

        // Flip to the back.
        showingBack = true;

        // Create a new fragment and show it back.
        final Bundle bundle= new Bundle();
        bundle.putParcelable("fare", fare);
        bundle.putBoolean("isLongRoute", outterRouteDetail);
        final TicketTowardsFragment ticketFrag = new TicketTowardsFragment();
        ticketFrag.setArguments(bundle);

        getChildFragmentManager()
                .beginTransaction()

                // Replace the default fragment animations with animator resources representing
                // rotations when switching to the back of the card, as well as animator
                // resources representing rotations when flipping back to the front (e.g. when
                // the system Back button is pressed).
                .setCustomAnimations(
                        R.anim.card_flip_right_in, R.anim.card_flip_right_out,
                        R.anim.card_flip_left_in, R.anim.card_flip_left_out)

                // Replace any fragments currently in the container view with the
                // ticket towards fragment.
                .replace(R.id.fragmentContainer, ticketFrag)

                // Add this transaction to the back stack, allowing users to press Back
                // to get to the front of the card.
                .addToBackStack(null)

                // Commit the transaction.
                .commit();

        showingBack = false;
    }

    public Fare_DTO getFare() {
        return this.fare;
    }

    /**
     * Only the SCAN inspection type adds the INSPECTION option. Any other type, or null, yields an
     * empty list.
     */
    public List<TicketOption_DTO> getTicketOptions() {
        List<TicketOption_DTO> options = new ArrayList<>();

        if(inspectionType != null && inspectionType == Ticket_DTO.InspectionType.SCAN) {
            options.add(new TicketOption_DTO(TicketOption_DTO.OptionType.INSPECTION));
        }

        return options;
    }

}
