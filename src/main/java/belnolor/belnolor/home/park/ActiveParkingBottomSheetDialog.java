/*
 * Shows one active parking in a full-height bottom sheet with a live countdown of its remaining
 * time, and hands the user's end, extend or cancel choice to the hosting activity. The parking
 * travels through the fragment arguments from newInstance to onCreate, and onAttach captures the
 * host as the listener. onViewCreated fills the views and starts a one-second timer that also
 * writes the remaining seconds back into that same parking object. The sheet is stretched to the
 * window height once the dialog is shown, and the timer is cancelled in onDestroyView.
 */
package belnolor.belnolor.home.park;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.NumberFormat;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class ActiveParkingBottomSheetDialog extends BottomSheetDialogFragment {

    public static String OPEN_PARKING_ACTION = "openParkingAction";
    private final static String TAG = "ActiveParkingDialog";

    private TextView counterTV, vehicleTV, zoneTV, endTV, priceTV, vehicleNameTV, zoneNameTV,
            priceDescTV, endDateTV;
    private OutlineButton endBtn;
    private SolidButton extendBtn;

    /**
     * The host activity, cast in onAttach and used by both buttons and by onCancel, so the
     * fragment can only attach to a context that implements ActiveParkingListener.
     */
    private ActiveParkingListener mCallback;
    private ActiveParking_DTO parking;
    /**
     * Null when the limit was zero or negative, and again after onDestroyView has cancelled it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Stores the parking under the "parking" key so it survives fragment re-creation; onCreate
     * reads it back, and getArguments would be null if the fragment were built with the plain
     * constructor instead.
     */
    public static ActiveParkingBottomSheetDialog newInstance(ActiveParking_DTO parking) {
        ActiveParkingBottomSheetDialog fragment = new ActiveParkingBottomSheetDialog();
        Bundle args = new Bundle();
        args.putParcelable("parking", parking);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parking = getArguments().getParcelable("parking");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_active_parking_bottomsheet, container, false);
    }

    /**
     * Runs when the user cancels the sheet, by back press or an outside touch, not when a button
     * calls dismiss, so the host hears onDismiss only for a cancellation.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        Log.d(TAG, "onCancel");
        mCallback.onDismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        counterTV = view.findViewById(R.id.counterTV);
        vehicleTV = view.findViewById(R.id.vehicleTV);
        zoneTV = view.findViewById(R.id.zoneTV);
        endTV = view.findViewById(R.id.endTV);
        priceTV = view.findViewById(R.id.priceTV);
        vehicleNameTV = view.findViewById(R.id.vehicleNameTV);
        zoneNameTV = view.findViewById(R.id.zoneNameTV);
        priceDescTV = view.findViewById(R.id.priceDescTV);
        endDateTV = view.findViewById(R.id.endDateTV);

        endBtn = view.findViewById(R.id.endBtn);
        endBtn.setLabel(R.string.end, SolidButton.TextSize.LARGE);
        // Reports the choice before dismissing; the parking passed is the object the timer
        // updates, so its limit reflects the latest tick.
        endBtn.setOnClickListener(clicked -> {
            mCallback.endParking(parking);
            dismiss();
        });

        extendBtn = view.findViewById(R.id.extendBtn);
        extendBtn.setButton(R.string.extend, SolidButton.TextSize.LARGE);
        extendBtn.setOnClickListener(clicked -> {
            mCallback.extendParking(parking);
            dismiss();
        });

        vehicleTV.setText(String.format("%s", parking.getVehicle().getLicensePlate()));
        vehicleNameTV.setText(parking.getVehicle().getName());

        zoneTV.setText(String.format("%s", parking.getZone().getName()));
        zoneNameTV.setText("Cascais");

        endTV.setText(TimeUtils.getDateForScheduledRoute(parking.getEndDate(), getContext()));

        NumberFormat formatter = CurrencyUtils.setCurrency("EUR");
        // Divides the stored price by 100 before formatting it as euros, so the value is held in
        // hundredths of a euro.
        priceTV.setText(String.format("%s", formatter.format(parking.getPrice()/100)));

        if(getContext() != null) {
            // A payment method of 1 shows the card label and every other value shows "MB way"; the
            // text is not set at all when the fragment has no context.
            priceDescTV.setText(parking.getPaymentMethod() == 1 ?
                    getContext().getString(R.string.credit_card_name) :
                    "MB way");
        }

        long now = System.currentTimeMillis();
        // The limit is in seconds; multiplying by 1000L keeps the product in long arithmetic, e.g.
        // a limit of 5400 gives 5,400,000 ms, a 1h30m countdown.
        long millisUntilFinished = parking.getLimit() * 1000L;

        if(millisUntilFinished > 0) {
            countDownTimer = new CountDownTimer(millisUntilFinished,1000) {
                public void onTick(long millisUntilFinished) {
                    // Keeps the DTO's limit equal to the whole seconds left, e.g. 5,399,000 ms
                    // becomes 5399, so whoever later receives this parking sees the current
                    // remaining time.
                    parking.setLimit(millisUntilFinished/1000);
                    counterTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
                }
                public void onFinish() {
                    // The timer can finish after the fragment is detached; the context check
                    // avoids resolving a colour without a context.
                    if(getContext() != null) {
                        counterTV.setTextColor(ContextCompat.getColor(getContext(), R.color.danger_500_default));
                        counterTV.setText("00h:00m:00s");
                    }
                }
            }.start();
        } else {
            // A limit of zero or less shows a zeroed counter in red straight away, with no timer.
            counterTV.setText(TimeUtils.getTimeStringForCounter(0));

            if(getContext() != null) {
                counterTV.setTextColor(ContextCompat.getColor(getContext(), R.color.informationRed));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view is torn down stops later ticks from writing to counterTV
        // after it is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet container only exists once the dialog is shown, so sizing happens in the show
        // listener; the cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));
        return dialog;
    }

    /**
     * Sets the Material sheet container's height to the full display height and forces the
     * expanded state, so the sheet opens fully instead of stopping at its peek height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(belnolor.belnolor.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if (layoutParams != null)
            layoutParams.height = windowHeight;

        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Reads the default display's height in pixels through the host; the cast requires the
     * fragment's context to be an Activity.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Rethrows the failed cast with a message naming the host, so a host without
        // ActiveParkingListener fails at attach time rather than at the first button tap or
        // cancel.
        try {
            mCallback = (ActiveParkingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ActiveParkingListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    /**
     * Implemented by the host activity: endParking and extendParking come from the two buttons,
     * and onDismiss comes from cancelling the sheet.
     */
    public interface ActiveParkingListener {
        void endParking(ActiveParking_DTO parking);
        void extendParking(ActiveParking_DTO parking);
        void onDismiss();
    }

}
