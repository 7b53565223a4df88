/*
 * Shows a titled list dialog whose items come from an array resource id, and reports the chosen
 * index along with the title resource id. Both ids travel in the arguments bundle. A click goes to
 * a listener set through setOptionDialogListener, or else to the host activity when it implements
 * OptionDialogListener.
 */
package belnolor.belnolor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import belnolor.belnolor.listeners.OptionDialogListener;

public class OptionDialogFragment extends DialogFragment {
    private OptionDialogListener fragmentListener;
    private OptionDialogListener mCallback;
    /**
     * Bundle keys shared by newInstance and onCreateDialog.
     */
    private static String OPTIONS_ID_KEY = "optionsId";

    private static String TITLE_KEY = "title";



    public static OptionDialogFragment newInstance(int resTitle, int optionsId) {


        Bundle args = new Bundle();
        OptionDialogFragment fragment = new OptionDialogFragment();
        args.putInt(TITLE_KEY, resTitle);
        args.putInt(OPTIONS_ID_KEY, optionsId);

        fragment.setArguments(args);
        return fragment;
    }




    public void setOptionDialogListener(OptionDialogListener listener) {
        // A listener set here takes priority over the host activity.
        fragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both ids are read from the bundle without a null check, so the fragment must be built
        // through newInstance.
        final int optionsId = getArguments().getInt(OPTIONS_ID_KEY);
        final int title = getArguments().getInt(TITLE_KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setItems(optionsId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The receiver gets the title id and the item index, for example (title,
                        // 0) for the first item.
                        if (fragmentListener == null) {
                            mCallback.onClick(title, which);
                        } else {

                            fragmentListener.onClick(title, which);
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Check whether the host activity implements the callback interface
        try {
            // Instantiate the OptionDialogListener so we can send events to the host
            mCallback = (OptionDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface
        }
    }
}
