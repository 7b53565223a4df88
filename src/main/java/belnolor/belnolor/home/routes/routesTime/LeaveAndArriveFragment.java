/*
 * A page for picking a date and time. It starts from the "time" argument, raised to "minTime" if
 * earlier, and holds the choice in dateSelected, with calendar kept in step for field edits. The
 * 24-hour picker, the previous and next day buttons and the date dialog each update both values.
 * getTimeSelected hands the value to the caller, and the reset control jumps to now and reports it
 * through the listener. Arguments must be set before onCreateView runs.
 */
package belnolor.belnolor.home.routes.routesTime;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class LeaveAndArriveFragment extends Fragment {
    private TimePicker timePicker;
    Calendar calendar;
    private TextView dateTV;
    private TextView resetTV;
    private LinearLayout backLayout;
    private LinearLayout nextLayout;
    private Date dateSelected;
    private long minTime;
    private SimpleDateFormat sdf;
    public LeaveAndArriveListener listener;
    private boolean hideAtualTime = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_leave_arrive_time, container, false);
        // getArguments() must be non-null; a missing flag reads as false.
        hideAtualTime = getArguments().getBoolean("hideAtualTime");
        // With no "minTime", the moment the view is created becomes the lower bound.
        minTime = getArguments().getLong("minTime", System.currentTimeMillis());
        dateSelected = new Date(getArguments().getLong("time"));
        // Clamp: a "time" of 0, or any value before minTime, is replaced by minTime.
        if (dateSelected.getTime() < minTime) {
            dateSelected = new Date(minTime);
        }
        calendar = Calendar.getInstance(Utils.getCurrentLocale(getContext()));
        calendar.setTimeInMillis(dateSelected.getTime());


        sdf = new SimpleDateFormat("EEEE dd/MM/yyyy", Utils.getCurrentLocale(getContext()));

        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        // The picker is positioned before its change listener is attached, so this first set does
        // not go through the handler.
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        timePicker.setOnTimeChangedListener((timePicker, hour, minute) -> {
            // Only the hour and minute change, so the chosen day is kept.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            dateSelected = calendar.getTime();
        });

        backLayout = (LinearLayout) view.findViewById(R.id.backLayout);
        backLayout.setOnClickListener(view1 -> {
            // One day is 86,400,000 ms, which fits in an int. A step that would land before
            // minTime snaps to minTime, taking its time of day too.
            long newTime = dateSelected.getTime() - 1 * 24 * 60 * 60 * 1000;

            if (newTime >= minTime) {
                dateSelected = new Date(newTime);
            } else
                dateSelected = new Date(minTime);

            dateTV.setText(sdf.format(dateSelected));
            // Re-syncs calendar so later hour and minute edits apply to the new day.
            calendar.setTime(dateSelected);
        });


        nextLayout = (LinearLayout) view.findViewById(R.id.nextLayout);
        nextLayout.setOnClickListener(view1 -> {

            // Moving forward has no upper bound.
            dateSelected = new Date(dateSelected.getTime() + 1 * 24 * 60 * 60 * 1000);
            dateTV.setText(sdf.format(dateSelected));
            calendar.setTime(dateSelected);
        });

        // Assigned before any click can run, so the day button lambdas above find it set.
        dateTV = (TextView) view.findViewById(R.id.dateTV);
        dateTV.setText(sdf.format(dateSelected));
        dateTV.setOnClickListener(view12 -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (datePicker, year, month, dayOfMonth) -> {
                // set(year, month, day) keeps the calendar's hour and minute, so the picked time
                // of day is kept.
                calendar.set(year, month, dayOfMonth);
                dateSelected = calendar.getTime();
                dateTV.setText(sdf.format(dateSelected));

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            DatePicker dp = datePickerDialog.getDatePicker();
            // The lower bound is minTime less one second, so days before minTime's day are
            // disabled.
            dp.setMinDate(minTime - 1000L);

            datePickerDialog.show();
        });

        resetTV = view.findViewById(R.id.resetTV);
        if (hideAtualTime)
            resetTV.setVisibility(View.GONE);

        resetTV.setOnClickListener(view13 -> {

            dateSelected = new Date();
            dateTV.setText(sdf.format(dateSelected));
            Calendar now = Calendar.getInstance(Utils.getCurrentLocale(getContext()));

            setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

            // The listener gets System.currentTimeMillis(), not dateSelected.
            if (listener != null)
                listener.onCurrentTime(System.currentTimeMillis());
        });


        return view;
    }

    private void setTime(int hourOfDay, int minute) {
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
    }

    public Date getTimeSelected() {
        return dateSelected;
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void addListener(LeaveAndArriveListener leaveAndArriveListener) {
        listener = leaveAndArriveListener;
    }

    public interface LeaveAndArriveListener {
        void onCurrentTime(long currentTime);
    }
}
