/*
 * Shows a picker dialog for choosing how long before an event a reminder fires, as a count plus a
 * unit of minutes or hours. The starting length arrives in seconds through newInstance's
 * arguments, is read in onCreate and seeds both pickers in setPickersData. Each picker change
 * rewrites the shared time field in seconds and updates the label. Pressing Set dismisses the
 * dialog and passes time/60 minutes to the listener registered through setListener; with no
 * listener set, nothing is reported.
 */
package belnolor.belnolor.profile;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;

public class ReminderDialogFragment extends DialogFragment {
    private ReminderDialogListener mListener;

    private TextView timeTV;
    private TextView pickersSepView;
    private NumberPicker mainPicker;
    private NumberPicker secPicker;
    private TextView setTV;
    private TextView cancelTV;

    private String[] minutesData;
    private String[] hoursData;
    private String[] secData;
    /**
     * Reminder length in seconds. It starts as the argument value and only the picker listeners
     * overwrite it, so pressing Set with no picker change reports the argument. For example, 5400
     * reports 90 minutes even though the pickers show 1 hour.
     */
    private long time;


    public void setListener(ReminderDialogListener mListener) {
        this.mListener = mListener;
    }

    public interface ReminderDialogListener {
        public void onSet(long numMinutes);
    }
    public static ReminderDialogFragment newInstance(long time) {
        ReminderDialogFragment dialog = new ReminderDialogFragment();
        Bundle args = new Bundle();
        args.putLong("time", time);

        dialog.setArguments(args);

        return dialog;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 60 seconds when the key is absent; getArguments() is expected to be
        // non-null, which newInstance ensures.
        time = getArguments().getLong("time", 60);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFragment);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_time_reminder, null);
        dialog.setContentView(view);

        timeTV = (TextView) view.findViewById(R.id.timeTV);
        mainPicker = (NumberPicker) view.findViewById(R.id.mainPicker);
        secPicker = (NumberPicker) view.findViewById(R.id.secPicker);
        pickersSepView = (TextView) view.findViewById(R.id.pickersSepView);

        setTV = (TextView) view.findViewById(R.id.setTV);
        // Integer division truncates to whole minutes, e.g. 150 seconds reports 2.
        setTV.setOnClickListener(v ->{
            dismiss();
            if(mListener != null)
                mListener.onSet(time/60);
        });
        cancelTV = (TextView) view.findViewById(R.id.cancelTV);

        cancelTV.setOnClickListener(v -> {
            dismiss();
        });

        // Must run after all the views above are found, because it configures both pickers and the
        // label.
        setPickersData();

        return dialog;
    }

    private void setPickersData() {
        // The main picker shows "1" to "59" for minutes and "1" to "23" for hours, so picker index
        // i stands for the count i+1.
        minutesData = new String[59];
        for (int i = 0; i<minutesData.length; i++)
            minutesData[i] = String.valueOf(i+1);

        hoursData = new String[23];
        for (int i = 0; i<hoursData.length; i++)
            hoursData[i] = String.valueOf(i+1);

        // Convert to minutes
        long initialVal = 1;

        // Values of 60 seconds or less stay at 1 minute; larger values are truncated to whole
        // minutes, e.g. 7200 becomes 120.
        if (time > 60) {
            initialVal = TimeUnit.MINUTES.convert(time, TimeUnit.SECONDS);
        }

        mainPicker.setMinValue(0);
        // At 60 minutes or more the hours labels are used and the index is hours minus one, so 120
        // minutes selects index 1, shown as "2".
        mainPicker.setMaxValue((initialVal >= 60? hoursData.length : minutesData.length) -1);
        mainPicker.setDisplayedValues(initialVal >= 60? hoursData : minutesData);
        mainPicker.setValue((int) (initialVal >= 60? initialVal/60 : initialVal) -1);

        // Unit labels. Throughout this class index 0 is treated as minutes and any other index as
        // hours.
        secData = getResources().getStringArray(R.array.hours_minutes_picker_value_array);

        secPicker.setMinValue(0);
        secPicker.setMaxValue(secData.length -1);
        secPicker.setDisplayedValues(secData);
        secPicker.setValue(initialVal >= 60? 1 : 0);

        String time = String.format("%s %s %s",
                String.valueOf(initialVal >= 60? initialVal/60 : initialVal),
                secData[initialVal >= 60? 1 : 0],
                getString(R.string.before));
        timeTV.setText(time);

        secPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if(newVal == 0 && oldVal != 0){
                // Displayed values are cleared before the max changes because NumberPicker rejects
                // a displayed array shorter than its range. Going from the 23-entry hours list to
                // max 58 would hit that. The selection also resets to index 0, which shows "1".
                mainPicker.setDisplayedValues(null);
                mainPicker.setValue(0);
                mainPicker.setMaxValue(minutesData.length-1);
                mainPicker.setDisplayedValues(minutesData);
            }else if(newVal == 1 && oldVal != 1){
                mainPicker.setDisplayedValues(null);
                mainPicker.setValue(0);
                mainPicker.setMaxValue(hoursData.length-1);
                mainPicker.setDisplayedValues(hoursData);
            }

            if(oldVal != newVal) {
                String selectedValueStr = secPicker.getValue() == 0? minutesData[mainPicker.getValue()] : hoursData[mainPicker.getValue()];
                String timeText = String.format("%s %s %s",
                        selectedValueStr,
                        secData[secPicker.getValue()],
                        getString(R.string.before).toLowerCase());
                timeTV.setText(timeText);
            }

            // Derives seconds from the picked count and unit. Hours at index 2 give (2+1)*60*60 =
            // 10800; minutes at index 2 give 180.
            this.time = (mainPicker.getValue() + 1) * (secPicker.getValue() != 0? 60 : 1) * 60;
        });
        mainPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Same label and seconds update as the unit listener, for a change of the count alone.
            String selectedValueStr = secPicker.getValue() == 0? minutesData[mainPicker.getValue()] : hoursData[mainPicker.getValue()];
            String timeText = String.format("%s %s %s",
                    selectedValueStr,
                    secData[secPicker.getValue()],
                    getString(R.string.before).toLowerCase());
            timeTV.setText(timeText);
            this.time = (mainPicker.getValue() + 1) * (secPicker.getValue() != 0? 60 : 1) * 60;
        });
    }
}
