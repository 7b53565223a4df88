/*
 * Shows a ride in progress in a bottom sheet: the vehicle name, its operator, a running ride
 * counter, and controls that pass actions back to the hosting activity through
 * ActiveMicromobilityListener. newInstance packs the ride and optional problem into arguments,
 * which onCreate reads back before onViewCreated binds views and click handlers. onViewCreated
 * takes the ride start and end from a RIDE_DURATION limit and drives a CountDownTimer that counts
 * elapsed ride time upward; onDestroyView cancels it. onCreateDialog hooks setupHeight, which
 * waits for layout before sizing the sheet. onAttach must run before any click, cancel or resume,
 * since each of those calls mCallback.
 */
package belnolor.belnolor.home.Micromobility.bottomSheets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Limits;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.utils.TimeUtils;

public class ActiveMicromobilityBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Callbacks the host activity implements; onAttach casts the context to this type, so a host
     * that does not implement it fails on attach.
     */
    public interface ActiveMicromobilityListener {
        void viewStations(ActiveMicromobility_DTO micromobility);
        void returnMicromobility(ActiveMicromobility_DTO micromobility);
        void reportProblemBottomSheetAfterStartRide(ReportProblem_DTO reportProblem);
        void howToUse_(ActiveMicromobility_DTO micromobility, ReportProblem_DTO reportProblem);
        void onDismiss();
    }

    private static final String TAG =  "ActiveMicroDialog";

    /**
     * Assigned in onAttach from the host context; the click handlers, onCancel and onResume all
     * call through it.
     */
    private ActiveMicromobilityListener mCallback;

    // General
    private ActiveMicromobility_DTO micromobility;
    /**
     * Stays null when newInstance was given a null problem, and that null is handed on as is to
     * reportProblemBottomSheetAfterStartRide and howToUse_.
     */
    private ReportProblem_DTO reportProblem;

    // Flags
    private boolean stationClicked = false;

    // ClickListener Data
    private long mLastClickTime = 0;

    // Ride counter timer
    private CountDownTimer secTimer;

    // Layouts
    ConstraintLayout headerLayout, optionsLayout;
    /**
     * The three section layouts are fields rather than locals because setupHeight reads their
     * measured heights after layout.
     */
    NestedScrollView pickersLayout;

    /**
     * Stores the "problem" key only for a non-null problem, so onCreate can use containsKey to
     * tell whether one was given.
     */
    public static ActiveMicromobilityBottomSheetDialog newInstance(ActiveMicromobility_DTO micromobility, ReportProblem_DTO reportProblem) {

        ActiveMicromobilityBottomSheetDialog activeMicroBottomDialogFrag = new ActiveMicromobilityBottomSheetDialog();
        Bundle args = new Bundle();
        args.putParcelable("micro", micromobility);
        if (reportProblem != null) {
            args.putParcelable("problem", reportProblem);
        }
        activeMicroBottomDialogFrag.setArguments(args);

        return activeMicroBottomDialogFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        micromobility = getArguments().getParcelable("micro");

        // Without the key, reportProblem keeps its null default.
        if (getArguments().containsKey( "problem")) {
            reportProblem = getArguments().getParcelable("problem");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_active_micromobility_bottomsheet, container, false);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        Log.d(TAG, "onCancel");
        // Runs when the user cancels the sheet; the return button closes it with dismiss(), which
        // does not route through onCancel.
        mCallback.onDismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Text Views
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView agencyTV = view.findViewById(R.id.agencyTV);
        TextView counterTV = view.findViewById(R.id.counterTV);
        TextView timeLeftTV = view.findViewById(R.id.timeLeftTV);

        // Image Views
        ImageView bikeIV = view.findViewById(R.id.bikeIV);
        ImageView iconIV = view.findViewById(R.id.iconIV);
        ImageView reportIV = view.findViewById(R.id.reportIV);
        ImageView stationIV = view.findViewById(R.id.stationIV);
        ImageView howToUseIV = view.findViewById(R.id.howToUseIV);

        // Layouts
        headerLayout = view.findViewById(R.id.headerLayout);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        pickersLayout = view.findViewById(R.id.pickersLayout);

        // Buttons
        SolidButton button = view.findViewById(R.id.endBtn);

        button.setButton(R.string.return_2, SolidButton.TextSize.LARGE);

        // Image View Click Listeners
        button.setOnClickListener(v -> {
            // All four controls share mLastClickTime, so a click within 1000 ms of the last
            // accepted click on any of them is dropped. For example, an accepted click at 5000 ms
            // elapsed followed by one at 5600 ms gives 600 < 1000 and is ignored.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {return;}
            mLastClickTime = SystemClock.elapsedRealtime();
            // The host receives the ride before the sheet closes.
            mCallback.returnMicromobility(micromobility);
            ActiveMicromobilityBottomSheetDialog.this.dismiss();
        });

        reportIV.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {return;}
            mLastClickTime = SystemClock.elapsedRealtime();
            mCallback.reportProblemBottomSheetAfterStartRide(reportProblem);
        });

        stationIV.setOnClickListener(v -> {
            // The flag is set before the debounce check, so a dropped click still marks it, and
            // onResume then reports onDismiss to the host.
            stationClicked = true;

            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {return;}
            mLastClickTime = SystemClock.elapsedRealtime();
            mCallback.viewStations(micromobility);
        });

        howToUseIV.setOnClickListener(v -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {return;}
            mLastClickTime = SystemClock.elapsedRealtime();
            mCallback.howToUse_(micromobility, reportProblem);
        });

        // Formatting with %s turns a null name into the text "null" instead of throwing.
        nameTV.setText(String.format("%s", micromobility.getName()));

        // Without an operator, agencyTV keeps the text from the layout.
        if (micromobility.getOperator() != null) {
            agencyTV.setText(micromobility.getOperator().getName());
        }

        // Timestamps
        long start = -1;
        long end = -1;
        long currentTs = System.currentTimeMillis();
        // -1 marks start, end and maxTime as unknown.
        long maxTime = -1;

        if (micromobility.getLimits() != null) {
            for (Limits limit: micromobility.getLimits()) {
                if (limit.getTypeLimits() != null) {
                    // Only a RIDE_DURATION limit whose value is not -1 sets the timestamps; if
                    // several such limits appear, the last one wins.
                    if (limit.getTypeLimits().equals(Limits.TypeLimits.RIDE_DURATION) && limit.getValue() != -1) {
                        if (micromobility.getEndTimestamp() != null) {
                            // Timestamps arrive as strings of seconds and are scaled to
                            // milliseconds, so "600" becomes 600000. Without an end timestamp, end
                            // stays -1.
                            end = Long.parseLong(micromobility.getEndTimestamp()) * 1000;
                        }
                        // The start timestamp is parsed without a null check, so it must be
                        // present and numeric whenever this limit applies.
                        start = Long.parseLong(micromobility.getStartTimestamp()) * 1000;
                        maxTime = end - start;
                        // The warning point is the ride window minus 300000 ms: start 0 and end
                        // 3600000 give maxTime 3300000. When end is -1, maxTime is negative, but
                        // onTick skips the check because finalEnd is -1.
                        maxTime = maxTime - 300000; //Max Tick
                    } else if (limit.getTypeLimits().equals(Limits.TypeLimits.DAILY_DURATION) && limit.getValue() != -1){

                    }else if (limit.getTypeLimits().equals(Limits.TypeLimits.USER_ACTIVE)) {
                        limit.getValue();
                    }
                }
            }
        }

        // Without a usable RIDE_DURATION limit, no counter is shown or started.
        if (start != -1) {

            // Elapsed ride time is captured once here; each tick adds the timer's own elapsed time
            // to it.
            long millis = currentTs - start;

            // If the start lies at or after the device clock, the counter shows zero in
            // informationRed and no timer is started.
            if (millis <= 0) {
                counterTV.setText(TimeUtils.getTimeStringForCounter(0L));
                if (getContext() != null) {
                    counterTV.setTextColor(ContextCompat.getColor(getContext(), R.color.informationRed));
                }
            } else {

                //Counter supposes to 24h
                final long finalEnd = end;
                // Final copies so that the anonymous timer class can capture them.
                final long finalMaxtime = maxTime;
                // Cancels any earlier timer so that a second pass through onViewCreated does not
                // leave two timers writing to the views.
                if (secTimer != null) {
                    secTimer.cancel();
                }
                // Runs for at most 24 h, ticking each second. After that, onFinish turns the text
                // to the danger colour and the counter stops updating.
                secTimer = new CountDownTimer(86400000L, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // millisUntilFinished is the time left on the 24 h timer, so 86400000 -
                        // millisUntilFinished is the time since the timer started; adding millis
                        // gives the time since the ride began. Opened 90 s into the ride, ten
                        // seconds later millisUntilFinished = 86390000 and finish = 10000 + 90000 =
                        // 100000 ms.
                        long finish = (86400000L - millisUntilFinished) + millis;
                        counterTV.setText(TimeUtils.getTimeStringForCounter(finish));

                        if(finalEnd != -1){
                            // Once the elapsed time passes the warning point (for example 3300001
                            // > 3300000), both texts turn to the danger colour. The getContext()
                            // check skips this after the fragment has detached.
                            if(finish > finalMaxtime && getContext() != null)
                            {
                                counterTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_600));
                                timeLeftTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_600));
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (getContext() != null) {
                            counterTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_600));
                            timeLeftTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_600));
                        }
                    }
                };

                secTimer.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops ticks from writing to views that no longer exist; the timer is nulled so a new
        // view builds a fresh one.
        if (secTimer != null) {
            secTimer.cancel();
            secTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after a station click does returning to this screen report onDismiss to the host.
        if (stationClicked) {
            mCallback.onDismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits until the dialog is shown, when the Material sheet container and this
        // fragment's views exist.
        dialog.setOnShowListener(dialogInterface -> setupHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    private void setupHeight(BottomSheetDialog bottomSheetDialog) {

        // design_bottom_sheet is the container that BottomSheetDialog wraps the content in;
        // BottomSheetBehavior.from requires it to carry that behavior.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(belnolor.belnolor.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();

        // View heights are zero until layout, so the sizing waits for the first global layout and
        // then removes its listener so it runs only once.
        pickersLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pickersLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // For example, a header of 200, options of 300 and pickers of 900 give 1400. In a
                // 1200 px window the sheet is capped at 1200 with a 600 peek; in a 1600 px window
                // it is 1400 tall with a 1400 peek.
                int desiredShownHeight = pickersLayout.getHeight() + headerLayout.getHeight() + optionsLayout.getHeight();

                if (layoutParams != null) {
                    if (desiredShownHeight > windowHeight) {
                        layoutParams.height = windowHeight;

                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(windowHeight/2);
                    } else {
                        layoutParams.height = desiredShownHeight;

                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(desiredShownHeight, windowHeight));
                    }
                }
            }
        });

        // Runs before the layout listener fires; the listener later changes the height on this
        // same params object.
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * Fills the whole window height and opens the sheet fully expanded, with no collapsed peek.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {

        FrameLayout bottomSheet = bottomSheetDialog.findViewById(belnolor.belnolor.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null)
        {
            layoutParams.height = windowHeight;
        }

        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * getContext() must be an Activity, because the cast fails for any other context type.
     */
    private int getWindowHeight() {
        // Calculate window height for the bottom sheet sizing
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Set Listener to communicate with activity
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallback = (ActiveMicromobilityListener) context;
        } catch (ClassCastException e) {
            // Rethrows with the host's description so the failure names the activity that lacks
            // the interface.
            throw new ClassCastException(context.toString() + " must implement ActiveMicroListener");
        }
    }

    @Override
    public int getTheme() {
        // Applies the app's own bottom sheet dialog style to this sheet.
        return R.style.BottomSheetDialogTheme;
    }
}
