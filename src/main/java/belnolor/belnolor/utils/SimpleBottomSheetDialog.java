/*
 * Shows a bottom sheet with a title, a message, a solid positive button and an optional ghost
 * negative button, and reports clicks to the host activity. newInstance stores the texts in the
 * fragment arguments, onCreate copies them into fields, and onCreateView binds them to the views,
 * optionally making one part of the message bold and colored. onAttach requires the attaching
 * context to implement SimpleBottomSheetListener. When the dialog is shown, setupHeight waits for
 * the first layout pass and then sizes the sheet to its content, capped at the window height.
 */
package belnolor.belnolor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

public class SimpleBottomSheetDialog extends BottomSheetDialogFragment {
    private SolidButton positiveTV;
    private GhostButton negativeTV;
    private TextView titleTV, msgTV;
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    /**
     * Argument key for the part of the message to emphasize; only the six-argument newInstance
     * sets it.
     */
    public static final String MESSAGE_KEY_KEY = "messageKey";
    public static final String CANCEL_CLICK_KEY = "cancelClick";
    public static final String POSITIVE_TEXT_KEY = "positiveTxt";
    public static final String NEGATIVE_TEXT_KEY = "negativeText";
    private String title;
    private String message;
    private String messageKey;
    private String positiveText;
    private String negativeText;
    /**
     * When true, cancelling the sheet, for example by back press or a touch outside it, also calls
     * onNegativeClick.
     */
    private boolean cancelClick = false;

    /**
     * Assigned in onAttach from the host context; both buttons and onCancel call into it.
     */
    public SimpleBottomSheetListener mCallBack;

    private ConstraintLayout headerLayout, optionsLayout;

    /**
     * This form leaves MESSAGE_KEY_KEY unset, so onCreate reads null and the message is shown
     * without emphasis; a null negativeTV hides the negative button.
     */
    public static SimpleBottomSheetDialog newInstance(String title, String message, String positiveTV, String negativeTV, boolean cancelClick) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_TEXT_KEY, positiveTV);
        args.putString(NEGATIVE_TEXT_KEY, negativeTV);
        args.putBoolean(CANCEL_CLICK_KEY, cancelClick);
        SimpleBottomSheetDialog dialog = new SimpleBottomSheetDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static SimpleBottomSheetDialog newInstance(String title, String message, String messageKey, String positiveTV, String negativeTV, boolean cancelClick) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(MESSAGE_KEY_KEY, messageKey);
        args.putString(POSITIVE_TEXT_KEY, positiveTV);
        args.putString(NEGATIVE_TEXT_KEY, negativeTV);
        args.putBoolean(CANCEL_CLICK_KEY, cancelClick);
        SimpleBottomSheetDialog dialog = new SimpleBottomSheetDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Fires only on cancellation; the buttons call dismiss(), which does not trigger onCancel,
        // so a click is never reported twice.
        if (cancelClick) mCallBack.onNegativeClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate, so getArguments() must be non-null, which
        // newInstance ensures.
        title = getArguments().getString(TITLE_KEY, null);
        message = getArguments().getString(MESSAGE_KEY, null);
        positiveText = getArguments().getString(POSITIVE_TEXT_KEY, null);
        negativeText = getArguments().getString(NEGATIVE_TEXT_KEY, null);
        messageKey = getArguments().getString(MESSAGE_KEY_KEY, null);
        cancelClick = getArguments().getBoolean(CANCEL_CLICK_KEY, false);

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_simple_bottomsheet_dialog, container, false);

        titleTV = view.findViewById(R.id.titleTV);
        msgTV = view.findViewById(R.id.msgTV);
        positiveTV = view.findViewById(R.id.positiveTV);
        positiveTV.setButton(SolidButton.TextSize.LARGE);

        negativeTV = view.findViewById(R.id.negativeTV);
        negativeTV.setLabel(SolidButton.TextSize.LARGE);

        optionsLayout = (ConstraintLayout) view.findViewById(R.id.optionsLayout);
        headerLayout = (ConstraintLayout) view.findViewById(R.id.headerLayout);

        titleTV.setText(title);
        positiveTV.setText(positiveText);
        // Each click reports to the host first and then dismisses the sheet.
        positiveTV.setOnClickListener(view1 -> {
            mCallBack.onPositiveClick();
            dismiss();
        });
        negativeTV.setOnClickListener(view1 -> {
            mCallBack.onNegativeClick();
            dismiss();
        });
        if (negativeText != null) {
            negativeTV.setVisibility(View.VISIBLE);
            negativeTV.setText(negativeText);
        } else {
            negativeTV.setVisibility(View.GONE);
        }

        // Requires messageKey to occur in message, because the span end is the length of the text
        // before its first occurrence plus the key length.
        if (messageKey != null) {

            SpannableStringBuilder span = new SpannableStringBuilder(message);
            // messageKey is matched as literal text. Only its first occurrence is
            // styled. Example: message "Pay 5 now" with key "5" gives parts[0] = "Pay ", so the
            // span covers index 4 to 5.
            String[] parts = message.split(Pattern.quote(messageKey), -1);
            int startIndex = parts[0].length();
            int endIndex = parts[0].length() + messageKey.length();

            // SPAN_INCLUSIVE_INCLUSIVE makes text inserted later at either edge of the range take
            // the bold and color as well.
            span.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.basic_700)), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            msgTV.setText(span);
        } else {
            msgTV.setText(message);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet container is looked up inside the shown dialog, so sizing is put off to the
        // show listener.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            setupHeight((BottomSheetDialog) dialog1);
        });
        return dialog;
    }

    /**
     * Sizes the sheet from the measured content. Example: with a window of 2000 px and content of
     * 1200 px, the height is 1200 and the peek is min(1200, 1000) = 1000; with content of 2400 px,
     * the height is 2000 and the peek 1000. Both cases set the collapsed state, so the sheet opens
     * at its peek height.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(belnolor.belnolor.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();

        // Measured heights are zero until layout, so the calculation waits for the positive
        // button's first global layout and removes the listener at once so it runs only once.
        ViewTreeObserver viewTreeObserver = positiveTV.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                positiveTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutHeight = getTotalHeightPx();

                if (layoutParams != null) {
                    if (layoutHeight > windowHeight) {
                        layoutParams.height = windowHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(windowHeight / 2);
                    } else {
                        layoutParams.height = layoutHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(layoutHeight, windowHeight / 2));
                    }
                }
            }
        });
        // The params object is installed now, and the layout listener later changes the height on
        // this same object.
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * Adds the header, message and options heights plus 16 dp and 8 dp of extra space; it is
     * meaningful only after measuring, since the measured heights are 0 before that.
     */
    public int getTotalHeightPx() {

        return headerLayout.getMeasuredHeight() + msgTV.getMeasuredHeight() + optionsLayout.getMeasuredHeight() + (int) Utils.convertDpToPixel(16) + (int) Utils.convertDpToPixel(8);

    }

    /**
     * Requires the fragment's context to be an Activity; the result is the display height in
     * pixels.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host context must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallBack = (SimpleBottomSheetDialog.SimpleBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement SimpleBottomSheetListener");
        }

    }

    public interface SimpleBottomSheetListener {
        public void onPositiveClick();

        public void onNegativeClick();
    }

    /**
     * Style applied to the dialog this fragment creates.
     */
    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
