/*
 * Shows a confirmation dialog that either ends a trip or cancels a scheduled one. For a bought
 * trip, it also lists which of the route's tickets have usable credits and which don't. Flags from
 * the arguments bundle pick the texts and the mode, and onCreate takes the route from the shared
 * RouteViewModel before onCreateDialog builds the view. For a bought trip, a credit check runs
 * while the end button stays disabled, then fills two CreditsAdapter lists. Confirming either
 * calls end(), which notifies a listener and dismisses, or posts a cancel request and clears the
 * stored scheduled trip before calling end().
 */
package belnolor.belnolor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.trip.TripAudit_WS;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.MyDividerItemDecoration;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

public class EndTripDialogFragment extends DialogFragment {

    // Use this instance of the interface to deliver action events
    private EndTripListener mCallback;
    private AlertDialog alertDialog;
    /**
     * Set through setEndTripListener; when not null it receives endTrip instead of the host
     * activity.
     */
    private EndTripListener fragmentListener;
    /**
     * Stays null until the credit check answers, and becomes an empty list if the check fails.
     */
    private List<Credit_DTO> usableCredits;
    /**
     * Built only on a successful credit check, from route tickets that no usable credit covers.
     */
    private List<Credit_DTO> notUsableCredits;
    private RecyclerView ticketsCreditRV;
    private RecyclerView ticketsNoCreditRV;
    private ConstraintLayout noCreditsLayout;
    private ConstraintLayout creditsLayout;
    private ConstraintLayout loadingLayout;

    private TextView endTripBtn;
    /**
     * When true, the end button cancels a scheduled trip instead of ending one.
     */
    private boolean toDelete = false;
    private TextView cancelTV;

    /**
     * When true, the cancel option is hidden and the end button reads got-it.
     */
    private boolean forceClose;


    /**
     * Only when true is the credit check made; otherwise the loading view is hidden at once.
     */
    private boolean boughtTrip;
    public Route_DTO route_dto;
    private boolean isSightseeing;

    /**
     * Flags go into the arguments bundle so they survive re-creation of the fragment; a non-null
     * route adds only the marker key that onCreate checks.
     */
    public static EndTripDialogFragment newInstance(boolean boughtTrip, Route_DTO route_dto, boolean toDelete, boolean isSightseeing, boolean forceClose) {
        Bundle args = new Bundle();
        EndTripDialogFragment fragment = new EndTripDialogFragment();
        args.putBoolean("boughtTrip", boughtTrip);
        args.putBoolean("toDelete", toDelete);
        if (route_dto != null) {
            // only the presence of the key is checked; the route itself comes from the view model
            args.putString("route", "route.getJSONObject().toString()");

        }
        args.putBoolean("isSightseeing", isSightseeing);
        args.putBoolean("forceClose", forceClose);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag falls back to false, but getArguments is read without a null check, so the
        // fragment must be built through newInstance.
        boughtTrip = getArguments().getBoolean("boughtTrip", false);
        toDelete = getArguments().getBoolean("toDelete", false);
        isSightseeing = getArguments().getBoolean("isSightseeing", false);
        forceClose = getArguments().getBoolean("forceClose", false);
        // Without the route key, route_dto stays an empty Route_DTO.
        route_dto = new Route_DTO();
        if (getArguments().containsKey("route")) {
            // The factory wraps the single RouteViewModel instance, so the route is read from that
            // shared instance and not from the bundle.
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            route_dto = new ViewModelProvider(this, factory).get(RouteViewModel.class).getRoute();
        }
    }

    // Use this method to set an opcional fragment callback

    public void setEndTripListener(EndTripListener listener) {
        fragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyCustomMaterialTheme));
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_end_trip_dialog, null);
        builder.setView(view);
        creditsLayout = (ConstraintLayout) view.findViewById(R.id.creditsLayout);
        noCreditsLayout = (ConstraintLayout) view.findViewById(R.id.noCreditsLayout);
        loadingLayout = (ConstraintLayout) view.findViewById(R.id.loadingLayout);
        ticketsCreditRV = (RecyclerView) view.findViewById(R.id.ticketsCreditRV);
        ticketsNoCreditRV = (RecyclerView) view.findViewById(R.id.ticketsNoCreditRV);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageIV);
        TextView title = (TextView) view.findViewById(R.id.endTripTV);
        TextView confirmTV = (TextView) view.findViewById(R.id.confirmTV);
        // The image is hidden in delete mode.
        imageView.setVisibility(toDelete ? View.GONE : View.VISIBLE);
        // Sightseeing is checked before delete mode, so with both flags true the thank-you title
        // and active-ticket message are still shown.
        title.setText(getText(isSightseeing ? R.string.thank_you_travelling : toDelete ? R.string.delete_scheduled_title : R.string.end_trip));
        confirmTV.setText(getText(isSightseeing ? R.string.your_ticket_still_active : toDelete ? R.string.delete_scheduled_msg : R.string.are_you_sure));


        LinearLayoutManager creditLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        ticketsCreditRV.setLayoutManager(creditLayoutManager);
        ticketsCreditRV.setHasFixedSize(true);
        ticketsCreditRV.setItemAnimator(new DefaultItemAnimator());
        MyDividerItemDecoration creditDivider = new MyDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        creditDivider.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        ticketsCreditRV.addItemDecoration(creditDivider);

        LinearLayoutManager noCreditLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        ticketsNoCreditRV.setLayoutManager(noCreditLayoutManager);
        ticketsNoCreditRV.setHasFixedSize(true);
        ticketsNoCreditRV.setItemAnimator(new DefaultItemAnimator());
        MyDividerItemDecoration noCreditDivider = new MyDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        noCreditDivider.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        ticketsNoCreditRV.addItemDecoration(noCreditDivider);

        endTripBtn = (TextView) (view.findViewById(R.id.endTripBtn));


        // forceClose is checked before toDelete, so a forced close shows got-it even in delete
        // mode.
        endTripBtn.setText(getString(forceClose ? R.string.got_it : toDelete ? R.string.delete : R.string.end_trip));
        cancelTV = (TextView) (view.findViewById(R.id.cancelTV));
        cancelTV.setText(getString(toDelete ? R.string.no : R.string.cancel));
        // With forceClose set, the end button is the only way to close the dialog.
        cancelTV.setVisibility(forceClose ? View.GONE : View.VISIBLE);
        cancelTV.setOnClickListener(view1 -> {
            dismiss();
        });
        endTripBtn.setOnClickListener(view1 -> {
            if (!toDelete) {
                end();
            } else {
                cancelScheduledTrip();
            }
        });

        // The dialog is created before the credit check starts so the show listener below can be
        // attached to it.
        alertDialog = builder.create();

        if (boughtTrip) {
            // A one-element array lets the later callback set a flag the show listener reads,
            // because anonymous classes and lambdas capture only effectively final locals.
            final boolean[] call_returned = {false};
            (new TripAudit_WS()).checkCredits(FirebaseAuth.getInstance().getCurrentUser().getUid(), route_dto.getUserTripId(), getContext(), new TripAudit_WS.CheckCreditsListener() {
                @Override
                public void onCredits(List<Credit_DTO> credits) {
                    usableCredits = credits;
                    // Re-enables the button that the show listener may have disabled while
                    // waiting.
                    endTripBtn.setEnabled(true);
                    setUsableCreditsAdapter();
                    //build list of not usable credits
                    notUsableCredits = new ArrayList<>();
                    // Each route ticket whose identifier matches no usable credit becomes a
                    // display-only credit built from its fare. For example, tickets A and B with
                    // one usable credit for A give a single not-usable entry for B.
                    for (Ticket_DTO ticket_dto : route_dto.getTickets().values()) {
                        boolean found = false;
                        for (int i = 0; !found && i < usableCredits.size(); i++) {
                            // Objects.equals handles null, so a ticket with a null identifier
                            // matches a credit with a null ticket id.
                            if (Objects.equals(ticket_dto.getIdentifier(), usableCredits.get(i).getTicketId())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            Credit_DTO credit = new Credit_DTO() {{
                                setPrice(ticket_dto.getFare().getValue());
                                setCurrency(ticket_dto.getFare().getCurrency());
                                setName(ticket_dto.getFare().getName());
                                setAgencies(new ArrayList<String>() {{
                                    // Only the first agency is read, so each ticket needs at least
                                    // one agency.
                                    add(ticket_dto.getAgencies().get(0).getName());
                                }});
                            }};
                            notUsableCredits.add(credit);
                        }
                    }
                    setNotUsableCredits();
                    call_returned[0] = true;
                }

                @Override
                public void onError() {
                    // On error, no credits are usable and the not-usable list is not built, so its
                    // layout keeps its initial visibility.
                    call_returned[0] = true;
                    usableCredits = new ArrayList<>();
                    endTripBtn.setEnabled(true);
                    setUsableCreditsAdapter();
                }
            });
            // If the check answers before the dialog is shown, the flag is already true and the
            // button stays enabled; otherwise it is disabled here until the callback enables it.
            alertDialog.setOnShowListener(dialogInterface -> {
                //do not turn on until call is back
                if (!call_returned[0]) {
                    endTripBtn.setEnabled(false);
                }
            });
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
        return alertDialog;
    }

    private void end() {
        // The set listener wins, and the host activity is the fallback; dismiss runs in either
        // case.
        if (fragmentListener == null) {
            if (mCallback != null) {
                mCallback.endTrip();
            }
        } else {
            fragmentListener.endTrip();

        }
        // dismiss can throw IllegalStateException after the host has saved its state, so the
        // exception is printed and swallowed once the listener has been called.
        try {
            dismiss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setUsableCreditsAdapter() {
        // The check has answered, so loading is hidden, and the usable section shows only when
        // there is at least one credit.
        loadingLayout.setVisibility(View.GONE);
        creditsLayout.setVisibility(usableCredits.size() > 0 ? View.VISIBLE : View.GONE);
        CreditsAdapter creditsAdapter = new CreditsAdapter(usableCredits);
        ticketsCreditRV.setAdapter(creditsAdapter);
    }

    private void setNotUsableCredits() {
        // The not-usable section is shown only when at least one ticket lacks a credit.
        noCreditsLayout.setVisibility(notUsableCredits.size() > 0 ? View.VISIBLE : View.GONE);
        CreditsAdapter creditsAdapter = new CreditsAdapter(notUsableCredits);
        ticketsNoCreditRV.setAdapter(creditsAdapter);
    }

    @Override
    public void onAttach(Context context) {
        // A host that doesn't implement EndTripListener fails attachment, so mCallback is non-null
        // once the fragment is attached.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the EndTripListener so we can send events to the host
            mCallback = (EndTripListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement EndTripListener");
        }
    }

    public boolean isConnected() {
        // Only a PickActivity host can report connectivity; any other host counts as offline,
        // which sends a cancellation to the no-connection dialog.
        if (getActivity() != null && getActivity() instanceof PickActivity) {
            return ((PickActivity) getActivity()).isConnected();
        }
        return false;
    }

    private void cancelScheduledTrip() {
        // Nothing happens once the fragment is detached from its context.
        if (getContext() != null) {
            if (isConnected()) {
                // Showing loading and disabling both buttons keeps the request from being sent
                // twice or the dialog from closing mid-call.
                loadingLayout.setVisibility(View.VISIBLE);
                cancelTV.setEnabled(false);
                endTripBtn.setEnabled(false);
                JSONObject json = new JSONObject();
                try {
                    // getCurrentUser is dereferenced directly, so a signed-in user is required
                    // here.
                    json.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    json.put("tripId", route_dto.getUserTripId());
                } catch (JSONException e) {
                    // A JSON error is only printed, and the request is still sent with whatever
                    // fields were put.
                    e.printStackTrace();
                }
                // Posts the user and trip id to the scheduled-trips URL plus /cancel; the last
                // argument is the current time in milliseconds as text.
                CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        Log.d("EndTripDialogFragment", "SUCCESS ON " + response.getRestCall() + " CALL");
                        // The response can arrive after the fragment is detached; in that case
                        // nothing is touched.
                        if (getContext() != null) {
                            loadingLayout.setVisibility(View.GONE);
                            cancelTV.setEnabled(true);
                            endTripBtn.setEnabled(true);

                            //remove scheduled trip from persistence

                            SharedPreferences preferences = getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
                            // The trip is removed from local persistence only after the server
                            // confirms the cancellation.
                            TripPersistence_DAL.removeScheduledTrip(preferences, route_dto);

                            // end() then notifies the listener and dismisses the dialog.
                            end();
                        }

                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }

                    @Override
                    public void onError(String restCall, VolleyError error, String errorResponse, Exception exception) {
                        // Restores the controls so the user can retry; the stored scheduled trip
                        // is left as it was.
                        loadingLayout.setVisibility(View.GONE);
                        cancelTV.setEnabled(true);
                        endTripBtn.setEnabled(true);

                        Log.d("EndTripDialogFragment", "ERROR ON " + restCall + " CALL");
                    }
                }, json, getScheduledTripsUrl(getContext()) + "/cancel", 5000, 1, String.valueOf(System.currentTimeMillis()));
            } else {
                showNoConnectionDialog();
            }
        }
    }

    public void showNoConnectionDialog() {
        try {
            // Controls are restored first so the dialog is usable again after the notice closes.
            loadingLayout.setVisibility(View.GONE);
            cancelTV.setEnabled(true);
            endTripBtn.setEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getContext(), R.style.MyCustomMaterialTheme));
            // The notice can only be closed with its OK button, whose handler adds nothing to the
            // default close.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, i) -> {

            });
            AlertDialog noWifiDialog = builder.create();
            noWifiDialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the notice is only logged.
            Log.d("EndTripDialogFragment", "Exception on " + e.getMessage());
        }
    }

    public static String getScheduledTripsUrl(Context context) {
        // The base URL comes from WSConstants for the given context; cancelScheduledTrip appends
        // /cancel to this path.
        return WSConstants.getInstance().getBelnolorUrl(context) + "/trips/scheduled";
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface EndTripListener {
        public void endTrip();
    }

    /**
     * Shows one row per credit with its name, first agency and price, and keeps the given list
     * rather than a copy of it.
     */
    public static class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {
        private List<Credit_DTO> mDataSet;

        // Provide a suitable constructor (depends on the kind of dataset)
        public CreditsAdapter(List<Credit_DTO> myDataset) {
            mDataSet = myDataset;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ticket_credit, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.ticketTV.setText(mDataSet.get(position).getName());
            // Only the first agency is shown, so each credit needs at least one agency.
            holder.agencyTV.setText(mDataSet.get(position).getAgencies().get(0));

            NumberFormat numberFormat = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency());
            // The price is divided by 100 before formatting, so 1250 becomes 12.5 and is shown in
            // the credit's currency format.
            double value = mDataSet.get(position).getPrice() / 100.0;
            holder.priceTV.setText(numberFormat.format(value));

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView ticketTV;
            public TextView agencyTV;
            public TextView priceTV;


            public ViewHolder(View v) {
                super(v);
                ticketTV = (TextView) (v.findViewById(R.id.ticketTV));
                agencyTV = (TextView) (v.findViewById(R.id.agencyTV));
                priceTV = (TextView) (v.findViewById(R.id.priceTV));

            }
        }

    }
}
