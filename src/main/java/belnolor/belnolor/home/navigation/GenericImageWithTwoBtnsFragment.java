/*
 * Shows a result screen with an image, a title, a message and up to two buttons, all set from the
 * fragment arguments. Button presses go to the host activity through the listener interface, which
 * is bound in onAttach. An empty label or text hides its view. When both button labels are given
 * and empty, the screen removes its back arrow and reports completion itself after a delay that
 * grows with the message length. An optional URL argument adds a toolbar menu item that opens that
 * address.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

public class GenericImageWithTwoBtnsFragment extends Fragment {

    // Constants
    public static final String IMAGE = "image";
    /**
     * Keys of the arguments bundle read in onCreateView. Each key that is present configures one
     * part of the screen, and a missing key leaves that part as the layout defines it.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String FIRST_BUTTON = "firstButton";
    public static final String SECOND_BUTTON = "secondButton";
    public static final String URL = "url";

    // Variables
    private GenericImageWithTwoBtnListener mCallBack;

    // Elements
    private Toolbar toolbar;
    private ImageView imageIV;
    private TextView titleTV;
    private TextView msgTV;
    private SolidButton tryAgainTV;
    private GhostButton cancelTV;

    // Vars
    private String title;
    private String message;
    private String firstBtn;
    private String secondBtn;
    /**
     * Drawable resource id from the IMAGE argument. It stays 0 when that key is absent, so the
     * success-image check on the first button fails and the button is wired as a retry.
     */
    private int image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate View
        View view = inflater.inflate(R.layout.fragment_generic_img_with_two_btn, container, false);

        // Elements
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        imageIV = view.findViewById(R.id.image);
        titleTV = view.findViewById(R.id.titleTV);
        msgTV = view.findViewById(R.id.msgTV);
        cancelTV = view.findViewById(R.id.cancelTV);
        tryAgainTV = view.findViewById(R.id.tryAgainTV);

        // Elements inits
        Drawable backDrawable = getResources().getDrawable(R.mipmap.arrow_back_purple_eva);
        toolbar.setNavigationIcon(backDrawable);
        // Back navigation pops this fragment off the parent manager's back stack at once.
        toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());
        cancelTV.setLabel(R.string.cancel, SolidButton.TextSize.LARGE);
        tryAgainTV.setButton(R.string.try_again, SolidButton.TextSize.LARGE);

        // Title passed as parameter, hidden when empty
        if (getArguments() != null && getArguments().containsKey(TITLE)) {
            title = getArguments().getString(TITLE);
            // An empty string hides the view, but the text is still set in either case.
            if (title.isEmpty()) {
                titleTV.setVisibility(View.GONE);
            }
            titleTV.setText(title);
        }

        if (getArguments() != null && getArguments().containsKey(MESSAGE)) {
            message = getArguments().getString(MESSAGE);
            if (message.isEmpty()) {
                msgTV.setVisibility(View.GONE);
            }
            msgTV.setText(message);
        }

        if (getArguments() != null && getArguments().containsKey(IMAGE)) {
            image = getArguments().getInt(IMAGE);
            // The integer argument is used directly as a drawable resource id.
            imageIV.setImageDrawable(ContextCompat.getDrawable(getContext(), image));
        }

        if (getArguments() != null && getArguments().containsKey(FIRST_BUTTON)) {
            firstBtn = getArguments().getString(FIRST_BUTTON);
            if (firstBtn.isEmpty()) {
                tryAgainTV.setVisibility(View.GONE);
            }
            tryAgainTV.setText(firstBtn);
            // The first button's action depends on the image. With the success image it reports
            // completion and turns success-coloured. With any other image, or none, it asks the
            // host to try again.
            if (image == R.drawable.layer_scan_success) {
                tryAgainTV.setOnClickListener(v -> mCallBack.onCompletedTwoBtnListener());
                tryAgainTV.setBackgroundCardColor(R.color.success_500_default);
            } else {
                tryAgainTV.setOnClickListener(v -> mCallBack.onTryAgainTwoBtnListener());
            }
        }

        if (getArguments() != null && getArguments().containsKey(SECOND_BUTTON)) {
            secondBtn = getArguments().getString(SECOND_BUTTON);
            if (secondBtn.isEmpty()) {
                cancelTV.setVisibility(View.GONE);
            }
            cancelTV.setText(secondBtn);

            // Click events to close navigation
            cancelTV.setOnClickListener(view1 -> mCallBack.onCancelTwoBtnListener());

        }

        // Both labels present and empty means no button is visible, so the screen closes itself.
        // Absent labels (null) do not trigger this.
        if (firstBtn != null && firstBtn.isEmpty() && secondBtn != null && secondBtn.isEmpty()) {
            // Disable back button and close
            toolbar.setNavigationIcon(null);
            // Created on the main thread in onCreateView, so the delayed completion callback also
            // runs on the main thread.
            Handler handler = new Handler();
            // The default is replaced by one of the branches below. Example: no message or an
            // empty one gives 2000 ms, a 40-character message gives 2500 ms, and an 80-character
            // one gives 5000 ms.
            int waitTime = 2000;
            if (message == null || message.isEmpty()) {
                waitTime = 2000;
            } else if (message.length() < 60) {
                waitTime = 2500;
            } else {
                waitTime = 5000;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onCompletedTwoBtnListener();
                }
            }, waitTime);
        }


        // Modal/Operation passes by argument an url to present
        if (getArguments() != null && getArguments().containsKey(URL)) {
            String url = getArguments().getString(URL);
            // The FAQ menu is inflated only when a URL is passed, so the action_faq item exists
            // only in that case.
            toolbar.inflateMenu(R.menu.faq_menu);
            toolbar.getMenu().findItem(R.id.action_faq).setOnMenuItemClickListener(item -> {

                // Open FAQ's
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // ACTION_VIEW on the parsed URL lets the system choose the app that opens it.
                startActivity(intent);

                return true;
            });
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface.
        try {
            // The host activity must implement the listener. Otherwise the cast fails and is
            // rethrown with a message naming the context.
            mCallBack = (GenericImageWithTwoBtnListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }

    /**
     * Callbacks the host receives: completion (from the success button or the automatic timeout),
     * retry (from the first button), and cancel (from the second button).
     */
    public interface GenericImageWithTwoBtnListener {
        void onCompletedTwoBtnListener();
        void onTryAgainTwoBtnListener();
        void onCancelTwoBtnListener();
    }
}
