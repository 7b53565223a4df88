/*
 * Shows a custom dialog with turn-on and not-now buttons and passes taps to the hosting activity,
 * which must implement LocationDialogListener. onAttach checks that before onCreateDialog runs.
 * Turn-on calls turnLocation and then dismisses the dialog itself. Not now hands the dialog to
 * dismissDialog and leaves closing it to the host.
 */
package belnolor.belnolor.onBoarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

public class LocationPermissionDialog extends DialogFragment {
    private SolidButton turnOnButton;
    private GhostButton denyButton;
    private LocationDialogListener locationListener;

    @NonNull
    @Override
    public AlertDialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_location_permission_dialog, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons are looked up on the inflated content view, which is where they live, rather
        // than through the dialog.
        turnOnButton = view.findViewById(R.id.turnOnButton);
        turnOnButton.setButton(R.string.turn_on, SolidButton.TextSize.MEDIUM);
        denyButton = view.findViewById(R.id.denyButton);
        denyButton.setLabel(R.string.not_now, SolidButton.TextSize.LARGE);

        turnOnButton.setOnClickListener(v -> {
            locationListener.turnLocation();
            dialog.dismiss();
        });
        denyButton.setOnClickListener(v -> {
            locationListener.dismissDialog(dialog);
        });
        return dialog;
    }

    /**
     * Casting the context here means a host without the interface fails as soon as it attaches,
     * with a descriptive ClassCastException, instead of later on a tap.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LocationDialogListener so we can send events to the host
            locationListener = (LocationDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + "must implement LocationDialogListener");
        }
    }

    /**
     * dismissDialog receives the dialog so the host decides whether and when to close it;
     * turnLocation is sent only from the turn-on button.
     */
    public interface LocationDialogListener {
        void dismissDialog(AlertDialog dialog);
        void turnLocation();
    }
}
