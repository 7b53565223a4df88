/*
 * Shows an information screen whose title, toolbar title, message, sponsor block and button are
 * each shown only when their argument key is present, and hidden otherwise. The button closes the
 * screen by popping the back stack. Without a button label, a close icon in the toolbar does the
 * same. The sponsor block includes a link that opens a fixed project page in a browser.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;

public class GenericInfo extends Fragment {

    // Constants
    public static String TITLE = "title";
    public static String TOOL_BAR = "toolBar";
    public static String MESSAGE = "message";
    public static String BUTTON = "button";
    public static String IS_MOBI = "isMobi";

    //Toolbar
    private Toolbar toolbar;

    // Logic
    private View space;

    // Elements
    private TextView titleTV;
    private TextView messageTV;
    private TextView projectPageTV;
    private LinearLayout mobiSponsors;
    private SolidButton positiveTV;
    private TextView toolbarTitle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_info, container, false);

        // Init Elements
        titleTV = (TextView) view.findViewById(R.id.titleTV);
        // Spacer that is shown only together with the button.
        space = view.findViewById(R.id.space);
        projectPageTV = (TextView) view.findViewById(R.id.projectPageTV);
        mobiSponsors = (LinearLayout) view.findViewById(R.id.mobiSponsors);
        messageTV = (TextView) view.findViewById(R.id.messageTV);
        positiveTV = (SolidButton) view.findViewById(R.id.positiveTV);
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbarTitle = (TextView)view.findViewById(R.id.toolbarTitle);

        // Title passed as parameter or hidden
        if (getArguments() != null && getArguments().containsKey(TITLE)) {
            // A present key with a null value still keeps the view visible, because only key
            // presence is checked.
            titleTV.setText(getArguments().getString(TITLE));
        } else {
            titleTV.setVisibility(View.GONE);
        }

        if (getArguments() != null && getArguments().containsKey(TOOL_BAR)) {
            toolbarTitle.setText(getArguments().getString(TOOL_BAR));
        } else {
            toolbarTitle.setVisibility(View.GONE);
        }

        // Msg passed as parameter or hidden
        if (getArguments() != null && getArguments().containsKey(MESSAGE)) {
            messageTV.setText(getArguments().getString(MESSAGE));
        } else {
            messageTV.setVisibility(View.GONE);
        }

        // Mobi Sponsors shown when flagged by parameter, hidden otherwise
        if (getArguments() != null && getArguments().containsKey(IS_MOBI)) {
            mobiSponsors.setVisibility(View.VISIBLE);
            // Tapping the project page text starts an ACTION_VIEW intent for a fixed address,
            // which the system routes to a browser.
            projectPageTV.setOnClickListener(v -> {
                // Open project site
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://project-page.example/"));
                startActivity(intent);

            });
        } else {
            mobiSponsors.setVisibility(View.GONE);
        }

        // Button Label passed as parameter; otherwise the button is hidden and a close icon is shown
        if (getArguments() != null && getArguments().containsKey(BUTTON)) {
            positiveTV.setText(getArguments().getString(BUTTON));
            // Closing pops this fragment from the parent manager's back stack immediately.
            positiveTV.setOnClickListener(view1 -> getParentFragmentManager().popBackStackImmediate());
            space.setVisibility(View.VISIBLE);

        } else {
            space.setVisibility(View.GONE);
            positiveTV.setVisibility(View.GONE);
            // The navigation icon is set only in this branch, so a screen with a button has no
            // toolbar close icon.
            Drawable close_drawable = getResources().getDrawable(R.mipmap.ic_close_dark_eva);
            toolbar.setNavigationIcon(close_drawable);
            toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());
        }

        return view;
    }

}
