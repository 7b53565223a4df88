/*
 * Lists support phone numbers as rows, each showing the number and an icon loaded through
 * Utils.downloadPhoto from the entry's icon reference. Row taps go to a ListItemClickListener as
 * positions. The context stored when a view is created is the one handed to the image loader
 * during binding.
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.utils.Utils;

public class PhoneSupportAdapter extends RecyclerView.Adapter<PhoneSupportAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference; there is one row per phone entry.
     */
    private List<Agency_DTO.Phone_DTO> mDataset;
    private ListItemClickListener listener;

    public PhoneSupportAdapter(List<Agency_DTO.Phone_DTO> mDataset, ListItemClickListener listener){
        this.mDataset =mDataset;
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    @NonNull
    @Override
    public PhoneSupportAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_support_adapter, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Marked as needing API level 26 or higher, and lint checks callers against that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(@NonNull PhoneSupportAdapter.ViewHolder holder, int position) {

        holder.phoneSupportTV.setText(mDataset.get(position).getNumber());
        // Passes -1 and false to the helper as they stand. The icon loads into countryIV using the
        // context captured in onCreateViewHolder.
        Utils.downloadPhoto(mDataset.get(position).getIcon(),holder.countryIV, context, -1,false);
        holder.bind(position, listener);
    }



    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView countryIV;
        private TextView phoneSupportTV;


        public ViewHolder(View itemView) {
            super(itemView);

            countryIV=itemView.findViewById(R.id.countryIV);
            phoneSupportTV=itemView.findViewById(R.id.phoneSupportTV);

        }
        /**
         * Each bind replaces the row's click handler with one that carries the current position.
         */
        public void bind(int position, ListItemClickListener listener) {
            itemView.setOnClickListener(v ->
                    listener.onClick(position));
        }

    }

}
