/*
 * Shows the user's tax numbers with the name, the number and a check mark on the preferred one.
 * Rows can be dragged to reorder and swiped away through the ItemTouchHelperListener callbacks. A
 * removal deletes the entry from Firebase for the signed-in user and drops it from the list. If
 * the removed entry was preferred, the new first entry becomes preferred both locally and in
 * Firebase. restoreItem only puts an entry back into the list and writes nothing to Firebase.
 */
package belnolor.belnolor.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Collections;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;
import belnolor.belnolor.utils.helper_recyclerView.OnStartDragListener;

public class ProfileTaxNumbersAdapter extends RecyclerView.Adapter<ProfileTaxNumbersAdapter.ViewHolder> implements ItemTouchHelperListener {

    private List<TaxNumber> mDataSet;
    private OnStartDragListener mDragListener;
    private ListItemClickListener listItemClickListener;
    private Context context;


    public ProfileTaxNumbersAdapter(OnStartDragListener dragListener, List<TaxNumber> dataSet, ListItemClickListener listItemClickListener, Context context){
        mDragListener = dragListener;
        mDataSet = dataSet;
        this.listItemClickListener = listItemClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tax_number, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(position, listItemClickListener);

        holder.nameTV.setText(mDataSet.get(position).getName());
        holder.numberTV.setText(String.valueOf(mDataSet.get(position).getNumber()));
        int isPreferred = mDataSet.get(position).isPreferred() ? View.VISIBLE : View.GONE;
        holder.checkIV.setVisibility(isPreferred);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // This swaps the two entries in the in-memory list only; nothing here saves the new order.
        Collections.swap(mDataSet, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

        //remember if the removed item is the preferred one
        boolean isPreferred = mDataSet.get(position).isPreferred();

        // A user must be signed in: getCurrentUser returns null when nobody is, and getUid would
        // then throw NullPointerException. The id is read here, before the entry leaves the list.
        Firebase_DAL.getInstance().deleteTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), mDataSet.get(position).getId());

        // After removal every later entry shifts down one index. Clicks read the current adapter
        // position, so rows that are not rebound still report the right index.
        mDataSet.remove(position);
        notifyItemRemoved(position);

        //if the removed item was preferred, the new first item becomes the preferred one
        if (isPreferred && getItemCount() > 0){
            mDataSet.get(0).setIsPreferred(true);
            Firebase_DAL.getInstance().updateTaxNumberPreferred(FirebaseAuth.getInstance().getCurrentUser().getUid(), mDataSet.get(0));
            notifyItemChanged(0);
        }

    }

    public void restoreItem(TaxNumber taxNumber, int position){
        // The position must be between 0 and the current size, or List.add throws
        // IndexOutOfBoundsException. Entries from that index onward move up by one. Preferred
        // flags are not touched.
        mDataSet.add(position, taxNumber);
        notifyItemInserted(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView numberTV;
        TextView nameTV;
        ImageView checkIV;

        public ViewHolder(View itemView) {
            super(itemView);

            numberTV = (TextView) itemView.findViewById(R.id.numberTV);
            nameTV = (TextView) itemView.findViewById(R.id.nameTV);
            checkIV = (ImageView) itemView.findViewById(R.id.checkIV);
        }

        public void bind(int clickPosition, final ListItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                // The adapter position is NO_POSITION while the row is being removed or an update
                // is still pending, so such taps are ignored.
                int currentPosition = getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    listener.onClick(currentPosition);
                }
            });
        }
    }
}
