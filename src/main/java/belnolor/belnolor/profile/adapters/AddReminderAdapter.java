/*
 * Shows a list of options as toggle rows, each with its text, a checked state taken from the
 * item's selected flag, and the trailing arrow hidden. Toggling the radio button and tapping
 * anywhere on the row both report the row position to the ListItemClickListener, which is left to
 * change the selection and refresh the list.
 */
package belnolor.belnolor.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.Option_DTO;

public class AddReminderAdapter extends RecyclerView.Adapter<AddReminderAdapter.ViewHolder>{

    private List<Option_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder from the parent view.
     */
    private Context mContext;
    private AccountListener mCallBack;
    private ListItemClickListener mListener;

    public AddReminderAdapter(List<Option_DTO> dataSet, ListItemClickListener listItemClickListener) {
        mDataSet = dataSet;
        mListener = listItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_single_line_icon_toggle, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The listener is cleared first because setChecked on a recycled row would otherwise fire
        // the listener left from its previous binding and report a click for a row the user never
        // touched.
        holder.optionRB.setOnCheckedChangeListener(null);
        holder.optionRB.setChecked(mDataSet.get(position).isSelected());
        // The position is captured when the row is bound, so the listener gets the same index
        // whether the user taps the button or the row.
        holder.optionRB.setOnCheckedChangeListener((buttonView, isChecked) -> mListener.onClick(position));

        holder.descTV.setText(mDataSet.get(position).getText());
        holder.arrowIV.setVisibility(View.GONE);

        holder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton optionRB;
        ImageView arrowIV;
        TextView descTV;

        public ViewHolder(View itemView) {
            super(itemView);

            optionRB = itemView.findViewById(R.id.optionRB);
            descTV = itemView.findViewById(R.id.descTV);
            arrowIV = itemView.findViewById(R.id.arrowIV);
        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
