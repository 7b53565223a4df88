/*
 * Bottom sheet that lists the fares the host activity offers and reports the user's pick back to
 * it. onAttach binds the host as the listener. onCreateView then asks that listener for the
 * products and, on a tap, for the travel card, to decide whether the pick matches a fare already
 * on the card. When shown, the sheet is sized to its content once the list has been laid out,
 * capped at the window height. It also prepares the host's loading overlay if the host layout has
 * one.
 */
package belnolor.belnolor.travelCards;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.adapters.NewFaresAdapter;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;

public class NewFareBottomSheetDialog extends BottomSheetDialogFragment {

    private ConstraintLayout headerLayout;
    private TextView availableTV;
    private RecyclerView faresRV;

    /**
     * The host activity, bound in onAttach; onCreateView depends on it, and attach always comes
     * first in the fragment lifecycle.
     */
    private NewFareBottomSheetListener mCallBack;

    private LinearLayout loadingLayout;

    private final int BUY_TREVO_CODE = 288;

    public interface NewFareBottomSheetListener {

        List<Product_DTO> getAvailablePassFares();

        void addNewFare(final Product_DTO newFare, boolean newPassRequest);

        String getOperatorUrl();

        Pass_DTO getTravelCard();
    }

    public NewFareBottomSheetDialog() {

    }

    public static NewFareBottomSheetDialog newInstance() {
        NewFareBottomSheetDialog fragment = new NewFareBottomSheetDialog();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the overlay in the host activity's layout, not the sheet's; a host without one
        // is tolerated.
        loadingLayout = (LinearLayout) getActivity().findViewById(R.id.loadingLayout);
        if (loadingLayout != null) {
            loadingLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.greyTColorDarker));

            loadingLayout.setVisibility(View.GONE);
            loadingLayout.setClickable(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_fare_bottom_sheet_dialog, container, false);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.headerLayout);

        availableTV = (TextView) view.findViewById(R.id.availableTV);

        faresRV = (RecyclerView) view.findViewById(R.id.faresRV);
        faresRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        faresRV.setHasFixedSize(true);

        final List<Product_DTO> products = mCallBack.getAvailablePassFares();
        // With a null product list no adapter is set, and the list stays empty.
        if (products != null) {
            // newPassRequest is true only when some transaction on the card has the same product
            // name, ignoring case; e.g. picking "Fare" when the card holds a "FARE" transaction
            // sends true. No card, or a card with no transactions, sends false. The sheet
            // dismisses after every pick.
            NewFaresAdapter adapter = new NewFaresAdapter(products, position -> {
                Pass_DTO travelCard = mCallBack.getTravelCard();

                if (travelCard == null || travelCard.getTransactions() == null) {
                    mCallBack.addNewFare(products.get(position), false);
                    dismiss();
                    return;
                }

                for (Pass_DTO.Transaction_DTO transaction : travelCard.getTransactions()) {
                    if (transaction.getProductName().equalsIgnoreCase(products.get(position).getProductName())) {
                        mCallBack.addNewFare(products.get(position), true);
                        dismiss();
                        return;
                    }
                }

                mCallBack.addNewFare(products.get(position), false);
                dismiss();
            });
            faresRV.setAdapter(adapter);
        }
        faresRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(ContextCompat.getDrawable(getContext(), R.drawable.shape_basic300_divider));
        faresRV.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sizing waits until the dialog is shown, because the bottom sheet container is only in
        // the dialog's window by then.
        dialog.setOnShowListener(dialog1 -> setupHeight((BottomSheetDialog) dialog1));

        return dialog;
    }

    /**
     * Measures once, on the list's first global layout. Content height is the sum of the list,
     * header and availability text heights. E.g. with a 2000px window: content 2400 gives height
     * 2000 and peek 1000; content 1500 gives height 1500 and peek 1000; content 800 gives height
     * 800 and peek 800.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        behavior.setHideable(true);

        final int windowHeight = getWindowHeight();
        faresRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that later layouts do not resize the sheet again.
                faresRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int contentHeight = faresRV.getHeight() + headerLayout.getHeight() + availableTV.getHeight();
                if(layoutParams != null) {
                    if(contentHeight > windowHeight) {
                        layoutParams.height = windowHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(windowHeight/2);
                    } else {
                        layoutParams.height = contentHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(contentHeight, windowHeight/2));
                    }
                }

            }
        });

        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * Full display height in pixels from the host's default display; the context must be an
     * Activity or the cast throws.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;    }

    /**
     * Fails fast with a descriptive ClassCastException when the host does not implement the
     * listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallBack = (NewFareBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement NewFareBottomSheetListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
