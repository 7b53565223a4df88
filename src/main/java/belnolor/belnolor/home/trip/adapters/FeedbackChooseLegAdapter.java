/*
 * Shows the legs of a route as rows, each with a line badge and a "departure - arrival" stop
 * label, and marks chosen legs with an edit icon. listPos holds the positions to mark: the
 * three-argument constructor takes it from the caller, and the two-argument one starts it empty.
 * onBindViewHolder picks the badge text and colours through Utils.assignLineColor and the line's
 * own colours. bind forwards taps to the listener by position.
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.utils.Utils;

public class FeedbackChooseLegAdapter extends RecyclerView.Adapter<FeedbackChooseLegAdapter.ViewHolder> {
    private Context context;
    /**
     * Package-private list of legs, one row per element.
     */
    ArrayList<RouteTransitDetails_DTO> stopsList ;
    private ListItemClickListener mListener;
    private ArrayList<Integer> listPos;


    /**
     * pos is kept by reference and replaces the empty list created just before it, so the caller's
     * later changes to pos affect rows bound afterwards.
     */
    public FeedbackChooseLegAdapter(ArrayList<RouteTransitDetails_DTO> stopsList, ArrayList<Integer> pos, ListItemClickListener listener){
        listPos = new ArrayList<>();
        this.stopsList = stopsList;
        listPos = pos;
        mListener = listener;

        for(int i = 0; i<listPos.size(); i++){
            Log.d("POS LIST", String.valueOf(listPos.get(i)));
        }
    }

    /**
     * With no positions given, no row gets the edit icon.
     */
    public FeedbackChooseLegAdapter(ArrayList<RouteTransitDetails_DTO> stopsList, ListItemClickListener listener){
        listPos = new ArrayList<>();

        this.stopsList = stopsList;
        mListener = listener;

    }


    @NonNull
    @Override
    public FeedbackChooseLegAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_choose_adapter, parent, false);

        return new FeedbackChooseLegAdapter.ViewHolder(v);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull FeedbackChooseLegAdapter.ViewHolder holder, int position) {
        Log.d("size list",  String.valueOf(listPos.size()));

        // Linear scan of listPos for this row's position. A match sets the edit icon; a row with
        // no match keeps the image from its layout or from its previous binding.
        for(int i = 0; i<listPos.size();i++){
            if(listPos.get(i)==position){
                Log.d("some", "NUMBER");
                holder.arrowIV.setImageResource(listPos.get(i) ==position? R.mipmap.edit_grey_eva :R.mipmap.ic_arrow_right_grey_eva );

            }
            Log.d("POS HOLDER", String.valueOf(listPos.get(i)));
        }
        String textLineName = "";

        // The short name is used unless it is null or the literal text "null"; for example, a
        // short name of "null" falls back to the full name.
        if (!(stopsList.get(position).getLine().getShortName() != null && !stopsList.get(position).getLine().getShortName().equals("null"))) {
            textLineName = stopsList.get(position).getLine().getName();
        } else {
            textLineName = stopsList.get(position).getLine().getShortName();
        }

        holder.identifierLineTV.setText(textLineName);
        // The helper colours the badge first. When the line's colour is not -1, the line's own
        // text and background colours then replace what the helper set.
        Utils.assignLineColor(stopsList.get(position).getLine().getColor(), holder.identifierLineTV, context);
        if (stopsList.get(position).getLine().getColor() != -1) {

            if(stopsList.get(position).getLine().getColor() == -1){
                Utils.assignLineColor(Color.WHITE, holder.identifierLineTV, context);
                holder.identifierLineTV.setTextColor(Color.BLACK);
            } else {
                // The background is set straight from the line colour after the helper has run, so
                // it overrides whatever background the helper applied.
                holder.identifierLineTV.setTextColor(stopsList.get(position).getLine().getTextColor());
                holder.identifierLineTV.setBackgroundColor(stopsList.get(position).getLine().getColor());
            }

        }

        // For example, stops "A" and "B" give the label "A - B".
        String linesStopsTV = stopsList.get(position).getDepartureStop().getName() + " - " + stopsList.get(position).getArrivalStop().getName();
        holder.lineStopsTV.setText(linesStopsTV);

        holder.bind(position, mListener);

    }





    @Override
    public int getItemCount() {
        return stopsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView identifierLineTV, lineStopsTV;
        ImageView arrowIV;
        public ViewHolder(View itemView) {
            super(itemView);

            identifierLineTV=itemView.findViewById(R.id.identifierLineTV);
            lineStopsTV=itemView.findViewById(R.id.lineStopsTV);
            arrowIV = itemView.findViewById(R.id.arrowIV);
        }

        /**
         * The position is captured at bind time, and the listener must be non-null when the row is
         * tapped.
         */
        public void bind(int position, ListItemClickListener listener) {
            itemView.setOnClickListener(v ->
                listener.onClick(position));
        }
    }
}
