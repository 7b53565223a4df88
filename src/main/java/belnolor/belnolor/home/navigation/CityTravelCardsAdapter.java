/*
 * Lists travel-card zones, each with a nested RecyclerView of that zone's cards shown through
 * PassesTravelCardsAdapter. A tap on a card counts how many of the card's options carry errors.
 * When every option has errors, it opens the error layout with the last option's errors. Otherwise
 * it hands the card to the listener given to the constructor. The adapter keeps the context
 * captured when rows are created and uses it when binding.
 */
package belnolor.belnolor.home.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;

public class CityTravelCardsAdapter extends RecyclerView.Adapter<CityTravelCardsAdapter.ViewHolder> {

    /**
     * Captured in onCreateViewHolder and used in onBindViewHolder, which RecyclerView only calls
     * on holders that were already created.
     */
    private Context context;
    private ArrayList<TravelCard_DTO> mDataSet;
    /**
     * Despite its name, it receives the picked card through onClickOk.
     */
    private OnCardPickedListner errorsListener;

    /**
     * Stores the given list itself, so the row count follows that list's current size.
     */
    public CityTravelCardsAdapter(ArrayList<TravelCard_DTO> data, OnCardPickedListner listener) {
        mDataSet = data;
        errorsListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView CityTV;
        private RecyclerView methodsRV;
        ConstraintLayout mainLayout;


        public ViewHolder(View view) {
            super(view);

            CityTV = view.findViewById(R.id.CityTV);
            methodsRV = view.findViewById(R.id.methodsRV);
            mainLayout = view.findViewById(R.id.mainLayout);

        }

        /**
         * Attaches a row click that reports the position captured at bind time.
         */
        void bind (final ListItemClickListener listener, final int position){
            itemView.setOnClickListener(v -> {
                listener.onClick(position);
            });

        }
    }

    @Override
    public CityTravelCardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_cards_selection_cities, parent, false);
        return new CityTravelCardsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CityTravelCardsAdapter.ViewHolder holder, int position) {

        // Each bind builds a new vertical layout manager and a new inner adapter for the row's
        // cards.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        TravelCard_DTO city = mDataSet.get(position);

        holder.methodsRV.setLayoutManager(linearLayoutManager);
        holder.methodsRV.setHasFixedSize(true);

        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.shape_basic300_divider, null));

        // Rows are recycled, so old dividers are removed first; without this, each rebind would
        // add another divider.
        while (holder.methodsRV.getItemDecorationCount() > 0)
            holder.methodsRV.removeItemDecorationAt(0);
        // A divider is added only when the zone has more than one card.
        if (city.getCard().size() > 1)
            holder.methodsRV.addItemDecoration(divider);

        holder.CityTV.setText(city.getZone());

        PassesTravelCardsAdapter passesTravelCardsAdapter = new PassesTravelCardsAdapter((ArrayList<TravelCard_DTO.Card_DTO>) city.getCard(), index -> {
            //Verify if the reslts are errors, or a card
            int errorCount = 0;
            // Counts the card's options that carry a non-null errors value.
            for (TravelCard_DTO.Options_DTO errors : city.getCard().get(index).getOptions())
                if (errors.getErrors() != null) {
                    errorCount++;
                }
            //Its all errors, show error layout
            if (errorCount > 0 && city.getCard().get(index).getOptions().size() == errorCount) {
                // An error layout opens only when the count is positive and equals the option
                // count. For example, 3 options all with errors give errorCount 3, so index 2 (the
                // last option) supplies the errors. With 2 of 3 erroneous, or no options at all,
                // the card goes to the listener instead. The hosting Activity is found from the
                // context through WalletActivity.getActivity_ to get its window and inflater.
                Activity a = WalletActivity.getActivity_(context);
                Window w = a.getWindow();
                LayoutInflater inflater = a.getLayoutInflater();
                SystemsUtils.openLayoutError(context, w, inflater, city.getCard().get(index).getOptions().get(errorCount - 1).getErrors());
            } else {
                //Pass the picked card to the listener
                errorsListener.onClickOk(city.getCard().get(index));
            }
        });

        // The inner adapter is replaced on each bind, so the nested list always shows the bound
        // zone's cards.
        holder.methodsRV.setAdapter(passesTravelCardsAdapter);
    }

    @Override
    public int getItemCount() {
        // One row per zone in the list given to the constructor.
        return mDataSet.size();
    }
}
