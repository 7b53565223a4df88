/*
 * Bottom sheet that lists miFare checkouts and hands the chosen one to the confirmation screen.
 * onAttach binds the host as listener, which is used here only for the operator URL behind the
 * info icon. Tapping a row starts ConfirmationActivity from the host activity with BUY_TREVO_CODE
 * and dismisses the sheet, so the result goes to the host, not to this fragment. When shown, the
 * sheet fills the window height and opens expanded.
 */
package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.travelCards.adapters.NewFaresAdapter;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;
import belnolor.belnolor.utils.Utils;

public class NewFareBottomSheetTrevoDialog extends BottomSheetDialogFragment {

    private ConstraintLayout headerLayout;
    private TextView availableTV;
    private RecyclerView faresRV;
    private NewFareBottomSheetTrevoListener mCallBack;
    private final int BUY_TREVO_CODE = 288;
    private final int CHECKOUT_OK = 297;
    public static final int RESULT_OK = -1;


    public interface NewFareBottomSheetTrevoListener {
        List<Product_DTO> getAvailablePassFares();

        void addNewFare(final Product_DTO newFare, boolean newPassRequest);

        String getOperatorUrl();

        Pass_DTO getTravelCard();
    }

    public NewFareBottomSheetTrevoDialog() {

    }

    public static NewFareBottomSheetTrevoDialog newInstance() {
        NewFareBottomSheetTrevoDialog fragment = new NewFareBottomSheetTrevoDialog();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_fare_bottom_sheet_dialog, container, false);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.headerLayout);

        availableTV = (TextView) view.findViewById(R.id.availableTV);

        faresRV = (RecyclerView) view.findViewById(R.id.faresRV);
        faresRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        view.getContext();

        final List checkouts = new ArrayList<>();

        NewFaresAdapter adapter = new NewFaresAdapter(checkouts, position -> {
            final Intent intent = new Intent(getActivity(), ConfirmationActivity.class);
            // A raw list: each entry must be Parcelable, because it is cast here when the intent
            // is built.
            intent.putExtra("miFareCheckout", (Parcelable) checkouts.get(position));
            // Started on the activity rather than the fragment, so the host's onActivityResult
            // receives request code 288.
            getActivity().startActivityForResult(intent, BUY_TREVO_CODE);
            dismiss();
        });
        faresRV.setAdapter(adapter);
        faresRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(ContextCompat.getDrawable(getContext(), R.drawable.shape_basic300_divider));
        faresRV.addItemDecoration(dividerItemDecoration);

        final String operatorUrl = mCallBack.getOperatorUrl();
        final ImageView infoIV = (ImageView) view.findViewById(R.id.infoIV);
        // The info icon appears only when the host supplies a URL, and opens that URL on tap.
        if(operatorUrl != null) {
            infoIV.setVisibility(View.VISIBLE);
            infoIV.setOnClickListener(v -> {
                Utils.openUrl(operatorUrl, -1,getContext());
            });
        } else {
            infoIV.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sizing waits until the dialog is shown, because the bottom sheet container is only in
        // the dialog's window by then.
        dialog.setOnShowListener(dialog1 -> setupFullHeight((BottomSheetDialog) dialog1));

        return dialog;
    }

    /**
     * Unlike the content-sized sheet, this one is as tall as the window and starts expanded. If
     * the params are null, the height is left unchanged.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        final ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        final int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Full display height in pixels; the context must be an Activity or the cast throws.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;    }

    /**
     * Throws a descriptive ClassCastException when the host does not implement
     * NewFareBottomSheetTrevoListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallBack = (NewFareBottomSheetTrevoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement NewFareBottomSheetTrevoListener");
        }
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogBasic10016dpRadiusTheme;
    }
}
