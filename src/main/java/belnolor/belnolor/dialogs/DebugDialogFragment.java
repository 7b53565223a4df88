/*
 * Shows a themed alert dialog with a password field and checks whether the typed text equals the
 * developer_password string resource. The positive button sends that boolean to the listener given
 * through setDebugDialogListener when one is set. Otherwise it goes to the host, if onAttach found
 * that the host implements DebugDialogListener. If neither listener exists, the result is dropped.
 */
package belnolor.belnolor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class DebugDialogFragment extends DialogFragment {

    private EditText pwdET;
    private TextInputLayout etPasswordLayout;

    public interface DebugDialogListener {
        void onPasswordEntered(boolean isCorrect);
    }

    /**
     * Explicit listener that takes priority over mCallback.
     */
    private DebugDialogListener fragmentListener;
    private DebugDialogListener mCallback;

    public static DebugDialogFragment newInstance() {
        return new DebugDialogFragment();
    }

    public void setDebugDialogListener(DebugDialogListener listener) {
        fragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.MyCustomMaterialTheme));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_debug, null);

        builder.setView(view);

        pwdET = view.findViewById(R.id.pwdET);

        // AlertDialog closes the dialog after a button handler runs, so the keyboard is hidden
        // here right after the result is reported.
        builder.setPositiveButton(R.string.change_mode, (dialogInterface, i) -> {
            boolean isCorrect = pwdET.getText().toString().equals(getString(R.string.developer_password));
            if (fragmentListener == null) {
                if (mCallback != null) {
                    mCallback.onPasswordEntered(isCorrect);
                }
            } else {
                fragmentListener.onPasswordEntered(isCorrect);
            }
            Utils.hideKeyboard(view, getContext());
        });

        // Empty handler, so this button only closes the dialog.
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

        });

        etPasswordLayout = view.findViewById(R.id.etPasswordLayout);

        return builder.create();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host listener is optional: a failed cast leaves mCallback unchanged, so the dialog
        // still works without one.
        try {
            mCallback = (DebugDialogListener) activity;
        } catch (ClassCastException e) {
            // The host is not required to implement the listener
        }
    }

}
