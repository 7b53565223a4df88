/*
 * Shows a fixed prompt offering to switch to a digital pass and reports the user's choice to the
 * host activity. onAttach casts the host to SwitchToDigitalListener. onCreateView inflates a
 * shared image-with-two-buttons layout and replaces its image and texts with the digital-pass
 * ones. The main button calls the listener, cancel goes through the activity's back handling, and
 * the toolbar close icon pops the parent fragment manager's back stack at once.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;

public class SwitchToDigitalFragment extends Fragment {

    public interface SwitchToDigitalListener {
        void onSwitchToDigitalStarted();
    }

    public final static String IMAGE = "image";
    public final static String TITLE = "title";
    public final static String MESSAGE = "message";
    public final static String FIRST_BUTTON = "firstButton";
    public final static String SECOND_BUTTON = "secondButton";

    /**
     * Assigned in onAttach; the main button's click handler calls it without a null check.
     */
    private SwitchToDigitalListener mCallBack;
    private Toolbar toolbar;
    private ImageView image;
    private TextView titleTV;
    private TextView msgTV;
    private GhostButton cancelTV;
    private SolidButton tryAgainTV;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_generic_img_with_two_btn, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_dark));
        // Pops the parent back stack immediately, which is a different path from cancel, since
        // cancel goes through the activity's onBackPressed.
        toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());
        image = view.findViewById(R.id.image);
        titleTV = view.findViewById(R.id.titleTV);
        msgTV = view.findViewById(R.id.msgTV);
        cancelTV = view.findViewById(R.id.cancelTV);
        cancelTV.setLabel(R.string.cancel, SolidButton.TextSize.LARGE);
        tryAgainTV = view.findViewById(R.id.tryAgainTV);
        tryAgainTV.setButton(R.string.try_again, SolidButton.TextSize.LARGE);

        image.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_mobile_cloud_check));
        titleTV.setText(getString(R.string.digital_passes));
        msgTV.setText(getString(R.string.opting_for_digital_pass));
        tryAgainTV.setText(getString(R.string.switch_to_digital));

        cancelTV.setOnClickListener(v -> {
            // getActivity can be null once the fragment is detached, so the back call is skipped
            // in that case.
            if (getActivity() != null)
                getActivity().onBackPressed();
        });

        tryAgainTV.setOnClickListener(v -> mCallBack.onSwitchToDigitalStarted());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement SwitchToDigitalListener. If it does not, the cast
            // failure is rethrown with the host's toString, which identifies the host in the
            // error.
            mCallBack = (SwitchToDigitalFragment.SwitchToDigitalListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }
}
