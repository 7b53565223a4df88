/*
 * A configurable dialog built from its arguments bundle: an image, a title, a message and two text
 * buttons from fragment_default_dialog, each text view hidden when its string is empty.
 * newInstance packs the values under the *_EXTRA keys, and onCreate reads them back into fields
 * before onCreateDialog builds the view. Each button click reports dialogNum to the listener given
 * through setDefaultDialogListener or, if none is set, to the host found in onAttach, and then
 * dismisses the dialog. The host must implement DefaultDialogListener even when an explicit
 * listener is supplied, because onAttach throws otherwise.
 */
package belnolor.belnolor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import belnolor.belnolor.R;

public class DefaultDialogFragment extends DialogFragment {

    public interface DefaultDialogListener {
        void onPositiveClick(int dialogNum);

        void onNegativeClick(int dialogNum);
    }

    DefaultDialogListener fragmentListener;
    protected DefaultDialogListener mCallback;

    /**
     * Bundle keys shared by newInstance and onCreate. Changing a key on one side only makes
     * onCreate fall back to its defaults.
     */
    static String POSITIVE_EXTRA = "positive";
    static String NEGATIVE_EXTRA = "negative";
    static String IMAGE_RES_ID_EXTRA = "imageResId";
    static String TITLE_EXTRA = "title";
    static String MESSAGE_EXTRA = "message";
    static String CANCELABLE_EXTRA = "cancelable";
    static String DIALOG_NUM_EXTRA = "dialogNum";

    protected TextView posBtn;
    protected TextView negBtn;

    String posText;
    String negText;
    int imageResId;
    protected String title;
    protected String message;
    boolean cancelable;
    /**
     * Passed back unchanged in every callback so one listener can tell dialogs apart, and -1 when
     * the argument is missing.
     */
    int dialogNum;

    public void setDefaultDialogListener(DefaultDialogListener listener) {
        fragmentListener = listener;
    }

    /**
     * The values go into the arguments bundle instead of fields, so they are restored when the
     * framework recreates the fragment.
     */
    public static DefaultDialogFragment newInstance(Boolean cancelable, String posText, String negText, @DrawableRes int imageResId, String title, String message, int dialogNum) {
        DefaultDialogFragment frag = new DefaultDialogFragment();
        Bundle args = new Bundle();
        args.putString(POSITIVE_EXTRA, posText);
        args.putString(NEGATIVE_EXTRA, negText);
        args.putInt(IMAGE_RES_ID_EXTRA, imageResId);
        args.putString(TITLE_EXTRA, title);
        args.putString(MESSAGE_EXTRA, message);
        args.putBoolean(CANCELABLE_EXTRA, cancelable);
        args.putInt(DIALOG_NUM_EXTRA, dialogNum);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString with a default also replaces a stored null. A null posText therefore becomes
        // an empty string, and onCreateDialog hides that button.
        posText = getArguments().getString(POSITIVE_EXTRA, "");
        negText = getArguments().getString(NEGATIVE_EXTRA, "");
        imageResId = getArguments().getInt(IMAGE_RES_ID_EXTRA, -1);
        title = getArguments().getString(TITLE_EXTRA, "");
        message = getArguments().getString(MESSAGE_EXTRA, "");
        // Defaults to false, and onCreateDialog uses it only for outside-touch cancellation.
        cancelable = getArguments().getBoolean(CANCELABLE_EXTRA, false);
        dialogNum = getArguments().getInt(DIALOG_NUM_EXTRA, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.MyCustomMaterialTheme));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.fragment_default_dialog, null);

        builder.setView(view);

        ImageView imageIV = view.findViewById(R.id.imageIV);
        TextView titleTV = view.findViewById(R.id.titleTV);
        TextView messageTV = view.findViewById(R.id.messageTV);
        posBtn = view.findViewById(R.id.posBtn);
        negBtn = view.findViewById(R.id.negBtn);

        imageIV.setImageResource(imageResId);
        titleTV.setText(title);
        messageTV.setText(message);
        posBtn.setText(posText);
        negBtn.setText(negText);

        // Empty strings hide their view. For example, newInstance(false, "OK", "", ...) shows only
        // the positive button.
        titleTV.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
        messageTV.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
        posBtn.setVisibility(posText.equals("") ? View.GONE : View.VISIBLE);
        negBtn.setVisibility(negText.equals("") ? View.GONE : View.VISIBLE);

        // The buttons are plain layout views, not AlertDialog buttons, so this listener has to
        // dismiss the dialog itself.
        View.OnClickListener onClickListener = view1 -> {
            if (view1.getId() == posBtn.getId()) {
                if (fragmentListener == null) {
                    // mCallback is set only by a successful onAttach, which is why this fallback
                    // path relies on the host implementing the interface.
                    mCallback.onPositiveClick(dialogNum);
                } else {
                    fragmentListener.onPositiveClick(dialogNum);
                }
            } else if (view1.getId() == negBtn.getId()) {
                if (fragmentListener == null) {
                    mCallback.onNegativeClick(dialogNum);
                } else {
                    fragmentListener.onNegativeClick(dialogNum);
                }
            }
            // Dismisses only while the fragment still has a context and its child fragment manager
            // is not destroyed.
            if (getContext() != null && !getChildFragmentManager().isDestroyed())
                dismiss();
        };

        posBtn.setOnClickListener(onClickListener);
        negBtn.setOnClickListener(onClickListener);

        AlertDialog dialog = builder.create();
        // Only touches outside the dialog follow cancelable, and back-press cancellation is not
        // changed here.
        dialog.setCanceledOnTouchOutside(cancelable);

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Unlike DebugDialogFragment, this requires the host to implement the listener: a
            // failed cast is rethrown with a message naming the host.
            mCallback = (DefaultDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DefaultDialogListener");
        }
    }


}
