/*
 * Shows a dialog with an image, an optional title and message, and up to two buttons, all
 * configured through arguments. A text that is empty hides its view. A button click reports the
 * dialog number to fragmentListener when it is set, otherwise to the host activity's
 * DefaultDialogListener, and then dismisses the dialog.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.dialogs.DefaultDialogFragment;

public class PromoDialogFragment extends DialogFragment {

    private static String POSITIVE_EXTRA = "positive";
    private static String NEGATIVE_EXTRA = "negative";
    private static String IMAGE_RES_ID_EXTRA = "imageResId";
    private static String TITLE_EXTRA = "title";
    private static String MESSAGE_EXTRA = "message";
    private static String CANCELABLE_EXTRA = "cancelable";
    private static String DIALOG_NUM_EXTRA = "dialogNum";
    private static String IS_PROMO_EXTRA = "isPromo";

    private String posText;
    private String negText;
    private int imageResId;
    private String title;
    private String message;
    private boolean cancelable;
    private int dialogNum;
    private TextView posBtn;
    private TextView negBtn;

    private DefaultDialogFragment.DefaultDialogListener mCallback;

    private DefaultDialogFragment.DefaultDialogListener fragmentListener;

    public PromoDialogFragment() {
    }

    /**
     * Packs every setting into the arguments; dialogNumToIdentify is passed back in the click
     * callbacks so one listener can tell several dialogs apart.
     */
    public static PromoDialogFragment newInstance(Boolean cancelable, String positiveBtn, String negativeBtn, int imageIdRes, String title, String message, int dialogNumToIdentify, boolean isPromo) {
        PromoDialogFragment fragment = new PromoDialogFragment();
        Bundle args = new Bundle();
        args.putString(POSITIVE_EXTRA, positiveBtn);
        args.putString(NEGATIVE_EXTRA, negativeBtn);
        args.putInt(IMAGE_RES_ID_EXTRA, imageIdRes);
        args.putString(TITLE_EXTRA, title);
        args.putString(MESSAGE_EXTRA, message);
        args.putBoolean(CANCELABLE_EXTRA, cancelable);
        args.putInt(DIALOG_NUM_EXTRA, dialogNumToIdentify);
        args.putBoolean(IS_PROMO_EXTRA, isPromo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments() is dereferenced directly, so the dialog must be created through newInstance.
     * Missing strings default to empty, which hides their views, and missing numbers default to
     * -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        posText = getArguments().getString(POSITIVE_EXTRA, "");
        negText = getArguments().getString(NEGATIVE_EXTRA, "");
        imageResId = getArguments().getInt(IMAGE_RES_ID_EXTRA, -1);
        title = getArguments().getString(TITLE_EXTRA, "");
        message = getArguments().getString(MESSAGE_EXTRA, "");
        cancelable = getArguments().getBoolean(CANCELABLE_EXTRA, false);
        dialogNum = getArguments().getInt(DIALOG_NUM_EXTRA, -1);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with the DialogFragment style and the custom layout instead of the
        // default dialog frame.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFragment);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_promo_dialog, null);

        dialog.setContentView(layout);

        ImageView imageIV = layout.findViewById(R.id.imageIV);
        TextView titleTV = layout.findViewById(R.id.titleTV);
        TextView messageTV = layout.findViewById(R.id.messageTV);
        posBtn = layout.findViewById(R.id.posBtn);
        negBtn = layout.findViewById(R.id.negBtn);


        imageIV.setImageResource(imageResId);
        titleTV.setText(title);
        messageTV.setText(message);
        posBtn.setText(posText);
        negBtn.setText(negText);

        // An empty title, message or button text hides that view rather than showing a blank.
        titleTV.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
        messageTV.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
        posBtn.setVisibility(posText.equals("") ? View.GONE : View.VISIBLE);
        negBtn.setVisibility(negText.equals("") ? View.GONE : View.VISIBLE);

        // A single listener serves both buttons and tells them apart by view id; either click
        // dismisses the dialog after the callback.
        View.OnClickListener listener = view -> {

            if (view.getId() == posBtn.getId()) {
                if (fragmentListener != null) {
                    fragmentListener.onPositiveClick(dialogNum);
                } else {
                    mCallback.onPositiveClick(dialogNum);
                }
            } else if (view.getId() == negBtn.getId()) {
                if (fragmentListener != null) {
                    fragmentListener.onNegativeClick(dialogNum);
                } else {
                    mCallback.onNegativeClick(dialogNum);
                }
            }
            dismiss();
        };

        posBtn.setOnClickListener(listener);
        negBtn.setOnClickListener(listener);

        // cancelable controls only whether a tap outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(cancelable);

        return dialog;
    }


    /**
     * The host activity must implement DefaultDialogListener, because it receives the clicks when
     * no fragmentListener is set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (DefaultDialogFragment.DefaultDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DefaultDialogListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
