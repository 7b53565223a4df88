/*
 * Shows a bottom sheet that lists two fixed promotion choices built from string resources. Tapping
 * one passes the chosen AvailableCard_DTO to the host's PromotionsBottomSheetListener and closes
 * the sheet. When the dialog is shown, the sheet waits for layout, measures its header and list,
 * sizes itself to that content up to the window height, and keeps the peek height at no more than
 * half the window.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.adapters.PromotionsAdapter;
import belnolor.belnolor.travelCards.dal.dto.AvailableCard_DTO;
import belnolor.belnolor.utils.Utils;

public class PromotionsBottomSheetDialog extends BottomSheetDialogFragment {
    private ConstraintLayout headerLayout;
    private RecyclerView travelCardsRV;

    /**
     * The host activity implements this interface and receives the chosen entry.
     */
    public interface PromotionsBottomSheetListener {
        void choosePromotion(AvailableCard_DTO promotion);
    }

    private PromotionsBottomSheetListener mCallBack;
    private List<AvailableCard_DTO> travelCardsList;


    public static PromotionsBottomSheetDialog newInstance() {
        PromotionsBottomSheetDialog fragment = new PromotionsBottomSheetDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public PromotionsBottomSheetDialog()  {
        this.travelCardsList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions_bottom_sheet_dialog, container, false);

        headerLayout = view.findViewById(R.id.headerLayout);

        travelCardsRV = view.findViewById(R.id.travelCardsRV);
        travelCardsRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        travelCardsRV.setHasFixedSize(true);

        // Adds two fixed entries each time the view is created, labelled from string resources.
        travelCardsList.add(new AvailableCard_DTO(getString(R.string.promocode), 1));
        travelCardsList.add(new AvailableCard_DTO(getString(R.string.menu_offers_and_reward), 2));

        // The adapter reports a row position, which selects the matching entry before the sheet is
        // dismissed.
        PromotionsAdapter travelCardsAdapter = new PromotionsAdapter(travelCardsList, position -> {
            mCallBack.choosePromotion(travelCardsList.get(position));
            dismiss();
        });

        travelCardsRV.setAdapter(travelCardsAdapter);
        travelCardsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_scheduled_divider_100));
        travelCardsRV.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sizing is delayed until the dialog is shown, when the design_bottom_sheet frame can be
        // found.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            setupHeight(d);
        });

        return dialog;
    }

    /**
     * Content height is 69 dp converted to pixels plus the list and header heights. Example with a
     * 2000 px window, a 400 px list, a 100 px header and 207 px of padding: the total is 707, so
     * the height is 707 and the peek is min(707, 1000) = 707. With 2500 px of content, the height
     * is 2000 and the peek is 1000.
     */
    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();

        travelCardsRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so the sizing runs only on the first layout pass.
                travelCardsRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int totalContentHeight = (int) Utils.convertDpToPixel(69);
                totalContentHeight += travelCardsRV.getHeight();
                totalContentHeight += headerLayout.getHeight();

                if (layoutParams != null) {
                    if (totalContentHeight > windowHeight) {
                        layoutParams.height = windowHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                        behavior.setPeekHeight(windowHeight / 2);
                    } else {
                        layoutParams.height = totalContentHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(totalContentHeight, windowHeight / 2));
                    }
                }
            }
        });

        // Applies the params object right away; the layout listener later changes the height on
        // that same object.
        bottomSheet.setLayoutParams(layoutParams);
    }


    /**
     * Requires the fragment's context to be an Activity, because it is cast to one to reach the
     * window manager.
     */
    private int getWindowHeight() {
        // Height of the activity's display in pixels
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * The host activity must implement PromotionsBottomSheetListener, or attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallBack = (PromotionsBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement TravelCardsBottomSheetListener");
        }
    }

    /**
     * Gives the sheet its custom bottom sheet style in place of the default theme.
     */
    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
