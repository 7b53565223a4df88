/*
 * Shows one row per ticket with its transport number, seat and extra seats, using a dash for any
 * value that is missing, and reports row taps by position.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travels.dto.InfoTicket_DTO;

public class InfoTicketAdapter extends RecyclerView.Adapter<InfoTicketAdapter.ViewHolder> {

    private ArrayList<InfoTicket_DTO> lista;
    private ListItemClickListener listener;
    private Context mContext;

    public InfoTicketAdapter(ArrayList<InfoTicket_DTO> lista, ListItemClickListener listener) {
        this.lista = lista;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.info_ticket_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // -1 marks a missing bus number and shows as a dash; any other value is printed as decimal
        // text.
        if (lista.get(position).getBusNumber() != -1) {
            holder.tranportNumber.setText(String.valueOf(lista.get(position).getBusNumber()));
        } else {
            holder.tranportNumber.setText("-");
        }
        if (lista.get(position).getSeat() != null) {
            holder.seatNumber.setText(lista.get(position).getSeat());
        } else {
            holder.seatNumber.setText("-");
        }
        // getExtraSeats must return a non-null list; an empty list shows a dash.
        if (!lista.get(position).getExtraSeats().isEmpty()) {
            StringBuilder extraSeats = new StringBuilder();
            // Seats are joined with " / " between them and nothing before the first, so ["4A",
            // "4B", "5C"] gives "4A / 4B / 5C" and a single seat is shown as it is.
            for (int i = 0; i < lista.get(position).getExtraSeats().size(); i++) {
                if (lista.get(position).getExtraSeats().size() == 1) {
                    extraSeats.append(lista.get(position).getExtraSeats().get(i));
                } else {
                    if (i == 0) {
                        extraSeats.append(lista.get(position).getExtraSeats().get(i));
                    } else {
                        extraSeats.append(" / " + lista.get(position).getExtraSeats().get(i));
                    }
                }
            }

            holder.extraSeatNumber.setText(extraSeats.toString());
        } else {
            holder.extraSeatNumber.setText("-");
        }

        holder.bind(position, listener);
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tranportNumber;
        TextView seatNumber;
        TextView extraSeatNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            tranportNumber = itemView.findViewById(R.id.transportNumber);
            seatNumber = itemView.findViewById(R.id.seatNumber);
            extraSeatNumber = itemView.findViewById(R.id.extraSeatNumber);
        }
        /**
         * The listener receives the position captured when the row was bound.
         */
        public void bind(final int position, final ListItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
