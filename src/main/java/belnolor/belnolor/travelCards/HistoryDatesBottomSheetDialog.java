/*
 * Lets the user jump to one month of the travel-card purchase history. onAttach takes the host
 * activity as the listener, and onCreateView asks it for the years, turns every month of every
 * year into one labelled row, and on a tap sends that row's year and month indexes back through
 * showMonth before closing the sheet. Since getDates is called while the view is built, onAttach
 * must have run first.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.dal.dto.HistoryYear_DTO;

/**
 * Bottom sheet listing every month of the purchase history, newest first as the host orders them.
 * Choosing a month asks the host to show the history from that month on, with the month as label.
 * The host activity must implement HistoryDatesListener.
 */
public class HistoryDatesBottomSheetDialog extends BottomSheetDialogFragment {

    private HistoryDatesListener mCallBack;

    public static HistoryDatesBottomSheetDialog newInstance() {
        return new HistoryDatesBottomSheetDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_dates_bottom_sheet_dialog, container, false);

        // One row per month, remembering the year and month indexes the host uses.
        List<int[]> positions = new ArrayList<>();
        // labels and positions are parallel lists: row i shows labels[i] and maps to positions[i].
        // With years of 3 and 2 months there are 5 rows, and row 3 maps to {1, 0}.
        List<String> labels = new ArrayList<>();
        List<HistoryYear_DTO> years = mCallBack.getDates();
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        // A null year list gives an empty sheet rather than an error.
        for (int y = 0; years != null && y < years.size(); y++) {
            for (int m = 0; m < years.get(y).getYearMonths().size(); m++) {
                RouteDate_DTO date = years.get(y).getYearMonths().get(m).getMonthDate();
                // Each month is formatted in its own date's time zone, so the zone is set before
                // every format call; "MMMM yyyy" gives the full month name and the year in the
                // device language.
                formatter.setTimeZone(TimeZone.getTimeZone(date.getTimezone()));
                positions.add(new int[]{y, m});
                labels.add(formatter.format(date.getDateWithTz()));
            }
        }

        RecyclerView datesRV = rootView.findViewById(R.id.datesRV);
        datesRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        datesRV.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_history_date, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.dateTV)).setText(labels.get(position));
                holder.itemView.setOnClickListener(v -> {
                    // The position is read at click time from the holder, so a recycled row still
                    // maps to the month it now shows.
                    int[] chosen = positions.get(holder.getAdapterPosition());
                    // The third argument asks the host to show the month as a label.
                    mCallBack.showMonth(chosen[0], chosen[1], true);
                    dismiss();
                });
            }

            @Override
            public int getItemCount() {
                // One row per flattened month.
                return labels.size();
            }
        });

        return rootView;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }

    public interface HistoryDatesListener {
        List<HistoryYear_DTO> getDates();
        void showMonth(int yearIndex, int monthIndex, boolean label);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallBack = (HistoryDatesListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the host named, so a host that does not implement the listener fails
            // as soon as the sheet is attached.
            throw new ClassCastException(context.toString() + " must implement HistoryDatesListener");
        }
    }
}
