/*
 * Shows a bottom sheet with a title, a message and one action button, and reports that action to
 * the hosting Activity. newInstance packs the strings into a Bundle, onCreate unpacks them, and
 * onCreateView binds them to the inflated layout. When the dialog is shown, setupHeight waits for
 * a layout pass, then sizes the sheet and its peek height from the measured header, message and
 * options. The host must implement JoinMyCascaisSheetListener, which onAttach checks.
 */
package belnolor.belnolor.myCascais;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

public class JoinMyCascaisBottomSheetDialog extends SimpleBottomSheetDialog {

    private ConstraintLayout optionsLayout, headerLayout;
    private TextView titleTV,msgTV;
    private Button positiveBtn;
    private ImageView closeIV;
    private String title,message,positiveText,negativeText,messageKey;
    /**
     * Set in onAttach from the host context; the positive button calls it without a null check.
     */
    public JoinMyCascaisSheetListener mCallBack;

    public static final String TITLE_KEY ="title";
    public static final String MESSAGE_KEY ="message";
    public static final String POSITIVE_TEXT_KEY="positiveTxt";
    public static final String NEGATIVE_TEXT_KEY="negativeText";
    public static final String MESSAGE_KEY_KEY="messageKey";

    /**
     * Build the dialog with this factory rather than the bare constructor. onCreate reads
     * getArguments() without a null check, so a fragment created without arguments fails there.
     */
    public static JoinMyCascaisBottomSheetDialog newInstance(String title, String message, String messageKEy,
                                                             String positiveTxt, String negativeTxt) {

        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(POSITIVE_TEXT_KEY,positiveTxt);
        bundle.putString(NEGATIVE_TEXT_KEY,negativeTxt);
        bundle.putString(MESSAGE_KEY_KEY, messageKEy);
        JoinMyCascaisBottomSheetDialog fragment = new JoinMyCascaisBottomSheetDialog();
        fragment.setArguments(bundle);
        return fragment;

    }

    public JoinMyCascaisBottomSheetDialog() {
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are copied into fields before super.onCreate, so they are ready before
        // onCreateView binds them.
        title = getArguments().getString(TITLE_KEY,null);
        message = getArguments().getString(MESSAGE_KEY,null);
        positiveText = getArguments().getString(POSITIVE_TEXT_KEY,null);
        negativeText = getArguments().getString(NEGATIVE_TEXT_KEY,null);
        messageKey = getArguments().getString(MESSAGE_KEY_KEY,null);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mycascais_bottomsheet_dialog, container, false);

        titleTV = view.findViewById(R.id.titleTV);
        msgTV = view.findViewById(R.id.msgTV);
        positiveBtn = view.findViewById(R.id.positiveBtn);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        headerLayout = view.findViewById(R.id.headerLayout);
        closeIV = view.findViewById(R.id.closeIV);

        titleTV.setText(title);
        msgTV.setText(message);
        positiveBtn.setText(positiveText);

        // The host is notified before dismiss() is called, so the callback runs while the fragment
        // is still attached.
        positiveBtn.setOnClickListener(v -> {
            mCallBack.onRequest();
            dismiss();
        });


        closeIV.setOnClickListener(v -> dismiss());
        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

            setupHeight(bottomSheetDialog);
        });
        return dialog;
    }

    /**
     * The sheet container is the Material design_bottom_sheet frame inside the BottomSheetDialog;
     * its layout params are adjusted once the content has been measured.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        // Size the sheet once the views have been measured
        positiveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the sizing runs once instead
                // of on every layout pass.
                positiveBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int totalHeightPx = getTotalHeightPx();
                if (layoutParams != null) {
                    layoutParams.height = totalHeightPx;
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    // The peek height is capped by the screen height: a 2000px sheet on an 1800px
                    // screen peeks at 1800px, while a 700px sheet peeks at 700px.
                    behavior.setPeekHeight(Math.min(totalHeightPx,windowHeight));
                }
            }
        });
        // This line runs during setupHeight, before the layout callback; the callback later edits
        // this same params object.
        bottomSheet.setLayoutParams(layoutParams);
    }

    @Override
    public int getTotalHeightPx() {
        // Sums the measured heights of the header, message and options, plus whatever
        // Utils.convertDpToPixel returns for 16 and 8. For example, heights of 200, 150 and 300px
        // with conversions of 32 and 16 give 698px. The result is only meaningful after
        // measurement.
        return
                headerLayout.getMeasuredHeight() + msgTV.getMeasuredHeight() +
                        optionsLayout.getMeasuredHeight() + (int) Utils.convertDpToPixel(16) +(int) Utils.convertDpToPixel(8);

    }

    @SuppressWarnings("ConstantConditions")
    private int getWindowHeight() {
        // Reads the display height in pixels; the cast requires the fragment's context to be an
        // Activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a ClassCastException naming the context if the host does
            // not implement the listener.
            mCallBack = (JoinMyCascaisSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement JoinMyCascaisSheetListener");
        }
    }

    public interface JoinMyCascaisSheetListener {
        void onRequest();
        /**
         * Hosts must implement this, but this class only ever calls onRequest.
         */
        void onCheckStatus();
    }

}
