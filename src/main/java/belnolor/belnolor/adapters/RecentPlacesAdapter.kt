/*
 * Feeds a RecyclerView with Place_DTO.MyPlace items: each row is inflated from item_favourite,
 * filled with the place's primary and secondary text and an icon for its main place type, and a
 * tap on the row sends its position to the ListItemClickListener. The list lives in mDataset and
 * is swapped whole by updateList, which rebinds every row.
 */
package belnolor.belnolor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belnolor.belnolor.R
import belnolor.belnolor.listeners.ListItemClickListener
import belnolor.belnolor.trip.PlaceType
import belnolor.belnolor.trip.Place_DTO

class RecentPlacesAdapter(
    private var mDataset: List<Place_DTO.MyPlace>,
    private val listItemClickListener: ListItemClickListener
) : RecyclerView.Adapter<RecentPlacesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val layoutInflater = LayoutInflater.from(parent.context)
        val shopView = layoutInflater
            .inflate(R.layout.item_favourite, parent, false)

        return ViewHolder(shopView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click handler captures the position at bind time. It matches mDataset only because
        // updateList rebinds every row, so items must not move without a rebind.
        holder.bind(position, listItemClickListener)

        holder.favNameTV.text = mDataset[position].primaryText()
        holder.favDescTV.text = mDataset[position].secondaryText()
        // Uses the type's own icon when its ordinal lies within PlaceType's values, and the dark
        // purple pin otherwise.
        if (mDataset[position].mainPlaceType().ordinal != -1 && mDataset[position].mainPlaceType()
                .ordinal < PlaceType.values().size
        ) {
            holder.imageIV.setImageResource(mDataset[position].mainPlaceType().placeResourceId)
        } else {
            holder.imageIV.setImageResource(R.mipmap.pin_dark_purple)
        }
    }


    override fun getItemCount(): Int {
        return mDataset.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var favNameTV: TextView = itemView.findViewById(R.id.favNameTV)
        var favDescTV: TextView = itemView.findViewById(R.id.favDesc)
        var imageIV: ImageView = itemView.findViewById(R.id.image)
        fun bind(pos: Int, listener: ListItemClickListener) {
            itemView.setOnClickListener {
                listener.onClick(pos)
            }
        }
    }

    /**
     * Keeps the given list reference and redraws all rows, which also refreshes each row's
     * captured click position.
     */
    fun updateList(newItems: List<Place_DTO.MyPlace>) {
        mDataset = newItems
        notifyDataSetChanged()
    }
}
