/*
 * Lists route passengers, numbering rows from 1 and showing each passenger's age as a pluralised
 * "years old" string. Every row uses the same layout and holder. The first passenger's delete
 * button is hidden so it cannot be removed. Row taps and delete taps go to a
 * PassengerAdapterListener with the row position.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.routes.passengers.Passenger_DTO;

/**
 * Adapter for the passengers list, with each item representing one passenger.
 */

public class PassengersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Passenger_DTO> mDataSet;
    private PassengersAdapter.PassengerAdapterListener listener;

    /**
     * Takes a raw List whose elements are read as Passenger_DTO when bound, so elements of any
     * other type fail there with a ClassCastException.
     */
    public PassengersAdapter(List mDataSet, PassengerAdapterListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept because onBindViewHolder needs a Context to resolve strings, plurals and drawables.
        context = parent.getContext();
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_passenger_route, parent, false);
        return new PassengersAdapter.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always type 2, and later rows are 1 with a non-empty description and 0
        // otherwise. onCreateViewHolder ignores the type and inflates one layout for all rows.
        if(position == 0){
            return 2;
        }
        // getDescription must not return null for rows after the first, or the equals call throws
        // a NullPointerException.
        return !mDataSet.get(position).getDescription().equals("") ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PassengersAdapter.ViewHolder viewholder = ((PassengersAdapter.ViewHolder) holder);
        // Numbering is one-based, so position 2 shows the passenger label followed by 3.
        viewholder.passengerTV.setText(context.getString(R.string.passenger) + " " + (position + 1));
        // Negative ages are clamped to 0, both for choosing the plural form and for the number
        // shown; for example, age -1 displays as 0.
        viewholder.yearsTV.setText(context.getResources().getQuantityString(R.plurals.year_old, Math.max(mDataSet.get(position).getAge(), 0), Math.max(mDataSet.get(position).getAge(), 0)));

        Drawable passengerIcon = ContextCompat.getDrawable(context, R.mipmap.icon_passenger_white);
        viewholder.passengerIndexTV.setButton(R.string.ok, SolidButton.TextSize.SMALL, SolidButton.Type.PRIMARY, passengerIcon, null);
        viewholder.passengerIndexTV.setText(String.valueOf(position+1));
        // GONE removes the button from the layout, so the first passenger's row takes no space for
        // it.
        viewholder.deleteIB.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        viewholder.bind(listener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView passengerTV, yearsTV;
        public SolidButton passengerIndexTV;
        public ImageButton deleteIB;

        public ViewHolder(View view) {
            super(view);
            passengerTV = view.findViewById(R.id.passengerTV);
            yearsTV = view.findViewById(R.id.yearsTV);
            deleteIB = view.findViewById(R.id.deleteIB);
            passengerIndexTV = view.findViewById(R.id.passengerIndexTV);
        }

        /**
         * Both lambdas capture the position given at bind time.
         */
        void bind(PassengerAdapterListener listener, int position){
            itemView.setOnClickListener((v)-> listener.onClick(position));
            deleteIB.setOnClickListener((v)-> listener.onDelete(position));
        }
    }

    public interface PassengerAdapterListener {
        void onClick(int position);
        void onDelete(int position);
    }
}
