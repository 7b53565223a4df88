/*
 * Shows a full-width dialog built from values packed by newInstance, and forwards button taps to
 * the hosting activity. newInstance stores every value in the arguments Bundle, onCreate reads
 * them back with defaults, and onCreateDialog inflates the layout, fills it and wires both buttons
 * to one listener. onAttach must run before any tap, because it sets mCallback from the host
 * context. onResume then widens the window that is already showing.
 */
package belnolor.belnolor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.TypeOfSnacks;
import belnolor.belnolor.utils.Utils;

public class SnackBarDialogFragment extends DialogFragment {

    /**
     * These are argument keys, and newInstance and onCreate must use the same key for each value.
     * Being static and package-private, they are visible to other classes in this package.
     */
    static String POSITIVE_EXTRA = "positive";
    static String NEGATIVE_EXTRA = "negative";
    static String IMAGE_RES_ID_EXTRA = "imageResId";
    static String MESSAGE_EXTRA = "message";
    static String TITLE_EXTRA = "title";
    static String CANCELABLE_EXTRA = "cancelable";
    static String DIALOG_NUM_EXTRA = "dialogNum";
    static String TYPE_OF_SNACKS = "typeOfSnacks";
    static String ACTION_TYPE = "action_type";
    static String ACTION = "action";

    protected String message;
    protected String title;

    String posText;
    String negText;
    String action;
    String action_type;
    TypeOfSnacks typeOfSnacks;

    int imageResId;

    boolean cancelable;
    /**
     * onAttach sets this from the host context, and the positive button calls it, so the host
     * activity must implement SnackBarDialogListener.
     */
    protected SnackBarDialogListener mCallback;
    int dialogNum;

    protected TextView posBtn;
    protected TextView negBtn;


    SnackBarDialogFragment fragmentListener;


    /* The activity that creates an instance of this dialog fragment must
  * implement this interface in order to receive event callbacks. */
    public interface SnackBarDialogListener {
        /**
         * Receives the dialogNum, action type and action given to newInstance, so one host can
         * tell several dialogs apart.
         */
        void onPositiveClick(int dialogNum, String actionType, String action);
        void onNegativeClick(int dialogNum);
    }

    public void setSnackBarDialogListener(SnackBarDialogFragment fragment) {
        this.fragmentListener = fragment;
    }

    /**
     * All values go into the arguments Bundle rather than fields, so they come back when the
     * system recreates the fragment. A null typeOfSnacks is still stored under its key and reads
     * back as null.
     */
    public static SnackBarDialogFragment newInstance(Boolean cancelable, String posText, String negText,
                                             int imageResId, String title, String message, int dialogNum, TypeOfSnacks typeOfSnacks, String actionType, String action) {
        Bundle bundle = new Bundle();
        SnackBarDialogFragment fragment = new SnackBarDialogFragment();
        bundle.putString(POSITIVE_EXTRA, posText);
        bundle.putString(NEGATIVE_EXTRA, negText);

        bundle.putInt(IMAGE_RES_ID_EXTRA, imageResId);
        bundle.putString(TITLE_EXTRA, title);
        bundle.putString(MESSAGE_EXTRA, message);
        bundle.putBoolean(CANCELABLE_EXTRA, cancelable);
        bundle.putInt(DIALOG_NUM_EXTRA, dialogNum);
        bundle.putParcelable(TYPE_OF_SNACKS, typeOfSnacks);
        bundle.putString(ACTION_TYPE, actionType);
        bundle.putString(ACTION, action);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString with a default returns "" for a missing or null value, so the isEmpty
        // check in onCreateDialog cannot throw. Missing ints read as -1 and cancelable reads as
        // false.
        posText = getArguments().getString(POSITIVE_EXTRA, "");
        negText = getArguments().getString(NEGATIVE_EXTRA, "");

        imageResId = getArguments().getInt(IMAGE_RES_ID_EXTRA, -1);
        title = getArguments().getString(TITLE_EXTRA, "");
        message = getArguments().getString(MESSAGE_EXTRA, "");
        cancelable = getArguments().getBoolean(CANCELABLE_EXTRA, false);
        dialogNum = getArguments().getInt(DIALOG_NUM_EXTRA,-1);
        if (getArguments().containsKey(TYPE_OF_SNACKS))
            typeOfSnacks = getArguments().getParcelable(TYPE_OF_SNACKS);
        else
            typeOfSnacks = null;

        action_type = getArguments().getString(ACTION_TYPE,"");
        action = getArguments().getString(ACTION,"");


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme wrapper applies MyCustomMaterialTheme to both the dialog and the views
        // inflated for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyCustomMaterialTheme));

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The view is inflated with a null parent because the AlertDialog hosts it. The ids looked
        // up below must exist in this layout.
        View view = inflater.inflate(R.layout.fragment_default_dialog_promo, null);

        builder.setView(view);

        ImageView promoBadge = view.findViewById(R.id.alertBadgeIV);
        TextView titleTV = view.findViewById(R.id.titleTV);
        TextView bodyTV = view.findViewById(R.id.bodyTV);
        posBtn = view.findViewById(R.id.seeOfferBtn);
        negBtn = view.findViewById(R.id.dismissBtn);

        // With -1 the layout's own image is kept.
        if(imageResId!=-1)
            promoBadge.setImageResource(imageResId);



        // An empty title keeps the layout's title text and hides the positive button, so only the
        // dismiss button remains.
        if (!title.isEmpty())
            titleTV.setText(title);
        else
            posBtn.setVisibility(View.GONE);

        bodyTV.setText(message);
        posBtn.setText(posText);
        negBtn.setText(negText);

        // Utils.chanceSnackbar is called with the inflated view, title and message only when a
        // type was passed.
        if(typeOfSnacks!=null){
            Utils.chanceSnackbar(getContext(),view,typeOfSnacks,title,message,false,-1);
        }


        // Both buttons share this listener. The positive one reports dialogNum, action_type and
        // action to the host, and the negative one dismisses. After either branch, the final check
        // dismisses whenever the fragment still has a context and a live child fragment manager.
        View.OnClickListener onClickListener = v -> {
            if (v.getId() == posBtn.getId()){
                mCallback.onPositiveClick(dialogNum,action_type,action);
            } else if(v.getId() == negBtn.getId()) {
                dismiss();
            }
            if (getContext() != null && !getChildFragmentManager().isDestroyed())
                dismiss();
        };

        posBtn.setOnClickListener(onClickListener);
        negBtn.setOnClickListener(onClickListener);

        // Create the AlertDialog object and return it
        AlertDialog realDialog = builder.create();

        Window window = realDialog.getWindow();

        // A solid white background replaces the dialog's default window background.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The cancelable flag is applied here only to taps outside the window.
        realDialog.setCanceledOnTouchOutside(cancelable);

        WindowManager.LayoutParams wlp = window.getAttributes();

        // FILL_VERTICAL asks the window to grow to its container's height, with no margin on
        // either axis.
        wlp.gravity = Gravity.FILL_VERTICAL;
        wlp.verticalMargin = 0;
        wlp.horizontalMargin = 0;

        window.setAttributes(wlp);


        return realDialog;
    }

    @Override
    public void onResume() {
        // DialogFragment has already shown the dialog in onStart, so this layout is applied to the
        // live window: full width, with content height. The null checks cover a fragment that has
        // no dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Instantiate the SnackBarDialogListener so we can send events to the host
            mCallback = (SnackBarDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement DefaultDialogListener");
        }
    }
}
