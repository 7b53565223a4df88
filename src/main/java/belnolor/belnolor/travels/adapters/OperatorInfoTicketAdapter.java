/*
 * Shows each operator link string as a fully underlined row and opens it through Utils.openUrl
 * when tapped. A null entry is both displayed and opened as the expressos_url string resource, so
 * the label and the destination always match.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.Utils;

/**
 * Adapter that displays underlined operator links related to a ticket; clicking one opens it.
 */
public class OperatorInfoTicketAdapter extends RecyclerView.Adapter<OperatorInfoTicketAdapter.ViewHolder> {

    private ArrayList<String> urlInfo;
    private Context context;

    public OperatorInfoTicketAdapter(ArrayList<String> ticketOperatorInfo, Context context) {
        this.urlInfo = ticketOperatorInfo;
        this.context = context;
    }

    @Override
    public OperatorInfoTicketAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.operator_url_ticket_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OperatorInfoTicketAdapter.ViewHolder holder, final int position) {
        String text = urlInfo.get(position);
        // A null entry falls back to the expressos_url resource text rather than leaving the row
        // blank.
        if(text == null){
            text = context.getResources().getString(R.string.expressos_url);
        }
        SpannableString ss = new SpannableString(text);
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        // The span runs from 0 to the full length, so the whole text is underlined whatever its
        // size.
        ss.setSpan(underlineSpan, 0, ss.length(), 0);

        holder.operatorUrlTV.setText(ss);

        // The URL is read again by position at click time, and the same null fallback is applied
        // there.
        holder.bind(p -> {
            String url = urlInfo.get(p);
            if(url == null){
                url = context.getResources().getString(R.string.expressos_url);
            }
            Utils.openUrl(url, -1, this.context);
        }, position);
    }

    @Override
    public int getItemCount() {
        return urlInfo.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView operatorUrlTV;

        public ViewHolder(View view) {
            super(view);

            operatorUrlTV = view.findViewById(R.id.operatorUrlTV);
        }
        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
