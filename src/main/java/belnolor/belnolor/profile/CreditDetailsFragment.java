/*
 * Shows the details of one fare credit passed in as a JSON string argument: onCreateView decodes
 * that string into a Credit_DTO and fills the name, price, agency, fare description, vehicle
 * means, trip count, transfer flag and validity date from it. Origin-destination fares also get a
 * vertical list of stop pairs, while every other fare type hides that section. The host activity
 * must implement TravelsListener, checked in onAttach, and the toolbar arrow pops the back stack.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.RouteVehiclesAdapter_Old;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.travels.TravelsListener;
import belnolor.belnolor.travels.adapters.OriginDestinationAdapter;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.Utils;

public class CreditDetailsFragment extends Fragment {

    private TextView agencyTV;
    private TextView conditionsTV;
    private TextView changesTV, changesValueTV;
    private TextView creditNameTV;
    private TextView priceTV;
    private Credit_DTO credit;
    /**
     * Argument key under which the caller stores the credit's JSON text; read back in
     * onCreateView.
     */
    public static String CREDIT_EXTRA = "creditExtra";

    private Toolbar toolbar;
    private TravelsListener callback;
    private RecyclerView originDestRV;
    private ConstraintLayout originDestLayout;
    private TextView numOfTripsValueTV;
    private TextView conditionsValueTV;
    private TextView validTV;
    private TextView validValueTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_details, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow));
        // Pops synchronously, so the previous screen is restored before the click handler returns.
        toolbar.setNavigationOnClickListener((v -> getFragmentManager().popBackStackImmediate()));

        // Callers must supply arguments holding CREDIT_EXTRA: without the key credit stays null,
        // and every view below dereferences it without a check.
        if(getArguments().containsKey(CREDIT_EXTRA)){
            credit = new Credit_DTO();
            try {
                credit.decode(new JSONObject(getArguments().getString(CREDIT_EXTRA)));
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        creditNameTV = view.findViewById(R.id.creditNameTV);
        creditNameTV.setText(credit.getName());

        priceTV = view.findViewById(R.id.priceTV);
        NumberFormat format = CurrencyUtils.setCurrency(credit.getCurrency());
        // The price is held in hundredths of the currency unit, so a stored 1250 is divided to
        // 12.5 and shown as 12.50 in the credit's currency format.
        priceTV.setText(format.format(credit.getPrice() / 100.0));

        agencyTV = view.findViewById(R.id.agencyTV);
        // Only the first agency is shown; with an empty list the view keeps whatever text the
        // layout gives it.
        if (!credit.getAgencies().isEmpty())
            agencyTV.setText(credit.getAgencies().get(0));

        TextView ticketDescTV = view.findViewById(R.id.ticketDescTV);
        Log.d("FARE DESC", credit.getFareDescription());
        ticketDescTV.setText(credit.getFareDescription());

        // With no means the list never gets a layout manager or adapter and stays empty.
        if(credit.getMeans() != null){
            RecyclerView meansRV = view.findViewById(R.id.meansRV);
            RouteVehiclesAdapter_Old routeVehiclesAdapter = new RouteVehiclesAdapter_Old(credit.getMeans(), true);
            meansRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            meansRV.setAdapter(routeVehiclesAdapter);
        }

        numOfTripsValueTV = view.findViewById(R.id.numOfTripsValueTV);
        // A trip count of 0 means unlimited, so 0 shows the unlimited string while 5 shows "5".
        numOfTripsValueTV.setText(credit.getNumTrips() == 0 ? getString(R.string.unlimited) : String.valueOf(credit.getNumTrips()));
        changesTV = view.findViewById(R.id.changesTV);
        changesValueTV = view.findViewById(R.id.changesValueTV);
        changesValueTV.setText(credit.isAllowsTransfers() ? R.string.yes : R.string.no);

        conditionsTV = view.findViewById(R.id.conditionsTV);
        conditionsValueTV = view.findViewById(R.id.conditionsValueTV);
        validTV = view.findViewById(R.id.validTV);
        validValueTV = view.findViewById(R.id.validValueTV);
        // Conditions and validity rows start hidden; the conditions rows stay hidden on every path
        // here, and validity is shown only when an end date exists.
        conditionsValueTV.setVisibility(View.GONE);
        conditionsTV.setVisibility(View.GONE);
        validValueTV.setVisibility(View.GONE);
        validTV.setVisibility(View.GONE);

        if(credit.getValidTo() != null){
            validValueTV.setVisibility(View.VISIBLE);
            validTV.setVisibility(View.VISIBLE);
            // Day, abbreviated month, four-digit year and 24-hour time, with month names in the
            // locale from Utils.getCurrentLocale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Utils.getCurrentLocale(getContext()));
            String date = sdf.format(credit.getValidTo().getDateWithTz());
            validValueTV.setText(date);
        }

        //Origin/Dest
        originDestLayout = view.findViewById(R.id.originDestLayout);
        originDestRV = view.findViewById(R.id.originDesRV);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        originDestRV.setLayoutManager(llm);

        // Origin-destination fares list their stop pairs and hide the validity rows again,
        // overriding the block above, so such a fare never shows its end date; any other type
        // hides the whole origin-destination section.
        if(credit.getType() == Credit_DTO.FareType.ORIGIN_DESTINATION){
            OriginDestinationAdapter originDestinationAdapter = new OriginDestinationAdapter(credit.getStopsPairs());
            originDestRV.setAdapter(originDestinationAdapter);

            conditionsTV.setVisibility(View.GONE);
            conditionsValueTV.setVisibility(View.GONE);
            validTV.setVisibility(View.GONE);
            validValueTV.setVisibility(View.GONE);
        } else originDestLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast when attached to a host that does not implement TravelsListener.
            callback = (TravelsListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement TravelsListener");
        }
    }
}
