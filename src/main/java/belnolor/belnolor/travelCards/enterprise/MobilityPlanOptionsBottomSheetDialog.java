/*
 * Bottom sheet offering two actions on a company mobility plan, choosing a card or revoking the
 * plan, which passes the choice to the hosting activity through MobilityPlanOptionsListener and
 * then closes. The company name comes in through the arguments bundle and is formatted into the
 * subtitle. When the dialog shows, setupHeight waits for the first layout and adds up the measured
 * header, subtitle and options heights. It then sizes the sheet to that total, capped at the
 * window height, and collapses it at a peek of at most half the window.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;

public class MobilityPlanOptionsBottomSheetDialog extends BottomSheetDialogFragment {

    private String company;

    private MobilityPlanOptionsListener mCallBack;

    private TextView subTitleTV;
    private View chooseSep;
    private TextView chooseTV;
    private View revokeSep;
    private TextView revokeTV;
    private LinearLayout optionsLayout;
    private ConstraintLayout headerLayout;

    /**
     * Company travels in the arguments bundle so it survives recreation of the fragment.
     */
    public static MobilityPlanOptionsBottomSheetDialog newInstance(String company) {
        Bundle argsBundle = new Bundle();
        argsBundle.putString("company", company);
        MobilityPlanOptionsBottomSheetDialog dialogFrag = new MobilityPlanOptionsBottomSheetDialog();
        dialogFrag.setArguments(argsBundle);
        return dialogFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty name when the key is missing, but an arguments bundle must exist.
        company = getArguments().getString("company", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_company_plan_options_bottom_sheet, container, false);

        headerLayout = (ConstraintLayout) v.findViewById(R.id.headerLayout);
        subTitleTV = (TextView) v.findViewById(R.id.subTitleTV);
        chooseSep = (View) v.findViewById(R.id.chooseSep);
        chooseTV = (TextView) v.findViewById(R.id.chooseTV);
        revokeSep = (View) v.findViewById(R.id.revokeSep);
        revokeTV = (TextView) v.findViewById(R.id.revokeTV);
        optionsLayout = (LinearLayout) v.findViewById(R.id.optionsLayout);


        subTitleTV.setText(String.format(getString(R.string.company_mobility_plan_msg),company));
        // Each option calls the listener and then dismisses the sheet.
        chooseTV.setOnClickListener(v1 -> {
            mCallBack.chooseCard();
            dismiss();
        });

        revokeTV.setOnClickListener(v1 -> {
            mCallBack.revokePlan();
            dismiss();
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits until the dialog is showing and its design_bottom_sheet container is
        // present.
        dialog.setOnShowListener(dialog1 -> setupHeight((BottomSheetDialog) dialog1));
        return dialog;
    }

    /**
     * setLayoutParams runs right away with the unchanged params; the height is written into that
     * same params object later, once the options layout has been measured.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        // Removes itself on the first call, so the sizing runs once per show.
        optionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                optionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example with a 2000px window: content of 900px gives a 900px sheet and a peek of
                // min(900, 1000) = 900, so all of it shows. Content of 2400px is capped at a
                // 2000px sheet with a peek of 1000px.
                int contentHeight = optionsLayout.getHeight() + headerLayout.getHeight() + subTitleTV.getHeight();
                if (layoutParams != null) {
                    if (contentHeight > windowHeight) {
                        layoutParams.height = windowHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(windowHeight / 2);
                    }else{
                        layoutParams.height = contentHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(contentHeight,windowHeight/2));
                    }
                }
            }
        });
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * getContext must be an Activity here, otherwise the cast fails.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onAttach(Context context) {
        // Host must implement MobilityPlanOptionsListener; mCallBack is set before the view and
        // its click handlers exist.
        super.onAttach(context);
        try {
            mCallBack = (MobilityPlanOptionsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement MobilityPlanOptionsListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }

    /**
     * Callbacks for the two options; neither carries the company or any other argument.
     */
    public interface MobilityPlanOptionsListener {

        void chooseCard();

        void revokePlan();

    }
}
