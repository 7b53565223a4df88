/*
 * Full-height bottom sheet that shows an invitation's title and body and reports the user's answer
 * to the hosting activity, which must implement InvitationListener. newInstance puts the four
 * values into the arguments bundle and onCreate reads them back. onViewCreated wires the accept,
 * decline and skip controls and keeps the scroll view and options bar for later. When the dialog
 * shows, the sheet is stretched to the window height and expanded, and listeners then add or drop
 * the options bar's elevation depending on whether content continues below it.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

public class InvitationBottomSheetDialog extends BottomSheetDialogFragment {

    public static String OPEN_INVITATION_ACTION = "openInvitationAction";

    private static final String TAG = "InvitationBottomDialog";

    private String company;
    private String title;
    private String body;
    private String inviteId;

    private InvitationListener mCallBack;

    private NestedScrollView scrollView;
    private LinearLayout optionsLayout;


    /**
     * Values travel in the arguments bundle so they survive the fragment being recreated; onCreate
     * reads them by the same keys.
     */
    public static InvitationBottomSheetDialog newInstance(String title, String body, String company, String inviteId) {
        Bundle argsBundle = new Bundle();

        argsBundle.putString("title", title);
        argsBundle.putString("body", body);
        argsBundle.putString("company", company);
        argsBundle.putString("inviteId", inviteId);

        InvitationBottomSheetDialog dialogFrag = new InvitationBottomSheetDialog();
        dialogFrag.setArguments(argsBundle);
        return dialogFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment came from newInstance; without arguments getArguments returns null
        // and this throws.
        company = getArguments().getString("company");
        title = getArguments().getString("title");
        body = getArguments().getString("body");
        inviteId = getArguments().getString("inviteId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_invitation_bottomsheet, container, false);
    }

    /**
     * The scroll listener recomputes the bar on every scroll. The global layout listener removes
     * itself, so the first pass, the only one that may clear the background, runs once.
     */
    private void addBottomOptionsLayoutListeners(NestedScrollView scrollView, View optionsLayout) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() ->
            setOptionsLayout(scrollView, optionsLayout, false)
        );

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setOptionsLayout(scrollView, optionsLayout, true);
            }
        });
    }

    /**
     * diff is how far the last child's bottom lies below the visible area. With a child bottom of
     * 1200px, a height of 800px and scrollY 400, diff is 0 and the bar lies flat; at scrollY 100
     * diff is 300, so the bar gets 10dp elevation and the basic_100 background. Scroll events pass
     * removeBkgnd false, so scrolling back to the end drops the elevation but keeps the
     * background.
     */
    private void setOptionsLayout(NestedScrollView scrollView, View optionsLayout, boolean removeBkgnd) {
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        if (diff <= 0) {
            optionsLayout.setElevation(Utils.convertDpToPixel(0));
            if (removeBkgnd) {
                optionsLayout.setBackgroundResource(R.color.transparentColor);
            }
        }else{
            optionsLayout.setElevation(Utils.convertDpToPixel(10));
            optionsLayout.setBackgroundResource(R.color.basic_100);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.titleTV)).setText(title);
        ((TextView) view.findViewById(R.id.msgTV)).setText(body);
        Button acceptBtn = ((Button) view.findViewById(R.id.acceptBtn));
        // Reports acceptance with the id and company read in onCreate, then closes the sheet.
        acceptBtn.setOnClickListener(v -> {
            mCallBack.acceptInvitation(inviteId, company);
            dismiss();
        });

        Button declineBtn = ((Button) view.findViewById(R.id.declineBtn));
        // Decline first asks for confirmation. Only the positive button reports it and closes the
        // sheet; the negative button leaves the sheet open.
        declineBtn.setOnClickListener(v ->
                DialogUtils.showDefaultDangerDialog(getContext(), getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        mCallBack.declineInvitation(inviteId);
                        InvitationBottomSheetDialog.this.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, getString(R.string.decline_invitation_title), getString(R.string.decline_invitation_msg),
                        getString(R.string.decline), getString(R.string.cancel), false, true)
        );

        TextView skipTv = ((TextView) view.findViewById(R.id.skipTV));
        skipTv.setOnClickListener(v -> {
            mCallBack.skipInvitation();
            dismiss();
        });

        // Kept in fields because setupFullHeight, which runs later when the dialog shows, needs
        // them.
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        optionsLayout = (LinearLayout) view.findViewById(R.id.optionsLayout);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits for the show listener, when the sheet's design_bottom_sheet container is
        // present in the dialog.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(TAG, "onCancel");
        mCallBack.skipInvitation();
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // Forces the sheet to the full window height and expands it. Attaching the scroll
        // listeners is posted to the scroll view so they are added after its pending layout work.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        // When the container has no layout params the height is left alone.
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        scrollView.post(() -> addBottomOptionsLayoutListeners(scrollView, optionsLayout));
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
        // Host activity must implement InvitationListener. mCallBack is set here, before any view
        // exists, so the click handlers and onCancel can use it.
        super.onAttach(context);
        try {
            mCallBack = (InvitationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement InvitationListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    /**
     * Callbacks the host activity receives: accept with id and company, decline with id, and skip
     * with no arguments.
     */
    public interface InvitationListener {

        void acceptInvitation(String inviteId, String company);

        void declineInvitation(String inviteId);

        void skipInvitation();
    }
}
