/*
 * Bottom sheet that lists the fares a travel card can be changed to and sends the chosen fare back
 * to the hosting activity. The host must implement ChangeFareBottomSheetListener: onAttach stores
 * it, onCreateView reads the fare list from it, and the select button calls changeToFare with the
 * card load id given to newInstance. When the dialog is shown, the sheet is stretched to the
 * window height, its peek height is fitted to the content, and the options bar is moved to stay at
 * the visible bottom edge as the sheet slides.
 */
package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.adapters.ChangeFareAdapter;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProductCheck_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;
import belnolor.belnolor.utils.Utils;

public class ChangeFareBottomSheetDialog extends BottomSheetDialogFragment {

    private ConstraintLayout headerLayout;
    private TextView availableTV;
    private RecyclerView faresRV;
    private CardView optionsLayout;
    private TextView selectTV;

    /**
     * Position in faresList of the fare to apply; -1 means no fare list was built, and the select
     * button then does nothing.
     */
    private int selectedIndex = -1;

    private ChangeFareBottomSheetListener mCallBack;

    private String cardLoadId;

    /**
     * Stores the card load id in the arguments Bundle, which onCreate reads back.
     */
    public static ChangeFareBottomSheetDialog newInstance(String cardLoadId) {
        Bundle args = new Bundle();
        args.putString("cardLoadID", cardLoadId);
        ChangeFareBottomSheetDialog fragment = new ChangeFareBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cardLoadId = getArguments().getString("cardLoadID", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_fare_bottom_sheet_dialog, container, false);

        optionsLayout = rootView.findViewById(R.id.optionsLayout);
        selectTV = rootView.findViewById(R.id.selectTV);
        headerLayout = rootView.findViewById(R.id.headerLayout);
        availableTV = rootView.findViewById(R.id.availableTV);

        // recycler view with changeable fares
        faresRV = rootView.findViewById(R.id.faresRV);
        faresRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        faresRV.setHasFixedSize(true);

        // mCallBack is set in onAttach, which runs before onCreateView, so the host's list is
        // available here.
        List<Product_DTO> changeableFares = mCallBack.getChangeablePassFares();
        List<ProductCheck_DTO> faresList = new ArrayList<>();

        for (int i = 0; i < changeableFares.size(); i++) {
            Product_DTO fareDay = changeableFares.get(i);
            // Fares named "Zapping", in any letter case, are not offered.
            if (!fareDay.getProductName().equalsIgnoreCase("Zapping")) {
                // Passing faresList.isEmpty() makes the first kept fare the only one that starts
                // checked.
                faresList.add(new ProductCheck_DTO(fareDay.getProductId(), fareDay.getProductName(), fareDay.getDesc(), fareDay.getPrice(), fareDay.getVariations(), faresList.isEmpty()));
            }
        }

        if (faresList.size() > 0) {
            // Matches the pre-checked first item, so the user can confirm without tapping a row.
            selectedIndex = 0;

            // Tapping a row toggles it and unchecks all others. selectedIndex only moves when a
            // row becomes checked; unchecking a row disables the select button instead.
            ChangeFareAdapter changeFareAdapter = new ChangeFareAdapter(faresList, position -> {
                // selected position
                ProductCheck_DTO fareDay = faresList.get(position);
                fareDay.setChecked(!fareDay.isChecked());
                selectTV.setEnabled(fareDay.isChecked());

                // only one selected
                for (int i = 0; i < faresList.size(); i++) if (i != position) faresList.get(i).setChecked(false);

                if (fareDay.isChecked())
                    selectedIndex = position;

                faresRV.getAdapter().notifyDataSetChanged();
            });
            faresRV.setAdapter(changeFareAdapter);

        }

        // Sends the fare at selectedIndex with the stored card load id, then closes the sheet.
        selectTV.setOnClickListener(v -> {
            if (selectedIndex != -1) {
                Product_DTO fareToChange = faresList.get(selectedIndex);
                mCallBack.changeToFare(fareToChange, cardLoadId);
                ChangeFareBottomSheetDialog.this.dismiss();
            }
        });

        faresRV.setItemAnimator(new DefaultItemAnimator());
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_basic300_divider);
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(dividerDrawable);
        faresRV.addItemDecoration(dividerItemDecoration);

        // info
        ImageView infoIV = rootView.findViewById(R.id.infoIV);
        infoIV.setOnClickListener( view -> Utils.openUrl(getString(R.string.navegantes_url), -1, getContext()));
        // Inflate the layout for this fragment
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet container only exists once the dialog is shown, so height setup waits for the
        // show event.
        dialog.setOnShowListener(dialog1 -> setupHeight((BottomSheetDialog) dialog1));
        return dialog;
    }

    private void setupHeight(BottomSheetDialog bottomSheetDialog) {

        // set layout
        FrameLayout bottomSheet =  bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        // set bottomSheetBehavior
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

        // set layout with which will be setup the expanded app
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // get the height of the phone screen
        int windowHeight = getWindowHeight();

        // if layout params exists, set the height as the window height
        if (layoutParams != null) {
            // Stretches the sheet to the full window height so it can expand that far.
            layoutParams.height = windowHeight;
        }

        // set layout parameters
        bottomSheet.setLayoutParams(layoutParams);

        // listener to decide the peek height
        faresRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the peek height is set only once, after the
                // list's first layout.
                faresRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Total height of the visible blocks. Example with a 2000 px window: 800 px
                // content peeks at 800, and 1500 or 2500 px content peeks at 1000. Both branches
                // yield min(occupyHeight, windowHeight / 2).
                int occupyHeight = faresRV.getHeight() + headerLayout.getHeight() + availableTV.getHeight() + optionsLayout.getHeight();

                // if layoutParams are set
                if (layoutParams != null) {
                    // start collapsed
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    // if occupy more height than the existing window height allows
                    if (occupyHeight > windowHeight) {
                        // make the peek height half the size of the window
                        behavior.setPeekHeight(windowHeight/2);
                    } else {
                        // set the best peek height
                        behavior.setPeekHeight(Math.min(occupyHeight, windowHeight / 2));
                    }
                }
            }
        });

        // listener for bottom sheet dialog change
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Swiping the sheet fully down dismisses the fragment.
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        ChangeFareBottomSheetDialog.this.dismiss();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // set the bottom navigation buttons close to the bottom navigation bar
                optionsLayout.animate()
                        .y(bottomSheet.getHeight() - bottomSheet.getY() - optionsLayout.getHeight() - getResources().getDimensionPixelSize(R.dimen.status_bar_height))
                        .setDuration(0)
                        .start();
            }
        });

        // listener for bottom sheet dialog show
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        // Sets the first position of the options bar 500 ms after showing, when the sheet's height
        // and position have been set.
        optionsLayout.postDelayed(() -> optionsLayout.animate()
                .y(bottomSheet.getHeight() - bottomSheet.getY() - optionsLayout.getHeight() - statusBarHeight)
                .setDuration(0)
                .start(), 500);
    }

    /**
     * Requires the context to be an Activity; reads the display height in pixels.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }

    /**
     * Must be implemented by the hosting activity; onAttach throws ClassCastException otherwise.
     */
    public interface ChangeFareBottomSheetListener {
        void changeToFare(Product_DTO product, String cardLoadId);
        List<Product_DTO> getChangeablePassFares();
        Pass_DTO getTravelCard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallBack = (ChangeFareBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement ChangeFareBottomSheetListener");
        }
    }
}
