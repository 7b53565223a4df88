/*
 * Lists a card's options in a bottom sheet and routes the tapped option to the host activity.
 * newInstance stores the Card_DTO in the arguments, onCreate reads it back, and onCreateView hands
 * it to TravelCardsAdapter, whose click callback supplies an option index. An option that carries
 * errors is passed to SystemsUtils.openLayoutError instead of being dispatched. Otherwise its
 * action string picks one of the four listener methods, and the sheet is dismissed in both cases.
 * Once the dialog is shown, setupHeight sizes the sheet to its content, capped at the display
 * height.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.travelCards.adapters.TravelCardsAdapter;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO.Card_DTO;
import belnolor.belnolor.utils.Utils;

public class TravelCardsBottomSheetDialog extends BottomSheetDialogFragment {

    private ConstraintLayout headerLayout;
    private RecyclerView travelCardsRV;
    private Card_DTO availableCard;
    private TravelCardsBottomSheetListener mCallBack;

    public static TravelCardsBottomSheetDialog newInstance(Card_DTO availableCard) {
        TravelCardsBottomSheetDialog fragment = new TravelCardsBottomSheetDialog();
        Bundle args = new Bundle();
        args.putParcelable("travelCardsList", availableCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only non-null when the fragment was built through newInstance.
        this.availableCard = getArguments().getParcelable("travelCardsList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_cards_bottom_sheet_dialog, container, false);

        headerLayout = view.findViewById(R.id.headerLayout);
        travelCardsRV = view.findViewById(R.id.travelCardsRV);
        travelCardsRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        travelCardsRV.setHasFixedSize(true);

        // The callback's id is used as an index into getOptions(), so it must be a valid position
        // in that list.
        TravelCardsAdapter adapter = new TravelCardsAdapter(getContext(), availableCard, id -> {
            // An option with errors shows them and dispatches no action.
            if (availableCard.getOptions().get(id).getErrors() != null) {
                SystemsUtils.openLayoutError(getContext(), getDialog().getWindow(), inflater, availableCard.getOptions().get(id).getErrors());
            } else {
                // Matching on the action string is exact and case-sensitive. Any value other than
                // the three listed goes to openWarning.
                switch (availableCard.getOptions().get(id).getAction()) {
                    case "fare_purchase":
                        mCallBack.fare_purchase(availableCard);
                        break;
                    case "data_insertion":
                        mCallBack.data_insertion(availableCard);
                        break;
                    case "coming_soon":
                        mCallBack.comingSoon();
                        break;
                    default:
                        mCallBack.openWarning(availableCard);
                        break;
                }
            }

            // The sheet is dismissed after both branches, including after an error has been shown.
            dismiss();
        });
        travelCardsRV.setAdapter(adapter);
        travelCardsRV.setItemAnimator(new DefaultItemAnimator());

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sizing waits until the dialog is shown, when its bottom sheet container can be found by
        // id.
        dialog.setOnShowListener(dialogInterface -> {
            setupHeight((BottomSheetDialog) dialogInterface);

        });
        return dialog;
    }

    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();

        // The heights of the list and header are only known after a layout pass, so they are read
        // inside a global layout callback.
        travelCardsRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //8 dp view offset
                int offset = (int) Utils.convertDpToPixel(8);

                // Example: a list of 900 px plus a header of 150 px plus 8 dp at a density of 3
                // (24 px) gives 1074 px.
                int contentHeight = travelCardsRV.getHeight() + headerLayout.getHeight() + offset;

                if (layoutParams != null) {
                    // Example with a window of 2000 px: content of 1074 px is not larger, so the
                    // height is 1074 and the peek is min(1074, 1000) = 1000. Content of 2500 px is
                    // capped at a height of 2000 with a peek of 1000.
                    if (contentHeight > windowHeight) {
                        layoutParams.height = windowHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(windowHeight / 2);
                    } else {
                        layoutParams.height = contentHeight;
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        behavior.setPeekHeight(Math.min(contentHeight, windowHeight / 2));
                    }
                }
            }
        });

        // This line runs before the layout callback fires, so here the params still hold their
        // earlier height; the callback later changes this same object.
        bottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * The height comes from the default display's metrics, and the context must be an Activity or
     * the cast throws.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * The host activity must implement this interface; each method matches one action string in
     * the adapter callback.
     */
    public interface TravelCardsBottomSheetListener {
        void fare_purchase(Card_DTO cardInfo);
        void data_insertion(Card_DTO cardInfo);
        void comingSoon();
        void openWarning(Card_DTO cardInfo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails with a rethrown ClassCastException if the host does not implement the
            // listener.
            mCallBack = (TravelCardsBottomSheetDialog.TravelCardsBottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement TravelCardsBottomSheetListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
