/*
 * Renders a promo's body sections as rows, each a title, subtitle or plain body section with its
 * own layout chosen by getItemViewType.
 */
package belnolor.belnolor.home.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Promo_DTO;

public class EventsBodyAdapter extends RecyclerView.Adapter<EventsBodyAdapter.ViewHolder> {
    private List<Promo_DTO.Body_DTO> mDataSet;

    public EventsBodyAdapter(List<Promo_DTO.Body_DTO> dataSet) {
        this.mDataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the title layout, 1 the subtitle layout and anything else the body
        // layout.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.item_promo_body_title : viewType == 1 ? R.layout.item_promo_body_subtitle : R.layout.item_promo_body_body, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        // Body lines are joined with the platform line separator, with none after the last: ["a",
        // "b"] becomes "a", a newline, then "b". A null body clears the text so a recycled row
        // shows nothing stale.
        if (mDataSet.get(position).getBody() != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mDataSet.get(position).getBody().size(); i++) {
                sb.append(mDataSet.get(position).getBody().get(i));
                if ((i != mDataSet.get(position).getBody().size() - 1)) {
                    sb.append(System.lineSeparator());
                }
            }
            holder.textView.setText(sb);
        } else {
            holder.textView.setText(null);
        }

        // titleTV is only touched for title and subtitle rows, and it shows the field that decided
        // the type.
        if (viewType != 2) {
            holder.titleTV.setVisibility(View.VISIBLE);
            holder.titleTV.setText(viewType == 0 ? mDataSet.get(position).getTitle() : mDataSet.get(position).getSubtitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Title wins over subtitle, which wins over body; a row with none of the three falls back
        // to the default type 0 and uses the title layout.
        if (mDataSet.get(position).getTitle() != null) {
            return 0;
        } else if (mDataSet.get(position).getSubtitle() != null) {
            return 1;
        } else if (mDataSet.get(position).getBody() != null) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView titleTV;

        public ViewHolder(View v) {
            super(v);

            textView = (TextView) v.findViewById(R.id.textView);
            titleTV = (TextView) v.findViewById(R.id.titleTV);
        }
    }
}
