/*
 * Manages a strip of picture slots for a problem report, each slot either a filled picture with a
 * remove button or an empty add button. The host calls startView to create the first empty slot.
 * Tapping an add button goes through addView to OptionsListener.itemChanged, and the host then
 * passes the chosen picture's path to changeView. changeView fills the next slot and, under the
 * cap, appends a new empty one. removeAt drops a slot and its picture together, keeping both lists
 * aligned.
 */
package belnolor.belnolor.home.Micromobility.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;

/**
 * Picture slots: slotNames holds one entry per slot, and picturePaths holds chosen picture paths
 * in slot order. Slots past the last path show the add button.
 */
public class ReportProblemAdapter extends RecyclerView.Adapter<ReportProblemAdapter.ViewHolder> {
    private ArrayList<String> slotNames;
    private OptionsListener optionsListener;
    private ArrayList<String> picturePaths;
    /**
     * Static, so the context from the latest constructor call is shared by every instance and used
     * to load the add-button drawable.
     */
    private static Context scontext;
    private static final int MAX_PICTURES = 8;


    /**
     * Non-static so its click handler can call the adapter's removeAt.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView addBtn;
        public ImageButton imageButton;

        public ViewHolder(View view) {
            super(view);
            addBtn = (ImageView) view.findViewById(R.id.addBtn);
            imageButton = (ImageButton) view.findViewById(R.id.imageButton);
            imageButton.setOnClickListener(this);
        }

        public void onClick(View v) {
            if (v.equals(imageButton)) {
                // The live adapter position is read at click time rather than captured at bind
                // time, because removals shift later slots.
                removeAt(getAdapterPosition());
            }
        }
    }

    public interface OptionsListener {
        void itemChanged(int position);
    }

    public ReportProblemAdapter(Context scontext, OptionsListener optionsListener) {
        ReportProblemAdapter.scontext = scontext;
        this.slotNames = new ArrayList<>();
        this.picturePaths = new ArrayList<>();
        this.optionsListener = optionsListener;
    }

    /**
     * The path is appended whatever position is given, so it lands at the index getCurrentPosition
     * returned before the call. With 2 slots and 1 path, adding a second path gives 2 slots and 2
     * paths, so a third empty slot is appended.
     */
    public void changeView(int position, String uri) {
        picturePaths.add(uri);
        notifyItemChanged(position);
        // Appends one empty slot after the pictures while fewer than MAX_PICTURES slots exist.
        if (getItemCount() < MAX_PICTURES && getItemCount() == picturePaths.size()) {
            slotNames.add(String.valueOf(slotNames.size()));
            notifyItemInserted(slotNames.size() - 1);
        }

    }

    /**
     * Index of the next slot to fill, since paths occupy the leading slots: with 3 pictures this
     * returns 3.
     */
    public int getCurrentPosition() {
        return picturePaths.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Filled slots show their picture; the empty slot after them is added in changeView.
        if (!picturePaths.isEmpty() && picturePaths.size() > position) {
            holder.addBtn.setImageDrawable(Drawable.createFromPath(picturePaths.get(position)));
            holder.addBtn.setOnClickListener(null);
            holder.imageButton.setVisibility(View.VISIBLE);
        } else {
            // The lambda keeps the bind-time position and hands it to addView.
            holder.addBtn.setOnClickListener(v -> addView(position));
            holder.addBtn.setImageDrawable(ResourcesCompat.getDrawable(scontext.getResources(), R.drawable.ic_image_add, null));
            holder.imageButton.setVisibility(View.GONE);
        }

    }

    public void addView(int position) {
        // Requests pass while at most MAX_PICTURES slots exist.
        if (getItemCount() <= MAX_PICTURES) {
            optionsListener.itemChanged(position);
        }
    }

    public void startView() {
        slotNames.add(String.valueOf(slotNames.size()));
        notifyItemInserted(slotNames.size());
    }

    public void removeAt(int position) {
        // At least one slot always remains. With 8 filled slots, one is appended before removing,
        // so the count stays 8 and an empty slot reappears.
        if (getItemCount() > 1) {
            if (getItemCount() == MAX_PICTURES && picturePaths.size() == MAX_PICTURES) {
                slotNames.add(String.valueOf(slotNames.size()));
                notifyItemInserted(slotNames.size() - 1);
            }
            // Removing the same index from both lists shifts later pictures left with their slots.
            // With 8 filled slots, the appended empty slot leaves 8 slots and 7 paths after
            // removal.
            slotNames.remove(position);
            if (picturePaths.size() > position)
                picturePaths.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        // Counted from slotNames, so the trailing empty slot is included.
        return slotNames.size();
    }


}
